/*
 * Starts local peers with StandIns and connects a NettyClient to the server's port. The test then
 * checks two paths. A request sent with sendRequest comes back as its reply with the same key. A
 * message the server pushes on its own reaches the callback's onResponse. Single-slot queues hand
 * results from the client's threads to the test thread. The finally block shuts down the client
 * and the peers even when an assertion fails.
 */
package com.studio.clubok.cryptobot.network;

import static org.junit.Assert.assertEquals;

import com.studio.clubok.cryptobot.protocol.EventProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import io.netty.channel.ChannelHandlerContext;
import stub.server.StandIns;

/** The client against a TLS peer on this machine, trusted only through javax.net.ssl.trustStore. */
@RunWith(RobolectricTestRunner.class)
public class NettyClientTest {

    @Test
    public void requestGetsItsReplyAndUnsolicitedMessagesReachTheCallback() throws Exception {
        StandIns standIns = StandIns.start();
        BlockingQueue<Object> connected = new ArrayBlockingQueue<>(1);
        BlockingQueue<Object> unsolicited = new ArrayBlockingQueue<>(1);
        NettyClient client = NettyClient.create(new ClientCallback() {
            public void onResponse(Object message) {
                unsolicited.add(message);
            }

            // The callback queues no requests of its own; the test sends its request directly.
            public EventProtocol nextRequest() {
                return null;
            }

            public void onFailure(Throwable cause) {
            }

            public void onConnected(ChannelHandlerContext context) {
                connected.add(context);
            }
        }, "127.0.0.1", standIns.server.port);
        try {
            // The poll's result is ignored. This only gives the connection up to 10 s, and the
            // test continues either way.
            connected.poll(10, TimeUnit.SECONDS);
            EventProtocol ping = new EventProtocol();
            ping.key = 99;
            assertEquals(99, client.sendRequest(ping).key);

            EventProtocol push = new EventProtocol();
            push.key = 110;
            push.snackMessage = "pushed";
            standIns.server.push(push);
            // poll gives null after 10 s, so a lost push fails the test instead of blocking it.
            assertEquals("pushed", ((EventProtocol) unsolicited.poll(10, TimeUnit.SECONDS)).snackMessage);
        } finally {
            client.shutdown();
            standIns.stop();
        }
    }
}
