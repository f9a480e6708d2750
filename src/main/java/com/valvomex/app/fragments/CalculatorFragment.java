/*
 * Shows the mining rewards and coin prices calculators under two tabs, swapping them in a child
 * container. Selecting a tab replaces whatever child is there with a newly built fragment, so a
 * tab's child state is not kept across switches. The selected index is saved with the instance
 * state and reselected after recreation.
 */
package com.valvomex.app.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valvomex.app.R;

/**
 * The calculator screen: two tabs, the mining rewards (HashRateFragment) and the coin prices
 * (PricesFragment), each shown in the container when its tab is chosen.
 */
public class CalculatorFragment extends BaseFragment {

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public CalculatorFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calculator, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        TabLayout tabs = (TabLayout) view.findViewById(R.id.tabs);
        tabs.addTab(tabs.newTab().setText(R.string.calcRewards));
        tabs.addTab(tabs.newTab().setText(R.string.calcPrices));
        // After a recreation the child fragment manager restores the shown tab's fragment itself.
        if (savedInstanceState != null) tabs.getTabAt(savedInstanceState.getInt("tab", 0)).select();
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
        if (savedInstanceState == null) showTab(0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The view can already be gone when state is saved, so the tab is written only while it
        // exists.
        if (getView() != null)
            outState.putInt("tab", ((TabLayout) getView().findViewById(R.id.tabs)).getSelectedTabPosition());
    }

    private void showTab(int position) {
        Fragment fragment = position == 0 ? new HashRateFragment() : new PricesFragment();
        // commit is asynchronous, so the new child is attached only on a later pass of the main
        // thread's queue.
        getChildFragmentManager().beginTransaction().replace(R.id.calcContainer, fragment).commit();
    }
}
