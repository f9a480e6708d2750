package com.valvomex.app.models;

import java.io.Serializable;

/**
 * A coin as the pickers list it: display name and code. Two currencies are equal when their codes
 * are, so a copy that went through an Intent still finds its entry with indexOf.
 */
public class SimpleCurrency implements Serializable {

    private String name;
    private String code;

    public SimpleCurrency(String name, String code) {
        this.name = name;
        this.code = code;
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SimpleCurrency)) return false;
        String other = ((SimpleCurrency) o).code;
        return code == null ? other == null : code.equals(other);
    }

    @Override
    public int hashCode() {
        return code == null ? 0 : code.hashCode();
    }
}
