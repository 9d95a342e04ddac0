package com.studio.clubok.cryptobot.network;

import com.fasterxml.jackson.databind.exc.MismatchedInputException;
import com.studio.clubok.cryptobot.protocol.EventProtocol;
import com.studio.clubok.cryptobot.util.AppUtils;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.bytes.ByteArrayDecoder;
import io.netty.handler.codec.bytes.ByteArrayEncoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.util.concurrent.DefaultPromise;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

/**
 * Connects on construction and reconnects one second after a failed connect or a lost channel,
 * until shutdown. Responses are matched to requests by protocol.key.
 */
public class NettyClient {

    /**
     * Keys must be unique among requests in flight. A repeated key replaces the earlier promise,
     * so the earlier caller can only time out.
     */
    private Map<Integer, DefaultPromise<EventProtocol>> pendingRequests;
    private EventLoopGroup group;
    private ClientCallback callback;
    private Bootstrap bootstrap;
    private InetSocketAddress address;
    private ChannelHandlerContext context;

    //# region Create, Constructor
    /**
     * NettyClient of host:port. Starts on create
     */
    public NettyClient(ClientCallback callback, String host, int port) {
        this.callback = callback;
        this.pendingRequests = new ConcurrentHashMap<>();

        address = new InetSocketAddress(host, port);

        // Order matters: the bootstrap must exist before the handler is attached, and both before
        // connect.
        initBootstrap();
        initPipeline();
        connect();
    }

    /**
     * Static generator for client instance
     *
     * @param defaultCallback for incoming messages which were not treated as response and returned normally
     * @param host            server ip
     * @param port            server port
     * @return NettyClient client instance
     */
    public static NettyClient create(ClientCallback defaultCallback, String host, int port) {
        AppUtils.logDebug("bootstrap NettyClient");
        return new NettyClient(defaultCallback, host, port);
    }

    /**
     * Management
     */
    private void connect() {
        ChannelFuture connect = bootstrap.connect();
        connect.addListener((ChannelFutureListener) future -> onConnectResult(future));
    }

    private void closeChannel() {
        if (context != null)
            context.close();
    }

    private byte[] serialize(EventProtocol protocol) {
        return EventProtocol.getProtoData(protocol);
    }

    private EventProtocol deserialize(byte[] data) throws MismatchedInputException {
        return EventProtocol.fromProtoData(data);
    }

    /**
     * Initial creating Bootstrap for client
     */
    private void initBootstrap() {
        group = new NioEventLoopGroup();
        bootstrap = new Bootstrap();
        bootstrap.group(group);
        bootstrap.channel(NioSocketChannel.class);
        // A connect attempt fails after 20000 ms, and onConnectResult then schedules a retry.
        bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 20000);
        bootstrap.remoteAddress(address);
    }

    /**
     * Initial pipeline creation with listeners
     */
    private void initPipeline() {
        bootstrap.handler(new ChannelInitializer<SocketChannel>() {
            @Override
            public void initChannel(SocketChannel socketChannel) throws SSLException {
                ChannelPipeline pipeline = socketChannel.pipeline();
                // Added first so TLS sits ahead of every other handler, and framing works on
                // decrypted bytes. The server's certificate must name the host that was dialled.
                pipeline.addFirst("ssl", SslContextBuilder.forClient().endpointIdentificationAlgorithm("HTTPS").build()
                        .newHandler(socketChannel.alloc(), address.getHostString(), address.getPort()));
                // 0, 0, 20 means only a full 20 seconds without reads or writes raises an idle
                // event.
                pipeline.addLast("StateHandler", new IdleHandler(NettyClient.this, 0, 0, 20));
                // Each message carries a varint32 length prefix. The decoder splits the stream on
                // it and the prepender adds it on write.
                pipeline.addLast("frameDecoder", new ProtobufVarint32FrameDecoder());
                pipeline.addLast("frameEncoder", new ProtobufVarint32LengthFieldPrepender());
                pipeline.addLast("ByteArrayEncoder", new ByteArrayEncoder());
                pipeline.addLast("ByteArrayDecoder", new ByteArrayDecoder());
                // Last in the pipeline, so it receives one whole frame as a byte array.
                pipeline.addLast("readHandler", new ReadHandler(NettyClient.this));
            }
        });
    }
    //# endregion

    /**
     * Client side request sending, waits for and returns the response.
     * Keeps pending messageId -> promise
     * When receives incoming that contains key that is key in pendings
     * then sets result
     *
     * @throws Exception not getting result in 20 seconds
     */
    public EventProtocol sendRequest(EventProtocol protocol) throws Exception {
        int key = protocol.key;

        // The promise runs on this client's group, and handleIncoming completes it from the read
        // path.
        DefaultPromise<EventProtocol> promise = new DefaultPromise<>(group.next());
        // Registered before writing so that a fast response still finds its promise.
        pendingRequests.put(key, promise);

        // Before connecting, nothing is sent and the call waits the full 20 seconds, then throws.
        if (context != null) {
            context.writeAndFlush(serialize(protocol));
        }
        // Blocks the calling thread for up to 20 seconds, so it must not be called on an event
        // loop thread.
        if (!promise.await(TimeUnit.SECONDS.toMillis(20))) {
            pendingRequests.remove(key);
            throw new Exception("REQUEST TIMEOUT EXCEPTION");
        } else {
            pendingRequests.remove(key);
            return promise.getNow();
        }
    }

    /**
     * Client send message without response waiting
     *
     * @param protocol message to send
     */
    public void sendWithoutWait(EventProtocol protocol) {
        // Write errors are only logged, and the caller gets no signal.
        try {
            if (context != null) {
                context.writeAndFlush(serialize(protocol));
            }
        } catch (Exception e) {
            AppUtils.printError(e);
        }
    }

    private void onConnectResult(ChannelFuture future) throws InterruptedException {
        if (future.isSuccess()) {
            AppUtils.logDebug("Client connected");
        }

        // A failed connect retries through reconnect, which sleeps one second on the thread that
        // delivers the future.
        if (!future.isSuccess())
            reconnect();
    }

    /**
     * If idle:
     * sendRequest from given callback on new Thread
     */
    private void sendFromCallback() {
        // Runs on its own thread because sendRequest blocks. A timeout or failure closes the
        // channel, which leads to channelInactive and a reconnect.
        try {
            EventProtocol protocol = callback.nextRequest();
            sendRequest(protocol);
        } catch (Exception e) {
            closeChannel();
        }
    }

    /**
     * Sends reconnect request if this client isn't shutting down
     *
     * @throws InterruptedException
     */
    private void reconnect() throws InterruptedException {
        // Retries have no limit and stop only once the group is shut down or nulled by shutdown.
        TimeUnit.SECONDS.sleep(1);

        if (group != null && !group.isShuttingDown()) {
            AppUtils.logDebug("Client trying to reconnect");
            connect();
        }
    }

    //# region Events
    /**
     * Invoked on incoming object
     * If its key is in pendingRequests
     * then select this value as success result
     * else it will be returned to client
     * via callback.onResponse.
     *
     * @param msg some incoming object
     */
    void handleIncoming(ChannelHandlerContext context, byte[] msg) throws MismatchedInputException {
        EventProtocol protocol = deserialize(msg);
        int id = protocol.key;
        // A response with a pending key completes that request, and everything else goes to
        // callback.onResponse.
        DefaultPromise<EventProtocol> promise = pendingRequests.get(id);
        if (promise != null)
            promise.setSuccess(protocol);
        else
            callback.onResponse(protocol);
    }

    /**
     * @param cause failure
     */
    void onError(Throwable cause) {
        callback.onFailure(cause);
    }

    void onActive(ChannelHandlerContext ctx) {
        // Stored before notifying, so sends made inside onConnected reach the channel.
        context = ctx;
        callback.onConnected(ctx);
    }

    void onIdle() {
        // Each idle event starts a new thread, which keeps the event loop free while sendRequest
        // blocks.
        new Thread(this::sendFromCallback).start();
    }

    void onInactive() throws InterruptedException {
        reconnect();
    }
    //# endregion

    public void shutdown() {
        // group and context are nulled afterwards, so the client cannot be reused and reconnect
        // stops. pendingRequests stays, so a request still waiting ends in its timeout.
        if (pendingRequests != null)
            pendingRequests.clear();
        if (group != null)
            group.shutdownGracefully();
        if (context != null)
            context.close();

        group = null;
        context = null;
    }
}
