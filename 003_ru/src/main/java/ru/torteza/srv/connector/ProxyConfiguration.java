/*
 * Holds proxy settings: whether to use a proxy, its host and port, and whether it needs
 * authentication with a user name and password. Each setting is read and written through final
 * accessors. toString prints every field but masks the password.
 */
package ru.torteza.srv.connector;

/** Сетевые настройки. */
public class ProxyConfiguration {

    private boolean useProxy;

    private String proxyHost;

    /**
     * Stored as text, so setting it performs no numeric or range check.
     */
    private String proxyPort;

    private boolean authProxy;

    private String proxyUser;

    private String proxyPassword;


    public final boolean getAuthProxy() {
        return authProxy;
    }

    public final void setAuthProxy(final boolean authProxy) {
        this.authProxy = authProxy;
    }


    public final String getProxyHost() {
        return proxyHost;
    }

    public final void setProxyHost(final String proxyHost) {
        this.proxyHost = proxyHost;
    }


    public final String getProxyPassword() {
        return proxyPassword;
    }

    public final void setProxyPassword(final String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }


    public final String getProxyPort() {
        return proxyPort;
    }

    public final void setProxyPort(final String proxyPort) {
        this.proxyPort = proxyPort;
    }


    public final String getProxyUser() {
        return proxyUser;
    }

    public final void setProxyUser(final String proxyUser) {
        this.proxyUser = proxyUser;
    }


    public final boolean getUseProxy() {
        return useProxy;
    }

    public final void setUseProxy(final boolean useProxy) {
        this.useProxy = useProxy;
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        sb.append("ProxyConfiguration");
        sb.append("{useProxy=").append(useProxy);
        sb.append(", proxyHost=").append(proxyHost);
        sb.append(", proxyPort=").append(proxyPort);
        sb.append(", authProxy=").append(authProxy);
        sb.append(", proxyUser=").append(proxyUser);
        // Prints null when no password is set and a fixed mask otherwise, so the password itself
        // never appears in the result; an empty password also shows as the mask.
        sb.append(", proxyPassword=").append(proxyPassword == null ? null : "****");
        sb.append('}');

        return sb.toString();
    }

}
