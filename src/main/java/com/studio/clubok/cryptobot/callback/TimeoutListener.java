/*
 * Contract that asks an implementer to scroll in an integer-coded direction.
 */
package com.studio.clubok.cryptobot.callback;

public interface TimeoutListener {

    void requestScroll(int direction);
}
