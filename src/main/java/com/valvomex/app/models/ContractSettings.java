/*
 * Keeps a coin's contract settings as plain values, each with one setter and one getter. Nothing
 * here checks or relates them, so min need not be at most max and defaultUnits need not lie
 * between them.
 */
package com.valvomex.app.models;

/**
 * Settings of cloud-mining contracts for one coin, as given by the server (ServerApi.getContractSettings).
 */
public class ContractSettings {
    private double cost;
    /**
     * Kept as text, unlike the numeric cost; nothing here parses it.
     */
    private String price;
    /**
     * min and max are whole numbers while defaultUnits and atom are doubles.
     */
    private long min;
    private long max;
    private double defaultUnits;
    private int unit;
    private double atom;

    public void setCost(double cost) {
        this.cost = cost;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setMin(long min) {
        this.min = min;
    }

    public void setMax(long max) {
        this.max = max;
    }

    public void setDefaultUnits(double defaultUnits) {
        this.defaultUnits = defaultUnits;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public void setAtom(double atom) {
        this.atom = atom;
    }

    public double getCost() {
        return cost;
    }

    public String getPrice() {
        return price;
    }

    public long getMin() {
        return min;
    }

    public long getMax() {
        return max;
    }

    public double getDefaultUnits() {
        return defaultUnits;
    }

    public int getUnit() {
        return unit;
    }

    public double getAtom() {
        return atom;
    }
}
