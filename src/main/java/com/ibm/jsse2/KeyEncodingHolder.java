/*
 * Acts as a front for a key-exchange message whose real implementation is a class loaded by name
 * during class initialisation. When KeyEncodingHolder itself is instantiated, it creates an
 * instance of that class and forwards encoding, printing, init and key queries to it. Instances of
 * any other class get no delegate. The constructors that take arguments call init, which reaches
 * the delegate, and refuse to build without one.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.security.SecureRandom;

import javax.crypto.SecretKey;

public class KeyEncodingHolder extends KeyEncoding {
    // Set only when this class itself is instantiated; work is then passed to the loaded implementation
    private final KeyEncodingHolder delegate = this.createDelegate();
    private static final String providerName = decodeString("");
    /**
     * Loads and initialises the class with the bootstrap loader (null) inside doPrivileged. A
     * missing class leaves implClass null instead of failing class initialisation.
     */
    private static final Class<?> implClass = AccessController.doPrivileged(new PrivilegedAction<Class<?>>() {
        @Override
        public Class<?> run() {
            try {
                return Class.forName(clsName, true, null);
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
        private final String clsName = decodeClassName("");

        // Removes the repeating five-value XOR mask
        private String decodeClassName(String encoded) {
            char[] chars = encoded.toCharArray();
            int i = 0;
            while (i < chars.length) {
                int mask;
                // Each char is XORed with the key value at its index mod 5, so index 4, for
                // example, uses 35.
                switch (i % 5) {
                    case 0:
                        mask = 99;
                        break;
                    case 1:
                        mask = 90;
                        break;
                    case 2:
                        mask = 56;
                        break;
                    case 3:
                        mask = 86;
                        break;
                    default:
                        mask = 35;
                        break;
                }
                chars[i] ^= mask;
                i++;
            }
            return new String(chars).intern();
        }
    });
    private static final String stateMessage = decodeString("");

    /**
     * Creating a delegate only for the exact class stops recursion: the cast requires the loaded
     * class to be a subclass, and its instance gets a null delegate. A null implClass makes the
     * newInstance call throw NullPointerException.
     */
    private KeyEncodingHolder createDelegate() {
        if (this.getClass() == KeyEncodingHolder.class) {
            try {
                return (KeyEncodingHolder) implClass.newInstance();
            } catch (InstantiationException e) {
                throw new AssertionError(e);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        return null;
    }

    public KeyEncodingHolder() {
    }

    public KeyEncodingHolder(String algorithm, boolean shouldCheckKeyUsage, AccessControlContext accessControlContext, ProtocolVersion protocolVersion, SecureRandom secureRandom) throws IOException {
        // The delegate is already set here because field initializers run before the constructor
        // body. A subclass calling this constructor always gets IllegalStateException.
        if (this.delegate != null) {
            this.init(algorithm, shouldCheckKeyUsage, accessControlContext, protocolVersion, secureRandom);
        } else {
            throw new IllegalStateException(stateMessage);
        }
    }

    public KeyEncodingHolder(ProtocolVersion protocolVersion, ProtocolVersion maxProtocolVersion, SecureRandom secureRandom, EncodedInput encodedInput, SecretKey[] secretKeys) throws IOException {
        if (this.delegate != null) {
            this.init(protocolVersion, maxProtocolVersion, secureRandom, encodedInput, secretKeys);
        } else {
            throw new IllegalStateException(stateMessage);
        }
    }

    @Override
    int messageType() {
        return 16;
    }

    @Override
    public int getEncodedLength() {
        // These forward without a null check, so on an instance with no delegate they work only if
        // its class overrides them.
        return this.delegate.getEncodedLength();
    }

    @Override
    public void encode(EncodedOutput encodedOutput) throws IOException {
        this.delegate.encode(encodedOutput);
    }

    @Override
    public void print(PrintStream out) throws IOException {
        this.delegate.print(out);
    }

    public void init(String algorithm, boolean shouldCheckKeyUsage, AccessControlContext accessControlContext, ProtocolVersion protocolVersion, SecureRandom secureRandom) throws IOException {
        // With no delegate this does nothing.
        if (this.delegate != null) {
            this.delegate.init(algorithm, shouldCheckKeyUsage, accessControlContext, protocolVersion, secureRandom);
        }
    }

    public void init(ProtocolVersion protocolVersion, ProtocolVersion maxProtocolVersion, SecureRandom secureRandom, EncodedInput encodedInput, SecretKey[] secretKeys) throws IOException {
        if (this.delegate != null) {
            this.delegate.init(protocolVersion, maxProtocolVersion, secureRandom, encodedInput, secretKeys);
        }
    }

    public byte[] getEncodedKey() {
        return this.delegate.getEncodedKey();
    }

    public Principal getSubject() {
        return this.delegate.getSubject();
    }

    public Principal getIssuer() {
        return this.delegate.getIssuer();
    }

    // Removes the repeating five-value XOR mask
    private static String decodeString(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 85;
                    break;
                case 1:
                    mask = 19;
                    break;
                case 2:
                    mask = 69;
                    break;
                case 3:
                    mask = 97;
                    break;
                default:
                    mask = 9;
                    break;
            }
            chars[i] ^= mask;
            i++;
        }
        return new String(chars).intern();
    }
}
