/*
 * Shows the POIs handed in by the container activity as a list in which tapping a row adds that
 * POI to the route being edited or removes it. The list arrives through the constructor and can be
 * replaced by setArrayListPois; the adapter reads the fragment's list field on every bind and
 * count, so a new list shows after the next notify. The activity does the add, remove and space
 * checks. A floating button switches to the map, a transparent overlay closes the activity's
 * bottom sheet, and lifecycle callbacks mark the screen open or closed.
 */
package com.lanranex.Fragments.Routes.Fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanranex.Activities.Routes.Activities.AddItemRouteContainerActivity;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.Fragments.Map.Models.POIMap;
import com.lanranex.R;

import java.util.ArrayList;

public class AddItemRouteListFragment extends Fragment {

    private RecyclerView recyclerViewListPois;
    private LinearLayout linearLayoutEmpty;
    private ArrayList<POIMap> listPoisMapLoaded;
    private AddItemRouteContainerActivity parentActivity;
    public String idRoute;
    private Context ctx;
    private View viewFilterTransparent;

    /**
     * Leaves idRoute, parentActivity and the list null; parentActivity is set only by the
     * three-argument constructor, and the button and row handlers call it.
     */
    public AddItemRouteListFragment(){

    }

    public AddItemRouteListFragment(String idRoute, AddItemRouteContainerActivity parentActivity, ArrayList<POIMap> listPoisMapLoaded){
        this.idRoute = idRoute;
        this.parentActivity = parentActivity;
        this.listPoisMapLoaded = listPoisMapLoaded;
    }

    /**
     * Replaces the list and, once onCreateView has built the views, redraws. An empty list shows
     * the empty layout and notifies the current adapter. Any other list gets a new adapter and
     * hides the empty layout. Before the views exist it only stores the list, which onCreateView
     * then uses.
     */
    public void setArrayListPois(ArrayList<POIMap> listPoisMapLoaded) {
        this.listPoisMapLoaded = listPoisMapLoaded;
        if(recyclerViewListPois != null && linearLayoutEmpty != null){
            if(listPoisMapLoaded != null && listPoisMapLoaded.size() == 0){
                linearLayoutEmpty.setVisibility(View.VISIBLE);
                // Notifying works without a new adapter because the adapter reads this fragment's
                // list field, so it now counts 0 items.
                updateAdapterLayoutPois();
            }else {
                ListPoisAddedToRouteAdapter listPoisAddedToRouteAdapter = new ListPoisAddedToRouteAdapter();
                // No divider is added here; only onCreateView adds one, so repeated calls do not
                // stack decorations.
                recyclerViewListPois.setLayoutManager(new LinearLayoutManager(ctx));
                recyclerViewListPois.setAdapter(listPoisAddedToRouteAdapter);
                if(linearLayoutEmpty != null) {
                    linearLayoutEmpty.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requireActivity throws if the fragment is not attached. The stored context is later used
        // by the adapter for Glide and drawables and by the logging calls.
        ctx = requireActivity();
        View rootView = inflater.inflate(R.layout.fragment_add_item_route_list, container, false);
        FloatingActionButton floatingButtonSwitch = rootView.findViewById(R.id.floatingButtonSwitch);
        recyclerViewListPois = rootView.findViewById(R.id.recyclerViewListPois);
        linearLayoutEmpty = rootView.findViewById(R.id.linearLayoutEmpty);
        viewFilterTransparent = rootView.findViewById(R.id.viewFilterTransparent);

        floatingButtonSwitch.setOnClickListener(view -> {
            Tools.logFirebaseEvent(ctx, new String[] {"type"}, new String[]{"floating button switch list"}, "select_action");
            parentActivity.switchFragmentAddItemsRoute(Constants.ROUTE_MAP_FRAGMENT, null);
        });

        viewFilterTransparent.setOnClickListener(view -> {
            // Closes the activity's bottom sheet and also hides the overlay, so a single tap on
            // the overlay dismisses both.
            parentActivity.hideBottomSheetBehavior();
            viewFilterTransparent.setVisibility(View.GONE);
        });

        // A null or empty list shows the empty layout and attaches no adapter, so
        // updateAdapterLayoutPois does nothing until setArrayListPois attaches one.
        if(listPoisMapLoaded == null || listPoisMapLoaded.size() == 0){
            linearLayoutEmpty.setVisibility(View.VISIBLE);
        }else {
            ListPoisAddedToRouteAdapter listPoisAddedToRouteAdapter = new ListPoisAddedToRouteAdapter();
            recyclerViewListPois.setLayoutManager(new LinearLayoutManager(ctx));
            recyclerViewListPois.setAdapter(listPoisAddedToRouteAdapter);
            recyclerViewListPois.addItemDecoration(new DividerItemDecoration(ctx, DividerItemDecoration.VERTICAL));
            if(linearLayoutEmpty != null) {
                linearLayoutEmpty.setVisibility(View.GONE);
            }
        }

        return rootView;
    }

    /**
     * Inner class, so it reads the fragment's list, context and parent activity directly instead
     * of holding copies of them.
     */
    public class ListPoisAddedToRouteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        private long mLastClickTime = 0;

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_poi_list_add_route, parent, false);
            return new ViewHolderItem(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holderAux, int position) {
            ViewHolderItem holder = (ViewHolderItem) holderAux;
            TextView textViewNamePoi = holder.textViewNamePoi;
            ImageView imageViewPoi = holder.imageViewPoi;
            ImageView imageViewIconPoiCategory = holder.imageViewIconPoiCategory;
            TextView textViewCategoryPoi = holder.textViewCategoryPoi;
            RatingBar ratingBarRatingPoi = holder.ratingBarRatingPoi;
            TextView textViewTotalRatings = holder.textViewTotalRatings;

            // The position comes from the holder. The click handler below reads it again at tap
            // time, so it uses the row's place at that moment rather than at bind time.
            textViewNamePoi.setText(listPoisMapLoaded.get(holder.getAbsoluteAdapterPosition()).getTitle());

            RequestBuilder<Drawable> requestBuilder = Glide.with(ctx).load(listPoisMapLoaded.get(holder.getAbsoluteAdapterPosition()).getImage()).transition(DrawableTransitionOptions.withCrossFade()).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).error(R.drawable.default_image);
            requestBuilder.into(imageViewPoi);

            // The category icon is looked up by drawable name at runtime. No icon shows when no
            // drawable has that name.
            imageViewIconPoiCategory.setImageDrawable(Tools.getDrawableByName(ctx, listPoisMapLoaded.get(holder.getAbsoluteAdapterPosition()).getNameIconMap()));
            textViewCategoryPoi.setText(listPoisMapLoaded.get(holder.getAbsoluteAdapterPosition()).getCategory());

            // totalRatings and rating are strings parsed here, so a non-numeric value throws
            // NumberFormatException. With totalRatings "0", the stars and count are hidden. With
            // "12" and rating "4.5", the row shows 4.5 stars and the text 12. Both branches set
            // visibility because recycled rows keep the previous row's state.
            if(Integer.parseInt(listPoisMapLoaded.get(holder.getAbsoluteAdapterPosition()).getTotalRatings()) == 0){
                ratingBarRatingPoi.setVisibility(View.GONE);
                textViewTotalRatings.setVisibility(View.GONE);
            }else {
                ratingBarRatingPoi.setVisibility(View.VISIBLE);
                textViewTotalRatings.setVisibility(View.VISIBLE);
                ratingBarRatingPoi.setRating(Float.parseFloat(listPoisMapLoaded.get(holder.getAbsoluteAdapterPosition()).getRating()));
                textViewTotalRatings.setText(listPoisMapLoaded.get(holder.getAbsoluteAdapterPosition()).getTotalRatings());
            }

            // Set in both branches for the same recycling reason. The added icon shows when the
            // activity already holds this POI's id.
            if(parentActivity.checkIfPoiExists(listPoisMapLoaded.get(holder.getAbsoluteAdapterPosition()).getId())){
                holder.imageViewAddToList.setBackground(ContextCompat.getDrawable(ctx, R.drawable.ic_added_poi_list));
            }else {
                holder.imageViewAddToList.setBackground(ContextCompat.getDrawable(ctx, R.drawable.ic_add_poi));
            }

            holder.itemView.setOnClickListener(view -> {
                // The activity's space check receives whether the POI is already on the route.
                // Only when the check returns true is the POI toggled; otherwise a short toast
                // reports that there is not enough space.
                if(parentActivity.checkIfHasSpace(parentActivity.checkIfPoiExists(listPoisMapLoaded.get(holder.getAbsoluteAdapterPosition()).getId()))){
                    if (parentActivity.checkIfPoiExists(listPoisMapLoaded.get(holder.getAbsoluteAdapterPosition()).getId())) {
                        Tools.logFirebaseEvent(ctx, new String[] {"type"}, new String[]{"delete item from list"}, "select_action");
                        parentActivity.removePoiFromArrayList(listPoisMapLoaded.get(holder.getAbsoluteAdapterPosition()));
                        // The icon is swapped in place instead of rebinding the row.
                        holder.imageViewAddToList.setBackground(ContextCompat.getDrawable(ctx, R.drawable.ic_add_poi));
                    } else {
                        Tools.logFirebaseEvent(ctx, new String[] {"type"}, new String[]{"add item from list"}, "select_action");
                        parentActivity.addPoiToArrayList(listPoisMapLoaded.get(holder.getAbsoluteAdapterPosition()), listPoisMapLoaded.get(holder.getAbsoluteAdapterPosition()).getFeature());
                        holder.imageViewAddToList.setBackground(ContextCompat.getDrawable(ctx, R.drawable.ic_added_poi_list));
                    }
                    // Runs after either an add or a remove, so the activity updates on every
                    // successful toggle.
                    parentActivity.updateAdapterLayoutPoisMap();
                }else {
                    Toast.makeText(ctx, getString(R.string.not_enough_space), Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public int getItemCount() {
            // Read from the fragment's field on each call, so a list replaced through
            // setArrayListPois changes the count on the next notify.
            return listPoisMapLoaded.size();
        }

        /**
         * Looks up each row's views once, when the row is inflated, so binding does not search the
         * layout again.
         */
        public class ViewHolderItem extends RecyclerView.ViewHolder{

            final ImageView imageViewPoi;
            final ImageView imageViewIconPoiCategory;
            final TextView textViewNamePoi;
            final TextView textViewCategoryPoi;
            final RatingBar ratingBarRatingPoi;
            final TextView textViewTotalRatings;
            final ImageView imageViewAddToList;

            public ViewHolderItem(View itemView){
                super(itemView);

                imageViewPoi = itemView.findViewById(R.id.imageViewPoi);
                imageViewIconPoiCategory = itemView.findViewById(R.id.imageViewIconPoiCategory);
                textViewNamePoi = itemView.findViewById(R.id.textViewNamePoi);
                textViewCategoryPoi = itemView.findViewById(R.id.textViewCategoryPoi);
                ratingBarRatingPoi = itemView.findViewById(R.id.ratingBarRatingPoi);
                textViewTotalRatings = itemView.findViewById(R.id.textViewTotalRatings);
                imageViewAddToList = itemView.findViewById(R.id.imageViewAddToList);

            }

        }

    }

    /**
     * Valid only after onCreateView, because viewFilterTransparent is null before then.
     */
    public void setVisibilityFilter(boolean visibilityFilter){
        if(visibilityFilter){
            viewFilterTransparent.setVisibility(View.VISIBLE);
        }else {
            viewFilterTransparent.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws every row of the current adapter. Does nothing before the views exist or while no
     * adapter is attached.
     */
    public void updateAdapterLayoutPois(){
        if(recyclerViewListPois != null && recyclerViewListPois.getAdapter() != null){
            recyclerViewListPois.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Logs a screen view and marks the screen open each time the fragment resumes.
        Tools.logFirebaseEvent(ctx, new String[] {"screen_class", "screen_name"}, new String[]{this.getClass().getSimpleName(), "add pois to route"}, "screen_view");
        Tools.saveAndSetScreenOpen(ctx, this);
    }

    @Override
    public void onPause(){
        super.onPause();
        Tools.saveAndSetScreenClose(ctx, this);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Closing is recorded here and also in onPause, so a pause followed by destroy records it
        // twice.
        Tools.saveAndSetScreenClose(ctx, this);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding or showing a fragment through a transaction does not pause or resume it, so the
        // screen is marked closed or open here instead.
        if (hidden) Tools.saveAndSetScreenClose(ctx, this);
        else Tools.saveAndSetScreenOpen(ctx, this);
    }

}
