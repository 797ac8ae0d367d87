/*
 * Measures keys in bits and validates Diffie-Hellman public values. keySize first asks a SizedKey
 * for its own size, then falls back to a measure chosen by key type. checkKey and checkKeySpec
 * reject null input and send DH public keys or specs, by way of their p, g and y values, to one
 * shared range check. Every message comes from the strings table, which the static initializer
 * fills once.
 */
package com.ibm.jsse2.util;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

public final class KeyUtil {

   /**
    * Returns -1 when no branch yields a size, for example a secret key in another format or an
    * unrecognised key type.
    */
   public static final int keySize(Key key) {
      int keySize = -1;
      if (key instanceof SizedKey) {
         try {
            keySize = ((SizedKey) key).getKeySize();
         } catch (UnsupportedOperationException e) {
            // ignore
         }
         // A negative size, or an UnsupportedOperationException from getKeySize, falls through to
         // the type-based measures below instead of being returned.
         if (keySize >= 0) {
            return keySize;
         }
      }

      if (key instanceof SecretKey) {
         SecretKey secretKey = (SecretKey) key;
         String format = secretKey.getFormat();
         // Only secret keys whose format equals strings[4] and that expose an encoding are sized;
         // a 16-byte encoding gives 16 * 8 = 128 bits.
         if (strings[4].equals(format) && secretKey.getEncoded() != null) {
            keySize = secretKey.getEncoded().length * 8;
         }
      } else if (key instanceof RSAKey) {
         RSAKey rsaKey = (RSAKey) key;
         try {
            // If the modulus is unavailable, the size stays -1.
            keySize = rsaKey.getModulus().bitLength();
         } catch (UnsupportedOperationException e) {
            // ignore
         }
      } else if (key instanceof ECKey) {
         ECKey ecKey = (ECKey) key;
         ECParameterSpec ecParams = ecKey.getParams();
         // An EC key is sized by the bit length of its group order, so a curve whose order has 256
         // bits gives 256.
         keySize = ecParams.getOrder().bitLength();
      } else if (key instanceof DSAKey) {
         DSAKey dsaKey = (DSAKey) key;
         DSAParams dsaParams = dsaKey.getParams();
         // A DSA key is sized by its prime modulus p, not by the key value itself.
         keySize = dsaParams.getP().bitLength();
      } else if (key instanceof DHKey) {
         DHKey dhKey = (DHKey) key;
         DHParameterSpec dhParams = dhKey.getParams();
         keySize = dhParams.getP().bitLength();
      }
      return keySize;
   }

   /**
    * Only DH public keys are checked; any other non-null key returns without change.
    */
   public static final void checkKey(Key key) throws InvalidKeyException {
      if (key == null) {
         throw new NullPointerException(strings[0]);
      }
      if (key instanceof DHPublicKey) {
         DHPublicKey dhPublicKey = (DHPublicKey) key;
         checkDhPublicKey(dhPublicKey);
      }
   }

   /**
    * Mirrors checkKey for key specifications, so raw DH values get the same checks before a key is
    * built from them.
    */
   public static final void checkKeySpec(KeySpec keySpec) throws InvalidKeyException {
      if (keySpec == null) {
         throw new NullPointerException(strings[5]);
      }
      if (keySpec instanceof DHPublicKeySpec) {
         DHPublicKeySpec dhPublicKeySpec = (DHPublicKeySpec) keySpec;
         checkDhPublicKeySpec(dhPublicKeySpec);
      }
   }

   private static void checkDhPublicKey(DHPublicKey key) throws InvalidKeyException {
      DHParameterSpec params = key.getParams();
      BigInteger p = params.getP();
      BigInteger g = params.getG();
      BigInteger y = key.getY();
      checkDhParams(p, g, y);
   }

   private static void checkDhPublicKeySpec(DHPublicKeySpec keySpec) throws InvalidKeyException {
      BigInteger p = keySpec.getP();
      BigInteger g = keySpec.getG();
      BigInteger y = keySpec.getY();
      checkDhParams(p, g, y);
   }

   /**
    * Requires 1 < y < p - 1 and that y does not divide p. Example with p = 23: y = 1 and y = 22
    * fail, while y = 5 passes because 23 mod 5 = 3.
    */
   private static void checkDhParams(BigInteger p, BigInteger g, BigInteger y) throws InvalidKeyException {
      BigInteger one = BigInteger.ONE;
      BigInteger pMinus1 = p.subtract(one);
      if (y.compareTo(one) <= 0) {
         throw new InvalidKeyException(strings[3]);
      }
      if (y.compareTo(pMinus1) >= 0) {
         throw new InvalidKeyException(strings[1]);
      }
      if (p.remainder(y).equals(BigInteger.ZERO)) {
         throw new InvalidKeyException(strings[2]);
      }
   }

   /**
    * Indices 0 to 5 are read by the methods above, and each slot is written exactly once by the
    * initializer.
    */
   private static final String[] strings;
   static {
      String[] parts = new String[6];
      String[] target = parts;
      int partIndex = 0;
      String buffer = "";
      int phase = -1;
   
      // Each pass acts on the phase the previous pass left: -1 stores index 0, phases 0 to 3 store
      // indices 1 to 4, and phase 4 stores index 5, publishes the array and leaves the loop.
      decode:
      while (true) {
         int previousPhase = phase;
         char[] chars = buffer.toCharArray();
         int length = chars.length;
         int startIndex = 0;
         // a string of one character is decoded before its length is checked
         boolean skipLengthCheck = length == 1;
         while (skipLengthCheck || startIndex < length) {
            char ch = chars[startIndex];
            int xorMask = 0;
            // The mask is chosen by the character's position mod 5, so the five masks repeat every
            // five characters; the XOR rewrites the array in place.
            switch (startIndex % 5) {
               case 0:
                  xorMask = 87;
                  break;
               case 1:
                  xorMask = 119;
                  break;
               case 2:
                  xorMask = 28;
                  break;
               case 3:
                  xorMask = 125;
                  break;
               default:
                  xorMask = 61;
            }
            chars[startIndex] = (char) (ch ^ xorMask);
            startIndex++;
            skipLengthCheck = false;
         }
      
         // Interning lets equal results share one String instance.
         String decoded = new String(chars).intern();
      
         switch (previousPhase) {
            case 0: {
               target[partIndex] = decoded;
               target = parts;
               partIndex = 2;
               buffer = "";
               phase = 1;
               break;
            }
            case 1: {
               target[partIndex] = decoded;
               target = parts;
               partIndex = 3;
               buffer = "";
               phase = 2;
               break;
            }
            case 2: {
               target[partIndex] = decoded;
               target = parts;
               partIndex = 4;
               buffer = "";
               phase = 3;
               break;
            }
            case 3: {
               target[partIndex] = decoded;
               target = parts;
               partIndex = 5;
               buffer = "";
               phase = 4;
               break;
            }
            case 4: {
               target[partIndex] = decoded;
               strings = parts;
            
               break decode;
            }
            default: {
               target[partIndex] = decoded;
               target = parts;
               partIndex = 1;
               buffer = "";
               phase = 0;
               break;
            }
         
         }
      }
   
   }

}
