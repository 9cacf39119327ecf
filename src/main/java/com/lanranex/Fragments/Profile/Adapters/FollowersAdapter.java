/*
 * Shows a list of users in a RecyclerView, each row with an avatar, a name and a follow button,
 * plus a trailing progress footer while more pages may still load. A button tap first changes the
 * shared User object in place and redraws the button through changeStatButton, then queues one of
 * three POST requests. Replies only ever surface as a toast when rc is 500 or the request fails.
 * Unfollowing is handed to UnfollowUserActivity through a launcher, and updateListSeguidores and
 * the two check methods let callers sync a user's state by id. When the host is
 * ProfileFollowersActivity, it is told of each change through updateFragments and
 * updateNumFollowing.
 */
package com.lanranex.Fragments.Profile.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lanranex.Activities.Profile.Activities.ProfileFollowersActivity;
import com.lanranex.Activities.Profile.Activities.ProfileOtherActivity;
import com.lanranex.Activities.Profile.Activities.UnfollowUserActivity;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.Fragments.Profile.Models.User;
import com.lanranex.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FollowersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Shared with the caller and changed in place by clicks and by updateListSeguidores.
     * setListUsers swaps the reference without notifying, so the caller must trigger a refresh.
     */
    private ArrayList<User> listUsers;
    private final String idUserMe;
    private final Context ctx;
    private final Activity parentActivity;
    /**
     * Passed unchanged to ProfileFollowersActivity.updateFragments on each follow-state change.
     */
    private final Integer typeInit;
    private final ActivityResultLauncher<Intent> activityResultUnfollowUser;
    private final ActivityResultLauncher<Intent> activityResultFollowUserProfile;
    /**
     * Set by the caller through lastLoadPagination(). When true, getItemCount stops adding the
     * footer row.
     */
    private Boolean lastLoadPagination = false;
    /**
     * One timestamp for the whole adapter, so an accepted tap on any row blocks taps on every row
     * for delayClick milliseconds.
     */
    private long mLastClickTime = 0;
    private final Integer delayClick = 1000;

    /**
     * Page size. A list shorter than this is taken as complete and gets no footer.
     */
    private static final int LIMIT = 20;

    public FollowersAdapter(ArrayList<User> listUsers, String idUserMe, Context ctx, Integer typeInit, Activity parentActivity,
                            ActivityResultLauncher<Intent> activityResultUnfollowUser, ActivityResultLauncher<Intent> activityResultFollowUserProfile){
        this.listUsers = listUsers;
        this.idUserMe = idUserMe;
        this.ctx = ctx;
        this.parentActivity = parentActivity;
        this.typeInit = typeInit;
        this.activityResultUnfollowUser = activityResultUnfollowUser;
        this.activityResultFollowUserProfile = activityResultFollowUserProfile;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder;

        // viewType 0 comes from getItemViewType for the footer position; any other value inflates
        // a user row.
        if (viewType == 0) {
            View view = layoutInflater.inflate(R.layout.footer_view_progress_bar, parent, false);
            viewHolder = new ViewHolderItemProgress(view);
        } else {
            View view = layoutInflater.inflate(R.layout.item_profile_followers, parent, false);
            viewHolder = new ViewHolderItem(view);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Footer row: hidden once the last page has loaded, otherwise shown with its progress
        // panel.
        if(holder instanceof ViewHolderItemProgress) {

            if(lastLoadPagination){
                ((ViewHolderItemProgress)holder).layoutFooterProgress.setVisibility(View.GONE);
            }else {
                ((ViewHolderItemProgress)holder).layoutFooterProgress.setVisibility(View.VISIBLE);
            }

        }else {
            // The position is read from getAbsoluteAdapterPosition on each access, here and inside
            // the click listeners. A listener therefore acts on whatever row the holder shows when
            // it is tapped.
            String userImage = listUsers.get(holder.getAbsoluteAdapterPosition()).getProfilePic();

            RequestOptions requestOptions = new RequestOptions();
            // Glide caches both the source and the transformed image on disk; a failed load shows
            // default_image.
            requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL);
            Glide.with(this.ctx).load(userImage).apply(requestOptions).error(R.drawable.default_image).into(((ViewHolderItem)holder).imageViewUser);
            ((ViewHolderItem)holder).textViewNameUser.setText(listUsers.get(holder.getAbsoluteAdapterPosition()).getUsername());
            changeStatButton(holder.getAbsoluteAdapterPosition(), ((ViewHolderItem)holder));

            ((ViewHolderItem) holder).itemView.setOnClickListener(view -> {

                // Debounce: ignore taps within delayClick ms of the last accepted tap. Example:
                // after a tap accepted at 5000 ms, a tap at 5800 ms returns here, while one at
                // 6000 ms opens the profile.
                if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // Opens the other user's profile through the follow launcher so the host can
                // receive its result. The id, name and picture travel as extras.
                Intent intent = new Intent(ctx, ProfileOtherActivity.class);
                intent.putExtra("idUserProfile", listUsers.get(holder.getAbsoluteAdapterPosition()).getId());
                intent.putExtra("name", listUsers.get(holder.getAbsoluteAdapterPosition()).getUsername());
                intent.putExtra("image", listUsers.get(holder.getAbsoluteAdapterPosition()).getProfilePic());
                activityResultFollowUserProfile.launch(intent);
                Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"other profile"}, "open", listUsers.get(holder.getAbsoluteAdapterPosition()).getId(), Constants.ANALYTICS_TYPE_PROFILE);
            });

            // The signed-in user's own row gets no follow button, and no button listener is
            // attached to it.
            if(idUserMe.equals(listUsers.get(holder.getAbsoluteAdapterPosition()).getId())){
                ((ViewHolderItem)holder).buttonFollowUnfollow.setVisibility(View.GONE);
            }else {
                ((ViewHolderItem)holder).buttonFollowUnfollow.setVisibility(View.VISIBLE);
                ((ViewHolderItem)holder).buttonFollowUnfollow.setOnClickListener(view -> {

                    // Private accounts go through follow requests. A tap on Follow sends a request
                    // and shows Pending, a tap on Pending withdraws it, and a user already
                    // followed goes to the unfollow screen instead.
                    if(listUsers.get(holder.getAbsoluteAdapterPosition()).getPrivateAcc()){

                            if (!listUsers.get(holder.getAbsoluteAdapterPosition()).getFollowing()) {

                                if (!listUsers.get(holder.getAbsoluteAdapterPosition()).getPendingFollowRequest()) {
                                    // State changes optimistically. The request is only queued,
                                    // but the local flag flips and the button redraws at once, and
                                    // nothing reverts them if the server later fails.
                                    setFollowRequest(listUsers.get(holder.getAbsoluteAdapterPosition()).getId());
                                    listUsers.get(holder.getAbsoluteAdapterPosition()).setPendingFollowRequest(true);
                                    changeStatButton(holder.getAbsoluteAdapterPosition(), ((ViewHolderItem)holder));

                                    // Matches the exact class name, so a subclass of
                                    // ProfileFollowersActivity is not notified.
                                    if (parentActivity.getClass().getName().equals(ProfileFollowersActivity.class.getName())) {
                                        ((ProfileFollowersActivity) parentActivity).updateFragments(listUsers.get(holder.getAbsoluteAdapterPosition()).getId(), typeInit);
                                    }

                                } else {
                                    deleteFollowRequest(listUsers.get(holder.getAbsoluteAdapterPosition()).getId());
                                    listUsers.get(holder.getAbsoluteAdapterPosition()).setPendingFollowRequest(false);
                                    changeStatButton(holder.getAbsoluteAdapterPosition(), ((ViewHolderItem)holder));

                                    if(parentActivity.getClass().getName().equals(ProfileFollowersActivity.class.getName())){

                                        ((ProfileFollowersActivity) parentActivity).updateFragments(listUsers.get(holder.getAbsoluteAdapterPosition()).getId(), typeInit);
                                    }
                                }

                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"follow user followers following"}, "select_action", listUsers.get(holder.getAbsoluteAdapterPosition()).getId(), Constants.ANALYTICS_TYPE_PROFILE);

                            }else{
                                // Unfollowing is confirmed in UnfollowUserActivity, and the list
                                // is not changed here. updateListSeguidores is the adapter's way
                                // to apply such a result.
                                Intent intent = new Intent(ctx, UnfollowUserActivity.class);
                                intent.putExtra("idOther", listUsers.get(holder.getAbsoluteAdapterPosition()).getId());
                                intent.putExtra("profileUserOther", listUsers.get(holder.getAbsoluteAdapterPosition()).getProfilePic());
                                intent.putExtra("statFollowUser", listUsers.get(holder.getAbsoluteAdapterPosition()).getFollowing());
                                intent.putExtra("userName", listUsers.get(holder.getAbsoluteAdapterPosition()).getUsername());
                                activityResultUnfollowUser.launch(intent);
                            }

                    }else{
                        // Public accounts are followed directly with no request stage. following
                        // becomes true, and the host is told through updateNumFollowing(true) and
                        // updateFragments.
                        if (!listUsers.get(holder.getAbsoluteAdapterPosition()).getFollowing()) {
                            followUnfollowUser(listUsers.get(holder.getAbsoluteAdapterPosition()).getId());
                            listUsers.get(holder.getAbsoluteAdapterPosition()).setFollowing(true);
                            changeStatButton(holder.getAbsoluteAdapterPosition(), ((ViewHolderItem)holder));

                            if(parentActivity.getClass().getName().equals(ProfileFollowersActivity.class.getName())){
                                ((ProfileFollowersActivity) parentActivity).updateNumFollowing(true);
                                ((ProfileFollowersActivity) parentActivity).updateFragments(listUsers.get(holder.getAbsoluteAdapterPosition()).getId(), typeInit);
                            }

                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"follow user followers following"}, "select_action", listUsers.get(holder.getAbsoluteAdapterPosition()).getId(), Constants.ANALYTICS_TYPE_PROFILE);

                        }else{
                            Intent intent = new Intent(ctx, UnfollowUserActivity.class);
                            intent.putExtra("idOther", listUsers.get(holder.getAbsoluteAdapterPosition()).getId());
                            intent.putExtra("profileUserOther", listUsers.get(holder.getAbsoluteAdapterPosition()).getProfilePic());
                            intent.putExtra("statFollowUser", listUsers.get(holder.getAbsoluteAdapterPosition()).getFollowing());
                            intent.putExtra("userName", listUsers.get(holder.getAbsoluteAdapterPosition()).getUsername());
                            activityResultUnfollowUser.launch(intent);
                        }
                    }

                });
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Returns footer type 0 for any position past the last user index. With 20 users, position
        // 20 is the footer.
        if (isPositionFooter(position)) {
            return 0;
        }
        return 1;
    }

    @Override
    public int getItemCount() {
        // Below LIMIT the list counts as complete, so there is no footer. Example: 12 users give
        // 12 rows; 20 users give 21 rows until lastLoadPagination(true), then 20.
        if(listUsers.size() < LIMIT) {
            return listUsers.size();
        }else {

            if(lastLoadPagination){
                return listUsers.size();
            }else {
                return listUsers.size() + 1;
            }
        }
    }

    /**
     * True only for the extra footer row, since user rows occupy positions 0 to size-1.
     */
    private boolean isPositionFooter(int position) {
        return position > listUsers.size() - 1;
    }

    public void lastLoadPagination(Boolean lastLoadPagination){
        this.lastLoadPagination = lastLoadPagination;
    }

    public void setListUsers(ArrayList<User> listUsers){
        this.listUsers = listUsers;
    }

    /**
     * Applies a follow change to the first user with this id, in place and without notifying. For
     * a private account, a followed user becomes not followed, otherwise the pending flag toggles;
     * for a public account, following toggles. An unknown id changes nothing.
     */
    public void updateListSeguidores(String idOtherUser){
        for(int i=0; i<listUsers.size(); i++){
            if(listUsers.get(i).getId().equals(idOtherUser)) {
                if(listUsers.get(i).getPrivateAcc()){
                    if(listUsers.get(i).getFollowing()){
                        listUsers.get(i).setFollowing(!listUsers.get(i).getFollowing());
                    }else {
                        listUsers.get(i).setPendingFollowRequest(!listUsers.get(i).getPendingFollowRequest());
                    }
                }else{
                    listUsers.get(i).setFollowing(!listUsers.get(i).getFollowing());
                }
                break;
            }
        }
    }

    /**
     * True if any user with this id has a following state different from follow; false on an empty
     * list or when no entry matches. Example: an entry with following=true checked with
     * follow=false gives true.
     */
    public boolean checkListUserFollowers(String idOtherUser, boolean follow){
        if(listUsers.size() > 0){
            for(int i=0; i<listUsers.size(); i++){
                if(listUsers.get(i).getId().equals(idOtherUser) && listUsers.get(i).getFollowing() != follow){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same check as checkListUserFollowers, but against the pending-request flag.
     */
    public boolean checkListUserPendingRequest(String idOtherUser, boolean pending){
        if(listUsers.size() > 0){
            for(int i=0; i<listUsers.size(); i++){
                if(listUsers.get(i).getId().equals(idOtherUser) && listUsers.get(i).getPendingFollowRequest() != pending){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Three looks, checked in order. Following shows Unfollow on the follow background with light
     * grey text. Not following but a private account with a pending request shows Pending.
     * Anything else shows Follow. The last two get white text, and setSelected(true) marks both
     * the following and the pending state.
     */
    private void changeStatButton(Integer position, ViewHolderItem viewHolderItem){

        if(listUsers.get(position).getFollowing()) {

            viewHolderItem.buttonFollowUnfollow.setSelected(true);
            viewHolderItem.buttonFollowUnfollow.setText(ctx.getString(R.string.unfollow));
            viewHolderItem.buttonFollowUnfollow.setBackground(ContextCompat.getDrawable(ctx, R.drawable.muro_follow_button));
            viewHolderItem.buttonFollowUnfollow.setTextColor(ContextCompat.getColor(ctx, R.color.light_grey));

        }else{

            if(listUsers.get(position).getPrivateAcc() && listUsers.get(position).getPendingFollowRequest()) {

                viewHolderItem.buttonFollowUnfollow.setSelected(true);
                viewHolderItem.buttonFollowUnfollow.setText(ctx.getString(R.string.pending));
                viewHolderItem.buttonFollowUnfollow.setBackground(ContextCompat.getDrawable(ctx, R.drawable.follow_pending));

            }else{

                viewHolderItem.buttonFollowUnfollow.setSelected(false);
                viewHolderItem.buttonFollowUnfollow.setText(ctx.getString(R.string.follow));
                viewHolderItem.buttonFollowUnfollow.setBackground(ContextCompat.getDrawable(ctx, R.drawable.muro_follow_button));
            }

            viewHolderItem.buttonFollowUnfollow.setTextColor(ContextCompat.getColor(ctx, R.color.white));
        }
    }

    /**
     * Queues a POST carrying the id under idOtherUser. Within this adapter it is called only for a
     * user not yet followed.
     */
    public void followUnfollowUser(String idUserOther){

        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("idOtherUser", idUserOther);

             // The reply body is parsed as JSON and only an rc of 500 is acted on, with a toast.
             // Network errors show the same toast, malformed replies are only logged, and local
             // state is never reverted.
             VolleyMultipartRequest setFollowUserRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.service.example/v19/users/setFollow.php",
                    jsonObject, response -> {

                        try {
                            JSONObject res = new JSONObject( new String(response.data));

                            if(res.getInt("rc") == 500){
                                Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }, error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast. LENGTH_SHORT). show()){};

            // Sent through the app-wide queue instance obtained with ctx.
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(setFollowUserRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same request and reply handling as followUnfollowUser, but sends a follow request to a
     * private account.
     */
    public void setFollowRequest(String idUserOther){

        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("idOtherUser", idUserOther);

            VolleyMultipartRequest setFollowRequestRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.service.example/v19/users/setFollowRequest.php",
                    jsonObject, response -> {

                try {
                    JSONObject res = new JSONObject( new String(response.data));

                    if(res.getInt("rc") == 500){
                        Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }, error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast. LENGTH_SHORT). show()){};

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(setFollowRequestRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Withdraws a pending follow request. Unlike the other two calls, this one sends the id under
     * the key idUserOther.
     */
    public void deleteFollowRequest(String idUserOther){

        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("idUserOther", idUserOther);

            VolleyMultipartRequest deleteFollowRequestRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.service.example/v19/users/deleteFollowRequest.php",
                    jsonObject, response -> {

                try {
                    JSONObject res = new JSONObject( new String(response.data));

                    if(res.getInt("rc") == 500){
                        Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }, error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast. LENGTH_SHORT). show()){};

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(deleteFollowRequestRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static class ViewHolderItemProgress extends RecyclerView.ViewHolder{

        /**
         * The loadingPanel layout whose visibility onBindViewHolder toggles.
         */
        final LinearLayout layoutFooterProgress;

        public ViewHolderItemProgress(View itemView) {
            super(itemView);

            layoutFooterProgress = itemView.findViewById(R.id.loadingPanel);
        }
    }

    public static class ViewHolderItem extends RecyclerView.ViewHolder{

        private final ImageView imageViewUser;
        private final TextView textViewNameUser;
        private final Button buttonFollowUnfollow;
        /**
         * Holds the same view as the inherited itemView; the row click listener is set on it.
         */
        private final View itemView;

        public ViewHolderItem(View view) {

            super(view);

            imageViewUser = view.findViewById(R.id.itemFollowerUsersProfileImage);
            textViewNameUser = view.findViewById(R.id.itemFollwerUsersName);
            buttonFollowUnfollow = view.findViewById(R.id.buttonBlock);
            this.itemView = view;
        }
    }
}
