/*
 * Netty idle-state handler that passes channel events on to its NettyClient. Idleness makes the
 * client send its callback's next request on a new thread. A lost connection triggers a reconnect
 * after one second, and exceptions reach the callback's onFailure.
 */
package com.studio.clubok.cryptobot.network;

import com.studio.clubok.cryptobot.util.AppUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

public class IdleHandler extends IdleStateHandler {

    private NettyClient client;


    IdleHandler(NettyClient client, int readerIdleTime, int writerIdleTime, int allIdleTime) {
        super(readerIdleTime, writerIdleTime, allIdleTime);
        this.client = client;
    }

    @Override
    protected void channelIdle(ChannelHandlerContext ctx, IdleStateEvent evt) {
        // Any idle state fires onIdle. NettyClient passes 0, 0, 20, and a zero time turns that
        // check off, so only 20 seconds without reads or writes triggers it.
        if (evt.state() == IdleState.ALL_IDLE || evt.state() == IdleState.READER_IDLE || evt.state().equals(IdleState.WRITER_IDLE))
            client.onIdle();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws InterruptedException {
        AppUtils.logDebug("channelInactive");
        client.onInactive();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        AppUtils.logDebug("exceptionCaught");
        client.onError(cause);
    }

}
