/*
 * Accumulates one SSL/TLS record's plaintext in the inherited ByteArrayOutputStream array, keeping
 * the first five bytes free for the header. Callers write the fragment, then call macRecord,
 * encryptRecord and sendRecord in that order. sendRecord fills in the header, writes the bytes
 * through writeRecord and resets to an empty record. Handshake records also pass their plaintext
 * to a RecordTransport before the MAC is added, and flushedOffset tracks how much has been passed.
 * While a hello is pending and the expected version is SSL20_HELLO, the first qualifying handshake
 * record is rewritten in the V2 hello layout before it is sent.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.net.ssl.SSLException;

class SslOutputRecord extends ByteArrayOutputStream implements RecordWriter
{
    /**
     * Holds the TLS content type: 20 change cipher spec, 21 alert, 22 handshake, 23 application
     * data.
     */
    protected byte contentType;

    ProtocolVersion version = ProtocolVersion.DEFAULT;
    /**
     * Only SSL20_HELLO changes behaviour here; it enables the V2 hello rewrite in sendRecord.
     */
    private ProtocolVersion expectedVersion = ProtocolVersion.DEFAULT_HELLO;
    
    /**
     * Index in buf up to which handshake bytes have gone to the transport; it starts at 5, the
     * first fragment byte.
     */
    private int flushedOffset;
    private RecordTransport transport;
    /**
     * Cleared by the first sendRecord, so at most one record can be rewritten as a V2 hello.
     */
    private boolean helloPending = true;
    
    static final Debug debug = Debug.getInstance(decode(""));
    
    
    SslOutputRecord(byte type, int fragSize)
    {
        super(fragSize);
        // Starting count at 5 reserves the header slots, so count-5 is the fragment length.
        count = 5;
        contentType = type;
        flushedOffset = count;
    }

    SslOutputRecord(byte type)
    {
        this(type, maxFragmentSize(type));
    }

    private static int maxFragmentSize(byte type)
    {
        // Alerts and change cipher spec get 512+20+7 = 539 bytes; every other type gets room for a
        // 16384-byte fragment plus 537.
        return
            ((type != 20 && type != 21) ?
             16384 + 537 :
             512 + 20 + 7);
    }

    synchronized void setVersion(ProtocolVersion version)
    {
        this.version = version;
    }

    synchronized void setExpectedVersion(ProtocolVersion version)
    {
        this.expectedVersion = version;
    }

    @Override
    public synchronized void reset()
    {
        super.reset();
        // super.reset sets count to 0; restoring 5 keeps the header space, and flushedOffset is
        // moved to match.
        count = 5;
        flushedOffset = count;
    }

    void setTransport(RecordTransport transport)
    {
        // Only handshake records carry a transport; flushPending and the V2 hello path both call
        // into it.
        assert contentType == 22;
        this.transport = transport;
    }

    void flushPending() 
    {
        // Sends only the bytes written since the last flush; with flushedOffset 5 and count 105,
        // 100 bytes go out and flushedOffset becomes 105.
        int tail = count-flushedOffset;
        if (tail > 0) {
            writeToTransport(buf, flushedOffset, tail);
            flushedOffset = count;
        }
    }

    private void writeToTransport(byte[] buf, int offset, int length)
    {
        if ((debug != null) && 
                Debug.isOn(debugStrings[10])) 
            {
                try {
                    HexDumpEncoder hexDump = new HexDumpEncoder();
                    System.out.println(debugStrings[9] + length);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    hexDump.encodeBuffer(new ByteArrayInputStream(buf, flushedOffset, length),  out);
                    System.out.println(out.toString(debugStrings[8]));
                } catch (IOException ioe) {}
            }    

        transport.update(buf, flushedOffset, length);
        flushedOffset = count;
    }

    boolean isEmpty()
    {
        return count == 5;
    }

    boolean isAlert(byte description)
    {
        // Byte 5 is the alert level and byte 6 its description, so count must exceed 6 before
        // buf[6] holds written data.
        return count > 6 && contentType == 21 && buf[6] == description;
    }

    // Not synchronized
    void macRecord(RecordCipher2 writeMac)
        throws IOException
    {
        // Handshake bytes reach the transport before the MAC is appended, so the transport sees
        // plaintext only.
        if (contentType == 22) {
            flushPending();
        }
        if (writeMac.size() != 0) {
            // The MAC covers bytes 5 to count, and write appends it, which raises count.
            byte[] mac =
                writeMac.compute(contentType, buf, 5, count-5, false);
            write(mac);
        }
    }

    // Not synchronized
    void encryptRecord(RecordCipher writeCipher)
    {
        int headerOffset = 5;
        int length = count - headerOffset;
        // Encrypts fragment and MAC in place; count becomes the header plus the length the cipher
        // returns, which can exceed the input once padding is added.
        count = headerOffset + writeCipher.encrypt(buf, headerOffset,
                                         length, contentType);
    }

    final int remainingCapacity() 
    {
        // Plaintext space left under the 16384-byte fragment limit; count 1005 leaves 15384.
        return 16384-(count-5);
    }

    private void ensureCapacity(int minCapacity)
    {
        //minCapacity is of the range we need. 
        if (minCapacity > buf.length) {
            // Arrays.copyOf keeps the existing bytes and zero-fills the new tail; a smaller
            // request leaves buf as it is.
            buf = Arrays.copyOf(buf, minCapacity);
        }
    }

    final byte getContentType()
    {
        return contentType;
    }

    void sendRecord(OutputStream out, boolean forEngine, ByteArrayOutputStream ba)
    throws IOException
    {
        // Nothing to send
        if (count == 5) return; 
        
        int ptSize = count-5;
        if (ptSize < 0) {
            throw new SSLException(debugStrings[5] + ptSize);
        }
        
        if (debug != null && (Debug.isOn(debugStrings[0]) || Debug.isOn(debugStrings[1])) &&
                (debug != null && Debug.isOn(debugStrings[0]) || getContentType() == 20)) 
        {
            System.out.println(Thread.currentThread().getName() +
                    debugStrings[4] + version + 
                    " " + RecordBuffer.contentName(getContentType()) +
                    debugStrings[3] + ptSize);
        }

        // A pending client hello is rewritten in the V2 hello format;
        // otherwise the record header (type, version and length) is put
        // in the first header bytes of the byte array.
        if (helloPending && isClientHello()) {
            byte[] hello = new byte[ptSize-4];
            System.arraycopy(buf, 9, hello, 0, hello.length);
            convertToV2Hello(hello);
            transport.reset();
            flushedOffset = 2;
            flushPending();
            if (debug != null && Debug.isOn(debugStrings[0])) {
                System.out.println(Thread.currentThread().getName() +
                        debugStrings[2] +
                        debugStrings[3] +
                        (count-2));
            }
        } else {
            buf[0] = contentType;
            buf[1] = version.major;
            buf[2] = version.minor;
            buf[3] = (byte)(ptSize >> 8);
            buf[4] = (byte)ptSize;
        }
        helloPending = false;
        
        // In engine mode the whole record goes to ba. Otherwise any bytes already waiting in ba
        // are placed in front, so a single write carries both.
        if (forEngine) {
            writeRecord(ba, buf, 0, count, 0);
        } else {
            int previousBytes = 0;
            // Earlier buffered bytes are sent in front of this record
            if (ba != null && ba.size() > 0) {
                previousBytes = ba.size();
                ensureCapacity(count + previousBytes);
                // Shifts the record right by previousBytes, then copies ba's bytes in front; 10
                // waiting bytes and a 50-byte record give a 60-byte write with previousBytes 10.
                System.arraycopy(buf, 0, buf, previousBytes, count);
                System.arraycopy(ba.toByteArray(), 0, buf, 0, previousBytes);
                count += previousBytes;
                ba.reset();
            }            
            writeRecord(out, buf, 0, count, previousBytes);            
        }

        // Reset the output record buffer
        reset();
    }

    // Not synchronized
    void writeRecord(OutputStream out, byte[] buf, int offset, int length, int previousBytes)
    throws IOException
    {
        out.write(buf, offset, length);
        out.flush();
        
        if (debug != null && Debug.isOn(debugStrings[7]))
        {
            try {
                HexDumpEncoder hd = new HexDumpEncoder();
                // The dump skips the previousBytes prefix, so only this record is shown.
                ByteBuffer bb = ByteBuffer.wrap(buf, offset+previousBytes, length-previousBytes);
                System.out.println(debugStrings[6] + bb.remaining()); 
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                hd.encodeBuffer(bb, baos);
                System.out.println(baos.toString(debugStrings[8]));
            } catch (IOException ioe) {}
        }
    }

    private boolean isClientHello()
    {
        // buf[5] == 1 is the client hello handshake type. buf[43] is the session ID length, found
        // after 5+4 header bytes, 2 version bytes and 32 random bytes, so only hellos with an
        // empty session ID qualify.
        return
            helloPending &&
            expectedVersion == ProtocolVersion.SSL20_HELLO &&
            contentType == 22 &&
            buf[5] == 1 &&
            buf[43] == 0;
    }

    private void convertToV2Hello(byte[] hello) throws SSLException
    {
        // Layout: bytes 0-1 hold the length with the high bit set, byte 2 the message type 1,
        // bytes 3-4 the version, 5-6 the cipher spec length, 7-8 a zero session ID length and 9-10
        // a challenge length of 32. The cipher specs start at 11 and are followed by 32 bytes
        // taken from the hello's random field.
        count = 11;
        // Offset 34 skips the 2 version bytes and 32 random bytes to reach the session ID length.
        int offset = 34;
        int sessionIdLength = hello[offset];
        offset += 1 + sessionIdLength;
        int cipherSuiteCount = (hello[offset] & 255) << 8;
        cipherSuiteCount += hello[offset+1] & 255;
        // The field counts bytes and each suite takes two, so 0x0006 gives 3 suites.
        cipherSuiteCount /= 2;
        offset += 2;
        int cipherSpecsLength = 0;
        for (int i = 0; i < cipherSuiteCount; ++i) {
          cipherSpecsLength += writeCipherSuite(hello[offset++], hello[offset++]);
        }
        buf[2] = 1;
        buf[3] = hello[0];
        buf[4] = hello[1];
        buf[5] = (byte)(cipherSpecsLength >>> 8);
        buf[6] = (byte)cipherSpecsLength;
        buf[7] = 0;
        buf[8] = 0;
        buf[9] = 0;
        buf[10] = 32;

        System.arraycopy(hello, 2, buf, count, 32);
        count += 32;
        // The V2 length excludes its own two bytes, so they are subtracted and then added back;
        // three 3-byte specs give count 11+9+32 = 52, length 50, buf[0] = 0x80 and buf[1] = 0x32.
        count -= 2;
        buf[0] = (byte)(count >>> 8);
        buf[0] |= 128;
        buf[1] = (byte)count;

        count += 2;
    }

    private int writeCipherSuite(byte cipherHigh, byte cipherLow)
    {
        // Every suite is written as 0, high, low. A suite code of 10 or less with a table entry
        // also gets a second 3-byte entry. The return value is the number of bytes added.
        buf[count++] = 0;
        buf[count++] = cipherHigh;
        buf[count++] = cipherLow;
        int cipher = ((cipherHigh & 255) << 8) | (cipherLow & 255);

        if (cipher > 10 || v2KindFirstBytes[cipher] == -1) {
          return 3;
        }

        buf[count++] = (byte)v2KindFirstBytes[cipher];
        buf[count++] = 0;
        buf[count++] = (byte)v2KindLastBytes[cipher];
        return 6;
    }

    private static int[] v2KindFirstBytes;
    private static int[] v2KindLastBytes;

    private static final String[] debugStrings;
    static {
        debugStrings= new String[] {
                /* 0 */ decode(""), 
                /* 1 */ decode(""), 
                /* 2 */ decode(""), 
                /* 3 */ decode(""), 
                /* 4 */ decode(""), 
                /* 5 */ decode(""), 
                /* 6 */ decode(""), 
                /* 7 */ decode(""), 
                /* 8 */ decode(""), 
                /* 9 */ decode(""), 
                /*10 */ decode(""),
        };

        // Indexed by suite codes 0 to 10, with -1 meaning no extra entry; writeCipherSuite checks
        // cipher > 10 before indexing.
        v2KindFirstBytes = new int[] { -1, -1, -1, 2, 1, -1, 4, 5, -1, 6, 7 };
        v2KindLastBytes = new int[] { -1, -1, -1, 128, 128, -1, 128, 128, -1, 64, 192 };
    }

    // Decodes an obfuscated string literal
    private static String decode(String str) {
        // XORs each char with a key chosen by its index modulo 5, after an extra XOR for one-char
        // strings, and interns the result.
        char[] chars = str.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x68;
        }
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 13;
                break;
                case 1: key = 48;
                break;
                case 2: key = 105;
                break;
                case 3: key = 124;
                break;
                default: key = 104;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
