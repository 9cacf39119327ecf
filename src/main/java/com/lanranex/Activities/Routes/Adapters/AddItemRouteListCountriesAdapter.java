/*
 * Lists countries with a name and an image. Tapping a country opens AddItemRouteListCitiesActivity
 * through the host's launcher, passing the country's id and name, the route and folder ids, and
 * the two filter flags fixed at construction. As in the other list adapters, a progress footer row
 * is added when there are at least LIMIT countries and the last page is not flagged. Clicks are
 * debounced by one timestamp shared by all rows.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.lanranex.Activities.Routes.Activities.AddItemRouteListCitiesActivity;
import com.lanranex.Fragments.Gallery.Model.ListCountry;
import com.lanranex.R;

import java.util.ArrayList;

public class AddItemRouteListCountriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ArrayList<ListCountry> listPaises;
    private final Context ctx;
    /**
     * Footer threshold: 19 countries give 19 rows, while 20 give 21 until the last page is
     * flagged.
     */
    private static final int LIMIT = 20;
    private Boolean lastLoadPagination = false;
    /**
     * Shared by all rows, so an accepted tap on one country blocks every row for delayClick ms.
     */
    private long mLastClickTime = 0;
    private final Integer delayClick = 1000;
    private final String idRoute;
    private final String idFolder;
    private final Boolean filterVisited;
    private final Boolean filterSaved;
    /**
     * Comes from the host, so the host receives the result of the cities screen.
     */
    private final ActivityResultLauncher<Intent> activityResultListFilters;

    public AddItemRouteListCountriesAdapter(Context ctx, ArrayList<ListCountry> listPaises, String idRoute, String idFolder, Boolean filterVisited, Boolean filterSaved, ActivityResultLauncher<Intent> activityResultListFilters) {
        this.ctx = ctx;
        this.listPaises = listPaises;
        this.idRoute = idRoute;
        this.idFolder = idFolder;
        this.filterVisited = filterVisited;
        this.filterSaved = filterSaved;
        this.activityResultListFilters = activityResultListFilters;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder;

        // Type 0 is the footer, matching getItemViewType.
        if (viewType == 0) {
            v = inflater.inflate(R.layout.footer_view_progress_bar, parent, false);
            viewHolder = new AddItemRouteListCountriesAdapter.ViewHolderItemProgress(v);
        } else {
            v = inflater.inflate(R.layout.item_countries, parent, false);
            viewHolder = new AddItemRouteListCountriesAdapter.ViewHolderItem(v);
        }

        return viewHolder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // A footer bound after the last page is flagged is hidden rather than removed.
        if (holder instanceof AddItemRouteListCountriesAdapter.ViewHolderItemProgress) {
            if (lastLoadPagination) {
                ((AddItemRouteListCountriesAdapter.ViewHolderItemProgress) holder).layoutFooterProgress.setVisibility(View.GONE);
            } else {
                ((AddItemRouteListCountriesAdapter.ViewHolderItemProgress) holder).layoutFooterProgress.setVisibility(View.VISIBLE);
            }
        } else {
            ((AddItemRouteListCountriesAdapter.ViewHolderItem) holder).nombrePais.setText(listPaises.get(holder.getAbsoluteAdapterPosition()).getName());
            RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);
            // Cross-fades the loaded image in, and shows default_image if loading fails.
            Glide.with(ctx).load(listPaises.get(holder.getAbsoluteAdapterPosition()).getImage()).transition(DrawableTransitionOptions.withCrossFade()).apply(options).error(R.drawable.default_image).into(((AddItemRouteListCountriesAdapter.ViewHolderItem) holder).imagePais);

            ((AddItemRouteListCountriesAdapter.ViewHolderItem) holder).itemPais.setOnClickListener(view -> {
                // Preventing multiple clicks, using threshold of 1 second
                if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                    // Drops any tap that comes within 1000 ms of the last accepted one.
                    return;
                }
                // The timestamp is set before the position check, so a tap on a row being removed
                // still starts the window.
                mLastClickTime = SystemClock.elapsedRealtime();

                Intent intent = new Intent(ctx, AddItemRouteListCitiesActivity.class);
                int clickedPosition = holder.getAbsoluteAdapterPosition();
                // Returning on NO_POSITION avoids calling listPaises.get(-1) for a holder that has
                // been detached from the adapter.
                if (clickedPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                // The id and name are read at the position current when the tap happens, not the
                // one at bind time.
                intent.putExtra("idPais", listPaises.get(clickedPosition).getId());
                intent.putExtra("namePais", listPaises.get(clickedPosition).getName());
                intent.putExtra("idRoute", idRoute);
                intent.putExtra("idFolder", idFolder);

                intent.putExtra("filterVisited", filterVisited);
                intent.putExtra("filterSaved", filterSaved);

                activityResultListFilters.launch(intent);
            });

        }


    }

    @Override
    public int getItemCount() {
        // The footer is counted only for lists of at least LIMIT countries that are not flagged as
        // the last page.
        if (listPaises.size() < LIMIT) {
            return listPaises.size();
        } else {
            if (lastLoadPagination) {
                return listPaises.size();
            } else {
                return listPaises.size() + 1;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Any position past the last index gets type 0, the footer.
        if (isPositionFooter(position)) {
            return 0;
        }
        return 1;
    }

    /**
     * With 20 countries, position 20 is the footer.
     */
    private boolean isPositionFooter(int position) {
        return (position > listPaises.size() - 1);
    }


    /**
     * Only stores the flag; it takes effect after the next notify.
     */
    public void lastLoadPagination(Boolean aux) {
        this.lastLoadPagination = aux;
    }

    /**
     * Does not notify, so the caller must refresh the adapter after swapping the list.
     */
    public void setListPaises(ArrayList<ListCountry> listPaises) {
        this.listPaises = listPaises;
    }

    /**
     * Holds the progress footer's loadingPanel.
     */
    private static class ViewHolderItemProgress extends RecyclerView.ViewHolder {

        private final LinearLayout layoutFooterProgress;

        public ViewHolderItemProgress(View view) {
            super(view);
            this.layoutFooterProgress = view.findViewById(R.id.loadingPanel);
        }
    }

    /**
     * Holds a country row's views; the click listener is set on itemPais rather than on the row's
     * root view.
     */
    private static class ViewHolderItem extends RecyclerView.ViewHolder {

        private final TextView nombrePais;
        private final ImageView imagePais;

        private final ConstraintLayout itemPais;

        public ViewHolderItem(View view) {
            super(view);
            this.itemPais = view.findViewById(R.id.itemPais);
            this.nombrePais = view.findViewById(R.id.nombre);
            this.imagePais = view.findViewById(R.id.image);
        }
    }
}
