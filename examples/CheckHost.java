/*
 * Reads an X.509 certificate from the file named by the second argument and checks, by the TLS
 * host name rule, that it names the host given as the first argument. On a match it prints the
 * host and the certificate's subject; otherwise it prints the CertificateException and exits with
 * status 1.
 */
import com.ibm.jsse2.util.HostNameChecker;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

// Checks whether a certificate names a host: java ... examples/CheckHost.java HOST CERT-FILE
public class CheckHost {
    public static void main(String[] args) throws Exception {
        X509Certificate certificate;
        try (InputStream in = new FileInputStream(args[1])) {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        try {
            HostNameChecker.forType(HostNameChecker.TYPE_TLS).verify(args[0], certificate);
            System.out.println(args[0] + " matches " + certificate.getSubjectX500Principal());
        } catch (CertificateException e) {
            System.out.println(e);
            System.exit(1);
        }
    }
}
