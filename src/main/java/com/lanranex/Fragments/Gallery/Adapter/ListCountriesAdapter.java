/*
 * Feeds a RecyclerView with countries, each row showing a name and a Glide-loaded image, plus an
 * optional trailing progress footer for pagination. getItemCount decides whether the footer row
 * exists, getItemViewType marks the position past the last country as type 0, and the create and
 * bind methods build and fill the matching holder. Tapping a country opens ListCitiesActivity
 * through the supplied launcher with the country and both filter flags, and logs an analytics
 * event. setListPaises and lastLoadPagination do not refresh the view, so the owner must notify
 * the adapter after calling them.
 */
package com.lanranex.Fragments.Gallery.Adapter;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.lanranex.Activities.Gallery.Activities.ListCitiesActivity;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.Fragments.Gallery.Model.ListCountry;
import com.lanranex.R;

import java.util.ArrayList;

public class ListCountriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Page size: a list shorter than this is treated as complete and gets no footer row.
     */
    private static final int LIMIT = 20;

    /**
     * lastLoadPagination starts false and is set by the owner once the last page has arrived,
     * which removes or hides the footer.
     */
    private Boolean lastLoadPagination = false, filterVisited, filterSaved;
    public ArrayList<ListCountry> listPaises;
    private final Context ctx;
    /**
     * Time of the last accepted tap, shared by all rows, so one tap blocks taps on every row for
     * delayClick milliseconds.
     */
    private long mLastClickTime = 0;
    private final Integer delayClick = 1000;
    private final ActivityResultLauncher<Intent> activityResultListFilters;

    public ListCountriesAdapter(Context context, ArrayList<ListCountry> listPaises, Boolean filterVisited,
                                Boolean filterSaved, ActivityResultLauncher<Intent> activityResultListFilters) {
        ctx = context;
        this.listPaises = listPaises;
        this.filterVisited = filterVisited;
        this.filterSaved = filterSaved;
        this.activityResultListFilters = activityResultListFilters;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        final View view;
        RecyclerView.ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 0) {
            view = inflater.inflate(R.layout.footer_view_progress_bar, parent, false);
            holder = new ViewHolderItemProgress(view);
        } else {
            view = inflater.inflate(R.layout.item_countries, parent, false);
            holder = new ViewHolderItem(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolderItemProgress) {
            if (lastLoadPagination) ((ViewHolderItemProgress) holder).layoutFooterProgress.setVisibility(View.GONE);
            else ((ViewHolderItemProgress) holder).layoutFooterProgress.setVisibility(View.VISIBLE);
        } else {
            final ViewHolderItem item = (ViewHolderItem) holder;

            // The holder's current adapter position is read instead of the position argument, both
            // here and inside the click listener at tap time.
            item.nombrePais.setText(listPaises.get(holder.getAbsoluteAdapterPosition()).getName());
            // Glide keeps both the original and the transformed image in its disk cache; a failed
            // load shows default_image.
            RequestOptions myOptions = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL);
            Glide.with(ctx).load(listPaises.get(holder.getAbsoluteAdapterPosition()).getImage())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(myOptions)
                    .error(R.drawable.default_image)
                    .into(item.imagePais);

            item.itemPais.setOnClickListener(view -> {

                // Example: a tap accepted at 5000 ms sets mLastClickTime; a tap at 5600 ms is
                // ignored because 600 < 1000, and one at 6100 ms is accepted and becomes the new
                // reference.
                if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick)
                    return;
                else mLastClickTime = SystemClock.elapsedRealtime();

                Intent cities = new Intent(ctx, ListCitiesActivity.class);
                cities.putExtra("idPais", listPaises.get(holder.getAbsoluteAdapterPosition()).getId());
                cities.putExtra("namePais", listPaises.get(holder.getAbsoluteAdapterPosition()).getName());
                cities.putExtra("filterVisited", filterVisited);
                cities.putExtra("filterSaved", filterSaved);
                cities.putExtra("idUserOther", "");
                // Launching through the ActivityResultLauncher sends the cities screen's result
                // back to whoever registered the launcher.
                activityResultListFilters.launch(cities);

                Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"galeria ciudades"},
                        "open", listPaises.get(holder.getAbsoluteAdapterPosition()).getId(),Constants.ANALYTICS_TYPE_COUNTRY);

            });
        }
    }

    @Override
    public int getItemCount() {
        // Example: 15 countries give 15 rows; 20 countries give 21 rows, the last being the footer
        // at position 20, until lastLoadPagination is true, which brings the count back to 20.
        if (listPaises.size() < LIMIT) return listPaises.size();
        if (lastLoadPagination) return listPaises.size();
        return listPaises.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionFooter(position)) return 0;
        else return 1;
    }

    public void setListPaises(ArrayList<ListCountry> listPaises) {
        this.listPaises = listPaises;
    }

    private boolean isPositionFooter(int position) {
        // True only for the position just past the last country, which exists only when
        // getItemCount added the footer row.
        return position > listPaises.size() - 1;
    }

    public void lastLoadPagination(Boolean lastLoadPagination) {
        this.lastLoadPagination = lastLoadPagination;
    }


    /**
     * Wraps the footer layout; only its loadingPanel is toggled between visible and gone.
     */
    public static class ViewHolderItemProgress extends RecyclerView.ViewHolder {

        final LinearLayout layoutFooterProgress;

        public ViewHolderItemProgress(View view) {
            super(view);
            layoutFooterProgress = view.findViewById(R.id.loadingPanel);
        }
    }

    private static class ViewHolderItem extends RecyclerView.ViewHolder {

        final ConstraintLayout itemPais;
        final TextView nombrePais;
        final ImageView imagePais;

        public ViewHolderItem(View view) {
            super(view);

            itemPais = view.findViewById(R.id.itemPais);
            nombrePais = view.findViewById(R.id.nombre);
            imagePais = view.findViewById(R.id.image);
        }
    }
}
