/*
 * Stand-in for an X.500 name: finds the values of a DER-encoded name's
 * attributes, parsed by the JDK's X500Principal and LdapName.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

public class X500Name {
    public static final String commonName_oid = "2.5.4.3";

    // the keywords X500Principal writes in place of these OIDs
    private static final Map<String, String> KEYWORDS = Map.of(commonName_oid, "CN");

    private final List<Rdn> rdns;

    public X500Name(byte[] encoded) throws IOException {
        try {
            rdns = new LdapName(new X500Principal(encoded).getName(X500Principal.RFC2253)).getRdns();
        } catch (IllegalArgumentException | InvalidNameException e) {
            throw new IOException(e);
        }
    }

    // the value of the most specific (last) attribute of the type, or null
    public DerValue findMostSpecificAttribute(String oid) {
        String type = KEYWORDS.getOrDefault(oid, oid);
        DerValue found = null;
        for (Rdn rdn : rdns) {
            Attribute attribute = rdn.toAttributes().get(type);
            if (attribute != null) {
                try {
                    found = new DerValue(attribute.get().toString());
                } catch (NamingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return found;
    }
}
