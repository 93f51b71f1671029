/*
 * Carries the origin of a message: server, application and message UUID. It has no constructor or
 * setters, so its fields can only be set reflectively, for example by deserialization.
 */
package pro.obvarel.model2.mq;

import java.util.UUID;

import pro.obvarel.model2.Application;

public class SourceDto {
    private String server;
    private Application app;
    private UUID messageId;

    public String getServer() {
        return server;
    }

    public Application getApp() {
        return app;
    }

    public UUID getMessageId() {
        return messageId;
    }

    @Override
    public String toString() {
        return "SourceDto(server=" + this.getServer() + ", app=" + this.getApp() + ", messageId=" + this.getMessageId() + ")";
    }
}
