/*
 * Fills a leaderboard list with one row per user: a level icon picked by level thresholds, a
 * profile picture loaded with Glide, the username, level, formatted points and a rank number. The
 * row whose id matches the app user's id is drawn in the primary color and has no click action.
 * Tapping any other row opens that user's profile and logs an analytics event. Taps are debounced
 * by one timestamp shared by every row. Rank numbers come from the row index, zero-padded below
 * 10. The exception is the app user's row when it is last, which shows the user's stored position.
 */
package com.lanranex.Fragments.Map.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.lanranex.Activities.Profile.Activities.ProfileOtherActivity;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.Fragments.Profile.Models.User;
import com.lanranex.R;

import java.util.ArrayList;

public class RankingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context ctx;
    private final ArrayList<User> listRanking;
    private final Integer idUserApp;
    /**
     * Shared by all rows, so a tap on any row blocks taps on every other row for the delay period.
     */
    private long mLastClickTime = 0L;
    /**
     * Debounce window in milliseconds for the elapsedRealtime comparison.
     */
    private final Integer delayClick = 1000;

    public RankingAdapter(ArrayList<User> listRanking,
                          Context ctx, Integer idUserApp){
        this.ctx = ctx;
        this.listRanking = listRanking;
        this.idUserApp = idUserApp;
    }
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ranking_user, parent, false);
        return new ViewHolder(v);
    }
    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position){
        // The level string is parsed as an int, so a non-numeric level throws
        // NumberFormatException. Thresholds are checked in ascending order, and the first one the
        // level does not exceed picks the icon.
        if (Integer.parseInt(listRanking.get(position).getLevel()) <= Constants.USER_RANGE_LEVEL_1)
            ((ViewHolder) holder).imageViewLevel.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_user_level_1));
        else if (Integer.parseInt(listRanking.get(position).getLevel()) <= Constants.USER_RANGE_LEVEL_2)
            ((ViewHolder) holder).imageViewLevel.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_user_level_2));
        else if (Integer.parseInt(listRanking.get(position).getLevel()) <= Constants.USER_RANGE_LEVEL_3)
            ((ViewHolder) holder).imageViewLevel.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_user_level_3));
        else if (Integer.parseInt(listRanking.get(position).getLevel()) <= Constants.USER_RANGE_LEVEL_4)
            ((ViewHolder) holder).imageViewLevel.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_user_level_4));
        else
            ((ViewHolder) holder).imageViewLevel.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_user_level_5));

        // Glide caches the image on disk, cross-fades it in, and shows default_image when the load
        // fails.
        Glide.with(ctx).load(listRanking.get(position).getProfilePic())
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(
                        new RequestOptions().
                                diskCacheStrategy(DiskCacheStrategy.ALL)
                )
                .error(R.drawable.default_image)
                .into(((ViewHolder) holder).imageViewUser);

        ((ViewHolder) holder).textViewNameUser.setText(listRanking.get(position).getUsername());
        ((ViewHolder) holder).textViewLevel.setText(listRanking.get(position).getLevel());
        ((ViewHolder) holder).textViewIdentificados.setText(Tools.formatDotNumber(listRanking.get(position).getPoints()));

        // idUserApp is unboxed for this comparison, so a null idUserApp throws
        // NullPointerException. The user id string must also parse as an int.
        if (idUserApp == Integer.parseInt(listRanking.get(position).getId())) {
            ((ViewHolder) holder).textViewNameUser.setTextColor(ContextCompat.getColor(ctx, R.color.colorPrimary));
            ((ViewHolder) holder).textViewNumberRanking.setTextColor(ContextCompat.getColor(ctx, R.color.colorPrimary));
            ((ViewHolder) holder).textViewIdentificados.setTextColor(ContextCompat.getColor(ctx, R.color.colorPrimary));
            // A recycled row may still carry another user's click listener
            ((ViewHolder) holder).linearLayoutItem.setOnClickListener(null);
            Log.d("First", position +  "");
            // When the app user's row is the last one, the number shown is the stored position,
            // not the row index.
            if (listRanking.size() == (position + 1)) {
                // The zero padding depends on the stored value, not on the row index. A last row
                // at index 3 with stored position "4" shows "04"; "-" (1000 or more) stays "-".
                if (listRanking.get(position).getPosition().matches("[0-9]")) {
                    Log.d("Seg", position +"");
                    ((ViewHolder) holder).textViewNumberRanking.setText("0" + listRanking.get(position).getPosition());
                }else {
                    Log.d("Ther", position +"");
                    ((ViewHolder) holder).textViewNumberRanking.setText(listRanking.get(position).getPosition());
                }
            }else {
                // Otherwise the app user's row is numbered by index like any other row, e.g. index
                // 4 shows "05".
                if ((position + 1) < 10) {
                    ((ViewHolder) holder).textViewNumberRanking.setText("0" + (position + 1));
                }else {
                    ((ViewHolder) holder).textViewNumberRanking.setText((position + 1) + "");
                }
            }

        }else {
            ((ViewHolder) holder).textViewNameUser.setTextColor(ContextCompat.getColor(ctx, R.color.black));
            ((ViewHolder) holder).textViewNumberRanking.setTextColor(ContextCompat.getColor(ctx, R.color.grey));
            ((ViewHolder) holder).textViewIdentificados.setTextColor(ContextCompat.getColor(ctx, R.color.black));
            Log.d("First", position +  "");
            // One-based rank with padding: index 8 shows "09" and index 9 shows "10".
            if ((position + 1) < 10) {
                Log.d("Seg", position +"");
                ((ViewHolder) holder).textViewNumberRanking.setText("0" + (position + 1));
            }else {
                Log.d("Ther", position +"");
                ((ViewHolder) holder).textViewNumberRanking.setText((position + 1) + "");
            }

            ((ViewHolder) holder).linearLayoutItem.setOnClickListener(v -> {
                // A tap within 1000 ms of the last accepted tap on any row is ignored.
                if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                // The intent reads the position captured at bind time and passes the user's id,
                // username and picture to the profile screen.
                Intent i = new Intent(ctx, ProfileOtherActivity.class);
                i.putExtra("idUserProfile", listRanking.get(position).getId());
                i.putExtra("name", listRanking.get(position).getUsername());
                i.putExtra("image", listRanking.get(position).getProfilePic());
                // Required when ctx is not an Activity context, since Android rejects starting an
                // activity from such a context without this flag.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
                // The event is logged only after an accepted tap, so debounced taps log nothing.
                Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"other profile"}, "open", listRanking.get(position).getId(), Constants.ANALYTICS_TYPE_PROFILE);
            });
        }
    }

    @Override
    public int getItemCount() { return listRanking.size(); }

    /**
     * Caches the row's views at inflation so that binding does not repeat findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{
        private final TextView textViewNumberRanking, textViewNameUser, textViewLevel, textViewIdentificados;
        private final ImageView imageViewUser, imageViewLevel;
        private final LinearLayout linearLayoutItem;
        public ViewHolder(@NonNull View v) {
            super(v);
            textViewNumberRanking = v.findViewById(R.id.textViewNumberRanking);
            imageViewLevel = v.findViewById(R.id.imageViewLevel);
            textViewLevel = v.findViewById(R.id.textViewLevel);
            imageViewUser = v.findViewById(R.id.imageViewUser);
            textViewNameUser = v.findViewById(R.id.textViewNameUser);
            textViewIdentificados = v.findViewById(R.id.textViewIdentificados);
            linearLayoutItem = v.findViewById(R.id.linearLayoutItem);
        }
    }
}
