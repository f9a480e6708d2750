/*
 * Models one withdrawal record parsed by Gson, plus client-only state: a loading flag and a status
 * enum that maps the raw status string to a text resource and a color. Gson fills the JSON fields
 * by name through @SerializedName, but it does not fill opStatus. setOpStatus() must therefore run
 * after status is set, or getOpStatus() returns null. The three hash fields are kept non-null by
 * different means: one in its getter, two in their setters.
 */
package com.valvomex.app.models;

import android.support.v4.content.ContextCompat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.valvomex.app.App;
import com.valvomex.app.R;

import java.util.Locale;

public class WithdrawalItem {

    @SerializedName("cc")
    @Expose
    private String cc;
    @SerializedName("address")
    @Expose
    private String address;
    @SerializedName("transactionHash")
    @Expose
    private String transactionHash = "";
    @SerializedName("amount")
    @Expose
    private String amount;
    @SerializedName("fee")
    @Expose
    private String fee;
    @SerializedName("paymentId")
    @Expose
    private String paymentId;
    @SerializedName("transactionIdHash")
    @Expose
    private String transactionIdHash = "";
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("created")
    @Expose
    private double created;
    @SerializedName("opHash")
    @Expose
    private String opHash = "";

    private boolean isLoading = false;

    private STATUS opStatus;

    /**
     * Each constant resolves its color once, when the enum first loads, through
     * App.getAppContext(), so that context must be ready before any code touches STATUS.
     */
    public enum STATUS {
        UNCONFIRMED(R.string.statusUnconf, ContextCompat.getColor(App.getAppContext(), R.color.colorWaiting)),
        PENDING(R.string.statusPend, ContextCompat.getColor(App.getAppContext(), R.color.colorWaiting)),
        FINISHED(R.string.statusFinished, ContextCompat.getColor(App.getAppContext(), R.color.colorGreen2)),
        FAILED(R.string.statusFailed, ContextCompat.getColor(App.getAppContext(), R.color.colorNew));

        private int statusText;
        private int color;

        STATUS(int text, int color) {
            this.statusText = text;
            this.color = color;
        }

        public int getStatusText() {
            return statusText;
        }

        public int getColor() {
            return color;
        }
    }

    public String getCc() {
        return cc;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getTransactionHash() {
        // Gson writes fields directly, so a JSON null can land here. The getter maps it to "" and
        // stores the result, so later reads need no check.
        transactionHash = transactionHash == null ? "" : transactionHash;
        return transactionHash;
    }

    public void setTransactionHash(String transactionHash) {
        this.transactionHash = transactionHash;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getFee() {
        return fee;
    }

    public void setFee(String fee) {
        this.fee = fee;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public String getTransactionIdHash() {
        return transactionIdHash;
    }

    public void setTransactionIdHash(String transactionIdHash) {
        // Null is normalized only in this setter, not in the getter, so a value Gson writes into
        // the field directly can still be null.
        this.transactionIdHash = transactionIdHash == null ? "" : transactionIdHash;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public double getCreated() {
        return created;
    }

    public void setCreated(double created) {
        this.created = created;
    }

    public String getOpHash() {
        return opHash;
    }

    public void setOpHash(String opHash) {
        this.opHash = opHash == null ? "" : opHash;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    public STATUS getOpStatus() {
        return opStatus;
    }

    /**
     * Compares status with each constant's name lowercased using Locale.ROOT. "finished" gives
     * FINISHED, while "Finished" or an unknown value falls back to UNCONFIRMED. status must be
     * non-null, or equals throws NullPointerException.
     */
    public void setOpStatus() {
        if(status.equals(STATUS.UNCONFIRMED.toString().toLowerCase(Locale.ROOT)))
            opStatus = STATUS.UNCONFIRMED;
        else if(status.equals(STATUS.PENDING.toString().toLowerCase(Locale.ROOT)))
            opStatus = STATUS.PENDING;
        else if(status.equals(STATUS.FINISHED.toString().toLowerCase(Locale.ROOT)))
            opStatus = STATUS.FINISHED;
        else if(status.equals(STATUS.FAILED.toString().toLowerCase(Locale.ROOT)))
            opStatus = STATUS.FAILED;
        else
            opStatus = STATUS.UNCONFIRMED;
    }
}
