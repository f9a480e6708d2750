/*
 * Lets the user pick one SimpleCurrency from a list passed in the intent, and returns that choice.
 * onCreate reads the serializable "list" and "selected" extras and drops the first entry when
 * "noall" is set. It then marks the selected item's position in CoinsListAdapter. A tap, the
 * toolbar home button and the back key all end in deliverResult, which returns the selected
 * currency under "data" with RESULT_OK.
 */
package com.valvomex.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.valvomex.app.R;
import com.valvomex.app.models.SimpleCurrency;
import com.valvomex.app.views.FirstCapLetterTextView;

import java.util.ArrayList;
import java.util.List;

public class CoinsListActivity extends AppCompatActivity {
    private Toolbar toolbar;

    private ListView list;
    private CoinsListAdapter adapter;
    /**
     * Starts as an empty list, so deliverResult's isEmpty check works even when the extras were
     * missing and no adapter was created.
     */
    private ArrayList<SimpleCurrency> data;

    private boolean noAll = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coins_list);

        initView();

        data = new ArrayList<>();

        // Both extras are needed; without them no adapter is set and the result carries no "data"
        // extra.
        if(getIntent().hasExtra("list") && getIntent().hasExtra("selected")) {
            data = (ArrayList<SimpleCurrency>) getIntent().getSerializableExtra("list");
            adapter = new CoinsListAdapter(data, this);
            // The adapter holds this same list object, so the removal below is also seen by the
            // adapter.
            noAll = getIntent().getBooleanExtra("noall", false);

            // "noall" removes the first entry, which shifts every position down by one before the
            // selection is looked up.
            if(noAll) {
                data.remove(0);
            }

            SimpleCurrency selected = (SimpleCurrency) getIntent().getSerializableExtra("selected");

            // indexOf matches using SimpleCurrency.equals. A selection that is not found falls
            // back to position 0.
            int pos = data.indexOf(selected);

            if(pos == -1) {
                pos = 0;
            }

            adapter.setSelectedPosition(pos);
            list.setAdapter(adapter);
        }

        // A tap selects the row and returns it at once, with no separate confirm step.
        list.setOnItemClickListener((parent, view, position, id) -> {
            adapter.setSelectedPosition(position);
            deliverResult();
        });
    }

    /**
     * Back also returns the current selection as RESULT_OK instead of cancelling, so the caller
     * always receives a result.
     */
    @Override
    public void onBackPressed() {
        deliverResult();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            deliverResult();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the currency at the adapter's selected position, or an intent with no extra when the
     * list is empty.
     */
    private void deliverResult() {
        Intent intent = new Intent();
        if(!data.isEmpty()) {
            intent.putExtra("data", data.get(adapter.selectedPosition));
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    private void initView() {
        list = (ListView) findViewById(R.id.list);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle(getString(R.string.changeCoin));
    }

    class CoinsListAdapter extends BaseAdapter {
        private List<SimpleCurrency> data;
        private LayoutInflater inflater;

        /**
         * Index into data: starts at 0 and is changed by onCreate and by taps.
         */
        private int selectedPosition = 0;

        public CoinsListAdapter(List<SimpleCurrency> data, Context context) {
            this.data = data;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

        /**
         * notifyDataSetChanged redraws the rows so the check icon moves to the new position.
         */
        public void setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            SimpleCurrency currency = data.get(i);

            // Recycled rows are reused. A new row is inflated with a null parent, so no parent
            // layout params are applied to it.
            if(view == null) {
                view = inflater.inflate(R.layout.coin_item2, null);
            }

            FirstCapLetterTextView tvCurrency = (FirstCapLetterTextView) view.findViewById(R.id.tvName);
            ImageView icon = (ImageView) view.findViewById(R.id.ivSelected);
            ImageView divider = (ImageView) view.findViewById(R.id.divider);

            // A first entry whose code is "all" in any case shows only its name. Other rows show
            // "Name (CODE)"; for example, name "Coin" with code "abc" shows "Coin (ABC)".
            if(i == 0 && currency.getCode().toLowerCase().equals("all")) {
                tvCurrency.setText(currency.getName());
            } else {
                tvCurrency.setText(currency.getName() + " (" + currency.getCode().toUpperCase() + ")");
            }

            // Only the last row shows its divider.
            if(i == data.size() - 1) {
                divider.setVisibility(View.VISIBLE);
            } else {
                divider.setVisibility(View.GONE);
            }

            // Visibility is set in both branches because a recycled row keeps the icon state of
            // the row it showed before.
            if(i == selectedPosition) {
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.GONE);
            }

            return view;
        }
    }
}
