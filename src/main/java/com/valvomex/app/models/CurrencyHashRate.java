package com.valvomex.app.models;

import java.io.Serializable;

/**
 * Hash rate and active workers of one coin, from the "workers.statuses" socket event; a workers
 * count of -1 means none.
 */
public class CurrencyHashRate implements Serializable {
    private String name = "";
    private double hashrate = 0;
    private int workersCount = -1;

    public CurrencyHashRate() {
    }

    public CurrencyHashRate(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getHashrate() {
        return hashrate;
    }

    public void setHashrate(double hashrate) {
        this.hashrate = hashrate;
    }

    public int getWorkersCount() {
        return workersCount;
    }

    public void setWorkersCount(int workersCount) {
        this.workersCount = workersCount;
    }
}
