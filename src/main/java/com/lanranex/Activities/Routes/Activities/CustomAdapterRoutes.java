/*
 * Lists the user's routes in a paginated RecyclerView and, when one is tapped, moves a fixed set
 * of items from a folder into that route through the moveItemsToRoute endpoint. Rows are route
 * cards; once at least 20 routes are loaded and lastLoadPagination is false, one extra footer row
 * with a progress bar is added. The host must be MoveItemsToRouteActivity: the adapter calls its
 * showProgressBar before each request and hideProgressBar after the response or error. On success
 * it sets RESULT_CODE_MOVE_POIS_TO_ROUTE and finishes the host.
 */
package com.lanranex.Activities.Routes.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.lanranex.Constants.Constants;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.Fragments.Profile.Models.ProfileRoute;
import com.lanranex.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CustomAdapterRoutes extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<ProfileRoute> listRoutes;
    private final Context ctx;
    /**
     * Source folder of the items, sent with every move request.
     */
    private final String idFolder;
    private final ArrayList<String> listItems;
    /**
     * Set by the host through lastLoadPagination once no further pages exist, which removes the
     * footer row.
     */
    private Boolean lastLoadPagination = false;

    public CustomAdapterRoutes(Context ctx, ArrayList<ProfileRoute> listRoutes, ArrayList<String> listItems, String idFolder) {
        this.ctx = ctx;
        this.idFolder = idFolder;
        this.listRoutes = listRoutes;
        this.listItems = listItems;
    }

    //Double click listeners
    private long mLastClickTime = 0;
    private final Integer delayClick = 1000; // 1 second

    @Override
    public long getItemId (int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder;

        // Type 0 is the footer from getItemViewType; every other position gets a route card.
        if (viewType == 0) {
            View view = layoutInflater.inflate(R.layout.footer_view_progress_bar, parent, false);
            viewHolder = new ViewHolderItemLoad(view);
        } else {
            View view = layoutInflater.inflate(R.layout.item_route, parent, false);
            viewHolder = new ViewHolderItem(view);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Footer holders need no binding; only route cards are filled in.
        if (!(holder instanceof ViewHolderItemLoad)) {
            ViewHolderItem holderItem = (ViewHolderItem) holder;

            //Set name route
            holderItem.nombreRuta.setText(listRoutes.get(position).getName());

            //Load image in view using Glide library
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL);
            Glide.with(ctx)
                    .load( listRoutes.get(position).getImage())
                    .apply(options)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .error(R.drawable.default_image)
                    .into(holderItem.imagenRuta);

            //Set num items route
            holderItem.textViewItemsRoute.setText(ctx.getString(R.string.route_items, listRoutes.get(holder.getAbsoluteAdapterPosition()).getNumItems()));

            //Set distance route in meters if less than 1 km, otherwise in km
            if (Float.parseFloat(listRoutes.get(holder.getBindingAdapterPosition()).getDistance()) < 1){
                // Distances under 1 are treated as kilometres and shown in metres: "0.4567" times
                // 1000 is 456.7, which Math.round turns into 457.
                holderItem.textViewDistance.setText(ctx.getString(R.string.distance_m, String.valueOf(Math.round(Float.parseFloat(listRoutes.get(holder.getBindingAdapterPosition()).getDistance()) * 1000))));
            } else {
                // From 1 upward the value is rounded to whole kilometres, so "3.6" shows as 4 and
                // "1.4" as 1.
                holderItem.textViewDistance.setText(ctx.getString(R.string.distance_km, String.valueOf(Math.round(Float.parseFloat(listRoutes.get(holder.getBindingAdapterPosition()).getDistance())))));
            }

            //Load rating or hide
            if (Float.parseFloat(listRoutes.get(holder.getAbsoluteAdapterPosition()).getRating()) > 0){
                // Visibility is set in both branches because holders are recycled; a card reused
                // for an unrated route would otherwise keep the previous rating bar.
                holderItem.ratingBarRoute.setRating(Float.parseFloat(listRoutes.get(holder.getAbsoluteAdapterPosition()).getRating()));
                holderItem.ratingBarRoute.setVisibility(View.VISIBLE);
            } else {
                holderItem.ratingBarRoute.setVisibility(View.GONE);
            }

            // One debounce timestamp is shared by all cards, so any tap blocks every card for one
            // second; the host's progress bar is shown before the request is queued.
            holder.itemView.setOnClickListener(view -> {
                if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                ((MoveItemsToRouteActivity) ctx).showProgressBar();
                moveItemsToRoute(listRoutes.get(position).getId());
            });
        }
    }

    @Override
    public int getItemCount() {
        // With fewer than 20 routes no footer is counted. From 20 on, one extra row is counted
        // until lastLoadPagination is set: 20 routes give 21 rows, and position 20 is past the
        // last index 19, so it becomes the footer.
        if (listRoutes.size() < 20){
            return listRoutes.size();
        } else {
            return lastLoadPagination ? listRoutes.size() : listRoutes.size() + 1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isPositionFooter (position) ? 0 : 1;
    }

    private boolean isPositionFooter (int position) {
        // True only for the row after the last route, which getItemCount adds while paging is
        // still open.
        return position > listRoutes.size() -1;
    }

    public void lastLoadPagination(Boolean lastLoadPagination) {
        this.lastLoadPagination = lastLoadPagination;
    }

    public void setListRoutes(ArrayList<ProfileRoute> listRoutes) {
        // Only swaps the reference; the RecyclerView is not notified here.
        this.listRoutes = listRoutes;
    }

    //Route item view holder
    public static class ViewHolderItem extends RecyclerView.ViewHolder {

        private final ImageView imagenRuta;
        private final RatingBar ratingBarRoute;
        private final TextView nombreRuta;
        private final TextView textViewDistance;
        private final TextView textViewItemsRoute;
        public ViewHolderItem(View itemView) {
            super(itemView);
            imagenRuta = itemView.findViewById(R.id.imageRoute);
            nombreRuta = itemView.findViewById(R.id.nameRoute);
            textViewDistance = itemView.findViewById(R.id.distanceRoute);
            textViewItemsRoute = itemView.findViewById(R.id.numItemsRoute);
            ratingBarRoute = itemView.findViewById(R.id.ratingBarRoute);
        }
    }

    // Progress to load more content
    private static class ViewHolderItemLoad extends RecyclerView.ViewHolder {

        /**
         * Holds the progress-bar footer view; it has no fields because nothing in it is bound.
         */
        public ViewHolderItemLoad(View v) {
            super(v);
        }
    }

    private void moveItemsToRoute(String idRoute){
        try {

            //URL of API
            String url = "https://api.service.example/v19/routes/moveItemsToRoute.php";

            JSONObject parms = new JSONObject();
            parms.put("idRoute", idRoute);
            parms.put("idFolder", idFolder);
            // The route chosen by the tap, the source folder and the item IDs form the request
            // body.
            parms.put("items", new JSONArray(listItems));

            VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, url, parms,
                    response -> {
                        JSONObject jObj;
                        try {
                            //Obtain response from API (REST)
                            jObj = new JSONObject(new String(response.data));
                            // rc 100 means moved, 101 that an item already exists on the route,
                            // and 500 a server error.
                            switch (jObj.getInt("rc")) {
                                case 100: //POIS MOVED
                                    //Show toast and return to previous activity
                                    Toast.makeText(ctx, ctx.getString(R.string.pois_moved_correctly), Toast.LENGTH_SHORT).show();
                                    // An empty result intent; the result code alone tells the
                                    // caller the move happened.
                                    Intent intent = new Intent();
                                    ((Activity) ctx).setResult(Constants.RESULT_CODE_MOVE_POIS_TO_ROUTE, intent);
                                    ((Activity) ctx).finish();
                                    break;
                                case 101: //POI ALREADY EXIST
                                    Toast.makeText(ctx, ctx.getString(R.string.poi_already_exist_on_route), Toast.LENGTH_SHORT).show();
                                    break;
                                case 500: //SERVER ERROR
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }

                            ((MoveItemsToRouteActivity) ctx).hideProgressBar();

                        } catch (JSONException e) {
                            // Parse failures also hide the host's progress bar, as the success and
                            // error paths do.
                            e.printStackTrace();
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            ((MoveItemsToRouteActivity) ctx).hideProgressBar();
                        }
                    },
                    error -> {
                        // Network or HTTP errors report a server error and hide the progress bar
                        // so another route can be tapped.
                        Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                        ((MoveItemsToRouteActivity) ctx).hideProgressBar();
                    });

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(multipartRequest);

        } catch (JSONException e){
            e.printStackTrace();
        }
    }

}
