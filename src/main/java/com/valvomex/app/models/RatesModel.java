package com.valvomex.app.models;

/**
 * One coin of the mining calculator. Difficulty and reward come from the rewards request,
 * precision and fee from the pool's definitions, the price from the rates feed; each stays null
 * until its source has answered. hour, hours and week hold the last computed reward per hour, day
 * and week.
 */
public class RatesModel {
    private String name;
    private String code;
    private Long difficulty;
    private Long reward;
    private Integer precision;
    private Double fee;
    private CurrencyPrice price;
    private Double hour;
    private Double hours;
    private Double week;

    public RatesModel(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public Long getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(Long difficulty) {
        this.difficulty = difficulty;
    }

    public Long getReward() {
        return reward;
    }

    public void setReward(Long reward) {
        this.reward = reward;
    }

    public Integer getPrecision() {
        return precision;
    }

    public void setPrecision(Integer precision) {
        this.precision = precision;
    }

    public Double getFee() {
        return fee;
    }

    public void setFee(Double fee) {
        this.fee = fee;
    }

    public CurrencyPrice getPrice() {
        return price;
    }

    public void setPrice(CurrencyPrice price) {
        this.price = price;
    }

    public Double getHour() {
        return hour;
    }

    public void setHour(Double hour) {
        this.hour = hour;
    }

    public Double getHours() {
        return hours;
    }

    public void setHours(Double hours) {
        this.hours = hours;
    }

    public Double getWeek() {
        return week;
    }

    public void setWeek(Double week) {
        this.week = week;
    }
}
