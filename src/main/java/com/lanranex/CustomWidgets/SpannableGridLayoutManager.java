/*
 * Keeps one cell rectangle per adapter position in itemCells, rebuilt by placeItems on each layout
 * pass, plus a pixel scrollOffset from the top of the grid. fill turns both into views, using one
 * square cell size (content width divided by columns); it lays out the items that cross the
 * visible band and recycles the rest. scrollVerticallyBy and scrollToPosition only move
 * scrollOffset, clamped to [0, getMaxScrollOffset()], and then fill again or request a layout.
 */
package com.lanranex.CustomWidgets;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertically scrolling grid of square cells in which an item may cover several columns and rows.
 * The span of each item comes from the SpanLookup (1 x 1 without one). Items are placed in adapter
 * order, each in the first free spot, scanning rows top to bottom and columns left to right, so
 * smaller items fill the gaps next to bigger ones.
 */
public class SpannableGridLayoutManager extends RecyclerView.LayoutManager {

    public interface SpanLookup {
        int getColumnSpan(int position);

        int getRowSpan(int position);
    }

    private final int columns;
    private SpanLookup spanLookup;

    /** Cell rectangle of each item, in cell units (left/right are columns, top/bottom rows). */
    private final List<Rect> itemCells = new ArrayList<>();
    private int totalRows = 0;
    private int scrollOffset = 0;

    public SpannableGridLayoutManager(int columns) {
        this.columns = Math.max(1, columns);
    }

    public void setSpanLookup(SpanLookup spanLookup) {
        this.spanLookup = spanLookup;
        // Spans are read only in placeItems, so a new layout pass is needed to apply them.
        requestLayout();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    private int getCellSize() {
        // Integer division leaves the remainder empty at the right, e.g. 1000 px over 3 columns
        // gives 333 px cells and 1 px spare.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / columns;
    }

    private int getVisibleHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private int getMaxScrollOffset() {
        // E.g. 10 rows of 333 px in a 1500 px view: 3330 - 1500 = 1830; the result is 0 when
        // everything fits.
        return Math.max(0, totalRows * getCellSize() - getVisibleHeight());
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (state.getItemCount() == 0) {
            removeAndRecycleAllViews(recycler);
            itemCells.clear();
            totalRows = 0;
            scrollOffset = 0;
            return;
        }
        placeItems(state.getItemCount());
        // Data or size may have shrunk the grid, so an old offset is pulled back into range.
        scrollOffset = Math.min(scrollOffset, getMaxScrollOffset());
        fill(recycler);
    }

    /**
     * First-fit placement of every item on a grid of booleans that grows a row at a time.
     */
    private void placeItems(int itemCount) {
        itemCells.clear();
        List<boolean[]> taken = new ArrayList<>();
        totalRows = 0;

        for (int position = 0; position < itemCount; position++) {
            int colSpan = 1;
            int rowSpan = 1;
            if (spanLookup != null) {
                // The column span is clamped to the column count, so every item fits some row and
                // the search below ends; the row span has no upper bound.
                colSpan = Math.max(1, Math.min(columns, spanLookup.getColumnSpan(position)));
                rowSpan = Math.max(1, spanLookup.getRowSpan(position));
            }

            // Each item's search starts again at row 0, so it can fill a gap left beside earlier
            // items; e.g. with 3 columns, item 0 is 2x2 at (0,0), items 1 and 2 (1x1) go to column
            // 2 of rows 0 and 1, and item 3 starts row 2.
            int row = 0;
            int col = 0;
            boolean placed = false;
            while (!placed) {
                for (col = 0; col + colSpan <= columns; col++) {
                    if (isFree(taken, row, col, rowSpan, colSpan)) {
                        placed = true;
                        break;
                    }
                }
                if (!placed) {
                    // The loop ends because rows past the end of taken count as free, so a fresh
                    // row always takes the item.
                    row++;
                }
            }

            for (int r = row; r < row + rowSpan; r++) {
                // The grid only grows when an item is written into new rows.
                while (taken.size() <= r) {
                    taken.add(new boolean[columns]);
                }
                for (int c = col; c < col + colSpan; c++) {
                    taken.get(r)[c] = true;
                }
            }
            itemCells.add(new Rect(col, row, col + colSpan, row + rowSpan));
            totalRows = Math.max(totalRows, row + rowSpan);
        }
    }

    private boolean isFree(List<boolean[]> taken, int row, int col, int rowSpan, int colSpan) {
        for (int r = row; r < row + rowSpan && r < taken.size(); r++) {
            for (int c = col; c < col + colSpan; c++) {
                if (taken.get(r)[c]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Lays out the items that show between scrollOffset and scrollOffset + visible height; the
     * others go back to the recycler.
     */
    private void fill(RecyclerView.Recycler recycler) {
        // All current views go to scrap; those still visible are taken back from it below through
        // getViewForPosition.
        detachAndScrapAttachedViews(recycler);

        int cellSize = getCellSize();
        int visibleTop = scrollOffset;
        int visibleBottom = scrollOffset + getVisibleHeight();
        Rect insets = new Rect();

        for (int position = 0; position < itemCells.size(); position++) {
            Rect cell = itemCells.get(position);
            int top = cell.top * cellSize;
            int bottom = cell.bottom * cellSize;
            // Items partly on screen are laid out and clipped; only items wholly above or below
            // are skipped.
            if (bottom <= visibleTop || top >= visibleBottom) {
                continue;
            }

            View view = recycler.getViewForPosition(position);
            addView(view);

            // Decoration insets are taken out of the measured size, so the decorated item fills
            // exactly its span of cells.
            calculateItemDecorationsForChild(view, insets);
            int width = cell.width() * cellSize;
            int height = cell.height() * cellSize;
            view.measure(
                    View.MeasureSpec.makeMeasureSpec(Math.max(0, width - insets.left - insets.right), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(Math.max(0, height - insets.top - insets.bottom), View.MeasureSpec.EXACTLY));

            int left = getPaddingLeft() + cell.left * cellSize;
            int layoutTop = getPaddingTop() + top - scrollOffset;
            layoutDecorated(view, left, layoutTop, left + width, layoutTop + height);
        }

        // Views that were on screen before and are not any more.
        List<RecyclerView.ViewHolder> scrap = new ArrayList<>(recycler.getScrapList());
        // Iterates over a copy because recycleView takes each holder out of the recycler's scrap
        // list.
        for (RecyclerView.ViewHolder holder : scrap) {
            recycler.recycleView(holder.itemView);
        }
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0) {
            return 0;
        }
        // E.g. offset 1800, dy 100, max 1830: the new offset is 1830 and 30 is consumed; returning
        // less than dy tells RecyclerView the edge was reached.
        int newOffset = Math.max(0, Math.min(getMaxScrollOffset(), scrollOffset + dy));
        int consumed = newOffset - scrollOffset;
        scrollOffset = newOffset;
        fill(recycler);
        return consumed;
    }

    @Override
    public void scrollToPosition(int position) {
        if (position < 0 || position >= itemCells.size()) {
            return;
        }
        // Puts the item's top row at the top of the view, unless that would scroll past the end.
        scrollOffset = Math.min(itemCells.get(position).top * getCellSize(), getMaxScrollOffset());
        requestLayout();
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return scrollOffset;
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return getVisibleHeight();
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        return totalRows * getCellSize();
    }

    /**
     * Highest adapter position among the items on screen, or RecyclerView.NO_POSITION when none
     * is.
     */
    public int getLastVisibleItemPosition() {
        int last = RecyclerView.NO_POSITION;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != null) {
                last = Math.max(last, getPosition(child));
            }
        }
        return last;
    }
}
