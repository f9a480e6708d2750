/*
 * Hosts the withdraw screen and its history as two tab fragments in one container, keeping both
 * alive and switching between them by hide and show. onCreate reads the balances and account flags
 * from the intent, builds the tabs and shows the first tab on a fresh start. On recreation the
 * fragment manager restores both fragments by tag, and only the selected tab index comes back from
 * the saved state. showTab finds or creates the fragment for a position and, for one it reuses,
 * calls updateCoin after the transaction has run.
 */
package com.valvomex.app.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.valvomex.app.R;
import com.valvomex.app.UpdateSelectedCoin;
import com.valvomex.app.fragments.HistoryFragment;
import com.valvomex.app.fragments.WithdrawFragment;
import com.valvomex.app.models.BoardCurrencyItem;

import java.util.ArrayList;

/**
 * Withdraw and withdrawal history as two tabs, one shown at a time. The dashboard passes the
 * balances ("data") and the account's "totp", "emailVerif" and "verified" flags. A tab that was
 * shown before is asked to follow the coin picked meanwhile in the other one.
 */
public class HistoryActivity extends AppCompatActivity {

    private static final String TAG_WITHDRAW = "withdraw";
    private static final String TAG_HISTORY = "history";

    private ArrayList<BoardCurrencyItem> balance;
    private boolean totp, emailVerif, verified;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Unchecked cast of the serialized extra; a missing extra becomes an empty list, so the
        // withdraw fragment is not handed null.
        balance = (ArrayList<BoardCurrencyItem>) getIntent().getSerializableExtra("data");
        if (balance == null) {
            balance = new ArrayList<>();
        }
        totp = getIntent().getBooleanExtra("totp", false);
        emailVerif = getIntent().getBooleanExtra("emailVerif", false);
        verified = getIntent().getBooleanExtra("verified", false);

        TabLayout tabs = findViewById(R.id.tabs);
        tabs.addTab(tabs.newTab().setText(R.string.tabWithdraw));
        tabs.addTab(tabs.newTab().setText(R.string.tabHistory));
        // The saved index is selected before the listener is attached, so restoring it does not
        // run showTab; the restored fragments already carry their shown and hidden states.
        int current = savedInstanceState == null ? 0 : savedInstanceState.getInt("tab", 0);
        tabs.getTabAt(current).select();
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        if (savedInstanceState == null) {
            showTab(0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        TabLayout tabs = findViewById(R.id.tabs);
        // The index saved here is the one read back under "tab" in onCreate.
        outState.putInt("tab", tabs.getSelectedTabPosition());
    }

    /**
     * Shows the tab's fragment and hides the other; a fragment created before is told to follow
     * the stored coin, a new one reads it itself.
     */
    private void showTab(int position) {
        String tag = position == 0 ? TAG_WITHDRAW : TAG_HISTORY;
        String otherTag = position == 0 ? TAG_HISTORY : TAG_WITHDRAW;
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        Fragment other = getSupportFragmentManager().findFragmentByTag(otherTag);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (other != null) {
            transaction.hide(other);
        }
        boolean created = fragment == null;
        if (created) {
            // Arguments go in the order balance, totp, verified, emailVerif, which differs from
            // the order the fields are declared in.
            fragment = position == 0 ? WithdrawFragment.getInstance(balance, totp, verified, emailVerif)
                    : new HistoryFragment();
            transaction.add(R.id.container, fragment, tag);
        } else {
            transaction.show(fragment);
        }
        // commitNow runs the transaction before returning, so the reused fragment is already shown
        // when updateCoin runs.
        transaction.commitNow();
        // Both fragments are cast to UpdateSelectedCoin here, so each tab's fragment class must
        // implement it.
        if (!created && fragment.getView() != null) {
            ((UpdateSelectedCoin) fragment).updateCoin();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
