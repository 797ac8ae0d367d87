/*
 * Builds SSL/TLS records as ByteBuffers and passes the finished records to the context's sink
 * instead of a stream. Alert, change-cipher-spec and handshake records accumulate in the inherited
 * byte array. sendControlRecord MACs, encrypts and sends them, and the overridden writeRecord
 * sends the bytes to the sink. Application data takes a separate path: writeAppData gathers
 * plaintext straight into a RecordPacket's buffer, and writeAppDataChunk MACs and encrypts it in
 * place, then fills in the five-byte header. A flag lets callers mark that a flush is owed; flush
 * only clears it.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

final class ByteBufferOutputRecord extends SslOutputRecord
{
    private SslContext context;
    private boolean flushPending = false;
    /**
     * Captured from the context at construction, so a later change to context.sink does not reach
     * this record.
     */
    private ByteBufferSink sink;

    ByteBufferOutputRecord(byte type, SslContext context)
    {
        // Type 23 gets a zero-size array because application data bypasses the inherited buffer;
        // the other types get room for a full record plus overhead.
        super(type, maxFragmentSize(type));
        sink = context.sink; 
        this.context = context;
    }

    /**
     * Types 20 and 21 get 539 bytes and type 22 gets 16384+537; any other type throws during
     * construction.
     */
    private static int maxFragmentSize(byte type)
    {
        int pdu;
        switch (type) {
        case 23:
            pdu = 0;
            break;

        case 20:
        case 21:
            pdu = 539;
            break;

        case 22:
            pdu = 16384 + 537;
            break;

        default:
            throw new RuntimeException(strings[0] +
                                       type);
        }

        return pdu;
    }

    void markFlushPending() 
    {
        flushPending = true;
    }

    @Override
    public void flush() throws IOException
    {
        flushPending = false;
    }

    boolean isFlushPending() 
    {
        return flushPending;
    }

    // Not synchronized
    private void macInto(RecordCipher2 writeMac, ByteBuffer bb)
        throws IOException
    {
        // With a MAC, the limit grows by the MAC length so that put can append after the
        // plaintext; without one, position jumps to the limit. In both cases position ends at the
        // end of the data, which writeAppDataChunk then uses as the new limit.
        if (writeMac.size() != 0) {
            byte[] mac =
                writeMac.compute(getContentType(), bb, false);
            bb.limit(bb.limit()+mac.length);
            bb.put(mac);
        } else {
            bb.position(bb.limit());
        }
    }

    // Not synchronized
    void encryptInto(RecordCipher writeCipher,ByteBuffer bb)
    {
        writeCipher.encryptBuffer(bb, contentType);
    }

    // Not synchronized
    @Override
    void writeRecord(OutputStream out, byte[] buf, int offset, int length, int previous)
    throws IOException
    {
        // Copies length bytes into a new buffer and flips it for reading, so a later reset that
        // reuses buf cannot change what the sink received.
        ByteBuffer bb = ByteBuffer.allocate(length).put(buf,0,length).flip();
        // The record goes to the sink, not to the given stream
        sink.write(bb);
    }

    void sendControlRecord(RecordCipher2 writeMac, RecordCipher writeCipher)
    throws IOException
    {
        switch (getContentType()) {
        case 21:
        case 22:
        case 20:
            // Empty records are skipped. The order MAC, encrypt, send matters: the MAC covers the
            // plaintext, and the cipher then covers plaintext plus MAC.
            if (!isEmpty()) {
                macRecord(writeMac);
                encryptRecord(writeCipher);
                sendRecord(null, false, null);
            }
            break;

        default:
            throw new RuntimeException(strings[1]);
        }
    }

    void writeAppData(RecordPacket out, RecordCipher2 writeMac, RecordCipher writeCipher)
    throws IOException
    {
        assert getContentType() == 23;
        // Returns without producing an empty record when nothing is queued.
        if (out.remaining() == 0) {
            return;
        }

        int ptSize;
        // When the context asks for a split, a one-byte record goes first, then the packet limit
        // is reset and the rest is capped at 16384-538. Otherwise up to 16384 bytes go in this
        // record; with 20000 remaining, 16384 are sent here.
        if (context.needsSplit(writeCipher,version )) {
            writeAppDataChunk(out,  writeMac, writeCipher,1); 
            out.resetLimit();
            ptSize = Math.min(out.remaining(), 16384-538);
        } else {
            ptSize = Math.min(out.remaining(), 16384);
        }
        // After a split with only one byte available, ptSize is 0 and no second record is written.
        if (ptSize > 0) {                        
            writeAppDataChunk(out,  writeMac, writeCipher,ptSize); 
        }
    }

    void writeAppDataChunk(RecordPacket outRec, RecordCipher2 writeMac, RecordCipher writeCipher, int ptSize)
    throws IOException
    {
        ByteBuffer bb = outRec.buffer; 
        // The five header bytes are skipped, and each stage narrows the limit to the data so far:
        // gather sets the end of the plaintext, macInto extends it by the MAC, and encryptInto
        // works on plaintext plus MAC.
        int sPos = bb.position();
        int sLim = bb.limit(); 
        bb.position(sPos+5);
        outRec.gather(ptSize);        
        bb.limit(bb.position());
        bb.position(sPos+5);
        macInto(writeMac,  bb);
        bb.limit(bb.position());
        bb.position(sPos+5);
        encryptInto(writeCipher,bb);        
        
        if (debug != null && 
                (Debug.isOn(strings[5]) || Debug.isOn(strings[3])) &&
                (debug != null && Debug.isOn(strings[5]) || getContentType() == 20)) 
            {
                System.out.println(Thread.currentThread().getName() +
                                   strings[4] +
                                   version +
                                   " " + RecordBuffer.contentName(getContentType()) +
                                   strings[2] + ptSize);
            }

        // After encryption, the fragment length runs from just past the header to the limit, so it
        // includes anything the cipher added; a limit at sPos+5+1060 gives 1060, written as 0x04
        // and 0x24.
        ptSize = bb.limit() - (sPos + 5);     // Recalculate the length

        // For every SSL/TLS record, the first five bytes are
        // maintained as follows:
        //   byte 0: the ContentType type of the record
        //   byte 1: the major version of the SSL/TLS protocol
        //   byte 2: the minor version of the SSL/TLS protocol
        //   byte 3: the most significant byte of the length of the
        //           record fragment
        //   byte 4: the least significant byte of the length of the
        //           record fragment
        bb.put(sPos+0, getContentType());
        bb.put(sPos+1, version.major);
        bb.put(sPos+2, version.minor);
        bb.put(sPos+3, (byte)(ptSize >> 8));
        bb.put(sPos+4, (byte)ptSize);
        // Restores the packet's original limit so later records can use the rest of the buffer.
        bb.limit(sLim);
    }

    // Decodes an obfuscated string literal
    private static String decode(String str) {
        // XORs each char with a key chosen by its index modulo 5 and interns the result.
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 81;
                break;
                case 1: key = 77;
                break;
                case 2: key = 88;
                break;
                case 3: key = 31;
                break;
                default: key = 44;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    private static final String[] strings;
    static {
        strings = new String [] {
                /* 0 */ decode(""),
                /* 1 */ decode(""),
                /* 2 */ decode(""),
                /* 3 */ decode(""),
                /* 4 */ decode(""),
                /* 5 */ decode(""),
        };
    }
}
