/*
 * Dashboard list of currency rows that can be shown, hidden and reordered by dragging. The list,
 * the context and both click subjects are static, so every instance and every view holder shares
 * them, and a new adapter replaces them for all. Show and hide clicks push a position into
 * showCurrency, whose subscriber calls showElement to flip the item and move it. Only shown items
 * can be dragged, and only within the run of shown items. Each change to the list or its order
 * calls cacheData, which saves a copy without live rates through DBHelper on a background thread.
 */
package com.valvomex.app.adapters;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.valvomex.app.DBHelper;
import com.valvomex.app.R;
import com.valvomex.app.models.BoardCurrencyItem;
import com.valvomex.app.models.ContractsResponse;
import com.valvomex.app.models.CurrencyHashRate;
import com.valvomex.app.models.TooltipResult;
import com.valvomex.app.utils.Utils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

public class DragnDropAdapter extends RecyclerView.Adapter<DragnDropAdapter.MyViewHolder>
        implements DraggableItemAdapter<DragnDropAdapter.MyViewHolder> {

    /**
     * The live list, shared by the adapter and its holders; the constructor and changeData replace
     * it, while moves and toggles change it in place.
     */
    private              static List<BoardCurrencyItem>   data;
    private              static Context                   context;
    private int colorInActive, colorActive;
    /**
     * Holder clicks emit positions here, and the constructor's subscriber turns them into
     * showElement calls.
     */
    private static PublishSubject<Integer> showCurrency;
    /**
     * Tooltip clicks are only emitted here; listeners subscribe through getTooltipClick.
     */
    private static PublishSubject<TooltipResult> showTooltip;
    private static ContractsResponse cloudContracts;

    /**
     * Decimal places for a crypto balance, keyed by the display ticker after renaming, so "mro"
     * looks up "xmr" and gets 12. A ticker that is not listed falls back to 8 in onBindViewHolder.
     */
    private static final HashMap<String, Integer> precision = new HashMap<String, Integer>() {
        {
            put("bcn", 8);
            put("xdn", 8);
            put("aeon", 12);
            put("btc", 8);
            put("eth", 12);
            put("xmr",12);
            put("xmc", 12);
            put("zec", 8);
            put("etc", 12);
            put("ltc", 8);
            put("fcn", 12);
        }

    };

    public DragnDropAdapter(List<BoardCurrencyItem> dataSet, Context context) {
        // Stable ids come from getItemId, which hashes only the item name, so a row keeps its id
        // when it is moved.
        setHasStableIds(true);
        data = dataSet;
        DragnDropAdapter.context = context;
        showCurrency = PublishSubject.create();
        showTooltip = PublishSubject.create();
        this.colorInActive = ContextCompat.getColor(context, R.color.colorNotWorking);
        this.colorActive = ContextCompat.getColor(context, R.color.colorWorking);
        // Exceptions are caught inside the consumer so one failed toggle does not end the
        // subscription, and later clicks still work.
        showCurrency.subscribe((position -> {
            try{
                DragnDropAdapter.this.showElement(position);
            }catch (Exception e){
                e.printStackTrace();
            }
        }),(e->{
            e.printStackTrace();
        }));
    }

    /**
     * Returns the live list, not a copy, so changes made by a caller show up in the adapter.
     */
    public synchronized List<BoardCurrencyItem> getData() {
        return data;
    }

    /**
     * Setting the contracts redraws every row.
     */
    public void setCloudContracts(ContractsResponse contracts) {
        cloudContracts = contracts;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int index) {
        return data.get(index).getName().hashCode();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View mainView = inflater.inflate(R.layout.item_dashboard2, parent, false);
        return new MyViewHolder(mainView);
    }

    @Override
    public void onBindViewHolder(@SuppressWarnings("NullableProblems") final MyViewHolder holder, final int position) {
        final BoardCurrencyItem item = data.get(position);
        String ticker = item.getName();
        // The display ticker renames three names and is also the key used for the precision lookup
        // below.
        if (ticker.equals("mro")) {
            ticker = "xmr";
        } else if(ticker.equals("duck")) {
            ticker = "xdn";
        } else if(ticker.equals("xmo")) {
            ticker = "xmc";
        }
        holder.name.setText(ticker);
        holder.tvName2.setText(ticker);
        // A worker count of -1 marks missing data: the row stops pulsing, clears the worker texts
        // and switches to the inactive color.
        if (item.getRate().getWorkersCount() == -1) {
            holder.stopAnimWorking();
            holder.tvWorkers.setText("");
            holder.tvWCount.setText("");
            holder.icWorkingActive.setBackgroundColor(this.colorInActive);
            holder.icWorkingActive2.setBackgroundColor(this.colorInActive);
        } else {
            holder.startAnimWorking();
            holder.tvWorkers.setText(context.getString(R.string.aactiveWorkers));
            holder.tvWCount.setText(item.getRate().getWorkersCount() + "");
            holder.icWorkingActive.setBackgroundColor(this.colorActive);
            holder.icWorkingActive2.setBackgroundColor(this.colorActive);
        }
        if (item.isShown()) {
            holder.llHidden.setVisibility(View.GONE);
            holder.llShown.setVisibility(View.VISIBLE);
            String strBalance;
            // With no dollar price, the crypto balance is printed with the ticker's precision,
            // e.g. "0.5" for btc becomes "0.50000000". With a price, two places are used. Commas
            // are replaced because String.format uses the default locale, which may use a comma as
            // the decimal separator.
            if (item.getDollarPrice() == null) {
                holder.ivDollarPrice.setColorFilter(this.colorInActive, PorterDuff.Mode.SRC_ATOP);
                final int precisionBalance = precision.get(ticker) == null ? 8 : precision.get(ticker);
                strBalance = String.format("%." + precisionBalance + "f", Double.valueOf(item.getAccountBalance())).replace(",", ".");
            } else {
                holder.ivDollarPrice.setColorFilter(colorActive, PorterDuff.Mode.SRC_ATOP);
                final int precisionBalance = 2;
                strBalance = String.format("%." + precisionBalance + "f", item.getDollarPrice()).replace(",", ".");
            }
            try {
                // Splits the text into a whole part and a fraction part, e.g. "12.34" gives "12"
                // and ".34". If the text has no dot, the index 1 lookup throws and the row shows
                // "0" and ".0".
                holder.tvCurBalance.setText(strBalance.split("\\.")[0]);
                holder.tvCurBalance1.setText("." + strBalance.split("\\.")[1]);
            } catch (Exception e) {
                holder.tvCurBalance.setText("0");
                holder.tvCurBalance1.setText(".0");
            }

            double normalizedHash = Utils.normalizeHps(item.getRate().getHashrate());

            String hashStr = Utils.formatHps(normalizedHash);
            String hashUnit = Utils.hpsToString(item.getRate().getHashrate());
            holder.tvHash.setText(hashStr);
            holder.tvRate.setText(hashUnit);

            // For "dsh" the unconfirmed balance is divided by 10000, e.g. 25000 becomes 2.5;
            // getUnconfProgress applies the same scaling.
            double unconfBalance = item.getName().equals("dsh") ? item.getUnconfBalance()/10000.0: item.getUnconfBalance();
            holder.tvUnBalance.setText(Utils.doubleToString(unconfBalance, 2, 8).replace(",", "."));

            holder.tvGBalance.setText(getGoodShares(item));
            holder.tvBBalance.setText(getBadShares(item));

        } else {
            holder.llHidden.setVisibility(View.VISIBLE);
            holder.llShown.setVisibility(View.GONE);
        }

        // Shows the unconfirmed balance as a percentage of the item's minimum, measured against a
        // maximum of 100.
        holder.progress.setMax(100);
        holder.progress.setProgress(getUnconfProgress(item));
        holder.startAnim();
    }

    /**
     * Percentage of the minimum, truncated, e.g. 0.3 of a 1.2 minimum gives 25. Any exception from
     * the getters gives 0.
     */
    private int getUnconfProgress(BoardCurrencyItem item) {
        try{
            double unconfBalance = item.getName().equals("dsh") ? item.getUnconfBalance()/10000.0: item.getUnconfBalance();
            double min = item.getMinUnconfBalance();
            return (int)((unconfBalance/min)*100);
        }catch (Exception e){
            return 0;
        }
    }

    @Override
    public void onViewRecycled(MyViewHolder holder) {
        // Both animators repeat without end, so they are cancelled here to keep a reused view from
        // pulsing for its old row.
        holder.stopAnim();
        holder.stopAnimWorking();
        super.onViewRecycled(holder);
    }

    private String getBadShares(BoardCurrencyItem item){
        // A count of -1 is shown as "0".
        return item.getShares().getBadShares() == -1 ? "0" : item.getShares().getBadShares()+"";
    }

    private String getGoodShares(BoardCurrencyItem item){
        return item.getShares().getGoodShares() == -1 ? "0" : item.getShares().getGoodShares()+"";
    }

    /**
     * Replaces the shared list, saves it, then redraws every row.
     */
    public synchronized void changeData(List<BoardCurrencyItem> boardCurrencyItems) {
        data = boardCurrencyItems;
        cacheData();
        notifyDataSetChanged();
    }

    @Override
    public boolean onCheckCanStartDrag(MyViewHolder holder, int position, int x, int y) {
        // Only shown items can be picked up, and the position is read from the holder, not from
        // the argument.
        return data.get(holder.getAdapterPosition()).isShown();
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        synchronized (data) {
            if (fromPosition != toPosition) {
                // Removing first and then inserting at the target index moves only the items in
                // between, which matches notifyItemMoved. Each move is saved straight away.
                BoardCurrencyItem movedItem = data.remove(fromPosition);
                data.add(toPosition, movedItem);
                cacheData();
                notifyItemMoved(fromPosition, toPosition);
            }
        }
    }

    /**
     * Example with [A shown, B shown, C hidden, D hidden]: tapping C marks it shown and removes
     * it, leaving [A, B, D]; the last shown index is 1, so C goes in at 2. With no shown items the
     * index is -1 + 1 = 0. The last shown index is found only after the removal.
     */
    private synchronized void showElement(int position) {
        // When an item becomes shown it goes right after the last shown item, and when hidden it
        // goes to the end.
        boolean wasShown = data.get(position).isShown();
        data.get(position).setShown(!wasShown);
        BoardCurrencyItem curItem = data.remove(position);
        try {
            // newly shown items go right after the last shown one, hidden ones to the end
            data.add(!wasShown ? getLastShowItemPosition() + 1 : data.size(), curItem);
        }catch (Exception e){
                e.printStackTrace();
        }
        notifyDataSetChanged();

    }

    /**
     * Scans from the end and gives the index of the last shown item, or -1 if none is shown.
     */
    private synchronized int getLastShowItemPosition() {
        for (int i = data.size() - 1; i >= 0; i--) {
            if (data.get(i).isShown()) return i;
        }

        return -1;
    }

    /**
     * Scans from the start and gives the index of the first shown item, or -1 if none is shown.
     */
    private synchronized int getFirstShowItemPosition() {
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).isShown()) return i;
        }

        return -1;
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(MyViewHolder holder, int position) {
        return getRange();
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        return true;
    }

    /**
     * Drag range from the first to the last shown item. When nothing is shown, both ends fall back
     * to 0, giving the range 0..0.
     */
    private ItemDraggableRange getRange() {
        int start = getFirstShowItemPosition();
        if (start == -1) {
            start = 0;
        }
        int end = getLastShowItemPosition();
        if (end == -1) {
            end = 0;
        }
        return new ItemDraggableRange(start, end);
    }

    private synchronized void cacheData() {
        // A copy is made on the main thread, where the list changes, and saved so the background
        // thread does not touch the live list; the rates are reset before saving, so live rates
        // are not stored.
        Observable.fromCallable(new Callable<List<BoardCurrencyItem>>() {
            @Override
            public List<BoardCurrencyItem> call() throws Exception {
                return cloneList(data);
            }
        })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(Schedulers.computation())
                .map(new Function<List<BoardCurrencyItem>, Boolean>() {
                    @Override
                    public Boolean apply(@NonNull final List<BoardCurrencyItem> boardCurrencyItems) throws Exception {
                        for (BoardCurrencyItem item : boardCurrencyItems) {
                            // Each copy gets a fresh rate built from its name only.
                            item.setRate(new CurrencyHashRate(item.getName()));
                        }
                        // The saved flag from DBHelper is passed on, but the subscriber below
                        // ignores it; errors are only printed.
                        return DBHelper.setDashboard(boardCurrencyItems);
                    }
                })
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(@NonNull final Boolean saved) throws Exception {
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull final Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                    }
                });
    }

    public Observable<TooltipResult> getTooltipClick(){
        return showTooltip;
    }

    /**
     * Builds a new list of item copies made with the BoardCurrencyItem copy constructor. The lock
     * is on the class, not on an adapter instance.
     */
    public static synchronized List<BoardCurrencyItem> cloneList(List<BoardCurrencyItem> origList){
        List<BoardCurrencyItem> newItems = new ArrayList<>(origList.size());
        for (BoardCurrencyItem item :origList) {
            newItems.add(new BoardCurrencyItem(item));
        }
        return newItems;
    }

    /**
     * An inner class, so its click handlers can call notifyItemChanged on the adapter. It reads
     * the shared list by adapter position.
     */
    public class MyViewHolder extends AbstractDraggableItemViewHolder {

        ProgressBar progress;
        TextView    name, tvName2, tvCurBalance, tvCurBalance1, tvHash, tvRate, tvWorkers, tvWCount, tvUnBalance, tvBBalance, tvGBalance;
        View        icWorkingActive, icWorkingActive2, llShowIt, ivHideIt, llHidden, llShown, ivHelp;
        ImageView   ivDollarPrice;
        private ValueAnimator animator, animatorWorking;

        public MyViewHolder(View itemView) {
            super(itemView);
            progress = (ProgressBar) itemView.findViewById(R.id.progressBar);
            name = (TextView) itemView.findViewById(R.id.tvName);
            tvName2 = (TextView) itemView.findViewById(R.id.tvName2);
            tvCurBalance = (TextView) itemView.findViewById(R.id.tvCurBalance);
            tvCurBalance1 = (TextView) itemView.findViewById(R.id.tvCurBalance1);
            tvHash = (TextView) itemView.findViewById(R.id.tvHash);
            tvRate = (TextView) itemView.findViewById(R.id.tvRate);
            tvWorkers = (TextView) itemView.findViewById(R.id.tvWorkers);
            tvWCount = (TextView) itemView.findViewById(R.id.tvWCount);
            tvUnBalance = (TextView) itemView.findViewById(R.id.tvUnBalance);
            tvGBalance = (TextView) itemView.findViewById(R.id.tvGBalance);
            tvBBalance = (TextView) itemView.findViewById(R.id.tvBBalance);
            icWorkingActive = itemView.findViewById(R.id.icWorkingActive);
            icWorkingActive2 = itemView.findViewById(R.id.icWorkingActive2);
            llShowIt = itemView.findViewById(R.id.llShowIt);
            ivHideIt = itemView.findViewById(R.id.ivHideIt);
            llHidden = itemView.findViewById(R.id.llHidden);
            llShown = itemView.findViewById(R.id.llShown);
            ivHelp = itemView.findViewById(R.id.ivHelp);
            ivDollarPrice = (ImageView) itemView.findViewById(R.id.ivDollarPrice);

            // Show and hide emit the same position; showElement decides the direction from the
            // item's current state.
            llShowIt.setOnClickListener(view -> showCurrency.onNext(getAdapterPosition()));

            ivHideIt.setOnClickListener(view -> showCurrency.onNext(getAdapterPosition()));

            // Sends the tapped view and the item's lower-case name to tooltip subscribers.
            ivHelp.setOnClickListener(view -> showTooltip.onNext(new TooltipResult(view,
                    data.get(getAdapterPosition()).getName().toLowerCase())));

            // Fades the help icon between 0.3 and 1 alpha over 1.5 s, forward and back without
            // end; onBindViewHolder starts it on every bind.
            this.animator = ValueAnimator.ofFloat(0.3f, 1f);
            this.animator.setDuration(1500);
            this.animator.setRepeatCount(ValueAnimator.INFINITE);
            this.animator.setRepeatMode(ValueAnimator.REVERSE);
            this.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    ivHelp.setAlpha((Float) animation.getAnimatedValue());
                }
            });

            // Same fade on both working indicators over 1.2 s, run only while the row has a worker
            // count.
            this.animatorWorking = ValueAnimator.ofFloat(0.3f, 1f);
            this.animatorWorking.setDuration(1200);
            this.animatorWorking.setRepeatCount(ValueAnimator.INFINITE);
            this.animatorWorking.setRepeatMode(ValueAnimator.REVERSE);
            this.animatorWorking.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    icWorkingActive.setAlpha((Float) animation.getAnimatedValue());
                    icWorkingActive2.setAlpha((Float) animation.getAnimatedValue());
                }
            });

            // Toggles the dollar view: computes the balance times the BTC-to-USD rate, or clears
            // it. The row is then redrawn in the other format.
            ivDollarPrice.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BoardCurrencyItem item = data.get(getAdapterPosition());
                    if (item.getDollarPrice() == null) {
                        item.setDollarPrice(Double.valueOf(item.getAccountBalance()) * item.getBtcToUsd().doubleValue());
                    } else {
                        item.setDollarPrice(null);
                    }
                    notifyItemChanged(getAdapterPosition());
                }
            });


            // Tints the progress bar with the working color; if this fails, the default color is
            // kept.
            try {
                progress.getProgressDrawable().setColorFilter(ContextCompat.getColor(context, R.color.colorWorking), PorterDuff.Mode.SRC_ATOP);
            } catch (Exception e) {
            }
        }

        public void startAnim() {
            animator.start();
        }

        public void stopAnim() {
            animator.cancel();
        }

        public void startAnimWorking() {
            animatorWorking.start();
        }

        public void stopAnimWorking() {
            animatorWorking.cancel();
        }

    }

    private interface Draggable extends DraggableItemConstants {
    }

}
