/*
 * Fills a RecyclerView with one row per country, showing the country's image, its name, and how
 * many cities and points of interest were visited there. There is a single view type, and no row
 * reacts to clicks.
 */
package com.lanranex.Activities.Profile.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lanranex.Activities.Profile.Models.ProgressContinents;
import com.lanranex.R;

import java.util.ArrayList;

public class ProgressContinentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Rows are read straight from this list by position, and the adapter never modifies it.
     */
    private final ArrayList<ProgressContinents> listCountries;
    private final Context ctx;



    public ProgressContinentAdapter(ArrayList<ProgressContinents> listCountries, Context context) {
        this.listCountries = listCountries;
        this.ctx = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View view = inflater.inflate(R.layout.item_progress_continent_county, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The country image is disk-cached in all forms and falls back to default_image when
        // loading fails.
        Glide.with(ctx).load(listCountries.get(position).getImageCountry())
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                .error(R.drawable.default_image).into(((ViewHolder) holder).imageViewCountry);

        ((ViewHolder) holder).textViewCountry.setText(listCountries.get(position).getName());

        // The count and the localized label are joined by a single space, so 3 visited cities
        // become "3 " followed by the cities string.
        String numCitiesText = listCountries.get(position).getCitiesVisited() + " " + ctx.getResources().getString(R.string.identifyed_detail_item_cities);
        ((ViewHolder) holder).textViewNumCities.setText(numCitiesText);

        String numPoisText = listCountries.get(position).getPoisVisited() + " " + ctx.getResources().getString(R.string.identifyed_detail_item_pois);
        ((ViewHolder) holder).textViewNumPois.setText(numPoisText);

    }

    @Override
    public int getItemCount() {
        // One row per list entry, with no header or footer.
        return listCountries.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder
    {

        private final ImageView imageViewCountry;

        private final TextView textViewCountry;
        private final TextView textViewNumCities;
        private final TextView textViewNumPois;


        public ViewHolder(View itemView)
        {
            super(itemView);

            imageViewCountry = itemView.findViewById(R.id.roundedImageView);
            textViewCountry = itemView.findViewById(R.id.textViewName);
            textViewNumCities = itemView.findViewById(R.id.textViewNumCities);
            textViewNumPois = itemView.findViewById(R.id.textViewNumPois);
        }

    }
}
