/*
 * Single-method contract that lets a caller ask an implementer whether it is ready.
 */
package com.studio.clubok.cryptobot.callback;

public interface ReadyCheck {

    boolean isReady();
}
