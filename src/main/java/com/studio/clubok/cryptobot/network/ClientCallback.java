package com.studio.clubok.cryptobot.network;

import com.studio.clubok.cryptobot.protocol.EventProtocol;

import io.netty.channel.ChannelHandlerContext;

/**
 * onResponse, onFailure and onConnected are invoked from Netty handlers. nextRequest runs on a
 * thread started for each idle event.
 */
public interface ClientCallback {

    /**
     * Incoming message not treated as response
     *
     * @param msg incoming
     */
    void onResponse(Object msg);

    /**
     * If client don't send any new requests, then this method will
     * be invoked for sending new requests
     *
     * @return request to send
     */
    EventProtocol nextRequest();

    /**
     * @param cause failure
     */
    void onFailure(Throwable cause);

    /**
     * Invoked on connection established to some server.
     *
     * @param context for future message sending
     */
    void onConnected(ChannelHandlerContext context);
}
