/*
 * Holds one listed asset's display data: its current price text in three currencies, chart series
 * and percent change for three periods, and two UI state flags. Two selectors combine in the
 * composite getters. currentPrice picks the currency, and the useWeekValues/useMonthValues pair
 * picks the period, so getPrices() returns one of nine lists. Changing a selector changes what
 * getPrice, getPrices, getChanged and getInitialTimeStamp return without touching stored data. The
 * flags must therefore be set to the wanted period before reading through those getters.
 */
package com.valvomex.app.models;

import com.github.mikephil.charting.data.Entry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PricesItem implements Serializable {

    /**
     * Currency selector values for currentPrice. getPrice and getPrices test BTC, then USD, and
     * send every other int to EUR, including an out-of-range one such as 7.
     */
    public static final int PRICE_BTC = 0;
    public static final int PRICE_USD = 1;
    public static final int PRICE_EUR = 2;

    private String name;
    private int iconId;
    /**
     * Price strings start empty rather than null, so getPrice returns "" before any price arrives
     * unless a setter stores null.
     */
    private String priceUsd = "";
    private String priceBtc = "";
    private String priceEur = "";
    private int currentPrice = 0;//default - BTC
    /**
     * Percent change per period. getChanged picks one using the same flag order as the series
     * getters.
     */
    private double changed = 0;
    private double changedDay = 0;
    private double changedMoth = 0;
    /**
     * Week series. The plain setters (setPricesBtc and the like) write these lists, not the day or
     * month ones.
     */
    private List<Entry> pricesBtc;
    private List<Entry> pricesUsd;
    private List<Entry> pricesEur;
    private List<Entry> pricesBtcDay;
    private List<Entry> pricesUsdDay;
    private List<Entry> pricesEurDay;
    private List<Entry> pricesBtcMonth;
    private List<Entry> pricesUsdMonth;
    private List<Entry> pricesEurMonth;
    private String code;
    /**
     * Start time of the week and day series. getInitialTimeStamp returns it unless the week flag
     * is off and the month flag is on.
     */
    private Long initialTimeStamp = 0L;
    /** Start time of the month series, which comes from its own (daily) history. */
    private Long initialTimeStampMonth = 0L;
    /**
     * Period selectors. Week wins whenever it is true, so both true still means week. Month is
     * used only when week is false and month is true, and both false means day.
     */
    private boolean useWeekValues = true;
    private boolean useMonthValues = false;

    /**
     * UI state flags kept on the item; no logic in this class reads them.
     */
    private boolean animated = false;
    private boolean isOpened = false;

    public PricesItem(String name, String code) {
        this.name = name;
        this.code = code;

        // All nine lists start empty, so every getter returns a list rather than null until a
        // setter stores null.
        pricesBtc = new ArrayList<>();
        pricesUsd = new ArrayList<>();
        pricesEur = new ArrayList<>();
        pricesBtcDay = new ArrayList<>();
        pricesUsdDay = new ArrayList<>();
        pricesEurDay = new ArrayList<>();
        pricesBtcMonth = new ArrayList<>();
        pricesUsdMonth = new ArrayList<>();
        pricesEurMonth = new ArrayList<>();
    }

    /**
     * Follows the same flag order as the series getters: the month series has its own start time.
     */
    public Long getInitialTimeStamp() {
        if (!useWeekValues && useMonthValues)
            return initialTimeStampMonth;
        return initialTimeStamp;
    }

    public void setInitialTimeStampMonth(Long initialTimeStampMonth) {
        this.initialTimeStampMonth = initialTimeStampMonth;
    }

    public void setInitialTimeStamp(Long initialTimeStamp) {
        this.initialTimeStamp = initialTimeStamp;
    }

    public int getCurrentPrice() {
        return currentPrice;
    }

    public void setCurrentPrice(int currentPrice) {
        this.currentPrice = currentPrice;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPriceUsd() {
        return priceUsd;
    }

    public void setPriceUsd(String priceUsd) {
        this.priceUsd = priceUsd;
    }

    public String getPriceBtc() {
        return priceBtc;
    }

    public void setPriceBtc(String priceBtc) {
        this.priceBtc = priceBtc;
    }

    public String getPriceEur() {
        return priceEur;
    }

    public void setPriceEur(String priceEur) {
        this.priceEur = priceEur;
    }

    public int getIconId() {
        return iconId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    /**
     * Example: currentPrice 1 returns priceUsd, while 2, or any value other than 0 and 1, returns
     * priceEur.
     */
    public String getPrice() {
        if (getCurrentPrice() == PRICE_BTC)
            return getPriceBtc();
        else if (getCurrentPrice() == PRICE_USD)
            return getPriceUsd();
        else
            return getPriceEur();
    }

    /**
     * Currency is resolved here and the period inside the chosen getter. For example, currentPrice
     * 1 with useWeekValues false and useMonthValues true returns pricesUsdMonth.
     */
    public List<Entry> getPrices() {
        if (getCurrentPrice() == PRICE_BTC)
            return getPricesBtc();
        else if (getCurrentPrice() == PRICE_USD)
            return getPricesUsd();
        else
            return getPricesEur();
    }

    /**
     * Returns the stored list itself, so a caller that modifies it alters the series held here.
     */
    public List<Entry> getPricesBtc() {
        if (useWeekValues) {
            return pricesBtc;
        } else if(useMonthValues){
            return pricesBtcMonth;
        } else {
            return pricesBtcDay;
        }
    }

    public void setPricesBtc(List<Entry> pricesBtc) {
        this.pricesBtc = pricesBtc;
    }

    public List<Entry> getPricesUsd() {
        if (useWeekValues) {
            return pricesUsd;
        } else if(useMonthValues){
            return pricesUsdMonth;
        } else {
            return pricesUsdDay;
        }
    }

    public void setPricesUsd(List<Entry> pricesUsd) {
        this.pricesUsd = pricesUsd;
    }

    public List<Entry> getPricesEur() {
        if (useWeekValues) {
            return pricesEur;
        } else if(useMonthValues){
            return pricesEurMonth;
        } else {
            return pricesEurDay;
        }
    }

    public void setPricesEur(List<Entry> pricesEur) {
        this.pricesEur = pricesEur;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * With both flags false this returns changedDay, which matches the day series getPrices
     * returns.
     */
    public double getChanged() {
        if (useWeekValues) {
            return changed;
        } else if(useMonthValues){
            return changedMoth;
        } else {
            return changedDay;
        }
    }

    public void setChanged(double changed) {
        this.changed = changed;
    }

    /**
     * The direct getters and setters read and write a fixed period whatever the flags say, so day
     * and month data can be filled while the week view is shown.
     */
    public double getChangedDay() {
        return changedDay;
    }

    public void setChangedDay(double changedDay) {
        this.changedDay = changedDay;
    }

    public double getChangedMoth() {
        return changedMoth;
    }

    public void setChangedMoth(double changedMoth) {
        this.changedMoth = changedMoth;
    }

    public List<Entry> getPricesBtcDay() {
        return pricesBtcDay;
    }

    public void setPricesBtcDay(List<Entry> pricesBtcDay) {
        this.pricesBtcDay = pricesBtcDay;
    }

    public List<Entry> getPricesUsdDay() {
        return pricesUsdDay;
    }

    public void setPricesUsdDay(List<Entry> pricesUsdDay) {
        this.pricesUsdDay = pricesUsdDay;
    }

    public List<Entry> getPricesEurDay() {
        return pricesEurDay;
    }

    public void setPricesEurDay(List<Entry> pricesEurDay) {
        this.pricesEurDay = pricesEurDay;
    }

    public boolean isUseWeekValues() {
        return useWeekValues;
    }

    /**
     * Changing a flag leaves stored data alone; only the next composite getter call picks a
     * different list.
     */
    public void setUseWeekValues(boolean useWeekValues) {
        this.useWeekValues = useWeekValues;
    }

    public boolean isUseMonthValues() {
        return useMonthValues;
    }

    public void setUseMonthValues(boolean useMonthValues) {
        this.useMonthValues = useMonthValues;
    }

    public List<Entry> getPricesBtcMonth() {
        return pricesBtcMonth;
    }
    public void setPricesBtcMonth(List<Entry> pricesBtcMonth) {
        this.pricesBtcMonth = pricesBtcMonth;
    }
    public List<Entry> getPricesUsdMonth() {
        return pricesUsdMonth;
    }
    public void setPricesUsdMonth(List<Entry> pricesUsdMonth) {
        this.pricesUsdMonth = pricesUsdMonth;
    }
    public List<Entry> getPricesEurMonth() {
        return pricesEurMonth;
    }
    public void setPricesEurMonth(List<Entry> pricesEurMonth) {
        this.pricesEurMonth = pricesEurMonth;
    }

    public boolean isOpened() {
        return isOpened;
    }

    public void setOpened(boolean opened) {
        isOpened = opened;
    }

    public boolean isAnimated() {
        return animated;
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }
}
