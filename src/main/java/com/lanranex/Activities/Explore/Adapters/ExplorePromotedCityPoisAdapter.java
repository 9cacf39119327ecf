/*
 * Fills the horizontal strip of promoted points of interest inside one city row of
 * ExplorePromotedCitiesAdapter. Each card loads its image through Glide and shows the name,
 * discount title and discount text. A tap opens PoiDetailsActivity with the point's name and id.
 * The list is fixed when the adapter is built, and there is no footer or second view type.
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

public class ExplorePromotedCityPoisAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context ctx;
    /**
     * The city's point list, passed in by the parent adapter for each bind.
     */
    private ArrayList<PromotedPoi> listCityPois;


    public ExplorePromotedCityPoisAdapter(Context ctx, ArrayList<PromotedPoi> listCityPois) {
        this.ctx = ctx;
        this.listCityPois = listCityPois;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater_notes = LayoutInflater.from(parent.getContext());
        // Uses the same card layout as ExplorePromotedPoisAdapter.
        View view = inflater_notes.inflate(R.layout.item_explore_promoted_poi, parent, false);
        return new ExplorePromotedCityPoisAdapter.ViewHolderItem(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // DiskCacheStrategy.ALL keeps both the source and the resized image on disk, and
        // default_image is shown if loading fails.
        RequestBuilder<Drawable> builder = Glide.with(ctx)
                .load(listCityPois.get(holder.getAbsoluteAdapterPosition()).getImage())
                .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL))
                .error(R.drawable.default_image);


        // Loading into the view also replaces any image request left on a recycled holder.
        builder.into(((ExplorePromotedCityPoisAdapter.ViewHolderItem) holder).imageViewItem);

        ((ExplorePromotedCityPoisAdapter.ViewHolderItem) holder).textViewTitle.setText(listCityPois.get(holder.getAbsoluteAdapterPosition()).getName());
        ((ExplorePromotedCityPoisAdapter.ViewHolderItem) holder).textViewTitleDiscount.setText(listCityPois.get(holder.getAbsoluteAdapterPosition()).getTitleDiscount());
        ((ExplorePromotedCityPoisAdapter.ViewHolderItem) holder).textViewDiscount.setText(listCityPois.get(holder.getAbsoluteAdapterPosition()).getDiscount());

        ((ExplorePromotedCityPoisAdapter.ViewHolderItem) holder).itemView.setOnClickListener(view -> {
            Intent intent = new Intent(ctx, PoiDetailsActivity.class);
            intent.putExtra("namePoi", listCityPois.get(position).getName());
            intent.putExtra("idPoi", listCityPois.get(position).getId());
            ctx.startActivity(intent);
        });
    }


    @Override
    public int getItemCount() {
        // One card per point; an empty list shows nothing.
        return listCityPois.size();
    }


    public static class ViewHolderItem extends RecyclerView.ViewHolder {

        /**
         * imageViewIcon is looked up, but bind leaves it as the layout defines it.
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
