/*
 * Shows the recent blocks for one pool entry handed over from the list screen. onCreate reads the
 * serialized PoolStatItem from the "data" extra and fills the rate labels and toolbar title.
 * onStart opens a Socket.IO connection; once connected, it sends a client-info message,
 * subscribes, and asks for the latest 30 blocks of the item's code with an acknowledgement
 * callback. That reply is parsed off the main thread into DetailedPoolItem rows, which fill the
 * RecyclerView and the last-unlocked label. The socket field is shared lifecycle state: onStart
 * creates and connects it, while onPause and onDestroy disconnect it and null it, so every return
 * to the screen builds a fresh socket.
 */
package com.valvomex.app.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvomex.app.Hosts;
import com.valvomex.app.R;
import com.valvomex.app.models.DetailedPoolItem;
import com.valvomex.app.models.PoolStatItem;
import com.valvomex.app.utils.Utils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class PoolStatDetailActivity extends BaseActivity {

    private static final String SOCKET_URL = Hosts.map("http://mining.example/sioweb");
    /**
     * Prefix of the block link opened from a row; the full address is this prefix, then the coin
     * code, then "/block/" and the block hash.
     */
    private String BLOCK_URL = "https://mining.example/blockchain/";

    private Toolbar toolbar;
    private RelativeLayout rlLoading;
    private RecyclerView recycler;

    /**
     * Created lazily by initSocket and reset to null by destroySocket, so it is non-null only
     * between onStart and the next pause or destroy.
     */
    private Socket socket;

    /**
     * Stays null when the intent has no "data" extra; then the title is empty and the connect
     * handler sends nothing.
     */
    private PoolStatItem item;

    private TextView tvMarry;
    private TextView tvWorld;
    private TextView tvLastBLock;

    @Override
    protected void onCreate (@Nullable Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_pool_stat_detailed);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        rlLoading = (RelativeLayout) findViewById(R.id.rlLoading);
        recycler = (RecyclerView) findViewById(R.id.recycler);

        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setNestedScrollingEnabled(false);

        // get serializable object from intent
        if (getIntent() != null && getIntent().hasExtra("data")) {
            item = (PoolStatItem) getIntent().getSerializableExtra("data");
        }

        tvMarry = (TextView)findViewById(R.id.tvMarry);
        tvWorld = (TextView)findViewById(R.id.tvWorld);
        tvLastBLock = (TextView) findViewById(R.id.tvLastBLock);

        // Both rates must be present before either is shown; if one is missing, both labels keep
        // their layout text.
        if (item != null && item.getCurrentMarryPoolRate() != null && item.getCurrentWorldPoolRate() != null) {
            tvMarry.setText(item.getCurrentMarryPoolRate());
            tvWorld.setText(item.getCurrentWorldPoolRate());
        }

        initToolbar();
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(item != null ? item.getName() : "");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // destroySocket accepts a socket that is already null, since onPause normally runs first
        // and has cleared it.
        destroySocket();
    }

    @Override
    protected void onPause() {
        super.onPause();
        destroySocket();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs each time the screen becomes visible; the loading overlay stays up until the block
        // list is parsed or an "error" event arrives.
        initSocket();
        showLoading(true);
    }

    private void initSocket() {
        if (socket == null) {
            createSocket();
        }
        if (!socket.connected()) {
            socket.connect();
        }
    }

    private void destroySocket() {
        // Disconnects a live or still connecting socket, closing its own manager, and always drops
        // the reference, so the next initSocket builds a new one instead of reusing a closed one.
        if (socket != null) {
            socket.disconnect();
        }
        socket = null;
    }

    private void createSocket() {
        try {
            IO.Options options = new IO.Options();
            options.port = 443;
            // forceNew gives this screen its own connection manager, and the socket may retry up
            // to 1000 times; transports are tried in the listed order.
            options.forceNew = true;
            options.path = "/sioweb";
            options.reconnectionAttempts = 1000;
            options.transports =  new String[] { "websocket", "htmlfile", "xhr-polling", "jsonp-polling" };
            socket = IO.socket(SOCKET_URL, options);
            socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // The socket check covers a connect event that arrives after destroySocket has
                    // already cleared the field.
                    if (item != null && socket != null) {
                        socket.emit("client.info", getClientString());
                        socket.emit("block.changes", "subscribe");
                        // The code is lowercased and "xmr" becomes "mro", the name the block feed
                        // uses; for example "XMR" becomes "xmr" and then "mro" in the cc field of
                        // the request.
                        socket.emit("channel:block.changes", getJsonString(item.getCode().toLowerCase().replace("xmr", "mro")),
                                new Ack() {
                                    @Override
                                    public void call(Object... args) {

                                        // Only the first acknowledgement argument is used,
                                        // converted to text, and a reply with no arguments is
                                        // ignored.
                                        if (args != null && args.length > 0) {
                                            parsePoolDetails(args[0].toString());
                                        }
                                    }
                                });

                    }
                }
            }).on("channel:block.changes", new Emitter.Listener() {
                @Override
                public void call(Object... args) {

                }
            }).on("block.changes", new Emitter.Listener() {
                @Override
                public void call(Object... args) {

                }
            }).on("message", new Emitter.Listener() {
                @Override
                public void call(Object... args) {

                }
            }).on("error", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // Hides the overlay so a failed connection does not leave the spinner up
                    // indefinitely; the event comes on the socket's thread.
                    runOnUiThread(() -> showLoading(false));
                }
            }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs Utils.parseDetailedItems on the computation scheduler, passing the localized hours-ago
     * text, and delivers the list on the main thread where the views are touched.
     */
    private void parsePoolDetails(final String resp) {

        Observable.fromCallable(new Callable<List<DetailedPoolItem>>() {
            @Override
            public List<DetailedPoolItem> call()
                    throws Exception {

                return Utils.parseDetailedItems(resp, getString(R.string.hrsAgo));
            }
        })
        .subscribeOn(Schedulers.computation())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeWith(new DisposableObserver<List<DetailedPoolItem>>() {
            @Override
            public void onNext(@NonNull List<DetailedPoolItem> list)
            {
                // parsing is complete, set adapter and last found item
                DetailedAdapter adapter = new DetailedAdapter(list, getLayoutInflater());

                // The label reads the value from getLastFoundItem followed by the hours-ago text;
                // when no block is unlocked, only a space and the suffix appear.
                tvLastBLock.setText(getLastFoundItem(list) + " " + getString(R.string.hrsAgo));

                recycler.setAdapter(adapter);
            }

            @Override
            public void onError(@NonNull Throwable e)
            {
                e.printStackTrace();
                showLoading(false);
            }

            @Override
            public void onComplete()
            {
                // fromCallable emits one list and then completes, so the overlay is hidden here
                // after onNext has already set the adapter.
                showLoading(false);
            }
        });
    }

    /**
     * Returns the hours-ago value of the first Unlocked entry in list order, or "" for an empty
     * list or when none is unlocked; the loop variable shadows the item field.
     */
    private String getLastFoundItem(List<DetailedPoolItem> list) {

        for (DetailedPoolItem item : list) {
            if (item.getStatus().equals(DetailedPoolItem.STATUS.Unlocked)) {
                return item.getHrsAgo();
            }
        }

        return "";
    }

    /**
     * Builds the block request {"cc": code, "count": 30, "order": "desc"}; the catch only absorbs
     * JSONObject's checked exception, and the object built so far is still returned.
     */
    private String getJsonString(String code) {

        JSONObject json = new JSONObject();

        try {
            json.put("cc", code);
            json.put("count", 30);
            json.put("order", "desc");
        } catch (Exception e) {

        }
        return json.toString();
    }

    /**
     * Produces {"name":"web"}, sent as "client.info" right after connecting.
     */
    private String getClientString() {

        JSONObject json = new JSONObject();

        try {
            json.put("name", "web");
        } catch (Exception e) {

        }
        return json.toString();
    }

    private void showLoading(boolean show) {

        rlLoading.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Inner class, so click handling can read the activity's item and BLOCK_URL and call
     * startActivity.
     */
    class DetailedAdapter extends RecyclerView.Adapter<DetailedAdapter.MyHolder> {

        private List<DetailedPoolItem> data;
        private LayoutInflater inflater;

        public DetailedAdapter(List<DetailedPoolItem> data, LayoutInflater inflater) {
            this.data = data;
            this.inflater = inflater;
        }

        @Override
        public MyHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new MyHolder(inflater.inflate(R.layout.item_block_detail, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(MyHolder holder, int pos) {

            DetailedPoolItem item = data.get(pos);

            holder.tvId.setText("#" + item.getHeight());

            // Pending blocks hide the whole time row; every other status shows the timestamp.
            if (item.getStatus().equals(DetailedPoolItem.STATUS.Pending)) {
                holder.llTime.setVisibility(View.GONE);
            } else {
                holder.llTime.setVisibility(View.VISIBLE);
                holder.tv3.setText(item.getTimeStamp());
            }

            holder.tvTrans2.setText(item.getHash());

        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        @Override
        public long getItemId(int pos) {
            // Item ids are simply positions and change whenever rows shift.
            return pos;
        }

        class MyHolder extends RecyclerView.ViewHolder {

            TextView tvId;
            TextView tv3;
            TextView tvTrans2;
            LinearLayout llTime;
            RelativeLayout rlHash;

            public MyHolder(View itemView) {
                super(itemView);

                tvId = (TextView)itemView.findViewById(R.id.tvId);
                tv3 = (TextView)itemView.findViewById(R.id.tv3);
                tvTrans2 = (TextView)itemView.findViewById(R.id.tvTrans2);
                llTime = (LinearLayout)itemView.findViewById(R.id.llTime);
                rlHash = (RelativeLayout)itemView.findViewById(R.id.rlHash);


                // Set once per holder; getAdapterPosition is read at click time, so a recycled
                // holder opens the block it currently shows.
                rlHash.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW);

                        // Uses the activity's item, not a row; "mro" becomes "xmr" and "duck"
                        // becomes "xdn", and a code already in that form passes through unchanged,
                        // for example "mro" and hash h give "xmr/block/h".
                        String marryCode = item.getCode().replace("mro", "xmr").replace("duck", "xdn");

                        String code = marryCode + "/block/" + data.get(getAdapterPosition()).getHash();
                        intent.setData(Uri.parse(BLOCK_URL + code));
                        startActivity(intent);
                    }
                });
            }
        }
    }
}
