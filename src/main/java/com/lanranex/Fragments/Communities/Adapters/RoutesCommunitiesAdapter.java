/*
 * Fills a RecyclerView with Route rows: image, name, item count, a distance shown in metres or
 * kilometres, and a rating bar that appears only for positive ratings, while the owner section is
 * always hidden. A tap opens RouteActivity with the route id and myRoute set to false, then logs
 * an analytics event. Taps closer than one second apart, on any row, are ignored through the
 * shared timestamp.
 */
package com.lanranex.Fragments.Communities.Adapters;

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
import com.lanranex.Fragments.Explore.Models.Route;
import com.lanranex.R;

import java.util.ArrayList;

public class RoutesCommunitiesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private long mLastClickTime = 0;
    private final Integer delayClick = 1000;
    private final int idCommunity;

    private final Context ctx;
    private final ArrayList<Route> listRoutes;

    public RoutesCommunitiesAdapter(Context ctx, ArrayList<Route> listRoutes, int idCommunity) {
        this.ctx = ctx;
        this.listRoutes = listRoutes;
        this.idCommunity = idCommunity;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_route, parent, false);
        return new ViewHolderItem(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ViewHolderItem item = (ViewHolderItem) holder;
        // This adapter never shows the owner block, so it is hidden on every bind whatever the
        // layout's default is.
        item.layoutOwnerRoute.setVisibility(View.GONE);

        Glide.with(ctx)
                .load(listRoutes.get(holder.getAbsoluteAdapterPosition()).getImage())
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                .error(R.drawable.default_image).into(item.imageViewCommunity);

        item.textViewNameCommunity.setText(listRoutes.get(holder.getAbsoluteAdapterPosition()).getName());

        item.numItemsRoute.setText(ctx.getString(R.string.layout_route_num_pois, listRoutes.get(holder.getBindingAdapterPosition()).getTotalItems()));

        // The distance arrives as a string holding kilometres; a null or non-numeric value makes
        // Float.parseFloat throw, and the bind fails.
        if (Float.parseFloat(listRoutes.get(holder.getBindingAdapterPosition()).getDistance()) < 1) {
            // Below one kilometre the distance is shown in metres: "0.45" gives 450, and "0.9996"
            // gives 999.6, which rounds to 1000.
            item.textViewDistance.setText(ctx.getString(R.string.distance_m, String.valueOf(Math.round(Float.parseFloat(listRoutes.get(holder.getBindingAdapterPosition()).getDistance())*1000))));
        } else {
            // At one kilometre or more it is rounded to whole kilometres: "2.4" gives 2 and "2.5"
            // gives 3, since Math.round rounds halves up.
            item.textViewDistance.setText(ctx.getString(R.string.distance_km, String.valueOf(Math.round(Float.parseFloat(listRoutes.get(holder.getBindingAdapterPosition()).getDistance())))));
        }

        // Both branches set the visibility, so a recycled row never keeps the rating bar of the
        // route it showed before; a rating of 0 hides it.
        if (listRoutes.get(holder.getAbsoluteAdapterPosition()).getRating() > 0) {
            item.ratingBarRoute.setRating(listRoutes.get(holder.getAbsoluteAdapterPosition()).getRating());
            item.ratingBarRoute.setVisibility(View.VISIBLE);
        } else {
            item.ratingBarRoute.setVisibility(View.GONE);
        }

        // Same one-second guard as the communities list: the timestamp is updated before the
        // intent is built, and a dropped tap does not move it.
        holder.itemView.setOnClickListener(v -> {
            // Ignore repeated taps within delayClick milliseconds
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) return;
            mLastClickTime = SystemClock.elapsedRealtime();

            final Intent intent = new Intent(ctx, RouteActivity.class);
            intent.putExtra("idRoute", listRoutes.get(holder.getAbsoluteAdapterPosition()).getId());
            intent.putExtra("myRoute", false);
            ctx.startActivity(intent);
            Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"route"}, "open", listRoutes.get(holder.getAbsoluteAdapterPosition()).getId(), Constants.ANALYTICS_TYPE_ROUTE);
        });
    }

    @Override
    public int getItemCount() {
        return listRoutes.size();
    }

    public static class ViewHolderItem extends RecyclerView.ViewHolder {
        private final ImageView imageViewCommunity;
        private final TextView textViewNameCommunity;
        private final TextView textViewDistance;
        private final LinearLayout layoutOwnerRoute;
        private final TextView numItemsRoute;
        private final RatingBar ratingBarRoute;

        public ViewHolderItem(View view) {
            super(view);
            // The fields bind to item_route views: imageViewCommunity to imageRoute and
            // textViewNameCommunity to nameRoute.
            this.imageViewCommunity = view.findViewById(R.id.imageRoute);
            this.textViewNameCommunity = view.findViewById(R.id.nameRoute);
            this.textViewDistance = view.findViewById(R.id.distanceRoute);
            this.layoutOwnerRoute = view.findViewById(R.id.layoutOwnerRoute);
            this.numItemsRoute = view.findViewById(R.id.numItemsRoute);
            this.ratingBarRoute = view.findViewById(R.id.ratingBarRoute);
        }
    }
}
