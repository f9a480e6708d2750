/*
 * Carries one price-history result: a start time plus three chart entry lists named list, listDay
 * and listMonth. Every field has a non-null default, 0 for the time and empty lists for the
 * series. Each setter replaces the reference outright, so a setter given null makes its getter
 * return null.
 */
package com.valvomex.app.models;

import com.github.mikephil.charting.data.Entry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PricesResponse implements Serializable {
    private long initialTime = 0L;
    private List<Entry> list = new ArrayList<>();
    private List<Entry> listDay = new ArrayList<>();
    private List<Entry> listMonth = new ArrayList<>();

    public void setList(List<Entry> list) {
        this.list = list;
    }
    public void setInitialTime(long initialTime) {
        this.initialTime = initialTime;
    }
    public List<Entry> getList() {
        return list;
    }
    public long getInitialTime() {
        return initialTime;
    }

    public List<Entry> getListDay() {
        return listDay;
    }

    public void setListDay(List<Entry> listDay) {
        this.listDay = listDay;
    }

    public List<Entry> getListMonth() {
        return listMonth;
    }

    public void setListMonth(List<Entry> listMonth) {
        this.listMonth = listMonth;
    }
}
