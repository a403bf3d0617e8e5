// Stand-in for the security-master server (REST + websocket), which can't be had.
// It answers the paths of config.yaml from the JSON files of a data folder, read on every request.
package stub.smserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Usage: SecurityMasterServerStub [PORT] [DATA_DIR] (defaults 8080 and stubs/data).
 * <p>
 * DATA_DIR holds vendors.json, currencyInfo.json, symbols.json (one record per vendor and symbol)
 * and events.json, each a JSON array. GET /api/v1/vendors, /currencyInfo, /symbols,
 * /vendors/VENDOR/symbols and /instruments answer their records; each query parameter not starting
 * with '@' keeps the records whose field of that name holds one of its comma-separated values (an
 * empty value keeps none). /instruments groups the kept symbol records by symbol. A vendor path
 * naming no vendor answers 404 {"errorType":"UNKNOWN_VENDOR","vendor":..}, a single symbol asked
 * for and not held 404 {"errorType":"UNKNOWN_SYMBOL","vendor":..,"symbol":..}, any other path a
 * plain 404.
 * GET /tests/events answers the number of events; the websocket /ws/v1/events sends each event as
 * one text frame.
 */
public final class SecurityMasterServerStub implements Closeable {
    private static final String PREFIX = "/api/v1";
    private static final String EVENTS_WS = "/ws/v1/events";
    private static final String EVENTS_COUNT = "/tests/events";
    private static final Pattern VENDOR_SYMBOLS = Pattern.compile(PREFIX + "/vendors/([^/]+)/symbols");

    private final Path dataDir;
    private final EventLoopGroup boss = new NioEventLoopGroup(1);
    private final EventLoopGroup workers = new NioEventLoopGroup(2);
    private Channel channel;

    private SecurityMasterServerStub(Path dataDir) {
        this.dataDir = dataDir;
    }

    /** Starts serving on PORT (0 picks a free one) and returns at once. */
    public static SecurityMasterServerStub start(int port, Path dataDir) throws InterruptedException {
        SecurityMasterServerStub server = new SecurityMasterServerStub(dataDir);
        boolean started = false;
        try {
            server.channel = new ServerBootstrap()
                .group(server.boss, server.workers)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(1 << 16),
                            new WebSocketServerProtocolHandler(EVENTS_WS, null, true, 1 << 16, false, true),
                            server.new Handler());
                    }
                })
                .bind(port).sync().channel();
            started = true;
        } finally {
            if (!started)
                server.close();
        }
        return server;
    }

    public int port() {
        return ((InetSocketAddress) channel.localAddress()).getPort();
    }

    @Override
    public void close() {
        if (channel != null && channel.isOpen())
            channel.close().syncUninterruptibly();
        boss.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
        workers.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path dir = Paths.get(args.length > 1 ? args[1] : "stubs/data");
        SecurityMasterServerStub server = start(port, dir);
        System.out.println("Security-master server stand-in listening on port " + server.port()
            + ", data from " + dir.toAbsolutePath());
        server.channel.closeFuture().sync();
    }

    private JsonArray read(String file) throws IOException {
        return JsonParser.parseString(Files.readString(dataDir.resolve(file))).getAsJsonArray();
    }

    private static List<String> values(List<String> raw) {
        return raw == null ? Collections.emptyList() : Arrays.asList(String.join(",", raw).split(",", -1));
    }

    private static boolean holds(JsonObject record, String field, List<String> accepted) {
        JsonElement value = record.get(field);
        return value != null && value.isJsonPrimitive() && accepted.contains(value.getAsString());
    }

    private static JsonArray filter(JsonArray records, Map<String, List<String>> params) {
        JsonArray result = new JsonArray();
        for (JsonElement record : records) {
            boolean keep = true;
            for (Map.Entry<String, List<String>> param : params.entrySet()) {
                if (!param.getKey().startsWith("@"))
                    keep &= holds(record.getAsJsonObject(), param.getKey(), values(param.getValue()));
            }
            if (keep)
                result.add(record);
        }
        return result;
    }

    private static JsonArray groupBySymbol(JsonArray messages) {
        Map<String, JsonArray> bySymbol = new LinkedHashMap<>();
        for (JsonElement message : messages)
            bySymbol.computeIfAbsent(message.getAsJsonObject().get("symbol").getAsString(), k -> new JsonArray())
                .add(message);
        JsonArray result = new JsonArray();
        bySymbol.forEach((symbol, list) -> {
            JsonObject instrument = new JsonObject();
            instrument.addProperty("symbol", symbol);
            instrument.add("messages", list);
            result.add(instrument);
        });
        return result;
    }

    private static Reply error(String type, String vendor, String symbol) {
        JsonObject body = new JsonObject();
        body.addProperty("errorType", type);
        if (vendor != null)
            body.addProperty("vendor", vendor);
        if (symbol != null)
            body.addProperty("symbol", symbol);
        return new Reply(HttpResponseStatus.NOT_FOUND, body.toString(), "application/json");
    }

    private Reply symbols(String vendor, Map<String, List<String>> params) throws IOException {
        JsonArray records = read("symbols.json");
        if (vendor != null) {
            if (filter(read("vendors.json"), Map.of("symbol", List.of(vendor))).size() == 0)
                return error("UNKNOWN_VENDOR", vendor, null);
            records = filter(records, Map.of("vendorName", List.of(vendor)));
        }
        List<String> symbols = values(params.get("symbol"));
        if (symbols.size() == 1 && !symbols.get(0).isEmpty()
                && filter(records, Map.of("symbol", symbols)).size() == 0)
            return error("UNKNOWN_SYMBOL", vendor, symbols.get(0));
        return Reply.json(filter(records, params));
    }

    private Reply answer(FullHttpRequest request) throws IOException {
        QueryStringDecoder query = new QueryStringDecoder(request.uri());
        String path = query.path();
        Map<String, List<String>> params = query.parameters();
        Matcher vendorSymbols = VENDOR_SYMBOLS.matcher(path);
        if (request.method() != HttpMethod.GET)
            return Reply.NOT_FOUND;
        else if (path.equals(EVENTS_COUNT))
            return new Reply(HttpResponseStatus.OK, Integer.toString(read("events.json").size()), "text/plain");
        else if (path.equals(PREFIX + "/vendors"))
            return Reply.json(filter(read("vendors.json"), params));
        else if (path.equals(PREFIX + "/currencyInfo"))
            return Reply.json(filter(read("currencyInfo.json"), params));
        else if (path.equals(PREFIX + "/symbols"))
            return symbols(null, params);
        else if (vendorSymbols.matches())
            return symbols(vendorSymbols.group(1), params);
        else if (path.equals(PREFIX + "/instruments"))
            return Reply.json(groupBySymbol(filter(read("symbols.json"), params)));
        return Reply.NOT_FOUND;
    }

    private static final class Reply {
        static final Reply NOT_FOUND = new Reply(HttpResponseStatus.NOT_FOUND, "Not Found", "text/plain");
        final HttpResponseStatus status;
        final String body;
        final String contentType;

        Reply(HttpResponseStatus status, String body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        static Reply json(JsonArray array) {
            return new Reply(HttpResponseStatus.OK, array.toString(), "application/json");
        }
    }

    private final class Handler extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
            Reply reply;
            try {
                reply = answer(request);
            } catch (Exception e) {
                reply = new Reply(HttpResponseStatus.INTERNAL_SERVER_ERROR, String.valueOf(e), "text/plain");
            }
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, reply.status,
                Unpooled.copiedBuffer(reply.body, StandardCharsets.UTF_8));
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, reply.contentType + "; charset=UTF-8");
            HttpUtil.setContentLength(response, response.content().readableBytes());
            boolean keepAlive = HttpUtil.isKeepAlive(request);
            HttpUtil.setKeepAlive(response, keepAlive);
            if (keepAlive)
                ctx.writeAndFlush(response);
            else
                ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
        }

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object event) throws Exception {
            if (event instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
                for (JsonElement e : read("events.json"))
                    ctx.channel().write(new TextWebSocketFrame(e.toString()));
                ctx.channel().flush();
            } else {
                super.userEventTriggered(ctx, event);
            }
        }
    }
}
