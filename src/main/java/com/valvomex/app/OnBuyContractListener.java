/*
 * Callback pair: one method receives an email string, the other a CloudContract.
 */
package com.valvomex.app;

import com.valvomex.app.models.CloudContract;

public interface OnBuyContractListener {

    void onBuyContract(String email);

    void onIncompleteContract(CloudContract contract);
}
