/*
 * Shows Restaurant items as cards in a RecyclerView and opens a restaurant's URL in an outside app
 * when its card is tapped. Each card shows an image loaded through Glide and a name.
 * onCreateViewHolder inflates one card layout, onBindViewHolder fills it from listRestaurant at
 * the holder's position, and getItemCount reports the list size. The tap handler shares one
 * timestamp across all cards, and logs an analytics event only after the URL view has started.
 */
package com.lanranex.Activities.Communities.Adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.lanranex.Activities.Communities.Models.Restaurant;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.R;

import java.util.ArrayList;

public class RestaurantsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    //region VARIABLES
    private final Context ctx;
    private final ArrayList<Restaurant> listRestaurant;
    /**
     * When true, every bound card gets a fixed width of 180 dp; the flag is final, so all cards of
     * one adapter are treated alike.
     */
    private final boolean limitWith;
    /**
     * Elapsed-realtime milliseconds of the last accepted tap, shared by all rows, so a tap on any
     * card within delayClick of it is ignored.
     */
    private long mLastClickTime = 0;
    private final Integer delayClick = 1000;
    //endregion

    //region CONSTRUCTOR
    public RestaurantsAdapter(Context ctx, ArrayList<Restaurant> listRestaurant, boolean limitWith){
        this.ctx = ctx;
        this.listRestaurant = listRestaurant;
        this.limitWith = limitWith;
    }
    //endregion

    //region ON CREATE VIEW HOLDER
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_restaurant, parent, false);
        return new ViewHolderItem(v);
    }
    //endregion

    //region ON BIND VIEW HOLDER ITEM
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if(limitWith){
            ViewGroup.LayoutParams lp = ((ViewHolderItem)holder).layoutRestaurant.getLayoutParams();
            // The 180 dp are scaled by the display density, e.g. 360 px at density 2.0.
            lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, holder.itemView.getResources().getDisplayMetrics());
            ((ViewHolderItem)holder).layoutRestaurant.setLayoutParams(lp);
        }

        Glide.with(ctx)
                .load(listRestaurant.get(holder.getAbsoluteAdapterPosition()).getImage())
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                .error(R.drawable.default_image)
                .into(((ViewHolderItem)holder).imageViewRestaurant);

        ((ViewHolderItem)holder).textViewNameRestaurant.setText(listRestaurant.get(holder.getAbsoluteAdapterPosition()).getName());

        holder.itemView.setOnClickListener(v -> {
            // Example: after a tap accepted at 5000 ms, a tap at 5600 ms returns here (600 <
            // 1000), while one at 6100 ms passes.
            if(SystemClock.elapsedRealtime() - mLastClickTime < delayClick){
                return;
            }
            // Saved before the launch, so a tap that finds no app for the URL still blocks taps
            // for a second.
            mLastClickTime = SystemClock.elapsedRealtime();

            // The position is read at tap time, so the URL belongs to the item the row shows now.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(listRestaurant.get(holder.getAbsoluteAdapterPosition()).getUrl()));
            // Lets the launch work when ctx is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage(null);
            try {
                ctx.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // With no app able to open the URL, the tap ends here and no analytics event is
                // logged.
                return;
            }

            Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"restaurant"}, "open", listRestaurant.get(holder.getAbsoluteAdapterPosition()).getId(), Constants.ANALYTICS_TYPE_RESTAURANTS);
        });
    }
    //endregion

    //region GET ITEM COUNT
    @Override
    public int getItemCount() {
        return listRestaurant.size();
    }
    //endregion

    //region VIEW HOLDER ITEM
    public static class ViewHolderItem extends RecyclerView.ViewHolder {
        //region ITEMVIEW VARIABLE
        private final View itemView;
        //endregion

        //region RESTAURANT ITEM PROPERTIES
        private final ImageView imageViewRestaurant;
        private final TextView textViewNameRestaurant;
        private final ConstraintLayout layoutRestaurant;
        //endregion

        public ViewHolderItem(View itemView) {
            super(itemView);

            layoutRestaurant = itemView.findViewById(R.id.layoutRestaurant);
            imageViewRestaurant = itemView.findViewById(R.id.imageViewRestaurant);
            textViewNameRestaurant = itemView.findViewById(R.id.textViewNameRestaurant);

            this.itemView = itemView;
        }
    }
    //endregion
}
