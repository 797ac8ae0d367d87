package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.pkcs11.P11Key;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

final class RecordCipher {

    static final RecordCipher NULL_CIPHER = new RecordCipher();

    private static final Debug debug;

    // message strings, decoded once at class initialization
    private static final String[] strings;

    private final ProtocolVersion version;
    private final Cipher cipher;
    private final SecretKey key;
    private int blockSize;

    private final boolean explicitIv;

    private SecureRandom random;

    private AlgorithmParameterSpec ivSpec;

    private SequenceNumber sequence;

    // GCM authentication tag length in bytes
    static final int TAG_LENGTH = 16;

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = unmask(prepareChars(encoded[i]));
        }
        strings = decoded;
        debug = Debug.getInstance(unmask(prepareChars("")));
    }

    private RecordCipher() {
        // null cipher
        version = ProtocolVersion.NONE;
        cipher = null;
        explicitIv = false;
        key = null;
    }

    private RecordCipher(ProtocolVersion version, CipherSuite.BulkCipher suite,
            SecretKey key, IvParameterSpec iv, SecureRandom random,
            boolean encrypt) throws NoSuchAlgorithmException {
        try {
            this.version = version;
            cipher = CryptoUtil.getCipher(suite.transformation);
            this.key = key;
            int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            explicitIv = suite.isCBCMode;

            if (random == null) {
                random = CryptoUtil.getSecureRandom();
            }
            this.random = random;
            // decrypting with an explicit IV: start from a zero IV
            if ((iv == null) && (suite.ivSize != 0)
                    && (mode == Cipher.DECRYPT_MODE)
                    && (version.v >= ProtocolVersion.TLS11.v)) {
                iv = zeroIvSpec(suite.ivSize);
            }

            ivSpec = iv;
            
            if(!isGcm(cipher)){
            
            cipher.init(mode, key, iv, random);
            
            if (debug != null && Debug.isOn(strings[13])) {
                System.out.println(strings[15] + suite.transformation
                        + strings[12] + cipher.getProvider());
            }
            
            } else {

                // placeholder GCM parameters; each record re-initializes the cipher
                byte[] emptyIv = {};
                byte[] aad = { 1, 1, 1, 1, 1, 1 };
                GCMParameterSpec gcmSpec = new GCMParameterSpec(128, emptyIv);

                cipher.init(mode,key,gcmSpec);
                cipher.updateAAD(aad, 0, aad.length);
            }

            // get block size
            blockSize = cipher.getBlockSize();

            // a block size of 1 means a stream cipher
            if (blockSize == 1) {
                blockSize = 0;
            }

            if((version.v >= ProtocolVersion.TLS11.v) && isGcm(cipher)){
                sequence = new SequenceNumber();
            }
        } catch (NoSuchAlgorithmException e) {
            throw e;
        } catch (Exception e) {
            throw new NoSuchAlgorithmException(
                            strings[30] + suite, e);
        } catch (ExceptionInInitializerError e) {
            throw new NoSuchAlgorithmException(
                            strings[30] + suite, e);
        }
    }

    /**
     * Create a new RecordCipher
     * 
     * @param suite
     *            the bulk cipher to use
     * @param key
     *            the key for this Cipher
     * @param iv
     *            the current IV, may be null
     * @param encrypt
     *            whether the RecordCipher operates in encryption mode or
     *            decryption mode
     */
    static RecordCipher create(ProtocolVersion version, CipherSuite.BulkCipher suite,
            SecretKey key, IvParameterSpec iv, SecureRandom random,
            boolean encrypt) throws NoSuchAlgorithmException {
        if (suite.allowed == false) {
            throw new NoSuchAlgorithmException(
                            strings[28] + suite);
        }
        if (suite == CipherSuite.BULK_NULL) {
            return NULL_CIPHER;
        } else {
            return new RecordCipher(version, suite, key, iv, random, encrypt);
        }
    }

    // Cache of zero IVs, keyed by size
    private static Hashtable<Integer, IvParameterSpec> ivCache;

    // return a zero IV of the specified size
    // use a cache of IVs
    private static IvParameterSpec zeroIvSpec(int ivSize) {
        if (ivCache == null) {
            ivCache = new Hashtable<Integer, IvParameterSpec>(5);
        }
        IvParameterSpec spec = ivCache.get(ivSize);
        if (spec == null) {
            spec = new IvParameterSpec(new byte[ivSize]);
            ivCache.put(ivSize, spec);
        }
        return spec;
    }

    /**
     * Encrypt the data in b, from ofs inclusive to ofs+len exclusive.
     * return the new len.
     */
    int encrypt(byte[] b, int ofs, int len, byte contentType) {
        if (cipher == null) {
            return len;
        }

        if(isGcm(cipher)){
            return encryptGcm(b, ofs, len, contentType);
        } else {
            try {
                if (blockSize != 0) {
                    if (version.v >= ProtocolVersion.TLS11.v) {
                        byte[] iv = new byte[blockSize];
    
                        // prepend a random block IV
                        random.nextBytes(iv);
    
                        // make room for the IV
                        System.arraycopy(b, ofs, b, ofs + iv.length, len);
    
                        System.arraycopy(iv, 0, b, ofs, iv.length);
    
                        len += iv.length;
                    }
                    len = addPadding(b, ofs, len, blockSize);
                }
    
                if (debug != null && Debug.isOn(strings[1])) {
                    HexDumpEncoder hd = new HexDumpEncoder();
                    System.out.println(strings[3] + len);
                    dumpRange(hd, b, ofs, len);
                }
    
                int inLen = cipher.update(b, ofs, len, b, ofs);
    
                if (inLen != len) {
                    throw new RuntimeException(strings[2]
                            + cipher.getProvider().getName());
                }
    
                return inLen;
            } catch (ShortBufferException e) {
                // should never occur
                throw new ArrayIndexOutOfBoundsException(e.toString());
            }
        }
    }

    /**
     * Encrypt the remaining data in bb in place. return the new len.
     */
    int encryptBuffer(ByteBuffer bb, Byte contentType) {

        int len = bb.remaining(), inLen;
        if (cipher == null) {
            bb.position(bb.limit());
            return len;
        }

        if(isGcm(cipher)){
            return encryptGcmBuffer(bb, contentType);
        } else {
            try {
                int ofs = bb.position();

                if (blockSize != 0) {
                    if (version.v >= ProtocolVersion.TLS11.v) {
                        byte[] iv = new byte[blockSize];
    
                        random.nextBytes(iv);
    
                        // save source buffer limit to restore it later - we're
                        // going to modify and restore limit to reuse this buffer
                        // for cipher output
                        byte[] buf = null;
                        int limit = bb.limit();
    
                        // move data forward blockSize-bytes before encryption
                        if (bb.hasArray()) {
                            int arrayoffset = bb.arrayOffset();
                            byte[] bufTemp = bb.array();
                            System.arraycopy(bufTemp, ofs + arrayoffset, bufTemp, ofs
                                    + arrayoffset + iv.length, limit - ofs);
                            bb.limit(limit + iv.length);
                        } else {
                            // no access to buffer internals, use the slow way
                            buf = new byte[limit - ofs];
                            bb.get(buf, 0, limit - ofs);
                            // skip blockSize bytes before writing data
                            bb.limit(limit + iv.length);
                            bb.position(ofs + iv.length);
                            bb.put(buf);
                        }
    
                        // prepend a random IV
                        bb.position(ofs);
                        bb.put(iv);
                        bb.position(ofs);
                    }
                    len = addBufferPadding(bb, blockSize);
                    bb.position(ofs);
                }
    
                if (debug != null && Debug.isOn(strings[1])) {
                    HexDumpEncoder hd = new HexDumpEncoder();
                    System.out.println(strings[3] + len);
                    dumpBuffer(hd, bb);
                    bb.position(ofs);
                }
    
                ByteBuffer dup = bb.duplicate();
                inLen = cipher.update(dup, bb);
                if (bb.position() != dup.position()) {
                    throw new RuntimeException(strings[33]);
                }
    
                if (inLen != len) {
                    throw new RuntimeException(strings[2]
                            + cipher.getProvider().getName());
                }
    
                return inLen;
            } catch (ShortBufferException e) {
                // should never occur
                RuntimeException err = new RuntimeException(e.toString());
                err.initCause(e);
                
                throw err;
            }
        }
    }
    
    int encryptGcmBuffer(ByteBuffer bb, byte contentType){

        int position = bb.position();
        int len = bb.remaining();
        int limit = bb.limit();
        
        // random 8-byte explicit nonce, sent ahead of the ciphertext
        byte[] nonce = new byte[8];
        random.nextBytes(nonce);
        
        // Build the AAD which is authenticated together with the ciphertext
        // in order to obtain the auth tag.
        byte[] aad = buildAad(sequence.getBytes(), contentType, len);
        
        // Build the IV/Nonce, which is the concatenation of the implicit IV
        // and the 8 byte nonce.
        byte[] gcmNonce = buildNonce(((IvParameterSpec)ivSpec).getIV(), nonce);
        
        // Read the remaining data from the incoming buffer
        byte[] plaintext = new byte[limit-position];
        for (int i = 0; i < plaintext.length; i++){
            plaintext[i] = bb.get(position+i);
        }
        
        if (debug != null && Debug.isOn(strings[1])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(strings[21]);
            dump(hd,key.getEncoded());      
            
            System.out.println(strings[24]);
            dump(hd,gcmNonce);
            
            System.out.println(strings[23]);
            dump(hd,aad);
            
            System.out.println(strings[25] + len);
            dump(hd,plaintext);

        }
        
        // Create a buffer that will contain the encrypted record. This is always len+16
        // because of the auth tag added to the output.
        byte[] encryptedData = new byte[limit-position+TAG_LENGTH];
        
        // Setup our GCM parameters for this record
        GCMParameterSpec spec = new GCMParameterSpec(128, gcmNonce);
        
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, spec);
            // Feed the AAD which needs to be authenticated but not encrypted
            cipher.updateAAD(aad,0,aad.length);
            
            // Perform the actual encryption and authentication
            cipher.doFinal(plaintext, 0, plaintext.length, encryptedData, 0);

            if (debug != null && Debug.isOn(strings[1])) {
                HexDumpEncoder hd = new HexDumpEncoder();
                System.out.println(strings[26]);
                dump(hd, encryptedData);
            }
         } catch (Exception e){
             throw new RuntimeException(strings[20] + e.getMessage());
         }
        
        // The final payload is the nonce followed by the ciphertext and tag,
        // written back into the ByteBuffer.
        byte[] finalPayload = new byte[encryptedData.length+nonce.length];
        System.arraycopy(nonce, 0, finalPayload, 0, nonce.length);
        System.arraycopy(encryptedData, 0, finalPayload, nonce.length, encryptedData.length);
        
        sequence.increment();
        
        int finalPosition = (position + finalPayload.length);
        
        bb.limit(finalPosition);
        bb.position(position);
        bb.put(finalPayload, 0, finalPayload.length);
        
        bb.position(finalPosition);

        return finalPayload.length;
    }

    /**
     * Decrypt the data in b, from ofs inclusive to ofs+len exclusive. Verifies
     * the padding. return the original len (not including padding).
     */
    int decrypt(byte[] b, int ofs, int len, int macLen, byte contentType)
            throws BadPaddingException {
        if (cipher == null) {
            return len;
        }

        if (isGcm(cipher)) {
            return decryptGcm(b, ofs, len, contentType);
        } else {
            try {
                int outLen = cipher.update(b, ofs, len, b, ofs);
            
                if (outLen != len) {
                    throw new RuntimeException(strings[2]
                            + cipher.getProvider().getName());
                }
    
                if (debug != null && Debug.isOn(strings[1])) {
                    HexDumpEncoder hd = new HexDumpEncoder();
                    dumpRange(hd, b, ofs, outLen);
                }
    
                if (blockSize != 0) {
                    outLen = removePadding(b, ofs, outLen, macLen, blockSize, version);
                    if (version.v >= ProtocolVersion.TLS11.v) {
                        if (outLen < blockSize) {
                            throw new BadPaddingException(strings[0]);
                        }
                        System.arraycopy(b, ofs + blockSize, b, ofs, outLen
                                - blockSize);
                        outLen -= blockSize;
                    }
                }
    
                return outLen;
            } catch (ShortBufferException e) {
                // should never occur
                throw new ArrayIndexOutOfBoundsException(e.toString());
            }
        }
    }

    /**
     * Decrypt the remaining data in bb in place. Verifies the padding.
     * return the original len (not including padding).
     */
    int decryptBuffer(ByteBuffer bb, int macLen, byte contentType)
            throws BadPaddingException {

        int len = bb.remaining(), inLen;
        if (cipher == null) {
            bb.position(bb.limit());
            return len;
        }
        
        if(isGcm(cipher)){
            return decryptGcmBuffer(bb, contentType);
        } else {

            try {
                int ofs = bb.position();
                ByteBuffer dup = bb.duplicate();
                inLen = cipher.update(dup, bb);
                if (inLen != len) {
                    throw new RuntimeException(strings[2]
                            + cipher.getProvider().getName());
                }
    
                if (debug != null && Debug.isOn(strings[1])) {
                    try {
                        HexDumpEncoder hd = new HexDumpEncoder();
                        System.out.println(strings[9] + inLen);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        hd.encodeBuffer(bb.duplicate().position(ofs), baos);
                        System.out.println(baos.toString(strings[8]));
                    } catch (IOException e) {
                        /* ignore for debug */
                    }
                }
    
                if (blockSize != 0) {
                    bb.position(ofs);
                    inLen = removeBufferPadding(bb, macLen, blockSize, version);
                    if (version.v >= ProtocolVersion.TLS11.v) {
                        if (inLen < blockSize) {
                            throw new BadPaddingException(strings[0]);
                        }
                        byte[] buf = null;
    
                        int limit = bb.limit();
                        if (bb.hasArray()) {
                            int arrayoffset = bb.arrayOffset();
                            byte[] bufTemp = bb.array();
                            System.arraycopy(bufTemp, ofs + arrayoffset
                                    + blockSize, bufTemp, ofs + arrayoffset,
                                    limit - ofs - blockSize);
                            bb.limit(limit - blockSize);
                        } else {
                            // no access to buffer internals, use the slow way
                            buf = new byte[limit - ofs - blockSize];
                            // skip blockSize bytes before writing data
                            bb.position(ofs + blockSize);
                            bb.get(buf);
                            bb.position(ofs);
                            bb.put(buf);
                            bb.limit(limit - blockSize);
                        }
                        bb.position(bb.limit());
                        inLen -= blockSize;
                    }
                }
    
                return inLen;
            } catch (ShortBufferException e) {
                // should never occur
                RuntimeException err = new RuntimeException(e.toString());
                err.initCause(e);
                
                throw err;
            }
        }
    }

    /**
     * Pad the bytes in b, which extend from ofs to ofs+len exclusive. The block
     * size is blk. There must be enough space in the byte array to add
     * padding. return the new len.
     */
    private static int addPadding(byte[] b, int ofs, int len, int blk) {
        // round len + 1 up to a multiple of the block size
        int addTo = len + 1;
        if (addTo % blk != 0) {
            int rounded = addTo + (blk - 1);
            addTo = rounded - (rounded % blk);
        }
        byte pad = (byte) (addTo - len);

        if (b.length < ofs + addTo) {
            throw new IllegalArgumentException(
                            strings[7]);
        }
        ofs += len;
        for (int i = 0; i < pad; i++) {
            b[ofs++] = (byte) (pad - 1);
        }

        return addTo;
    }

    private static int addBufferPadding(ByteBuffer ba, int blk) {
        int len = ba.remaining();
        int pos = ba.position();

        // round len + 1 up to a multiple of the block size
        int addTo = len + 1;
        if (addTo % blk != 0) {
            int rounded = addTo + (blk - 1);
            addTo = rounded - (rounded % blk);
        }
        byte pad = (byte) (addTo - len);

        ba.limit(ba.position() + addTo);
        pos += len;
        for (int i = 0; i < pad; i++) {
            ba.put(pos++, (byte) (pad - 1));
        }
        ba.position(pos);
        ba.limit(pos);

        return addTo;

    }

    private static int[] countByteMatches(byte[] b, int ofs, int len,
            byte value) {
        if (len <= 0) {
            // should never occur, sanity check
            throw new RuntimeException(strings[19]);
        }

        int[] result = { 0, 0 };
        int i = 0, j = 0;
        // scan a fixed number of bytes regardless of len
        for (i = 0; i <= 256; i += len) {
            for (j = 0; j < len && i + j <= 256; j++) {
                if (b[ofs + j] != value) {
                    result[0]++;
                } else {
                    result[1]++;
                }
            }
        }

        return result;
    }

    private static int[] countBufferByteMatches(ByteBuffer ba, byte value) {
        if (ba.hasRemaining() == false) {
            // should never occur, sanity check
            throw new RuntimeException(strings[27]);
        }

        int[] result = { 0, 0 };
        int i = 0;
        ba.mark();
        // scan a fixed number of bytes regardless of the remaining length
        while (i <= 256) {
            for (; ba.hasRemaining() && i <= 256; i++) {
                if (ba.get() != value) {
                    result[0]++;
                } else {
                    result[1]++;
                }
            }
            ba.reset();
        }

        return result;
    }

    /**
     * Checks the padding directly and returns the length without it.
     * Throws BadPaddingException if the padding is bad.
     */
    private static int removePadding(byte[] b, int ofs, int len, int macLen,
            int blk, ProtocolVersion protocolVersion)
            throws BadPaddingException {
        int padOfs = ofs + len - 1;
        int padLen = (b[padOfs] & 0xFF);
        int newLen = len - (padLen + 1);
        int[] results;

        // too short for the MAC: still scan the bytes before failing
        if ((newLen - macLen) >= 0) {
        } else {
            results = countByteMatches(b, ofs, len,
                    (byte) (padLen & 0xFF));

            throw new BadPaddingException(strings[4] + padLen);
        }

        
        results = countByteMatches(b, ofs + newLen, padLen + 1,
                    (byte) (padLen & 0xFF));
        if (protocolVersion.v >= ProtocolVersion.TLS10.v) {
            if (results[0] != 0) {
                throw new BadPaddingException(strings[5]);
            }
        } else if (padLen > blk) {
            throw new BadPaddingException(strings[6]);
        }

        return newLen;
    }

    private static int removeBufferPadding(ByteBuffer ba, int macLen, int blk,
            ProtocolVersion protocolVersion) throws BadPaddingException {
        int len = ba.remaining();
        int pos = ba.position();

        int padOfs = pos + len - 1;
        int padLen = (ba.get(padOfs) & 0xFF);
        int newLen = len - (padLen + 1);
        int[] results;

        if ((newLen - macLen) >= 0) {

        } else {
            results = countBufferByteMatches(ba.duplicate(),
                    (byte) (padLen & 0xFF));

            throw new BadPaddingException(strings[4] + padLen);
        }

        results = countBufferByteMatches(ba.duplicate()
                .position(pos + newLen), (byte) (padLen & 0xFF));

        if (protocolVersion.v >= ProtocolVersion.TLS10.v) {
            if (results[0] != 0) {
                throw new BadPaddingException(strings[5]);
            }
        } else if (padLen > blk) {
            throw new BadPaddingException(strings[6]);
        }

        ba.position(pos + newLen);
        ba.limit(pos + newLen);
        return newLen;
    }

    /**
     * Pass data through the cipher and return the results.
     */
    byte[] doFinal(byte[] b) {
        try {
            return cipher.doFinal(b);
        } catch (Exception e) {
            // any failure yields null
            return null;
        }
    }

    /*
     * Finishes the cipher and releases a PKCS#11 key.
     */
    void release() {
        try {
            if (cipher != null) {
                cipher.doFinal();
            }

            if (key != null && (key instanceof P11Key)) {
                if (debug != null && Debug.isOn(strings[13])) {
                    System.out
                            .println(strings[31]);
                }
                ((P11Key) key).rm();
            }
        } catch (Exception e) {
            /* ignore */
        }

    }

    boolean isExplicitIv() {
        return explicitIv;
    }

    boolean isNull() {
        return (cipher == null);
    }

    /*
     * Is enough input available to hold a full record?
     */
    boolean hasFullRecord(int realLen, int inLen) {
        if (explicitIv == false) {
            if (inLen >= realLen) {
                return true;
            } else {
                return false;
            }
        } else {
            // Calculate expected length of encrypted record
            if (inLen % blockSize == 0) {
                int cipherLen = realLen + 1;
                if (cipherLen >= blockSize) {
                    // at least one block already
                } else {
                    cipherLen = blockSize;
                }

                // room for the explicit IV
                if (version.v >= ProtocolVersion.TLS11.v) {
                    cipherLen += blockSize;
                }

                if (inLen >= cipherLen) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    private int encryptGcm(byte[] b, int ofs, int len, byte contentType) {
        // First make a copy of the plaintext, which can then be encrypted/authenticated
        byte[] plaintext = new byte[len];
        System.arraycopy(b, ofs, plaintext, 0, len);
        
        // random 8-byte explicit nonce, sent ahead of the ciphertext
        byte[] nonce = new byte[8];
        random.nextBytes(nonce);
        
        // Build the AAD which is authenticated together with the ciphertext
        // in order to obtain the auth tag.
        byte[] aad = buildAad(sequence.getBytes(), contentType, len);
        
        // Build the IV/Nonce, which is the concatenation of the implicit IV
        // and the 8 byte nonce.
        byte[] gcmNonce = buildNonce(((IvParameterSpec)ivSpec).getIV(), nonce);
        
        if (debug != null && Debug.isOn(strings[1])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(strings[21]);
            dump(hd,key.getEncoded());          
            
            System.out.println(strings[24]);
            dump(hd,gcmNonce);
            
            System.out.println(strings[23]);
            dump(hd,aad);
            
            System.out.println(strings[25] + len);
            dump(hd,plaintext);

        }
        
        // Create a buffer that will contain the encrypted record. This is always len+16
        // because of the auth tag added to the output.
        byte[] encryptedData = new byte[len+TAG_LENGTH];
        
        // Setup our GCM parameters for this record
        GCMParameterSpec spec = new GCMParameterSpec(128, gcmNonce);
        
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, spec);
            
            if (debug != null && Debug.isOn(strings[13])) {
                System.out.println(strings[15] + cipher.getAlgorithm()
                        + strings[12] + cipher.getProvider());
            }
            
            // Feed the AAD which needs to be authenticated but not encrypted
            cipher.updateAAD(aad,0,aad.length);
            
            // Perform the actual encryption and authentication
            cipher.doFinal(plaintext, 0, plaintext.length, encryptedData, 0);

         } catch (Exception e){
             throw new RuntimeException(strings[20] + e.getMessage());
         }
        
        // The final payload is the nonce followed by the ciphertext and tag,
        // written back into b.
        byte[] finalPayload = new byte[encryptedData.length+nonce.length];
        System.arraycopy(nonce, 0, finalPayload, 0, nonce.length);
        System.arraycopy(encryptedData, 0, finalPayload, nonce.length, encryptedData.length);
        
        if (debug != null && Debug.isOn(strings[1])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(strings[22]
                    + encryptedData.length);
            dump(hd,encryptedData);
        }
        
        System.arraycopy(finalPayload, 0, b, ofs, finalPayload.length);
        sequence.increment();
        return finalPayload.length;
        }
    
    private boolean isGcm(Cipher cipher){
       return  cipher.getAlgorithm().equalsIgnoreCase(strings[29]);
    }
    
    private byte[] buildAad(byte[] sequenceNumber, byte contentType, int length){
        byte[] aad = new byte[13];
        System.arraycopy(sequenceNumber, 0, aad, 0, sequenceNumber.length);
        aad[8] = contentType;
        aad[9] = version.major;
        aad[10] = version.minor;
        aad[aad.length-2] = (byte) (length >> 8);
        aad[aad.length-1] = (byte) (length);
        return aad;
    }
    
    private byte[] buildNonce(byte[] implicitNonce, byte[] explicitNonce){
        byte[] nonce = new byte[12];
        int implicitNonceLen = implicitNonce.length;
        System.arraycopy(implicitNonce, 0, nonce, 0, implicitNonceLen);
        System.arraycopy(explicitNonce, 0, nonce, implicitNonceLen, 8);
        return nonce;
    }
    
    private int decryptGcm(byte[] b, int ofs, int len, byte contentType) throws BadPaddingException {
        
        // the record must hold at least the explicit nonce and the auth tag
        if (len < 8 + TAG_LENGTH) {
            throw new BadPaddingException(strings[0]);
        }
        
        byte[] recordData = new byte[len];
        System.arraycopy(b, ofs, recordData, 0, len);
        // Extract the first 8-bytes from the record that make our explicit nonce
        byte[] explicitNonce = new byte[8];
        System.arraycopy(recordData, 0, explicitNonce, 0, explicitNonce.length);
        
        // Create the final nonce, which is the concatenation of the implicit IV with
        // the 8 byte nonce. The order of the concatenation of these two parts
        // matters.
        byte[] gcmNonce = buildNonce(((IvParameterSpec)ivSpec).getIV(), explicitNonce);
        
        // Create a copy of the ciphertext + authTag, which follow the explicit nonce
        byte[] authTagAndCipherText = new byte[len-explicitNonce.length];
        System.arraycopy(recordData,8,authTagAndCipherText, 0, authTagAndCipherText.length);
        
        // Build the AAD over the ciphertext length, without the 16-byte auth tag
        byte[] aad = buildAad(sequence.getBytes(), contentType, authTagAndCipherText.length-TAG_LENGTH);
        
        byte[] plaintext = new byte[authTagAndCipherText.length-TAG_LENGTH];
        
        if (debug != null && Debug.isOn(strings[1])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(strings[10]);
            dump(hd,key.getEncoded());
            
            System.out.println(strings[11]);
            dump(hd,gcmNonce);
            
            System.out.println(strings[16]);
            dump(hd,aad);
            
            System.out.println(strings[32] + authTagAndCipherText.length);
           dump(hd,authTagAndCipherText);
        }

        // Decrypt the data and validate that the incoming message has not been 
        // modified by an attacker.
        try {
            GCMParameterSpec spec = new GCMParameterSpec(128, gcmNonce);
            cipher.init(Cipher.DECRYPT_MODE, key, spec);
            
            if (debug != null && Debug.isOn(strings[13])) {
                System.out.println(strings[15] + cipher.getAlgorithm()
                        + strings[12] + cipher.getProvider());
            }
            
            cipher.updateAAD(aad,0,aad.length);
            
            cipher.doFinal(authTagAndCipherText, 0, authTagAndCipherText.length, plaintext, 0);
          } catch (Exception e){
              throw new RuntimeException(strings[17] + e.getMessage());
          }
    
        if (debug != null && Debug.isOn(strings[1])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(strings[14] + plaintext.length);
            dump(hd, plaintext);
        }
        
        int outLen = len -8 -TAG_LENGTH;
        
        System.arraycopy(plaintext, 0, b, ofs, plaintext.length);
        
        sequence.increment();
        
        return outLen;
    }
    
    private int decryptGcmBuffer(ByteBuffer recordBuffer, byte contentType){
        int pos = recordBuffer.position();
        int limit = recordBuffer.limit();
        
        // the record must hold at least the explicit nonce and the auth tag
        if (limit - pos < 8 + TAG_LENGTH) {
            throw new RuntimeException(strings[0]);
        }
        
        // Extract the first 8-bytes from the record that make our explicit nonce
        byte[] explicitNonce = new byte[8];
        for (int i = 0; i < 8; i++){
            explicitNonce[i] = recordBuffer.get(pos+i);
        }
        
        // Create the final nonce, which is the concatenation of the implicit IV with
        // the 8 byte nonce. The order of the concatenation of these two parts
        // matters.
        byte[] gcmNonce = buildNonce(((IvParameterSpec)ivSpec).getIV(), explicitNonce);
        
        // Length of the ciphertext without the explicit nonce and the auth tag
        int realLength = limit-pos-explicitNonce.length-TAG_LENGTH;

        // Build the AAD over the ciphertext length
        byte[] aad = buildAad(sequence.getBytes(), contentType, realLength);
        
        byte[] authTagAndCipherText = new byte[realLength+TAG_LENGTH];
        
        byte[] plaintextBuffer = new byte[realLength];
        
        for (int i = 0; i < authTagAndCipherText.length; i++){
            authTagAndCipherText[i] = recordBuffer.get(pos+8+i);
        }
        
        try {
            GCMParameterSpec spec = new GCMParameterSpec(128, gcmNonce);
            cipher.init(Cipher.DECRYPT_MODE, key, spec);
            
            if (debug != null && Debug.isOn(strings[13])) {
                System.out.println(strings[15] + cipher.getAlgorithm()
                        + strings[12] + cipher.getProvider());
            }
            
            cipher.updateAAD(aad,0,aad.length);
            
            cipher.doFinal(authTagAndCipherText, 0, authTagAndCipherText.length, plaintextBuffer, 0);
          } catch (Exception e){
              throw new RuntimeException(strings[17] + e.getMessage());
          }
    
        if (debug != null && Debug.isOn(strings[1])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(strings[10]);
            dump(hd,key.getEncoded());
            
            System.out.println(strings[11]);
            dump(hd,gcmNonce);
            
            System.out.println(strings[16]);
            dump(hd,aad);
            
            System.out.println(strings[14] + plaintextBuffer.length);
            dump(hd, plaintextBuffer);
        }
        
        recordBuffer.put(plaintextBuffer,0,realLength);
        recordBuffer.limit(pos + realLength);
        
        sequence.increment();
        
        return realLength;
    }
    
    private static void dump(HexDumpEncoder hd, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (data == null) {
            System.out.println(strings[18]);
            return;
        }
        try {
            hd.encodeBuffer(data, out);
            System.out.println(out.toString(strings[8]));
            out.reset();
        } catch (IOException e) {
            // ignore, for debugging
        }
    }

    private static void dumpRange(HexDumpEncoder hd, byte[] data, int offset,
            int len) {
        byte[] range = new byte[len];
        System.arraycopy(data, offset, range, 0, len);
        dump(hd, range);
    }

    private static void dumpBuffer(HexDumpEncoder hd, ByteBuffer data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (data.limit() == 0) {
            System.out.println(strings[18]);
            return;
        }
        try {
            hd.encodeBuffer(data, out);
            System.out.println(out.toString(strings[8]));
            out.reset();
        } catch (IOException e) {
            // ignore, for debugging
        }
    }

    // single-character strings carry an extra mask on their only character
    private static char[] prepareChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x31;
        }
        return chars;
    }

    // removes the repeating five-value XOR mask
    private static String unmask(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 43;
                    break;
                case 1:
                    mask = 101;
                    break;
                case 2:
                    mask = 58;
                    break;
                case 3:
                    mask = 124;
                    break;
                default:
                    mask = 49;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
