package com.lanranex.Fragments.Map.Fragments;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.lanranex.Activities.POIDetails.Activities.PoiDetailsActivity;
import com.lanranex.Activities.Routes.Activities.RouteActivity;
import com.lanranex.Constants.Tools;
import com.lanranex.Fragments.Map.Models.DiscoverItem;
import com.lanranex.R;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import java.util.ArrayList;

public class MapFragment extends Fragment implements OnMapReadyCallback {

    private Context ctx;

    private ArrayList<DiscoverItem> listItemsDiscover;

    private class DiscoverAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public class ViewHolderItem extends RecyclerView.ViewHolder {

            private final CardView itemDiscover;
            private final ImageView imageViewItem;
            private final TextView textViewTitle;
            private final ImageView imageViewIcon;

            private final TextView textViewNameCategory;
            private final ImageView imageViewIconPoiCategory;

            private final TextView textViewUsername;
            private final ImageView imageViewUser;

            public ViewHolderItem(View view) {
                super(view);
                itemDiscover = view.findViewById(R.id.itemDiscover);

                imageViewItem = view.findViewById(R.id.imageViewItem);
                textViewTitle = view.findViewById(R.id.textViewTitle);
                imageViewIcon = view.findViewById(R.id.imageViewIcon);

                textViewNameCategory = view.findViewById(R.id.textViewNameCategory);
                imageViewIconPoiCategory = view.findViewById(R.id.imageViewIconPoiCategory);

                textViewUsername = view.findViewById(R.id.textViewUsername);
                imageViewUser = view.findViewById(R.id.imageViewUser);

            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view;

            // One holder class serves all three layouts: 0 is the loading row, 1 a POI card, and
            // any other type a route card. Views a layout lacks come back null, so binding touches
            // only the fields of the current type's branch.
            if (viewType == 0) {
                view = layoutInflater.inflate(R.layout.item_discover_map_loading, parent, false);
            } else if (viewType == 1) {
                view = layoutInflater.inflate(R.layout.item_discover_map_poi, parent, false);
            } else {
                view = layoutInflater.inflate(R.layout.item_discover_map_route, parent, false);
            }

            return new ViewHolderItem(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int progress) {

            // Type 0 rows bind nothing and get no click listener, so a loading row stays inert.
            if (listItemsDiscover.get(progress).getType() != 0) {

                // ALL keeps both the source image and the resized result on disk, so cards
                // scrolled back into view reload from cache.
                RequestOptions myOptions = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL);

                // From here on, the row is read through getBindingAdapterPosition(), not the
                // progress argument, so both must point at the same item while binding.
                Glide.with(ctx).load(listItemsDiscover.get(holder.getBindingAdapterPosition()).getImage())
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .apply(myOptions)
                        .error(R.drawable.default_image)
                        .into(((ViewHolderItem) holder).imageViewItem);

                ((ViewHolderItem) holder).textViewTitle.setText(listItemsDiscover.get(holder.getBindingAdapterPosition()).getName());

                // POI
                if (listItemsDiscover.get(holder.getBindingAdapterPosition()).getType() == 1) {

                    String poiCategory = listItemsDiscover.get(holder.getBindingAdapterPosition()).getPoiCategory();
                    // A category outside these cases leaves imageViewIcon as it was. A null
                    // category makes the switch throw.
                    switch (poiCategory) {
                        case "monument": {
                            ((ViewHolderItem) holder).imageViewIcon
                                    .setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_monument));
                            break;
                        }
                        case "park": {
                            ((ViewHolderItem) holder).imageViewIcon
                                    .setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_park));
                            break;
                        }
                        case "bridge": {
                            ((ViewHolderItem) holder).imageViewIcon
                                    .setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_bridge));
                            break;
                        }
                        case "attraction": {
                            ((ViewHolderItem) holder).imageViewIcon
                                    .setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_attraction));
                            break;
                        }
                        case "religious": {
                            ((ViewHolderItem) holder).imageViewIcon
                                    .setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_religious));
                            break;
                        }
                        case "cultural": {
                            ((ViewHolderItem) holder).imageViewIcon
                                    .setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_cultural));
                            break;
                        }
                        case "fountain": {
                            ((ViewHolderItem) holder).imageViewIcon
                                    .setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_fountain));
                            break;
                        }
                        case "administrative": {
                            ((ViewHolderItem) holder).imageViewIcon
                                    .setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_administrative));
                            break;
                        }
                        case "historical": {
                            ((ViewHolderItem) holder).imageViewIcon
                                    .setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_historical));
                            break;
                        }
                    }

                    ((ViewHolderItem) holder).textViewNameCategory
                            .setText(listItemsDiscover.get(holder.getBindingAdapterPosition()).getPoiCategoryDisplay());

                    // Icono Categoría
                    String estado = listItemsDiscover.get(holder.getBindingAdapterPosition()).getPoiStatus();
                    // Only the part before the first hyphen is kept: "a-b" gives "a", and a status
                    // with no hyphen is used whole.
                    String estadoLimpio = estado.split("-")[0];

                    // Builds the drawable name from category and status, so category "park" with
                    // status "x-y" looks up "ic_map_park_x". A drawable with that exact name must
                    // exist for every category and status pair.
                    String resourceName = "ic_map_" + listItemsDiscover.get(holder.getBindingAdapterPosition())
                            .getPoiCategory() + "_" + estadoLimpio;
                    // This is the fragment's getResources(), so binding requires the fragment to
                    // be attached. getIdentifier returns 0 when no drawable has that name.
                    int resourceId = getResources().getIdentifier(resourceName,
                            "drawable",
                            ctx.getPackageName());

                    ((ViewHolderItem) holder).imageViewIconPoiCategory.setImageDrawable(ContextCompat.getDrawable(ctx, resourceId));
                } else {
                    ((ViewHolderItem) holder).textViewUsername.setText(listItemsDiscover.get(holder.getBindingAdapterPosition()).getRouteOwnerUserName());

                    // Uses the same cache and fallback options as the card image; only route rows
                    // show an owner.
                    Glide.with(ctx).load(listItemsDiscover.get(holder.getBindingAdapterPosition()).getRouteOwnerImage())
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .apply(myOptions)
                            .error(R.drawable.default_image)
                            .into(((ViewHolderItem) holder).imageViewUser);
                }

                ((ViewHolderItem) holder).itemDiscover.setOnClickListener(v -> {
                    // The position is read when the click happens, not when the row was bound, so
                    // the intent uses the item now at that row.
                    if (listItemsDiscover.get(holder.getBindingAdapterPosition()).getType() == 2) {
                        Intent intent = new Intent(ctx, RouteActivity.class);
                        // Opens the route screen with myRoute set to false.
                        intent.putExtra("myRoute", false);
                        intent.putExtra("idRoute", listItemsDiscover.get(holder.getBindingAdapterPosition()).getId());
                        intent.putExtra("imageRoute", listItemsDiscover.get(holder.getBindingAdapterPosition()).getImage());
                        intent.putExtra("nameRoute", listItemsDiscover.get(holder.getBindingAdapterPosition()).getName());
                        // NEW_TASK lets startActivity work even when ctx is not an Activity
                        // context.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(intent);
                        // The last argument matches the item type: "2" for routes here and "1" for
                        // POIs below.
                        Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"other route"}, "open",
                                listItemsDiscover.get(holder.getBindingAdapterPosition()).getId(), "2");

                    } else {
                        Intent intent = new Intent(ctx, PoiDetailsActivity.class);
                        intent.putExtra("namePoi", listItemsDiscover.get(holder.getBindingAdapterPosition()).getName());
                        intent.putExtra("idPoi", listItemsDiscover.get(holder.getBindingAdapterPosition()).getId());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(intent);
                        // Promoted POIs are logged under their own label, but the screen that
                        // opens is the same.
                        if(listItemsDiscover.get(holder.getBindingAdapterPosition()).isPromoted()){
                            Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"poi promoted"}, "open",
                                    listItemsDiscover.get(holder.getBindingAdapterPosition()).getId(), "1");
                        }else{
                            Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"poi"}, "open",
                                    listItemsDiscover.get(holder.getBindingAdapterPosition()).getId(), "1");
                        }

                    }

                });
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The item's type is used directly as the view type, so onCreateViewHolder must handle
            // every type value the list can hold.
            return listItemsDiscover.get(position).getType();
        }

        @Override
        public int getItemCount() {
            // Count and types are read live from listItemsDiscover, so any change to that list
            // must be followed by the matching adapter notify call.
            return listItemsDiscover.size();
        }
    }

    /**
     * Every filter row uses the single item_filter_map layout whatever the view type.
     */
    private class FilterMapAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public class ViewHolderItem extends RecyclerView.ViewHolder {

            private final LinearLayout layoutFilter;
            private final ImageView imageViewIconFilter;
            private final TextView textViewTitle;

            public ViewHolderItem(View view) {
                super(view);
                layoutFilter = (LinearLayout) view.findViewById(R.id.layoutFilter);
                imageViewIconFilter = (ImageView) view.findViewById(R.id.imageViewIconFilter);
                textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);

            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

            View view = layoutInflater.inflate(R.layout.item_filter_map, parent, false);
            return new FilterMapAdapter.ViewHolderItem(view);
        }
    }
}
