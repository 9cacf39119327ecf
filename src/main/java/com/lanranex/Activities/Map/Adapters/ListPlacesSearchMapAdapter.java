/*
 * A RecyclerView adapter that lists place search results, each row showing a title, a description
 * and an icon chosen from the result's type and category. Tapping a row packs that place's
 * coordinates, title, type and feature into an Intent, sets it as the RESULT_OK result of the
 * parent SearchMapActivity and finishes it. The list reference can be swapped with
 * setListPlacesSearch, and the same list is read by position for both binding and clicks. One
 * click timestamp is shared by every row, so the one-second guard applies across the whole list.
 */
package com.lanranex.Activities.Map.Adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lanranex.Activities.Map.Activities.SearchMapActivity;
import com.lanranex.Fragments.Map.Models.PlacesSearch;
import com.lanranex.R;

import java.util.ArrayList;

public class ListPlacesSearchMapAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private ArrayList<PlacesSearch> listPlacesSearch;

    private final Context ctx;

    /**
     * This activity receives the chosen place as its result and is finished by a row tap.
     */
    private final SearchMapActivity activityParent;

    //Click
    private long mLastClickTime = 0;
    /**
     * Minimum gap in milliseconds between two accepted row taps, across all rows.
     */
    private final Integer delayClick = 1000;

    public ListPlacesSearchMapAdapter(Context ctx, ArrayList<PlacesSearch> listPlacesSearch, SearchMapActivity activityParent){
        this.ctx = ctx;
        this.activityParent = activityParent;

        this.listPlacesSearch = listPlacesSearch;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_places_search_map, parent, false);
        return new ListPlacesSearchMapAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        ListPlacesSearchMapAdapter.ViewHolder itemHolder = (ListPlacesSearchMapAdapter.ViewHolder) holder;

        itemHolder.textViewtitle.setText(listPlacesSearch.get(position).getTitle());
        itemHolder.textViewDescription.setText(listPlacesSearch.get(position).getDescription());


        // Only "POI" results get a category-specific icon. Any other type, or a POI with an
        // unlisted category, falls back to ic_poi_search_map. Example: a POI with category "park"
        // shows ic_map_search_park.
        if(listPlacesSearch.get(position).getTypeSearch().equals("POI")){
            switch(listPlacesSearch.get(position).getCategory()){
                case "monument":
                    itemHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(this.ctx, R.drawable.ic_map_search_monument));
                    break;
                case "cultural":
                    itemHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(this.ctx, R.drawable.ic_map_search_cultural));
                    break;
                case "historical":
                    itemHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(this.ctx, R.drawable.ic_map_search_historical));
                    break;
                case "religious":
                    itemHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(this.ctx, R.drawable.ic_map_search_religious));
                    break;
                case "administrative":
                    itemHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(this.ctx, R.drawable.ic_map_search_administrative));
                    break;
                case "bridge":
                    itemHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(this.ctx, R.drawable.ic_map_search_bridge));
                    break;
                case "park":
                    itemHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(this.ctx, R.drawable.ic_map_search_park));
                    break;
                case "fountain":
                    itemHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(this.ctx, R.drawable.ic_map_search_fountain));
                    break;
                case "attraction":
                    itemHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(this.ctx, R.drawable.ic_map_search_attraction));
                    break;
                default:
                    itemHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(this.ctx, R.drawable.ic_poi_search_map));
                    break;
            }
        } else{
            itemHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(this.ctx, R.drawable.ic_poi_search_map));
        }




        // Each bind replaces the listener of a recycled holder, so the tap always acts on the item
        // bound last. Tapping a second row within 1000 ms of an accepted tap is ignored.
        itemHolder.itemSearchPlaces.setOnClickListener(view -> {
            // preventing double, using threshold of 1000 ms
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            // The intent has no target; it only carries the extras that are returned to whoever
            // started SearchMapActivity for a result.
            Intent intent = new Intent();
            intent.putExtra("latitude", listPlacesSearch.get(position).getLatitude());
            intent.putExtra("longitude", listPlacesSearch.get(position).getLongitude());
            intent.putExtra("title", listPlacesSearch.get(position).getTitle());

            intent.putExtra("placeType", listPlacesSearch.get(position).getTypeSearch());
            intent.putExtra("featureSelected", listPlacesSearch.get(position).getFeature());

            // The result is set before finish so it is delivered when the activity closes.
            activityParent.setResult(Activity.RESULT_OK, intent);
            activityParent.finish();
        });
    }

    @Override
    public int getItemCount() {
        return this.listPlacesSearch.size();
    }

    /**
     * Only the reference is swapped. No notify method is called here, so the caller must notify
     * the adapter before the RecyclerView shows the new rows.
     */
    public void setListPlacesSearch(ArrayList<PlacesSearch> listPlacesSearch) {
        this.listPlacesSearch = listPlacesSearch;
    }


    /**
     * Looks up the row's views once per inflated layout, so binding does not repeat findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView textViewtitle;
        private final TextView textViewDescription;
        private final ConstraintLayout itemSearchPlaces;
        private final ImageView imageViewTypePlace;

        public ViewHolder(View itemView) {
            super(itemView);

            textViewtitle = itemView.findViewById(R.id.textViewTitle);
            textViewDescription = itemView.findViewById(R.id.textViewDescription);
            // The row container that receives the tap listener.
            itemSearchPlaces = itemView.findViewById(R.id.itemSearchPlaces);
            imageViewTypePlace = itemView.findViewById(R.id.imageViewTypePlace);
        }
    }
}
