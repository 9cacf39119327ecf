/*
 * Shows the points of a route as cards, collapsed to five items plus a "view more" row until that
 * row is tapped. The view more row is a null list entry (view type 0), and the notify calls expect
 * it at index 5. Tapping it removes the null, marks every item visible and announces the new rows,
 * after which the full list stays shown. Each visible card shows name, image, a map icon picked
 * from visited and saved state, location and category, and a tap opens PoiDetailsActivity.
 */
package com.lanranex.Activities.Routes.Adapters;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.lanranex.Activities.POIDetails.Activities.PoiDetailsActivity;
import com.lanranex.Activities.Routes.Models.RouteItem;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.R;

import java.util.ArrayList;

public class RouteItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Becomes true when view more is tapped; nothing here sets it back, so the list stays
     * expanded.
     */
    private boolean viewMoreDeploy = false;
    private final Context ctx;
    public ArrayList<RouteItem> listItems;
    private ArrayList<RouteItem> listItemsSelected;
    private long mLastClickTime = 0;
    private final Integer delayClick = 1000;
    private final Boolean owner;
    private String idRoute;

    public RouteItemsAdapter(Context ctx, String idRoute, ArrayList<RouteItem> listRoutes, Boolean owner) {
        this.ctx = ctx;
        this.listItems = listRoutes;
        this.listItemsSelected = new ArrayList<>();
        this.owner = owner;
        this.idRoute = idRoute;
    }

    /**
     * The null view more placeholder counts as an entry here.
     */
    public boolean checkListItemsEmpty() {
        return listItems.isEmpty();
    }

    public boolean isDeployedList() {
        return this.viewMoreDeploy;
    }

    /**
     * Replaces the list reference only; the caller must notify the adapter.
     */
    public void setListItems(ArrayList<RouteItem> listItems) {
        this.listItems = listItems;
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder;
        // Type 0 comes from a null list entry.
        if (viewType == 0) {
            View v = inflater.inflate(R.layout.item_route_view_more, parent, false);
            viewHolder = new ViewHolderItemViewMore(v);
        } else {
            View v = inflater.inflate(R.layout.item_route2, parent, false);
            viewHolder = new ViewHolderItem(v);
        }
        return viewHolder;
    }


    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Log.d("viewMoreDeploy", viewMoreDeploy+"");
        if (holder instanceof ViewHolderItemViewMore) {
            // Example: 10 entries with the null at 5. Removing it leaves 9. Position 5 now holds
            // the item that followed it and is rebound, and positions 6 to 8 are announced as
            // inserted, matching the new count of 9.
            holder.itemView.setOnClickListener(v -> {
                viewMoreDeploy = true;
                // remove(null) drops only the first null entry.
                listItems.remove(null);
                for (RouteItem routeItem: listItems) {
                    routeItem.setVisible(true);
                }
                notifyItemChanged(5);
                notifyItemRangeInserted(6, listItems.size() - 6);
            });
        } else if (holder instanceof ViewHolderItem){
            // Items not marked visible collapse their card with GONE instead of being left out of
            // the count.
            if (listItems.get(holder.getAbsoluteAdapterPosition()).isVisible()) {
                ViewHolderItem holderItem = (ViewHolderItem) holder;
                holderItem.itemView.setVisibility(View.VISIBLE);

                holderItem.texViewNamePoi.setText(listItems.get(holder.getAbsoluteAdapterPosition()).getName());
                Glide.with(ctx).load(listItems.get(holder.getAbsoluteAdapterPosition()).getImage()).transition(DrawableTransitionOptions.withCrossFade()).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).error(R.drawable.default_image).into(
                        holderItem.imageViewImagePoi);

                // The icon name is ic_map_ plus the item's icon name plus a state suffix: visited
                // and saved, visited, saved, or locked for neither. For example, icon "church"
                // saved but not visited gives ic_map_church_saved.
                String resource;
                if (listItems.get(holder.getAbsoluteAdapterPosition()).getVisited()) {
                    if (listItems.get(holder.getAbsoluteAdapterPosition()).getSaved()) {
                        resource = "ic_map_" + (listItems.get(holder.getAbsoluteAdapterPosition()).getNameIcon()) + "_visited_saved";
                    } else {
                        resource = "ic_map_" + (listItems.get(holder.getAbsoluteAdapterPosition()).getNameIcon()) + "_visited";
                    }
                } else {
                    if (listItems.get(holder.getAbsoluteAdapterPosition()).getSaved()) {
                        resource = "ic_map_" + (listItems.get(holder.getAbsoluteAdapterPosition()).getNameIcon()) + "_saved";
                    } else {
                        resource = "ic_map_" + (listItems.get(holder.getAbsoluteAdapterPosition()).getNameIcon()) + "_locked";
                    }
                }
                // No icon shows when no drawable has that name.
                holderItem.texViewImageCategoryPoi.setImageDrawable(Tools.getDrawableByName(ctx, resource));

                holderItem.texViewCityPoi.setText(listItems.get(holder.getAbsoluteAdapterPosition()).getLocation());
                holderItem.texViewCategoryPoi.setText(listItems.get(holder.getAbsoluteAdapterPosition()).getCategory());

                // Both branches apply the same 1000 ms debounce, shared across rows, and then open
                // the point's details by name and idPoi.
                holderItem.itemView.setOnClickListener(v -> {
                    if (owner) {
                        if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();
                        Intent intent = new Intent(ctx, PoiDetailsActivity.class);
                        intent.putExtra("namePoi", listItems.get(holder.getAbsoluteAdapterPosition()).getName());
                        intent.putExtra("idPoi", listItems.get(holder.getAbsoluteAdapterPosition()).getIdPoi());
                        // NEW_TASK lets startActivity run when ctx is not an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(intent);

                        // The analytics event carries the item's getId value, not idPoi.
                        Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"poi"}, "open", listItems.get(holder.getAbsoluteAdapterPosition()).getId(), Constants.ANALYTICS_TYPE_POI);
                    } else {
                        if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();
                        Intent intent = new Intent(ctx, PoiDetailsActivity.class);
                        intent.putExtra("namePoi", listItems.get(holder.getAbsoluteAdapterPosition()).getName());
                        intent.putExtra("idPoi", listItems.get(holder.getAbsoluteAdapterPosition()).getIdPoi());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(intent);

                        Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"poi"}, "open", listItems.get(holder.getAbsoluteAdapterPosition()).getId(), Constants.ANALYTICS_TYPE_POI);
                    }
                });
            } else {
                ((ViewHolderItem) holder).itemView.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public int getItemCount() {
        // More than 5 items while collapsed shows 6 rows: five items and the view more row at
        // position 5.
        if (listItems.size() > 5 && !viewMoreDeploy) {
            return 6;
        } else {
            return listItems.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Null entries are the view more row.
        return listItems.get(position) == null ? 0 : 1;
    }

    /**
     * Caches the card's views from item_route2, so binding avoids repeated lookups.
     */
    private static class ViewHolderItem extends RecyclerView.ViewHolder  {
        private final TextView texViewNamePoi;
        private final TextView texViewCityPoi;
        private final ImageView imageViewImagePoi;
        private final TextView texViewCategoryPoi;
        private final ImageView texViewImageCategoryPoi;

        public ViewHolderItem(View convertView) {
            super(convertView);
            texViewNamePoi = convertView.findViewById(R.id.texViewNamePoi);
            texViewCityPoi = convertView.findViewById(R.id.texViewCityPoi);
            imageViewImagePoi = convertView.findViewById(R.id.imageViewImagePoi);
            texViewCategoryPoi = convertView.findViewById(R.id.texViewCategoryPoi);
            texViewImageCategoryPoi = convertView.findViewById(R.id.texViewImageCategoryPoi);
        }
    }

    private static class ViewHolderItemViewMore extends RecyclerView.ViewHolder {

        public ViewHolderItemViewMore(View convertView) {
            super(convertView);
        }
    }


}
