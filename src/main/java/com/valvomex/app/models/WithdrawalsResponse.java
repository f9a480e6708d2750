/*
 * Wraps a list of withdrawal items. The no-argument form starts with an empty list, while the
 * other keeps the caller's own list object, so addItem appends to that same list.
 */
package com.valvomex.app.models;

import java.util.ArrayList;
import java.util.List;

public class WithdrawalsResponse {

    private List<WithdrawalItem> list = new ArrayList<>();

    public WithdrawalsResponse() {
    }

    public WithdrawalsResponse(List<WithdrawalItem> list) {
        this.list = list;
    }

    public void addItem(WithdrawalItem item) {
        list.add(item);
    }

    public List<WithdrawalItem> getList() {
        return list;
    }
}
