package com.valvomex.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvomex.app.Hosts;
import com.valvomex.app.R;
import com.valvomex.app.models.PoolStatItem;
import com.valvomex.app.utils.Utils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows a fixed list of coins with two rate columns and a worker count. It merges live updates
 * from an OkHttp WebSocket, which subscribes to channel 2 and receives JSON arrays, and a
 * Socket.IO connection subscribed to "_all.status", whose "blockchainStatus" events arrive as
 * objects. Both feed one serialized PublishSubject; its pipeline parses each payload into
 * temporary PoolStatItem objects, copies their present fields onto matching entries of the shared
 * data list, and refreshes the adapter. A source is closed once it yields more than five entries,
 * and closing the array source starts a 15-second timer that recomputes current rates through
 * Utils.getRandomMRateAsString.
 */
public class PoolStatsActivity extends BaseActivity {

    /**
     * Socket.IO endpoint; createSocketIO sets its path to "/ccsio" and its port to 443.
     */
    private static final String IO_URL = Hosts.map("http://mining.example/ccsio");
    /**
     * Raw WebSocket endpoint, opened by createSocketWS.
     */
    private static final String WS_URL = Hosts.map("wss://cwsa.mining.example/");

    // channel id sent with the "sub" request
    private static final int CHANNEL_STATS = 2;

    private Toolbar toolbar;
    private RecyclerView recycler;
    private RelativeLayout rlLoading;

    private Socket socketIO;
    /**
     * Cancelled once its first payload parses to more than five entries.
     */
    private WebSocket socketWS;

    /**
     * Holds the same list instance that StatsAdapter holds, so in-place changes appear after
     * notifyDataSetChanged; the timer also writes current rates into these items, on the main
     * thread.
     */
    private List<PoolStatItem> data;
    private StatsAdapter adapter;

    /**
     * Replaced in onResume, because a disposed CompositeDisposable disposes anything added to it
     * afterwards.
     */
    private CompositeDisposable disposable;

    /**
     * The feeds' pipeline, kept out of disposable (which onResume replaces); disposed in onDestroy.
     */
    private Disposable pipeline;

    /**
     * Single entry point for both sockets; onNext is called from OkHttp and Socket.IO threads, so
     * the subject must be serialized.
     */
    private Subject<Object> event;

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_pool_stats);

        disposable = new CompositeDisposable();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        rlLoading = (RelativeLayout)findViewById(R.id.rlLoading);
        recycler = (RecyclerView)findViewById(R.id.recycler);

        recycler.setLayoutManager(new LinearLayoutManager(this));

        initToolbar();

        data = new ArrayList<>();
        initData();

        adapter = new StatsAdapter(data, getLayoutInflater());
        recycler.setAdapter(adapter);

        event = PublishSubject.create().toSerialized();

        // observeOn comes before map, so parsing, socket closing and the merge below all run on
        // the main thread.
        pipeline = event.subscribeOn(Schedulers.computation())
        .observeOn(AndroidSchedulers.mainThread())
        .map(new Function<Object, List<PoolStatItem>>() {
            @Override
            public List<PoolStatItem> apply(@NonNull Object payload)
                    throws Exception {

                List<PoolStatItem> parsedData = new ArrayList<>();

                try {
                    if (payload instanceof JSONArray) {
                        JSONArray json = (JSONArray)payload;

                        // Array payloads carry the stats object at index 1; an array without that
                        // element throws and is logged by the catch.
                        Utils.parseMarryPoolStats(parsedData, json.getJSONObject(1));

                        // start Mrate Butaforia
                        if (parsedData.size() > 5) {
                            // A payload with more than five entries counts as complete: six
                            // entries cancel the WebSocket and start the timer, while five or
                            // fewer keep it open.
                            socketWS.cancel();
                            startButaforia();
                        }

                    } else {

                        // Non-array payloads are turned back into text and reparsed as a JSON
                        // object.
                        Utils.parseWorldPoolStats(parsedData, new JSONObject(payload.toString()));

                        if (parsedData.size() > 5) {
                            // Same more-than-five threshold; the Socket.IO connection is
                            // disconnected and dropped, so only the timer changes rates
                            // afterwards.
                            if (socketIO != null && socketIO.connected()) {
                                socketIO.disconnect();
                            }
                            socketIO = null;
                        }
                    }
                } catch (Exception e) {
                    // A parse failure is only logged; whatever was added to parsedData before the
                    // failure is still merged.
                    e.printStackTrace();
                }

                return parsedData;
            }
        })
        .subscribeWith(new DisposableObserver<List<PoolStatItem>>() {
            @Override
            public void onNext(@NonNull List<PoolStatItem> list)
            {
                PoolStatItem currency;

                for (PoolStatItem item : list) {

                    // Matches ignore case; parsed items whose code is not in data are skipped.
                    if ((currency = getCurrencyByName(item.getCode())) != null) {

                        // Only fields that are present overwrite: a null rate, an empty rate list
                        // or -1 workers leave the stored value, so the two sources fill different
                        // fields without erasing each other.
                        if (item.getMarryPoolRates() != null && !item.getMarryPoolRates().isEmpty()) {
                            currency.setMarryPoolRates(item.getMarryPoolRates());
                        }
                        if (item.getCurrentMarryPoolRate() != null) {
                            currency.setCurrentMarryPoolRate(item.getCurrentMarryPoolRate());
                        }
                        if (item.getCurrentWorldPoolRate() != null) {
                            currency.setCurrentWorldPoolRate(item.getCurrentWorldPoolRate());
                        }
                        if (item.getWorkers() != -1) {
                            currency.setWorkers(item.getWorkers());
                        }
                    }
                }

                // The overlay is hidden only when the entry found by code "mro" has a current
                // rate.
                PoolStatItem monero = getCurrencyByName("mro");
                if (monero != null && monero.getCurrentMarryPoolRate() != null) {
                    showLoading(false);
                }

                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(@NonNull Throwable e)
            {
                e.printStackTrace();
            }

            @Override
            public void onComplete()
            {

            }
        });

        showLoading(true);

        createSocketWS();
        createSocketIO();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (disposable != null && !disposable.isDisposed()) {
            // Ends everything in the container, including the timer started in onResume.
            disposable.dispose();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pipeline.dispose();
        socketWS.cancel();
        if (socketIO != null) {
            socketIO.disconnect();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        disposable = new CompositeDisposable();
        // Also runs after onCreate, because onResume follows it, so the timer starts on the first
        // display as well as after every pause.
        startButaforia();
    }

    private void openDetailedActivity(PoolStatItem item) {

        // PoolStatItem is passed as a Serializable extra, and the detail screen reads it back
        // under the same "data" key.
        startActivity(new Intent(this, PoolStatDetailActivity.class).putExtra("data", item));
    }

    /**
     * interval(0, 15 s) ticks immediately and then every 15 seconds; map runs on the main thread,
     * where the feeds' merge and the rows also use these items, and rewrites the current rate of
     * each item that has a non-empty rate list, and each tick triggers a refresh.
     */
    private void startButaforia() {

        disposable.add(
        Observable.interval(0, 15, TimeUnit.SECONDS)
        .subscribeOn(Schedulers.computation())
        .observeOn(AndroidSchedulers.mainThread())
        .map(new Function<Long, Long>() {
            @Override
            public Long apply(@NonNull Long tick)
                    throws Exception {

                for (PoolStatItem item : data) {

                    if (item.getMarryPoolRates() != null && !item.getMarryPoolRates().isEmpty()) {

                        item.setCurrentMarryPoolRate(Utils.getRandomMRateAsString(item));
                    }
                }

                return tick;
            }
        })
        .subscribeWith(new DisposableObserver<Long>() {
            @Override
            public void onNext(@NonNull Long tick)
            {
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(@NonNull Throwable e)
            {

            }

            @Override
            public void onComplete()
            {

            }
        }));
    }

    private void initToolbar() {

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.poolStats));
    }

    /**
     * Linear, case-insensitive search by code that returns the first match or null; code must not
     * be null.
     */
    private PoolStatItem getCurrencyByName(String code) {
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getCode().toLowerCase().equals(code.toLowerCase())) {
                return data.get(i);
            }
        }
        return null;
    }

    private void createSocketIO() {
        // Builds the socket only once; later calls just reconnect an existing one that is not
        // connected.
        if (socketIO == null) {
        try {
            IO.Options options = new IO.Options();
            options.port = 443;
            options.forceNew = true;
            options.path = "/ccsio";
            options.reconnectionAttempts = 1000;
            options.transports =  new String[] { "websocket", "htmlfile", "xhr-polling", "jsonp-polling" };
            socketIO = IO.socket(IO_URL, options);
            socketIO.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // The blockchainStatus listener is registered inside the connect handler,
                    // after the subscribe message has been sent.
                    socketIO.emit("subscribe", "_all.status");
                    socketIO.on("blockchainStatus", new Emitter.Listener() {
                        @Override
                        public void call(Object... args)
                        {
                            // Forwards only the first argument; events with no arguments are
                            // dropped.
                            if (args.length > 0) {
                                event.onNext(args[0]);
                            }
                        }
                    });
                }
            }).on("connect_error", new Emitter.Listener() {
                @Override
                public void call(Object... args) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        }
        // if something goes wrong and IO had been called - reconnect

        if (!socketIO.connected()) {
            socketIO.connect();
        }
    }

    private void createSocketWS() {

        // Both timeouts are 10 seconds, and OkHttp may retry a failed connection.
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();

        Request request = new Request.Builder()
                .url(WS_URL)
                .build();

        socketWS = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);

                // The opening frame is [2,"sub"], the channel id followed by the request word.
                JSONArray array = new JSONArray();

                array.put(CHANNEL_STATS);
                array.put("sub");

                webSocket.send(array.toString());
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);

                try {
                    // Every text frame must parse as a JSON array; other frames throw, are logged
                    // and never reach the subject.
                    event.onNext(new JSONArray(text));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
            }
        });
    }

    /**
     * Fixed display order; these codes are what parsed items are matched against, and "mro" and
     * "duck" are shown as XMR and XDN.
     */
    private void initData() {

        data.add(new PoolStatItem("Zcash", "zec"));
        data.add(new PoolStatItem("Ethereum", "eth"));
        data.add(new PoolStatItem("Ethereum Classic", "etc"));
        data.add(new PoolStatItem("Bitcoin", "btc"));
        data.add(new PoolStatItem("Litecoin", "ltc"));
        data.add(new PoolStatItem("Bytecoin", "bcn"));
        data.add(new PoolStatItem("Monero", "mro"));
        data.add(new PoolStatItem("Monero Classic", "xmo"));
        data.add(new PoolStatItem("FantomCoin", "fcn"));
        data.add(new PoolStatItem("DigitalNote", "duck"));
        data.add(new PoolStatItem("Aeon coin", "aeon"));
    }

    /**
     * The overlay and the list are mutually exclusive: one is visible while the other is gone.
     */
    private void showLoading(boolean show) {

        rlLoading.setVisibility(show ? View.VISIBLE : View.GONE);
        recycler.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private class StatsAdapter extends RecyclerView.Adapter<StatsAdapter.MyHolder>{

        private List<PoolStatItem> data;
        private LayoutInflater inflater;

        public StatsAdapter(List<PoolStatItem> data,LayoutInflater inflater) {
            this.data = data;
            this.inflater = inflater;
        }

        @Override
        public MyHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new MyHolder(inflater.inflate(R.layout.item_pool_stats, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(MyHolder holder, int pos) {

            PoolStatItem item = data.get(pos);

            // "mro" and "duck" are shown as XMR and XDN; the stored code keeps the feeds' name, so
            // later payloads still find the entry.
            String code = item.getCode();
            if (code.toLowerCase().equals("mro")) {
                code = "xmr";
            }

            if (code.toLowerCase().equals("duck")) {
                code = "xdn";
            }

            holder.tvName.setText(item.getName() + " (" + code.toUpperCase() + ")");

            if (item.getCurrentMarryPoolRate() != null) {
                holder.tvMPool.setText(item.getCurrentMarryPoolRate());
            } else {
                holder.tvMPool.setText("");
            }
            if (item.getCurrentWorldPoolRate() != null) {
                holder.tvWPool.setText(item.getCurrentWorldPoolRate());
            } else {
                holder.tvWPool.setText("");
            }
            // A worker count of -1 means none has been received yet, so the cell is left blank.
            if (item.getWorkers() != -1) {
                holder.tv5.setText(item.getWorkers() + "");
            } else {
                holder.tv5.setText("");
            }
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        class MyHolder extends RecyclerView.ViewHolder {

            TextView tvName;
            TextView tvMPool;
            TextView tvWPool;
            TextView tv5;

            public MyHolder(View itemView) {
                super(itemView);

                tvName = (TextView) itemView.findViewById(R.id.tvName);
                tvMPool = (TextView) itemView.findViewById(R.id.tvMPool);
                tvWPool = (TextView) itemView.findViewById(R.id.tvWPool);
                tv5 = (TextView) itemView.findViewById(R.id.tv5);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        // Resolves the row at click time through getAdapterPosition and opens the
                        // detail screen for that shared list entry; a tap between a refresh and the
                        // next layout has no position and opens nothing.
                        if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                            openDetailedActivity(data.get(getAdapterPosition()));
                        }
                    }
                });
            }
        }
    }
}
