package com.sun.net.ssl.internal.ssl;

/**
 * Stand-in for the old JSSE provider class, gone from Java 17. TLS is built into the JDK's own
 * SunJSSE provider now, so this provider registers no services of its own.
 */
public final class Provider extends java.security.Provider {
    private static final long serialVersionUID = 1L;

    public Provider() {
        super("SunJSSE-compat", "1.0", "Stand-in for com.sun.net.ssl.internal.ssl.Provider");
    }
}
