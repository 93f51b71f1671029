/*
 * Runs a Netty HTTP server whose pipeline decodes requests, aggregates them into full messages,
 * upgrades the events path to a WebSocket and hands every other request to RequestHandler on a
 * separate executor group. RequestHandler builds an HttpRequest, dispatches it through the route
 * table and writes back the HandlerResponse as JSON with its HTTP status. Routes are read on every
 * request, start must run before getPort, and stop also works when start never ran.
 */
package pro.obvarel.daemon.webserver;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.obvarel.daemon.web.WebHandler;
import pro.obvarel.daemon.webserver.handler.HandlerException;
import pro.obvarel.daemon.webserver.handler.HandlerResponse;
import pro.obvarel.json.JsonMapper;
import pro.obvarel.json.JsonUtils;

/**
 * The daemon's local HTTP server. A GET request goes to the handlers with its query parameters,
 * any other method with its body. The handlers registered under the longest matching path prefix
 * are asked in turn until one does not answer UNHANDLED. Clients connect a WebSocket on
 * {@link #EVENTS_PATH} to receive the server events.
 */
public class WebServer {

    public static final String EVENTS_PATH = "/obvarel/local/events";

    private static final Logger LOG = LoggerFactory.getLogger(WebServer.class);

    private final RequestContext context;
    private final InetSocketAddress address;
    /**
     * Insertion-ordered entries, one per route call; a prefix may appear several times, and its
     * handlers are then asked in that order. Copy-on-write lets route run while requests iterate.
     */
    private final List<Map.Entry<String, WebHandler>> routes = new CopyOnWriteArrayList<>();
    private final JsonMapper jsonMapper = JsonUtils.createMapper(false);
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private EventExecutorGroup handlerGroup;
    private Channel channel;

    public WebServer(RequestContext context, InetSocketAddress address) {
        this.context = context;
        this.address = address;
    }

    /**
     * Serves the paths that start with the prefix by the handler; null takes the handler's own path.
     */
    public WebServer route(String prefix, WebHandler handler) {
        // An explicit prefix wins over the handler's getPath, which is null by default.
        String path = prefix != null ? prefix : handler.getPath();
        if (path == null) throw new IllegalArgumentException("No path for " + handler);
        routes.add(Map.entry(path, handler));
        return this;
    }

    public synchronized void start() throws InterruptedException {
        bossGroup = new NioEventLoopGroup(1);
        workerGroup = new NioEventLoopGroup();
        // Handlers may wait for devices, so they run off the I/O threads
        handlerGroup = new DefaultEventExecutorGroup(4);
        channel = new ServerBootstrap()
                .group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // Requests up to 1 << 20 = 1,048,576 bytes are aggregated into one
                        // FullHttpRequest; the protocol handler takes over requests on
                        // EVENTS_PATH, and others go on to RequestHandler.
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(1 << 20),
                                new WebSocketServerProtocolHandler(EVENTS_PATH));
                        // Registered with handlerGroup, so channelRead0 for this channel runs on
                        // one of its four executors.
                        ch.pipeline().addLast(handlerGroup, new RequestHandler());
                    }
                })
                .bind(address).sync().channel();
        LOG.info("Web server listens on {}", channel.localAddress());
    }

    public int getPort() {
        // Valid only after start; with port 0 in the address it returns the port the OS picked.
        return ((InetSocketAddress) channel.localAddress()).getPort();
    }

    public synchronized void stop() {
        // Closes the listening channel first so no new connections arrive, then shuts the groups
        // down; the null checks let stop run without a start.
        if (channel != null) channel.close().syncUninterruptibly();
        if (bossGroup != null) bossGroup.shutdownGracefully();
        if (workerGroup != null) workerGroup.shutdownGracefully();
        if (handlerGroup != null) handlerGroup.shutdownGracefully();
    }

    HandlerResponse<?> dispatch(HttpRequest request, Map<String, String> params, String body) throws HandlerException {
        // First pass finds the longest registered prefix of the path: for
        // /obvarel/local/reader/recognize with routes /obvarel/local and /obvarel/local/reader, it
        // picks the latter.
        String best = null;
        for (Map.Entry<String, WebHandler> e : routes) {
            if (request.getPath().startsWith(e.getKey()) && (best == null || e.getKey().length() > best.length())) {
                best = e.getKey();
            }
        }
        // Second pass asks only the handlers under that prefix; when no prefix matched, best stays
        // null, no entry equals it, and the result is NOT_FOUND.
        for (Map.Entry<String, WebHandler> e : routes) {
            if (!e.getKey().equals(best)) continue;
            // A null body means GET, since channelRead0 passes the decoded content, possibly
            // empty, for every other method.
            HandlerResponse<?> response = body == null
                    ? e.getValue().handle(request, params)
                    : e.getValue().handle(request, body);
            // A null answer is treated like UNHANDLED, and the next handler under the same prefix
            // gets the request.
            if (response != null && response != HandlerResponse.UNHANDLED) return response;
        }
        return HandlerResponse.NOT_FOUND;
    }

    private class RequestHandler extends SimpleChannelInboundHandler<FullHttpRequest> {

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            // the handshake handler sits before this one and tells of each client that connected
            if (evt instanceof WebSocketServerProtocolHandler.HandshakeComplete) context.addClient(ctx.channel());
            // Passes the event on so later handlers still see it.
            super.userEventTriggered(ctx, evt);
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest msg) {
            // The decoder splits the URI so handlers see the path without the query string.
            QueryStringDecoder decoder = new QueryStringDecoder(msg.uri());
            HttpRequest request = new HttpRequest(msg.method().name(), decoder.path());
            HandlerResponse<?> response;
            try {
                if (HttpMethod.GET.equals(msg.method())) {
                    Map<String, String> params = new LinkedHashMap<>();
                    // Only the first value of a repeated parameter is kept, so ?a=1&a=2 gives a=1;
                    // a parameter without values becomes an empty string.
                    decoder.parameters().forEach((k, v) -> params.put(k, v.isEmpty() ? "" : v.get(0)));
                    response = dispatch(request, params, null);
                } else {
                    response = dispatch(request, null, msg.content().toString(StandardCharsets.UTF_8));
                }
            } catch (HandlerException e) {
                // A HandlerException, such as a busy session, becomes a 400 answer carrying its
                // message, with -1 as the code.
                LOG.warn("Request {} refused: {}", request, e.getMessage());
                response = new HandlerResponse<>(-1, HttpResponseStatus.BAD_REQUEST.code(), e.getMessage(), null);
            } catch (RuntimeException e) {
                // Any runtime failure is logged with its stack and answered 500 with the
                // exception's string form.
                LOG.error("Request {} failed", request, e);
                response = new HandlerResponse<>(-1, HttpResponseStatus.INTERNAL_SERVER_ERROR.code(), String.valueOf(e), null);
            }
            // The response object itself becomes the JSON body, and its HTTP status sets the
            // status line.
            byte[] json = jsonMapper.toJson(response).getBytes(StandardCharsets.UTF_8);
            FullHttpResponse answer = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                    HttpResponseStatus.valueOf(response.getHttpStatus()), Unpooled.wrappedBuffer(json));
            answer.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=UTF-8");
            // An explicit length lets a keep-alive client find the end of the body.
            HttpUtil.setContentLength(answer, json.length);
            boolean keepAlive = HttpUtil.isKeepAlive(msg);
            HttpUtil.setKeepAlive(answer, keepAlive);
            if (keepAlive) ctx.writeAndFlush(answer);
            else ctx.writeAndFlush(answer).addListener(ChannelFutureListener.CLOSE);
        }
    }
}
