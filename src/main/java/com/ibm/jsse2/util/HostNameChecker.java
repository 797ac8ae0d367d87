package com.ibm.jsse2.util;

import com.ibm.jsse2.PrincipalFormatter;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X500Name;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.security.auth.x500.X500Principal;

import sun.net.util.IPAddressUtil;

public class HostNameChecker {

   /** Type of the checker that matches host names token by token. */
   public static final byte TYPE_TLS = 0x01;

   private static final HostNameChecker TLS_CHECKER = new HostNameChecker(TYPE_TLS);

   /** Type of the checker that matches the first label and compares the rest. */
   public static final byte TYPE_SERVICE = 2;

   private static final HostNameChecker SERVICE_CHECKER = new HostNameChecker(TYPE_SERVICE);

   // subjectAltName type of a DNS name
   private static final int DNS_TYPE = 2;
   // subjectAltName type of an IP address
   private static final int IP_TYPE = 7;

   // the type of host name checker (TYPE_* above)
   private final byte type;
   
   private HostNameChecker(byte type) {
      this.type = type;
   }


   /**
    * Obtain a HostNameChecker instance for the given type.
    *
    * @param type type of validation
    * @return HostNameChecker instance
    */
   public static HostNameChecker forType(byte type) {
      if (type == TYPE_TLS) {
         return TLS_CHECKER;
      } else if (type == TYPE_SERVICE) {
         return SERVICE_CHECKER;
      } else {
         throw new IllegalArgumentException(strings[0] + type);
      }
   }

   /**
    * Verify that the given string (host name or IP address) matches the
    * given X509Certificate. If this method returns normally, the check
    * succeeded.
    * 
    * @param host the host name or IP address to check
    * @param certificate the certificate to check against
    * @throws CertificateException if host does not match the certificate
    */
   public void verify(String host, X509Certificate certificate) throws CertificateException {
      if (isIpLiteral(host)) {
         verifyIp(host, certificate);
      } else {
         verifyDns(host, certificate);
      }
   }


   public static boolean matchesPrincipal(String host, Principal principal) {
      final String subjectName = principalName(principal);
      return host.equalsIgnoreCase(subjectName);
   }


   public static String principalName(Principal principal) {
      return PrincipalFormatter.getHostName(principal);
   }


   private static boolean isIpLiteral(String host) {
      return IPAddressUtil.isIPv4LiteralAddress(host)
         || IPAddressUtil.isIPv6LiteralAddress(host);
   }

   // Certificate SubjectAltName extension:
   //    id-ce-subjectAltName    OBJECT IDENTIFIER ::=  { id-ce 17 }
   // GeneralName:
   //       otherName                       [0]     OtherName,
   //       rfc822Name                      [1]     IA5String,
   //       dNSName                         [2]     IA5String,
   //       x400Address                     [3]     ORAddress,
   //       directoryName                   [4]     Name,
   //       ediPartyName                    [5]     EDIPartyName,
   //       uniformResourceIdentifier       [6]     IA5String,
   //       iPAddress                       [7]     OCTET STRING,
   //       registeredID                    [8]     OBJECT IDENTIFIER
   private static void verifyIp(String ip, X509Certificate certificate) throws CertificateException {

      Collection names = certificate.getSubjectAlternativeNames();
      if (names == null) {
         throw new CertificateException(strings[6]);
      }
   
      for (Iterator iterator = names.iterator(); iterator.hasNext();) {
         List altName = (List) iterator.next();
         int altNameType = ((Integer) altName.get(0)).intValue();
         if (altNameType == IP_TYPE) {
            String altIp = (String) altName.get(1);
            try {
               if (InetAddress.getByName(ip).equals(InetAddress.getByName(altIp))) {
                  return;
               }
            } catch (UnknownHostException e) {
               // no match
            }
         }
      }
      throw new CertificateException(strings[5] + ip + strings[1]);
   }


   private void verifyDns(String host, X509Certificate certificate) throws CertificateException {
      boolean hostNameMatchesCertificate = false;
      // check for subjectAltName extension of type DNS
      Collection names = certificate.getSubjectAlternativeNames();
      
      boolean hasDnsAltNames = false;
      if (names != null) {
         for (Iterator iterator = names.iterator(); iterator.hasNext();) {
            List altName = (List) iterator.next();
            int altNameType = ((Integer) altName.get(0)).intValue();
            if (altNameType == DNS_TYPE) {
               hasDnsAltNames = true;
               String altHostName = ((String) altName.get(1));
               if (matchName(host, altHostName)) {
                  hostNameMatchesCertificate = true;
                  break;
               }
            }
         }
         if (hasDnsAltNames && !hostNameMatchesCertificate) {
            throw new CertificateException(strings[4]
               + host + strings[2]);
         }
      }
      
      if (hostNameMatchesCertificate) {
         return;
      }
      
      // without DNS subjectAltNames, fall back to the subject's common name
      X500Name subjectName = getSubjectName(certificate);
      DerValue derValue = subjectName.findMostSpecificAttribute(X500Name.commonName_oid);
      if (derValue != null) {
         try {
            String altHostName = derValue.getAsString();
            if (matchName(host, altHostName)) {
               return;
            }
         } catch (IOException e) {
            // ignore
         }
      }
      throw new CertificateException(strings[3]
         + host + strings[1]);
   }


   public static X500Name getSubjectName(X509Certificate certificate) throws CertificateParsingException {
      try {
         Principal subject = certificate.getSubjectDN();
         if (subject instanceof X500Name) {
            return (X500Name) subject;
         } else {
            X500Principal subjectX500 = certificate.getSubjectX500Principal();
            return new X500Name(subjectX500.getEncoded());
         }
      } catch (IOException e) {
         CertificateParsingException cpe = new CertificateParsingException();
         cpe.initCause(e);
         throw cpe;
      }
   }


   private boolean matchName(String host, String pattern) {
      if (type == TYPE_TLS) {
         return matchTokens(host, pattern);
      } else if (type == TYPE_SERVICE) {
         return matchWildcardSuffix(host, pattern);
      } else {
         return false;
      }
   }


   /*
    * Splits both names into tokens and matches them pairwise; the names
    * match only if they have the same number of tokens and every pair
    * matches.
    */
   private static boolean matchTokens(String hostName, String pattern) {

      hostName = hostName.toLowerCase();
      pattern = pattern.toLowerCase();

      StringTokenizer hostTokenizer = new StringTokenizer(hostName, ".");
      StringTokenizer patternTokenizer = new StringTokenizer(pattern, ".");
      if (hostTokenizer.countTokens() != patternTokenizer.countTokens()) {
         return false;
      }
      while (hostTokenizer.hasMoreTokens()) {
         String hostToken = hostTokenizer.nextToken();
         String patternToken = patternTokenizer.nextToken();
         if (!matchWildcard(hostToken, patternToken)) {
            return false;
         }
      }
      return true;
   }



   /*
    * Matches the first part of the host against the first part of the
    * certificate name with wildcards, and requires the remaining parts
    * to be equal.
    */
   private static boolean matchWildcardSuffix(String host, String cert) {

      host = host.toLowerCase();
      cert = cert.toLowerCase();

      int certStartIndex = cert.indexOf(".");
      int hostStartIndex = host.indexOf(".");
      if (certStartIndex == -1) {
         certStartIndex = cert.length();
      }
      if (hostStartIndex == -1) {
         hostStartIndex = host.length();
      }
      
      // If the first part does not match, reject at once.
      String certFirstLabel = cert.substring(0, certStartIndex);
      String hostFirstLabel = host.substring(0, hostStartIndex);
      if (!matchWildcard(hostFirstLabel, certFirstLabel)) {
         return false;
      }
      
      String certLabels = cert.substring(certStartIndex);
      String hostLabels = host.substring(hostStartIndex);
      return certLabels.equals(hostLabels);
   }



   /*
    * Splits the template at each wildcard separator. The name must start
    * with the first part, contain the following parts in order, and end
    * with the last part. Without a separator the strings must be equal.
    */
   private static boolean matchWildcard(String name, String template) {
      int index = template.indexOf("*");
      if (index == -1) {
         return name.equals(template);
      }
 
      boolean matchedSoFar = true;
      String part;
      String suffix = template;
 
      while (index != -1) {
         part = suffix.substring(0, index);
         suffix = suffix.substring(index + 1);
 
         int nameIndex = name.indexOf(part);
         if ((nameIndex == -1) || 
             (matchedSoFar && nameIndex != 0)) {
            return false;
         }
         matchedSoFar = false;
         name = name.substring(nameIndex + part.length());
         index = suffix.indexOf("*");
      }
      return name.endsWith(suffix); 
   }

   private static final String[] strings;
   static {
      String[] parts = new String[7];
      String[] target = parts;
      int partIndex = 0;
      String buffer = "";
      int phase = -1;
   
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
            switch (startIndex % 5) {
               case 0:
                  xorMask = 87;
                  break;
               case 1:
                  xorMask = 30;
                  break;
               case 2:
                  xorMask = 111;
                  break;
               case 3:
                  xorMask = 15;
                  break;
               default:
                  xorMask = 11;
            }
            chars[startIndex] = (char) (ch ^ xorMask);
            startIndex++;
            skipLengthCheck = false;
         }
      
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
               target = parts;
               partIndex = 6;
               buffer = "";
               phase = 5;
               break;
            }
            case 5: {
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
