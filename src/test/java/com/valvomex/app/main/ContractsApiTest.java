/*
 * Calls ServerApi's contract methods directly with the token of the logged-in test user, against
 * StandIn and without any activity. The tests list contracts, read the enabled coins and per-coin
 * settings, buy and delete contracts, and read the pay-in address. Each test runs after
 * StandIn.reset() and expects the account to begin with two contracts, c-1 then c-2.
 */
package com.valvomex.app.main;

import android.util.Pair;

import com.valvomex.app.ServerApi;
import com.valvomex.app.StandIn;
import com.valvomex.app.models.CloudContract;
import com.valvomex.app.models.ContractSettings;
import com.valvomex.app.models.ContractsResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static com.valvomex.app.main.MainTests.TOKEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContractsApiTest {

    @Before
    public void setUp() {
        StandIn.reset();
    }

    private static List<CloudContract> contracts() {
        // getAllContacts returns the whole response, of which only the data list is used.
        ContractsResponse response = ServerApi.getAllContacts(TOKEN);
        return response.getData();
    }

    @Test
    public void listSettingsBuyAndDelete() {
        List<CloudContract> mine = contracts();
        assertEquals(2, mine.size());
        assertEquals("c-1", mine.get(0).getGId());
        assertEquals("active", mine.get(0).getStatus());

        assertEquals(Arrays.asList("xmr", "eth", "btc"), ServerApi.getEnabledContractCC(TOKEN));
        ContractSettings xmr = ServerApi.getContractSettings(TOKEN, "xmr");
        assertEquals(100, xmr.getMin());
        assertEquals(50000, xmr.getMax());
        assertEquals("0.0045", xmr.getPrice());
        assertEquals(100, xmr.getAtom(), 0);
        assertEquals(1000000000, ServerApi.getContractSettings(TOKEN, "btc").getUnit());

        Pair<Boolean, String> bought = ServerApi.buyContract(TOKEN, "2000", "xmr");
        assertTrue(bought.first);
        mine = contracts();
        assertEquals(3, mine.size());
        CloudContract added = mine.get(2);
        assertEquals("xmr", added.getCc());
        // The bought contract is appended last, and its price of 9.0 is the 2000 hash rate times
        // the 0.0045 price read above.
        assertEquals(2000, added.getHr(), 0);
        assertEquals(9.0, added.getPrice(), 1e-9);

        assertTrue(ServerApi.deleteContract(TOKEN, "c-1"));
        mine = contracts();
        assertEquals(2, mine.size());
        // Once c-1 is deleted, c-2 moves to the first place in the list.
        assertEquals("c-2", mine.get(0).getGId());
    }

    @Test
    public void buyRefusedGivesTheServerMessage() {
        Pair<Boolean, String> refused = ServerApi.buyContract(TOKEN, "90000", "xmr");
        assertFalse(refused.first);
        // 90000 is above the xmr maximum of 50000, so the buy is refused with the server's range
        // message and no contract is added.
        assertEquals("Hash rate must be between 100 and 50000", refused.second);
        assertEquals(2, contracts().size());
    }

    @Test
    public void nonNumericHashRateIsRefusedWithoutMessage() {
        Pair<Boolean, String> refused = ServerApi.buyContract(TOKEN, "fast", "xmr");
        assertFalse(refused.first);
        // A hash rate that is not a number is refused with an empty message, and the count stays
        // at two.
        assertEquals("", refused.second);
        assertEquals(2, contracts().size());
    }

    @Test
    public void deleteOfAnUnknownIdFails() {
        assertFalse(ServerApi.deleteContract(TOKEN, "c-99"));
        assertEquals(2, contracts().size());
    }

    @Test
    public void payInAddressOfTheUser() {
        assertEquals("0x52908400098527886E0F7030069857D2E4169EE7", ServerApi.getPaynAddr("eth", TOKEN));
        // A token with no pay-in address gets an empty string rather than an error.
        assertEquals("", ServerApi.getPaynAddr("btc", "tok-other-2"));
    }
}
