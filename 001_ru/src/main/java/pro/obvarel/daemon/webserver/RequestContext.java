package pro.obvarel.daemon.webserver;

import io.netty.channel.Channel;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.util.concurrent.GlobalEventExecutor;

import pro.obvarel.json.JsonMapper;
import pro.obvarel.json.JsonUtils;

/**
 * What the handlers share with the web server: the clients connected for events.
 */
public class RequestContext {

    private final JsonMapper jsonMapper = JsonUtils.createMapper(false);
    private final ChannelGroup clients = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);

    /**
     * Pushes the event as JSON to every connected client; a client that is gone is dropped by the group.
     */
    public void sendEvent(ServerEvent event) {
        clients.writeAndFlush(new TextWebSocketFrame(jsonMapper.toJson(event)));
    }

    void addClient(Channel channel) {
        clients.add(channel);
    }
}
