/*
 * Carries per-currency withdrawal limits. withdrawalMin and withdrawalFee are read by Gson from
 * keys of the same names and stay 0 when absent. name has no annotation, starts empty and is set
 * only through setName.
 */
package com.valvomex.app.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ConfigItem implements Serializable {
    @SerializedName("withdrawalMin")
    @Expose
    private double withdrawalMin = 0;
    @SerializedName("withdrawalFee")
    @Expose
    private double withdrawalFee = 0;
    private String name = "";

    public double getWithdrawalMin() {
        return withdrawalMin;
    }

    public void setWithdrawalMin(double withdrawalMin) {
        this.withdrawalMin = withdrawalMin;
    }

    public double getWithdrawalFee() {
        return withdrawalFee;
    }

    public void setWithdrawalFee(double withdrawalFee) {
        this.withdrawalFee = withdrawalFee;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
