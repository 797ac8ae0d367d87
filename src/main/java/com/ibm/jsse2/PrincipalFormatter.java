package com.ibm.jsse2;

import java.security.Principal;

public final class PrincipalFormatter {

    // the host of a service principal name service/host@REALM, or null
    public static String getHostName(Principal principal) {
        String name = principal.getName();
        int slash = name.indexOf('/');
        if (slash < 0) {
            return null;
        }
        int at = name.lastIndexOf('@');
        return name.substring(slash + 1, at > slash ? at : name.length());
    }
}
