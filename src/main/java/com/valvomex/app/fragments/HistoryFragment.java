/*
 * Shows the user's withdrawal history for one chosen coin or for all coins, loaded from the server
 * on an IO thread and listed in a RecyclerView with pull-to-refresh. The chosen coin comes from a
 * stored index into the static coins list, and it can be changed through a picker activity or
 * through updateCoin; both paths reload the list. The fragment and its inner adapter share one
 * list object: getHistory refills it, and its onComplete tells the adapter and switches between
 * the list and an empty-state panel. Rows for unconfirmed withdrawals offer cancel and resend,
 * which mark the row as loading, call the server and reload on success; rows can also copy or
 * share the address and the hash. Loads need the views from onViewCreated, and onDestroyView
 * disposes all pending work.
 */
package com.valvomex.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvomex.app.DBHelper;
import com.valvomex.app.R;
import com.valvomex.app.ServerApi;
import com.valvomex.app.UpdateSelectedCoin;
import com.valvomex.app.activities.CoinsListActivity;
import com.valvomex.app.adapters.WrapContentLinearLayoutManager;
import com.valvomex.app.models.SimpleCurrency;
import com.valvomex.app.models.WithdrawalItem;
import com.valvomex.app.models.WithdrawalsResponse;
import com.valvomex.app.views.FirstCapLetterTextView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Pull-to-refresh calls onRefresh, and UpdateSelectedCoin supplies updateCoin; both end in
 * getHistory for the current selectedCoin.
 */
public class HistoryFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, UpdateSelectedCoin {

    /**
     * Index 0 is the all-coins entry, whose name and code are filled from resources in
     * onViewCreated. Indexes into this static list are persisted through DBHelper, so reordering
     * it changes which coin a stored index points to.
     */
    public final static ArrayList<SimpleCurrency> coins = new ArrayList<SimpleCurrency>() {{
        add(new SimpleCurrency("", ""));
        add(new SimpleCurrency("Zcash", "zec"));
        add(new SimpleCurrency("Ethereum", "eth"));
        add(new SimpleCurrency("Ethereum Classic", "etc"));
        add(new SimpleCurrency("Bitcoin", "btc"));
        add(new SimpleCurrency("Litecoin", "ltc"));
        add(new SimpleCurrency("Bytecoin", "bcn"));
        add(new SimpleCurrency("Monero", "xmr"));
        add(new SimpleCurrency("Monero Classic", "xmc"));
        add(new SimpleCurrency("FantomCoin", "fcn"));
        add(new SimpleCurrency("DigitalNote", "xdn"));
        add(new SimpleCurrency("Aeon coin", "aeon"));
    }};

    /**
     * Extra keys for the intent sent to CoinsListActivity: the current coin and the whole list.
     */
    public final static String SELECTED_P = "selected";
    public static final String LIST_P = "list";
    /**
     * Request code that onActivityResult checks before it accepts a returned coin.
     */
    private static final int REQUEST_NEW_WALLET = 112;


    private List<WithdrawalItem> data;
    private RecyclerView recycler;
    private Disposable disposable;
    private CompositeDisposable actionDisposable = new CompositeDisposable();
    private HistoryRecyclerAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView tvName, tvEmpty;
    private RelativeLayout rlEmpty;
    /**
     * Read once when the fragment is constructed; coins.get throws IndexOutOfBoundsException if
     * the stored index is outside 0 to 11.
     */
    private SimpleCurrency selectedCoin = coins.get(DBHelper.getLastSelectedCoin());


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is created here so that initRecycler can hand this same object to the adapter;
        // every later change to data is seen through mData without a new adapter.
        data = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        view.findViewById(R.id.rlCoins).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CoinsListActivity.class);
                intent.putExtra(SELECTED_P, selectedCoin);
                intent.putExtra(LIST_P, coins);
                startActivityForResult(intent, REQUEST_NEW_WALLET);
            }
        });

        // The list is static and shared, so this overwrites entry 0 for every user of coins. It
        // must run before tvName is set below, or an all-coins selection would show the old code.
        coins.get(0).setCode(getString(R.string.allCoins));
        coins.get(0).setName(getString(R.string.allCoins));

        tvName = view.findViewById(R.id.tvName);
        tvEmpty = view.findViewById(R.id.tvEmpty);
        tvName.setText(selectedCoin.getCode());
        swipeRefreshLayout = view.findViewById(R.id.swipe);
        rlEmpty = view.findViewById(R.id.rlEmpty);
        swipeRefreshLayout.setOnRefreshListener(this);
        recycler = view.findViewById(R.id.recycler);
        initRecycler();

        // The spinner is switched on from a task posted 50 ms later, after measuring the layout
        // with the fixed values 200 and 200. The load below starts at once and does not wait for
        // this task.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.measure(200, 200);
                swipeRefreshLayout.setRefreshing(true);
            }
        }, 50);
        getHistory(selectedCoin.getCode());
    }


    @Override
    public void onRefresh() {
        // This drops any load that is still running so an older response cannot overwrite the new
        // one. getHistory itself does the same for its other callers.
        unsubscribe();
        getHistory(selectedCoin.getCode());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_NEW_WALLET) {
            // The shown coin is replaced only when the picker returned a coin under "data"; a
            // plain OK without it changes nothing.
            if (data.hasExtra("data")) {
                rlEmpty.setVisibility(View.GONE);
                // The data parameter shadows the field, hence this.data. The old coin's rows are
                // removed and the adapter is told before the new load, so they do not stay on
                // screen while it runs.
                this.data.clear();
                recycler.getRecycledViewPool().clear();
                adapter.notifyDataSetChanged();
                selectedCoin = (SimpleCurrency) data.getSerializableExtra("data");
                tvName.setText(selectedCoin.getCode());
                swipeRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(true);
                    }
                }, 50);
                // The choice is stored as an index into coins, which is the same form the field
                // initializer and updateCoin read back.
                DBHelper.setLastSelectedCoin(coins.indexOf(selectedCoin));

                getHistory(selectedCoin.getCode());
            }
        }
    }


    /**
     * Runs only after recycler has been found in onViewCreated; the adapter created here is the
     * one every notify call in the fragment uses.
     */
    private void initRecycler() {
        recycler.setLayoutManager(new WrapContentLinearLayoutManager(getContext()));
        recycler.setNestedScrollingEnabled(false);
        adapter = new HistoryRecyclerAdapter(data, getContext());
        recycler.setAdapter(adapter);

    }


    private void getHistory(@Nullable final String coinCode) {
        // Matching the all-coins code sends null, which asks for every coin. Otherwise the code is
        // rewritten for the server, for example "xmr" becomes "mro", "xdn" becomes "duck", and
        // "btc" passes through unchanged.
        final String apiCoin = coinCode.equals(coins.get(0).getCode()) ? null : coinCode.replace("xmr", "mro").replace("xdn", "duck");
        // Only one history load is kept in disposable, so a new call drops the previous one before
        // replacing it.
        unsubscribe();
        disposable = Observable
                .fromCallable(new Callable<WithdrawalsResponse>() {
                    @Override
                    public WithdrawalsResponse call() throws Exception {
                        // Runs on the IO scheduler, and the token is read from DBHelper on every
                        // load.
                        return ServerApi.getWithdrawalHistory(apiCoin, DBHelper.getTokenEnc());
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<WithdrawalsResponse>() {

                    @Override
                    public void onNext(@NonNull WithdrawalsResponse withdrawsResponse) {
                        // The shared list is replaced in place, but the adapter is told only in
                        // onComplete, which follows a successful onNext.
                        data.clear();
                        data.addAll(withdrawsResponse.getList());
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        e.printStackTrace();
                        // A failed load only stops the spinner; the list, the empty panel and
                        // their visibility stay as they were.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        }, 50);

                    }

                    @Override
                    public void onComplete() {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        }, 50);
                        // With no context the view updates are skipped, though the spinner task
                        // above has already been posted.
                        if (getContext() != null)
                            if (data.isEmpty()) {

                                // The code is put into the errorEmpty text in upper case, for
                                // example "BTC". With all coins chosen, the code is the allCoins
                                // text itself, so the next line removes its upper-case form and
                                // leaves the message without a coin name.
                                String errorText = getContext().getString(R.string.errorEmpty, selectedCoin.getCode().toUpperCase());
                                errorText = errorText.replace(getContext().getString(R.string.allCoins).toUpperCase(), "");
                                tvEmpty.setText(errorText);
                                rlEmpty.setVisibility(View.VISIBLE);
                                recycler.setVisibility(View.GONE);
                            } else {
                                // The recycled views are dropped before the full notify, so no
                                // holder from the previous list is reused without being bound
                                // again.
                                recycler.getRecycledViewPool().clear();
                                adapter.notifyDataSetChanged();
                                rlEmpty.setVisibility(View.GONE);
                                recycler.setVisibility(View.VISIBLE);

                            }

                    }
                });

    }


    /**
     * This asks the server to cancel the withdrawal with the given hash. A false result shows a
     * toast, and a true result reloads the whole history. Either way, onComplete clears the loading
     * flag of the row that was at pos.
     */
    private void cancelWithdraw(final String opHash, final int pos) {
        // The item object is taken now, because the callbacks below run later and only use it, not
        // pos, to reach the row.
        final WithdrawalItem item = data.get(pos);
        // Row actions go into actionDisposable rather than disposable, so several cancels and
        // resends can be pending at once and a history reload does not dispose them.
        actionDisposable.add(Observable
                .fromCallable(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        return ServerApi.cancelWithdraw(opHash, DBHelper.getTokenEnc());
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<Boolean>() {

                    @Override
                    public void onNext(@NonNull Boolean result) {
                        // getContext() is called without a null check: onDestroyView disposes the
                        // action before the fragment detaches.
                        if (!result)
                            Toast.makeText(getActivity(), getContext().getString(R.string.errorRequest), Toast.LENGTH_SHORT).show();
                        else {
                            swipeRefreshLayout.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    swipeRefreshLayout.setRefreshing(true);
                                }
                            }, 50);

                            // On success the reload starts from onNext, and onComplete then clears
                            // the loading flag on the item taken before the request.
                            getHistory(selectedCoin.getCode());

                        }

                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        e.printStackTrace();
                        // pos was taken when the button was tapped. If the list has been reloaded
                        // since then, the row is found again, or is gone.
                        item.setLoading(false);
                        notifyRowChanged(item);
                    }

                    @Override
                    public void onComplete() {
                        item.setLoading(false);
                        notifyRowChanged(item);
                    }
                }));

    }



    /**
     * This works the same way as cancelWithdraw, but it resends the withdrawal instead: reload on
     * success, toast on failure, and the loading flag of the row that was at pos is cleared.
     */
    private void resendWithdraw(final String opHash, final int pos) {
        // The item is taken for the same reason as in cancelWithdraw.
        final WithdrawalItem item = data.get(pos);
        actionDisposable.add(Observable
                .fromCallable(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        // Only the server call differs from cancelWithdraw; the threads, callbacks
                        // and reload steps are the same.
                        return ServerApi.resendWithdraw(opHash, DBHelper.getTokenEnc());
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<Boolean>() {

                    @Override
                    public void onNext(@NonNull Boolean result) {
                        if (!result)
                            Toast.makeText(getActivity(), getContext().getString(R.string.errorRequest), Toast.LENGTH_SHORT).show();
                        else {

                            swipeRefreshLayout.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    swipeRefreshLayout.setRefreshing(true);
                                }
                            }, 50);

                            getHistory(selectedCoin.getCode());

                        }

                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        e.printStackTrace();
                        item.setLoading(false);
                        notifyRowChanged(item);
                    }

                    @Override
                    public void onComplete() {
                        item.setLoading(false);
                        notifyRowChanged(item);
                    }
                }));

    }


    /**
     * tvName and swipeRefreshLayout are used directly, so this must not be called before
     * onViewCreated has run. The coin is read back from the stored index rather than passed in.
     */
    @Override
    public void updateCoin() {
        selectedCoin = coins.get(DBHelper.getLastSelectedCoin());
        tvName.setText(selectedCoin.getCode());

        swipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        }, 50);

        getHistory(selectedCoin.getCode());
    }

    @Override
    public void onDestroyView() {
        // The load and every row action are disposed so their callbacks can't touch views that
        // have been destroyed.
        unsubscribe();
        unsubscribeAction();
        super.onDestroyView();
    }

    private void unsubscribe() {
        // The null check covers the state before the first load, and the isDisposed check skips a
        // load that has already been disposed.
        if (disposable != null && !disposable.isDisposed())
            disposable.dispose();
    }

    /** Redraws the row that now holds item, if the list still has it. */
    private void notifyRowChanged(WithdrawalItem item) {
        // indexOf returns -1 when the item is no longer in data, and then no row is redrawn.
        int row = data.indexOf(item);
        if (row != -1) adapter.notifyItemChanged(row);
    }

    private void unsubscribeAction() {
        // clear disposes every pending row action but keeps the container usable, unlike dispose,
        // which would also dispose anything added to it later.
        actionDisposable.clear();
    }

    private void shareLink(String hash, String coin) {
        // The hash and coin code are turned into a link first, and then it is shared the same way
        // as plain text.
        startActivity(Intent.createChooser(getShareIntent(getShareLink(hash, coin)), "Share with:"));

    }

    private void shareLink(String text) {
        startActivity(Intent.createChooser(getShareIntent(text), "Share with:"));
    }

    private String getShareLink(String hash, String coin) {
        // The coin code and then the hash are put into fixed path segments after a fixed base
        // address; neither value is encoded.
        return "https://valvomex.com/blockchain/" + coin + "/transaction/" + hash;
    }

    private Intent getShareIntent(String text) {


        // A plain-text ACTION_SEND intent, so the chooser lists any app that accepts shared text.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);

        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");
        return sendIntent;

    }


    /**
     * Binds WithdrawalItem rows from the fragment's own data list, which is held by reference and
     * not copied.
     */
    class HistoryRecyclerAdapter extends
            RecyclerView.Adapter<HistoryRecyclerAdapter.MyViewHolder> {


        private List<WithdrawalItem> mData;
        private LayoutInflater inflater;
        private SimpleDateFormat dateFormat;

        public HistoryRecyclerAdapter(List<WithdrawalItem> data, Context context) {
            mData = data;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The pattern has a line break, so the date and the time appear on two lines; the
            // default locale names the month.
            dateFormat = new SimpleDateFormat("dd MMM yyyy\nHH:mm:ss");
        }


        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent,
                                               int viewType) {
            return new MyViewHolder(inflater.inflate(R.layout.item_history, null));
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            final WithdrawalItem item = mData.get(position);
            // This reverses the rewrite in getHistory, so "mro" becomes "xmr" and "duck" becomes
            // "xdn". It changes the item itself, so the name label, the share link and later binds
            // all see the mapped code.
            item.setCc(item.getCc().replace("duck", "xdn").replace("mro", "xmr"));
            try {
                // The cast binds before the multiplication, so seconds become milliseconds in long
                // arithmetic; for example 1,500,000,000 seconds gives 1,500,000,000,000 ms, which
                // an int product would overflow.
                Long timestamp = (long) item.getCreated() * 1000;
                String statusText = (getActivity().getString(item.getOpStatus().getStatusText()));
                holder.tvStatus2.setText(statusText);
                holder.tvStatus2.setTextColor(item.getOpStatus().getColor());
                holder.tvDate2.setText(dateFormat.format(new Date(timestamp)));
                holder.tvSum2.setText(item.getAmount() + "\n" + "+ fee " + item.getFee());
                holder.tvAddress2.setText(item.getAddress());
                // Without a hash, the whole transaction line is hidden, and so is the share button
                // inside it.
                if (!item.getTransactionHash().isEmpty()) {
                    holder.llTrans.setVisibility(View.VISIBLE);
                    holder.tvTrans2.setText(item.getTransactionHash());
                } else {
                    holder.llTrans.setVisibility(View.GONE);
                }
                // The loading flag is set by the cancel or resend click and cleared by their
                // callbacks; each notify rebinds the row through here.
                if (item.isLoading())
                    holder.rlLoading.setVisibility(View.VISIBLE);
                else
                    holder.rlLoading.setVisibility(View.GONE);
                // Cancel and resend are offered only while the withdrawal is UNCONFIRMED.
                if (item.getOpStatus().equals(WithdrawalItem.STATUS.UNCONFIRMED)) {
                    holder.rlAction.setVisibility(View.VISIBLE);
                } else
                    holder.rlAction.setVisibility(View.GONE);

                // The coin label is needed only in the all-coins list, where rows of different
                // coins are mixed.
                if (selectedCoin.getCode().equals(coins.get(0).getCode())) {
                    holder.llName.setVisibility(View.VISIBLE);
                    holder.tvName2.setText(item.getCc().toUpperCase());
                } else {
                    holder.llName.setVisibility(View.GONE);

                }


            } catch (Exception e) {
                // An exception stops the binding where it happened, so the later fields of this
                // holder keep whatever an earlier bind set.
                e.printStackTrace();

            }

        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        @Override
        public long getItemId(int position) {
            // The id is the row's position, so it follows the row's place in the list and not the
            // withdrawal.
            return position;
        }

        /*  ViewHolder Class */
        class MyViewHolder extends RecyclerView.ViewHolder {

            FirstCapLetterTextView tvStatus2;
            TextView tvDate2, tvName2, tvSum2, tvAddress2, tvTrans2, tvCancel, tvResend;
            RelativeLayout rlAction, rlLoading;
            LinearLayout llTrans, llName;
            ImageView iv1, iv2;

            /**
             * The listeners are attached once per holder and read the current text or adapter
             * position on each click, so they act on whichever row the holder is bound to.
             */
            public MyViewHolder(View itemView) {
                super(itemView);
                tvStatus2 = itemView.findViewById(R.id.tvStatus2);
                tvDate2 = itemView.findViewById(R.id.tvDate2);
                tvName2 = itemView.findViewById(R.id.tvName2);
                tvSum2 = itemView.findViewById(R.id.tvSum2);
                tvAddress2 = itemView.findViewById(R.id.tvAddress2);
                tvTrans2 = itemView.findViewById(R.id.tvTrans2);
                tvCancel = itemView.findViewById(R.id.tvCancel);
                tvResend = itemView.findViewById(R.id.tvResend);
                rlAction = itemView.findViewById(R.id.rlAction);
                rlLoading = itemView.findViewById(R.id.rlLoading);
                llTrans = itemView.findViewById(R.id.llTrans);
                llName = itemView.findViewById(R.id.llName);

                iv1 = itemView.findViewById(R.id.iv1);
                iv2 = itemView.findViewById(R.id.iv2);

                // The hash and the address are copied from the text shown, together with the
                // textCopied message.
                tvTrans2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        copyText(getActivity().getString(R.string.textCopied), tvTrans2.getText().toString());
                    }
                });
                tvAddress2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        copyText(getActivity().getString(R.string.textCopied), tvAddress2.getText().toString());
                    }
                });


                // The address is shared as plain text, without building a link.
                iv1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareLink(tvAddress2.getText().toString());
                    }
                });

                iv2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is checked because data.get(-1) would throw; the coin code
                        // read here has already been mapped back by onBindViewHolder.
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        shareLink(tvTrans2.getText().toString(), data.get(getAdapterPosition()).getCc());
                    }
                });


                tvCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        // The row is marked as loading and redrawn before the request starts, so
                        // the spinner shows right away. getAdapterPosition() can be NO_POSITION
                        // (-1) while a layout is pending; the tap is then ignored.
                        if (position == RecyclerView.NO_POSITION) return;
                        data.get(position).setLoading(true);
                        notifyItemChanged(position);
                        cancelWithdraw(data.get(position).getOpHash(), position);
                    }
                });
                // Works like the cancel click, and calls resendWithdraw instead of cancelWithdraw.
                tvResend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) return;
                        data.get(position).setLoading(true);
                        notifyItemChanged(position);
                        resendWithdraw(data.get(position).getOpHash(), position);
                    }
                });


            }
        }
    }

}
