/*
 * Shows the active map filters as chips, each with a cross that removes it. Chips with typeFilter
 * 1 show their display name on a grey tint. Other chips show an icon and tint chosen by their
 * nameDB. Tapping the cross removes the chip from the shown list in place. A type 1 chip also
 * drops its match from the query list, while any other chip is reported to
 * MapFragment.updateTopFilters. Both lists are the caller's own references, so every removal is
 * visible to the caller.
 */
package com.lanranex.Fragments.Map.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lanranex.Fragments.Map.Fragments.MapFragment;
import com.lanranex.Fragments.Map.Models.FilterMap;
import com.lanranex.R;

import java.util.ArrayList;

public class FiltersMapBarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context ctx;
    private ArrayList<FilterMap> listFilterMap;
    /**
     * Filters currently applied to the map query; the cross handler removes entries from this same
     * list object.
     */
    private ArrayList<FilterMap> listFilterMapQUERY;
    /**
     * Must be a MapFragment at runtime, because the cross handler casts it to call
     * updateTopFilters.
     */
    private final Fragment fragmentMapa;
    public FiltersMapBarAdapter(Context ctx,
                                ArrayList<FilterMap> listFilterMap,
                                ArrayList<FilterMap> listFilterMapQUERY,
                                Fragment fragmentMapa) {
        this.ctx = ctx;
        this.listFilterMap = listFilterMap;
        this.fragmentMapa = fragmentMapa;
        this.listFilterMapQUERY = listFilterMapQUERY;
    }
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_map_filter_bar, parent, false);
        return new ViewHolderItem(v);
    }
    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position){
        // Type 1 chips are text-only and hide the icon; all other types are icon-only and hide the
        // text.
        if (listFilterMap.get(position).getTypeFilter() == 1){
            ((ViewHolderItem) holder).imageViewFilter.setVisibility(View.GONE);
            ((ViewHolderItem) holder).textViewNameFilter.setVisibility(View.VISIBLE);
            ((ViewHolderItem) holder).textViewNameFilter.setText(listFilterMap.get(position).getNameDislay());
            ((ViewHolderItem) holder).layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.light_grey));
        }else {
            ((ViewHolderItem) holder).imageViewFilter.setVisibility(View.VISIBLE);
            ((ViewHolderItem) holder).textViewNameFilter.setVisibility(View.GONE);

            // Only these three names set an icon and tint; e.g. "saved" gets the saved icon on the
            // complementary color.
            switch (listFilterMap.get(position).getNameDB()) {
                case "visited":
                    ((ViewHolderItem) holder).imageViewFilter.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_bar_visited));
                    ((ViewHolderItem) holder).layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.colorPrimary));
                    break;
                case "saved":
                    ((ViewHolderItem) holder).imageViewFilter.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_bar_saved));
                    ((ViewHolderItem) holder).layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.colorComplementary));
                    break;
                case "locked":
                    ((ViewHolderItem) holder).imageViewFilter.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_bar_locked));
                    ((ViewHolderItem) holder).layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.light_grey));
                    break;
            }
        }
        ((ViewHolderItem) holder).imageViewCross.setOnClickListener(v -> {
            // The listener is created at bind time, so it reads the holder's current position when
            // tapped; earlier removals may have shifted the row.
            if (listFilterMap.get(holder.getAbsoluteAdapterPosition()).getTypeFilter() == 1){
                // Matches by nameDB and removes only the first match; the break also stops the
                // loop before shifted indices could skip an element.
                for (int i=0; i<listFilterMapQUERY.size(); i++) {
                    if (listFilterMap.get(holder.getAbsoluteAdapterPosition()).getNameDB().equals(listFilterMapQUERY.get(i).getNameDB())) {
                        listFilterMapQUERY.remove(i);
                        break;
                    }
                }
            }else {
                ((MapFragment) fragmentMapa).updateTopFilters(listFilterMap.get(holder.getAbsoluteAdapterPosition()).getNameDB());
            }
            // The holder still reports the removed row's index until notifyItemRemoved is
            // processed, so removal and notification use the same index. For example, tapping row
            // 2 of 4 removes index 2 and notifies index 2.
            listFilterMap.remove(holder.getAbsoluteAdapterPosition());
            notifyItemRemoved(holder.getAbsoluteAdapterPosition());
        });
    }
    @Override
    public int getItemCount() { return listFilterMap.size(); }

    /**
     * Swaps both list references without notifying the adapter, so the caller must trigger a
     * refresh for the new lists to show.
     */
    public void setListFilters(ArrayList<FilterMap> listFilterMap,
                               ArrayList<FilterMap> listFilterMapQUERY) {
        this.listFilterMap = listFilterMap;
        this.listFilterMapQUERY = listFilterMapQUERY;
    }

    /**
     * Looks up the chip's views once per inflated row; bound rows reuse these references.
     */
    public static class ViewHolderItem extends RecyclerView.ViewHolder{
        private final LinearLayout layoutFilter;
        private final TextView textViewNameFilter;
        private final ImageView imageViewCross, imageViewFilter;
        public ViewHolderItem(@NonNull View v) {
            super(v);
            textViewNameFilter = v.findViewById(R.id.textViewNameFilter);
            imageViewCross = v.findViewById(R.id.crossFilter);
            imageViewFilter = v.findViewById(R.id.imageViewFilter);
            layoutFilter = v.findViewById(R.id.layoutFilter);
        }
    }
}
