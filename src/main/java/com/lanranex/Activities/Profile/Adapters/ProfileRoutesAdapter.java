/*
 * Feeds a RecyclerView with a user's profile routes: one card per route, plus a trailing loading
 * footer while more pages may still arrive. getItemCount decides from the list size and the
 * lastLoadPagination flag whether the footer exists. getItemViewType marks any position past the
 * last route as the footer, and onCreateViewHolder and onBindViewHolder build and fill the
 * matching holder. Tapping a card opens RouteActivity for that route and tells it whether the
 * viewer owns the profile. The owning screen swaps the list and the flag through the two setters
 * and must notify the adapter itself.
 */
package com.lanranex.Activities.Profile.Adapters;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.lanranex.Activities.Routes.Activities.RouteActivity;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.Fragments.Profile.Models.ProfileRoute;
import com.lanranex.R;

import java.util.ArrayList;

public class ProfileRoutesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Routes shown in order; the footer position is derived from this list's size, and
     * setListRoutes replaces the whole reference.
     */
    private ArrayList<ProfileRoute> listRoutes;
    private final Context ctx;
    /**
     * Viewer id and profile owner id, compared with equals on every tap to decide myRoute, so
     * idUserApp must not be null.
     */
    private String idUserApp, idUserProfile;
    /**
     * Becomes true once the last page is loaded; it then drops the footer from the count and hides
     * its spinner.
     */
    private Boolean lastLoadPagination = false;
    /**
     * Page size: a list shorter than this is treated as complete and never gets a footer.
     */
    private static final int LIMIT = 20;

    /**
     * One timestamp shared by every row's listener, so an accepted tap on any row blocks taps on
     * all rows for delayClick milliseconds.
     */
    private long mLastClickTime = 0;
    private final Integer delayClick = 1000;

    public ProfileRoutesAdapter(Context context, ArrayList<ProfileRoute> listRoutes, String idUserApp, String idUserProfile)
    {
        this.ctx = context;
        this.idUserApp = idUserApp;
        this.idUserProfile = idUserProfile;
        this.listRoutes = listRoutes;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // View type 0 is the footer and anything else is a route card, matching what
        // getItemViewType returns.
        if (viewType == 0)
        {
            View v1 = inflater.inflate(R.layout.footer_view_progress_bar, parent, false);
            viewHolder = new ViewHolderItemProgress(v1);
        }
        else
        {
            View v2 = inflater.inflate(R.layout.item_route, parent, false);
            viewHolder = new ViewHolderItem(v2);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof ViewHolderItemProgress) {


            // The flag is read at bind time, so a footer already on screen changes visibility only
            // when it is rebound.
            if(lastLoadPagination) {
                ((ViewHolderItemProgress) holder).layoutFooterProgress.setVisibility(View.GONE);
            }else {
                ((ViewHolderItemProgress) holder).layoutFooterProgress.setVisibility(View.VISIBLE);
            }

        } else{
            ((ViewHolderItem) holder).nameRoute.setText(listRoutes.get(position).getName());
            // Badge and border are both set to GONE for non-promoted routes so that a recycled
            // holder does not keep them.
            if(listRoutes.get(position).isPromoted()) {
                ((ViewHolderItem) holder).imageViewIconPromotion.setVisibility(View.VISIBLE);
                ((ViewHolderItem) holder).borderPromotion.setVisibility(View.VISIBLE);
            } else {
                ((ViewHolderItem) holder).imageViewIconPromotion.setVisibility(View.GONE);
                ((ViewHolderItem) holder).borderPromotion.setVisibility(View.GONE);
            }
            ((ViewHolderItem) holder).textViewItemsRoute.setText(ctx.getString(R.string.route_items, listRoutes.get(holder.getAbsoluteAdapterPosition()).getNumItems()));
            // The distance string is parsed as a float and throws on a null or non-numeric value;
            // values below 1 are multiplied by 1000, so "0.45" shows 450 with distance_m, while
            // "3.6" rounds to 4 with distance_km.
            if (Float.parseFloat(listRoutes.get(holder.getBindingAdapterPosition()).getDistance()) < 1.0f) {
                ((ViewHolderItem) holder).textViewDistance.setText(ctx.getString(R.string.distance_m, String.valueOf(Math.round(Float.parseFloat(listRoutes.get(holder.getBindingAdapterPosition()).getDistance())*1000))));
            } else {
                ((ViewHolderItem) holder).textViewDistance.setText(ctx.getString(R.string.distance_km, String.valueOf(Math.round(Float.parseFloat(listRoutes.get(holder.getBindingAdapterPosition()).getDistance())))));
            }

            // The bar appears only for a parsed rating above zero: "3.5" shows 3.5 stars, while
            // "0" hides the bar.
            if(Float.parseFloat(listRoutes.get(holder.getAbsoluteAdapterPosition()).getRating()) > 0) {
                ((ViewHolderItem) holder).ratingBarRoute.setRating(Float.parseFloat(listRoutes.get(holder.getAbsoluteAdapterPosition()).getRating()));
                ((ViewHolderItem) holder).ratingBarRoute.setVisibility(View.VISIBLE);
            } else {
                ((ViewHolderItem) holder).ratingBarRoute.setVisibility(View.GONE);
            }


            // The image is cached on disk in both source and transformed forms, cross-faded in,
            // and replaced by default_image if loading fails.
            Glide.with(ctx).load(listRoutes.get(position).getImage())
                            .apply(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.ALL))
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .error(R.drawable.default_image)
                            .into(((ViewHolderItem) holder).imageRoute);

            // The listener is replaced on every bind, so a recycled holder opens the route it was
            // last bound to rather than an earlier one.
            holder.itemView.setOnClickListener(v -> {
                // Ignore clicks repeated within delayClick milliseconds
                if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                Intent intent;
                if (idUserApp.equals(idUserProfile)) {
                    intent = new Intent(ctx, RouteActivity.class);
                } else {
                    intent = new Intent(ctx, RouteActivity.class);
                    intent.putExtra("myRoute", false);
                }

                // Id, name and image of the route are sent as extras alongside myRoute.
                intent.putExtra("idRoute", listRoutes.get(position).getId());
                intent.putExtra("nameRoute", listRoutes.get(position).getName());
                intent.putExtra("imageRoute", listRoutes.get(position).getImage());
                // myRoute is true only when the viewer id equals the profile owner id; this put
                // comes after the one in the else branch, so it is the value the intent carries.
                intent.putExtra("myRoute", idUserApp.equals(idUserProfile));
                // Starting an activity from a non-Activity context requires this flag, and the
                // adapter only holds a plain Context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
                Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"other route"}, "open", listRoutes.get(position).getId(), Constants.ANALYTICS_TYPE_ROUTE);
            });
        }
    }

    @Override
    public int getItemCount() {
        // Worked example with LIMIT 20: 12 routes give 12 items, and 20 routes with the flag false
        // give 21, with position 20 as the footer. The same 20 routes after the last page give 20.
        if(listRoutes.size() < LIMIT) return listRoutes.size();     // Less than a full page: no footer

       if ( lastLoadPagination) return listRoutes.size();

       else return listRoutes.size() + 1;     // +1 is for footer view progress bar
    }

    @Override
    public int getItemViewType(int position) {
        return (isPositionFooter(position)) ? 0 : 1;
    }

    private boolean isPositionFooter(int position) {
        // Any position at or beyond the list size counts as the footer; with 20 routes, only
        // position 20 qualifies.
        return position > listRoutes.size()-1;
    }


    public static class ViewHolderItem extends RecyclerView.ViewHolder
    {

        final ImageView imageRoute, borderPromotion, imageViewIconPromotion;
        final TextView nameRoute;
        final TextView textViewDistance;
        final TextView textViewItemsRoute;
        final RatingBar ratingBarRoute;


        public ViewHolderItem(View itemView)
        {
            super(itemView);

            borderPromotion = itemView.findViewById(R.id.borderPromotion);
            imageRoute = itemView.findViewById(R.id.imageRoute);
            nameRoute = itemView.findViewById(R.id.nameRoute);
            imageViewIconPromotion = itemView.findViewById(R.id.imageViewIconPromotion);
            textViewDistance = itemView.findViewById(R.id.distanceRoute);
            textViewItemsRoute = itemView.findViewById(R.id.numItemsRoute);
            ratingBarRoute = itemView.findViewById(R.id.ratingBarRoute);
        }

    }

    public static class ViewHolderItemProgress extends RecyclerView.ViewHolder {

        final LinearLayout layoutFooterProgress;

        public ViewHolderItemProgress(View itemView) {
            super(itemView);

            layoutFooterProgress = itemView.findViewById(R.id.loadingPanel);
        }

    }

    /**
     * Only stores the flag; the caller must notify the adapter for the footer to appear or
     * disappear.
     */
    public void lastLoadPagination(Boolean lastLoad) {
        this.lastLoadPagination = lastLoad;
    }

    /**
     * Keeps the given list reference as is, without copying or notifying; the caller must notify
     * the adapter for the new rows to show.
     */
    public void setListRoutes(ArrayList<ProfileRoute> listRoutes) {
        this.listRoutes = listRoutes;
    }

}
