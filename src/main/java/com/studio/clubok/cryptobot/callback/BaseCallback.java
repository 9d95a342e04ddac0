/*
 * Empty marker interface that declares no methods for implementers to supply.
 */
package com.studio.clubok.cryptobot.callback;

public interface BaseCallback {
}
