/*
 * Connection profile for one server: id, host, HTTP and HTTPS ports, pointId and timeout. Identity
 * rests on id alone: equals compares only ids, two null ids included, and hashCode derives only
 * from id. Profiles with the same id but different hosts or ports are therefore equal.
 */
package ru.torteza.config.app;

/**
 * Профиль сервера
 *
 */
public final class ServerProfile {

    private final String id;
    private final String host;
    private final int httpPort;
    private final int httpsPort;
    private final int pointId;
    private int timeout;

    public ServerProfile(String id, String host, int httpPort, int httpsPort, int pointId, int timeout) {
        this.id = id;
        this.host = host;
        this.httpPort = httpPort;
        this.httpsPort = httpsPort;
        this.pointId = pointId;
        this.timeout = timeout;
    }

    public final String getId() {
        return id;
    }

    public final String getHost() {
        return host;
    }

    public final int getHttpPort() {
        return httpPort;
    }

    public final int getHttpsPort() {
        return httpsPort;
    }

    public final int getPointId() {
        return pointId;
    }

    public final int getTimeout() {
        return timeout;
    }

    private void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public final String toString() {
        return "ServerProfile{" + "id=" + id + ", host=" + host + ", httpPort=" + httpPort
                + ", httpsPort=" + httpsPort + ", pointId=" + pointId + ", timeout=" + timeout + '}';
    }

    @Override
    public final int hashCode() {
        int hash;
        // Example: a null id hashes to 295; otherwise the result is 295 plus the id's String hash,
        // wrapping on overflow as int arithmetic does.
        return hash = 295 + (id != null ? id.hashCode() : 0);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // The getClass comparison means only instances of exactly this class can be equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ServerProfile other = (ServerProfile) obj;
        return !((id == null) ? (other.id != null) : !id.equals(other.id));
    }

}
