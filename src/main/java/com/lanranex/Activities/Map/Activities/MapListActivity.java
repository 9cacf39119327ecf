/*
 * Shows a scrolling list of places and routes handed in through the launching intent, and lets the
 * user open one or send a place back to the caller. onCreate reads the serialized item list and
 * the map values from the intent, builds the toolbar, and connects a RecyclerView to
 * CustomAdapter, which picks a place or route row layout from each item's type. The activity and
 * the adapter start with the same item list object: binding reads it, and the scroll listener
 * flags each fully shown item so its impression event is logged once. Both click handlers share
 * one timestamp, and leaving by back or the toolbar returns RESULT_CANCELED.
 */
package com.lanranex.Activities.Map.Activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.lanranex.Activities.Map.Models.MapListItem;
import com.lanranex.Activities.POIDetails.Activities.PoiDetailsActivity;
import com.lanranex.Activities.Routes.Activities.RouteActivity;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.R;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;

/**
 * Activity which shows items around here
 */

public class MapListActivity extends AppCompatActivity {

    /* Last click time, to prevent double taps */

    private long mLastClickTime = 0;

    /**
     * Set to this activity in onCreate; the adapter and the logging calls take it as their
     * context.
     */
    private Context ctx;

    private CustomAdapter adapter;
    /**
     * Must not be null when the activity starts, since the adapter's constructor iterates it; the
     * scroll listener indexes this same object, so its positions line up with the adapter's rows
     * only while both hold the same list.
     */
    private ArrayList<MapListItem> listMapItems;

    /**
     * These coordinates and the bound and zoom fields below are read once in onCreate, each taking
     * 0 when its extra is missing.
     */
    private Double userLatitude;
    private Double userLongitude;

    private Double zoom;

    private Double latNorth, latSouth, lngEast, lngWest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_list);

        // Initialize context
        ctx = this;

        // Init info Map List
        if (getSharedPreferences("UserInfo", MODE_PRIVATE).getBoolean("firstTimeMapListOpened", true))
            startActivity(new Intent(ctx, MapListInfoActivity.class));

        // Get items list
        listMapItems = (ArrayList<MapListItem>) getIntent().getSerializableExtra("listMapItems");

        // Get user latitude and longitude
        userLatitude = getIntent().getDoubleExtra("userLat", 0);
        userLongitude = getIntent().getDoubleExtra("userLng", 0);

        // Get map bounds
        latNorth = getIntent().getDoubleExtra("latNorth", 0);
        latSouth = getIntent().getDoubleExtra("latSouth", 0);
        lngEast = getIntent().getDoubleExtra("lngEast", 0);
        lngWest = getIntent().getDoubleExtra("lngWest", 0);

        // Get zoom
        zoom = getIntent().getDoubleExtra("zoom", 0);

        // Initialize the toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView textViewToolbarTitle = findViewById(R.id.main_toolbar_title);
        textViewToolbarTitle.setText(ctx.getResources().getString(R.string.title_discover));
        // The integer resource is passed through Tools.convertDpToPixel and the float result is
        // truncated to an int for the right padding only.
        textViewToolbarTitle.setPadding(0, 0, (int) Tools.convertDpToPixel(ctx.getResources().getInteger(R.integer.spacing_item_toolbar), ctx), 0);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // The title text is set on the custom TextView, so the action bar's own title is
            // turned off to keep it from showing twice.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            // Enabling home-as-up shows the navigation arrow, whose tap is handled by
            // onSupportNavigateUp.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setElevation(getResources().getDimension(R.dimen.elevation_toolbar));

        // Initialize rv
        RecyclerView rv = findViewById(R.id.recyclerViewDiscover);

        // Initialize rv layout manager
        rv.setLayoutManager(new LinearLayoutManager(ctx));

        // Initialize rv adapter
        try {
            // The constructor clones each item; if a clone throws, the trace is printed, adapter
            // stays null, and setAdapter below receives null, so no rows are shown.
            adapter = new CustomAdapter(ctx, listMapItems);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        rv.setAdapter(adapter);

        // Add divider
        rv.addItemDecoration(new DividerItemDecoration(ctx, DividerItemDecoration.VERTICAL));

        // Add scroll listener to check visible items
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int firstVisibleItem, lastVisibleItem;

                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                // Get first and last visible items position
                if (linearLayoutManager != null) {
                    // Only completely visible positions count, so a row is treated as seen once it
                    // is fully on screen; both calls return -1 when no row is fully shown.
                    firstVisibleItem = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
                    lastVisibleItem = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                }
                else {
                    // Without a layout manager the range is 0 to 0, so only item 0 is checked.
                    firstVisibleItem = 0;
                    lastVisibleItem = 0;
                }

                // Skips the -1 no-position case; for example, first 2 and last 5 check items 2, 3,
                // 4 and 5.
                if (firstVisibleItem > -1) {
                    // Loop user pois and check if pois are visible
                    for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
                        // The flag lives on the item objects, so an item already marked visible
                        // logs nothing and each item logs one impression however often it scrolls
                        // back into view.
                        if (listMapItems.size() > 0 && !listMapItems.get(i).isVisible()) {
                            listMapItems.get(i).setVisible(true);

                            // Send firebase
                            Tools.logFirebaseEvent(ctx, new String[]{"impression_type"}, new String[]{"impression pois discover"}, "impressions", listMapItems.get(i).getId(), Constants.ANALYTICS_TYPE_POI);
                        }
                    }
                }
            }
        });

        // Send to firebase open tab
        Tools.logFirebaseEvent(ctx, new String[]{"tab_name"}, new String[]{"pois discover"}, "open_tab");
    }

    /**
     * The toolbar's back arrow takes the same path as the system back key, so both report a
     * cancelled result.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // The caller receives RESULT_CANCELED with an empty intent, unlike the location button,
        // which finishes with RESULT_OK and the place's id and coordinates.
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
        super.onBackPressed();
    }

    /**
     * Adapter of recyclerview
     */
    class CustomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final Context ctx;

        /**
         * Starts as the same object the activity holds, so flags set by the scroll listener are
         * seen here; setListMapItems can replace it.
         */
        private ArrayList<MapListItem> listMapItems;
        /**
         * Filled once in the constructor with a clone of each starting item, so its entries are
         * separate objects from the ones shown and flagged.
         */
        private final ArrayList<MapListItem> listMapItemsInitial = new ArrayList<>();

        /**
         * Throws CloneNotSupportedException if any item's clone does; the list is iterated
         * directly, so it must not be null.
         */
        public CustomAdapter(Context ctx, ArrayList<MapListItem> listMapItems) throws CloneNotSupportedException{
            this.ctx = ctx;
            this.listMapItems = listMapItems;

            // Clone list of discover
            for (MapListItem item: listMapItems)
                listMapItemsInitial.add((MapListItem) item.clone());
        }

        /**
         * Only swaps the reference: nothing here notifies the RecyclerView, so the caller must
         * trigger a refresh, and the activity's scroll listener keeps reading its own field.
         */
        public void setListMapItems(ArrayList<MapListItem> listMapItems) {
            this.listMapItems = listMapItems;
        }

        @NotNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int type) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            RecyclerView.ViewHolder viewHolder;

            // Show view according type (1 is poi)
            if (type == 1) {
                // Inflate the custom layout
                View contactViewImage = inflater.inflate(R.layout.item_map_list_poi, parent, false);

                // Return a new holder instance
                viewHolder = new ViewHolderItemPoi(contactViewImage);
            }
            else {
                // Inflate the custom layout
                View contactViewText = inflater.inflate(R.layout.item_map_list_route, parent, false);

                // Return a new holder instance
                viewHolder = new ViewHolderItemRoute(contactViewText);
            }

            return viewHolder;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(@NotNull RecyclerView.ViewHolder holder, final int position) {
            // Data is read at the holder's current absolute position; the cast below relies on
            // that item's type matching the holder onCreateViewHolder built for it.
            if (listMapItems.get(holder.getAbsoluteAdapterPosition()).getType() == 1) {
                // Get the data model according position
                ViewHolderItemPoi viewHolderItemPoi = (ViewHolderItemPoi) holder;

                // Set item views variables
                ImageView imageViewPoi = viewHolderItemPoi.imageViewPoi;
                ImageView imageViewIconPoiCategory = viewHolderItemPoi.imageViewIconPoiCategory;

                // Load image with glide
                RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL); //cache image
                Glide.with(ctx)
                        .load(listMapItems.get(holder.getAbsoluteAdapterPosition()).getImage())
                        .transition(DrawableTransitionOptions.with(new Tools.DrawableAlwaysCrossFadeFactory()))
                        .apply(requestOptions)
                        .error(R.drawable.default_image)
                        .into(imageViewPoi);

                // Set icon category
                int resourceIdPoiIcon = getResources().getIdentifier(listMapItems.get(holder.getAbsoluteAdapterPosition()).getNameIconMap(), "drawable", ctx.getPackageName());
                // getIdentifier returns 0 when no drawable has the item's icon name, and
                // getDrawable with id 0 throws, so each icon name must match a drawable in this
                // package.
                imageViewIconPoiCategory.setImageDrawable(ContextCompat.getDrawable(ctx, resourceIdPoiIcon));

                // Set category name
                viewHolderItemPoi.textViewCategoryPoi.setText(listMapItems.get(holder.getAbsoluteAdapterPosition()).getCategory());

                // Set visible image button location
                viewHolderItemPoi.imageButtonLocation.setVisibility(View.VISIBLE);

                // Set name, total ratings and rating total
                viewHolderItemPoi.textViewNamePoi.setText(listMapItems.get(holder.getAbsoluteAdapterPosition()).getName());
                // Ratings show only when the count is non-null and parses to a non-zero int; for
                // example, count "12" with rating "4.5" shows 4.5 stars and the text 12, while
                // null or "0" hides both views. A non-numeric count or rating throws
                // NumberFormatException.
                if (listMapItems.get(holder.getAbsoluteAdapterPosition()).getTotalRatings() != null) {
                    if (Integer.parseInt(listMapItems.get(holder.getAbsoluteAdapterPosition()).getTotalRatings()) != 0) {
                        viewHolderItemPoi.ratingBarRatingPoi.setVisibility(View.VISIBLE);
                        viewHolderItemPoi.textViewTotalRatings.setVisibility(View.VISIBLE);
                        viewHolderItemPoi.ratingBarRatingPoi.setRating(Float.parseFloat(listMapItems.get(holder.getAbsoluteAdapterPosition()).getRating()));
                        viewHolderItemPoi.textViewTotalRatings.setText(listMapItems.get(holder.getAbsoluteAdapterPosition()).getTotalRatings());
                    }
                    else {
                        // Both views are hidden in every no-rating branch because holders are
                        // recycled and could otherwise keep a previous row's rating.
                        viewHolderItemPoi.ratingBarRatingPoi.setVisibility(View.GONE);
                        viewHolderItemPoi.textViewTotalRatings.setVisibility(View.GONE);
                    }
                }
                else {
                    viewHolderItemPoi.ratingBarRatingPoi.setVisibility(View.GONE);
                    viewHolderItemPoi.textViewTotalRatings.setVisibility(View.GONE);
                }

                // Navigate to the poi
                viewHolderItemPoi.imageButtonLocation.setOnClickListener(v -> {
                    // Prevent double tap
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000)
                        return;
                    // The timestamp is shared by every row and by the row click handler, so one
                    // tap blocks all taps for a second; for example, after a tap at 5000 ms a tap
                    // at 5600 ms returns early, while one at 6000 ms proceeds.
                    mLastClickTime = SystemClock.elapsedRealtime();

                    // Return the poi to show it into the map
                    Intent intent = new Intent();
                    // This listener reads the position captured at bind time, while the other
                    // lookups ask the holder for its current position.
                    intent.putExtra("idPoi", listMapItems.get(position).getId());
                    intent.putExtra("latitude", listMapItems.get(position).getLatitude());
                    intent.putExtra("longitude", listMapItems.get(position).getLongitude());
                    // RESULT_OK with the place id and coordinates tells the caller which place to
                    // show on the map; finish is called before the event is logged.
                    setResult(Activity.RESULT_OK, intent);
                    finish();

                    // Send to firebase location action
                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"location poi discover"}, "select_action");
                });
            }
            else {
                // Load image with glide
                RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL); //cache image
                // Route rows take the image, name, place count, owner image, owner level and owner
                // name from the item; both images fall back to default_image when loading fails.
                Glide.with(ctx)
                        .load(listMapItems.get(holder.getAbsoluteAdapterPosition()).getImage())
                        .transition(DrawableTransitionOptions.with(new Tools.DrawableAlwaysCrossFadeFactory()))
                        .apply(requestOptions)
                        .error(R.drawable.default_image)
                        .into(((ViewHolderItemRoute) holder).imageViewRoute);

                // Set route name
                ((ViewHolderItemRoute) holder).textViewNameRoute.setText(listMapItems.get(holder.getAbsoluteAdapterPosition()).getName());

                // Set total pois
                ((ViewHolderItemRoute) holder).textViewTotalPois.setText(getString(R.string.num_places, listMapItems.get(holder.getAbsoluteAdapterPosition()).getTotalPois()));

                // Load owner image with glide
                Glide.with(ctx)
                        .load(listMapItems.get(holder.getAbsoluteAdapterPosition()).getOwnerImage())
                        .transition(DrawableTransitionOptions.with(new Tools.DrawableAlwaysCrossFadeFactory()))
                        .apply(requestOptions)
                        .error(R.drawable.default_image)
                        .into(((ViewHolderItemRoute) holder).imageViewRouteOwner);

                // Set owner level icon
                int level = Integer.parseInt(listMapItems.get(holder.getAbsoluteAdapterPosition()).getOwnerLevel());
                // getOwnerLevel must parse as an int. Each band of ten picks an icon: 0–9 is level
                // 1, 10–19 level 2, up to 40–49 level 5. Negative values get level 1. At 50 or
                // above the icon is cleared.
                if (level <= Constants.USER_RANGE_LEVEL_1)
                    ((ViewHolderItemRoute) holder).imageViewLevel.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_user_level_1));
                else if (level <= Constants.USER_RANGE_LEVEL_2)
                    ((ViewHolderItemRoute) holder).imageViewLevel.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_user_level_2));
                else if (level <= Constants.USER_RANGE_LEVEL_3)
                    ((ViewHolderItemRoute) holder).imageViewLevel.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_user_level_3));
                else if (level <= Constants.USER_RANGE_LEVEL_4)
                    ((ViewHolderItemRoute) holder).imageViewLevel.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_user_level_4));
                else if (level <= Constants.USER_RANGE_LEVEL_5)
                    ((ViewHolderItemRoute) holder).imageViewLevel.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_user_level_5));
                else
                    ((ViewHolderItemRoute) holder).imageViewLevel.setImageDrawable(null);

                // Set owner level
                ((ViewHolderItemRoute) holder).textViewLevel.setText(listMapItems.get(holder.getAbsoluteAdapterPosition()).getOwnerLevel());

                // Set owner name
                ((ViewHolderItemRoute) holder).textViewOwnerName.setText(listMapItems.get(holder.getAbsoluteAdapterPosition()).getOwnerName());
            }

            // Open the item on click
            holder.itemView.setOnClickListener(v -> {
                // Prevent double tap
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000)
                    return;
                // Shares mLastClickTime with the location button, so the two handlers cannot both
                // act within one second.
                mLastClickTime = SystemClock.elapsedRealtime();

                Intent intent;

                // Send to activity according type (1 is poi)
                if (listMapItems.get(holder.getAbsoluteAdapterPosition()).getType() == 1) {
                    // Go to the activity to show poi details
                    intent = new Intent(ctx, PoiDetailsActivity.class);
                    intent.putExtra("namePoi", listMapItems.get(holder.getAbsoluteAdapterPosition()).getName());
                    intent.putExtra("idPoi", listMapItems.get(holder.getAbsoluteAdapterPosition()).getId());

                    // Send to firebase
                    Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"poi"}, "open", listMapItems.get(holder.getAbsoluteAdapterPosition()).getId(), Constants.ANALYTICS_TYPE_POI);
                }
                else {
                    // Go to the activity to show route details
                    intent = new Intent(ctx, RouteActivity.class);
                    // Every route opened from this list gets myRoute false, together with its id,
                    // name and image.
                    intent.putExtra("myRoute", false);
                    intent.putExtra("idRoute", listMapItems.get(holder.getAbsoluteAdapterPosition()).getId());
                    intent.putExtra("nameRoute", listMapItems.get(holder.getAbsoluteAdapterPosition()).getName());
                    intent.putExtra("imageRoute", listMapItems.get(holder.getAbsoluteAdapterPosition()).getImage());

                    // Send to firebase
                    Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"route"}, "open", listMapItems.get(holder.getAbsoluteAdapterPosition()).getId(), Constants.ANALYTICS_TYPE_ROUTE);
                }
                // This activity is not finished here, so leaving the detail screen comes back to
                // the list.
                startActivity(intent);

            });
        }

        @Override
        public int getItemViewType(int position) {
            // Returns the item's raw type, which onCreateViewHolder, onBindViewHolder and the row
            // click handler each compare against 1 to tell places from routes.
            return listMapItems.get(position).getType();
        }

        @Override
        public int getItemCount() {
            // Counts the adapter's current list, so it follows setListMapItems rather than the
            // activity's field.
            return listMapItems.size();
        }

        /**
         * Viewholder Item Pois
         */
        public class ViewHolderItemPoi extends RecyclerView.ViewHolder {
            final ImageView imageViewPoi;
            final ImageView imageViewIconPoiCategory;
            final TextView textViewNamePoi;
            final TextView textViewCategoryPoi;
            final RatingBar ratingBarRatingPoi;
            final TextView textViewTotalRatings;
            final ImageButton imageButtonLocation;

            /**
             * Views are looked up once when the holder is built, so each bind only reads these
             * fields.
             */
            public ViewHolderItemPoi(View itemView) {
                super(itemView);

                // Initialize views
                imageViewPoi = itemView.findViewById(R.id.imageViewPoi);
                imageViewIconPoiCategory = itemView.findViewById(R.id.imageViewIconPoiCategory);
                textViewNamePoi = itemView.findViewById(R.id.textViewNamePoi);
                textViewCategoryPoi = itemView.findViewById(R.id.textViewCategoryPoi);
                ratingBarRatingPoi = itemView.findViewById(R.id.ratingBarRatingRoute);
                textViewTotalRatings = itemView.findViewById(R.id.textViewTotalRatings);
                imageButtonLocation = itemView.findViewById(R.id.imageButtonLocation);
            }
        }

        /**
         * Viewholder Item Routes
         */
        public class ViewHolderItemRoute extends RecyclerView.ViewHolder {
            final ImageView imageViewRoute;
            final TextView textViewNameRoute;
            final TextView textViewTotalPois;
            final ImageView imageViewRouteOwner;
            final ImageView imageViewLevel;
            final TextView textViewLevel;
            final TextView textViewOwnerName;

            /**
             * The route row's image, text and owner views are also looked up once here for reuse
             * across binds.
             */
            public ViewHolderItemRoute(View itemView) {
                super(itemView);

                // Initialize views
                imageViewRoute = itemView.findViewById(R.id.imageViewRoute);
                textViewNameRoute = itemView.findViewById(R.id.textViewNameRoute);
                textViewTotalPois = itemView.findViewById(R.id.textViewTotalPois);
                imageViewRouteOwner = itemView.findViewById(R.id.imageViewRouteOwner);
                imageViewLevel = itemView.findViewById(R.id.imageViewLevel);
                textViewLevel = itemView.findViewById(R.id.textViewLevel);
                textViewOwnerName = itemView.findViewById(R.id.textViewOwnerName);
            }
        }
    }
}
