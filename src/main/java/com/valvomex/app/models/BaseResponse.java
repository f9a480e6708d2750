package com.valvomex.app.models;

/**
 * Outcome of a request that carries no data: only its status ("ok" or "error").
 */
public class BaseResponse {
    private String status;

    public BaseResponse() {
    }

    public BaseResponse(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
