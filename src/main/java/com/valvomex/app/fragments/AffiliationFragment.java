/*
 * Fetches the user's referral link and per-currency referral profits from ServerApi on worker
 * threads and shows them: the link in a text view with copy and share buttons, and the profits as
 * a sorted, non-clickable list. onResume starts both fetches and registers a receiver for the
 * "online" broadcast that repeats them, and onPause unregisters it. Worker threads post every view
 * change to the main looper and check isAdded first, so a detached fragment is left alone. The
 * link is cached in affiliateLink, and it is only requested while that field is still empty.
 */
package com.valvomex.app.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvomex.app.DBHelper;
import com.valvomex.app.FullExpandedListview;
import com.valvomex.app.R;
import com.valvomex.app.ServerApi;
import com.valvomex.app.SocketActions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AffiliationFragment extends BaseFragment implements SocketActions {

    /**
     * With 3, failures one and two each trigger a retry and the third ends with the error state,
     * so at most three link requests are made.
     */
    private static final int MAX_TRY_COUNT = 3;

    private LinearLayout llProfits;
    private TextView tvLink;
    private RelativeLayout btnShare;
    private RelativeLayout btnCopy;

    private FrameLayout progressLayout;

    private TextView tvTextProfit;

    /**
     * An empty value means the link has not loaded yet; getAffiliateLink checks this, and copy and
     * share use whatever the field holds.
     */
    private String affiliateLink = "";
    private FullExpandedListview list;
    private ProfitAdapter adapter;
    private List<ServerApi.ProfitCurrency> data;

    /**
     * Counts failed link requests and is compared against MAX_TRY_COUNT.
     */
    private int counter = 0;

    /**
     * Registered for the "online" action in onResume; each broadcast re-runs both fetches, though
     * the link request is skipped once the link is cached.
     */
    private BroadcastReceiver networkRec = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getAffiliateLink();
            getLinkProfit();
        }
    };

    public AffiliationFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_affiliation, container, false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // BaseFragment turns the options menu on, so clearing it here leaves this screen with no
        // menu items.
        menu.clear();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts empty each time the view is built; setupListview replaces it once profits arrive.
        data = new ArrayList<>();
        setupView(view);
    }

    private void setupView(View view) {
        list = (FullExpandedListview) view.findViewById(R.id.list);
        list.setExpanded(true);
        llProfits = (LinearLayout) view.findViewById(R.id.llProfits);
        tvLink = (TextView) view.findViewById(R.id.tvLink);
        btnCopy = (RelativeLayout) view.findViewById(R.id.btnCopy);
        btnShare = (RelativeLayout) view.findViewById(R.id.btnShare);
        tvTextProfit = (TextView) view.findViewById(R.id.tvTextProfit);
        progressLayout = (FrameLayout) view.findViewById(R.id.progressLayout);
        // Shows the spinner and hides the profit block until getLinkProfit gets an answer.
        showLoading(true);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareLink();
            }
        });

        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies whatever affiliateLink holds at the moment of the click.
                copyText(getString(R.string.linkCopied), affiliateLink);
            }
        });
    }

    private void showLoading(boolean show) {
        // The progress layout and the profit block always take opposite visibility.
        progressLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        llProfits.setVisibility(!show ? View.VISIBLE : View.GONE);
    }

    private void getAffiliateLink() {
        // With a cached link this only shows it again and makes no request.
        if (affiliateLink.isEmpty()) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs off the main thread; an empty result is treated as a failed request.
                    String affiliate = ServerApi.getAffiliate(DBHelper.getTokenEnc());
                    // Once the fragment is detached, the result is dropped and no retry happens.
                    if (isAdded()) {
                        if (!affiliate.isEmpty()) {
                            affiliateLink = "https://pool.example/a/" + affiliate;
                            // Views may only be changed on the main thread, so the update is
                            // posted to the main looper.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    tvLink.setText(affiliateLink);
                                    btnCopy.setAlpha(1);
                                    btnCopy.setEnabled(true);
                                    btnShare.setAlpha(1);
                                    btnShare.setEnabled(true);
                                }
                            });
                        } else {
                            // retry a few times before giving up
                            counter++;
                            if (counter < MAX_TRY_COUNT) {
                                // Re-entering the method starts a new worker thread, because
                                // affiliateLink is still empty.
                                getAffiliateLink();
                            } else {
                                // After the last allowed failure, both buttons are dimmed and
                                // disabled and a long toast reports the error.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        btnCopy.setAlpha(0.4f);
                                        btnCopy.setEnabled(false);
                                        btnShare.setAlpha(0.4f);
                                        btnShare.setEnabled(false);
                                        Toast.makeText(getActivity(), "There was an error while loading a link.", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                }
            }).start();

        } else {
            tvLink.setText(affiliateLink);
        }
    }

    /**
     * Replaces the held list with the server list, sorts it in place, and builds a new adapter on
     * each call.
     */
    private void setupListview(List<ServerApi.ProfitCurrency> data) {
        tvTextProfit.setText(getString(R.string.affilTitle2));
        this.data = data;
        // The sort reorders the list object that came from the response.
        Collections.sort(this.data, new ProfitComparator());
        adapter = new ProfitAdapter(getActivity(), this.data);
        list.setAdapter(adapter);
        llProfits.setVisibility(View.VISIBLE);
        showLoading(false);
    }

    private void getLinkProfit() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Makes a request on every call, with no caching, and reads the response code
                // later on the main thread.
                ServerApi.ProfitResponse response = ServerApi.getLinkProfit(DBHelper.getTokenEnc());
                final List<ServerApi.ProfitCurrency> list = response.data;
                if (isAdded()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again because the fragment can detach between the post and
                            // the run.
                            if (isAdded()) {
                                // Code 200 with items fills the list; code 200 with no items hides
                                // the block and shows the no-profit text; any other code keeps the
                                // spinner showing.
                                if (response.code == 200) {
                                    if (!list.isEmpty()) {
                                        setupListview(list);
                                    } else {
                                        showLoading(false);
                                        llProfits.setVisibility(View.GONE);
                                        tvTextProfit.setText(getString(R.string.affilNPRofit));
                                    }
                                } else {
                                    tvTextProfit.setText(getString(R.string.affilTitle2));
                                    // A failed response leaves loading visible until a later
                                    // onResume, "online" broadcast or updateProfitList call
                                    // fetches again.
                                    showLoading(true);
                                }
                            }
                        }
                    });
                }

            }
        }).start();
    }

    // sorts by profit, highest first
    class ProfitComparator implements Comparator<ServerApi.ProfitCurrency> {

        @Override
        public int compare(ServerApi.ProfitCurrency o1, ServerApi.ProfitCurrency o2) {
            // Comparing o2 against o1 reverses the natural order: profits 0.5 and 1.2 end up as
            // 1.2 then 0.5.
            return Double.valueOf(o2.profit).compareTo(Double.valueOf(o1.profit));
        }
    }

    private void shareLink() {
        startActivity(Intent.createChooser(getShareIntent(), "Share with:"));
    }

    private Intent getShareIntent() {
        // A fixed pitch line followed by the link on its own line.
        String text = "Get the most profit of your computer. Automine coins with highest exchange rate.\n" + affiliateLink;
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
        sharingIntent.setType("text/plain");
        return sharingIntent;
    }

    @Override
    public void onResume() {
        super.onResume();
        getAffiliateLink();
        getLinkProfit();
        // Paired with the unregister in onPause, so the receiver is live only while the fragment
        // is resumed.
        getActivity().registerReceiver(networkRec, new IntentFilter("online"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering a receiver that is not registered throws, so this must stay matched with
        // onResume.
        getActivity().unregisterReceiver(networkRec);
    }

    /**
     * Refreshes only the profit list and leaves the cached link as it is.
     */
    public void updateProfitList() {
        getLinkProfit();
    }

    /**
     * Shows profit rows from the already sorted list it is given; it holds that list by reference.
     */
    private class ProfitAdapter extends BaseAdapter {

        private List<ServerApi.ProfitCurrency> data;
        private LayoutInflater inflater;

        public ProfitAdapter(Context context, List<ServerApi.ProfitCurrency> data) {
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int i) {
            return data.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public boolean isEnabled(int position) {
            // Profit rows are display-only, so no row reacts to taps.
            return false;
        }

        @Override
        public View getView(int pos, View view, ViewGroup viewGroup) {
            final ServerApi.ProfitCurrency currency = data.get(pos);
            // Reuses a recycled row when the list supplies one and inflates only when there is
            // none.
            if (view == null) {
                view = inflater.inflate(R.layout.item_profit_list, null);
            }
            TextView tvName = (TextView) view.findViewById(R.id.tvName);
            TextView tvAmount = (TextView) view.findViewById(R.id.tvAmount);
            tvName.setText(currency.name);
            tvAmount.setText(currency.profit);
            return view;
        }
    }
}
