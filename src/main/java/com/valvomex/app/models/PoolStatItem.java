/*
 * Holds per-coin pool statistics identified by code, with an optional name: a list of Double
 * rates, the current marry and world pool rates kept as strings, and a worker count. These start
 * as an empty list, null, null and -1, and change only through setters. The one-argument
 * constructor leaves name null.
 */
package com.valvomex.app.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PoolStatItem implements Serializable {
    private List<Double> marryPoolRates = new ArrayList<>();
    private String currentMarryPoolRate = null;
    private String currentWorldPoolRate = null;
    /**
     * Boxed Long starting at -1, so it is never null unless setWorkers passes null.
     */
    private Long workers = -1L;
    private String name;
    private String code;

    public PoolStatItem(String code) {
        this.code = code;
    }

    public PoolStatItem(String name, String code) {
        this.name = name;
        this.code = code;
    }

    /**
     * Getters and setters
     */
    public List<Double> getMarryPoolRates() {
        return marryPoolRates;
    }

    /**
     * Stores the given list reference itself, so later changes by the caller appear here and null
     * is accepted.
     */
    public void setMarryPoolRates(List<Double> marryPoolRates) {
        this.marryPoolRates = marryPoolRates;
    }

    public String getCurrentMarryPoolRate() {
        return currentMarryPoolRate;
    }

    public void setCurrentMarryPoolRate(String currentMarryPoolRate) {
        this.currentMarryPoolRate = currentMarryPoolRate;
    }

    public Long getWorkers() {
        return workers;
    }

    public void setWorkers(Long workers) {
        this.workers = workers;
    }

    public String getCurrentWorldPoolRate() {
        return currentWorldPoolRate;
    }

    public void setCurrentWorldPoolRate(String currentWorldPoolRate) {
        this.currentWorldPoolRate = currentWorldPoolRate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
