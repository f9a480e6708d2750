package com.valvomex.app.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's cloud-mining contracts (GET cm/contracts).
 */
public class ContractsResponse {
    private List<CloudContract> data = new ArrayList<>();

    public List<CloudContract> getData() {
        return data;
    }
}
