/*
 * A mining-reward calculator: the user types a hash rate, picks a unit and a target currency, and
 * a list of coins shows the expected hourly, daily and weekly rewards. Coin data comes from two
 * sources that write into one shared list. One is a one-shot rewards request run on an IO thread;
 * the other is a WebSocket feed of prices and definitions, opened in onResume and closed in
 * onPause. Once the first list entry has all its fields, iniRecycler attaches or refreshes the
 * adapter, and recalculateValue turns the input into hashes per hour and passes it with the coin
 * type to the reward calculation. Typed edits are debounced through a subject, menu picks
 * recalculate at once, and both choices and the last input are persisted through DBHelper.
 */
package com.valvomex.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvomex.app.App;
import com.valvomex.app.DBHelper;
import com.valvomex.app.Hosts;
import com.valvomex.app.R;
import com.valvomex.app.ServerApi;
import com.valvomex.app.adapters.PopupMailsAdapter;
import com.valvomex.app.adapters.WrapContentLinearLayoutManager;
import com.valvomex.app.models.RatesModel;
import com.valvomex.app.utils.Utils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

public class HashRateFragment extends BaseFragment {

    private LinearLayout llMenu1, llMenu2;
    private TextView tvCurRate, tvCuName;
    private RecyclerView recycler;
    private List<RatesModel> data;
    private static final String CHANNEL = "channel";
    private static final int CHANNEL_DEFS = 0;
    private static final int CHANNEL_PRICES = 1;
    private WebSocket socket;
    /**
     * Target-currency labels for the second menu; a label's index is the coin type stored by
     * setLastCoin2 and passed to the reward calculation, so the order matters.
     */
    private static final List<String> names = new ArrayList<String>() {{
        add("none".toUpperCase());
        add("btc".toUpperCase());
        add("usd".toUpperCase());
        add("eur".toUpperCase());
    }};
    /**
     * Unit labels for the first menu; the stored rate is an index 0 to 3 into this list, which is
     * later mapped to a power-of-ten exponent.
     */
    private static final List<String> rates = new ArrayList<String>() {{
        add("H/s");
        add("kH/s");
        add("MH/s");
        add("GH/s");
    }};

    private RatesAdapter adapter;

    private ImageView ivArrow, ivArrow1;

    private RelativeLayout menu;
    private ListView lvList;
    private EditText etHash;
    /**
     * A power-of-ten exponent applied to the typed rate, not a list index; onCreate replaces this
     * default.
     */
    private int selectedHashPower = 1;
    private int selectedCoinType = 0;
    private RelativeLayout rlLoading;
    /**
     * Emits once for every edit of etHash; only the signal matters, because the emitted value is
     * always 0.
     */
    private PublishSubject<Integer> hashChanged;
    /**
     * disposable holds the rewards request, calculationDisposable the latest recalculation, and
     * hashDisposable the debounced edit subscription.
     */
    private Disposable disposable, calculationDisposable, hashDisposable;
    /**
     * Installed on the overlay by show(): tapping outside the list closes it and resets both
     * arrows that show() rotated to 180.
     */
    private View.OnClickListener menuClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ivArrow.setRotation(0);
            ivArrow1.setRotation(0);
            menu.setVisibility(View.INVISIBLE);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list must be filled before anything else, because isDataLoaded reads entry 0 and
        // both data sources write into this same list.
        data = new ArrayList<>();
        hashChanged = PublishSubject.create();
        initData();
        selectedCoinType = DBHelper.getLastCoin2();
        selectedHashPower = DBHelper.getLastRate();
        int lastRate = DBHelper.getLastRate();
        // Maps the stored unit index to an exponent: 0 (H/s) gives 0, 1 (kH/s) gives 3, 2 (MH/s)
        // gives 6, and anything else gives 9. For example, index 2 makes the input count in units
        // of 10^6.
        if (lastRate == 0) selectedHashPower = 0;
        else if (lastRate == 1) selectedHashPower = 3;
        else if (lastRate == 2) selectedHashPower = 6;
        else selectedHashPower = 9;
        // Started here, before any view exists; onPause may dispose it, and onResume sends it
        // again if the data is still incomplete.
        getRewards();
    }

    private Observable<Integer> getHashSubject() {
        return hashChanged;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hash_rate, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        etHash = (EditText) view.findViewById(R.id.etHash);
        // Set before the TextWatcher below is attached, so restoring the saved input does not emit
        // on hashChanged.
        etHash.setText(DBHelper.getLastHash());
        rlLoading = (RelativeLayout) view.findViewById(R.id.rlLoading);
        llMenu1 = (LinearLayout) view.findViewById(R.id.llMenu1);
        llMenu2 = (LinearLayout) view.findViewById(R.id.llMenu2);
        tvCurRate = (TextView) view.findViewById(R.id.tvCurRate);
        tvCuName = (TextView) view.findViewById(R.id.tvCuName);
        ivArrow = (ImageView) view.findViewById(R.id.ivArrow);
        ivArrow1 = (ImageView) view.findViewById(R.id.ivArrow1);
        recycler = (RecyclerView) view.findViewById(R.id.recycler);
        recycler.setLayoutManager(new WrapContentLinearLayoutManager(getActivity()));
        recycler.setNestedScrollingEnabled(false);
        // selectedCoinType comes from onCreate and is used directly as an index into names.
        tvCuName.setText(names.get(selectedCoinType));
        llMenu1.setOnClickListener(v -> {
            ivArrow.setRotation(180);
            int[] startingPos = new int[2];
            tvCurRate.getLocationOnScreen(startingPos);
            // The label's screen coordinates let show() place the popup list next to it.
            show(startingPos, rates);
        });
        llMenu2.setOnClickListener(v -> {
            ivArrow1.setRotation(180);
            int[] startingPos = new int[2];
            tvCuName.getLocationOnScreen(startingPos);
            show(startingPos, names);
        });
        // Needs tvCurRate to be already bound, and must run before any menu click, since show()
        // uses the lvList found there.
        initMenu(view);
        etHash.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change is pushed into the subject; the debounce below decides when a
                // recalculation actually happens.
                hashChanged.onNext(0);
            }
        });
        // The debounce collapses bursts of typing: the reward is recalculated only after 350 ms
        // with no further edits. It lasts as long as this view and is disposed in onDestroyView.
        hashDisposable = getHashSubject()
                .debounce(350, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<Integer>() {
                    @Override
                    public void onNext(@NonNull Integer integer) {
                        recalculateValue();
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
        etHash.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Returning false leaves the editor's default handling of the action in place.
                    hideSoftKeyboard(v);
                }
                return false;
            }
        });
        // The loading overlay stays until iniRecycler hides it or the rewards request fails.
        showLoading(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        createSocket();
        // A rewards request disposed at pause before the list was complete is sent again.
        if (disposable != null && disposable.isDisposed() && !isDataLoaded()) getRewards();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The rewards request and the socket opened in onResume are closed here; the next resume
        // opens a new socket.
        if (disposable != null && !disposable.isDisposed()) disposable.dispose();
        if (socket != null) socket.close(1000, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the debounced subscription tied to this view's EditText, so recalculation stops
        // once the view is gone.
        if (hashDisposable != null && !hashDisposable.isDisposed()) hashDisposable.dispose();
    }

    private void initMenu(View v) {
        menu = (RelativeLayout) v.findViewById(R.id.menu);
        // The overlay has no close action until show() installs menuClick.
        menu.setOnClickListener(null);
        lvList = (ListView) menu.findViewById(R.id.lvList);
        lvList.setFocusable(false);
        ViewCompat.setElevation(lvList, 10);
        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ivArrow.setRotation(0);
                ivArrow1.setRotation(0);
                // One ListView serves both menus, so the label text decides which menu was open.
                String label = lvList.getAdapter().getItem(position).toString();
                if (isHashRate(label)) {
                    // The position is stored as the unit index, and onCreate later remaps it to an
                    // exponent; initMenu restores the label from it.
                    DBHelper.setLastRate(position);
                    if (position == 0) selectedHashPower = 0;
                    else if (position == 1) selectedHashPower = 3;
                    else if (position == 2) selectedHashPower = 6;
                    else selectedHashPower = 9;
                    tvCurRate.setText(label);
                } else {
                    DBHelper.setLastCoin2(position);
                    selectedCoinType = position;
                    tvCuName.setText(label);
                }
                // Menu picks recalculate immediately, unlike typed input, which goes through the
                // debounce.
                recalculateValue();
                menu.setVisibility(View.INVISIBLE);
            }
        });
        // The stored rate index is used directly as an index into rates.
        tvCurRate.setText(rates.get(DBHelper.getLastRate()));
        menu.setVisibility(View.INVISIBLE);
    }

    private boolean isHashRate(String label) {
        // Every unit label ends in "/s" and no currency label contains it.
        return label.contains("/s");
    }

    private void show(int[] startingPos, List<String> data) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lvList.getLayoutParams();
        // The list's left edge sits at the label's x position, and its top at the label's y
        // position plus 50 px minus 112 dp. For example, with a label at y=800 px and 112 dp = 336
        // px at 3x density, the top margin is 800+50-336 = 514 px.
        params.setMargins(startingPos[0], startingPos[1] + 50 - Utils.convertDpToPixel(112, getActivity()), 0, 0);
        // A fresh adapter on each opening swaps the list contents between units and currencies.
        PopupMailsAdapter adapter = new PopupMailsAdapter(data, getActivity());
        lvList.setAdapter(adapter);
        lvList.setLayoutParams(params);
        menu.setVisibility(View.VISIBLE);
        menu.setOnClickListener(menuClick);
    }

    private void createSocket() {
        // A new client and socket are built on each resume; onPause closes the previous socket
        // with code 1000.
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS).retryOnConnectionFailure(true)
                .build();
        Request request = new Request.Builder().url(Hosts.map("wss://rates-feed.example/")).build();
        WebSocketListener listener = new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                // Sends [1,"sub"] for the price channel and [0,"index"] for the definitions
                // channel.
                webSocket.send(subScribeToChannel(CHANNEL_PRICES, true));
                webSocket.send(subScribeToChannel(CHANNEL_DEFS, "index"));
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);
                try {
                    // Each message is expected to be a JSON array with the channel number at 0 and
                    // a payload object at 1. Other channel numbers are ignored, and unparseable
                    // text is logged and dropped.
                    JSONArray array = new JSONArray(text);
                    int channel = array.getInt(0);
                    if (channel == CHANNEL_PRICES) {
                        JSONObject object = array.getJSONObject(1);
                        // Parsing is posted to the main thread because the adapter and
                        // recalculateValue also read and write data there.
                        new Handler(Looper.getMainLooper()).post(() -> Utils.parsePrices(data, object));
                    } else if (channel == CHANNEL_DEFS) {
                        JSONObject object = array.getJSONObject(1);
                        new Handler(Looper.getMainLooper()).post(() -> Utils.parseDefs(data, object));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This callback runs on the OkHttp thread, so the list is filled and refreshed on
                // the main looper. Until the first entry is complete, each message only fills in
                // data.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (isDataLoaded())
                            iniRecycler();
                    }
                });

            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                super.onMessage(webSocket, bytes);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
            }
        };
        socket = client.newWebSocket(request, listener);
    }

    private void iniRecycler() {
        showLoading(false);
        // Drop the first "xmc" (the pool's "xmo") entry that is still missing its definitions
        int pos = -1;
        // The loop stops at the first match, so at most one entry is removed per call; initData
        // adds a single "xmc" entry, so later calls find nothing to remove.
        for (int i = 0; i < data.size(); i++) {
            RatesModel ratesModel = data.get(i);
            if (ratesModel.getCode().equals("xmc") && (ratesModel.getDifficulty() == null ||
                    ratesModel.getFee() == null || ratesModel.getPrecision() == null || ratesModel.getReward() == null)) {
                pos = i;
                break;
            }
        }
        if (pos != -1) data.remove(pos);
        // The adapter is created only once and shares this same list reference, so later parses
        // and the removal show up through notifyDataSetChanged.
        if (adapter == null) {
            adapter = new RatesAdapter(data, App.getAppContext());
            recycler.setAdapter(adapter);
            // Both branches recalculate, so the rewards reflect each newly arrived price or
            // definition.
            recalculateValue();
        } else {
            adapter.notifyDataSetChanged();
            recalculateValue();
        }
    }

    /**
     * For example, (1, true) returns [1,"sub"], and (1, false) returns [1,"unsub"].
     */
    private String subScribeToChannel(int channel, boolean subscribe) {
        JSONArray arr = new JSONArray();
        try {
            arr.put(channel);
            arr.put(subscribe ? "sub" : "unsub");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arr.toString();
    }

    /**
     * Passes the action string through unchanged; for example, (0, "index") returns [0,"index"].
     */
    private String subScribeToChannel(int channel, String action) {
        JSONArray arr = new JSONArray();
        try {
            arr.put(channel);
            arr.put(action);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arr.toString();
    }

    /**
     * The order matters: entry 0 is the one isDataLoaded checks, and its code "xmr" is the one
     * that gets the star.
     */
    private void initData() {
        data.add(new RatesModel("Monero", "xmr"));
        data.add(new RatesModel("Monero classic", "xmc"));
        data.add(new RatesModel("Bytecoin", "bcn"));
        data.add(new RatesModel("FantomCoin", "fcn"));
        data.add(new RatesModel("DigitalNote", "xdn"));
        data.add(new RatesModel("Aeon coin", "aeon"));
        data.add(new RatesModel("Ethereum", "eth"));
        data.add(new RatesModel("Ethereum Classic", "etc"));
        data.add(new RatesModel("Litecoin", "ltc"));
    }

    private boolean isDataLoaded() {
        // Only the first entry is checked, so other entries may still have null fields, which the
        // adapter shows as 0.
        RatesModel ratesModel = data.get(0);
        if (ratesModel.getPrice() != null &&
                ratesModel.getPrecision() != null && ratesModel.getFee() != null &&
                ratesModel.getDifficulty() != null && ratesModel.getReward() != null) return true;
        return false;
    }

    /**
     * Binds each entry of the shared list to a row holding the name with its upper-cased code,
     * three reward amounts and a star shown only for "xmr".
     */
    class RatesAdapter extends RecyclerView.Adapter<RatesAdapter.MyHolder> {
        private List<RatesModel> data;
        private LayoutInflater inflater;

        public RatesAdapter(List<RatesModel> data, Context context) {
            this.data = data;
            if (context != null) {
                inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyHolder(inflater.inflate(R.layout.item_hash_rate, parent, false));
        }

        @Override
        public void onBindViewHolder(MyHolder holder, int position) {
            RatesModel ratesModel = data.get(position);
            try {
                // Null reward values are shown as 0 rather than left blank.
                Double hourReward = ratesModel.getHour() == null ? 0.0 : ratesModel.getHour().doubleValue();
                Double dayReward = ratesModel.getHours() == null ? 0.0 : ratesModel.getHours().doubleValue();
                Double weekReward = ratesModel.getWeek() == null ? 0.0 : ratesModel.getWeek().doubleValue();

                if (ratesModel.getCode().equals("mcn") && selectedCoinType != 0) {
                    holder.tv1.setText("N/A");
                    holder.tv2.setText("N/A");
                    holder.tv3.setText("N/A");
                } else {
                    // tv1 shows the hourly value, tv2 the value from getHours (the day column) and
                    // tv3 the weekly value.
                    holder.tv1.setText(getSizeSpan(Utils.doubleToString(hourReward)));
                    holder.tv2.setText(getSizeSpan(Utils.doubleToString(dayReward)));
                    holder.tv3.setText(getSizeSpan(Utils.doubleToString(weekReward)));
                }
                holder.tvName.setText(ratesModel.getName() + " (" + ratesModel.getCode().toUpperCase() + ")");

                if (ratesModel.getCode().equals("xmr")) {
                    // Visibility is set in both branches because holders are reused across rows.
                    holder.star.setVisibility(View.VISIBLE);
                } else {
                    holder.star.setVisibility(View.GONE);
                }
            } catch (Exception ignored) {
            }
        }

        private Spannable getSizeSpan(String text) {
            Spannable wordToSpan = new SpannableString(text);
            // Enlarges the part before the first '.' by 1.5x; for "12.3456", only "12" is
            // enlarged. An empty string is returned with no span.
            if (text.length() > 0)
                wordToSpan.setSpan(new RelativeSizeSpan(1.5f), 0, text.indexOf("."), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return wordToSpan;
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        class MyHolder extends RecyclerView.ViewHolder {
            TextView tv1, tv2, tv3, tvName;
            ImageView star;

            public MyHolder(View itemView) {
                super(itemView);
                tv1 = (TextView) itemView.findViewById(R.id.tv1);
                tv2 = (TextView) itemView.findViewById(R.id.tv2);
                tv3 = (TextView) itemView.findViewById(R.id.tv3);
                tvName = (TextView) itemView.findViewById(R.id.tvName);
                star = (ImageView) itemView.findViewById(R.id.star);
            }
        }
    }

    private void getRewards() {
        // ServerApi.getRewards runs on the IO scheduler, and its result is parsed into data on the
        // main thread.
        disposable = Observable.fromCallable(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                return ServerApi.getRewards();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<JSONObject>() {
                    @Override
                    public void onNext(@NonNull JSONObject jsonObject) {
                        Utils.parseRewards(data, jsonObject);
                        // The rewards alone may not complete the first entry; in that case, a
                        // later socket message triggers iniRecycler instead.
                        if (isDataLoaded()) {
                            iniRecycler();
                        }

                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        e.printStackTrace();
                        // On failure, the spinner is hidden even if the list was never shown.
                        showLoading(false);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void recalculateValue() {
        // Any pending calculation is disposed first, so only the latest input updates the list.
        if (calculationDisposable != null && !calculationDisposable.isDisposed())
            calculationDisposable.dispose();
        // The calculation reads the input and writes into the shared data list on the main thread.
        // The adapter is only notified afterwards.
        calculationDisposable = Observable.fromCallable(() -> {
            try {
                String toParse;
                if (etHash.getText().toString().isEmpty())
                    toParse = "0";
                else toParse = etHash.getText().toString();
                // Saved on every recalculation, including "0" when the field is empty.
                DBHelper.setLastHash(toParse);
                // For example, "2.5" with MH/s gives 2.5 × 3600 × 10^6 = 9.0e9 hashes per hour.
                // Non-numeric text makes Double.valueOf throw; the catch below then skips
                // calculateReward, yet the callable still returns 1 and the adapter is notified.
                double hashToParse = (Double.valueOf(toParse) * 3600) * Math.pow(10, selectedHashPower);
                Utils.calculateReward(hashToParse, data, selectedCoinType);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 1;
        }).subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<Integer>() {
                    @Override
                    public void onNext(@NonNull Integer o) {
                        // Before the first full load there is no adapter, but the calculation has
                        // still written into data, which the adapter later uses.
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        showLoading(false);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void showLoading(boolean isLoading) {
        rlLoading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }
}
