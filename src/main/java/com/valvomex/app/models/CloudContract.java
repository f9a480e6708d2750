package com.valvomex.app.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CloudContract implements Serializable {

    @SerializedName("cc")
    @Expose
    private String cc;
    @SerializedName("dayCost")
    @Expose
    private double dayCost;
    @SerializedName("error")
    @Expose
    private String error;
    @SerializedName("gId")
    @Expose
    private String gId;
    @SerializedName("hps")
    @Expose
    private double hps;
    @SerializedName("hr")
    @Expose
    private double hr;
    @SerializedName("price")
    @Expose
    private double price;
    @SerializedName("priceUsd")
    @Expose
    private double priceUsd;
    @SerializedName("start")
    @Expose
    private String start;
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("totalEarned")
    @Expose
    private double totalEarned;
    @SerializedName("totalEarnedUsd")
    @Expose
    private double totalEarnedUsd;
    @SerializedName("tillTs")
    @Expose
    private long tillTs;

    private String payinAddress;

    /**
     * @return The cc
     */
    public String getCc() {
        return cc;
    }

    /**
     * @param cc The cc
     */
    public void setCc(String cc) {
        this.cc = cc;
    }

    /**
     * @return The dayCost
     */
    public double getDayCost() {
        return dayCost;
    }

    /**
     * @param dayCost The dayCost
     */
    public void setDayCost(double dayCost) {
        this.dayCost = dayCost;
    }

    /**
     * @return The error
     */
    public String getError() {
        return error;
    }

    /**
     * @param error The error
     */
    public void setError(String error) {
        this.error = error;
    }

    /**
     * @return The gId
     */
    public String getGId() {
        return gId;
    }

    /**
     * @param gId The gId
     */
    public void setGId(String gId) {
        this.gId = gId;
    }

    /**
     * @return The hr
     */
    public double getHr() {
        return hr;
    }

    /**
     * @param hr The hr
     */
    public void setHr(double hr) {
        this.hr = hr;
    }

    /**
     * @return The hps
     */
    public double getHps() {
        return hps;
    }

    /**
     * @param hps The hps
     */
    public void setHps(double hps) {
        this.hps = hps;
    }

    /**
     * @return The price
     */
    public double getPrice() {
        return price;
    }

    /**
     * @param price The price
     */
    public void setPrice(double price) {
        this.price = price;
    }

    /**
     * @return The priceUsd
     */
    public double getPriceUsd() {
        return priceUsd;
    }

    /**
     * @param priceUsd The priceUsd
     */
    public void setPriceUsd(double priceUsd) {
        this.priceUsd = priceUsd;
    }

    /**
     * @return The start
     */
    public String getStart() {
        return start;
    }

    /**
     * @param start The start
     */
    public void setStart(String start) {
        this.start = start;
    }

    /**
     * @return The status
     */
    public String getStatus() {
        return status;
    }

    /**
     * @param status The status
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * @return The totalEarned
     */
    public double getTotalEarned() {
        return totalEarned;
    }

    /**
     * @param totalEarned The totalEarned
     */
    public void setTotalEarned(double totalEarned) {
        this.totalEarned = totalEarned;
    }

    /**
     * @return The totalEarnedUsd
     */
    public double getTotalEarnedUsd() {
        return totalEarnedUsd;
    }

    /**
     * @param totalEarnedUsd The totalEarnedUsd
     */
    public void setTotalEarnedUsd(double totalEarnedUsd) {
        this.totalEarnedUsd = totalEarnedUsd;
    }

    public long getTillTs() {
        return tillTs;
    }

    public void setTillTs(long tillTs) {
        this.tillTs = tillTs;
    }

    /**
     * Same field as getGId; both spellings are kept, which may matter to code or bean tools that
     * look accessors up by name.
     */
    public String getgId() {
        return gId;
    }

    public void setgId(String gId) {
        this.gId = gId;
    }

    public String getPayinAddress() {
        return payinAddress;
    }

    public void setPayinAddress(String payinAddress) {
        this.payinAddress = payinAddress;
    }
}
