/*
 * Adapter for the route list built by AddPoisToRoute. Each route row shows name, image, item
 * count, distance and rating, and a trailing footer row with a progress layout appears while more
 * pages may follow. Tapping a row posts the selected item ids to the server for that route; on
 * success the hosting activity, reached by casting ctx to Activity, is given RESULT_OK and
 * finished. The activity runs the paging and reports the last page through lastLoadPagination.
 */
package com.lanranex.Activities.Gallery.Activities;

import android.app.Activity;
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
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lanranex.Constants.Tools;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.Fragments.Profile.Models.ProfileRoute;
import com.lanranex.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CustomAdapterMyRoutes extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The same page size the activity uses; with fewer routes than this, the list has no footer
     * row.
     */
    private static final int LIMIT = 20;
    private final Context ctx;
    private ArrayList<ProfileRoute> listRoutes;
    /**
     * Set once the activity learns that no more pages exist; it removes the footer from the count
     * and hides it if bound.
     */
    private Boolean lastLoadPagination = false;
    /**
     * One value shared by every row, so a tap on any route within 1000 ms of the last accepted tap
     * is ignored.
     */
    private long mLastClickTime = 0;
    private final ArrayList<String> listItems;

    public CustomAdapterMyRoutes(Context ctx, ArrayList<ProfileRoute> listRoutes, ArrayList<String> listItems) {
        this.ctx = ctx;
        this.listRoutes = listRoutes;
        this.listItems = listItems;
    }

    /**
     * View type 0 is the footer, found at any position past the last route; 1 is a route row.
     */
    @Override
    public int getItemViewType(int position) {
        if (isPositionFooter(position)) {
            return 0;
        }
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder vh;
        View v;

        if (viewType == 0) {
            v = inflater.inflate(R.layout.footer_view_progress_bar, parent, false);
            vh = new ViewHolderItemProgress(v);
        } else {
            v = inflater.inflate(R.layout.item_route, parent, false);
            vh = new ViewHolderItem(v);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ViewHolderItemProgress) {
            if (lastLoadPagination) {
                ((ViewHolderItemProgress) holder).layoutFooterProgress.setVisibility(View.GONE);
            } else {
                ((ViewHolderItemProgress) holder).layoutFooterProgress.setVisibility(View.VISIBLE);
            }
        } else {

            TextView nombreRuta = ((ViewHolderItem) holder).nombreRuta;
            TextView itemsRoute = ((ViewHolderItem) holder).textViewItemsRoute;
            TextView distanceRoute = ((ViewHolderItem) holder).textViewDistance;

            ImageView imagenRuta = ((ViewHolderItem) holder).imagenRuta;

            // Row data is looked up by the holder's current adapter position, not by the position
            // argument.
            nombreRuta.setText(listRoutes.get(holder.getAbsoluteAdapterPosition()).getName());

            // Glide caches both the original and the transformed image on disk; a failed load
            // shows default_image.
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL);

            Glide.with(ctx)
                    .load(listRoutes.get(holder.getAbsoluteAdapterPosition()).getImage())
                    .apply(options)
                    .error(R.drawable.default_image)
                    .into(imagenRuta);

            itemsRoute.setText(ctx.getString(R.string.route_items, listRoutes.get(holder.getAbsoluteAdapterPosition()).getNumItems()));


            // Distance is parsed from text: below 1 it is multiplied by 1000 and shown with
            // distance_m, e.g. "0.45" gives 450; otherwise it is rounded and shown with
            // distance_km, e.g. "3.6" gives 4.
            if (Float.parseFloat(listRoutes.get(holder.getBindingAdapterPosition()).getDistance()) < 1) {
                distanceRoute.setText(ctx.getString(R.string.distance_m, String.valueOf(Math.round(Float.parseFloat(listRoutes.get(holder.getBindingAdapterPosition()).getDistance()) * 1000))));
            } else {
                distanceRoute.setText(ctx.getString(R.string.distance_km, String.valueOf(Math.round(Float.parseFloat(listRoutes.get(holder.getBindingAdapterPosition()).getDistance())))));
            }


            // The rating bar appears only for a rating above 0, so unrated routes show no stars.
            if (Float.parseFloat(listRoutes.get(holder.getAbsoluteAdapterPosition()).getRating()) > 0) {
                ((ViewHolderItem) holder).ratingBarRoute.setRating(Float.parseFloat(listRoutes.get(holder.getAbsoluteAdapterPosition()).getRating()));
                ((ViewHolderItem) holder).ratingBarRoute.setVisibility(View.VISIBLE);
            } else {
                ((ViewHolderItem) holder).ratingBarRoute.setVisibility(View.GONE);
            }

            // The route is looked up when the tap happens, not captured at bind time, so a row
            // that has moved still posts its current route.
            holder.itemView.setOnClickListener(v -> {

                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                CustomAdapterMyRoutes.this.addItemsToRoute(listRoutes.get(holder.getAbsoluteAdapterPosition()).getId());

                // This runs as soon as the request is queued, before any reply, so a failed add is
                // logged too.
                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"add pois to route"},
                        "select_action", null, null, listItems.toString());

            });

        }

    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Example: 12 routes give 12; 20 routes with more pages give 21, with position 20 as the
     * footer; after the last page, 20 routes give 20.
     */
    @Override
    public int getItemCount() {
        if (listRoutes.size() < LIMIT) {
            return listRoutes.size();
        }

        if (lastLoadPagination) {
            return listRoutes.size();
        }
        return listRoutes.size() + 1;
    }

    public void setListRoutes(ArrayList<ProfileRoute> listRoutes) {
        this.listRoutes = listRoutes;
    }

    private boolean isPositionFooter(int position) {
        // True for any position at or past listRoutes.size(), which is the extra row added by
        // getItemCount.
        return position > listRoutes.size() - 1;
    }

    public void lastLoadPagination(Boolean lastLoadPagination) {
        this.lastLoadPagination = lastLoadPagination;
    }

    /**
     * Looks up the row's views once per inflated layout, so binding does not search the view tree
     * again.
     */
    public static class ViewHolderItem extends RecyclerView.ViewHolder {
        final TextView nombreRuta;
        final ImageView imagenRuta;
        final TextView textViewItemsRoute;
        final TextView textViewDistance;
        final RatingBar ratingBarRoute;

        public ViewHolderItem(View v) {
            super(v);

            imagenRuta = v.findViewById(R.id.imageRoute);
            nombreRuta = v.findViewById(R.id.nameRoute);
            textViewDistance = v.findViewById(R.id.distanceRoute);
            textViewItemsRoute = v.findViewById(R.id.numItemsRoute);
            ratingBarRoute = v.findViewById(R.id.ratingBarRoute);
        }
    }

    private static class ViewHolderItemProgress extends RecyclerView.ViewHolder {
        final LinearLayout layoutFooterProgress;

        public ViewHolderItemProgress(View v) {
            super(v);
            layoutFooterProgress = v.findViewById(R.id.loadingPanel);
        }
    }

    /**
     * Posts idRoute, with the item ids as a JSON array under pois. Reply codes: 100 confirms and
     * closes the host activity, 101 means an item is already on the route, 112 means not enough
     * space, and 500 is a server error. Any other code does nothing.
     */
    public void addItemsToRoute(String idRoute) {

        try {
            final JSONObject jsonBody = new JSONObject();

            jsonBody.put("idRoute", idRoute);
            jsonBody.put("pois", new JSONArray(listItems));

            VolleyMultipartRequest postRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.poi-routes.example/v19/routes/addRoutePois.php",
                    jsonBody, response -> {
                try {
                    String resultResponse = new String(response.data);
                    JSONObject result = new JSONObject(resultResponse);

                    int rc = result.getInt("rc");
                    switch (rc) {
                        case 100:
                            Toast.makeText(ctx, ctx.getString(R.string.pois_moved_correctly), Toast.LENGTH_SHORT).show();

                            // This needs ctx to be an Activity; AddPoisToRoute passes itself, so
                            // it ends with RESULT_OK and an intent carrying no extras.
                            Intent i = new Intent();

                            ((Activity) ctx).setResult(Activity.RESULT_OK, i);
                            ((Activity) ctx).finish();

                            break;

                        case 101:
                            Toast.makeText(ctx, ctx.getString(R.string.poi_already_exist_on_route), Toast.LENGTH_SHORT).show();
                            break;

                        case 112:
                            Toast.makeText(ctx, ctx.getString(R.string.not_enough_space), Toast.LENGTH_SHORT).show();
                            break;

                        case 500:
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;
                    }


                } catch (JSONException e) {
                    // A reply that is not valid JSON or has no rc is only printed, and the user
                    // sees no message.
                    e.printStackTrace();
                }

            }, error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show()) {
            };

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(postRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
