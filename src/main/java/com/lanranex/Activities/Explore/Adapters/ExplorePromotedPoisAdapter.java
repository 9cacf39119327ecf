/*
 * Shows a vertical or grid list of promoted points of interest using the same card layout as the
 * city strips. Each bind loads the image through Glide with disk caching and a default image on
 * error, then sets the name, discount title and discount. A tap opens PoiDetailsActivity with the
 * point's name and id. The row count equals the list size, so no footer row is ever shown.
 */
package com.lanranex.Activities.Explore.Adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lanranex.Activities.Explore.Models.PromotedPoi;
import com.lanranex.Activities.POIDetails.Activities.PoiDetailsActivity;
import com.lanranex.R;

import java.util.ArrayList;

public class ExplorePromotedPoisAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context ctx;
    /**
     * The list reference is kept as passed, with no setter to replace it.
     */
    private ArrayList<PromotedPoi> listPois;
    private Boolean lastLoadPagination = false;


    public ExplorePromotedPoisAdapter(Context ctx, ArrayList<PromotedPoi> listPois) {
        this.ctx = ctx;
        this.listPois = listPois;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater_notes = LayoutInflater.from(parent.getContext());
        View view = inflater_notes.inflate(R.layout.item_explore_promoted_poi, parent, false);
        return new ExplorePromotedPoisAdapter.ViewHolderItem(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // DiskCacheStrategy.ALL caches source and resized images on disk, and default_image is the
        // fallback when loading fails.
        RequestBuilder<Drawable> builder = Glide.with(ctx)
                .load(listPois.get(holder.getAbsoluteAdapterPosition()).getImage())
                .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL))
                .error(R.drawable.default_image);


        // Loading into the view also replaces any image request left on a recycled holder.
        builder.into(((ExplorePromotedPoisAdapter.ViewHolderItem) holder).imageViewItem);

        ((ExplorePromotedPoisAdapter.ViewHolderItem) holder).textViewTitle.setText(listPois.get(holder.getAbsoluteAdapterPosition()).getName());
        ((ExplorePromotedPoisAdapter.ViewHolderItem) holder).textViewTitleDiscount.setText(listPois.get(holder.getAbsoluteAdapterPosition()).getTitleDiscount());
        ((ExplorePromotedPoisAdapter.ViewHolderItem) holder).textViewDiscount.setText(listPois.get(holder.getAbsoluteAdapterPosition()).getDiscount());

        ((ExplorePromotedPoisAdapter.ViewHolderItem) holder).itemView.setOnClickListener(view -> {
            Intent intent = new Intent(ctx, PoiDetailsActivity.class);
            intent.putExtra("namePoi", listPois.get(position).getName());
            intent.putExtra("idPoi", listPois.get(position).getId());
            ctx.startActivity(intent);
        });
    }


    @Override
    public int getItemCount() {
        // Exactly one row per point, so the count never includes a footer.
        return listPois.size();
    }


    public static class ViewHolderItem extends RecyclerView.ViewHolder {

        /**
         * imageViewIcon is looked up, but onBindViewHolder never sets it.
         */
        private ImageView imageViewItem, imageViewIcon;
        private TextView textViewTitle, textViewTitleDiscount, textViewDiscount;


        public ViewHolderItem(View itemView) {
            super(itemView);

            imageViewItem = itemView.findViewById(R.id.imageViewItem);
            textViewTitle = itemView.findViewById(R.id.textViewTitle);
            imageViewIcon = itemView.findViewById(R.id.imageViewIcon);
            textViewTitleDiscount = itemView.findViewById(R.id.textViewTitleDiscount);
            textViewDiscount = itemView.findViewById(R.id.textViewDiscount);
        }
    }

}
