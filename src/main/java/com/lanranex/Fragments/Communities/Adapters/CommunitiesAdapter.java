/*
 * Fills a RecyclerView with Community rows showing name, location and an image loaded through
 * Glide. A tap on a row opens CommunityActivity with the community's id and name. When a result
 * launcher has been supplied, the screen is started through it so the caller can get a result
 * back; otherwise it is started directly in a new task. Each open is also logged as an analytics
 * event.
 */
package com.lanranex.Fragments.Communities.Adapters;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.lanranex.Activities.Communities.Activities.CommunityActivity;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.Fragments.Communities.Models.Community;
import com.lanranex.R;

import java.util.ArrayList;

public class CommunitiesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * One timestamp is shared by every row, so a tap on one row also blocks taps on any other row
     * for the next second.
     */
    private long mLastClickTime = 0;
    private final Integer delayClick = 1000;

    private final Context ctx;
    private ArrayList<Community> listCommunities;
    /**
     * Stays null until setActivityResultUpdateListCommunity is called; the click handler checks it
     * to choose between launching for a result and a plain startActivity.
     */
    private ActivityResultLauncher<Intent> activityResultUpdateListCommunity;

    public CommunitiesAdapter(Context ctx, ArrayList<Community> listCommunities) {
        this.ctx = ctx;
        this.listCommunities = listCommunities;
    }

    public void setActivityResultUpdateListCommunity(ActivityResultLauncher<Intent> activityResultUpdateListCommunity) {
        this.activityResultUpdateListCommunity = activityResultUpdateListCommunity;
    }

    /**
     * Swaps only the list reference and sends no change notification, so the rows keep showing the
     * old items until the adapter is notified.
     */
    public void setListCommunities(ArrayList<Community> listCommunities) {
        this.listCommunities = listCommunities;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_community, parent, false);
        return new ViewHolderItem(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ViewHolderItem item = (ViewHolderItem) holder;
        item.textViewNameCommunity.setText(listCommunities.get(holder.getAbsoluteAdapterPosition()).getName());
        item.textViewLocation.setText(listCommunities.get(holder.getAbsoluteAdapterPosition()).getLocation());
        // DiskCacheStrategy.ALL keeps both the original and the transformed image on disk; a
        // failed load shows default_image instead.
        Glide.with(ctx)
                .load(listCommunities.get(holder.getAbsoluteAdapterPosition()).getImage())
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                .error(R.drawable.default_image).into(item.imageViewCommunity);

        holder.itemView.setOnClickListener(v -> {
            // Ignore repeated taps within delayClick milliseconds
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) return;
            // Example: a tap at 5000 ms is handled; one at 5600 ms gives 600 < 1000 and is dropped
            // without moving the timestamp; one at 6100 ms gives 1100 and goes through.
            mLastClickTime = SystemClock.elapsedRealtime();

            final Intent intent = new Intent(ctx, CommunityActivity.class);
            // The position is resolved at click time, so the extras describe the item the holder
            // shows at that moment, even after the view has been recycled.
            intent.putExtra("idCommunity", listCommunities.get(holder.getAbsoluteAdapterPosition()).getId());
            intent.putExtra("nameCommunity", listCommunities.get(holder.getAbsoluteAdapterPosition()).getName());
            if (activityResultUpdateListCommunity != null)activityResultUpdateListCommunity.launch(intent);
            else {
                // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from a
                // Context that is not an Activity, so this path works with any Context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            }
            Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"community"}, "open", String.valueOf(listCommunities.get(holder.getAbsoluteAdapterPosition()).getId()), Constants.ANALYTICS_TYPE_COMMUNITY);
        });
    }

    @Override
    public int getItemCount() {
        return listCommunities.size();
    }

    public static class ViewHolderItem extends RecyclerView.ViewHolder {
        private final ImageView imageViewCommunity;
        private final TextView textViewNameCommunity;
        private final TextView textViewLocation;

        public ViewHolderItem(View view) {
            super(view);
            this.imageViewCommunity = view.findViewById(R.id.imageViewCommunity);
            this.textViewNameCommunity = view.findViewById(R.id.textViewNameCommunity);
            this.textViewLocation = view.findViewById(R.id.textViewLocation);
        }
    }
}
