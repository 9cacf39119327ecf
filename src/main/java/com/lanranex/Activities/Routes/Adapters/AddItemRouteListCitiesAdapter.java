/*
 * Lists cities, each with its image and its visited/total point counts. Tapping a city opens
 * AddItemRouteListBuildingsActivity through the host's launcher, passing the city's id, name and
 * country id, the two filter flags, and the route and folder ids. As in the other list adapters, a
 * progress footer row is added when there are at least LIMIT cities and the last page is not
 * flagged. Clicks are debounced by one timestamp shared by all rows.
 */
package com.lanranex.Activities.Routes.Adapters;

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
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.lanranex.Activities.Routes.Activities.AddItemRouteListBuildingsActivity;
import com.lanranex.Fragments.Gallery.Model.ListCity;
import com.lanranex.R;

import java.util.ArrayList;

public class AddItemRouteListCitiesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Rows read this list by adapter position; replacing it through setListCiudades needs a notify
     * afterwards.
     */
    public ArrayList<ListCity> listCiudades;
    private final Context ctx;
    /**
     * Footer threshold: 19 cities give 19 rows, while 20 cities give 21 until the last page is
     * flagged.
     */
    private static final int LIMIT = 20;
    private Boolean lastLoadPagination = false;
    /**
     * These are public and not final, so the host can change them; each click forwards whatever
     * values they hold at that moment.
     */
    public Boolean filterVisited;
    public Boolean filterSaved;
    /**
     * This timestamp is shared by every row, so an accepted tap on one city blocks taps on all
     * cities for delayClick ms.
     */
    private long mLastClickTime = 0;
    private final Integer delayClick = 1000;
    private final String idRoute;
    private final String idFolder;
    /**
     * Launching through the host's launcher lets the host receive the buildings screen's result.
     */
    private final ActivityResultLauncher<Intent> activityResultBackFiltersAddPoiRoute;

    public AddItemRouteListCitiesAdapter(Context ctx, ArrayList<ListCity> listCiudades, Boolean filterVisited, Boolean filterSaved, String idRoute, String idFolder, ActivityResultLauncher<Intent> activityResultBackFiltersAddPoiRoute) {
        this.ctx = ctx;
        this.listCiudades = listCiudades;
        this.filterVisited = filterVisited;
        this.filterSaved = filterSaved;
        this.idRoute = idRoute;
        this.idFolder = idFolder;
        this.activityResultBackFiltersAddPoiRoute = activityResultBackFiltersAddPoiRoute;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder;

        // Type 0 marks the footer position, as decided by getItemViewType.
        if (viewType == 0) {
            v = inflater.inflate(R.layout.footer_view_progress_bar, parent, false);
            viewHolder = new AddItemRouteListCitiesAdapter.ViewHolderItemProgress(v);
        } else {
            v = inflater.inflate(R.layout.item_countries, parent, false);
            viewHolder = new AddItemRouteListCitiesAdapter.ViewHolderItem(v);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof AddItemRouteListCitiesAdapter.ViewHolderItemProgress) {
            // The footer is hidden rather than removed when it is bound after the last page is
            // flagged.
            if (lastLoadPagination) {
                ((AddItemRouteListCitiesAdapter.ViewHolderItemProgress) holder).layoutFooterProgress.setVisibility(View.GONE);
            } else {
                ((AddItemRouteListCitiesAdapter.ViewHolderItemProgress) holder).layoutFooterProgress.setVisibility(View.VISIBLE);
            }
        } else {
            ((AddItemRouteListCitiesAdapter.ViewHolderItem) holder).nombreCiudad.setText(listCiudades.get(holder.getAbsoluteAdapterPosition()).getName());
            RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);
            // Cross-fades the image in on load and shows default_image if it fails.
            Glide.with(ctx).load(listCiudades.get(holder.getAbsoluteAdapterPosition()).getImage()).transition(DrawableTransitionOptions.withCrossFade()).apply(options).error(R.drawable.default_image).into(((AddItemRouteListCitiesAdapter.ViewHolderItem) holder).imagenCiudad);

            ((AddItemRouteListCitiesAdapter.ViewHolderItem) holder).linearLayoutTotalPois.setVisibility(View.VISIBLE);

            ((AddItemRouteListCitiesAdapter.ViewHolderItem) holder).textViewNumVisitedPois.setText(listCiudades.get(holder.getAbsoluteAdapterPosition()).getNumVisitedPois());
            ((AddItemRouteListCitiesAdapter.ViewHolderItem) holder).textViewNumTotalPois.setText(listCiudades.get(holder.getAbsoluteAdapterPosition()).getNumTotalPois());
            // The counts are compared with equals, so the completed background appears only when
            // visited equals total, e.g. 7 of 7; 6 of 7 gets the normal background.
            if (listCiudades.get(holder.getAbsoluteAdapterPosition()).getNumVisitedPois().equals(listCiudades.get(holder.getAbsoluteAdapterPosition()).getNumTotalPois())) {
                ((AddItemRouteListCitiesAdapter.ViewHolderItem) holder).linearLayoutTotalPois.setBackground(ContextCompat.getDrawable(ctx, R.drawable.rounded_background_owner_route_completed));
            } else {
                ((AddItemRouteListCitiesAdapter.ViewHolderItem) holder).linearLayoutTotalPois.setBackground(ContextCompat.getDrawable(ctx, R.drawable.rounded_background_owner_route));
            }

            ((AddItemRouteListCitiesAdapter.ViewHolderItem) holder).itemView.setOnClickListener(v -> {
                // Preventing multiple clicks, using threshold of 1 second
                if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                    // A tap less than 1000 ms after the last accepted one is dropped; for example,
                    // a tap 400 ms later does nothing.
                    return;
                }
                // The timestamp is updated before the position check, so even a tap on a row that
                // is being removed starts the one-second window.
                mLastClickTime = SystemClock.elapsedRealtime();

                Intent intent = new Intent(ctx, AddItemRouteListBuildingsActivity.class);
                int clickedPosition = holder.getAbsoluteAdapterPosition();
                // NO_POSITION means the holder is no longer tied to an adapter position; returning
                // here avoids listCiudades.get(-1).
                if (clickedPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                intent.putExtra("idCiudad", listCiudades.get(clickedPosition).getId());
                intent.putExtra("nameCiudad", listCiudades.get(clickedPosition).getName());
                intent.putExtra("idCountry", listCiudades.get(clickedPosition).getIdCountry());

                intent.putExtra("filterVisited", filterVisited);
                intent.putExtra("filterSaved", filterSaved);

                intent.putExtra("idRoute", idRoute);
                intent.putExtra("idFolder", idFolder);

                activityResultBackFiltersAddPoiRoute.launch(intent);
            });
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
     * The extra row exists only while more pages may follow, and it is bound as the progress
     * footer.
     */
    @Override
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

    public void setListCiudades(ArrayList<ListCity> listCiudades) {
        this.listCiudades = listCiudades;
    }

    /**
     * With 20 cities, position 20 is the footer.
     */
    private boolean isPositionFooter(int position) {
        return (position > listCiudades.size() - 1);
    }


    /**
     * Only stores the flag; the row count changes after the next notify.
     */
    public void lastLoadPagination(Boolean aux) {
        this.lastLoadPagination = aux;
    }

    /**
     * Holds the progress footer's loadingPanel.
     */
    private static class ViewHolderItemProgress extends RecyclerView.ViewHolder {

        final LinearLayout layoutFooterProgress;

        public ViewHolderItemProgress(View view) {
            super(view);
            this.layoutFooterProgress = view.findViewById(R.id.loadingPanel);
        }
    }

    /**
     * Holds a city row's name, image and counter views.
     */
    public static class ViewHolderItem extends RecyclerView.ViewHolder {

        final TextView nombreCiudad;
        final ImageView imagenCiudad;
        final LinearLayout linearLayoutTotalPois;
        final TextView textViewNumVisitedPois;
        final TextView textViewNumTotalPois;

        public ViewHolderItem(View view) {
            super(view);
            this.nombreCiudad = view.findViewById(R.id.nombre);
            this.imagenCiudad = view.findViewById(R.id.image);
            this.linearLayoutTotalPois = view.findViewById(R.id.linearLayoutTotalPois);
            this.textViewNumVisitedPois = view.findViewById(R.id.textViewNumVisitedPois);
            this.textViewNumTotalPois = view.findViewById(R.id.textViewNumTotalPois);
        }
    }
}
