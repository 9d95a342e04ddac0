package com.studio.clubok.cryptobot.callback;

/**
 * Errors and timeouts are separate callbacks, each receiving a drawer gravity.
 */
public interface ResponseListener {

    void onResponseError(int gravity);

    void onResponseTimeout(int gravity);
}
