package com.studio.clubok.cryptobot.callback;

/**
 * Errors and timeouts are separate callbacks, each receiving an int id.
 */
public interface ResponseListener {

    void onResponseError(int id);

    void onResponseTimeout(int id);
}
