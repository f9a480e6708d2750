/*
 * Single callback, updateCoin, which takes no arguments and returns nothing.
 */
package com.valvomex.app;

public interface UpdateSelectedCoin {
    void updateCoin();
}
