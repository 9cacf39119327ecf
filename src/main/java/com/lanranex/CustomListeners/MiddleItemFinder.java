package com.lanranex.CustomListeners;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Scroll listener that, each time the list's scroll state becomes controlState (e.g.
 * RecyclerView.SCROLL_STATE_IDLE, 0, once scrolling has settled), finds the item whose centre is
 * nearest the centre of the list and reports its adapter position to the callback. Nothing is
 * reported while the list has no items on screen.
 */
public class MiddleItemFinder extends RecyclerView.OnScrollListener {

    public interface MiddleItemCallback {
        void scrollFinished(int middleElement);
    }

    private final LinearLayoutManager layoutManager;
    private final MiddleItemCallback callback;
    private final int controlState;

    /**
     * The context is accepted for the callers' convenience; finding the item does not need it.
     */
    public MiddleItemFinder(Context ctx, LinearLayoutManager layoutManager, MiddleItemCallback callback, int controlState) {
        this.layoutManager = layoutManager;
        this.callback = callback;
        this.controlState = controlState;
    }

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);

        if (newState != controlState) {
            return;
        }

        boolean horizontal = layoutManager.getOrientation() == RecyclerView.HORIZONTAL;
        float listCentre = horizontal
                ? (layoutManager.getPaddingLeft() + layoutManager.getWidth() - layoutManager.getPaddingRight()) / 2f
                : (layoutManager.getPaddingTop() + layoutManager.getHeight() - layoutManager.getPaddingBottom()) / 2f;

        int middlePosition = RecyclerView.NO_POSITION;
        float smallestDistance = Float.MAX_VALUE;
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            View child = layoutManager.getChildAt(i);
            if (child == null) {
                continue;
            }
            float childCentre = horizontal
                    ? (layoutManager.getDecoratedLeft(child) + layoutManager.getDecoratedRight(child)) / 2f
                    : (layoutManager.getDecoratedTop(child) + layoutManager.getDecoratedBottom(child)) / 2f;
            float distance = Math.abs(childCentre - listCentre);
            if (distance < smallestDistance) {
                smallestDistance = distance;
                middlePosition = layoutManager.getPosition(child);
            }
        }

        if (middlePosition != RecyclerView.NO_POSITION) {
            callback.scrollFinished(middlePosition);
        }
    }
}
