/*
 * Exposes a fixed version string for the bootstrap code through a static getter.
 */
package com.obvovan.unitybootstrap;

public class BootstrapInfo {
    private static final String VERSION = "1.0.0.0";

    public static String getVersion() {
        return VERSION;
    }
}
