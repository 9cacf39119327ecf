/*
 * Lists the points of a route in a RecyclerView, showing whether each has been visited. Null
 * entries become rows from footer_view_progress_bar, which bind nothing. Other entries show name,
 * image and a visited label, and a tap opens PoiDetailsActivity for that point. The adapter reads
 * the caller's list directly, so changes to it need a notify call.
 */
package com.lanranex.Activities.Routes.Adapters;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lanranex.Activities.POIDetails.Activities.PoiDetailsActivity;
import com.lanranex.Activities.Routes.Models.RouteStatusItem;
import com.lanranex.R;

import java.util.ArrayList;

public class RouteStatusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {

    private final Context ctx;
    /**
     * Held by reference; null entries are loading rows.
     */
    private final ArrayList<RouteStatusItem> listPois;

    /**
     * Time of the last accepted tap on the elapsedRealtime clock, shared by all rows.
     */
    private long mLastClickTime = 0;
    private final Integer delayClick = 1000;


    public RouteStatusAdapter(Context ctx, ArrayList<RouteStatusItem> listPois) {
        this.ctx = ctx;
        this.listPois = listPois;
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder;
        if (viewType == 0) {
            View v = inflater.inflate(R.layout.footer_view_progress_bar, parent, false);
            viewHolder = new ViewHolderItemLoad(v);
        } else {
            View v = inflater.inflate(R.layout.item_poi_status_route, parent, false);
            viewHolder = new ViewHolderItem(v);
        }
        return viewHolder;
    }


    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
       // Only non-null entries bind, matching the view type chosen in getItemViewType.
       if (listPois.get(position) != null) {
           ViewHolderItem viewHolderItem = (ViewHolderItem) holder;
           viewHolderItem.textViewName.setText(listPois.get(position).getName());
           Glide.with(ctx).load(listPois.get(position).getImage()).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).error(R.drawable.default_image).into(viewHolderItem.imageViewImage);
           // Both branches set the text and colour, as rows are recycled between the two.
           if (!listPois.get(position).getVisited()) {
               viewHolderItem.textViewVisited.setText(ctx.getString(R.string.not_identified));
               viewHolderItem.textViewVisited.setTextColor(ContextCompat.getColor(ctx, R.color.light_grey));
           } else {
               viewHolderItem.textViewVisited.setText(ctx.getString(R.string.visited));
               viewHolderItem.textViewVisited.setTextColor(ContextCompat.getColor(ctx, R.color.colorPrimary));
           }

           // Taps within 1000 ms of the last accepted one are ignored. The intent reads the point
           // at the position captured when the row was bound.
           viewHolderItem.view.setOnClickListener(view -> {
               if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                   return;
               }
               mLastClickTime = SystemClock.elapsedRealtime();

               Intent intent = new Intent(ctx, PoiDetailsActivity.class);
               intent.putExtra("namePoi", listPois.get(position).getName());
               intent.putExtra("idPoi", listPois.get(position).getId());
               ctx.startActivity(intent);
           });
       }
    }

    @Override
    public int getItemCount() {
        return listPois.size();
    }


    @Override
    public int getItemViewType(int position) {
        // Null entries get type 0, the loading row; all others get type 1.
        return listPois.get(position) == null ? 0 : 1;
    }

    private static class ViewHolderItem extends RecyclerView.ViewHolder {
        final TextView textViewName;
        final ImageView imageViewImage;
        final TextView textViewVisited;
        final View view;

        public ViewHolderItem(View convertView) {
            super(convertView);
            textViewName = convertView.findViewById(R.id.textViewName);
            imageViewImage = convertView.findViewById(R.id.roundedImageView);
            textViewVisited = convertView.findViewById(R.id.textViewVisited);
            view = convertView;
        }

    }

    /**
     * Holder for the loading row; it keeps no views because binding never touches it.
     */
    private static class ViewHolderItemLoad extends RecyclerView.ViewHolder {
        public ViewHolderItemLoad(View convertView) {
            super(convertView);
        }
    }


}
