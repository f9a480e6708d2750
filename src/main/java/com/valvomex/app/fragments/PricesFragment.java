/*
 * Shows ten coins, each with its latest price, its change in percent and two line charts, in one
 * of three quote currencies picked from a popup menu. When the view is made, one background chain
 * per coin loads its price series and 24h subset, one quote after another. A single shared chain
 * loads the 30-day series coin by coin, one request at a time. Each response is written on the
 * main thread into the PricesItem list that the fragment and its adapter share, and then that row
 * is redrawn. The chosen menu position is saved through DBHelper and passed to every item, and
 * both chains are cancelled when a new view is made and on detach.
 */
package com.valvomex.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.valvomex.app.App;
import com.valvomex.app.DBHelper;
import com.valvomex.app.R;
import com.valvomex.app.ServerApi;
import com.valvomex.app.adapters.PopupMailsAdapter;
import com.valvomex.app.adapters.WrapContentLinearLayoutManager;
import com.valvomex.app.models.ChartMarkerItem;
import com.valvomex.app.models.PricesItem;
import com.valvomex.app.models.PricesResponse;
import com.valvomex.app.utils.DayAxisFormatter;
import com.valvomex.app.utils.Utils;
import com.valvomex.app.views.MyMarkerView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All requests start from onViewCreated and deliver their results on the main thread, so the item
 * list and the adapter are only changed on that thread.
 */
public class PricesFragment extends BaseFragment {

    /**
     * The ten coins in the order initData adds them. The adapter holds this same list, so a change
     * made here shows once a notify call runs. Index 0 is btc, which onViewCreated and the month
     * chain start from.
     */
    private List<PricesItem> data;
    /**
     * Turned to 180 while the currency menu is open and back to 0 when it closes.
     */
    private ImageView ivArrow;
    private TextView tvCuName;
    /**
     * Overlay holding the currency list. It is INVISIBLE while closed, and it closes itself on a
     * tap only after show has set menuClick on it.
     */
    private RelativeLayout menu;
    private LinearLayout llMenu;
    private ListView lvList;
    private RecyclerView recycler;
    private PricesAdapter adapter;
    /**
     * Holds the getPrice requests; unsubscribe disposes it.
     */
    private CompositeDisposable disposable;
    /**
     * Holds the getPricesMonth requests, kept apart from disposable but disposed at the same
     * times.
     */
    private CompositeDisposable monthDisposable;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance; onViewCreated empties it and fills it again through
        // initData each time the view is made.
        data = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the returned view to container.
        return inflater.inflate(R.layout.fragment_prices, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        llMenu = view.findViewById(R.id.llMenu);
        ivArrow = view.findViewById(R.id.ivArrow);
        tvCuName = view.findViewById(R.id.tvCuName);
        recycler = view.findViewById(R.id.recycler);
        recycler.setLayoutManager(new WrapContentLinearLayoutManager(getActivity()));
        recycler.setNestedScrollingEnabled(false);
        recycler.setFocusable(false);

        // The list's place is taken from tvCuName's position on screen, so that position is read
        // at click time, after layout.
        llMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivArrow.setRotation(180);
                int[] location = new int[2];
                tvCuName.getLocationOnScreen(location);
                show(location);
            }
        });

        // initMenu sets the menu and lvList fields that the llMenu listener's show call needs.
        initMenu(view);
        // Clearing first keeps the list at ten items when the view is made again for the same
        // fragment instance.
        data.clear();
        initData();

        // The adapter gets the fragment's own list, not a copy of its items, so the request chains
        // and the adapter work on the same PricesItem objects.
        adapter = new PricesAdapter(data, getActivity());
        recycler.setAdapter(adapter);

        // The requests of an earlier view of this fragment are dropped with it.
        unsubscribe();
        disposable = new CompositeDisposable();
        monthDisposable = new CompositeDisposable();

        // The saved menu position is passed to every item as it is; initMenu limits it to 0..2
        // only for the label it shows.
        int pos = DBHelper.getLastCoin();

        // Starts one getPrice chain per coin, 10 chains and 29 requests in all: btc goes USD then
        // EUR (2), every other coin goes BTC, USD, EUR (3).
        for (PricesItem item : data) {
            item.setCurrentPrice(pos);

            if (item.getCode().equals("btc")) {
                getPrice(item.getCode(), "usd");
            } else {
                getPrice(item.getCode(), "btc");
            }
        }

        // Only this one month request is made here. Its onNext walks on through the list, starting
        // with btc in USD at index 0.
        String code = data.get(0).getCode();
        if (code.equals("btc")) {
            getPricesMonth(code, "usd", 0);
        } else {
            getPricesMonth(code, "btc", 0);
        }
    }

    /**
     * Shared listener that closes the menu. show installs it on the overlay, so a tap anywhere on
     * it closes the menu without a choice.
     */
    private View.OnClickListener menuClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ivArrow.setRotation(0);
            menu.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Sets lvList's left margin to tvCuName's screen x and its top margin to a fixed offset from
     * its screen y, then shows the overlay. It needs menu and lvList from initMenu.
     */
    private void show(int[] location) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lvList.getLayoutParams();
        params.setMargins(location[0], location[1] + 50 - Utils.convertDpToPixel(112, getActivity()), 0, 0);
        lvList.setLayoutParams(params);

        menu.setVisibility(View.VISIBLE);

        menu.setOnClickListener(menuClick);
    }

    /**
     * Builds the BTC, USD and EUR entries. Their positions 0, 1 and 2 are the currency indexes
     * given to DBHelper.setLastCoin and PricesItem.setCurrentPrice, so their order must match what
     * PricesItem expects.
     */
    private void initMenu(View view) {
        menu = view.findViewById(R.id.menu);
        // The overlay takes no clicks until show sets menuClick on it.
        menu.setOnClickListener(null);

        lvList = menu.findViewById(R.id.lvList);
        lvList.setFocusable(false);

        // This local list hides the data field; it only feeds the menu adapter.
        List<String> data = new ArrayList<>();
        data.add("btc".toUpperCase());
        data.add("usd".toUpperCase());
        data.add("eur".toUpperCase());

        lvList.setAdapter(new PopupMailsAdapter(data, getActivity()));
        ViewCompat.setElevation(lvList, 10);

        // A choice saves the position, closes the menu and makes every row render again in the new
        // currency through changePriceType.
        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ivArrow.setRotation(0);
                tvCuName.setText(lvList.getAdapter().getItem(position).toString());

                DBHelper.setLastCoin(position);

                menu.setVisibility(View.INVISIBLE);

                ((PricesAdapter) recycler.getAdapter()).changePriceType(position);
            }
        });

        int pos = DBHelper.getLastCoin();

        // A stored position above 2 falls back to 0; for example, 5 shows BTC.
        if (pos > 2) pos = 0;

        tvCuName.setText(lvList.getAdapter().getItem(pos).toString());

        menu.setVisibility(View.INVISIBLE);
    }

    /**
     * onViewCreated reads index 0 and getPricesMonth walks the list in this order, so inserting or
     * reordering coins changes which requests run first. Codes are lower case, as getCoinPosition
     * expects.
     */
    private void initData() {
        data.add(new PricesItem("Bitcoin", "btc"));
        data.add(new PricesItem("Ethereum", "eth"));
        data.add(new PricesItem("Monero", "xmr"));
        data.add(new PricesItem("Bytecoin", "bcn"));
        data.add(new PricesItem("FantomCoin", "fcn"));
        data.add(new PricesItem("DigitalNote", "xdn"));
        data.add(new PricesItem("Aeon coin", "aeon"));
        data.add(new PricesItem("Ethereum Classic", "etc"));
        data.add(new PricesItem("Zcash", "zec"));
        data.add(new PricesItem("Litecoin", "ltc"));
    }

    /**
     * Loads the long history of coin in quote type, keeps the last 30 days, and stores them on the
     * item. It then starts the next missing request for the coin at initialPos, or for the
     * following coin. Each call adds one disposable to monthDisposable.
     */
    private void getPricesMonth(final String coin, final String type, final int initialPos) {
        // The callable runs on an io thread through subscribeOn, and onNext runs on the main
        // thread, so data and adapter are only touched in onNext.
        monthDisposable.add(
                Observable
                        .fromCallable(new Callable<PricesResponse>() {
                            @Override
                            public PricesResponse call() throws Exception {
                                List<Entry> list = new ArrayList<>();
                                PricesResponse response = new PricesResponse();

                                // A throw from the request itself, outside the try, goes to
                                // onError, and the month chain is not continued.
                                JSONObject json = ServerApi.getCoinPricesMonth(coin.toUpperCase(), type.toUpperCase());

                                // The outer catch turns a missing Data array, or a null json, into
                                // an empty list. The inner catch keeps the points parsed before a
                                // bad one. An empty list is then dropped by the filter.
                                try {
                                    JSONArray points = json.getJSONArray("Data");

                                    try {
                                        for (int i = 0; i < points.length(); i++) {
                                            JSONObject item = points.getJSONObject(i);

                                            if (i == 0) {
                                                // Times come in seconds and are stored in
                                                // thousands of seconds. X values are thousands of
                                                // seconds since the first point, so the first
                                                // point has x = 0, and a point 3600 later has x = 3.
                                                response.setInitialTime(item.getLong("time") / 1000);
                                            }

                                            // Each point carries its raw time and quote currency
                                            // in a ChartMarkerItem as its data. X comes from long
                                            // division, so times within the same thousand seconds
                                            // share an x: with an initial time of 1500, both
                                            // 1,500,000 and 1,500,999 give 0.
                                            list.add(new Entry((item.getLong("time") - (response.getInitialTime() * 1000)) / 1000, (float) item.getDouble("close"), new ChartMarkerItem(item.getLong("time"), type.toUpperCase())));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } catch (Exception e) {

                                }

                                response.setList(list);

                                return response;
                            }
                        })
                        .filter(new Predicate<PricesResponse>() {
                            @Override
                            public boolean test(@NonNull PricesResponse response) throws Exception {
                                Log.d("MIINE", "size - " + response.getList().size());
                                return !response.getList().isEmpty();
                            }
                        })
                        .map(new Function<PricesResponse, PricesResponse>() {
                            @Override
                            public PricesResponse apply(@NonNull PricesResponse response) throws Exception {
                                // Rebuilds the last point's time in seconds, the units of the
                                // raw data, for example x 3 with an initial time of 1000 gives
                                // (3 + 1000) * 1000.
                                long last = (long) response.getList().get(response.getList().size() - 1).getX();
                                last += response.getInitialTime();
                                last *= 1000;

                                // Walks from the newest point back and keeps every point whose
                                // rebuilt time is within 2592000 seconds (30 days) of the last.
                                // For example, with last at 6,000,000, a point at 3,408,000 (diff
                                // 2,592,000) is kept and one at 3,407,000 is not. Every point is
                                // checked, and the last one always has diff 0.
                                for (int i = response.getList().size() - 1; i >= 0; i--) {
                                    Entry item = response.getList().get(i);

                                    long cur = (long) item.getX();
                                    cur += response.getInitialTime();
                                    cur *= 1000;

                                    long diff = last - cur;

                                    long month = 2592000L;

                                    if (diff <= month) {
                                        response.getListMonth().add(item);
                                    }
                                }

                                // The walk collected the points newest first, so reversing puts
                                // the month series back in time order.
                                Collections.reverse(response.getListMonth());

                                return response;
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableObserver<PricesResponse>() {
                            @Override
                            public void onNext(@NonNull PricesResponse response) {
                                List<Entry> list = response.getListMonth();
                                // The row is found by code rather than by initialPos, so the
                                // result is stored on the coin it was asked for.
                                int pos = getCoinPosition(coin);

                                if (pos != -1) {
                                    // The month change comes from the 30-day subset only, not from
                                    // the whole history that was loaded.
                                    data.get(pos).setChangedMoth(percentChange(list));

                                    // Any type other than btc and usd is stored as EUR.
                                    if (type.equals("btc")) {
                                        setPricesMonth(pos, response, "btc");
                                    } else if (type.equals("usd")) {
                                        setPricesMonth(pos, response, "usd");
                                    } else {
                                        setPricesMonth(pos, response, "eur");
                                    }

                                    // Redraws only this coin's row.
                                    adapter.notifyItemChanged(pos);
                                }

                                // This checks the BTC month series of the coin at initialPos,
                                // which is the coin that just answered.
                                boolean isNotEmpty = !data.get(initialPos).getPricesBtcMonth().isEmpty();

                                // Load the missing month series of the current coin first, then move on to the next coin
                                if (!coin.equals("btc") && !isNotEmpty) {
                                    // Reached for a coin other than btc whose BTC month series is
                                    // still empty. btc never asks for BTC, so its chain starts at
                                    // USD.
                                    getPricesMonth(data.get(initialPos).getCode(), "btc", initialPos);
                                } else if (data.get(initialPos).getPricesUsdMonth().isEmpty()) {
                                    getPricesMonth(data.get(initialPos).getCode(), "usd", initialPos);
                                } else if (data.get(initialPos).getPricesEurMonth().isEmpty()) {
                                    getPricesMonth(data.get(initialPos).getCode(), "eur", initialPos);
                                } else if (initialPos < data.size() - 1) {
                                    // The current coin has all its series, so the chain moves to
                                    // the next index. For example, eth at index 1 runs BTC, USD
                                    // and EUR, then xmr at index 2 starts with BTC. After index 9
                                    // nothing more is started, which makes 29 month requests in
                                    // all.
                                    int nextPos = initialPos + 1;

                                    if (!data.get(nextPos).getCode().equals("btc")) {
                                        getPricesMonth(data.get(nextPos).getCode(), "btc", nextPos);
                                    } else {
                                        getPricesMonth(data.get(nextPos).getCode(), "usd", nextPos);
                                    }
                                }
                            }

                            @Override
                            public void onError(@NonNull Throwable e) {
                                // Only prints the error; no further month request is started after
                                // it.
                                e.printStackTrace();
                            }

                            @Override
                            public void onComplete() {

                            }
                        }));
    }

    /**
     * Loads coin's price series in quote type together with its 24h subset, and stores the coin's
     * latest price and changes. It then asks for the next quote: BTC leads to USD, USD to EUR, and
     * EUR ends the chain. Each call adds one disposable to disposable, and the chains of different
     * coins run side by side.
     */
    private void getPrice(final String coin, final String type) {
        disposable.add(
                Observable
                        .fromCallable(new Callable<PricesResponse>() {
                            @Override
                            public PricesResponse call() throws Exception {
                                List<Entry> list = new ArrayList<>();
                                PricesResponse response = new PricesResponse();

                                // As in getPricesMonth, a throw here reaches onError and ends this
                                // coin's chain.
                                JSONObject json = ServerApi.getCoinPrices(coin.toUpperCase(), type.toUpperCase());

                                try {
                                    JSONArray points = json.getJSONArray("Data");

                                    try {
                                        for (int i = 0; i < points.length(); i++) {
                                            JSONObject item = points.getJSONObject(i);

                                            if (i == 0) {
                                                response.setInitialTime(item.getLong("time") / 1000);
                                            }

                                            list.add(new Entry((item.getLong("time") - (response.getInitialTime() * 1000)) / 1000, (float) item.getDouble("close"), new ChartMarkerItem(item.getLong("time"), type.toUpperCase())));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } catch (Exception e) {

                                }

                                response.setList(list);

                                return response;
                            }
                        })
                        .filter(new Predicate<PricesResponse>() {
                            @Override
                            public boolean test(@NonNull PricesResponse response) throws Exception {
                                // An empty series is dropped, so onNext, and with it the request
                                // for the next quote, does not run.
                                return !response.getList().isEmpty();
                            }
                        })
                        .map(new Function<PricesResponse, PricesResponse>() {
                            @Override
                            public PricesResponse apply(@NonNull PricesResponse response) throws Exception {
                                long last = (long) response.getList().get(response.getList().size() - 1).getX();
                                last += response.getInitialTime();
                                last *= 1000;

                                // Keeps the points within 86400 seconds (one day) of the last,
                                // using the same rebuilt times: with last at 6,000,000, points
                                // from 5,913,600 on are kept. The last point always has diff 0, so
                                // listDay is never empty here.
                                for (int i = response.getList().size() - 1; i >= 0; i--) {
                                    Entry item = response.getList().get(i);

                                    long cur = (long) item.getX();
                                    cur += response.getInitialTime();
                                    cur *= 1000;

                                    long diff = last - cur;

                                    long day = 86400L;

                                    if (diff <= day) {
                                        response.getListDay().add(item);
                                    }
                                }

                                // Collected newest first, so reversing restores time order.
                                Collections.reverse(response.getListDay());

                                return response;
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableObserver<PricesResponse>() {
                            @Override
                            public void onNext(@NonNull PricesResponse response) {
                                List<Entry> list = response.getList();
                                List<Entry> listDay = response.getListDay();
                                // The row is found by code, so responses that arrive out of order
                                // across coins still land on the right row.
                                int pos = getCoinPosition(coin);

                                if (pos != -1) {
                                    // The change over the whole series, and the same over the 24h
                                    // subset.
                                    data.get(pos).setChanged(percentChange(list));
                                    data.get(pos).setChangedDay(percentChange(listDay));

                                    if (type.equals("btc")) {
                                        setPrices(pos, response, "btc");
                                        // The next quote is asked for only after this one is
                                        // stored, so a coin's BTC, USD and EUR results arrive in
                                        // that order.
                                        getPrice(coin, "usd");
                                    } else if (type.equals("usd")) {
                                        setPrices(pos, response, "usd");
                                        getPrice(coin, "eur");
                                    } else {
                                        setPrices(pos, response, "eur");
                                    }

                                    // Redraws only this coin's row with the newly stored series
                                    // and changes.
                                    adapter.notifyItemChanged(pos);
                                }
                            }

                            @Override
                            public void onError(@NonNull Throwable e) {
                                e.printStackTrace();
                            }

                            @Override
                            public void onComplete() {

                            }
                        }));
    }

    /**
     * The change of a series in percent, measured against its first price: with first 80 and last
     * 100 it gives 100 * (1.25 - 1) = 25, with first 50 and last 40 100 * (0.8 - 1) = -20.
     */
    private static float percentChange(List<Entry> points) {
        // Callers pass only non-empty lists: lists in onNext have come through the filter, and the
        // adapter checks isEmpty first.
        return 100f * ((points.get(points.size() - 1).getY() / points.get(0).getY()) - 1f);
    }

    /**
     * Stores the newest close of the full series as the coin's price text in type, along with the
     * full series and the 24h series. Any type other than btc or usd is taken as EUR. It is called
     * from getPrice's onNext on the main thread.
     */
    private synchronized void setPrices(int pos, PricesResponse response, String type) {
        List<Entry> list = response.getList();
        List<Entry> listDay = response.getListDay();

        if (type.equals("btc")) {
            // The price is the y of the last point, which is the newest close after the series has
            // been put back in time order.
            data.get(pos).setPriceBtc(Utils.doubleToString(Double.valueOf(list.get(list.size() - 1).getY()), 1, 6));
            data.get(pos).setPricesBtc(list);
            data.get(pos).setPricesBtcDay(listDay);
            // Every currency overwrites the same shared start time, so the value from whichever
            // response arrived last is used for the axis labels of the week and day series.
            data.get(pos).setInitialTimeStamp(response.getInitialTime());
        } else if (type.equals("usd")) {
            data.get(pos).setPriceUsd(Utils.doubleToString(Double.valueOf(list.get(list.size() - 1).getY()), 1, 6));
            data.get(pos).setPricesUsd(list);
            data.get(pos).setPricesUsdDay(listDay);
            data.get(pos).setInitialTimeStamp(response.getInitialTime());
        } else {
            data.get(pos).setPriceEur(Utils.doubleToString(Double.valueOf(list.get(list.size() - 1).getY()), 1, 6));
            data.get(pos).setPricesEur(list);
            data.get(pos).setPricesEurDay(listDay);
            data.get(pos).setInitialTimeStamp(response.getInitialTime());
        }
    }

    /**
     * Unlike setPrices, the month series has its own start time field, which is set before the
     * series for any currency.
     */
    private synchronized void setPricesMonth(int pos, PricesResponse response, String type) {
        List<Entry> listMonth = response.getListMonth();
        data.get(pos).setInitialTimeStampMonth(response.getInitialTime());

        if (type.equals("btc")) {
            data.get(pos).setPricesBtcMonth(listMonth);
        } else if (type.equals("usd")) {
            data.get(pos).setPricesUsdMonth(listMonth);
        } else {
            data.get(pos).setPricesEurMonth(listMonth);
        }
    }

    /**
     * Matches the lower-cased argument against the codes, which initData gives in lower case. For
     * example, "ETH" gives 1, and a code not in the list gives -1.
     */
    private synchronized int getCoinPosition(String currency) {
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getCode().equals(currency.toLowerCase()))
                return i;
        }

        return -1;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The request chains can still start new requests after detach; disposing the composites
        // cancels them.
        unsubscribe();
    }

    /**
     * A disposed CompositeDisposable also disposes anything added to it later, so a chain that
     * tries to start a new request after this is cancelled at once.
     */
    private void unsubscribe() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }

        if (monthDisposable != null && !monthDisposable.isDisposed()) {
            monthDisposable.dispose();
        }
    }

    /**
     * Binds each PricesItem to a card that can be opened and closed. The card shows a small chart
     * and, when open, a larger chart with 24h, 7-day and 30-day buttons.
     */
    private class PricesAdapter extends RecyclerView.Adapter<PricesAdapter.MyHolder> {

        private LayoutInflater inflater;
        /**
         * The fragment's list, shared so the adapter sees every value the request chains store.
         */
        private List<PricesItem> data;
        /**
         * Used for a change of zero or below.
         */
        private int colorLess;
        /**
         * Used for a change above zero.
         */
        private int colorMore;

        public PricesAdapter(List<PricesItem> data, Context context) {
            this.data = data;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            colorLess = ContextCompat.getColor(context, R.color.colorChanges);
            colorMore = ContextCompat.getColor(context, R.color.colorChanges2);
        }

        /**
         * Gives every item the chosen currency index, 0 BTC, 1 USD or 2 EUR, and redraws every
         * row, since each shown price and chart depends on it.
         */
        public void changePriceType(int pos) {
            for (PricesItem item : data) {
                item.setCurrentPrice(pos);
            }

            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            // The id is the row position.
            return position;
        }

        @Override
        public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyHolder(inflater.inflate(R.layout.item_prices, parent, false));
        }

        /**
         * Holds one card's views and wires its clicks. It writes the open state and range choice
         * back to the item, so a rebind shows the same state.
         */
        class MyHolder extends RecyclerView.ViewHolder {

            ImageView ivArrow;
            TextView tvName;
            TextView tv2;
            TextView tvPercent;
            RelativeLayout rlLoading;
            TextView tvPrice;
            LineChart chart;
            LinearLayout fullContent;
            TextView tvPrice2;
            Button btn24;
            Button btn7;
            Button btn30;
            LineChart chart2;
            private CardView root;
            private LinearLayout briefContent;
            private LinearLayout.LayoutParams params;
            /**
             * The card's original bottom margin, used on all four sides when showView restores a
             * card.
             */
            int margin;

            public MyHolder(View itemView) {
                super(itemView);

                root = itemView.findViewById(R.id.root);
                ivArrow = itemView.findViewById(R.id.ivArrow);
                tvName = itemView.findViewById(R.id.tvName);
                tv2 = itemView.findViewById(R.id.tv2);
                tvPercent = itemView.findViewById(R.id.tvPercent);
                rlLoading = itemView.findViewById(R.id.rlLoading);
                tvPrice = itemView.findViewById(R.id.tvPrice);
                briefContent = itemView.findViewById(R.id.briefContent);
                chart = itemView.findViewById(R.id.chart);

                // The small chart shows only the line: no touch, drag, zoom, description or
                // borders, with small side offsets.
                chart.getDescription().setEnabled(false);
                chart.setTouchEnabled(false);
                chart.setDrawGridBackground(false);
                chart.setDragEnabled(false);
                chart.setScaleEnabled(false);
                chart.setDrawBorders(false);
                chart.setViewPortOffsets(10, 0, 10, 0);

                // Read in the constructor, before showView can set the margins to 0, so the
                // original margin stays available for restoring the card.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) root.getLayoutParams();
                margin = params.bottomMargin;

                fullContent = itemView.findViewById(R.id.fullContent);
                tvPrice2 = itemView.findViewById(R.id.tvPrice2);
                btn24 = itemView.findViewById(R.id.btn24);
                btn7 = itemView.findViewById(R.id.btn7);
                btn30 = itemView.findViewById(R.id.btn30);
                chart2 = itemView.findViewById(R.id.chart2);

                // The large chart takes touches only so the marker can show a tapped point; drag
                // and zoom stay off.
                chart2.setTouchEnabled(true);
                chart2.getDescription().setEnabled(false);
                chart2.setDragEnabled(false);
                chart2.setPinchZoom(false);
                chart2.setScaleEnabled(false);

                MyMarkerView mv = new MyMarkerView(getActivity(), R.layout.item_marker);
                mv.setChartView(chart2); // For bounds control
                chart2.setMarker(mv); // Set the marker to the chart

                // Ignored while rlLoading is visible, that is, until the row's series is loaded.
                // Opening fades fullContent in over 1000 ms from the alpha of 0 set on close or on
                // bind.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (rlLoading.getVisibility() != View.VISIBLE) {
                            if (fullContent.getVisibility() == View.GONE) {
                                ivArrow.setRotation(180);
                                fullContent.setVisibility(View.VISIBLE);
                                fullContent.animate().alpha(1f).setDuration(1000).start();
                                briefContent.setVisibility(View.GONE);
                            } else {
                                ivArrow.setRotation(0);
                                fullContent.setVisibility(View.GONE);
                                briefContent.setVisibility(View.VISIBLE);
                                fullContent.setAlpha(0f);
                            }

                            // Saving the state on the item lets onBindViewHolder restore it when
                            // this holder is reused or the row is redrawn.
                            data.get(getAdapterPosition()).setOpened(fullContent.getVisibility() == View.VISIBLE);
                        }
                    }
                });

                // The three buttons set exclusive range flags on the item: week, month, or
                // neither, which means 24h. The colours are set at once here and again by the
                // rebind that notifyItemChanged starts.
                btn7.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        data.get(getAdapterPosition()).setUseWeekValues(true);
                        data.get(getAdapterPosition()).setUseMonthValues(false);

                        btn24.setBackgroundResource(R.drawable.round_btn_gray);
                        btn7.setBackgroundResource(R.drawable.round_btn_green);
                        btn30.setBackgroundResource(R.drawable.round_btn_gray);
                        notifyItemChanged(getAdapterPosition());
                    }
                });

                btn24.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        data.get(getAdapterPosition()).setUseWeekValues(false);
                        data.get(getAdapterPosition()).setUseMonthValues(false);

                        btn24.setBackgroundResource(R.drawable.round_btn_green);
                        btn7.setBackgroundResource(R.drawable.round_btn_gray);
                        btn30.setBackgroundResource(R.drawable.round_btn_gray);
                        notifyItemChanged(getAdapterPosition());
                    }
                });

                btn30.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        data.get(getAdapterPosition()).setUseWeekValues(false);
                        data.get(getAdapterPosition()).setUseMonthValues(true);

                        btn24.setBackgroundResource(R.drawable.round_btn_gray);
                        btn7.setBackgroundResource(R.drawable.round_btn_gray);
                        btn30.setBackgroundResource(R.drawable.round_btn_green);
                        notifyItemChanged(getAdapterPosition());
                    }
                });
            }

            /**
             * Shows the card at full width with the saved margin, or shrinks it to 0 by 0 with no
             * margins. The layout params are read from root each time, so changes made by the
             * other branch are overwritten.
             */
            public void showView(boolean isShow) {
                if (isShow) {
                    params = (LinearLayout.LayoutParams) root.getLayoutParams();
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    params.setMargins(margin, margin, margin, margin);
                } else {
                    params = (LinearLayout.LayoutParams) root.getLayoutParams();
                    params.height = 0;
                    params.width = 0;
                    params.setMargins(0, 0, 0, 0);
                }

                root.setLayoutParams(params);
            }
        }

        /**
         * Returns the text with everything before the first '.' drawn 1.5 times as large; for
         * example, "123.45" enlarges "123". The span ends at indexOf("."), so a non-empty text is
         * expected to contain a '.'. An empty text is returned without a span.
         */
        private Spannable getSizeSpan(String text) {
            Spannable spannable = new SpannableString(text);

            if (text.length() > 0) {
                float proportion = 1.5f;

                spannable.setSpan(new RelativeSizeSpan(proportion), 0, text.indexOf("."), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            return spannable;
        }

        /**
         * Sets every part of the view from the item on each bind, since holders are reused between
         * rows: range label and buttons, open state, texts, change, charts, loading overlay and
         * card size.
         */
        @Override
        public void onBindViewHolder(MyHolder holder, int position) {
            PricesItem item = data.get(position);

            if (item.isUseWeekValues()) {
                holder.tv2.setText(App.getAppContext().getString(R.string.last7));
                holder.btn24.setBackgroundResource(R.drawable.round_btn_gray);
                holder.btn7.setBackgroundResource(R.drawable.round_btn_green);
                holder.btn30.setBackgroundResource(R.drawable.round_btn_gray);
            } else if (item.isUseMonthValues()) {
                holder.tv2.setText(App.getAppContext().getString(R.string.lastMonth));
                holder.btn24.setBackgroundResource(R.drawable.round_btn_gray);
                holder.btn7.setBackgroundResource(R.drawable.round_btn_gray);
                holder.btn30.setBackgroundResource(R.drawable.round_btn_green);
            } else {
                holder.tv2.setText(App.getAppContext().getString(R.string.last24));
                holder.btn24.setBackgroundResource(R.drawable.round_btn_green);
                holder.btn7.setBackgroundResource(R.drawable.round_btn_gray);
                holder.btn30.setBackgroundResource(R.drawable.round_btn_gray);
            }

            if (item.isOpened()) {
                holder.ivArrow.setRotation(180);
                holder.fullContent.setVisibility(View.VISIBLE);
                holder.fullContent.setAlpha(1f);
                holder.briefContent.setVisibility(View.GONE);
            } else {
                holder.ivArrow.setRotation(0);
                holder.fullContent.setVisibility(View.GONE);
                holder.briefContent.setVisibility(View.VISIBLE);
                holder.fullContent.setAlpha(0f);
            }

            holder.tvName.setText(item.getName() + " (" + item.getCode().toUpperCase() + ")");
            // The small chart is given an empty LineData before the series is checked.
            holder.chart.setData(new LineData());
            holder.tvPrice.setText(getSizeSpan(item.getPrice()));
            holder.tvPrice2.setText(getSizeSpan(item.getPrice()));

            // The change shown is that of the series shown, in the chosen currency and range. The
            // item's stored change, which each currency's response overwrites, stands in only
            // while that series is still loading.
            List<Entry> shown = item.getPrices();
            double changed = shown.isEmpty() ? item.getChanged() : percentChange(shown);
            String newText = Utils.doubleToString(Double.valueOf(changed), 1, 2);

            holder.tvPercent.setText(changed > 0 ?
                    "+" + newText + "%" :
                    newText + "%");

            holder.tvPercent.setTextColor(changed > 0 ?
                    colorMore :
                    colorLess);

            // With no series yet, the loading overlay stays over the row and its click does
            // nothing.
            if (!item.getPrices().isEmpty()) {
                if (holder.chart.getData() != null &&
                        holder.chart.getData().getDataSetCount() > 0) {
                    LineDataSet set1 = (LineDataSet) holder.chart.getData().getDataSetByIndex(0);
                    set1.setLineWidth(1.5f);
                    set1.setDrawValues(false);
                    set1.setDrawFilled(false);
                    set1.setDrawCircles(false);
                    set1.setValues(item.getPrices());

                    holder.chart.getData().notifyDataChanged();
                    holder.chart.notifyDataSetChanged();
                    holder.chart.getLegend().setEnabled(false);
                    holder.chart.getAxisRight().setEnabled(false);
                    holder.chart.getAxisRight().setDrawAxisLine(false);
                    holder.chart.getAxisRight().setDrawGridLines(false);
                    holder.chart.getAxisLeft().setEnabled(false);
                    holder.chart.getAxisLeft().setDrawAxisLine(false);
                    holder.chart.getAxisLeft().setDrawGridLines(false);
                    holder.chart.getXAxis().setDrawAxisLine(false);
                    holder.chart.getXAxis().setDrawGridLines(false);
                    holder.chart.getXAxis().setDrawGridLines(false);

                    LineDataSet set2 = (LineDataSet) holder.chart2.getData().getDataSetByIndex(0);
                    set2.setLineWidth(1.5f);
                    set2.setDrawValues(false);
                    set2.setDrawFilled(false);
                    set2.setDrawCircles(false);
                    set2.setValues(item.getPrices());

                    holder.chart2.getData().notifyDataChanged();
                    holder.chart2.notifyDataSetChanged();
                    holder.chart2.getLegend().setEnabled(true);
                    holder.chart2.getAxisLeft().setEnabled(true);
                    holder.chart2.getAxisLeft().setDrawAxisLine(true);
                    holder.chart2.getAxisLeft().setDrawGridLines(true);
                    holder.chart2.getXAxis().setDrawAxisLine(true);
                    holder.chart2.getXAxis().setDrawGridLines(true);
                    holder.chart2.getXAxis().setDrawGridLines(true);

                    // Axis labels are built from the shown series' start time; the week and month
                    // ranges are labelled with dates, the 24h range with times.
                    DayAxisFormatter formatter = new DayAxisFormatter(item.getInitialTimeStamp(), item.isUseWeekValues() || item.isUseMonthValues());
                    holder.chart2.getXAxis().setValueFormatter(formatter);
                } else {
                    // Builds new data sets for both charts from the same series. The small chart
                    // stays bare, while the large one keeps its left axis and x-axis line.
                    LineDataSet set1 = new LineDataSet(item.getPrices(), "");
                    set1.setDrawValues(false);
                    set1.setDrawFilled(true);
                    set1.setDrawCircles(false);
                    set1.setLineWidth(1.5f);

                    ArrayList<ILineDataSet> dataSets = new ArrayList<>();
                    dataSets.add(set1);

                    LineData lineData = new LineData(dataSets);
                    holder.chart.setData(lineData);

                    holder.chart.getLegend().setEnabled(false);
                    holder.chart.getAxisRight().setEnabled(false);
                    holder.chart.getAxisRight().setDrawAxisLine(false);
                    holder.chart.getAxisRight().setDrawGridLines(false);
                    holder.chart.getAxisLeft().setEnabled(false);
                    holder.chart.getAxisLeft().setDrawAxisLine(false);
                    holder.chart.getAxisLeft().setDrawGridLines(false);
                    holder.chart.getXAxis().setDrawAxisLine(false);
                    holder.chart.getXAxis().setDrawGridLines(false);
                    holder.chart.getXAxis().setDrawGridLines(false);

                    LineDataSet set2 = new LineDataSet(item.getPrices(), "");
                    set2.setDrawValues(false);
                    set2.setDrawFilled(true);
                    set2.setDrawCircles(false);
                    set2.setLineWidth(1.5f);

                    ArrayList<ILineDataSet> dataSets2 = new ArrayList<>();
                    dataSets2.add(set2);

                    LineData lineData2 = new LineData(dataSets2);
                    holder.chart2.setData(lineData2);

                    holder.chart2.getLegend().setEnabled(false);
                    holder.chart2.getAxisLeft().setEnabled(true);
                    holder.chart2.getAxisLeft().setDrawAxisLine(false);
                    holder.chart2.getAxisLeft().setDrawGridLines(false);
                    holder.chart2.getXAxis().setDrawAxisLine(true);
                    holder.chart2.getXAxis().setDrawGridLines(false);
                    holder.chart2.getXAxis().setDrawGridLines(false);

                    DayAxisFormatter formatter = new DayAxisFormatter(item.getInitialTimeStamp(), item.isUseWeekValues() || item.isUseMonthValues());
                    holder.chart2.getXAxis().setValueFormatter(formatter);
                }

                // The series is in, so the overlay is removed and the row can be opened.
                holder.rlLoading.setVisibility(View.GONE);

                // The small chart animates only on the first bind that has data for this item; the
                // flag on the item keeps it from animating again on later rebinds.
                if (!item.isAnimated()) {
                    holder.chart.animateXY(750, 750);
                    data.get(position).setAnimated(true);
                }

                // The large chart animates over 750 ms on both axes on every bind that has data.
                holder.chart2.animateXY(750, 750);
            } else {
                holder.rlLoading.setVisibility(View.VISIBLE);
            }

            // With currency index 0 (BTC, the first menu entry), the btc row is shrunk to nothing.
            // Both branches are needed, because a reused holder may still be shrunk from an
            // earlier bind.
            if (item.getCurrentPrice() == 0 &&
                    item.getCode().equals("btc")) {

                holder.showView(false);
            } else {
                holder.showView(true);
            }
        }

        @Override
        public int getItemCount() {
            // Always the ten coins from initData, whether or not their series have loaded.
            return data.size();
        }
    }
}
