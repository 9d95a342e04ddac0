package com.studio.clubok.cryptobot.network;

import com.fasterxml.jackson.databind.exc.MismatchedInputException;
import com.studio.clubok.cryptobot.util.AppUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

/**
 * Receives one complete length-prefixed frame per call and forwards it to the client for matching.
 */
public class ReadHandler extends SimpleChannelInboundHandler<byte[]> {

    private NettyClient client;

    ReadHandler(NettyClient client) {
        super();
        this.client = client;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, byte[] msg) throws MismatchedInputException {
        client.handleIncoming(ctx, msg);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        AppUtils.logDebug("channelActive");
        // Until this hands over the context, the client drops every outgoing message.
        client.onActive(ctx);
    }

    /**
     * Failures of the frame decoders and of this handler pass the idle handler, which sits ahead
     * of them, so they are reported here.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        client.onError(cause);
    }
}
