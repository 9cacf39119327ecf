/*
 * Renders one RecyclerView list in one of several row designs: POI groups with up to three images,
 * large POI or route cards, small POI or route tiles, ranked user rows with a follow button, route
 * cards, and bookable activity cards with prices. The designGroup passed to the constructor picks
 * the view type and also the binding branch, so every element in the list must be of the model
 * class that branch casts to. In the big design, each item's own type picks between a POI layout
 * and a route layout. Clicks open detail screens or an external product link, or post a follow
 * toggle to the server through the shared Volley queue. The view-more flag is read only when
 * holders are created, so it must be set before the list is laid out.
 */
package com.lanranex.Fragments.Explore.Adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.lanranex.Activities.POIDetails.Activities.PoiDetailsActivity;
import com.lanranex.Activities.Profile.Activities.ProfileOtherActivity;
import com.lanranex.Activities.Routes.Activities.RouteActivity;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.CustomViews.CircleImageView;
import com.lanranex.CustomViews.GridViewItem;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.Fragments.Activities.Models.Activity;
import com.lanranex.Fragments.Explore.Models.SubItemGroup;
import com.lanranex.Fragments.Explore.Models.SubItemPois;
import com.lanranex.Fragments.Explore.Models.SubItemRouteAndPois;
import com.lanranex.Fragments.Explore.Models.SubItemRoutes;
import com.lanranex.Fragments.Explore.Models.SubItemUsers;
import com.lanranex.R;

import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one list for all designs and casts each element when it binds it. It therefore relies on
 * the caller to pair designGroup and infoType with the matching model class.
 */
public class SubItemExploreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    int LIMIT = 20;
    private Context ctx;
    /**
     * Untyped on purpose: the element class depends on designGroup and infoType. GROUP holds
     * SubItemGroup, BIG holds SubItemRouteAndPois, SMALL holds SubItemPois or SubItemRoutes
     * depending on infoType, USER holds SubItemUsers, ROUTE holds SubItemRoutes, and ACTIVITY
     * holds Activity. Any other pairing fails with a ClassCastException when the row is bound.
     */
    private ArrayList listSubItems;
    /**
     * One of the Constants.EXPLORE_SUBITEMS_* values. Outside the BIG design it is returned
     * directly as the view type, and onBindViewHolder switches on it.
     */
    private int designGroup;
    /**
     * Used only by the small design: EXPLORE_INFO_POI_TYPE binds POI tiles, and any other value
     * binds route tiles.
     */
    private int infoType;
    /**
     * Last fallback image for group slots, used when neither the POI image nor the group image can
     * be used. It may be null, in which case the slot is left as it was.
     */
    private String imageRelated;
    /**
     * Read in onCreateViewHolder to choose the grid or full-width layouts, and in route binding to
     * show the owner row. Changing it later does not re-inflate holders that already exist.
     */
    public boolean viewMoreList;
    private Boolean lastLoadPagination = false;

    /**
     * Elapsed-realtime timestamp of the last accepted route or activity click. It is shared by
     * every row, so one accepted click blocks taps on all debounced rows for delayClick
     * milliseconds.
     */
    private long mLastClickTime = 0;
    /**
     * Debounce window in milliseconds, compared against SystemClock.elapsedRealtime differences.
     */
    private final Integer delayClick = 750;

    /**
     * Stores the list by reference, so later changes the caller makes to it show up here once the
     * adapter is notified. The view-more layouts start off until setViewMoreList is called.
     */
    public SubItemExploreAdapter(Context ctx, ArrayList listSubItems, int designGroup, int infoType, String imageRelated) {
        this.ctx = ctx;
        this.listSubItems = listSubItems;
        this.designGroup = designGroup;
        this.infoType = infoType;
        this.imageRelated = imageRelated;
        this.viewMoreList = false;
    }

    /**
     * Takes effect only for holders created after the call, because the layout choice is made at
     * inflation time.
     */
    public void setViewMoreList(boolean viewMoreList) {
        this.viewMoreList = viewMoreList;
    }

    /**
     * Swaps the backing reference without notifying observers, so the caller has to trigger a
     * notify call for the list to redraw.
     */
    public void setListSubItems(ArrayList listSubItems) {
        this.listSubItems = listSubItems;
    }


    /**
     * Maps a position to a layout key. Footer positions get 0, the loading layout. BIG items are
     * split by their own type, where 1 means POI and anything else means route. Every other design
     * uses designGroup itself, so all rows share one holder class.
     */
    @Override
    public int getItemViewType(int position) {
        if (isPositionFooter(position)) {
            return 0;
        }else if(designGroup == Constants.EXPLORE_SUBITEMS_BIG) {
            if(((SubItemRouteAndPois) listSubItems.get(position)).getType() == 1){
                return Constants.EXPLORE_SUBITEMS_BIG_POI;
            }else{
                return Constants.EXPLORE_SUBITEMS_BIG_ROUTE;
            }
        }else{
            return designGroup;
        }
    }

    //If the position is the last on the list, it displays other layout for the loading
    private boolean isPositionFooter(int position) {
        // True only for positions at or past the list size. With size 5, position 5 is a footer
        // and position 4 is not.
        return position > listSubItems.size() - 1;
    }

    //*****************************************************************//
    //                        VIEW HOLDER                              //
    //*****************************************************************//

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Each case inflates with attachToRoot false, because the RecyclerView attaches the row
        // itself.
        View itemView;
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case Constants.EXPLORE_SUBITEMS_GROUP:
                // The grid layout is used in the view-more screen and the horizontal card layout
                // otherwise. Both are bound by ViewHolderItemGroup, so both must carry the same
                // view ids.
                if(viewMoreList){
                    itemView = mInflater.inflate(R.layout.item_group_explore_group_gridview, parent, false);
                }else{
                    itemView = mInflater.inflate(R.layout.item_group_explore_group, parent, false);
                }
                return new ViewHolderItemGroup(itemView);
            case Constants.EXPLORE_SUBITEMS_USER:
                itemView = mInflater.inflate(R.layout.item_group_explore_user, parent, false);
                return new ViewHolderItemUser(itemView);
            case Constants.EXPLORE_SUBITEMS_ROUTE:
                // item_route and subitem_explore_route are both bound by ViewHolderItemRoute, so
                // both layouts need the ids that holder looks up.
                if(viewMoreList){
                    itemView = mInflater.inflate(R.layout.item_route, parent, false);
                }else{
                    itemView = mInflater.inflate(R.layout.subitem_explore_route, parent, false);
                }
                return new ViewHolderItemRoute(itemView);
            case Constants.EXPLORE_SUBITEMS_ACTIVITY:
                itemView = mInflater.inflate(R.layout.subitem_explore_activity, parent, false);
                return new ViewHolderItemActivity(itemView);
            case Constants.EXPLORE_SUBITEMS_BIG_ROUTE:
                //Routes in links&posts
                itemView = mInflater.inflate(R.layout.item_group_explore_single_big_route, parent, false);
                return new ViewHolderItemBig(itemView);
            case Constants.EXPLORE_SUBITEMS_BIG_POI:
                //Poi in links&posts
                itemView = mInflater.inflate(R.layout.item_group_explore_single_big_poi, parent, false);
                return new ViewHolderItemBig(itemView);
            // View type 0 is the loading row returned for footer positions. It has no binding
            // branch in onBindViewHolder.
            case 0:
                itemView = mInflater.inflate(R.layout.item_loading_gridview, parent, false);
                return new ViewHolderItemProgress(itemView);
            // Any view type not matched above falls through to the small layout and holder.
            // Binding for EXPLORE_SUBITEMS_SMALL expects exactly this holder.
            default:
                itemView = mInflater.inflate(R.layout.item_group_explore_single_small, parent, false);
                return new ViewHolderItemSmall(itemView);
        }
    }

    /**
     * Dispatches on designGroup rather than on the view type. Each branch checks the holder class
     * before casting, so a footer or mismatched holder is skipped without touching its views.
     * Every visible property is set on each bind, including hiding views, because holders are
     * recycled between positions.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The GROUP case has no break, so control runs on into the BIG case. There the
        // ViewHolderItemBig test fails for a group holder and the following break ends the switch.
        switch (designGroup) {
            case Constants.EXPLORE_SUBITEMS_GROUP:
                if (holder instanceof ViewHolderItemGroup) {

                    // Inner POIs of this group. Only the first three are shown, and each is cast
                    // to SubItemPois.
                    ArrayList listSubItemsPois = ((SubItemGroup) listSubItems.get(holder.getAbsoluteAdapterPosition())).getListSubItemsPois();

                    ((ViewHolderItemGroup) holder).textViewTitle.setText(((SubItemGroup) listSubItems.get(holder.getAbsoluteAdapterPosition())).getName());
                    // A null total hides the places row. Otherwise the string must parse as an
                    // int, and NumberFormat adds grouping for the default locale, so "12345" shows
                    // as "12,345" in an English locale.
                    if (((SubItemGroup) listSubItems.get(holder.getAbsoluteAdapterPosition())).getTotal() != null) {
                        ((ViewHolderItemGroup) holder).linearLayoutPlaces.setVisibility(View.VISIBLE);
                        ((ViewHolderItemGroup) holder).textViewNumberPois.setText(NumberFormat.getInstance().format(Integer.parseInt(((SubItemGroup) listSubItems.get(holder.getAbsoluteAdapterPosition())).getTotal())));
                    } else {
                        ((ViewHolderItemGroup) holder).linearLayoutPlaces.setVisibility(View.GONE);
                    }

                    Log.d("NAME", ((SubItemGroup) listSubItems.get(holder.getAbsoluteAdapterPosition())).getName());
                    // Reassigned on every loop pass by the slot switch, so inside the loop it
                    // always points at the big, top or bottom image.
                    ImageView imageViewTemp = null;
                    // Only indexes 0, 1 and 2 choose a slot, so the loop stops after the third
                    // POI and the bottom view shows the third one.
                    for (int i = 0; i < listSubItemsPois.size() && i < 3; i++) {
                        switch (i) {
                            case 0:
                                imageViewTemp = ((ViewHolderItemGroup) holder).imageViewBig;
                                break;
                            case 1:
                                imageViewTemp = ((ViewHolderItemGroup) holder).imageViewSmallTop;
                                break;
                            case 2:
                                imageViewTemp = ((ViewHolderItemGroup) holder).imageViewSmallBottom;
                                break;
                        }

                        // A POI image whose path contains "testDefault" is not loaded. The slot
                        // then falls back to the parent group image, and if that is null, to
                        // imageRelated.
                        if (imageViewTemp != null && !((SubItemPois) listSubItemsPois.get(i)).getImage().contains("testDefault")) {

                            Log.d("IMAGE SUBITEM", ((SubItemPois) listSubItemsPois.get(i)).getImage());

                            Glide.with(ctx)

                                    .load(((SubItemPois) listSubItemsPois.get(i)).getImage())
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .error(R.drawable.default_image)
                                    .into(imageViewTemp);
                        } else {

                            Log.d("IMAGE PARENT", "AAAAAAAAAAAAAAA");
                            // Second choice for the slot: the group's own image, used when this
                            // POI's image is skipped.
                            if (((SubItemGroup) listSubItems.get(holder.getAbsoluteAdapterPosition())).getImage() != null) {

                                Log.d("IMAGE 1", ((SubItemGroup) listSubItems.get(holder.getAbsoluteAdapterPosition())).getImage());

                                Glide.with(ctx)
                                        .load(((SubItemGroup) listSubItems.get(holder.getAbsoluteAdapterPosition())).getImage())
                                        .transition(DrawableTransitionOptions.withCrossFade())
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .error(R.drawable.default_image)
                                        .into(imageViewTemp);

                            } else {

                                // Last choice. When the POI image is skipped and both the group
                                // image and imageRelated are null, the slot is left unloaded.
                                if (imageRelated != null) {

                                    Log.d("IMAGE 2", imageRelated);

                                    Glide.with(ctx)
                                            .load(imageRelated)
                                            .transition(DrawableTransitionOptions.withCrossFade())
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .error(R.drawable.default_image)
                                            .into(imageViewTemp);
                                }
                            }
                        }
                        // Runs on every loop pass but depends only on the list size, so each pass
                        // sets the same layout. With one or two POIs the big image spans the full
                        // width and both small images are hidden.
                        if (listSubItemsPois.size() < 3) {
                            ViewGroup.LayoutParams params = ((ViewHolderItemGroup) holder).imageViewBig.getLayoutParams();
                            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            ((ViewHolderItemGroup) holder).imageViewBig.setLayoutParams(params);
                            ((ViewHolderItemGroup) holder).imageViewSmallTop.setVisibility(View.GONE);
                            ((ViewHolderItemGroup) holder).imageViewSmallBottom.setVisibility(View.GONE);
                        }else{
                            // Three or more POIs: the big image is narrowed so the two small
                            // images fit beside it, and both are made visible again in case a
                            // recycled holder had hidden them.
                            ViewGroup.LayoutParams params = ((ViewHolderItemGroup) holder).imageViewBig.getLayoutParams();
                            // Width is 125 dp converted by Tools.convertDpToPixel for this
                            // context, then truncated to an int pixel count.
                            params.width = (int) Tools.convertDpToPixel(125, ctx);
                            ((ViewHolderItemGroup) holder).imageViewBig.setLayoutParams(params);
                            ((ViewHolderItemGroup) holder).imageViewSmallTop.setVisibility(View.VISIBLE);
                            ((ViewHolderItemGroup) holder).imageViewSmallBottom.setVisibility(View.VISIBLE);

                        }

                    }
                }
            // Handles both the BIG_POI and BIG_ROUTE holders, because each is a ViewHolderItemBig.
            // The item's type then picks the POI or route branch below.
            case Constants.EXPLORE_SUBITEMS_BIG:
                if (holder instanceof ViewHolderItemBig) {

                    ((ViewHolderItemBig) holder).textViewTitle.setText(((SubItemRouteAndPois) listSubItems.get(holder.getAbsoluteAdapterPosition())).getName());

                    // Every big card loads its main image first. On failure Glide shows
                    // default_image, and all image data is cached on disk.
                    Glide.with(ctx)
                            .load(((SubItemRouteAndPois) listSubItems.get(holder.getAbsoluteAdapterPosition())).getImage())
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .error(R.drawable.default_image)
                            .into(((ViewHolderItemBig) holder).imageViewItem);

                    // Type 1 marks a POI, matching getItemViewType, which also sent this row to
                    // the POI layout.
                    if(((SubItemRouteAndPois) listSubItems.get(holder.getAbsoluteAdapterPosition())).getType() == 1){
                        //POI
                        switch (((SubItemRouteAndPois) listSubItems.get(holder.getAbsoluteAdapterPosition())).getPoiCategory()) {
                            case "bridge":
                                ((ViewHolderItemBig) holder).imageViewIconPoiCategory.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_search_bridge));
                                ((ViewHolderItemBig) holder).imageViewIcon.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_search_bridge));
                                break;
                            case "monument":
                                ((ViewHolderItemBig) holder).imageViewIconPoiCategory.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_search_monument));
                                ((ViewHolderItemBig) holder).imageViewIcon.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_search_monument));
                                break;
                            case "park":
                                ((ViewHolderItemBig) holder).imageViewIconPoiCategory.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_search_park));
                                ((ViewHolderItemBig) holder).imageViewIcon.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_search_park));
                                break;
                            case "attraction":
                                ((ViewHolderItemBig) holder).imageViewIconPoiCategory.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_search_attraction));
                                ((ViewHolderItemBig) holder).imageViewIcon.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_search_attraction));
                                break;
                            case "religious":
                                ((ViewHolderItemBig) holder).imageViewIconPoiCategory.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_search_religious));
                                ((ViewHolderItemBig) holder).imageViewIcon.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_search_religious));
                                break;
                            case "cultural":
                                ((ViewHolderItemBig) holder).imageViewIconPoiCategory.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_search_cultural));
                                ((ViewHolderItemBig) holder).imageViewIcon.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_search_cultural));
                                break;
                            case "fountain":
                                ((ViewHolderItemBig) holder).imageViewIconPoiCategory.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_search_fountain));
                                ((ViewHolderItemBig) holder).imageViewIcon.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_search_fountain));
                                break;
                            case "administrative":
                                ((ViewHolderItemBig) holder).imageViewIconPoiCategory.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_search_administrative));
                                ((ViewHolderItemBig) holder).imageViewIcon.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_search_administrative));
                                break;
                            case "historical":
                                ((ViewHolderItemBig) holder).imageViewIconPoiCategory.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_search_historical));
                                ((ViewHolderItemBig) holder).imageViewIcon.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_search_historical));
                                break;
                        }
                        ((ViewHolderItemBig) holder).textViewNameCategory.setText((((SubItemRouteAndPois) listSubItems.get(holder.getAbsoluteAdapterPosition())).getPoiCategory()));
                        // The status is read as text, and only its part before the first "-" is
                        // used to name the category icon.
                        String status = ((SubItemRouteAndPois) listSubItems.get(holder.getAbsoluteAdapterPosition())).getPoiStatus();

                        // A status without "-" gives a single-element array, so splitStr[0] is the
                        // whole status.
                        String[] splitStr = status.split("-");

                        // Builds a drawable name from category and status. For example, category
                        // "park" with status "x-y" gives "ic_map_park_x".
                        String imageIcon = "ic_map_" + ((SubItemRouteAndPois) listSubItems.get(holder.getAbsoluteAdapterPosition())).getPoiCategory() + "_" + splitStr[0];
                        // getIdentifier returns 0 when no drawable has that name. The result
                        // replaces the category icon that the switch set just above.
                        int resIcon = ctx.getResources().getIdentifier(imageIcon, "drawable", ctx.getPackageName());

                        ((ViewHolderItemBig) holder).imageViewIconPoiCategory.setImageDrawable(ContextCompat.getDrawable(ctx, resIcon));

                        ((ViewHolderItemBig) holder).itemLayout.setOnClickListener(v -> {
                            // The POI id and name are read when the click happens, at the holder's
                            // current position, not when the row was bound.
                            Intent intent = new Intent(ctx, PoiDetailsActivity.class);
                            intent.putExtra("idPoi", ((SubItemRouteAndPois) listSubItems.get(holder.getAbsoluteAdapterPosition())).getId());
                            intent.putExtra("namePoi", ((SubItemRouteAndPois) listSubItems.get(holder.getAbsoluteAdapterPosition())).getName());
                            // Needed because startActivity is called on ctx, which may not be an
                            // Activity context.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ctx.startActivity(intent);
                        });
                        //END POIS
                    }else{
                        //ROUTE
                        ((ViewHolderItemBig) holder).textViewUsername.setText(((SubItemRouteAndPois) listSubItems.get(holder.getAbsoluteAdapterPosition())).getRouteOwnerUserName());

                        // Disk-caches both the original and transformed owner avatar; this is the
                        // same policy as the other loads, applied through RequestOptions.
                        RequestOptions opt = new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.ALL);

                        Glide.with(ctx)
                                .load(((SubItemRouteAndPois) listSubItems.get(holder.getAbsoluteAdapterPosition())).getRouteOwnerImage())
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .apply(opt)
                                .error(R.drawable.default_image)
                                .into(((ViewHolderItemBig) holder).imageViewUser);

                        ((ViewHolderItemBig) holder).itemLayout.setOnClickListener(v -> {
                            // Opens the route as someone else's: myRoute false, with the id, name
                            // and image taken at the current position.
                            Intent intent = new Intent(ctx, RouteActivity.class);
                            intent.putExtra("myRoute", false);
                            intent.putExtra("idRoute", ((SubItemRouteAndPois) listSubItems.get(holder.getAbsoluteAdapterPosition())).getId());
                            intent.putExtra("nameRoute", ((SubItemRouteAndPois) listSubItems.get(holder.getAbsoluteAdapterPosition())).getName());
                            intent.putExtra("imageRoute", ((SubItemRouteAndPois) listSubItems.get(holder.getAbsoluteAdapterPosition())).getImage());
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ctx.startActivity(intent);

                        });
                        //END ROUTES
                    }

                }
                break;
            case Constants.EXPLORE_SUBITEMS_SMALL:
                // The small design reuses one tile for POIs and routes. infoType chooses the cast,
                // the icon and the screen opened on click.
                if (holder instanceof ViewHolderItemSmall) {

                    String name;
                    String image;

                    // POI tiles show a category icon, and tapping one opens the POI details
                    // screen.
                    if (infoType == Constants.EXPLORE_INFO_POI_TYPE) {
                        //Element -> POIS
                        name = ((SubItemPois) listSubItems.get(holder.getAbsoluteAdapterPosition())).getName();
                        image = ((SubItemPois) listSubItems.get(holder.getAbsoluteAdapterPosition())).getImage();

                        // Picks the icon from the POI's map icon name. A name matching no case
                        // leaves the icon set from an earlier bind.
                        switch (((SubItemPois) listSubItems.get(holder.getAbsoluteAdapterPosition())).getNameIconMap()) {
                            case "bridge":
                                ((ViewHolderItemSmall) holder).imageViewIcon.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_search_bridge));
                                break;
                            case "monument":
                                ((ViewHolderItemSmall) holder).imageViewIcon.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_search_monument));
                                break;
                            case "park":
                                ((ViewHolderItemSmall) holder).imageViewIcon.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_search_park));
                                break;
                            case "attraction":
                                ((ViewHolderItemSmall) holder).imageViewIcon.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_search_attraction));
                                break;
                            case "religious":
                                ((ViewHolderItemSmall) holder).imageViewIcon.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_search_religious));
                                break;
                            case "cultural":
                                ((ViewHolderItemSmall) holder).imageViewIcon.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_search_cultural));
                                break;
                            case "fountain":
                                ((ViewHolderItemSmall) holder).imageViewIcon.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_search_fountain));
                                break;
                            case "administrative":
                                ((ViewHolderItemSmall) holder).imageViewIcon.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_search_administrative));
                                break;
                            case "historical":
                                ((ViewHolderItemSmall) holder).imageViewIcon.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_search_historical));
                                break;
                        }

                        ((ViewHolderItemSmall) holder).imageViewIcon.setColorFilter(ContextCompat.getColor(ctx, R.color.black));

                        // Copied into an effectively final local so the lambda can capture it. The
                        // id, by contrast, is read again at click time.
                        String finalName = name;
                        ((ViewHolderItemSmall) holder).itemLayout.setOnClickListener(v -> {
                            Intent intent = new Intent(ctx, PoiDetailsActivity.class);
                            intent.putExtra("idPoi", ((SubItemPois) listSubItems.get(holder.getAbsoluteAdapterPosition())).getId());
                            intent.putExtra("namePoi", finalName);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ctx.startActivity(intent);
                        });

                    } else {
                        //Element -> ROUTES
                        name = ((SubItemRoutes) listSubItems.get(holder.getAbsoluteAdapterPosition())).getName();
                        image = ((SubItemRoutes) listSubItems.get(holder.getAbsoluteAdapterPosition())).getImage();

                        ((ViewHolderItemSmall) holder).imageViewIcon.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_muro_identify_rutas));

                        ((ViewHolderItemSmall) holder).imageViewIcon.setColorFilter(ContextCompat.getColor(ctx, R.color.black));

                        // Name and image are frozen at bind time for the intent extras, while the
                        // id is looked up at the click-time position.
                        String finalName = name;
                        String finalImage = image;
                        ((ViewHolderItemSmall) holder).itemLayout.setOnClickListener(v -> {
                            Intent intent = new Intent(ctx, RouteActivity.class);
                            intent.putExtra("myRoute", false);
                            intent.putExtra("idRoute", ((SubItemRoutes) listSubItems.get(holder.getAbsoluteAdapterPosition())).getId());
                            intent.putExtra("nameRoute", finalName);
                            intent.putExtra("imageRoute", finalImage);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ctx.startActivity(intent);

                        });
                    }

                    ((ViewHolderItemSmall) holder).textViewTitle.setText(name);

                    // Shared by both tile kinds: the image chosen in the branch above is loaded
                    // here, after the title is set.
                    Glide.with(ctx)
                            .load(image)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .error(R.drawable.default_image)
                            .into(((ViewHolderItemSmall) holder).imageViewItem);
                }
                break;
            case Constants.EXPLORE_SUBITEMS_USER:
                if (holder instanceof ViewHolderItemUser) {
                    // Fetched once at bind time and captured by the listeners below, so clicks act
                    // on this object even if the row's position later changes.
                    SubItemUsers subItemUsers = (SubItemUsers) listSubItems.get(holder.getBindingAdapterPosition());
                    ((ViewHolderItemUser) holder).textViewName.setText(subItemUsers.getUsername());
                    ((ViewHolderItemUser) holder).textViewPoints.setText(ctx.getString(R.string.explore_user_points, subItemUsers.getPoints()));
                    Glide.with(ctx)
                            .load(subItemUsers.getProfilePic())
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .error(R.drawable.default_image)
                            .into(((ViewHolderItemUser) holder).imageViewUserProfilePic);


                    ((ViewHolderItemUser) holder).itemLayout.setOnClickListener(v -> {
                        //User profile
                        Intent intent = new Intent(ctx, ProfileOtherActivity.class);
                        intent.putExtra("idUserProfile", subItemUsers.getId());
                        intent.putExtra("name", subItemUsers.getUsername());
                        intent.putExtra("image", subItemUsers.getProfilePic());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(intent);
                        Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"other profile"}, "open", subItemUsers.getId(), Constants.ANALYTICS_TYPE_PROFILE);
                    });

                    //Follow: the server follows the user, or unfollows one already followed
                    ((ViewHolderItemUser) holder).buttonFollow.setText(subItemUsers.isFollowing() ? R.string.following : R.string.follow);
                    ((ViewHolderItemUser) holder).buttonFollow.setOnClickListener(v -> {
                        // Sends the toggle request first. The same call is used both to follow and
                        // to unfollow.
                        setFollowAndUnFollow(subItemUsers.getId());
                        // The local flag and button label flip at once, without waiting for the
                        // server. The reply only leads to a toast on rc 500 or a network error.
                        subItemUsers.setFollowing(!subItemUsers.isFollowing());
                        ((ViewHolderItemUser) holder).buttonFollow.setText(subItemUsers.isFollowing() ? R.string.following : R.string.follow);
                    });

                    //Trophies
                    int pos = holder.getAbsoluteAdapterPosition() + 1;
                    // Rank comes from the row position, not from the points. Positions 0, 1 and 2
                    // show trophies 1, 2 and 3, and any later row hides the trophy.
                    switch (pos){
                        case 1:
                            ((ViewHolderItemUser) holder).imageViewTrophy.setVisibility(View.VISIBLE);
                            ((ViewHolderItemUser) holder).imageViewTrophy.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_trophy_1));
                            break;
                        case 2:
                            ((ViewHolderItemUser) holder).imageViewTrophy.setVisibility(View.VISIBLE);
                            ((ViewHolderItemUser) holder).imageViewTrophy.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_trophy_2));
                            break;
                        case 3:
                            ((ViewHolderItemUser) holder).imageViewTrophy.setVisibility(View.VISIBLE);
                            ((ViewHolderItemUser) holder).imageViewTrophy.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_trophy_3));
                            break;
                        default:
                            ((ViewHolderItemUser) holder).imageViewTrophy.setVisibility(View.GONE);
                            break;
                    }

                    //Level
                    int level = Integer.parseInt(subItemUsers.getLevel());

                    // Each threshold is an inclusive upper bound checked in order. A level equal
                    // to USER_RANGE_LEVEL_2 gets icon 2, and one above USER_RANGE_LEVEL_4 gets
                    // icon 5. getLevel must hold an integer string, or parseInt throws.
                    if (level <= Constants.USER_RANGE_LEVEL_1) {
                        ((ViewHolderItemUser) holder).imageViewLevel.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_user_level_1));
                    } else if (level <= Constants.USER_RANGE_LEVEL_2) {
                        ((ViewHolderItemUser) holder).imageViewLevel.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_user_level_2));
                    } else if (level <= Constants.USER_RANGE_LEVEL_3) {
                        ((ViewHolderItemUser) holder).imageViewLevel.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_user_level_3));
                    } else if (level <= Constants.USER_RANGE_LEVEL_4) {
                        ((ViewHolderItemUser) holder).imageViewLevel.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_user_level_4));
                    } else {
                        ((ViewHolderItemUser) holder).imageViewLevel.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_user_level_5));
                    }
                    ((ViewHolderItemUser) holder).textViewLevel.setText(subItemUsers.getLevel());
                }
                break;
            case Constants.EXPLORE_SUBITEMS_ROUTE:
                if (holder instanceof ViewHolderItemRoute) {
                    // The route is captured by the click listener, so a tap opens the route that
                    // was bound here.
                    SubItemRoutes subItemRoutes = (SubItemRoutes) listSubItems.get(holder.getBindingAdapterPosition());
                    ((ViewHolderItemRoute) holder).textViewNameRoute.setText(subItemRoutes.getName());

                    ((ViewHolderItemRoute) holder).textViewDistanceRoute.setText(ctx.getString(R.string.layout_route_distance, subItemRoutes.getDistance()));
                    ((ViewHolderItemRoute) holder).textViewNumItemsRoute.setText(ctx.getString(R.string.layout_route_num_pois, subItemRoutes.getTotalItems()));

                    ((ViewHolderItemRoute) holder).textViewUsername.setText(subItemRoutes.getOwnerRoute());
                    // Owner avatar and route image are loaded into separate views, each falling
                    // back to default_image.
                    Glide.with(ctx)
                            .load(subItemRoutes.getOwnerProfilePic())
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                            .error(R.drawable.default_image)
                            .into(((ViewHolderItemRoute) holder).imageViewUser);

                    Glide.with(ctx)
                            .load(subItemRoutes.getImage())
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                            .error(R.drawable.default_image)
                            .into(((ViewHolderItemRoute) holder).imageViewImageRoute);

                    // Distance is read as kilometres in a float string. Below 1 it is shown in
                    // metres, so "0.45" becomes 450. Otherwise it is rounded to whole kilometres,
                    // so "2.6" becomes 3. This overwrites the distance text set earlier.
                    if(Float.parseFloat(subItemRoutes.getDistance()) < 1){
                        //meters
                        ((ViewHolderItemRoute) holder).textViewDistanceRoute.setText(ctx.getString(R.string.distance_m, String.valueOf(Math.round(Float.parseFloat(subItemRoutes.getDistance())*1000f))));

                    }else{
                        //kms
                        ((ViewHolderItemRoute) holder).textViewDistanceRoute.setText(ctx.getString(R.string.distance_km, String.valueOf(Math.round(Float.parseFloat(subItemRoutes.getDistance())))));

                    }

                    // A rating of zero or less hides the bar, so unrated routes show no empty
                    // stars.
                    if (subItemRoutes.getRating() > 0) {
                        ((ViewHolderItemRoute) holder).ratingBarRoute.setRating(subItemRoutes.getRating());
                        ((ViewHolderItemRoute) holder).ratingBarRoute.setVisibility(View.VISIBLE);
                    }else{
                        ((ViewHolderItemRoute) holder).ratingBarRoute.setVisibility(View.GONE);
                    }

                    // The owner row is made visible only in the view-more layout.
                    if(viewMoreList){
                        ((ViewHolderItemRoute) holder).layoutOwnerRoute.setVisibility(View.VISIBLE);
                    }

                    // Listens on the whole row rather than a card view, because the route holder
                    // keeps no card reference.
                    holder.itemView.setOnClickListener(v -> {
                        // Debounce: with an accepted click at 1000 ms, a tap at 1500 ms is ignored
                        // (500 < 750), and one at 1800 ms is accepted and becomes the new
                        // reference time.
                        if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) return;
                        mLastClickTime = SystemClock.elapsedRealtime();

                        Intent intent = new Intent(ctx, RouteActivity.class);
                        intent.putExtra("myRoute", false);
                        intent.putExtra("idRoute", subItemRoutes.getId());
                        intent.putExtra("nameRoute", subItemRoutes.getName());
                        intent.putExtra("imageRoute", subItemRoutes.getImage());
                        // Unlike the card listeners above, this one adds no
                        // FLAG_ACTIVITY_NEW_TASK, so ctx must be able to start activities without
                        // it. The event logged afterwards carries the route id.
                        ctx.startActivity(intent);
                        Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"route"}, "open", subItemRoutes.getId(), Constants.ANALYTICS_TYPE_ROUTE);

                    });
                }
                break;
            case Constants.EXPLORE_SUBITEMS_ACTIVITY:
                if (holder instanceof ViewHolderItemActivity) {
                    // The activity model is captured by the click listener, which reads its
                    // product URL and code at click time.
                    Activity subItemStoreActivities = (Activity) listSubItems.get(holder.getBindingAdapterPosition());
                    Glide.with(ctx)
                            .load(subItemStoreActivities.getImage())
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                            .error(R.drawable.default_image)
                            .into(((ViewHolderItemActivity) holder).imageViewActivity);

                    ((ViewHolderItemActivity) holder).textViewNameActivity.setText(subItemStoreActivities.getTitle());

                    // Keeps only the text before the first comma, so "Town, Region" shows as
                    // "Town". A location with no comma is shown whole.
                    String location = (subItemStoreActivities.getLocation().contains(",")) ? subItemStoreActivities.getLocation().split(",")[0] : subItemStoreActivities.getLocation();
                    ((ViewHolderItemActivity) holder).textViewLocation.setText(location);

                    // With at least one review, shows the average rating and the count in
                    // parentheses, formatted by Tools.formatDotNumber. Otherwise both views are
                    // hidden.
                    if (subItemStoreActivities.getTotalReviews() > 0) {
                        ((ViewHolderItemActivity) holder).ratingBarRating.setRating(subItemStoreActivities.getAverageRating());
                        ((ViewHolderItemActivity) holder).textViewTotalRatings.setText(ctx.getString(R.string.parenthesis, Tools.formatDotNumber(String.valueOf(subItemStoreActivities.getTotalReviews()))));
                        ((ViewHolderItemActivity) holder).ratingBarRating.setVisibility(View.VISIBLE);
                        ((ViewHolderItemActivity) holder).textViewTotalRatings.setVisibility(View.VISIBLE);
                    }else{
                        ((ViewHolderItemActivity) holder).ratingBarRating.setVisibility(View.GONE);
                        ((ViewHolderItemActivity) holder).textViewTotalRatings.setVisibility(View.GONE);
                    }

                    // Discounted items show the old price struck through and switch the price,
                    // "from" and currency texts to the primary color. Without a discount they go
                    // back to black, which recycled rows need.
                    if(subItemStoreActivities.isHasDiscount()){
                        ((ViewHolderItemActivity) holder).layoutPriceWithoutDiscount.setVisibility(View.VISIBLE);
                        ((ViewHolderItemActivity) holder).textViewPrice.setTextColor(ctx.getColor(R.color.colorPrimary));
                        ((ViewHolderItemActivity) holder).textViewFrom.setTextColor(ctx.getColor(R.color.colorPrimary));
                        ((ViewHolderItemActivity) holder).textViewMoney.setTextColor(ctx.getColor(R.color.colorPrimary));
                        //Strikethrough the price originally set
                        ((ViewHolderItemActivity) holder).textViewPriceOld.setPaintFlags(((ViewHolderItemActivity) holder).textViewPriceOld.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        // The dot is escaped because split takes a regex, and a bare "." would
                        // match every character. For example, 40.0 splits into "40" and "0".
                        String priceWithoutDiscount[] = String.valueOf(subItemStoreActivities.getPrice()).split("\\.");

                        // Hides a zero fraction: 40.0 shows "40", while 39.9 keeps the full
                        // "39.9".
                        if(priceWithoutDiscount[1].equals("0")){
                            ((ViewHolderItemActivity) holder).textViewPriceOld.setText(priceWithoutDiscount[0]);
                        }else{
                            ((ViewHolderItemActivity) holder).textViewPriceOld.setText(String.valueOf(subItemStoreActivities.getPrice()));

                        }
                    }else{
                        ((ViewHolderItemActivity) holder).textViewPrice.setTextColor(ctx.getColor(R.color.black));
                        ((ViewHolderItemActivity) holder).textViewFrom.setTextColor(ctx.getColor(R.color.black));
                        ((ViewHolderItemActivity) holder).textViewMoney.setTextColor(ctx.getColor(R.color.black));
                        ((ViewHolderItemActivity) holder).layoutPriceWithoutDiscount.setVisibility(View.GONE);

                    }

                    // Splits the string form of the discounted price on the dot. Only a value with
                    // both parts "0" is shown as free, e.g. 0.0. Indexing [1] expects the
                    // string to contain a dot.
                    String priceWithDiscount[] = String.valueOf(subItemStoreActivities.getPriceDiscount()).split("\\.");

                    // Runs after the discount block, so for a free item the primary color set here
                    // overrides the black that the block above may have applied.
                    if(priceWithDiscount[0].equals("0") && priceWithDiscount[1].equals("0")){
                        ((ViewHolderItemActivity) holder).textViewPrice.setText(ctx.getString(R.string.free));
                        ((ViewHolderItemActivity) holder).textViewPrice.setTextColor(ctx.getColor(R.color.colorPrimary));
                        ((ViewHolderItemActivity) holder).textViewMoney.setVisibility(View.GONE);
                        ((ViewHolderItemActivity) holder).textViewFrom.setVisibility(View.GONE);
                    }else{
                        ((ViewHolderItemActivity) holder).textViewMoney.setVisibility(View.VISIBLE);
                        ((ViewHolderItemActivity) holder).textViewFrom.setVisibility(View.VISIBLE);
                        // Same trimming as the old price: 15.0 shows "15" and 15.5 shows "15.5".
                        // The money and "from" views are made visible again in case a recycled
                        // free row had hidden them.
                        if(priceWithDiscount[1].equals("0")){
                            ((ViewHolderItemActivity) holder).textViewPrice.setText(priceWithDiscount[0]);
                        }else{
                            ((ViewHolderItemActivity) holder).textViewPrice.setText(String.valueOf(subItemStoreActivities.getPriceDiscount()));

                        }
                    }

                    ((ViewHolderItemActivity) holder).itemView.setOnClickListener(v -> {
                        // Shares the debounce timestamp with route rows, so a tap on either kind
                        // within 750 ms of the last accepted one is dropped.
                        if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) return;
                        mLastClickTime = SystemClock.elapsedRealtime();

                        // Go to the store
                        if (URLUtil.isValidUrl(subItemStoreActivities.getProductUrl())) {
                            // URL is valid
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(subItemStoreActivities.getProductUrl()));
                            // Required because ctx may not be an Activity context when the
                            // external link is opened.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Clears any explicit package, so the system resolves the link to
                            // whichever app handles it.
                            intent.setPackage(null);
                            ctx.startActivity(intent);
                        } else {
                            // URL is not valid
                            Toast.makeText(ctx, ctx.getString(R.string.url_not_valid), Toast.LENGTH_SHORT).show();
                        }
                        // Logged whether or not the URL was valid, using the product code as the
                        // id.
                        Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"activity"}, "open", subItemStoreActivities.getProductCode(), Constants.ANALYTICS_TYPE_ACTIVITY);
                    });

                }
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Returns exactly the list size, so positions handed to the other methods run from 0 to
        // size-1.
        return listSubItems.size();
    }

    /**
     * Shared by the grid and the horizontal group layouts. The big image, plus two small images
     * shown only when there are three or more POIs, plus the title and count, are all resolved
     * once per inflated row.
     */
    public static class ViewHolderItemGroup extends RecyclerView.ViewHolder {
        private final CardView itemLayout;
        private final ImageView imageViewBig;
        private final TextView textViewTitle;
        private final ImageView imageViewSmallTop;
        private final ImageView imageViewSmallBottom;
        private final LinearLayout linearLayoutPlaces;
        private final TextView textViewNumberPois;
        private final TextView textViewPlaces;

        public ViewHolderItemGroup(View v) {
            super(v);
            itemLayout = v.findViewById(R.id.itemLayout);
            imageViewBig = v.findViewById(R.id.imageViewBig);
            imageViewSmallTop = v.findViewById(R.id.imageViewSmallTop);
            imageViewSmallBottom = v.findViewById(R.id.imageViewSmallBottom);
            textViewTitle = v.findViewById(R.id.textViewTitle);
            linearLayoutPlaces = v.findViewById(R.id.linearLayoutPlaces);
            textViewNumberPois = v.findViewById(R.id.textViewNumberPois);
            textViewPlaces = v.findViewById(R.id.textViewPlaces);

        }
    }

    /**
     * Used for both big POI and big route layouts. Fields that a given layout lacks come back from
     * findViewById as null and are only touched by the branch for the other type.
     */
    public static class ViewHolderItemBig extends RecyclerView.ViewHolder {
        private final CardView itemLayout;
        private final ImageView imageViewItem;
        private final TextView textViewTitle;
        private final ImageView imageViewIcon;
        private final TextView textViewNameCategory;
        private final ImageView imageViewIconPoiCategory;
        private final TextView textViewUsername;
        private final ImageView imageViewUser;

        public ViewHolderItemBig(View v) {
            super(v);
            itemLayout = v.findViewById(R.id.itemLayout);
            imageViewItem = v.findViewById(R.id.imageViewItem);
            textViewTitle = v.findViewById(R.id.textViewTitle);
            imageViewIcon = v.findViewById(R.id.imageViewIcon);
            textViewNameCategory = v.findViewById(R.id.textViewNameCategory);
            imageViewIconPoiCategory = v.findViewById(R.id.imageViewIconPoiCategory);
            textViewUsername = v.findViewById(R.id.textViewUsername);
            imageViewUser = v.findViewById(R.id.imageViewUser);

        }
    }

    /**
     * Small tile shared by POI and route rows. The icon is tinted black on each bind.
     */
    public static class ViewHolderItemSmall extends RecyclerView.ViewHolder {
        private final CardView itemLayout;
        private final ImageView imageViewItem;
        private final TextView textViewTitle;
        private final ImageView imageViewIcon;

        public ViewHolderItemSmall(View v) {
            super(v);
            itemLayout = v.findViewById(R.id.itemLayout);
            imageViewItem = v.findViewById(R.id.imageViewItem);
            textViewTitle = v.findViewById(R.id.textViewTitle);
            imageViewIcon = v.findViewById(R.id.imageViewIcon);

        }
    }

    /**
     * User row: profile picture, name, points, level badge and number, follow button, and trophy
     * for the first three positions.
     */
    public static class ViewHolderItemUser extends RecyclerView.ViewHolder {
        private final CardView itemLayout;
        private final CircleImageView imageViewUserProfilePic;
        private final TextView textViewName;
        private final TextView textViewPoints;
        private final ImageView imageViewLevel;
        private final TextView textViewLevel;
        private final Button buttonFollow;
        private final ImageView imageViewTrophy;

        public ViewHolderItemUser(View v) {
            super(v);
            itemLayout = v.findViewById(R.id.itemLayout);
            imageViewUserProfilePic = v.findViewById(R.id.imageViewUserProfilePic);
            textViewName = v.findViewById(R.id.textViewName);
            textViewPoints = v.findViewById(R.id.textViewPoints);
            imageViewLevel = v.findViewById(R.id.imageViewLevel);
            textViewLevel = v.findViewById(R.id.textViewLevel);
            buttonFollow = v.findViewById(R.id.buttonFollow);

            imageViewTrophy = v.findViewById(R.id.imageViewTrophy);

        }
    }

    /**
     * Bound for both route layouts; owner views and the rating bar are toggled per row during
     * binding.
     */
    public static class ViewHolderItemRoute extends RecyclerView.ViewHolder {
        private final TextView textViewNameRoute;
        private final ImageView imageViewImageRoute;
        private final TextView textViewDistanceRoute;
        private final TextView textViewNumItemsRoute;
        private final TextView textViewUsername;
        private final ImageView imageViewUser;
        private final RatingBar ratingBarRoute;
        private final LinearLayout layoutOwnerRoute;

        public ViewHolderItemRoute(View v) {
            super(v);
            textViewNameRoute = v.findViewById(R.id.nameRoute);
            imageViewImageRoute = v.findViewById(R.id.imageRoute);
            textViewDistanceRoute = v.findViewById(R.id.distanceRoute);
            textViewNumItemsRoute = v.findViewById(R.id.numItemsRoute);
            textViewUsername = v.findViewById(R.id.textViewUsername);
            imageViewUser = v.findViewById(R.id.imageViewUser);
            ratingBarRoute = v.findViewById(R.id.ratingBarRoute);
            layoutOwnerRoute = v.findViewById(R.id.layoutOwnerRoute);
        }
    }

    /**
     * Activity card holding price, discount and rating views. It also keeps its own reference to
     * the root view for the click listener.
     */
    public static class ViewHolderItemActivity extends RecyclerView.ViewHolder {
        private final ImageView imageViewActivity;
        private final TextView textViewNameActivity;
        private final RatingBar ratingBarRating;
        private final TextView textViewTotalRatings;
        private final TextView textViewLocation;
        private final TextView textViewPrice;
        private final LinearLayout layoutLikelySellOut;
        private final LinearLayout layoutRecommendation;
        private final TextView textViewRecommended;
        private final LinearLayout layoutPriceWithoutDiscount;
        private final TextView textViewPriceOld;
        private final TextView textViewFrom;
        private final TextView textViewMoney;
        /**
         * Declared here in addition to the itemView field that ViewHolder already provides.
         */
        private final View itemView;

        public ViewHolderItemActivity(View v) {
            super(v);
            imageViewActivity = v.findViewById(R.id.imageViewActivity);
            textViewNameActivity = v.findViewById(R.id.textViewNameActivity);
            ratingBarRating = v.findViewById(R.id.ratingBarRating);
            textViewTotalRatings = v.findViewById(R.id.textViewTotalRatings);
            textViewLocation = v.findViewById(R.id.textViewLocation);
            textViewPrice = v.findViewById(R.id.textViewPrice);
            layoutLikelySellOut = v.findViewById(R.id.layoutLikelySellOut);
            layoutRecommendation = v.findViewById(R.id.layoutRecommendation);
            textViewRecommended = v.findViewById(R.id.textViewRecommended);
            layoutPriceWithoutDiscount = v.findViewById(R.id.layoutPriceWithoutDiscount);
            textViewPriceOld = v.findViewById(R.id.textViewPriceOld);
            textViewFrom = v.findViewById(R.id.textViewFrom);
            textViewMoney = v.findViewById(R.id.textViewMoney);

            // Points to the same root view that the superclass stores, so either reference reaches
            // the row.
            itemView = v;

        }
    }

    /**
     * Loading row shown for footer positions. It is never bound with data.
     */
    public static class ViewHolderItemProgress extends RecyclerView.ViewHolder {
        final GridViewItem gridViewItem;

        public ViewHolderItemProgress(View v) {
            super(v);
            gridViewItem = v.findViewById(R.id.gridViewItem);
        }
    }

 /*####################################################################################*/
    /*######################----------   Requests API -----------#########################*/
    /*####################################################################################*/

    /**
     * Follow user
     */
    private void setFollowAndUnFollow(final String idOtherUser) {
        // JSON errors while building the body are caught here and only printed, so no request is
        // sent in that case.
        try {
            // The request body carries only the other user's id. The server decides whether this
            // call follows or unfollows.
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("idOtherUser", idOtherUser);

            // POSTs through VolleyMultipartRequest. The success listener receives raw network
            // bytes, and the error listener shows a generic server error.
            VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST, "https://api.app.example/v19/users/setFollow.php", jsonBody,
                    response -> {
                        try {
                            // Decodes the response bytes with the platform default charset before
                            // parsing them as JSON. A body that is not JSON, or that lacks "rc",
                            // is only printed.
                            JSONObject responseJson = new JSONObject(new String(response.data));
                            int rc = responseJson.getInt("rc");
                            // Only rc 500 is reported to the user; any other code is accepted
                            // silently.
                            if (rc == 500) {
                                Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }, error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());
            // Enqueued on the app-wide queue from ApiRequestQueue.getInstance, so the reply
            // arrives asynchronously after the follow button has already been flipped.
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(request);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

     /*END################################################################################*/
    /*####################################################################################*/
    /*####################################################################################*/

    public void lastLoadPagination(Boolean lastLoadPagination) {
        // Replaces the stored pagination flag with the given value.
        this.lastLoadPagination = lastLoadPagination;
    }
}
