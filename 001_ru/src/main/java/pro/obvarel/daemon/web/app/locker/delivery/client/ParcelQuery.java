package pro.obvarel.daemon.web.app.locker.delivery.client;

/**
 * What a client gives to find a parcel: the kind of code (0..3), the code, and for kind 3 the
 * access token.
 */
public class ParcelQuery {

    private final int type;
    private final String code;
    private final String token;

    public ParcelQuery(int type, String code, String token) {
        this.type = type;
        this.code = code;
        this.token = token;
    }

    public int getType() {
        return type;
    }

    public String getCode() {
        return code;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        // the code and the token open cells: they stay out of the logs
        return "ParcelQuery{type=" + type + '}';
    }
}
