/*
 * Feeds hand-written JSON to the Utils parsers for pool stats, network stats and block lists, and
 * checks what each keeps, skips and formats. In the pool feed each coin code maps to an array
 * whose second element is the worker count and whose third is the list of rates. In the network
 * feed each code maps to an object holding instantHashrate.
 */
package com.valvomex.app.pool;

import com.valvomex.app.models.DetailedPoolItem;
import com.valvomex.app.models.PoolStatItem;
import com.valvomex.app.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PoolParsingTest {

    @Test
    public void poolStatsSkipUsdAndBadEntries() throws Exception {
        List<PoolStatItem> pool = new ArrayList<>();
        // usd is skipped and bad is dropped because it is not an array, which leaves btc and eth;
        // their order is not fixed, so they are picked by code below.
        Utils.parseMarryPoolStats(pool, new JSONObject(
                "{\"usd\":1.5,\"btc\":[0,38,[2450000000000000]],\"bad\":\"x\",\"eth\":[0,5,[]]}"));
        assertEquals(2, pool.size());
        PoolStatItem btc = pool.get(0).getCode().equals("btc") ? pool.get(0) : pool.get(1);
        PoolStatItem eth = btc == pool.get(0) ? pool.get(1) : pool.get(0);
        assertEquals(38L, (long) btc.getWorkers());
        assertEquals(Arrays.asList(2450000000000000d), btc.getMarryPoolRates());
        assertEquals("2.4 PH/s", btc.getCurrentMarryPoolRate());
        assertEquals(5L, (long) eth.getWorkers());
        // eth's rate list is empty, so it has no current pool rate.
        assertNull(eth.getCurrentMarryPoolRate());

        List<PoolStatItem> network = new ArrayList<>();
        Utils.parseWorldPoolStats(network, new JSONObject(
                "{\"usd\":{\"rate\":1},\"zec\":{\"instantHashrate\":3870000000.7},\"btc\":{}}"));
        assertEquals(1, network.size());
        assertEquals("zec", network.get(0).getCode());
        assertEquals("3.8 GSol/s", network.get(0).getCurrentWorldPoolRate());
        // Network entries carry no worker count and get -1; btc's empty object is dropped because
        // it lacks a hashrate.
        assertEquals(-1L, (long) network.get(0).getWorkers());
    }

    @Test
    public void blocksGetStatusHoursAgoAndHash() {
        // 181 minutes back; the extra minute keeps the whole-hour count at 3 even if the test runs
        // a little late.
        long unlocked = System.currentTimeMillis() - (3 * 60 + 1) * 60_000L;
        List<DetailedPoolItem> blocks = Utils.parseDetailedItems("{\"items\":["
                + "{\"id\":\"h1\",\"height\":10,\"solid\":true,\"unlockTimestamp\":" + unlocked + "},"
                + "{\"id\":\"h2\",\"height\":11,\"solid\":false}]}", "hrs ago");
        assertEquals(2, blocks.size());
        assertEquals(DetailedPoolItem.STATUS.Unlocked, blocks.get(0).getStatus());
        assertEquals("10", blocks.get(0).getHeight());
        assertEquals("3", blocks.get(0).getHrsAgo());
        assertTrue(blocks.get(0).getTimeStamp().endsWith(" (3 hrs ago)"));
        assertEquals(DetailedPoolItem.STATUS.Pending, blocks.get(1).getStatus());
        assertEquals("", blocks.get(1).getTimeStamp());
        assertEquals("h2", blocks.get(1).getHash());

        // A reply with an error and no items yields an empty list rather than an exception.
        assertTrue(Utils.parseDetailedItems("{\"error\":\"client.info first\"}", "hrs ago").isEmpty());
    }
}
