/*
 * Holds good and bad share counts that Gson reads from "good" and "bad". Both start at -1, and -1
 * stays until a setter or a JSON value replaces it.
 */
package com.valvomex.app.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CurrencyShares implements Serializable {
    @SerializedName("good")
    private int goodShares = -1;
    @SerializedName("bad")
    private int badShares = -1;

    public int getGoodShares() {
        return goodShares;
    }

    public void setGoodShares(int goodShares) {
        this.goodShares = goodShares;
    }

    public int getBadShares() {
        return badShares;
    }

    public void setBadShares(int badShares) {
        this.badShares = badShares;
    }
}
