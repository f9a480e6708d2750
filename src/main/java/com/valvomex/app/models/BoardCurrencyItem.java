/*
 * Holds one currency's dashboard state: Gson-mapped fields (name, totalMined, shares,
 * unconfBalance) next to locally set balance, exchange rates, hash rate and price. The copy
 * constructor moves values across field by field through the setters. Equality depends on the name
 * alone. getMinUnconfBalance searches the static DashboardFragment.minUnconfB list on every call
 * and, on a match, stores that entry's min before returning it.
 */
package com.valvomex.app.models;

import com.google.gson.annotations.SerializedName;
import com.valvomex.app.fragments.DashboardFragment;

import java.io.Serializable;
import java.math.BigDecimal;

public class BoardCurrencyItem implements Serializable {

    private boolean isShown = true;
    /**
     * Kept as text, starting at "0", and never converted inside this class.
     */
    private String accountBalance = "0";
    @SerializedName("totalMined")
    private double totalMined = 0;

    @SerializedName("shares")
    private CurrencyShares shares = new CurrencyShares();
    private CurrencyHashRate rate = new CurrencyHashRate();
    @SerializedName("name")
    private String name = "";

    private BigDecimal balanceB = BigDecimal.ZERO;
    @SerializedName("unconfBalance")
    private double unconfBalance = 0;
    private BigDecimal btcToUsd = BigDecimal.ZERO;
    private BigDecimal btcToEur = BigDecimal.ZERO;
    /**
     * Boxed, and stays 0 until a setter or a matching tooltip entry in getMinUnconfBalance
     * replaces it.
     */
    private Double minUnconfBalance = 0D;
    /**
     * Starts null rather than 0, so callers can tell a price that was never set from a zero price.
     */
    private Double dollarPrice = null;

    public BoardCurrencyItem() {

    }

    /**
     * Copies references, not deep copies, so the rate and shares objects are shared with the
     * source item. minUnconfBalance is not transferred and starts at 0 in the copy, until
     * getMinUnconfBalance finds a matching tooltip entry.
     */
    public BoardCurrencyItem(BoardCurrencyItem in) {
        setRate(in.getRate());
        setAccountBalance(in.getAccountBalance());
        setTotalEarned(in.getTotalEarned());
        setShares(in.getShares());
        setName(in.getName());
        setShown(in.isShown());
        setBalanceB(in.getBalanceB());
        setBtcToUsd(in.getBtcToUsd());
        setBtcToEur(in.getBtcToEur());
        setUnconfBalance(in.getUnconfBalance());
        setDollarPrice(in.getDollarPrice());
    }

    public BoardCurrencyItem(String name) {
        this.name = name;
    }

    public double getUnconfBalance() {
        return unconfBalance;
    }

    public void setUnconfBalance(double unconfBalance) {
        this.unconfBalance = unconfBalance;
    }

    public BigDecimal getBalanceB() {
        return balanceB;
    }

    public void setBalanceB(BigDecimal balanceB) {
        this.balanceB = balanceB;
    }

    public BigDecimal getBtcToUsd() {
        return btcToUsd;
    }

    public void setBtcToUsd(BigDecimal btcToUsd) {
        this.btcToUsd = btcToUsd;
    }

    public BigDecimal getBtcToEur() {
        return btcToEur;
    }

    public void setBtcToEur(BigDecimal btcToEur) {
        this.btcToEur = btcToEur;
    }

    /**
     * Getters and setters
     */

    public String getAccountBalance() {
        return accountBalance;
    }

    public void setAccountBalance(String accountBalance) {
        this.accountBalance = accountBalance;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CurrencyHashRate getRate() {
        return rate;
    }

    public void setRate(CurrencyHashRate rate) {
        this.rate = rate;
    }

    public boolean isShown() {
        return isShown;
    }

    public void setShown(boolean shown) {
        isShown = shown;
    }

    /**
     * Reads the totalMined field, whose JSON key is "totalMined", so the accessor and the field
     * have different names.
     */
    public double getTotalEarned() {
        return totalMined;
    }

    public void setTotalEarned(double totalMined) {
        this.totalMined = totalMined;
    }

    public CurrencyShares getShares() {
        return shares;
    }

    public void setShares(CurrencyShares shares) {
        this.shares = shares;
    }

    /**
     * Each call does a fresh lookup by name. For example, if minUnconfB holds an entry for this
     * name with min 0.5, the field becomes 0.5 and is returned. It keeps that value on later calls
     * even if the entry goes away, because nothing resets it.
     */
    public Double getMinUnconfBalance() {
        DashboardFragment.MyCurrencyTooltip tooltipPos = getTooltipTextPos(name);
        if (tooltipPos != null) {
            minUnconfBalance = Double.valueOf(tooltipPos.min);
        }
        return minUnconfBalance;
    }

    public void setMinUnconfBalance(Double minUnconfBalance) {
        this.minUnconfBalance = minUnconfBalance;
    }

    public Double getDollarPrice() {
        return dollarPrice;
    }

    public void setDollarPrice(Double dollarPrice) {
        this.dollarPrice = dollarPrice;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        // Only names are compared, so two items with the same name but different balances or
        // shares count as equal.
        return name.equals(((BoardCurrencyItem) o).name);
    }

    /**
     * Scans the static list in order and returns the first entry whose name equals the given one,
     * or null when none does.
     */
    private DashboardFragment.MyCurrencyTooltip getTooltipTextPos(String name) {
        for (DashboardFragment.MyCurrencyTooltip myCurrencyTooltip : DashboardFragment.minUnconfB) {
            if (myCurrencyTooltip.name.equals(name)) {
                return myCurrencyTooltip;
            }
        }
        return null;
    }

}
