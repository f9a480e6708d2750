/*
 * Describes one pool coin built from config values. The constructor stores its arguments and turns
 * the family text into an int code, throwing IllegalArgumentException when neither known family
 * matches. CurrencyModel catches that exception to skip the coin. hasCloud is false until
 * setHasCloud changes it.
 */
package com.valvomex.app.models;

public class Currency {
    static final int FAMILY_CRYPTONIGHT = 1;
    static final int FAMILY_ETHEREUM = 3;

    public String code;         // Short coin name, eq - eth, aeon, etn
    public String ticker;       // Ticker name, eq ETH
    public String name;         // Long coin name, eq Ethereum
    public String address;      // Address
    public int port;            // Port
    public int precision;       // Precision
    /**
     * The constructor either sets 1 or 3 here or throws, so a newly built Currency never has
     * family 0.
     */
    public int family = 0;
    /**
     * These three fields are package-private, so only classes in this package read them directly.
     */
    boolean visible;
    double wdFee;               // Withdrawal fee
    double wdMin;               // Withdrawal min
    private boolean hasCloud = false;

    public Currency(String code, String ticker, String name, String address, int port, int precision, String family,
                    boolean visible, double wdFee, double wdMin) throws IllegalArgumentException {
        this.code = code;
        this.ticker = ticker;
        this.name = name;
        this.address = address;
        this.port = port;
        this.precision = precision;
        // Uses contains rather than equality, so a value such as "cryptonight-lite" still matches.
        // This test runs first, so text containing both words gets FAMILY_CRYPTONIGHT.
        if (family.contains("cryptonight")) {
            this.family = Currency.FAMILY_CRYPTONIGHT;
        } else if (family.contains("ethereum")) {
            this.family = Currency.FAMILY_ETHEREUM;
        } else {
            throw new IllegalArgumentException("invalid family string");
        }
        this.visible = visible;
        this.wdFee = wdFee;
        this.wdMin = wdMin;
    }

    public boolean isHasCloud() {
        return hasCloud;
    }

    public void setHasCloud(boolean hasCloud) {
        this.hasCloud = hasCloud;
    }
}
