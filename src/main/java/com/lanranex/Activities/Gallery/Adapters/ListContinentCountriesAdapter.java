/*
 * Shows countries in a RecyclerView, each row with a name and a Glide-loaded image, plus one extra
 * progress-footer row when the list holds at least LIMIT entries and the caller has not marked the
 * last page. getItemCount, getItemViewType and isPositionFooter decide together whether that
 * footer position exists. The caller changes state through setListCountries and
 * lastLoadPagination, and neither notifies the RecyclerView, so the caller must do that itself.
 * Tapping a country opens ListCitiesActivity with its id and name, fixed filter flags and
 * idUserOther, and then logs an analytics event.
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

import androidx.annotation.NonNull;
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

public class ListContinentCountriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Lists shorter than this never get a footer: 19 items give a count of 19, while 20 items on a
     * page that is not the last give 21.
     */
    private static final int LIMIT = 20;

    public ArrayList<ListCountry> listCountries;
    private String idUserOther;
    private final Context ctx;
    /**
     * When true, the footer is left out of the count, and a footer that is already bound is
     * hidden.
     */
    private Boolean lastLoadPagination = false;
    /**
     * Shared by every row, so after an accepted tap, taps on any row are ignored for the next
     * second.
     */
    private long mLastClickTime = 0;
    private final Integer delayClick = 1000;

    public ListContinentCountriesAdapter(Context ctx, ArrayList<ListCountry> listCountries, String idUserOther) {
        this.ctx = ctx;
        this.listCountries = listCountries;
        this.idUserOther = idUserOther;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder;
        View v;

        // View type 0 comes from getItemViewType for the position just past the last country.
        if (viewType == 0) {
            v = inflater.inflate(R.layout.footer_view_progress_bar, parent, false);
            viewHolder = new ViewHolderItemProgress(v);
        } else {
            v = inflater.inflate(R.layout.item_countries, parent, false);
            viewHolder = new ViewHolderItem(v);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof ViewHolderItemProgress) {
            // A footer bound before the last page arrived is set to GONE on rebind instead of
            // still spinning.
            if (lastLoadPagination) {
                ((ViewHolderItemProgress) holder).layoutFooterProgress.setVisibility(View.GONE);
            } else {
                ((ViewHolderItemProgress) holder).layoutFooterProgress.setVisibility(View.VISIBLE);
            }
        } else {
            ViewHolderItem viewHolderItem = (ViewHolderItem) holder;
            // Reads the holder's current adapter position rather than the bound position argument.
            viewHolderItem.nombreCiudad.setText(listCountries.get(holder.getAbsoluteAdapterPosition()).getName());

            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL);

            // DiskCacheStrategy.ALL caches the source image and the resized result; on failure
            // default_image is shown.
            Glide.with(ctx)
                    .load(listCountries.get(holder.getAbsoluteAdapterPosition()).getImage())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(options)
                    .error(R.drawable.default_image)
                    .into(viewHolderItem.imagenCiudad);

            // The listener is replaced on every bind and reads the position only when tapped, so
            // it follows rows that have moved since binding.
            viewHolderItem.itemView.setOnClickListener(view -> {
                // For example, with the last accepted tap at 5000 ms and a new one at 5600 ms, 600
                // < 1000, so the tap is dropped.
                if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // The filter extras are fixed for every country: only visited cities, not saved
                // ones.
                Intent i = new Intent(ctx, ListCitiesActivity.class);
                i.putExtra("idPais", listCountries.get(holder.getAbsoluteAdapterPosition()).getId());
                i.putExtra("namePais", listCountries.get(holder.getAbsoluteAdapterPosition()).getName());
                i.putExtra("filterVisited", true);
                i.putExtra("filterSaved", false);
                i.putExtra("onlyVisited", true);
                i.putExtra("idUserOther", idUserOther);
                ctx.startActivity(i);

                // Logged after the activity starts, as an "open" event with "to" set to "galeria
                // ciudades" and the country id.
                Tools.logFirebaseEvent(
                        ctx,
                        new String[]{"to"},
                        new String[]{"galeria ciudades"},
                        "open",
                        listCountries.get(holder.getAbsoluteAdapterPosition()).getId(),
                        Constants.ANALYTICS_TYPE_COUNTRY);
            });
        }
    }

    @Override
    public int getItemCount() {
        // With 25 items the count is 25 on the last page and 26 otherwise, where the extra
        // position is the footer.
        if (listCountries.size() < LIMIT)
            return listCountries.size();
        else if (lastLoadPagination)
            return listCountries.size();
        else
            return listCountries.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionFooter(position))
            return 0;
        else
            return 1;
    }

    /**
     * Swaps the list reference only; the footer rule then uses the new list's size.
     */
    public void setListCountries(ArrayList<ListCountry> listCountries) {
        this.listCountries = listCountries;
    }

    private static class ViewHolderItemProgress extends RecyclerView.ViewHolder {

        final LinearLayout layoutFooterProgress;

        public ViewHolderItemProgress(View itemView) {
            super(itemView);
            layoutFooterProgress = itemView.findViewById(R.id.loadingPanel);
        }
    }

    public static class ViewHolderItem extends RecyclerView.ViewHolder {

        final TextView nombreCiudad;
        final ImageView imagenCiudad;

        public ViewHolderItem(View view) {
            super(view);
            nombreCiudad = view.findViewById(R.id.nombre);
            imagenCiudad = view.findViewById(R.id.image);
        }
    }

    private boolean isPositionFooter(int position) {
        // Only position == size is a footer. An empty list gives -1 here, but its count of 0 means
        // no position is ever asked for.
        return position > listCountries.size() - 1;
    }

    /**
     * Sets the flag read by getItemCount and the footer binding.
     */
    public void lastLoadPagination(Boolean lastPage) {
        lastLoadPagination = lastPage;
    }
}
