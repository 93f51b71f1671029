package ru.torteza.module.e.hold;

import java.util.Date;
import java.util.UUID;

/**
 * Issues a session ID that is reused until its time to live expires.
 */
public final class SessionIdGenerator {
    /**
     * Time to live
     */
    private static long TTL_MS = 1000 * 60 * 5;
    
    private Date issuedAt;
    private String sessionId;
    
    /**
     * The same UUID is returned until 300000 ms (five minutes) have passed since it was issued,
     * and a new one is created after that.
     */
    public synchronized String nextSessionId() {
        Date now = new Date();
        if (issuedAt == null || now.getTime() - issuedAt.getTime() > TTL_MS) {
            issuedAt = now;
            sessionId = UUID.randomUUID().toString();
        }
        
        return sessionId;
    }
}
