/*
 * Callback contract for receiving either a text message or an integer status.
 */
package com.studio.clubok.cryptobot.callback;

public interface MessageListener {

    void onMessage(String message);

    void onStatus(int status);
}
