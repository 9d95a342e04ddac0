/*
 * Holds one asset's balance amounts, with helpers to zero them or copy another balance.
 */
package com.studio.clubok.cryptobot.bot;

import java.math.BigDecimal;

public class Balance {
    public String asset;
    public BigDecimal currentLocked;
    public BigDecimal free;
    public BigDecimal locked;
    public BigDecimal total;

    public Balance() {
    }

    public Balance(String asset) {
        this.asset = asset;
    }

    /**
     * All four amounts are set to the same BigDecimal.ZERO, and asset keeps its value.
     */
    public void setEmpty() {
        BigDecimal zero = BigDecimal.ZERO;
        this.total = zero;
        this.free = zero;
        this.locked = zero;
        this.currentLocked = zero;
    }

    /**
     * Copies asset too, so this balance takes on the source's identity.
     */
    public void update(Balance balance) {
        this.asset = balance.asset;
        this.total = balance.total;
        this.free = balance.free;
        this.locked = balance.locked;
        this.currentLocked = balance.currentLocked;
    }
}
