/*
 * Shows promoted cities, each with a horizontal strip of its promoted points of interest and a
 * "view more" link when the server counts more items than were sent. While the list holds at least
 * LIMIT cities and the caller has not marked the last page, one extra footer row with a progress
 * indicator is added after the cities. getItemCount, getItemViewType and isPositionFooter agree
 * that this footer sits at position listCities.size(). Callers swap the data with setListCities
 * and end pagination with lastLoadPagination, and they must notify the adapter themselves.
 */
package com.lanranex.Activities.Explore.Adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanranex.Activities.Explore.Activities.ExplorePromotedPoisActivity;
import com.lanranex.Activities.Explore.Models.PromotedCity;
import com.lanranex.R;

import java.util.ArrayList;

public class ExplorePromotedCitiesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context ctx;
    private ArrayList<PromotedCity> listCities;

    /**
     * Lists shorter than this are treated as complete and never get a footer row.
     */
    int LIMIT = 20;
    /**
     * Once true, the footer row is dropped from the count, and a bound footer hides its progress
     * view.
     */
    private Boolean lastLoadPagination = false;


    public ExplorePromotedCitiesAdapter(Context ctx, ArrayList<PromotedCity> listCities) {
        this.ctx = ctx;
        this.listCities = listCities;
    }

    /**
     * Only replaces the reference; no change is announced to the RecyclerView here.
     */
    public void setListCities(ArrayList<PromotedCity> listCities) {
        this.listCities = listCities;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder;
        LayoutInflater inflater_notes = LayoutInflater.from(parent.getContext());
        // View type 0 is the footer, as returned by getItemViewType.
        if (viewType == 0) { //Footer is shown
            View view = inflater_notes.inflate(R.layout.footer_view_progress_bar, parent, false);
            viewHolder = new ViewHolderItemProgress(view);
        } else { //Normal item is shown
            View view = inflater_notes.inflate(R.layout.item_explore_promoted_city, parent, false);
            viewHolder = new ViewHolderItemCity(view);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof ViewHolderItemProgress) {
            if (lastLoadPagination) {
                ((ViewHolderItemProgress) holder).layoutFooterProgress.setVisibility(View.GONE);
            } else {
                ((ViewHolderItemProgress) holder).layoutFooterProgress.setVisibility(View.VISIBLE);
            }
        } else if (holder instanceof ViewHolderItemCity) {
            ((ViewHolderItemCity) holder).textViewNameCity.setText(listCities.get(holder.getAbsoluteAdapterPosition()).getName());

            //Promoted city pois adapter
            ExplorePromotedCityPoisAdapter adapter = new ExplorePromotedCityPoisAdapter(ctx, listCities.get(holder.getAbsoluteAdapterPosition()).getPois());
            // Each bind creates a fresh nested adapter and horizontal layout manager for that
            // city's points of interest.
            LinearLayoutManager layoutManagerItems = new LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false);
            ((ViewHolderItemCity) holder).recyclerViewPois.setLayoutManager(layoutManagerItems);
            ((ViewHolderItemCity) holder).recyclerViewPois.setAdapter(adapter);

            // countItems is a numeric string giving the server total; for example "12" with 5
            // points sent shows the link.
            if (Integer.parseInt(listCities.get(holder.getAbsoluteAdapterPosition()).getCountItems()) > listCities.get(holder.getAbsoluteAdapterPosition()).getPois().size()) {
                ((ViewHolderItemCity) holder).textViewViewMore.setVisibility(View.VISIBLE);
            } else {
                ((ViewHolderItemCity) holder).textViewViewMore.setVisibility(View.GONE);
            }

            ((ViewHolderItemCity) holder).textViewViewMore.setOnClickListener(v -> {
                // The position is read when the link is clicked, so the city opened is the one at
                // that row at click time.
                Intent intent = new Intent(ctx, ExplorePromotedPoisActivity.class);
                intent.putExtra("idCity", listCities.get(holder.getAbsoluteAdapterPosition()).getId());
                intent.putExtra("nameCity", listCities.get(holder.getAbsoluteAdapterPosition()).getName());
                ctx.startActivity(intent);

            });
        }
    }

    @Override
    public int getItemCount() {
        // Examples: 15 cities give 15 rows, 20 cities give 21 rows while more pages may come, and
        // 20 give 20 once lastLoadPagination is true.
        if (listCities.size() < LIMIT) {
            return listCities.size();
        } else if (lastLoadPagination) {
            return listCities.size();
        } else {

            return listCities.size() + 1;
        }

    }

    @Override
    public int getItemViewType(int position) {
        //Determine the type of this item is
        //The last is footer
        if (isPositionFooter(position)) {
            return 0; //Is footer return 0
        }
        return 1; //Else return 1
    }

    private boolean isPositionFooter(int position) {
        // True only for the extra row at index listCities.size().
        return position > listCities.size() - 1;
    }

    public void lastLoadPagination(Boolean lastLoadPagination) {
        this.lastLoadPagination = lastLoadPagination;
    }


    /**
     * Holds the footer's loading panel, whose visibility onBindViewHolder sets.
     */
    public static class ViewHolderItemProgress extends RecyclerView.ViewHolder {

        final LinearLayout layoutFooterProgress;

        public ViewHolderItemProgress(View view) {
            super(view);
            layoutFooterProgress = view.findViewById(R.id.loadingPanel);
        }
    }

    /**
     * Holds the city name, the view-more link and the nested RecyclerView for its points of
     * interest.
     */
    public static class ViewHolderItemCity extends RecyclerView.ViewHolder {

        private TextView textViewNameCity, textViewViewMore;
        private RecyclerView recyclerViewPois;


        public ViewHolderItemCity(View itemView) {
            super(itemView);

            textViewNameCity = itemView.findViewById(R.id.textViewNameCity);
            textViewViewMore = itemView.findViewById(R.id.textViewViewMore);
            recyclerViewPois = itemView.findViewById(R.id.recyclerViewPois);
        }
    }

}
