/*
 * Holds one coin's name, fixed at construction, and three prices that stay null until their
 * setters are called, so callers must check each before unboxing.
 */
package com.valvomex.app.models;

/**
 * A coin's price from the rates feed, in BTC, USD and EUR.
 */
public class CurrencyPrice {
    private String name;
    /**
     * Boxed so that a missing rate is null rather than 0.
     */
    private Double btc;
    private Double usd;
    private Double eur;

    public CurrencyPrice(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Double getBtc() {
        return btc;
    }

    public void setBtc(Double btc) {
        this.btc = btc;
    }

    public Double getUsd() {
        return usd;
    }

    public void setUsd(Double usd) {
        this.usd = usd;
    }

    public Double getEur() {
        return eur;
    }

    public void setEur(Double eur) {
        this.eur = eur;
    }
}
