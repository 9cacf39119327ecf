/*
 * Requests more data when a RecyclerView scrolls near its end. onScrolled finds the last visible
 * position through whichever layout manager the constructor received. It uses
 * previousTotalItemCount and the loading flag so that after each request it waits until the item
 * count grows before asking again through the abstract onLoadMore. currentPage rises by limit on
 * each request. setImpressionsItemsAnalytics is an empty hook that onScrolled calls for subclasses
 * to fill in.
 */
package com.lanranex.CustomListeners;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.lanranex.CustomWidgets.SpannableGridLayoutManager;

import java.util.Objects;

/**
 * Este ScrollListener detecta el evento al llegar al final del scroll y retorna el evento onLoadMore()
 */

public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    /**
     * Distance from the end, in positions, at which loading starts. The grid and staggered
     * constructors scale it by span count, so 3 spans give 5 × 3 = 15.
     */
    private int visibleThreshold = 5;
    private int currentPage = 0;
    /**
     * Item count recorded after the last finished load. loading stays true from a request until
     * the count rises above this value.
     */
    private int previousTotalItemCount = 0;
    private boolean loading = true;
    private final int startingPageIndex = 0;

    final RecyclerView.LayoutManager mLayoutManager;
    private final Integer limit;
    /**
     * onTop is true while the last scroll was not downward. notifications lets the paging check
     * run without a downward scroll.
     */
    private boolean onTop = true, notifications = false;

    public EndlessRecyclerViewScrollListener(GridLayoutManager layoutManager, Integer limit) {
        this.mLayoutManager = layoutManager;
        visibleThreshold = visibleThreshold * layoutManager.getSpanCount();
        this.limit = limit;
    }

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager, Integer limit) {
        this.mLayoutManager = layoutManager;
        this.limit = limit;
    }

    public EndlessRecyclerViewScrollListener(StaggeredGridLayoutManager layoutManager, Integer limit) {
        this.mLayoutManager = layoutManager;
        visibleThreshold = visibleThreshold * layoutManager.getSpanCount();
        this.limit = limit;
    }

    public EndlessRecyclerViewScrollListener(SpannableGridLayoutManager layoutManager, Integer limit) {
        this.mLayoutManager = layoutManager;
        this.limit = limit;
    }

    /**
     * Returns the largest of the per-span last positions, so {7, 9, 8} gives 9; an empty array
     * gives 0.
     */
    public int getLastVisibleItem(int[] lastVisibleItemPositions) {
        int maxSize = 0;
        for (int i = 0; i < lastVisibleItemPositions.length; i++) {
            if (i == 0) {
                maxSize = lastVisibleItemPositions[i];
            } else if (lastVisibleItemPositions[i] > maxSize) {
                maxSize = lastVisibleItemPositions[i];
            }
        }
        return maxSize;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int lastVisibleItemPosition;
        int totalItemCount = mLayoutManager.getItemCount();
        // Fires the impressions hook while the list still counts as on top, before this scroll's
        // direction is recorded.
        if (onTop)
            setImpressionsItemsAnalytics();
        // Only downward scrolls or notification mode run the paging check; any other scroll marks
        // the list as on top.
        if (dy > 0 || notifications) {
            onTop = false;
            // GridLayoutManager extends LinearLayoutManager, so it has to be tested before the
            // linear branch to reach its own case.
            if (mLayoutManager instanceof StaggeredGridLayoutManager) {
                StaggeredGridLayoutManager staggeredLayout = (StaggeredGridLayoutManager) mLayoutManager;
                lastVisibleItemPosition = getLastVisibleItem(staggeredLayout.findLastVisibleItemPositions(null));
            } else if (mLayoutManager instanceof GridLayoutManager) {
                GridLayoutManager gridLayoutManager = (GridLayoutManager) mLayoutManager;
                lastVisibleItemPosition = gridLayoutManager.findLastVisibleItemPosition();
            } else if (mLayoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mLayoutManager;
                lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
            } else if (mLayoutManager instanceof SpannableGridLayoutManager) {
                SpannableGridLayoutManager gridLayoutManager = (SpannableGridLayoutManager) mLayoutManager;
                lastVisibleItemPosition = gridLayoutManager.getLastVisibleItemPosition();
            } else {
                lastVisibleItemPosition = 0;
            }
            // A shrinking count means the data was cleared or replaced, so paging restarts; an
            // empty list re-enters loading until items arrive.
            if (totalItemCount < previousTotalItemCount) {
                this.currentPage = this.startingPageIndex;
                this.previousTotalItemCount = totalItemCount;
                if (totalItemCount == 0) {
                    this.loading = true;
                }
            }
            // The count grew past the recorded size, so the pending load counts as finished.
            if (loading && totalItemCount > previousTotalItemCount) {
                loading = false;
                previousTotalItemCount = totalItemCount;
            }

            // With 20 items, a threshold of 5 and last visible position 16, 21 > 20 triggers a
            // request, and currentPage moves from 0 to limit (for example 10).
            if (!loading && (lastVisibleItemPosition + visibleThreshold) > totalItemCount) {
                currentPage += limit;
                onLoadMore(currentPage, totalItemCount, view);
                // Set after the request so that later scrolls wait for the item count to grow.
                loading = true;
            }
            setImpressionsItemsAnalytics();
        } else {
            onTop = true;
        }
    }

    // Call this method whenever performing new searches
    public void resetState() {
        this.currentPage = this.startingPageIndex;
        this.previousTotalItemCount = 0;
        this.loading = true;
    }

    // Defines the process for actually loading more data based on page
    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);

    public boolean isOnTopPosition() {
        return onTop;
    }

    /**
     * Empty here. onScrolled calls it on top-position scrolls and after each paging check.
     */
    public void setImpressionsItemsAnalytics() {

    }

    /**
     * When true, onScrolled runs the paging check even when dy ≤ 0.
     */
    public void isNotifications(boolean notifications) {
        this.notifications = notifications;
    }

}
