/*
 * Immutable holder of a task string and two ints, all set once by the constructor and exposed only
 * through getters.
 */
package com.valvomex.app.models;

public class Signature {
    private String task;
    private int diff;
    private int nonce;

    public Signature(String task, int diff, int nonce) {
        this.task = task;
        this.diff = diff;
        this.nonce = nonce;
    }

    public String getTask() {
        return task;
    }

    public int getDiff() {
        return diff;
    }

    public int getNonce() {
        return nonce;
    }
}
