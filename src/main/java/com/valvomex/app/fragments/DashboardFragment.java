/*
 * Shows the user's mining dashboard: a drag-reorderable list of currencies with balances, share
 * counts and worker rates, a header total in BTC, USD or EUR, and an indicator that pulses while
 * any worker runs. onStart opens a socket.io connection, and each connect event authenticates with
 * the stored token. After a good auth reply, the balance and stats channels are zipped into
 * snapshots. Once a snapshot is non-empty, they are instead recombined with a price feed, next to
 * a separate workers channel. Every result goes through one serialized subject whose main-thread
 * observer merges it into the adapter rows, recomputes the header total and folds in
 * cloud-contract hash rates fetched over HTTP. onStop disposes the subscriptions and tears the
 * socket down.
 */
package com.valvomex.app.fragments;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.valvomex.app.DBHelper;
import com.valvomex.app.Hosts;
import com.valvomex.app.R;
import com.valvomex.app.ServerApi;
import com.valvomex.app.activities.BaseActivity;
import com.valvomex.app.activities.HistoryActivity;
import com.valvomex.app.adapters.DragnDropAdapter;
import com.valvomex.app.adapters.PopupMailsAdapter;
import com.valvomex.app.models.BoardCurrencies;
import com.valvomex.app.models.BoardCurrencyItem;
import com.valvomex.app.models.CloudContract;
import com.valvomex.app.models.ContractsResponse;
import com.valvomex.app.models.CurrencyHashRate;
import com.valvomex.app.models.TooltipResult;
import com.valvomex.app.utils.RxUtils;
import com.valvomex.app.utils.Utils;
import com.valvomex.app.views.EasyDialog;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;
import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class DashboardFragment extends BaseFragment {

    private final static String SOCKET_URL = Hosts.map("https://valvomex.com/sioweb");
    /**
     * Event emitted with the encrypted token; its acknowledgement decides between logout and
     * starting the data streams in initialEvents.
     */
    private final static String A_AUTH = "auth";
    /**
     * Stats channel behind statsObs; each message is parsed into the list of board rows.
     */
    private final static String A_WORKING_STATUSES = "channel:mining.stats.changes";
    private final static String A_USER_BALANCE = "channel:user.balance";
    private final static String A_USER_PROFILE = "channel:user.profile";
    /**
     * Workers channel; subscribeEvents also emits "subscribe" on this name before consuming its
     * stream.
     */
    private final static String A_WORKERS_STATUSES = "workers.statuses";
    private final static String A_PRICES = "cc.prices";

    /**
     * Carries two kinds of value to one main-thread observer: an ArrayList of CurrencyHashRate
     * from the workers stream, or a BoardCurrencies snapshot from the combined balance/stats
     * streams. It is serialized because producers call onNext from computation threads.
     */
    private Subject<Object> event;

    //flag if event is subscribed or not
    private boolean eventsSubscribed = false;

    /**
     * Collects every Rx subscription so onStop can dispose them together; onStart replaces it with
     * a fresh container.
     */
    private CompositeDisposable subscription;


    private RecyclerView mRecyclerView;
    private LinearLayoutManager layoutManager;

    private ImageView ivArrow;
    private PopupWindow balanceTypePopup;
    private PopupMenu menu;

    private RelativeLayout rlLoading;


    private Socket socket;
    private DragnDropAdapter adapter;

    /**
     * Wraps the adapter so rows can be reordered; a drag starts only on long press, not on move.
     */
    private RecyclerViewDragDropManager dragMgr;

    private View icWorkingActive;
    private TextView tvCuName;
    private TextView tvCurBalance;
    private TextView tvCurBalance1;

    /**
     * Pulses the working indicator's alpha between 0.3 and 1 over 1200 ms, reversing without end,
     * while at least one worker or contract reports activity.
     */
    private ValueAnimator animatorWorking;

    private Gson gson;
    private EasyDialog tooltip;

    /**
     * Screen height in pixels, compared against the tooltip's bottom edge to pick its gravity.
     */
    private int height = 0;

    /**
     * Header unit: 0 BTC, 1 USD, 2 EUR, the same order as the rows of the popup built in initMenu;
     * any other value falls back to BTC.
     */
    private int balanceType = 0;

    private int colorWorking, colorNotWorking;

    /**
     * Becomes true once a zipped balance message longer than 3 characters arrives; until then the
     * options menu shows a wait toast instead of opening the history screen.
     */
    private boolean balanceLoaded = false;

    /**
     * Sum of every row's BTC balance; the USD and EUR totals are this value times btcToUsd or
     * btcToEur, which come from the "btc" row.
     */
    private BigDecimal acFullBalance;
    private BigDecimal btcToUsd;
    private BigDecimal btcToEur;
    /**
     * Socket streams kept as fields because initialEvents creates them and subscribeEvents
     * combines them again later; pricesObs is a PublishSubject fed only by the 5-second timer.
     */
    private Observable<String> balanceObs;
    private Observable<String> statsObs;
    private Observable<String> workersObs;
    private Observable<String> pricesObs;

    /**
     * Profile flags filled by the profile stream and passed on to HistoryActivity.
     */
    private boolean totp = false;
    private boolean emailVerif = false;
    private boolean verified = false;

    /**
     * Active, earning cloud contracts; while null, checkCloudContracts adds nothing.
     */
    private ContractsResponse cloudContracts = null;
    /**
     * JSON text of the last price response; stays empty until getCCPrices succeeds, and the timer
     * emits nothing while it is empty.
     */
    private String pricesString = "";

    /**
     * Minimum amount shown in a currency's tooltip, keyed by the internal code compared with
     * equals; codes such as "mro" are turned into tickers by replaceNameCodes only for display.
     */
    public final static List<MyCurrencyTooltip> minUnconfB = new ArrayList<MyCurrencyTooltip>() {{
        add(new MyCurrencyTooltip("bcn", "20"));
        add(new MyCurrencyTooltip("mro", "0.005"));
        add(new MyCurrencyTooltip("xmo", "0.005"));
        add(new MyCurrencyTooltip("fcn", "1"));
        add(new MyCurrencyTooltip("duck", "1"));
        add(new MyCurrencyTooltip("aeon", "0.005"));
        add(new MyCurrencyTooltip("ltc", "0.0001"));
        add(new MyCurrencyTooltip("btc", "0.0001"));
        add(new MyCurrencyTooltip("btg", "0.001"));
        add(new MyCurrencyTooltip("eth", "0.000001"));
        add(new MyCurrencyTooltip("etc", "0.000001"));
        add(new MyCurrencyTooltip("zec", "0.001"));
    }};

    /**
     * Pairs a currency code with its minimum, kept as a decimal string and inserted verbatim into
     * the tooltip text.
     */
    public static class MyCurrencyTooltip {
        public String name;
        public String min;

        public MyCurrencyTooltip(String name, String min) {
            this.name = name;
            this.min = min;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        balanceType = DBHelper.getBalanceType();
        acFullBalance = new BigDecimal(0);
        btcToUsd = new BigDecimal(0);
        btcToEur = new BigDecimal(0);
        gson = new Gson();
        animatorWorking = ValueAnimator.ofFloat(0.3f, 1f);
        animatorWorking.setDuration(1200);
        animatorWorking.setRepeatCount(ValueAnimator.INFINITE);
        animatorWorking.setRepeatMode(ValueAnimator.REVERSE);
        // Writes straight to icWorkingActive, so the animation may only start after the view is
        // found in onViewCreated.
        animatorWorking.addUpdateListener(animation ->
                icWorkingActive.setAlpha((Float) animation.getAnimatedValue())
        );


        subscription = new CompositeDisposable();
        event = PublishSubject.<Object>create().toSerialized();

        subscription.add(event
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<Object>() {
                    @Override
                    public void onNext(@NonNull Object o) {
                        Log.d("MIINE", "event on next");
                        // Events that arrive while the fragment is detached are dropped, so none
                        // of them touches views or resources.
                        if (isAdded()) {
                            // Locks the adapter, and below its data list, for the whole merge so
                            // rows do not change between lookup and update.
                            synchronized (adapter) {
                                if (o instanceof ArrayList) {
                                    List<CurrencyHashRate> list = (ArrayList<CurrencyHashRate>) o;
                                    processCloudContracts(list);
                                } else if (o instanceof BoardCurrencies) {
                                    synchronized (adapter.getData()) {
                                        BoardCurrencies newList = (BoardCurrencies) o;
                                        // With rows already shown, the incoming values are copied
                                        // into the existing objects by name. This keeps the user's
                                        // dragged order. Incoming currencies with no matching row
                                        // are not added in this branch.
                                        if (!adapter.getData().isEmpty()) {
                                            List<BoardCurrencyItem> items = newList.getList();
                                            List<BoardCurrencyItem> oldList = adapter.getData();
                                            //update items already in list
                                            for (BoardCurrencyItem item : items) {
                                                //find this item position
                                                int posExist = Utils.getCurrencyPosition(oldList, item.getName());
                                                if (posExist != -1) {//this item already in list
                                                    oldList.get(posExist).setAccountBalance(item.getAccountBalance());
                                                    // A share count of -1 in the update leaves the
                                                    // stored count unchanged; any other value overwrites
                                                    // it.
                                                    if (item.getShares().getBadShares() != -1) {
                                                        oldList.get(posExist).getShares().setBadShares(item.getShares().getBadShares());
                                                    }
                                                    if (item.getShares().getGoodShares() != -1) {
                                                        oldList.get(posExist).getShares().setGoodShares(item.getShares().getGoodShares());
                                                    }
                                                    oldList.get(posExist).setTotalEarned(item.getTotalEarned());
                                                    oldList.get(posExist).setBalanceB(item.getBalanceB());
                                                    oldList.get(posExist).setBtcToUsd(item.getBtcToUsd());
                                                    oldList.get(posExist).setBtcToEur(item.getBtcToEur());
                                                    oldList.get(posExist).setUnconfBalance(item.getUnconfBalance());
                                                }
                                            }
                                            // Total recomputed over the merged rows, e.g. rows of
                                            // 0.5 and 0.25 BTC give 0.75.
                                            BigDecimal full = new BigDecimal(0);
                                            for (BoardCurrencyItem i : oldList) {
                                                full = full.add(i.getBalanceB());
                                            }
                                            Log.d("MIINE", "oldlist size - " + oldList.size());
                                            Log.d("MIINE", "balance full btc - " + full.toString());
                                            acFullBalance = full;
                                            // In this branch the total has already been summed
                                            // from the old rows, so removing "usd" here only
                                            // affects the btc lookup that follows.
                                            int pUsd = Utils.getCurrencyPosition(newList.getList(), "usd");
                                            if (pUsd != -1) {
                                                newList.getList().remove(pUsd);
                                            }
                                            // Without a "btc" row the conversion rates keep their
                                            // previous values.
                                            int pBtc = Utils.getCurrencyPosition(newList.getList(), "btc");
                                            if (pBtc != -1) {
                                                btcToUsd = newList.getList().get(pBtc).getBtcToUsd();
                                                btcToEur = newList.getList().get(pBtc).getBtcToEur();
                                            }
                                            // Redraws the header with the new total in the
                                            // currently chosen unit.
                                            changeBalanceType(balanceType);
                                            adapter.changeData(oldList);
                                        } else {
                                            //list empty yet, balance from array
                                            // This step and the btc one mirror the branch above. On
                                            // the first fill the list itself becomes the adapter
                                            // data, so the "usd" removal matters here, and comes
                                            // before the sum, which thus leaves it out too.
                                            int pUsd = Utils.getCurrencyPosition(newList.getList(), "usd");
                                            if (pUsd != -1) {
                                                newList.getList().remove(pUsd);
                                            }
                                            BigDecimal full = new BigDecimal(0);
                                            for (BoardCurrencyItem i : newList.getList()) {
                                                full = full.add(i.getBalanceB());
                                            }
                                            Log.d("MIINE", "newlist size - " + newList.getList().size());
                                            Log.d("MIINE", "balance full btc - " + full.toString());
                                            acFullBalance = full;
                                            int pBtc = Utils.getCurrencyPosition(newList.getList(), "btc");
                                            if (pBtc != -1) {
                                                btcToUsd = newList.getList().get(pBtc).getBtcToUsd();
                                                btcToEur = newList.getList().get(pBtc).getBtcToEur();
                                            }
                                            changeBalanceType(balanceType);
                                            adapter.changeData(newList.getList());
                                        }

                                    }
                                    // Re-runs hash-rate processing with an empty list, so the
                                    // working indicator and any contract-only rates are refreshed
                                    // after every snapshot.
                                    processCloudContracts(new ArrayList<>());
                                }
                            }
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
     * Merges worker hash rates into the rows and sets the working indicator. needCheck is true
     * only when every row's rate is 0, or when there are no rows. Only then may contracts with no
     * matching entry add one of their own. Example: an incoming "eth" entry with 2 workers plus
     * one eth contract becomes 3 workers, and its hashrate grows by the contract's hps.
     */
    private void processCloudContracts(List<CurrencyHashRate> hashRates) {
        List<BoardCurrencyItem> oldList = adapter.getData();

        boolean needCheck = true;
        for (BoardCurrencyItem i : oldList) {
            if (i.getRate().getHashrate() != 0) {
                needCheck = false;
                break;
            }
        }
        checkCloudContracts(hashRates, needCheck);
        boolean isWork = false;
        for (CurrencyHashRate item : hashRates) {
            //find this item
            int posExist = Utils.getRatePos(oldList, item.getName());
            if (posExist != -1) {//this item already in list
                // A zero worker count is stored as -1 on the row; any positive count marks the
                // dashboard as working.
                if (item.getWorkersCount() == 0) {
                    item.setWorkersCount(-1);
                } else {
                    isWork = true;
                }
                oldList.get(posExist).setRate(item);
            }
        }
        // Rows the list leaves out, as an empty list leaves out all, keep their rates and count too.
        for (BoardCurrencyItem i : oldList) {
            if (i.getRate().getWorkersCount() > 0) isWork = true;
        }
        // The colour is applied on every call, so the indicator's colour always matches the latest
        // state.
        icWorkingActive.setBackgroundColor(isWork ? colorWorking : colorNotWorking);
        if (isWork) {
            startAnimWorking();
        } else {
            stopAnimWorking();
        }
        // Pushes the same row objects back to the adapter so it redraws them.
        adapter.changeData(oldList);
    }


    /**
     * Folds each contract into the hash-rate list, which is modified in place so the caller sees
     * the changes. Contract codes are lowercased and renamed to internal codes (xmr to mro, xdn to
     * duck, xmc to xmo), the reverse of replaceNameCodes. A matching entry gains one worker, so a
     * count of 0 or -1 becomes 1 and a count of 2 becomes 3, and gains the contract's hps. An
     * unmatched contract adds an entry with 1 worker only when shouldWork is true.
     */
    private void checkCloudContracts(List<CurrencyHashRate> hashRates, boolean shouldWork) {
        if (cloudContracts != null) {
            for (CloudContract contract : cloudContracts.getData()) {
                String coinCode = contract.getCc().toLowerCase().replace("xmr", "mro")
                        .replace("xdn", "duck").replace("xmc", "xmo");
                int hrPos = Utils.getHashRatePos(hashRates, coinCode);
                if (hrPos != -1) {
                    int workers = 1;
                    if (hashRates.get(hrPos).getWorkersCount() > 0) {
                        workers += hashRates.get(hrPos).getWorkersCount();
                    }
                    hashRates.get(hrPos).setWorkersCount(workers);
                    hashRates.get(hrPos).setHashrate(hashRates.get(hrPos).getHashrate() + contract.getHps());
                } else {//add fake if needed
                    if (shouldWork) {
                        CurrencyHashRate fake = new CurrencyHashRate(coinCode);
                        fake.setWorkersCount(1);
                        fake.setHashrate(contract.getHps());
                        hashRates.add(fake);
                    }
                }
            }
        }
    }

    private void startAnimWorking() {
        // Starting an animator that is already running restarts it from 0.3.
        animatorWorking.start();
    }

    private void stopAnimWorking() {
        animatorWorking.cancel();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_board, menu);
    }

    private void showLoading(boolean isShow) {
        rlLoading.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    private void initSocket() {
        // The socket is built lazily, so onStart reuses an existing one and only reconnects it
        // when needed.
        if (socket == null) {
            createSocket();
        }
        if (!socket.connected()) {
            Log.d("MIINE", "try connect");
            socket.connect();
        }
    }

    private void destroySocket() {
        // Disconnected also while it is still connecting or retrying, which stops its reconnects.
        if (socket != null) {
            socket.disconnect();
        }
        // Cleared so the next onStart builds a new socket.
        socket = null;
    }

    private void createSocket() {
        // Builds a socket with its own connection (forceNew), port 443, the fixed path, up to 1000
        // reconnection attempts and a transport preference list. Each "connect" event, including
        // after a reconnect, calls authUser, so the user is authenticated again on every
        // connection. Exceptions while building are only printed.
        try {
            IO.Options options = new IO.Options();
            options.port = 443;
            options.forceNew = true;
            options.path = "/sioweb";
            options.reconnectionAttempts = 1000;
            options.transports = new String[]{
                    "websocket",
                    "htmlfile",
                    "xhr-polling",
                    "jsonp-polling"
            };
            socket = IO.socket(SOCKET_URL, options);
            socket.on("connect", args -> {
                authUser();
            }).on("connect_error", new Emitter.Listener() {
                @Override
                public void call(Object... objects) {

                }
            }).on("error", args -> {

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up in onViewCreated, not here.
        return inflater.inflate(R.layout.fragment_dashboard, container, false);
    }


    /**
     * Scales by densityDpi / 160 and truncates, e.g. 70 dp at 480 dpi gives 70 × 3 = 210 px.
     */
    public static int convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return (int) (dp * (metrics.densityDpi / 160f));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Stored once; the tooltip layout listener compares anchor positions with it.
        height = size.y;

        tvCuName = (TextView) view.findViewById(R.id.tvCuName);
        // ivArrow is found before initMenu because the popup's dismiss listener rotates it.
        ivArrow = (ImageView) view.findViewById(R.id.ivArrow);

        initMenu();

        icWorkingActive = view.findViewById(R.id.icWorkingActive);
        tvCurBalance = (TextView) view.findViewById(R.id.tvCurBalance);
        tvCurBalance1 = (TextView) view.findViewById(R.id.tvCurBalance1);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        rlLoading = (RelativeLayout) view.findViewById(R.id.rlLoading);

        dragMgr = new RecyclerViewDragDropManager();
        dragMgr.setInitiateOnMove(false);
        dragMgr.setInitiateOnLongPress(true);
        // The shadow drawable is cast to NinePatchDrawable, so the resource must be a nine-patch.
        dragMgr.setDraggingItemShadowDrawable(
                (NinePatchDrawable) ContextCompat.getDrawable(getContext(), R.drawable.material_shadow_z3));
        mRecyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(getActivity()));
        dragMgr.attachRecyclerView(mRecyclerView);

        // Rows cached by DBHelper are shown at once; the loading overlay appears only when the
        // cache is empty and is hidden once the first non-empty snapshot arrives.
        List<BoardCurrencyItem> items = DBHelper.getDashboard();
        if (items.isEmpty()) {
            showLoading(true);
        } else {
            showLoading(false);
        }
        adapter = new DragnDropAdapter(items, getActivity());
        // The RecyclerView receives the drag manager's wrapped adapter, not the raw one.
        mRecyclerView.setAdapter(dragMgr.createWrappedAdapter(adapter));
        ViewCompat.setElevation(view.findViewById(R.id.llHeader), 10);
        // Elevation 11 puts the loading overlay above the header's 10.
        ViewCompat.setElevation(rlLoading, 11);

        colorWorking = ContextCompat.getColor(getContext(), R.color.colorWorking);
        colorNotWorking = ContextCompat.getColor(getContext(), R.color.colorNotWorking);

        // Each tooltip click builds a bubble next to the tapped view. The literal markers "%1$"
        // and "%2$" in the string resource are replaced with the minimum and the uppercased
        // ticker. For a currency missing from minUnconfB, the layout's own text stays.
        adapter.getTooltipClick().observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<TooltipResult>() {
                    @Override
                    public void accept(@NonNull TooltipResult click) throws Exception {
                        View customView = LayoutInflater.from(getContext()).inflate(R.layout.item_tooltip, null);
                        TextView tvText = (TextView) customView.findViewById(R.id.tvText);
                        MyCurrencyTooltip currencyTooltip = getTooltipTextPos(click.name);
                        if (currencyTooltip != null) {
                            String text = getString(R.string.tooltipString).replace("%1$", currencyTooltip.min)
                                    .replace("%2$", replaceNameCodes(currencyTooltip.name).toUpperCase());
                            tvText.setText(getBoldTooltip(text));
                        }
                        tooltip = new EasyDialog(getActivity())
                                .setLayout(customView)
                                .setLocationByAttachedView(click.view)
                                .setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorWhite))
                                .setMatchParent(false)
                                .show();
                        // After layout the real tooltip height is known. toolSup = height +
                        // padding + 50 px; if the anchor's top plus toolSup passes the screen
                        // height, gravity 0 is used, otherwise 1. Example: anchor at y 1700,
                        // tooltip 300 px, padding 72 px gives 1700 + 422 = 2122, which exceeds
                        // 1920, so gravity 0.
                        customView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                int[] location = new int[2];
                                click.view.getLocationOnScreen(location);
                                int sumPadding = (int) Utils.dipToPixels(getContext(), 24f);
                                int toolSup = customView.getHeight() + sumPadding + 50;
                                if ((location[1] + toolSup) > height) {
                                    tooltip.setGravity(0);
                                } else {
                                    if ((location[1] - toolSup) < 0) {
                                        tooltip.setGravity(1);
                                    }else {
                                        tooltip.setGravity(1);
                                    }
                                }
                            }
                        });

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                    }
                });

        // Opening the popup flips the arrow; the popup's dismiss listener turns it back.
        ivArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ivArrow.setRotation(180);
                balanceTypePopup.showAsDropDown(ivArrow);
            }
        });

        // Tapping the unit label opens the same popup as the arrow.
        tvCuName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ivArrow.setRotation(180);
                balanceTypePopup.showAsDropDown(ivArrow);
            }
        });

        // Contracts and prices are fetched over HTTP here, independently of the socket.
        getContracts();
        getCCPrices();

    }

    private String replaceNameCodes(String code) {
        // Maps internal codes to display tickers, e.g. "mro" to "xmr", "duck" to "xdn", "xmo" to
        // "xmc".
        return code.replace("mro", "xmr").replace("duck", "xdn").replace("xmo", "xmc");
    }

    private SpannableString getBoldTooltip(String text) {
        // Bolds the text up to the first newline; text without a newline is bolded in full.
        String[] splited = text.split("\\n");
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, splited[0].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Linear search by exact code; returns null when no minimum is listed.
     */
    private MyCurrencyTooltip getTooltipTextPos(String name) {
        for (MyCurrencyTooltip currencyTooltip : minUnconfB) {
            if (currencyTooltip.name.equals(name)) {
                return currencyTooltip;
            }
        }
        return null;
    }

    private void authUser() {
        // Does nothing unless the socket is connected. The acknowledgement arrives off the main
        // thread, so the logout is posted through runFromMainThread. A null first argument, or
        // JSON with an "error" key, logs the user out. Any other JSON starts the streams, and a
        // parse failure is only printed. The two extra listeners added on every call only log.
        if (socket != null && socket.connected()) {
            socket.emit(A_AUTH, DBHelper.getTokenEnc(), new Ack() {
                @Override
                public void call(Object... objects) {
                    Log.d("MIINE", "auth");
                    if (objects[0] == null) {//bad token
                        runFromMainThread(new Runnable() {
                            @Override
                            public void run() {
                                ((BaseActivity) getActivity()).logout();
                            }
                        });
                        return;
                    }
                    try {
                        JSONObject jObj = new JSONObject(objects[0].toString());
                        if (jObj.has("error")) {//bad token
                            runFromMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((BaseActivity) getActivity()).logout();
                                }
                            });
                        } else {//ok
                            initialEvents();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Log.d("MIINE", "connected");
                }
            }).on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Log.d("MIINE", "err conn");
                }
            });
        }
    }

    /**
     * Starts the first phase. balanceObs and statsObs are zipped one-to-one into snapshots. The
     * first snapshot with rows makes this zip dispose itself and hands over to subscribeEvents.
     * Empty snapshots keep the zip and the loading state. The profile stream is subscribed
     * alongside and runs for the whole session.
     */
    private void initialEvents() {
        balanceObs = RxUtils.getDashboardObs(socket, A_USER_BALANCE, true);
        statsObs = RxUtils.getDashboardObs(socket, A_WORKING_STATUSES, true);
        workersObs = RxUtils.getDashboardObs(socket, A_WORKERS_STATUSES, false);
        pricesObs = PublishSubject.create();

        // combined all data here and emit to main event observer
        subscription.add(Observable.zip(
                balanceObs.observeOn(Schedulers.computation()),
                statsObs.observeOn(Schedulers.computation()),
                (balance, stats) -> {
                    // Balance text of 3 characters or fewer does not count as loaded.
                    if (balance.length() > 3) {
                        balanceLoaded = true;
                    }
                    BoardCurrencies newList = Utils.objToJsonArray(stats, gson);
                    Utils.parseBalanceString(balance, newList);
                    for (BoardCurrencyItem i : newList.getList()) {
                        // Each row's rate takes the row's name, so hash-rate updates can later be
                        // matched to it by name.
                        i.getRate().setName(i.getName());
                    }
                    return newList;
                }).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver<BoardCurrencies>() {
                    @Override
                    public void onNext(@NonNull BoardCurrencies currencies) {
                        Log.d("MIINE", "combine on next");
                        event.onNext(currencies);

                        if (!currencies.getList().isEmpty()) {
                            // Stops this zip so later updates come only from the combineLatest in
                            // subscribeEvents, and clears the loading overlay.
                            dispose();
                            subscribeEvents();
                            showLoading(false);
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        e.printStackTrace();
                        showLoading(false);
                    }

                    @Override
                    public void onComplete() {
                    }
                }));

        // The TOTP flag is true unless the profile's totp state is "disabled". A missing field or
        // bad JSON yields false after updating whichever of verified and emailVerif were already
        // read.
        subscription.add(RxUtils.getDashboardObs(socket, A_USER_PROFILE, false)
                .subscribeOn(Schedulers.io())
                .map(new Function<String, Boolean>() {
                    @Override
                    public Boolean apply(@NonNull String json) throws Exception {
                        try {
                            JSONObject profile = new JSONObject(json);
                            JSONObject totpInfo = profile.getJSONObject("totp");
                            verified = profile.getBoolean("verified");
                            emailVerif = profile.getBoolean("verifyEmailSent");
                            return !totpInfo.getString("state").equals("disabled");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return false;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<Boolean>() {
                    @Override
                    public void onNext(@NonNull Boolean totpOn) {
                        totp = totpOn;
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                    }
                })
        );

    }

    /**
     * Second phase, entered once with a non-empty snapshot. combineLatest emits only after
     * balance, stats and prices have each emitted once. Prices come only from the 5-second timer,
     * and only once pricesString is loaded, so this stream starts at least one tick later. After
     * that, any new value from any source rebuilds a full snapshot from the latest of all three.
     */
    private void subscribeEvents() {
        socket.emit(A_WORKERS_STATUSES, "subscribe");

        subscription.add(Observable.combineLatest(
                balanceObs.observeOn(Schedulers.computation()),
                statsObs.observeOn(Schedulers.computation()),
                pricesObs.observeOn(Schedulers.computation()),
                (balance, stats, prices) -> {
                    BoardCurrencies newList = Utils.objToJsonArray(stats, gson);
                    Utils.parseBalanceString(balance, newList);
                    Utils.parsePricesString(prices, newList);
                    for (BoardCurrencyItem i : newList.getList()) {
                        i.getRate().setName(i.getName());
                    }
                    return newList;
                }).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver<BoardCurrencies>() {
                    @Override
                    public void onNext(@NonNull BoardCurrencies currencies) {
                        Log.d("MIINE", "combine on next");
                        event.onNext(currencies);
                        showLoading(false);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        e.printStackTrace();
                        showLoading(false);
                    }

                    @Override
                    public void onComplete() {
                    }
                })
        );

        // Worker messages are parsed on a computation thread. The event observer uses the result
        // only when it is an ArrayList.
        subscription.add(workersObs
                .subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.computation())
                .map(s -> Utils.jsonToListHashes(s, gson))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<List<CurrencyHashRate>>() {
                    @Override
                    public void onNext(@NonNull List<CurrencyHashRate> hashRates) {
                        Log.d("MIINE", "states next");
                        event.onNext(hashRates);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                    }
                }));

        // Re-emits the cached price JSON every 5 seconds, which keeps the combined stream supplied
        // with prices.
        subscription.add(Observable.interval(5, TimeUnit.SECONDS)
                .subscribeWith(new DisposableObserver<Long>() {
                    @Override
                    public void onNext(Long tick) {
                        if (!pricesString.isEmpty()) {
                            ((PublishSubject<String>) pricesObs).onNext(pricesString);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {

                    }
                }));

    }


    /**
     * Fetches contracts on an io thread and keeps only those whose status is "active", ignoring
     * case, and whose total earned is non-zero. The result is stored, given to the adapter and
     * applied at once through processCloudContracts with an empty list, so contract rates show
     * before any workers message.
     */
    private void getContracts() {
        subscription.add(Observable.fromCallable(() -> ServerApi.getAllContacts(DBHelper.getTokenEnc())).map(contractsResponse -> {
            if (contractsResponse != null) {
                ListIterator<CloudContract> iterator = contractsResponse.getData().listIterator();
                while (iterator.hasNext()) {
                    CloudContract item = iterator.next();
                    if (!item.getStatus().toLowerCase().equals("active")) {
                        iterator.remove();
                    } else {
                        if (item.getTotalEarned() == 0) {
                            iterator.remove();
                        }
                    }
                }
            }
            return contractsResponse;
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<ContractsResponse>() {
                    @Override
                    public void onNext(ContractsResponse response) {
                        cloudContracts = response;
                        adapter.setCloudContracts(cloudContracts);
                        processCloudContracts(new ArrayList<>());
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }

    /**
     * Fetches prices once on an io thread and keeps them as JSON text for the timer in
     * subscribeEvents to re-send.
     */
    private void getCCPrices() {
        subscription.add(Observable.fromCallable(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                return ServerApi.getCCPrices();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<JSONObject>() {
                    @Override
                    public void onNext(JSONObject json) {
                        if (json != null) {
                            pricesString = json.toString();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Disposing here ends the socket streams, the timer and the HTTP calls together.
        if (subscription != null && !subscription.isDisposed())
            subscription.dispose();
        eventsSubscribed = false;
        // Ending the socket here means onStart always builds a new connection and authenticates
        // again.
        destroySocket();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Repeating the teardown is harmless: destroySocket checks for null.
        destroySocket();
    }


    @Override
    public void onStart() {
        super.onStart();
        // Connects or reconnects the socket; the data streams start only after the auth
        // acknowledgement.
        initSocket();
        // A fresh container, since a disposed CompositeDisposable disposes anything added to it
        // later.
        subscription = new CompositeDisposable();
        eventsSubscribed = false;
    }


    /**
     * Any menu item opens HistoryActivity with a copy of the current rows and the profile flags.
     * Before the first balance has loaded, it shows a toast instead.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (balanceLoaded) {
            startActivity(new Intent(getActivity(), HistoryActivity.class)
                    .putExtra("data", new ArrayList(adapter.getData())).putExtra("totp", totp)
                    .putExtra("emailVerif", emailVerif).putExtra("verified", verified)
            );
        } else {
            Toast.makeText(getActivity(), getContext().getString(R.string.waitBalance), Toast.LENGTH_SHORT).show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Converts the BTC total into the chosen unit, saves the choice and splits the number for two
     * text views. Scaling to 8 places with half-even rounding always leaves a fractional part, so
     * the split yields two pieces. Example: 0.123456789 BTC becomes "0.12345679", shown as "0" and
     * ".12345679". In USD, 0.5 × 40000 gives "20000" and ".00000000".
     */
    private void changeBalanceType(int type) {
        balanceType = type;
        String cuName = "";

        BigDecimal newBalance;

        switch (type) {
            case 0:
                cuName = "btc".toUpperCase();
                newBalance = acFullBalance;
                break;
            case 1:
                cuName = "usd".toUpperCase();
                newBalance = acFullBalance.multiply(btcToUsd);
                break;
            case 2:
                cuName = "eur".toUpperCase();
                newBalance = acFullBalance.multiply(btcToEur);
                break;
            default:
                cuName = "btc".toUpperCase();
                newBalance = acFullBalance;
                break;
        }
        DBHelper.setBalanceType(type);
        tvCuName.setText(cuName);
        String plain = newBalance.setScale(8, BigDecimal.ROUND_HALF_EVEN).toPlainString().replace(",", ".");
        String[] balances = plain.split("\\.");
        tvCurBalance.setText(balances[0]);
        tvCurBalance1.setText("." + balances[1]);
    }

    private void initMenu() {
        // Builds the unit popup; the list positions 0, 1 and 2 are passed straight to
        // changeBalanceType as unit codes. The local adapter here shadows the field of the same
        // name.
        View menuLayout = LayoutInflater.from(getActivity()).inflate(R.layout.popup_window, null);
        ListView listView = (ListView) menuLayout.findViewById(R.id.lvList);
        List<String> currencies = new ArrayList<>();
        currencies.add("btc".toUpperCase());
        currencies.add("usd".toUpperCase());
        currencies.add("eur".toUpperCase());
        PopupMailsAdapter adapter = new PopupMailsAdapter(currencies, getActivity());
        listView.setAdapter(adapter);

        // A focusable popup; with a background drawable set and outside touches allowed, tapping
        // outside dismisses it.
        balanceTypePopup = new PopupWindow(menuLayout, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        balanceTypePopup.setOnDismissListener(() -> {
            ivArrow.setRotation(0);
        });
        balanceTypePopup.setBackgroundDrawable(new BitmapDrawable());
        balanceTypePopup.setOutsideTouchable(true);
        // Fixed width of 70 dp converted to pixels.
        balanceTypePopup.setWidth(convertDpToPixel(70f, getActivity()));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                changeBalanceType(position);
                balanceTypePopup.dismiss();
            }
        });
    }

}
