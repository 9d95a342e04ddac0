package com.studio.clubok.cryptobot.callback;

/**
 * Closes and opens the side drawers; each call takes a drawer gravity.
 */
public interface ResponseListener {

    void closeDrawer(int gravity);

    void openDrawer(int gravity);
}
