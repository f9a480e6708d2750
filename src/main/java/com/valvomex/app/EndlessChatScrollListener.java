package com.valvomex.app;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Scroll listener of a chat list that grows upwards: when the user scrolls up to the oldest rows
 * it asks once for the next older page (onLoadMore) until setLoading(false) says the page came,
 * and it shows the jump-to-bottom button whenever the newest row is out of view.
 */
public abstract class EndlessChatScrollListener extends RecyclerView.OnScrollListener {
    /**
     * How many rows from the top the list may be when the next page is asked for.
     */
    private static final int THRESHOLD = 2;

    private final LinearLayoutManager layoutManager;
    private boolean loading;
    private int currentPage;

    public EndlessChatScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int count = layoutManager.getItemCount();
        boolean atBottom = isAtBottom();
        if (atBottom == isFabShown()) {
            showButton(!atBottom);
        }
        if (dy < 0 && !loading && count > 0 && layoutManager.findFirstVisibleItemPosition() <= THRESHOLD) {
            loading = true;
            currentPage++;
            onLoadMore(currentPage, recyclerView);
        }
    }

    /**
     * True when the newest (last) row is in view, or the list is empty.
     */
    public boolean isAtBottom() {
        int count = layoutManager.getItemCount();
        return count == 0 || layoutManager.findLastVisibleItemPosition() >= count - 1;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public abstract void onLoadMore(int currentPage, RecyclerView view);

    public abstract void showButton(boolean show);

    public abstract boolean isFabShown();
}
