/*
 * Checks that opening MainActivityNew for a logged-in user fills App.activeContracts with the
 * coins of active contracts only. setUp clears the list so that coins from earlier tests cannot be
 * left behind. It also stores screen 5 so the activity starts on the same screen each time.
 */
package com.valvomex.app.main;

import android.content.Intent;

import com.valvomex.app.App;
import com.valvomex.app.DBHelper;
import com.valvomex.app.StandIn;
import com.valvomex.app.activities.MainActivityNew;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ActiveContractsTest {

    @Before
    public void setUp() {
        StandIn.reset();
        App.activeContracts.clear();
        MainTests.loggedIn();
        DBHelper.setLastScreen(5);
    }

    @Test
    public void startFillsTheCoinsOfActiveContracts() throws Exception {
        Robolectric.buildActivity(MainActivityNew.class, new Intent()).setup();
        // miner@example.com has an active XMR contract and a finished ETH one
        MainTests.waitFor(() -> !App.activeContracts.isEmpty());
        // Comparing as a set ignores order and repeats; the finished ETH contract must not add
        // eth.
        assertEquals(Collections.singleton("xmr"), new HashSet<>(App.activeContracts));
    }
}
