/*
 * Plain holder for one block row: every field starts null and is set one by one. All but the
 * status are kept as ready-made text, so nothing here parses or formats heights, times or hashes.
 */
package com.valvomex.app.models;

/**
 * One block found by the pool, as listed on the block details screen.
 */
public class DetailedPoolItem {

    /**
     * Only two states exist; a row whose status was never set returns null, not either of them.
     */
    public enum STATUS {Unlocked, Pending}

    private STATUS status;
    private String height;
    private String timeStamp;
    private String hash;
    /**
     * Age text kept apart from timeStamp; nothing here keeps the two consistent.
     */
    private String hrsAgo;

    public DetailedPoolItem() {
    }

    public STATUS getStatus() {
        return status;
    }

    public void setStatus(STATUS status) {
        this.status = status;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getHrsAgo() {
        return hrsAgo;
    }

    public void setHrsAgo(String hrsAgo) {
        this.hrsAgo = hrsAgo;
    }
}
