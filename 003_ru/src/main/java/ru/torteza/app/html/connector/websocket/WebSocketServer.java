/*
 * Runs one Netty server as a singleton. It accepts a WebSocket upgrade on path /telepay at port
 * 8000 and hands the text of each incoming text frame to one MessageListener. Replies go through
 * sendMessage to whichever channel last sent text. start, stop and sendMessage share the server
 * channel, the event loop groups and the client channel, and they are synchronized on the
 * instance. Each new connection gets a pipeline built by PipelineInitializer: HTTP decoding,
 * aggregation into full requests, response encoding, then a FrameHandler. A listener must be set
 * before any text frame arrives, because the handler calls it directly.
 */
package ru.torteza.app.html.connector.websocket;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.codec.http.HttpResponseEncoder;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import io.netty.util.CharsetUtil;

import org.apache.log4j.Logger;

public final class WebSocketServer {

	private static WebSocketServer instance;

	/**
	 * The instance is created lazily under the class lock, so concurrent first callers get the
	 * same object.
	 */
	public static synchronized WebSocketServer getInstance() {
		if (instance == null) instance = new WebSocketServer();
		return instance;
	}

	/**
	 * This is the bound server channel; null means the server is not running, and start checks it.
	 */
	private Channel channel;
	private EventLoopGroup bossGroup;
	private EventLoopGroup workerGroup;
	// канал последнего клиента, приславшего текстовый запрос
	private Channel clientChannel;
	private final Logger logger = Logger.getLogger("gui");
	private MessageListener listener;

	private WebSocketServer() {
	}

	public final synchronized void setListener(MessageListener listener) {
		this.listener = listener;
	}
	
	// сервер всегда слушает порт 8000, параметр port не используется
	public final synchronized void start(int port) {
		// A second start while the server is bound returns at once, without creating new groups.
		if (channel != null) return;

		logger.debug("Конфигурируем WebSocketServer");
		
		ServerBootstrap bootstrap = new ServerBootstrap();
		try {
            // The groups are stored in fields as they are created, so stop can shut them down even
            // when the bind below fails.
            bootstrap
            	.group(bossGroup = new NioEventLoopGroup(), workerGroup = new NioEventLoopGroup())
            	.channel(NioServerSocketChannel.class)
            	.childHandler(new PipelineInitializer());
        	
            logger.debug("Запускаем WebSocketServer на порт " + 8000);
			// sync blocks until the bind completes, and a bind failure is thrown into the catch.
			channel = bootstrap.bind(8000).sync().channel();
        }
        catch (Exception e) {
        	logger.error("Ошибка запуска WebSocketServer:", e);
        	// Releases the groups created so far and leaves channel null, so a later start can try
        	// again.
        	stop();
        }
	}

	public final synchronized void stop() {
		// The client is closed first, then the listening channel, and finally the event loops that
		// serve both.
		if (clientChannel != null) {
			clientChannel.close();
			clientChannel = null;
		}
		if (channel != null) {
			channel.close();
			channel = null;
		}
		if (bossGroup != null) {
			// Both groups are created together in start, so checking bossGroup alone also covers
			// workerGroup.
			bossGroup.shutdownGracefully();
			workerGroup.shutdownGracefully();
			bossGroup = null;
			workerGroup = null;
		}
		
		logger.debug("WebSocketServer остановлен");
	}

	/**
	 * Returns false when no client has sent text yet. true means the write was queued, since
	 * writeAndFlush completes asynchronously.
	 */
	public final synchronized boolean sendMessage(String message) {
		if (clientChannel == null) return false;

		clientChannel.writeAndFlush(new TextWebSocketFrame(message));
		logger.debug("Отправка ответа (chanelID: " + clientChannel.id() + ", response: " + message + ")");
		return true;
	}

	final class PipelineInitializer extends ChannelInitializer<SocketChannel> {

		private WebSocketServer server = WebSocketServer.this;

		public PipelineInitializer() {
			super();
		}

		@Override
		public void initChannel(SocketChannel channel) throws Exception {
			ChannelPipeline pipeline = channel.pipeline();
			pipeline.addLast("decoder", new HttpRequestDecoder());
			// Merges HTTP message parts into a FullHttpRequest of up to 65536 bytes; FrameHandler
			// only recognises that full form.
			pipeline.addLast("aggregator", new HttpObjectAggregator(65536));
			pipeline.addLast("encoder", new HttpResponseEncoder());
			// Each connection gets its own FrameHandler, because the handler keeps per-connection
			// handshaker state.
			pipeline.addLast("handler", server.new FrameHandler());
		}
	}

	final class FrameHandler extends SimpleChannelInboundHandler<Object> {

		private static final String PATH = "/telepay";

		private WebSocketServer server = WebSocketServer.this;
		
		/**
		 * This is set during the upgrade request and is used later to answer a close frame on the
		 * same connection.
		 */
		private WebSocketServerHandshaker handshaker;

		@Override
		protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
			// Any other message type is ignored.
			if (msg instanceof FullHttpRequest) handleHttpRequest(ctx, (FullHttpRequest)msg);
			else if (msg instanceof WebSocketFrame) handleFrame(ctx, (WebSocketFrame)msg);
		}

		private void handleHttpRequest(ChannelHandlerContext ctx, FullHttpRequest req) throws Exception {
			// A request the decoder could not parse gets 400; any method other than GET gets 403.
			if (!req.getDecoderResult().isSuccess()) {
				sendHttpResponse(ctx, req, new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.BAD_REQUEST));
				return;
			}
			if (req.getMethod() != HttpMethod.GET) {
				sendHttpResponse(ctx, req, new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.FORBIDDEN));
				return;
			}

			// The URI is compared exactly, so "/telepay/" or "/telepay?x=1" gets 404.
			if (PATH.equals(req.getUri())) {
				// No subprotocols are offered and extensions are not allowed.
				WebSocketServerHandshakerFactory wsFactory = new WebSocketServerHandshakerFactory(buildWebSocketUrl(req), null, false);
				handshaker = wsFactory.newHandshaker(req);
				// The factory returns null for a WebSocket version it cannot handle, and the
				// client then gets an unsupported-version response.
				if (handshaker != null) handshaker.handshake(ctx.channel(), req);
				else WebSocketServerHandshakerFactory.sendUnsupportedWebSocketVersionResponse(ctx.channel());
			}
			else {
				FullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND);
				sendHttpResponse(ctx, req, res);
			}
		}

		private static String buildWebSocketUrl(FullHttpRequest req) {
			return "ws://" + req.headers().get("Host") + PATH;
		}

		private void handleFrame(ChannelHandlerContext ctx, WebSocketFrame frame) {
			if (frame instanceof CloseWebSocketFrame) {
				// SimpleChannelInboundHandler releases the message after channelRead0 returns.
				// Retaining it keeps the close frame valid while the handshaker writes it back.
				frame.retain();
				handshaker.close(ctx.channel(), (CloseWebSocketFrame) frame);
			}
			else if (frame instanceof PingWebSocketFrame) {
				// The ping payload is reused as the pong body, so it is retained for the same
				// reason.
				frame.content().retain();
				ctx.channel().writeAndFlush(new PongWebSocketFrame(frame.content()));
			}
			else if (frame instanceof TextWebSocketFrame) {
				// Any text frame makes its channel the reply target, so with two clients the
				// replies go to the one that spoke last.
				server.clientChannel = ctx.channel();
				
				String request = ((TextWebSocketFrame) frame).text();
				server.logger.debug("Получен запрос (chanelID: " + server.clientChannel.id() + ", request: " + request + ")");
				// The listener runs on the Netty worker thread that read the frame.
				server.listener.onMessage(request);
			}
			else throw new UnsupportedOperationException(String.format("%s frame types not supported", frame.getClass().getName()));
		}

		private static void sendHttpResponse(ChannelHandlerContext ctx, FullHttpRequest req, FullHttpResponse res) {
			// A non-200 response gets its status text as the body, for example "404 Not Found",
			// with a matching Content-Length.
			if (res.getStatus().code() != 200) {
				res.content().writeBytes(Unpooled.copiedBuffer(res.getStatus().toString(), CharsetUtil.UTF_8));
				HttpHeaders.setContentLength(res, res.content().readableBytes());
			}

			ChannelFuture future = ctx.channel().writeAndFlush(res);
			// The connection closes after the write when the client did not ask for keep-alive or
			// the status is not 200. Every caller here passes 400, 403 or 404, so such connections
			// always close.
			if (!HttpHeaders.isKeepAlive(req) || res.getStatus().code() != 200) future.addListener(ChannelFutureListener.CLOSE);
		}
	}
}
