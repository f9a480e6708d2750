/*
 * Holds a serializable list of per-currency dashboard entries, which Gson can fill from a
 * "currencies" JSON key, together with a flag and three double balances that sit outside that
 * list. The list is the only field given a JSON name by annotation. The flag starts false and the
 * balances start at zero until their setters change them.
 */
package com.valvomex.app.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BoardCurrencies implements Serializable {
    @SerializedName("currencies")
    private List<BoardCurrencyItem> list = new ArrayList<>();
    private boolean smthWoking = false;
    private double aBalanceB = 0;
    private double aBalanceE = 0;
    private double aBalanceU = 0;

    public BoardCurrencies() {
    }

    /**
     * Keeps the caller's list reference rather than a copy, so later changes to that list show
     * through getList.
     */
    public BoardCurrencies(List<BoardCurrencyItem> list) {
        this.list = list;
    }

    public double getaBalanceB() {
        return aBalanceB;
    }

    public void setaBalanceB(double aBalanceB) {
        this.aBalanceB = aBalanceB;
    }

    public double getaBalanceE() {
        return aBalanceE;
    }

    public void setaBalanceE(double aBalanceE) {
        this.aBalanceE = aBalanceE;
    }

    public double getaBalanceU() {
        return aBalanceU;
    }

    public void setaBalanceU(double aBalanceU) {
        this.aBalanceU = aBalanceU;
    }

    public boolean isSmthWorking() {
        return smthWoking;
    }

    public void setSmthWorking(boolean smthWoking) {
        this.smthWoking = smthWoking;
    }

    /**
     * Getters and setters
     */
    public List<BoardCurrencyItem> getList() {
        return list;
    }

    public void setList(List<BoardCurrencyItem> list) {
        this.list = list;
    }
}
