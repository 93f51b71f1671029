package ru.torteza.config.app;

/**
 * Параметры подключения к прокси
 *
 */
public final class Proxy {

    /**
     * Immutable. Strings may be null, and the checks below allow for that.
     */
    private final boolean use;
    private final String host;
    private final int port;
    private final boolean auth;
    private final String username;
    private final String password;

    public Proxy(boolean use, String host, int port, boolean auth, String username, String password) {
        this.use = use;
        this.host = host;
        this.port = port;
        this.auth = auth;
        this.username = username;
        this.password = password;
    }

    public final boolean isUse() {
        return use;
    }

    public final String getHost() {
        return host;
    }

    public final int getPort() {
        return port;
    }

    public final boolean isAuth() {
        return auth;
    }

    public final String getUsername() {
        return username;
    }

    public final String getPassword() {
        return password;
    }

    /**
     * Наличие имени пользователя или пароля
     *
     * @return да, если авторизация включена и имя пользователя или пароль не пустые
     */
    public final boolean hasCredentials() {
        // With auth off, a stored username or password counts as absent.
        return auth && ((username != null && !username.isEmpty())
                || (password != null && !password.isEmpty()));
    }

    /**
     * Заданы ли параметры прокси
     *
     * @return да, если прокси используется и указан хост или порт, либо заданы учетные данные
     */
    public final boolean isConfigured() {
        // Credentials alone count as configured even when use is false, so they still get saved.
        // Example: use=false with only a host set is not configured.
        return (use && ((host != null && !host.isEmpty()) || port > 0)) || hasCredentials();
    }

    @Override
    public final String toString() {
        return "Proxy{" + "use=" + use + ", host=" + host + ", port=" + port + ", auth=" + auth + ", username=" + username + ", password=" + (password == null ? null : "****") + '}';
    }

}
