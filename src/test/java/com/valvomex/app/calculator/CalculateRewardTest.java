/*
 * Drives Utils.calculateReward over hand-built RatesModel lists and checks the hourly, daily and
 * weekly figures it writes back into each model. The coin helper fixes reward, difficulty,
 * precision, fee and a price in BTC, USD and EUR, so each expected value can be rebuilt by hand.
 * That value is the reward scaled down by precision, divided by difficulty, cut by the fee
 * percent, times the hashes, then times the price picked by the currency index. The first test
 * covers the coin families, the second the currency index and a missing price.
 */
package com.valvomex.app.calculator;

import com.valvomex.app.models.CurrencyPrice;
import com.valvomex.app.models.RatesModel;
import com.valvomex.app.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Utils.calculateReward: one formula per coin family, then the chosen currency's price. */
@RunWith(RobolectricTestRunner.class)
public class CalculateRewardTest {
    private static final double HASHES = 3.6e9; // 1 MH/s for an hour

    /**
     * The code serves as both constructor arguments, and every price is derived from usd: BTC as
     * usd / 40000 and EUR as usd * 0.92. Fee is a percent, so 1 gives the factor 0.99 and 1.5
     * gives 0.985.
     */
    private static RatesModel coin(String code, long reward, long difficulty, int precision, double fee, double usd) {
        RatesModel model = new RatesModel(code, code);
        model.setReward(reward);
        model.setDifficulty(difficulty);
        model.setPrecision(precision);
        model.setFee(fee);
        CurrencyPrice price = new CurrencyPrice(code);
        price.setBtc(usd / 40000);
        price.setUsd(usd);
        price.setEur(usd * 0.92);
        model.setPrice(price);
        return model;
    }

    @Test
    public void eachFamilyHasItsFormula() {
        RatesModel xmr = coin("xmr", 600000000000L, 300000000000L, 12, 1, 150);
        RatesModel xdn = coin("xdn", 2000000L, 10000000000L, 8, 1.5, 0.0002);
        RatesModel eth = coin("eth", 2L, 2500000000000000L, 18, 1, 2200);
        RatesModel ltc = coin("ltc", 1250000000L, 15000000L, 8, 1, 70);
        RatesModel zec = coin("zec", 3L, 1000L, 8, 1, 30);
        Utils.calculateReward(HASHES, Arrays.asList(xmr, xdn, eth, ltc, zec), 2);

        // Worked value: 6e11 / 10^12 = 0.6 XMR, and 3.6e9 / 3e11 = 0.012, so 0.6 * 0.012 * 0.99 =
        // 0.007128 XMR an hour; currency index 2 then multiplies by the 150 USD price.
        double xmrHour = 0.6 / 3e11 * 0.99 * HASHES;
        assertEquals(xmrHour * 150, xmr.getHour(), 1e-12);
        // getHours holds a day (24 hours) and getWeek holds 168 hours, and the tolerance widens as
        // the value grows.
        assertEquals(xmrHour * 24 * 150, xmr.getHours(), 1e-10);
        assertEquals(xmrHour * 24 * 7 * 150, xmr.getWeek(), 1e-9);
        // DigitalNote's reward is scaled up by 10000
        assertEquals(0.02 / 1e10 * 0.985 * HASHES * 10000 * 0.0002, xdn.getHour(), 1e-12);
        // Ethereum: the reward is in whole coins, no precision
        assertEquals(2 / 2.5e15 * 0.99 * HASHES * 2200, eth.getHour(), 1e-12);
        // Litecoin (and Bitcoin): difficulty times 2^32 hashes a block
        assertEquals(12.5 / (1.5e7 * Math.pow(2, 32)) * 0.99 * HASHES * 70, ltc.getHour(), 1e-12);
        // Zcash is not estimated
        assertNull(zec.getHour());
    }

    @Test
    public void currencyScalesTheCoinAmountAndNoPriceGivesZero() {
        RatesModel inCoins = coin("xmr", 600000000000L, 300000000000L, 12, 1, 150);
        RatesModel inEur = coin("xmr", 600000000000L, 300000000000L, 12, 1, 150);
        // A null price must give 0 for the currency figures rather than leave them null, which
        // differs from the unestimated Zcash case.
        RatesModel noPrice = coin("bcn", 50000000000L, 100000000000L, 8, 1, 1);
        noPrice.setPrice(null);
        // Index 0 leaves the amount in coins and index 3 applies the EUR price, as the three
        // asserts below show.
        Utils.calculateReward(HASHES, Arrays.asList(inCoins), 0);
        Utils.calculateReward(HASHES, Arrays.asList(inEur, noPrice), 3);

        assertEquals(0.6 / 3e11 * 0.99 * HASHES, inCoins.getHour(), 1e-12);
        assertEquals(inCoins.getHour() * 150 * 0.92, inEur.getHour(), 1e-12);
        assertEquals(0.0, noPrice.getWeek(), 0);
    }
}
