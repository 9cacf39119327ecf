/*
 * Lists routes (ProfileRoute) in a RecyclerView so that one point of interest, fixed at
 * construction, can be added to whichever route is tapped. The rows are route items, followed by a
 * progress footer when the list has reached the page size and more pages may come; the owner
 * controls that footer through lastLoadPagination. A tap posts the route id and the point id
 * through the shared request queue. If the host is AddPoiToRouteActivity, it shows its progress
 * overlay and disables its create button meanwhile. The response either opens the route and closes
 * the current screen, or restores the host's controls and shows a message.
 */
package com.lanranex.Activities.POIDetails.Adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.lanranex.Activities.POIDetails.Activities.AddPoiToRouteActivity;
import com.lanranex.Activities.Routes.Activities.RouteActivity;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.Fragments.Profile.Models.ProfileRoute;
import com.lanranex.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddPoiToRouteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context ctx;
    private ArrayList<ProfileRoute> listRoutes;
    private Activity parentActivity;
    /**
     * Set to true by the owner once no further page will arrive; it drops the footer row from the
     * count and hides the footer's spinner.
     */
    private Boolean lastLoadPagination = false;
    private final String idPoi;
    /**
     * Page size: a list shorter than this is treated as complete and gets no footer row.
     */
    private static final int LIMIT = 20;

    public AddPoiToRouteAdapter(Context ctx, ArrayList<ProfileRoute> listRoutes, String idPoi, Activity parentActivity) {
        this.ctx = ctx;
        this.listRoutes = listRoutes;
        this.idPoi = idPoi;
        this.parentActivity = parentActivity;
    }

    /**
     * Swaps only the backing list reference; the caller must still call one of the notify methods
     * for the RecyclerView to rebind its rows.
     */
    public void setListRoutes(ArrayList<ProfileRoute> listRoutes) {
        this.listRoutes = listRoutes;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final RecyclerView.ViewHolder vh;
        // viewType is the ViewType ordinal from getItemViewType, so PROGRESS (0) inflates the
        // footer layout and any other value inflates a route row.
        if (viewType == ViewType.PROGRESS.ordinal()) {
            View view = inflater.inflate(R.layout.footer_view_progress_bar, parent, false);
            vh = new ViewHolderItemProgress(view);
        } else {
            View view = inflater.inflate(R.layout.item_route, parent, false);
            vh = new ViewHolderItem(view);
        }
        return vh;
    }

    @SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolderItemProgress) {
            // Hides the spinner if a footer is still bound when the flag turns true after the last
            // page.
            if (lastLoadPagination)
                ((ViewHolderItemProgress) holder).layoutFooterProgress.setVisibility(View.GONE);
            else
                ((ViewHolderItemProgress) holder).layoutFooterProgress.setVisibility(View.VISIBLE);
        } else {
            final ViewHolderItem viewHolderItem = (ViewHolderItem) holder;
            final TextView nombreRuta = viewHolderItem.nombreRuta;
            final ImageView imagenRuta = viewHolderItem.imagenRuta;

            // Mostramos los datos en las columnas de los items
            nombreRuta.setText(listRoutes.get(holder.getAbsoluteAdapterPosition()).getName());

            RequestOptions requestOptions = new RequestOptions();
            requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL);

            // Disk cache strategy ALL keeps both the original and the resized image; a failed load
            // shows default_image instead.
            Glide.with(ctx).load(listRoutes.get(holder.getAbsoluteAdapterPosition()).getImage())
                    .apply(requestOptions).error(R.drawable.default_image).into(imagenRuta);
            viewHolderItem.textViewItemsRoute.setText(ctx.getString(R.string.route_items,
                    listRoutes.get(holder.getAbsoluteAdapterPosition()).getNumItems()));
            // Distance is a kilometre string and must parse as a float, or parseFloat throws. For
            // example, "0.45" is under 1 and shows as 450 with distance_m, while "3.6" rounds to 4
            // and shows with distance_km.
            if (Float.parseFloat(listRoutes.get(holder.getBindingAdapterPosition()).getDistance()) < 1)
                viewHolderItem.textViewDistance.setText(ctx.getString(R.string.distance_m, String.valueOf(Math.round(Float.parseFloat(listRoutes.get(holder.getBindingAdapterPosition()).getDistance()) * 1000))));
            else
                viewHolderItem.textViewDistance.setText(ctx.getString(R.string.distance_km, String.valueOf(Math.round(Float.parseFloat(listRoutes.get(holder.getBindingAdapterPosition()).getDistance())))));

            // A rating of 0 or less hides the bar instead of showing empty stars; this string must
            // also parse as a float.
            if (Float.parseFloat(listRoutes.get(holder.getAbsoluteAdapterPosition()).getRating()) > 0) {
                viewHolderItem.ratingBarRoute.setRating(Float.parseFloat(listRoutes.get(holder.getAbsoluteAdapterPosition()).getRating()));
                viewHolderItem.ratingBarRoute.setVisibility(View.VISIBLE);
            } else {
                viewHolderItem.ratingBarRoute.setVisibility(View.GONE);
            }

            // The position is read when the tap happens, not at bind time, so the id matches the
            // row's current place in the list.
            holder.itemView.setOnClickListener(v -> addPoiToRoute(listRoutes.get(holder.getAbsoluteAdapterPosition()).getId()));
        }
    }

    /**
     * Builds a JSON body with the route id, updateRoute set to true and a one-element pois array
     * holding idPoi, then queues a POST. The outcome arrives later on the response and error
     * callbacks.
     */
    public void addPoiToRoute(String idRoute) {
        try {
            if (parentActivity instanceof AddPoiToRouteActivity) {
                // The overlay setup runs only while the progress bar is not visible.
                // modifyingRoute marks the host as busy until resetAddingState clears it.
                if (((AddPoiToRouteActivity) parentActivity).addPoiRouteProgressBar.getVisibility() != View.VISIBLE) {
                    ((AddPoiToRouteActivity) parentActivity).modifyingRoute = true;

                    ((AddPoiToRouteActivity) parentActivity).addPoiRouteProgressBar.setVisibility(View.VISIBLE);
                    ((AddPoiToRouteActivity) parentActivity).addPoiRouteProgressBar.bringToFront();
                    ((AddPoiToRouteActivity) parentActivity).progressLottieUpdate.playAnimation();
                    ((AddPoiToRouteActivity) parentActivity).floatingButtonCreateRoute.setEnabled(false);
                }
            }

            String url = "https://api.routes-backend.example/v19/routes/addRoutePois.php";

            JSONObject params = new JSONObject();
            params.put("idRoute", idRoute);
            params.put("updateRoute", true);
            ArrayList<String> pois = new ArrayList<>();
            pois.add(idPoi);
            params.put("pois", new JSONArray(pois));

            VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, url, params,
                    response -> {
                        try {
                            // The body is decoded with the platform default charset and must be a
                            // JSON object with an integer rc; otherwise the catch below resets the
                            // host and shows server_error.
                            JSONObject obj = new JSONObject(new String(response.data));
                            int responseCode = obj.getInt("rc");
                            switch (responseCode) {
                                // rc 100 shows poi_added, finishes the current screen and opens
                                // RouteActivity for this route with myRoute set. ctx must be an
                                // Activity for the finish cast to succeed, and the overlay is not
                                // reset because the screen closes.
                                case 100:
                                    Toast.makeText(ctx, ctx.getString(R.string.poi_added), Toast.LENGTH_SHORT).show();
                                    ((Activity) ctx).finish();

                                    Intent intent = new Intent(ctx, RouteActivity.class);
                                    intent.putExtra("idRoute", idRoute);
                                    intent.putExtra("myRoute", true);
                                    ctx.startActivity(intent);

                                    break;
                                case 101:
                                    resetAddingState();
                                    Toast.makeText(ctx, ctx.getString(R.string.poi_already_exist_on_route), Toast.LENGTH_SHORT).show();

                                    break;
                                case 112:
                                    resetAddingState();
                                    Toast.makeText(ctx, ctx.getString(R.string.not_enough_space), Toast.LENGTH_SHORT).show();

                                    break;
                                case 500:
                                    resetAddingState();
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();

                                    break;
                                default:
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            resetAddingState();
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        // Failures that Volley reports, such as network or HTTP errors, restore
                        // the host the same way rc 500 does.
                        resetAddingState();
                        Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                    }) {};
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(volleyMultipartRequest);

            // The analytics event is logged as soon as the request is queued, before any response,
            // so it records the attempt whatever the outcome.
            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"add to route poi"}, "select_action", idRoute, Constants.ANALYTICS_TYPE_ROUTE);
        } catch (JSONException e) {
            // Only a failure while building the JSON body ends up here; in that case nothing is
            // sent and no event is logged.
            e.printStackTrace();
        }
    }

    /**
     * Undoes the host's busy state after a rejected or failed request so another route can be
     * tried. It does nothing when the host is some other Activity.
     */
    private void resetAddingState() {
        if (parentActivity instanceof AddPoiToRouteActivity) {
            ((AddPoiToRouteActivity) parentActivity).addPoiRouteProgressBar.setVisibility(View.GONE);
            ((AddPoiToRouteActivity) parentActivity).floatingButtonCreateRoute.setEnabled(true);
            ((AddPoiToRouteActivity) parentActivity).modifyingRoute = false;
        }
    }

    @Override
    public int getItemCount() {
        // Example: 15 routes give a count of 15 with no footer. 20 routes give 21 while more pages
        // may come, then 20 once lastLoadPagination is true.
        if (listRoutes.size() < LIMIT) {
            return listRoutes.size();
        } else {
            if (lastLoadPagination) {
                return listRoutes.size();
            }
            return listRoutes.size() + 1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isPositionFooter(position) ? ViewType.PROGRESS.ordinal() : ViewType.ITEM.ordinal();
    }

    private boolean isPositionFooter(int position) {
        // Any position past the last route, which can only be the extra slot added by
        // getItemCount, is the footer.
        return position > listRoutes.size() - 1;
    }

    /**
     * The owner calls this once pagination is done, so the next count leaves out the footer.
     */
    public void lastLoadPagination(Boolean last) {
        this.lastLoadPagination = last;
    }

    /**
     * Caches the views of one item_route row so that binding does not repeat the findViewById
     * lookups.
     */
    public static class ViewHolderItem extends RecyclerView.ViewHolder {
        final TextView nombreRuta;
        final TextView textViewDistance;
        final ImageView imagenRuta;
        final TextView textViewItemsRoute;
        final RatingBar ratingBarRoute;

        public ViewHolderItem(View itemView) {
            super(itemView);
            imagenRuta = itemView.findViewById(R.id.imageRoute);
            nombreRuta = itemView.findViewById(R.id.nameRoute);
            textViewDistance = itemView.findViewById(R.id.distanceRoute);
            textViewItemsRoute = itemView.findViewById(R.id.numItemsRoute);
            ratingBarRoute = itemView.findViewById(R.id.ratingBarRoute);
        }
    }

    private enum ViewType {
        PROGRESS, ITEM;
    }

    /**
     * Holds the footer's loadingPanel so binding can show or hide the spinner.
     */
    private static class ViewHolderItemProgress extends RecyclerView.ViewHolder {
        final LinearLayout layoutFooterProgress;

        public ViewHolderItemProgress(View itemView) {
            super(itemView);
            layoutFooterProgress = itemView.findViewById(R.id.loadingPanel);
        }
    }
}
