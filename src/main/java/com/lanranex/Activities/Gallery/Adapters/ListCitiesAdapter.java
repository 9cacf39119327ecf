/*
 * Feeds a RecyclerView list of cities from listCiudades and appends a progress footer while more
 * pages may follow. Each city row shows its name, a cross-faded image and a visited/total POI
 * counter whose background marks a fully visited city. A tap, limited to one per second across all
 * rows, launches ListBuildingsActivity through the supplied result launcher. It passes the city's
 * ids and name, the filter flags given at construction, and the onlyVisited and idUserOther values
 * set beforehand through their setters.
 */
package com.lanranex.Activities.Gallery.Adapters;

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
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.lanranex.Activities.Gallery.Activities.ListBuildingsActivity;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.Fragments.Gallery.Model.ListCity;
import com.lanranex.R;

import java.util.ArrayList;

public class ListCitiesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Fewer than 20 cities means no footer cell; 20 or more adds one until lastLoadPagination is
     * set.
     */
    private static final int LIMIT = 20;
    /**
     * Set through lastLoadPagination(Boolean); true removes the footer from the count and hides it
     * if it is bound.
     */
    private Boolean lastLoadPagination = false;
    private final Context ctx;
    public ArrayList<ListCity> listCiudades;
    /**
     * Fixed at construction and forwarded unchanged on every tap.
     */
    private final Boolean filterVisited;
    private final Boolean filterSaved;
    /**
     * Changed only through the setters; whatever values hold at the moment of a tap are sent.
     */
    private Boolean onlyVisited = false;
    private String idUserOther = "";
    /**
     * Elapsed-realtime of the last accepted tap, shared by every row.
     */
    private long mLastClickTime = 0;
    private final Integer delayClick = 1000;
    /**
     * Launching through this launcher delivers the buildings screen's result to whoever registered
     * it, not to this adapter.
     */
    private final ActivityResultLauncher<Intent> activityResultListFilters;

    public ListCitiesAdapter(
            Context ctx,
            ArrayList<ListCity> listCiudades,
            Boolean filterVisited,
            Boolean filterSaved,
            ActivityResultLauncher<Intent> activityResultListFilters
    ) {
        this.ctx = ctx;
        this.listCiudades = listCiudades;
        this.filterVisited = filterVisited;
        this.filterSaved = filterSaved;
        this.activityResultListFilters = activityResultListFilters;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder;
        // viewType 0 is returned only for the footer position; all other positions inflate a city
        // row.
        if (viewType == 0) {
            View v1 = inflater.inflate(R.layout.footer_view_progress_bar, parent, false);
            viewHolder = new ViewHolderItemProgress(v1);
        } else {
            View v1 = inflater.inflate(R.layout.item_countries, parent, false);
            viewHolder = new ViewHolderItem(v1);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The footer hides its loading panel once the last page has loaded.
        if (holder instanceof ViewHolderItemProgress viewHolderProgress) {
            if (lastLoadPagination) {
                viewHolderProgress.layoutFooterProgress.setVisibility(View.GONE);
            } else {
                viewHolderProgress.layoutFooterProgress.setVisibility(View.VISIBLE);
            }
        } else {
            ((ViewHolderItem) holder).nombreCiudad.setText(listCiudades.get(holder.getAbsoluteAdapterPosition()).getName());

            // Disk caching of every image variant lets recycled rows reload city images without
            // fetching them again.
            RequestOptions requestOptions = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL);

            Glide
                    .with(ctx)
                    .load(listCiudades.get(holder.getAbsoluteAdapterPosition()).getImage())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(requestOptions)
                    .error(R.drawable.default_image)
                    .into(((ViewHolderItem) holder).imagenCiudad);

            ((ViewHolderItem) holder).linearLayoutTotalPois.setVisibility(View.VISIBLE);
            ((ViewHolderItem) holder).textViewNumVisitedPois.setText(listCiudades.get(holder.getAbsoluteAdapterPosition()).getNumVisitedPois());
            ((ViewHolderItem) holder).textViewNumTotalPois.setText(listCiudades.get(holder.getAbsoluteAdapterPosition()).getNumTotalPois());

            // The counts are compared with equals, so for example 12 visited of 12 gets the
            // completed background. Both branches set a background because a recycled row would
            // otherwise keep its previous one.
            if (listCiudades.get(holder.getAbsoluteAdapterPosition()).getNumVisitedPois().equals(listCiudades.get(holder.getAbsoluteAdapterPosition()).getNumTotalPois())) {
                ((ViewHolderItem) holder).linearLayoutTotalPois.setBackground(ContextCompat.getDrawable(ctx, R.drawable.rounded_background_owner_route_completed));
            } else {
                ((ViewHolderItem) holder).linearLayoutTotalPois.setBackground(ContextCompat.getDrawable(ctx, R.drawable.rounded_background_owner_route));
            }

            ((ViewHolderItem) holder).itemView
                    .setOnClickListener(view -> {
                        // Prevent double click
                        if ((SystemClock.elapsedRealtime() - mLastClickTime) < delayClick) {
                            // A tap within 1000 ms of the last accepted one, on any row, is
                            // ignored.
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();

                        Intent intent = new Intent(ctx, ListBuildingsActivity.class);
                        intent.putExtra("idCiudad", listCiudades.get(holder.getAbsoluteAdapterPosition()).getId());
                        intent.putExtra("nameCiudad", listCiudades.get(holder.getAbsoluteAdapterPosition()).getName());
                        intent.putExtra("idCountry", listCiudades.get(holder.getAbsoluteAdapterPosition()).getIdCountry());
                        intent.putExtra("filterVisited", filterVisited);
                        intent.putExtra("filterSaved", filterSaved);
                        intent.putExtra("onlyVisited", onlyVisited);
                        intent.putExtra("idUserOther", idUserOther);
                        // The result comes back through the launcher's registered callback.
                        activityResultListFilters.launch(intent);

                        Tools.logFirebaseEvent(ctx,
                                new String[]{"to"},
                                new String[]{"galeria pois"},
                                "open",
                                listCiudades.get(holder.getAbsoluteAdapterPosition()).getId(),
                                Constants.ANALYTICS_TYPE_CITY
                        );
                    });
        }
    }

    /**
     * Example: 19 cities give 19 rows. 20 cities give 21, the last being the footer, until
     * lastLoadPagination(true) brings it back to 20.
     */
    public int getItemCount() {
        if (listCiudades.size() < LIMIT) {
            return listCiudades.size();
        } else {
            if (lastLoadPagination) {
                return listCiudades.size();
            } else {
                return listCiudades.size() + 1;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionFooter(position)) {
            return 0;
        }

        return 1;
    }

    /**
     * Only swaps the reference; the RecyclerView redraws only after a notify call from outside.
     */
    public void setListCiudades(ArrayList<ListCity> listCiudades) {
        this.listCiudades = listCiudades;
    }

    /**
     * Any position past the last city is the footer; with 20 cities, position 20.
     */
    private boolean isPositionFooter(int position) {
        return position > listCiudades.size() - 1;
    }

    public void lastLoadPagination(Boolean value) {
        lastLoadPagination = value;
    }

    public void setOnlyVisited(Boolean val) {
        onlyVisited = val;
    }

    /**
     * The value is read only when a tap builds the intent, so setting it beforehand is enough.
     */
    public void setIdUserOther(String val) {
        idUserOther = val;
    }

    public static class ViewHolderItemProgress extends RecyclerView.ViewHolder {

        final LinearLayout layoutFooterProgress;

        public ViewHolderItemProgress(View v) {
            super(v);
            layoutFooterProgress = v.findViewById(R.id.loadingPanel);
        }

    }

    public static class ViewHolderItem extends RecyclerView.ViewHolder {

        final TextView nombreCiudad;
        final ImageView imagenCiudad;
        final LinearLayout linearLayoutTotalPois;
        final TextView textViewNumVisitedPois;
        final TextView textViewNumTotalPois;

        public ViewHolderItem(View itemView) {
            super(itemView);
            nombreCiudad = itemView.findViewById(R.id.nombre);
            imagenCiudad = itemView.findViewById(R.id.image);
            linearLayoutTotalPois = itemView.findViewById(R.id.linearLayoutTotalPois);
            textViewNumVisitedPois = itemView.findViewById(R.id.textViewNumVisitedPois);
            textViewNumTotalPois = itemView.findViewById(R.id.textViewNumTotalPois);
        }
    }

}
