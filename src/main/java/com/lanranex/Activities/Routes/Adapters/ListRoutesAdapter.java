/*
 * Binds a paged list of routes to a RecyclerView as route cards, followed by a loading footer row
 * while more pages may come. Each card shows name, image, item count, distance, rating and
 * promotion marks, and in lists of other users also the owner. In the viewer's own list, a long
 * press starts a multi-selection that later taps toggle. That selection is kept here and mirrored
 * into MyRoutesActivity's lists when that activity is the context. With no selection, taps open
 * RouteActivity through one of two result launchers. The caller feeds pages with setListRoutes and
 * marks the last one with lastLoadPagination, notifying the adapter after either call.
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
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.lanranex.Activities.Routes.Activities.MyRoutesActivity;
import com.lanranex.Activities.Routes.Activities.RouteActivity;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.Fragments.Profile.Models.ProfileRoute;
import com.lanranex.R;

import java.util.ArrayList;

/**
 * View type 0 is the footer and 1 a route card, chosen by isPositionFooter from the position
 * alone.
 */
public class ListRoutesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {

    private final Context ctx;
    private ArrayList<ProfileRoute> listRoutes;
    /**
     * Page size threshold: a list shorter than 20 is taken as complete and never gets a footer
     * row.
     */
    private static final int LIMIT = 20;
    /**
     * True when the list shows the viewer's own routes; this enables selection, opens routes with
     * myRoute true and leaves the owner row untouched.
     */
    private final Boolean routesOwner;

    /**
     * Receives the result of RouteActivity opened from the viewer's own list, so the caller can
     * react when it closes.
     */
    private final ActivityResultLauncher<Intent> activityResultOpenMyRoute;
    /**
     * Same as above for routes of other users.
     */
    private final ActivityResultLauncher<Intent> activityResultOpenSavedRoute;
    /**
     * Set through lastLoadPagination once no further page exists; it removes the footer from the
     * count and hides its spinner.
     */
    private Boolean lastLoadPagination = false;

    /**
     * Routes currently selected: empty means taps open routes, non-empty means taps toggle
     * selection.
     */
    private final ArrayList<ProfileRoute> listRoutesSelected = new ArrayList<>();

    /**
     * Time of the last accepted tap on the elapsedRealtime clock, shared by all rows, so two quick
     * taps on different cards still open only one screen.
     */
    private long mLastClickTime = 0;
    /**
     * Minimum gap in milliseconds between accepted taps.
     */
    private final Integer delayClick = 1000;


    public ListRoutesAdapter(Context ctx, ArrayList<ProfileRoute> listRoutes, Boolean routesOwner, ActivityResultLauncher<Intent> activityResultOpenMyRoute, ActivityResultLauncher<Intent> activityResultOpenSavedRoute) {
        this.ctx = ctx;
        this.listRoutes = listRoutes;
        this.routesOwner = routesOwner;
        this.activityResultOpenMyRoute = activityResultOpenMyRoute;
        this.activityResultOpenSavedRoute = activityResultOpenSavedRoute;
    }

    /**
     * Swaps the backing list reference only; nothing is redrawn until the caller calls a notify
     * method.
     */
    public void setListRoutes(ArrayList<ProfileRoute> listRoutes) {
        this.listRoutes = listRoutes;
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder;
        // getItemViewType returns 0 only for the slot past the last route.
        if (viewType == 0) {
            View v = inflater.inflate(R.layout.footer_view_progress_bar, parent, false);
            viewHolder = new ViewHolderItemProgress(v);
        } else {
            View v = inflater.inflate(R.layout.item_route, parent, false);
            viewHolder = new ViewHolderItem(v);
        }
        return viewHolder;
    }


    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolderItemProgress) {
            // The footer row stays in place but hides its spinner once the last page is loaded.
            if (lastLoadPagination) {
                ((ViewHolderItemProgress) holder).layoutFooterProgress.setVisibility(View.GONE);
            } else {
                ((ViewHolderItemProgress) holder).layoutFooterProgress.setVisibility(View.VISIBLE);
            }
            return;
        }

        ViewHolderItem holderItem = (ViewHolderItem) holder;

        TextView nombreRuta = holderItem.nombreRuta;
        ImageView imagenRuta = holderItem.imagenRuta;
        TextView percentageVisited = holderItem.percentageVisited;

        nombreRuta.setText(listRoutes.get(holder.getAbsoluteAdapterPosition()).getName());
        Glide.with(ctx).load(listRoutes.get(holder.getAbsoluteAdapterPosition()).getImage()).transition(DrawableTransitionOptions.withCrossFade()).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).error(R.drawable.default_image).into(imagenRuta);

        holderItem.textViewItemsRoute.setText(ctx.getString(R.string.route_items, listRoutes.get(holder.getAbsoluteAdapterPosition()).getNumItems()));


        // Distance is read as kilometres. Below 1 it is shown in metres, so "0.4567" gives 457;
        // otherwise it is rounded to whole kilometres, so "3.6" gives 4. A string that is not a
        // number makes parseFloat throw.
        float distance = Float.parseFloat(listRoutes.get(holder.getBindingAdapterPosition()).getDistance());
        if (distance < 1) {
            holderItem.textViewDistance.setText(ctx.getString(R.string.distance_m, String.valueOf(Math.round(distance*1000))));
        } else {
            holderItem.textViewDistance.setText(ctx.getString(R.string.distance_km, String.valueOf(Math.round(distance))));
        }

        // The owner row is managed only in lists of other users. A missing username hides it, and
        // that branch matters because the card may be recycled from a row that showed an owner.
        if (!routesOwner) {
            if (listRoutes.get(holder.getAbsoluteAdapterPosition()).getUsernameOwner() != null) {
                ((ListRoutesAdapter.ViewHolderItem) holder).linearLayoutRouteOwner.setVisibility(View.VISIBLE);
                holderItem.textViewRouteOwner.setText(listRoutes.get(holder.getAbsoluteAdapterPosition()).getUsernameOwner());
                Glide.with(ctx).load(listRoutes.get(holder.getAbsoluteAdapterPosition()).getImageOwner()).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).error(R.drawable.default_image).into(
                        ((ListRoutesAdapter.ViewHolderItem) holder).imageViewRouteOwner);
            } else {
                ((ListRoutesAdapter.ViewHolderItem) holder).linearLayoutRouteOwner.setVisibility(View.GONE);
            }
        }

        // Both branches set visibility, since a recycled card may still show the previous route's
        // promotion marks.
        if (listRoutes.get(position).isPromoted()) {
            ((ListRoutesAdapter.ViewHolderItem) holder).imageViewIconPromotion.setVisibility(View.VISIBLE);
            ((ListRoutesAdapter.ViewHolderItem) holder).borderPromotion.setVisibility(View.VISIBLE);
        } else {
            ((ListRoutesAdapter.ViewHolderItem) holder).imageViewIconPromotion.setVisibility(View.GONE);
            ((ListRoutesAdapter.ViewHolderItem) holder).borderPromotion.setVisibility(View.GONE);
        }

        // Only a rating above 0 shows the bar; 0 or less hides it.
        if (Float.parseFloat(listRoutes.get(holder.getAbsoluteAdapterPosition()).getRating()) > 0) {
            ((ListRoutesAdapter.ViewHolderItem) holder).ratingBarRoute.setRating(Float.parseFloat(listRoutes.get(holder.getAbsoluteAdapterPosition()).getRating()));
            ((ListRoutesAdapter.ViewHolderItem) holder).ratingBarRoute.setVisibility(View.VISIBLE);
        } else {
            ((ListRoutesAdapter.ViewHolderItem) holder).ratingBarRoute.setVisibility(View.GONE);
        }


        // There are three cases: an own route with an empty selection opens, an own route with a
        // selection running toggles this card, and another user's route always opens.
        holder.itemView.setOnClickListener(v -> {
            if (routesOwner) {
                if (listRoutesSelected.isEmpty()) {
                    // Debounce: with the last accepted tap at 5000 ms, a tap at 5600 ms is dropped
                    // (600 < 1000), while one at 6200 ms goes through and becomes the new
                    // reference time.
                    if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    // Opened for a result with the route's id, name and image, and myRoute true.
                    Intent intent = new Intent(ctx, RouteActivity.class);
                    intent.putExtra("idRoute", listRoutes.get(position).getId());
                    intent.putExtra("nameRoute", listRoutes.get(position).getName());
                    intent.putExtra("imageRoute", listRoutes.get(position).getImage());
                    intent.putExtra("myRoute", true);
                    activityResultOpenMyRoute.launch(intent);

                    Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"my route"}, "open", listRoutes.get(position).getId(), Constants.ANALYTICS_TYPE_ROUTE);
                } else {
                    // Selection mode: toggle this route in the selected list
                    ViewHolderItem viewHolderItem = ((ViewHolderItem) holder);
                    // The selected overlay's visibility is the toggle state. Visible means
                    // selected, so this tap deselects.
                    if (!(viewHolderItem.viewSelected.getVisibility() == View.GONE)) {
                        viewHolderItem.viewSelected.setVisibility(View.GONE);
                        // Negative speed plays the tick animation backwards, undoing the forward
                        // play started in addToSelection.
                        viewHolderItem.iconSelected.setSpeed(-6);
                        viewHolderItem.iconSelected.playAnimation();
                        // Finds the listed route whose id matches this card and removes that
                        // object from the selection. The break stops after the first match.
                        for (ProfileRoute profileRoute : listRoutes) {
                            if (profileRoute.getId().equals(listRoutes.get(holder.getAbsoluteAdapterPosition()).getId())){
                                listRoutesSelected.remove(profileRoute);
                                break;
                            }
                        }

                        // Keeps the activity's id list and route list in step with the adapter's
                        // selection. Once every route is deselected, the next tap opens a route
                        // again.
                        if (ctx instanceof MyRoutesActivity) {
                            ((MyRoutesActivity) ctx).listRoutesSelectedStr.remove(listRoutes.get(holder.getAbsoluteAdapterPosition()).getId());
                            ((MyRoutesActivity) ctx).listRoutesSelected.remove(listRoutes.get(holder.getAbsoluteAdapterPosition()));
                        }
                    } else {
                        addToSelection(viewHolderItem);
                    }
                }
            } else {
                if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // Other users' routes open with myRoute false through the saved-route launcher,
                // and the open is logged as "other route".
                Intent intent = new Intent(ctx, RouteActivity.class);
                intent.putExtra("myRoute", false);
                intent.putExtra("idRoute", listRoutes.get(holder.getAbsoluteAdapterPosition()).getId());
                intent.putExtra("nameRoute", listRoutes.get(position).getName());
                intent.putExtra("imageRoute", listRoutes.get(position).getImage());
                activityResultOpenSavedRoute.launch(intent);

                Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"other route"}, "open", listRoutes.get(position).getId(), Constants.ANALYTICS_TYPE_ROUTE);
            }
        });

        // A long press on one of the owner's routes starts the selection, which taps then change.
        holder.itemView.setOnLongClickListener(v -> {
            // The press is not consumed in others' lists or while a selection is already running,
            // so it falls through to normal click handling.
            if (!routesOwner || !listRoutesSelected.isEmpty()) {
                return false;
            }
            addToSelection((ViewHolderItem) holder);
            // Returning true consumes the press, so the click listener does not also fire on
            // release and toggle the card straight back off.
            return true;
        });
    }

    /** Marks the row's route as selected, here and in the activity's copies of the selection. */
    private void addToSelection(ViewHolderItem holder) {
        // Shows the overlay and tick, then plays the tick forward at speed 4.
        holder.viewSelected.setVisibility(View.VISIBLE);
        holder.iconSelected.setVisibility(View.VISIBLE);
        holder.iconSelected.setSpeed(4);
        holder.iconSelected.playAnimation();
        // Adds the route at the holder's current position. A selected card cannot be added twice,
        // because taps on it take the deselect path.
        listRoutesSelected.add(listRoutes.get(holder.getAbsoluteAdapterPosition()));

        if (ctx instanceof MyRoutesActivity) {
            ((MyRoutesActivity) ctx).listRoutesSelectedStr.add(listRoutes.get(holder.getAbsoluteAdapterPosition()).getId());
            ((MyRoutesActivity) ctx).listRoutesSelected.add(listRoutes.get(holder.getAbsoluteAdapterPosition()));
        }
    }


    @Override
    public int getItemCount() {
        // With 20 routes and more pages pending, the count is 21: position 20 lies past the last
        // index 19, so it becomes the footer. Under 20 routes, or after the last page, no footer
        // row exists.
        if (listRoutes.size() < LIMIT) {
            return listRoutes.size();
        } else {
            if (lastLoadPagination) {
                return listRoutes.size();
            } else {
                return listRoutes.size() + 1;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isPositionFooter(position) ? 0 : 1;
    }

    private boolean isPositionFooter(int position) {
        // True for any position at or beyond the list size, which is only the extra footer slot.
        return position > listRoutes.size()-1;
    }

    /**
     * Caches the card's child views from item_route once per inflated view, so binding avoids
     * repeated lookups.
     */
    public static class ViewHolderItem extends RecyclerView.ViewHolder  {
        final ImageView imagenRuta;
        final TextView nombreRuta;
        final TextView percentageVisited;
        final LinearLayout linearLayoutRouteOwner;
        final TextView textViewRouteOwner;
        final ImageView imageViewRouteOwner;
        final View viewSelected;
        final LottieAnimationView iconSelected;
        final LinearLayout linearLayoutRoutePercentage;
        final ImageView borderPromotion;
        final ImageView imageViewIconPromotion;
        final TextView textViewDistance;
        final TextView textViewItemsRoute;
        final RatingBar ratingBarRoute;

        public ViewHolderItem(View convertView) {
            super(convertView);
            imagenRuta = convertView.findViewById(R.id.imageRoute);
            nombreRuta = convertView.findViewById(R.id.nameRoute);
            percentageVisited = convertView.findViewById(R.id.textViewPercentageVisited);
            linearLayoutRouteOwner = convertView.findViewById(R.id.layoutOwnerRoute);
            textViewRouteOwner = convertView.findViewById(R.id.textViewUsername);
            imageViewRouteOwner = convertView.findViewById(R.id.imageViewUser);
            viewSelected = convertView.findViewById(R.id.viewSelected);
            iconSelected = convertView.findViewById(R.id.iconSelected);
            linearLayoutRoutePercentage = convertView.findViewById(R.id.linearLayoutRoutePercentage);
            borderPromotion = convertView.findViewById(R.id.borderPromotion);
            imageViewIconPromotion = convertView.findViewById(R.id.imageViewIconPromotion);
            textViewDistance = convertView.findViewById(R.id.distanceRoute);
            textViewItemsRoute = convertView.findViewById(R.id.numItemsRoute);
            ratingBarRoute = convertView.findViewById(R.id.ratingBarRoute);
        }

    }

    /**
     * Holds the footer's loading panel so binding can show or hide it.
     */
    private static class ViewHolderItemProgress extends RecyclerView.ViewHolder {
        final LinearLayout layoutFooterProgress;

        public ViewHolderItemProgress(View convertView) {
            super(convertView);
            layoutFooterProgress = convertView.findViewById(R.id.loadingPanel);
        }
    }

    /**
     * Called with true once the last page is in. This drops the footer from getItemCount, so the
     * adapter needs notifying afterwards.
     */
    public void lastLoadPagination(Boolean lastLoadPagination) {
        this.lastLoadPagination = lastLoadPagination;
    }

}
