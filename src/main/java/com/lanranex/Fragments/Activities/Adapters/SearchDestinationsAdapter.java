/*
 * Adapter for the search results list of ActivitiesFragment: a null entry marks a row offering a
 * free-text search for textSearch, and every other entry is a Destination row. A click on either
 * kind hides the keyboard, sets the fragment's destination id and title, shows its loading layout,
 * requests page 1 of results and closes the search panel, then logs an analytics event. Each click
 * casts parentFragment to ActivitiesFragment, so it must be one. The setters only replace fields;
 * the caller must notify the adapter.
 */
package com.lanranex.Fragments.Activities.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.Fragments.Activities.Fragments.ActivitiesFragment;
import com.lanranex.Fragments.Activities.Models.Destination;
import com.lanranex.R;

import java.util.ArrayList;

public class SearchDestinationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<Destination> listDestinations;
    private final Context ctx;
    private final Fragment parentFragment;
    /**
     * Query text shown in the text row and passed to the fragment on click; it is read at bind and
     * click time, so it must be set before the list is displayed.
     */
    private String textSearch;

    public SearchDestinationsAdapter(Context ctx, ArrayList<Destination> listDestinations, Fragment parentFragment) {
        this.listDestinations = listDestinations;
        this.ctx = ctx;
        this.parentFragment = parentFragment;
    }

    public void setListDestinations(ArrayList<Destination> listDestinations) {
        this.listDestinations = listDestinations;
    }

    public void setTextSearch(String textSearch) {
        this.textSearch = textSearch;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder;
        View view;
        // viewType 0 comes from a null list entry and uses the text-search layout.
        if (viewType == 0) {
            view = layoutInflater.inflate(R.layout.item_activities_search_text, parent, false);
            viewHolder = new ViewHolderItemText(view);
        } else {
            view = layoutInflater.inflate(R.layout.item_places_search_map, parent, false);
            viewHolder = new ViewHolderItem(view);
        }
        // Return View Holder
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof ViewHolderItemText) {
            ((ViewHolderItemText) holder).textViewTitle.setText(ctx.getString(R.string.search_activities_text, textSearch));

            // The text row has no Destination, so the fragment's idDestination is set to
            // DEFAULT_DESTINATION_ID_ACTIVITIES and the query itself is used as title and search
            // term; the true flags mark the text path, while the destination path below passes
            // false.
            holder.itemView.setOnClickListener(v -> {
                Tools.hideKeyboardFrom(ctx, holder.itemView);

                ((ActivitiesFragment) parentFragment).idDestination = Constants.DEFAULT_DESTINATION_ID_ACTIVITIES;
                ((ActivitiesFragment) parentFragment).setDestinationTitle(textSearch, true);

                ((ActivitiesFragment) parentFragment).showLayoutLoading(textSearch, true, false);

                ((ActivitiesFragment) parentFragment).getActivitiesByText(false, 1, textSearch);
                ((ActivitiesFragment) parentFragment).resetAndHideLayoutSearch();

                //Realizamos tracking en firebase
                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"activities select result text"}, "select_action");


            });

        } else {

            ((ViewHolderItem) holder).textViewtitle.setText(listDestinations.get(holder.getBindingAdapterPosition()).getNameDestination());
            ((ViewHolderItem) holder).textViewDescription.setText(listDestinations.get(holder.getBindingAdapterPosition()).getLocation());
            ((ViewHolderItem) holder).imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_poi_search_map));

            // The row is read again at click time through its absolute position, guarded against
            // NO_POSITION, so a click on a removed row does nothing.
            holder.itemView.setOnClickListener(v -> {
                if (holder.getAbsoluteAdapterPosition() == RecyclerView.NO_POSITION) return;
                Tools.hideKeyboardFrom(ctx, holder.itemView);

                ((ActivitiesFragment) parentFragment).idDestination = listDestinations.get(holder.getAbsoluteAdapterPosition()).getId();
                ((ActivitiesFragment) parentFragment).setDestinationTitle(listDestinations.get(holder.getAbsoluteAdapterPosition()).getNameDestination(), false);

                ((ActivitiesFragment) parentFragment).showLayoutLoading(listDestinations.get(holder.getAbsoluteAdapterPosition()).getNameDestination(), false, false);

                ((ActivitiesFragment) parentFragment).getDestinationsActivities(false, 1, listDestinations.get(holder.getAbsoluteAdapterPosition()).getId());
                ((ActivitiesFragment) parentFragment).resetAndHideLayoutSearch();

                //Realizamos tracking en firebase
                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"activities select result"}, "select_action");


            });
        }
    }

    @Override
    public int getItemCount() {
        // The count includes the null marker entry, which becomes the text-search row.
        return listDestinations.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry is what makes a row the text-search row: a list [null, A, B] shows the
        // search-text row, then two destination rows.
        if (listDestinations.get(position) == null) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Holder for a destination row; the icon is set to the same point-of-interest drawable on
     * every bind.
     */
    public static class ViewHolderItem extends RecyclerView.ViewHolder {
        private final TextView textViewtitle;
        private final TextView textViewDescription;
        private final ConstraintLayout itemSearchPlaces;
        private final ImageView imageViewTypePlace;

        public ViewHolderItem(View view) {
            super(view);

            textViewtitle = view.findViewById(R.id.textViewTitle);
            textViewDescription = view.findViewById(R.id.textViewDescription);
            itemSearchPlaces = view.findViewById(R.id.itemSearchPlaces);
            imageViewTypePlace = view.findViewById(R.id.imageViewTypePlace);
        }

    }

    /**
     * Holder for the text-search row, whose title is built from the search_activities_text string
     * and textSearch.
     */
    public static class ViewHolderItemText extends RecyclerView.ViewHolder {
        private final TextView textViewTitle;

        public ViewHolderItemText(View view) {
            super(view);

            textViewTitle = view.findViewById(R.id.textViewTitle);
        }

    }

}
