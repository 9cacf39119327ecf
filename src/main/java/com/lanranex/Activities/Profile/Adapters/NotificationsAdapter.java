/*
 * Shows the notifications list of a user's profile in a RecyclerView, picking one of five row
 * layouts from each notification's type id, plus a loading-footer row for pagination.
 * getItemViewType returns the type id, or 0 for the footer slot. onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder fills in names, avatars loaded with Glide, read/unread
 * date styling, and click handlers that open other screens. Follow-request rows can be accepted or
 * deleted in place: the shared list is edited at once, and setFollow sends the choice to the
 * server. Every click handler checks and updates the single mLastClickTime field, so a tap within
 * delayClick ms of any earlier tap in the list is ignored.
 */
package com.lanranex.Activities.Profile.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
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
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lanranex.Activities.Profile.Activities.Notifications.ListGroupNotificationsActivity;
import com.lanranex.Activities.Profile.Activities.Notifications.NotificationsFollowRequestActivity;
import com.lanranex.Activities.Profile.Activities.ProfileOtherActivity;
import com.lanranex.Activities.Profile.Activities.ProgressUserActivity;
import com.lanranex.Activities.Profile.Models.Notification;
import com.lanranex.Activities.Routes.Activities.RouteActivity;
import com.lanranex.Constants.Constants;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The list given to the constructor is stored as is, so the accept and delete handlers below
 * change the caller's list object directly. Rows are addressed through
 * holder.getAbsoluteAdapterPosition(), which indexes straight into that list.
 */
public class NotificationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used for inflating nothing but for everything else: Glide requests, string and colour
     * lookups, toasts, and starting activities with FLAG_ACTIVITY_NEW_TASK.
     */
    private final Context ctx;
    /**
     * Not final because setListNotifications can swap in a different list; the follow-request
     * buttons also change or remove its entries.
     */
    private ArrayList<Notification> listNotifications;
    /**
     * Read only in the level-up click handler, where toString() turns it into the "idUser" extra,
     * so it must be non-null by the time such a row is tapped.
     */
    private final Integer idUserApp;
    /**
     * Its runtime class name is compared with NotificationsFollowRequestActivity, and it is cast
     * to that type, to report when no pending requests remain.
     */
    private final Activity activityParent;
    /**
     * Launches the grouped follow-request screen so the result goes back to whoever registered
     * this launcher, rather than using a plain startActivity.
     */
    private final ActivityResultLauncher<Intent> activityResultOpenGroupFollowRequest;

    /**
     * Stores its arguments without checks; ctx and activityParent are separate parameters, so they
     * may be different objects.
     */
    public NotificationsAdapter(Context ctx, ArrayList<Notification> list, Integer idUserLogged, Activity activityParent, ActivityResultLauncher<Intent> activityResultOpenGroupFollowRequest){
        this.ctx = ctx;
        this.listNotifications = list;
        this.idUserApp = idUserLogged;
        this.activityParent = activityParent;
        this.activityResultOpenGroupFollowRequest = activityResultOpenGroupFollowRequest;
    }

    /**
     * Called by RecyclerView with the value from getItemViewType; each type id maps to a holder
     * class that onBindViewHolder later casts to without checking.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
        RecyclerView.ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from( parent.getContext() );

        // Java matches case labels whatever their order, so 0 still reaches the footer branch even
        // though it comes after default; any type id not listed gets the general layout.
        switch (viewType) {
            case Constants.NOTIFICATION_SING_UP_CODE: //Codigo canjeado
            case Constants.NOTIFICATION_ROUTE_SAVED: //Han guardado tu ruta
            case Constants.NOTIFICATION_ROUTE_REVIEW: //Han dejado un comentario en tu ruta
            case Constants.NOTIFICATION_FOLLOW_REQUEST_ACCEPTED: //Han aceptado tu solicitud de seguimiento
            case Constants.NOTIFICATION_LEVEL_UP: //Has alcanzado un nuevo nivel
            default:
                // Single-user route, level-up, sign-up-code and accepted-request rows share this
                // layout and ViewHolderGeneral.
                View item = inflater.inflate(R.layout.item_profile_notifications_general,parent, false);
                holder = new ViewHolderGeneral(item);
                break;

            case Constants.NOTIFICATION_FOLLOW_GROUP: //Han empezado a seguirte (grupo de usuarios)
            case Constants.NOTIFICATION_FOLLOW_REQUEST_GROUP: //Han solicitado seguirte (grupo de usuarios)
                // Grouped follow and grouped follow-request rows share one layout with two
                // overlapping avatars.
                View itemFollowGroup = inflater.inflate(R.layout.item_profile_notifications_follow_group,parent, false);
                holder = new ViewHolderFollowGrupo(itemFollowGroup);
                break;

            case Constants.NOTIFICATION_ROUTE_SAVED_GROUP: //Han guardado tu ruta (grupo)
            case Constants.NOTIFICATION_ROUTE_REVIEW_GROUP: //Han dejado un comentario en tu ruta (grupo)
                // The grouped route layout also has a third, single-avatar image that
                // onBindViewHolder toggles on when both users share a picture.
                View itemGroup = inflater.inflate(R.layout.item_profile_notifications_general_group,parent, false);
                holder = new ViewHolderGeneralGrupo(itemGroup);
                break;

            case Constants.NOTIFICATION_FOLLOW: //Han iniciado seguirte
                // A follow-request row turns into this type after Accept, so RecyclerView swaps it
                // to this layout when it rebinds.
                View itemF = inflater.inflate(R.layout.item_profile_notifications_follow_accepted, parent, false);
                holder = new ViewHolderFollowAceptado(itemF);
                break;

            case Constants.NOTIFICATION_FOLLOW_REQUEST: //Te han solicitado seguirte
                // The only layout with the Accept and Delete buttons.
                View itemIE = inflater.inflate(R.layout.item_profile_notifications_follow, parent, false);
                holder = new ViewHolderFollow(itemIE);
                break;

            // 0 is reserved for the footer by getItemViewType, so a notification whose type id
            // were 0 would also get the progress layout.
            case 0:
                // Holds the progress panel that onBindViewHolder shows or hides from
                // lastLoadPagination.
                View itemProgress = inflater.inflate(R.layout.footer_view_progress_bar, parent, false);
                holder = new ViewHolderItemProgress(itemProgress);
                break;
        }
        // Saves the layout's original date colours in the view's tag once per holder. Binding an
        // unread row sets a fixed colour, so a recycled view later bound to a read row restores
        // its colours from this tag. The footer has no date view, hence the null check.
        TextView fecha = holder.itemView.findViewById(R.id.itemNotificacionPerfilFecha);
        if (fecha != null) fecha.setTag(fecha.getTextColors());
        return holder;
    }

    /**
     * RecyclerView calls this before creating or reusing a holder, so the returned id must match
     * the cases handled in onCreateViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        // The footer occupies the slot one past the last notification, which exists only when
        // getItemCount adds it.
        if (isPositionFooter(position))
            return 0;
        // Read fresh on each call, so changing a notification's type, as Accept does, changes its
        // layout on the next rebind.
        return listNotifications.get(position).getIdType();
    }

    @Override
    public void onBindViewHolder( final RecyclerView.ViewHolder holder, int position ) {
        // The footer branch touches no list entry, since its position is past the end of the list.
        if (holder instanceof ViewHolderItemProgress){
            // Hides the spinner once the last page has loaded, in case the footer is still bound
            // when the flag flips.
            if (lastLoadPagination) ((ViewHolderItemProgress) holder).layoutFooterProgress.setVisibility(View.GONE);
            else ((ViewHolderItemProgress) holder).layoutFooterProgress.setVisibility(View.VISIBLE);
        } else {
            // Dispatches on the same type id that chose the holder, so each cast below matches the
            // holder created for that type.
            switch ( listNotifications.get(holder.getAbsoluteAdapterPosition()).getIdType() ) {
                case Constants.NOTIFICATION_FOLLOW_GROUP: //Han empezado a seguirte (grupo de usuarios)
                case Constants.NOTIFICATION_FOLLOW_REQUEST_GROUP: //Han solicitado seguirte (grupo de usuarios)
                    // One options object serves both avatars; DiskCacheStrategy.ALL lets Glide
                    // keep loaded images on disk for later binds.
                    RequestOptions requestOptions = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.ALL);
                    // The second-last user goes in the back image and the last user in the front
                    // one, so the newest actor is drawn on top.
                    Glide.with(ctx)
                            .load(listNotifications.get(holder.getAbsoluteAdapterPosition()).getSecondLastUserProfilePic())
                            .apply(requestOptions)
                            .error(R.drawable.default_image)
                            .into(((ViewHolderFollowGrupo) holder).imagenUsuarioNotificacionesBack);

                    // Glide replaces any earlier request on a recycled ImageView, so a reused row
                    // does not keep showing the previous avatar.
                    Glide.with(ctx)
                            .load(listNotifications.get(holder.getAbsoluteAdapterPosition()).getLastUserProfilePic())
                            .apply(requestOptions)
                            .error(R.drawable.default_image)
                            .into(((ViewHolderFollowGrupo) holder).imagenUsuarioNotificacionesFront);

                    // Unread rows get a bold date in the primary colour; read rows go back to
                    // normal weight and the colours saved in the tag in onCreateViewHolder. Both
                    // branches set the typeface and colour because a recycled view may hold either
                    // state.
                    if (!listNotifications.get(holder.getAbsoluteAdapterPosition()).getReaded()) {
                        ((ViewHolderFollowGrupo) holder).fechaNotificacion.setTypeface(ResourcesCompat.getFont(ctx, R.font.firasans_regular), Typeface.BOLD);
                        ((ViewHolderFollowGrupo) holder).fechaNotificacion.setTextColor(ContextCompat.getColor(ctx, R.color.colorPrimary));
                    } else {
                        ((ViewHolderFollowGrupo) holder).fechaNotificacion.setTypeface(ResourcesCompat.getFont(ctx, R.font.firasans_regular), Typeface.NORMAL);
                        ((ViewHolderFollowGrupo) holder).fechaNotificacion.setTextColor((ColorStateList) ((ViewHolderFollowGrupo) holder).fechaNotificacion.getTag());
                    }


                    ((ViewHolderFollowGrupo) holder).fechaNotificacion.setText(listNotifications.get(holder.getAbsoluteAdapterPosition()).getTsinsert());

                    // With more than two users the text names the last two and counts the rest:
                    // totals 5 gives the two names and "3". With 2 or fewer only the two names are
                    // shown.
                    if (listNotifications.get(holder.getAbsoluteAdapterPosition()).getTotals() > 2) {
                        ((ViewHolderFollowGrupo) holder).nombreUsuarioNotificacion.setText(ctx.getString(R.string.notification_more_users, listNotifications.get(holder.getAbsoluteAdapterPosition()).getLastUserUserNameGroup(), listNotifications.get(holder.getAbsoluteAdapterPosition()).getSecondLastUserUserName(), "" + (listNotifications.get(holder.getAbsoluteAdapterPosition()).getTotals() - 2)));
                    } else {
                        ((ViewHolderFollowGrupo) holder).nombreUsuarioNotificacion.setText(ctx.getString(R.string.notification_two_users, listNotifications.get(holder.getAbsoluteAdapterPosition()).getLastUserUserNameGroup(), listNotifications.get(holder.getAbsoluteAdapterPosition()).getSecondLastUserUserName()));
                    }
                    // A second switch on the same id sets the description and the click target,
                    // which differ between the two grouped follow types.
                    switch ( listNotifications.get(holder.getAbsoluteAdapterPosition()).getIdType() ) {
                        case Constants.NOTIFICATION_FOLLOW_GROUP:
                            ((ViewHolderFollowGrupo) holder).descripcionNotificacion.setText(ctx.getString(R.string.started_following));
                            ((ViewHolderFollowGrupo) holder).itemView.setOnClickListener(v -> {
                                // Preventing double, using threshold of 1000 ms
                                if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                                    return;
                                }
                                mLastClickTime = SystemClock.elapsedRealtime();

                                // Opens a screen listing every user behind the grouped follow.
                                Intent intent = new Intent(ctx, ListGroupNotificationsActivity.class);
                                // Passes the notification's user list under the "listUsers" extra.
                                intent.putExtra("listUsers", listNotifications.get(holder.getAbsoluteAdapterPosition()).getListUsers());
                                // FLAG_ACTIVITY_NEW_TASK lets startActivity work when ctx is not
                                // an Activity context.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                ctx.startActivity(intent);
                            });
                            break;

                        case Constants.NOTIFICATION_FOLLOW_REQUEST_GROUP:
                            ((ViewHolderFollowGrupo) holder).descripcionNotificacion.setText(ctx.getString(R.string.new_follow_request));
                            ((ViewHolderFollowGrupo) holder).itemView.setOnClickListener(v -> {
                                // Preventing double, using threshold of 1000 ms
                                if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                                    return;
                                }
                                mLastClickTime = SystemClock.elapsedRealtime();
                                // No extras are sent; the request screen works without data from
                                // this row.
                                Intent intent = new Intent(ctx, NotificationsFollowRequestActivity.class);
                                // Going through the launcher lets the parent react when the
                                // request screen closes, for example to reload this list.
                                activityResultOpenGroupFollowRequest.launch(intent);
                            });
                            break;
                    }
                    break;

                case Constants.NOTIFICATION_ROUTE_SAVED_GROUP:  //Han guardado tu ruta % ótros más
                case Constants.NOTIFICATION_ROUTE_REVIEW_GROUP:  //Han dejado un comentario en tu ruta % ótros más
                    // Stays true unless the single-user case below finds at most two actors; it
                    // then picks the group or single-user wording for the description.
                    boolean groupNotification = true;
                    // Equal picture URLs for the last two actors are treated as one person: both
                    // overlapping avatars are hidden and the single image is shown. Otherwise the
                    // two-avatar view is restored, because a recycled holder may come from either
                    // case.
                    if ( listNotifications.get( holder.getAbsoluteAdapterPosition() ).getSecondLastUserProfilePic().equals(listNotifications.get( holder.getAbsoluteAdapterPosition() ).getLastUserProfilePic())) {
                        ((ViewHolderGeneralGrupo) holder).imagenUsuarioNotificacionesBack.setVisibility(View.GONE);
                        ((ViewHolderGeneralGrupo) holder).imagenUsuarioNotificacionesFront.setVisibility(View.GONE);
                        ((ViewHolderGeneralGrupo) holder).imagenUsuarioUnico.setVisibility(View.VISIBLE);

                        // The single image uses the last user's picture, which here equals the
                        // second-last one.
                        Glide.with(ctx)
                                .load(listNotifications.get(holder.getAbsoluteAdapterPosition()).getLastUserProfilePic())
                                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                                .error(R.drawable.default_image)
                                .into(((ViewHolderGeneralGrupo) holder).imagenUsuarioUnico);

                        // Up to two events from one person read as a single-user notification:
                        // only the name is shown and groupNotification is cleared. With totals 4
                        // the text instead shows the name and "2" more.
                        if (listNotifications.get(holder.getAbsoluteAdapterPosition()).getTotals() <= 2) {
                            ((ViewHolderGeneralGrupo) holder).nombreUsuarioNotificacion.setText(listNotifications.get(holder.getAbsoluteAdapterPosition()).getLastUserUserNameGroup());
                            // Makes the inner switch pick the single-user description string.
                            groupNotification = false;
                        } else
                            ((ViewHolderGeneralGrupo) holder).nombreUsuarioNotificacion.setText(ctx.getString(R.string.notification_comment_more_users, listNotifications.get(holder.getAbsoluteAdapterPosition()).getLastUserUserNameGroup(), "" + (listNotifications.get(holder.getAbsoluteAdapterPosition()).getTotals() - 2)));
                    } else {
                        ((ViewHolderGeneralGrupo) holder).imagenUsuarioNotificacionesBack.setVisibility(View.VISIBLE);
                        ((ViewHolderGeneralGrupo) holder).imagenUsuarioNotificacionesFront.setVisibility(View.VISIBLE);
                        ((ViewHolderGeneralGrupo) holder).imagenUsuarioUnico.setVisibility(View.GONE);

                        // Same back/front order as the grouped follow row: second-last user
                        // behind, last user in front.
                        Glide.with(ctx)
                                .load(listNotifications.get(holder.getAbsoluteAdapterPosition()).getSecondLastUserProfilePic())
                                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                                .error(R.drawable.default_image)
                                .into(((ViewHolderGeneralGrupo) holder).imagenUsuarioNotificacionesBack);

                        Glide.with(ctx)
                                .load(listNotifications.get(holder.getAbsoluteAdapterPosition()).getLastUserProfilePic())
                                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                                .error(R.drawable.default_image)
                                .into(((ViewHolderGeneralGrupo) holder).imagenUsuarioNotificacionesFront);

                        // Same counting as the grouped follow row: totals 3 gives the two names
                        // and "1", while totals 2 gives just the two names.
                        if (listNotifications.get(holder.getAbsoluteAdapterPosition()).getTotals() > 2)
                            ((ViewHolderGeneralGrupo) holder).nombreUsuarioNotificacion.setText(ctx.getString(R.string.notification_more_users, listNotifications.get(holder.getAbsoluteAdapterPosition()).getLastUserUserNameGroup(), listNotifications.get(holder.getAbsoluteAdapterPosition()).getSecondLastUserUserName(), "" + (listNotifications.get(holder.getAbsoluteAdapterPosition()).getTotals() - 2)));
                        else
                            ((ViewHolderGeneralGrupo) holder).nombreUsuarioNotificacion.setText(ctx.getString(R.string.notification_two_users, listNotifications.get(holder.getAbsoluteAdapterPosition()).getLastUserUserNameGroup(), listNotifications.get(holder.getAbsoluteAdapterPosition()).getSecondLastUserUserName()));
                    }

                    // Same read/unread date styling as the other row types, restoring the tag
                    // colours for read rows.
                    if (!listNotifications.get(holder.getAbsoluteAdapterPosition()).getReaded()) {
                        ((ViewHolderGeneralGrupo) holder).fechaNotificacion.setTypeface(ResourcesCompat.getFont(ctx, R.font.firasans_regular), Typeface.BOLD);
                        ((ViewHolderGeneralGrupo) holder).fechaNotificacion.setTextColor(ContextCompat.getColor(ctx, R.color.colorPrimary));
                    } else {
                        ((ViewHolderGeneralGrupo) holder).fechaNotificacion.setTypeface(ResourcesCompat.getFont(ctx, R.font.firasans_regular), Typeface.NORMAL);
                        ((ViewHolderGeneralGrupo) holder).fechaNotificacion.setTextColor((ColorStateList) ((ViewHolderGeneralGrupo) holder).fechaNotificacion.getTag());
                    }

                    ((ViewHolderGeneralGrupo) holder).fechaNotificacion.setText(listNotifications.get(holder.getAbsoluteAdapterPosition()).getTsinsert());

                    // Chooses the route-saved or route-review wording; both open the same route
                    // screen.
                    switch ( listNotifications.get( holder.getAbsoluteAdapterPosition() ).getIdType() ) {
                        case Constants.NOTIFICATION_ROUTE_SAVED_GROUP:
                            // A single-user grouped notification reuses the plain single-route
                            // string.
                            if (groupNotification)
                                ((ViewHolderGeneralGrupo) holder).descripcionNotificacion.setText(ctx.getString(R.string.notification_group_route_saved));
                            else
                                ((ViewHolderGeneralGrupo) holder).descripcionNotificacion.setText(ctx.getString(R.string.notification_route_saved));

                            ((ViewHolderGeneralGrupo) holder).itemView.setOnClickListener(v -> {
                                // Preventing double, using threshold of 1000 ms
                                if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                                    return;
                                }
                                mLastClickTime = SystemClock.elapsedRealtime();
                                // Opens the route the notification refers to.
                                Intent intent = new Intent(ctx, RouteActivity.class);
                                // The route id, name and image go as extras; "myRoute" is true
                                // because these notifications are about the user's own route.
                                intent.putExtra("idRoute", listNotifications.get(holder.getAbsoluteAdapterPosition()).getIdRoute());
                                intent.putExtra("nameRoute", listNotifications.get(holder.getAbsoluteAdapterPosition()).getPostItemName());
                                intent.putExtra("imageRoute", listNotifications.get(holder.getAbsoluteAdapterPosition()).getPostItemImage());
                                intent.putExtra("myRoute", true);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity
                                // context.
                                ctx.startActivity(intent);
                            });
                            break;

                        // Same layout and navigation as the saved case; only the description
                        // string differs.
                        case Constants.NOTIFICATION_ROUTE_REVIEW_GROUP:
                            if (groupNotification)
                                ((ViewHolderGeneralGrupo) holder).descripcionNotificacion.setText(ctx.getString(R.string.notification_group_route_review));
                            else
                                ((ViewHolderGeneralGrupo) holder).descripcionNotificacion.setText(ctx.getString(R.string.notification_route_review));

                            ((ViewHolderGeneralGrupo) holder).itemView.setOnClickListener(v -> {
                                // Preventing double, using threshold of 1000 ms
                                if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                                    return;
                                }
                                mLastClickTime = SystemClock.elapsedRealtime();
                                // Same route extras as the saved-route click, including "myRoute"
                                // set to true.
                                Intent intent = new Intent(ctx, RouteActivity.class);
                                intent.putExtra("idRoute", listNotifications.get(holder.getAbsoluteAdapterPosition()).getIdRoute());
                                intent.putExtra("nameRoute", listNotifications.get(holder.getAbsoluteAdapterPosition()).getPostItemName());
                                intent.putExtra("imageRoute", listNotifications.get(holder.getAbsoluteAdapterPosition()).getPostItemImage());
                                intent.putExtra("myRoute", true);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                ctx.startActivity(intent);
                            });
                            break;
                    }
                    break;

                // Also the row a follow request becomes after Accept, so it needs no data beyond
                // what the request row had.
                case Constants.NOTIFICATION_FOLLOW: //Han iniciado seguirte
                    //Aceptada solicitud de seguimiento de usuario
                    ((ViewHolderFollowAceptado) holder).nombreUsuarioNotificacion.setText( listNotifications.get(holder.getAbsoluteAdapterPosition()).getUsernameUserFrom() );
                    ((ViewHolderFollowAceptado) holder).descripcionNotificacion.setText(ctx.getString(R.string.notifications_follow_aceptada));

                    // Same read/unread date styling, with the colours saved in the tag restored
                    // for read rows.
                    if ( !listNotifications.get( holder.getAbsoluteAdapterPosition() ).getReaded() ) {
                        ((ViewHolderFollowAceptado) holder).fechaNotificacion.setTypeface( ResourcesCompat.getFont( ctx, R.font.firasans_regular ), Typeface.BOLD );
                        ((ViewHolderFollowAceptado) holder).fechaNotificacion.setTextColor( ContextCompat.getColor( ctx, R.color.colorPrimary ) );
                    } else {
                        ((ViewHolderFollowAceptado) holder).fechaNotificacion.setTypeface( ResourcesCompat.getFont( ctx,R.font.firasans_regular ), Typeface.NORMAL );
                        ((ViewHolderFollowAceptado) holder).fechaNotificacion.setTextColor( (ColorStateList) ((ViewHolderFollowAceptado) holder).fechaNotificacion.getTag() );
                    }

                    ((ViewHolderFollowAceptado) holder).fechaNotificacion.setText( listNotifications.get( holder.getAbsoluteAdapterPosition() ).getTsinsert() );

                    // One disk-cached options object for the sender's avatar.
                    RequestOptions requestOptionsF0 = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.ALL);

                    Glide.with(ctx)
                            .load(listNotifications.get(holder.getAbsoluteAdapterPosition()).getProfilePicUserFrom())
                            .apply(requestOptionsF0)
                            .error(R.drawable.default_image)
                            .into(((ViewHolderFollowAceptado) holder).imagenUsuarioNotificaciones);

                    ((ViewHolderFollowAceptado) holder).itemView.setOnClickListener(v -> {
                        // Preventing double, using threshold of 1000 ms
                        if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();
                        // Opens the other user's profile, passing their id, username and picture
                        // as extras.
                        Intent intent = new Intent(ctx, ProfileOtherActivity.class);
                        intent.putExtra("idUserProfile", listNotifications.get(holder.getAbsoluteAdapterPosition()).getIdUserFrom());
                        intent.putExtra("name", listNotifications.get(holder.getAbsoluteAdapterPosition()).getUsernameUserFrom());
                        intent.putExtra("image", listNotifications.get(holder.getAbsoluteAdapterPosition()).getProfilePicUserFrom());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(intent);
                    });
                    break;

                // The only row type with buttons; both buttons change the list in place and call
                // setFollow.
                case Constants.NOTIFICATION_FOLLOW_REQUEST: //Te han solicitado seguirte
                    //Solicitud de seguimiento de usuario
                    ((ViewHolderFollow) holder).nombreUsuarioNotificacion.setText(listNotifications.get(holder.getAbsoluteAdapterPosition()).getUsernameUserFrom());
                    ((ViewHolderFollow) holder).descripcionNotificacion.setText(ctx.getString(R.string.notifications_follow));

                    ((ViewHolderFollow) holder).buttonLeft.setText(ctx.getString(R.string.accept));
                    ((ViewHolderFollow) holder).buttonRight.setText(ctx.getString(R.string.delete));

                    // Same read/unread date styling as the other rows.
                    if ( !listNotifications.get( holder.getAbsoluteAdapterPosition() ).getReaded() ) {
                        ((ViewHolderFollow) holder).fechaNotificacion.setTypeface( ResourcesCompat.getFont( ctx, R.font.firasans_regular ), Typeface.BOLD );
                        ((ViewHolderFollow) holder).fechaNotificacion.setTextColor( ContextCompat.getColor( ctx, R.color.colorPrimary ) );
                    } else {
                        ((ViewHolderFollow) holder).fechaNotificacion.setTypeface( ResourcesCompat.getFont( ctx, R.font.firasans_regular ), Typeface.NORMAL );
                        ((ViewHolderFollow) holder).fechaNotificacion.setTextColor( (ColorStateList) ((ViewHolderFollow) holder).fechaNotificacion.getTag() );
                    }

                    ((ViewHolderFollow) holder).fechaNotificacion.setText( listNotifications.get( holder.getAbsoluteAdapterPosition() ).getTsinsert() );

                    // Loads the requesting user's avatar with disk caching; the default image is
                    // shown on failure.
                    RequestOptions requestOptionsF1 = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.ALL);
                    Glide.with( ctx )
                            .load( listNotifications.get( holder.getAbsoluteAdapterPosition() ).getProfilePicUserFrom() )
                            .apply( requestOptionsF1 )
                            .error( R.drawable.default_image )
                            .into( ((ViewHolderFollow) holder).imagenUsuarioNotificaciones);

                    ((ViewHolderFollow) holder).itemView.setOnClickListener( v -> {
                        // Preventing double, using threshold of 1000 ms
                        if ( SystemClock.elapsedRealtime() - mLastClickTime < delayClick ) {
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();
                        // Tapping the row itself, rather than a button, opens the requester's
                        // profile.
                        Intent intent = new Intent(ctx, ProfileOtherActivity.class);
                        intent.putExtra("idUserProfile", listNotifications.get( holder.getAbsoluteAdapterPosition() ).getIdUserFrom());
                        intent.putExtra("name", listNotifications.get( holder.getAbsoluteAdapterPosition() ).getUsernameUserFrom());
                        intent.putExtra("image", listNotifications.get( holder.getAbsoluteAdapterPosition() ).getProfilePicUserFrom());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(intent);
                    });

                    ((ViewHolderFollow) holder).buttonLeft.setOnClickListener( v -> {
                        // Preventing double, using threshold of 1000 ms
                        if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                            // The debounce is shared with every other click handler, so a button
                            // tap right after a row tap elsewhere is ignored.
                            return;
                        }
                        // Stamping the time before doing the work makes a second tap during the
                        // same second fall into the return above.
                        mLastClickTime = SystemClock.elapsedRealtime();
                        // The type is changed before notifyItemChanged, so the rebind sees
                        // NOTIFICATION_FOLLOW and RecyclerView moves the row to the accepted
                        // layout without the buttons.
                        listNotifications.get( holder.getAbsoluteAdapterPosition() ).setIdType( Constants.NOTIFICATION_FOLLOW );
                        // Sends the accept to the server; the list has already been updated
                        // locally and is not rolled back if the call fails.
                        setFollow( listNotifications.get(holder.getAbsoluteAdapterPosition()).idFollowRequest(), true );
                        // Triggers getItemViewType and onBindViewHolder again for this position.
                        notifyItemChanged( holder.getAbsoluteAdapterPosition() );
                        // Only the follow-request screen is told when it runs out of requests;
                        // when this adapter is hosted elsewhere this step is skipped.
                        if ( activityParent.getClass().getName().equals( NotificationsFollowRequestActivity.class.getName() ) ) {
                            // Counts entries that are not yet accepted follows; accepted ones stay
                            // in the list as NOTIFICATION_FOLLOW rows.
                            int cont = 0;
                            for ( int i = 0 ; i < listNotifications.size() ; i++ ) {
                                if ( listNotifications.get( i ).getIdType() != Constants.NOTIFICATION_FOLLOW )
                                    cont = cont + 1;
                            }
                            // With no pending requests left, the parent screen is told to show its
                            // empty state.
                            if ( cont == 0 ) ((NotificationsFollowRequestActivity) activityParent).setEmptyReuqest( true );
                        }
                    } );
                    ((ViewHolderFollow) holder).buttonRight.setOnClickListener( v -> {
                        // Preventing double, using threshold of 1000 ms
                        if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                            // Shares the same one-second debounce as every other click in the
                            // list.
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();
                        // The id is read before the entry is removed, since afterwards the same
                        // position points at another notification or past the end.
                        String idFollowRequest = listNotifications.get(holder.getAbsoluteAdapterPosition()).idFollowRequest();
                        // Sends the rejection; as with accept, the UI change below does not wait
                        // for the server.
                        setFollow(idFollowRequest, false);
                        // Deleting drops the row entirely, unlike Accept which keeps it as a
                        // follow row.
                        listNotifications.remove(holder.getAbsoluteAdapterPosition());
                        notifyItemRemoved(holder.getAbsoluteAdapterPosition());
                        // Same empty check as Accept, run on the list after the removal.
                        if ( activityParent.getClass().getName().equals( NotificationsFollowRequestActivity.class.getName() ) ) {
                            // Accepted follows do not count, so a list holding only accepted rows
                            // counts as empty.
                            int cont = 0;
                            for ( int i = 0 ; i < listNotifications.size() ; i++ ) {
                                if ( listNotifications.get( i ).getIdType() != Constants.NOTIFICATION_FOLLOW )
                                    cont = cont + 1;
                            }
                            // Tells the follow-request screen to show its empty state.
                            if ( cont == 0 ) ((NotificationsFollowRequestActivity) activityParent).setEmptyReuqest( true );
                        }

                    });
                    break;

                // These three types share the general layout and sender avatar; the inner switch
                // below sets the text and the tap target for each.
                case Constants.NOTIFICATION_ROUTE_SAVED: //Han guardado tu ruta
                case Constants.NOTIFICATION_ROUTE_REVIEW: //Han dejado un comentario en tu ruta
                case Constants.NOTIFICATION_FOLLOW_REQUEST_ACCEPTED: //Han aceptado tu solicitud de seguimiento
                    ((ViewHolderGeneral) holder).nombreUsuarioNotificacion.setText(listNotifications.get(holder.getAbsoluteAdapterPosition()).getUsernameUserFrom());

                    // Disk-cached load of the sender's avatar with the default image on failure.
                    RequestOptions requestOptionsF2 = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);
                    Glide.with(ctx)
                            .load(listNotifications.get(holder.getAbsoluteAdapterPosition()).getProfilePicUserFrom())
                            .apply(requestOptionsF2)
                            .error(R.drawable.default_image)
                            .into(((ViewHolderGeneral) holder).imagenUsuarioNotificaciones);

                    // Same read/unread date styling as the other rows.
                    if ( !listNotifications.get(holder.getAbsoluteAdapterPosition()).getReaded() ) {
                        ((ViewHolderGeneral) holder).fechaNotificacion.setTypeface( ResourcesCompat.getFont( ctx, R.font.firasans_regular ), Typeface.BOLD );
                        ((ViewHolderGeneral) holder).fechaNotificacion.setTextColor( ContextCompat.getColor( ctx, R.color.colorPrimary ) );
                    }
                    else {
                        ((ViewHolderGeneral) holder).fechaNotificacion.setTypeface( ResourcesCompat.getFont( ctx, R.font.firasans_regular ), Typeface.NORMAL );
                        ((ViewHolderGeneral) holder).fechaNotificacion.setTextColor( (ColorStateList) ((ViewHolderGeneral) holder).fechaNotificacion.getTag() );
                    }
                    ((ViewHolderGeneral) holder).fechaNotificacion.setText(listNotifications.get(holder.getAbsoluteAdapterPosition()).getTsinsert());

                    ((ViewHolderGeneral) holder).itemView.setOnClickListener(v -> {
                        // Preventing double, using threshold of 1000 ms
                        if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();
                        // Profile navigation set first for all three types; the inner switch
                        // replaces this listener for every one of them, since a view keeps only
                        // the last listener set.
                        Intent intent = new Intent(ctx, ProfileOtherActivity.class);
                        intent.putExtra("idUserProfile", listNotifications.get(holder.getAbsoluteAdapterPosition()).getIdUserFrom());
                        intent.putExtra("name", listNotifications.get(holder.getAbsoluteAdapterPosition()).getUsernameUserFrom());
                        intent.putExtra("image", listNotifications.get(holder.getAbsoluteAdapterPosition()).getProfilePicUserFrom());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(intent);
                    });

                    // Sets the description for each type and replaces the click listener set
                    // above.
                    switch ( listNotifications.get( holder.getAbsoluteAdapterPosition() ).getIdType() ) {
                        // Saved-route rows open the route instead of the sender's profile.
                        case Constants.NOTIFICATION_ROUTE_SAVED: //Han guardado tu ruta
                            ((ViewHolderGeneral) holder).descripcionNotificacion.setText(ctx.getString(R.string.notification_route_saved));
                            ((ViewHolderGeneral) holder).itemView.setOnClickListener(v -> {
                                // Preventing double, using threshold of 1000 ms
                                if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                                    return;
                                }
                                mLastClickTime = SystemClock.elapsedRealtime();
                                // Same route extras as the grouped saved-route row.
                                Intent intent = new Intent(ctx, RouteActivity.class);
                                intent.putExtra("idRoute", listNotifications.get(holder.getAbsoluteAdapterPosition()).getIdRoute());
                                intent.putExtra("nameRoute", listNotifications.get(holder.getAbsoluteAdapterPosition()).getPostItemName());
                                intent.putExtra("imageRoute", listNotifications.get(holder.getAbsoluteAdapterPosition()).getPostItemImage());
                                intent.putExtra("myRoute", true);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                ctx.startActivity(intent);
                            });
                            break;
                        // Review rows also open the route.
                        case Constants.NOTIFICATION_ROUTE_REVIEW: //Han dejado un comentario en tu ruta
                            ((ViewHolderGeneral) holder).descripcionNotificacion.setText(ctx.getString(R.string.notification_route_review));
                            ((ViewHolderGeneral) holder).itemView.setOnClickListener(v -> {
                                // Preventing double, using threshold of 1000 ms
                                if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                                    return;
                                }
                                mLastClickTime = SystemClock.elapsedRealtime();
                                // Route id, name, image and "myRoute" true, as for the saved case.
                                Intent intent = new Intent(ctx, RouteActivity.class);
                                intent.putExtra("idRoute", listNotifications.get(holder.getAbsoluteAdapterPosition()).getIdRoute());
                                intent.putExtra("nameRoute", listNotifications.get(holder.getAbsoluteAdapterPosition()).getPostItemName());
                                intent.putExtra("imageRoute", listNotifications.get(holder.getAbsoluteAdapterPosition()).getPostItemImage());
                                intent.putExtra("myRoute", true);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                ctx.startActivity(intent);
                            });
                            break;

                        // Accepted-request rows open the accepting user's profile, the same target
                        // as the outer listener.
                        case Constants.NOTIFICATION_FOLLOW_REQUEST_ACCEPTED: //Han aceptado tu solicitud de seguimiento
                            ((ViewHolderGeneral) holder).descripcionNotificacion.setText(ctx.getString(R.string.notification_follow_request_accepted));
                            ((ViewHolderGeneral) holder).itemView.setOnClickListener(v -> {
                                // Preventing double, using threshold of 1000 ms
                                if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                                    return;
                                }
                                mLastClickTime = SystemClock.elapsedRealtime();
                                // Passes the accepting user's id, username and picture.
                                Intent intent = new Intent(ctx, ProfileOtherActivity.class);
                                intent.putExtra("idUserProfile", listNotifications.get(holder.getAbsoluteAdapterPosition()).getIdUserFrom());
                                intent.putExtra("name", listNotifications.get(holder.getAbsoluteAdapterPosition()).getUsernameUserFrom());
                                intent.putExtra("image", listNotifications.get(holder.getAbsoluteAdapterPosition()).getProfilePicUserFrom());
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                ctx.startActivity(intent);
                            });
                            break;
                    }
                    break;
                // Level-up rows show fixed strings and an icon chosen from the level; no sender
                // name or avatar is used.
                case Constants.NOTIFICATION_LEVEL_UP: //Level UP
                    ((ViewHolderGeneral) holder).nombreUsuarioNotificacion.setText(ctx.getString(R.string.notification_level_up_title));
                    ((ViewHolderGeneral) holder).descripcionNotificacion.setText(ctx.getString(R.string.notification_level_up_detail));
                    // Same read/unread date styling as the other rows.
                    if ( !listNotifications.get(holder.getAbsoluteAdapterPosition()).getReaded() ) {
                        ((ViewHolderGeneral) holder).fechaNotificacion.setTypeface( ResourcesCompat.getFont( ctx, R.font.firasans_regular ), Typeface.BOLD );
                        ((ViewHolderGeneral) holder).fechaNotificacion.setTextColor( ContextCompat.getColor( ctx, R.color.colorPrimary ) );
                    }
                    else {
                        ((ViewHolderGeneral) holder).fechaNotificacion.setTypeface( ResourcesCompat.getFont( ctx, R.font.firasans_regular ), Typeface.NORMAL );
                        ((ViewHolderGeneral) holder).fechaNotificacion.setTextColor( (ColorStateList) ((ViewHolderGeneral) holder).fechaNotificacion.getTag() );
                    }
                    ((ViewHolderGeneral) holder).fechaNotificacion.setText(listNotifications.get(holder.getAbsoluteAdapterPosition()).getTsinsert());

                    ((ViewHolderGeneral) holder).itemView.setOnClickListener(v -> {
                        // Preventing double, using threshold of 1000 ms
                        if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();
                        // Opens the progress screen for the logged-in user, not for any user named
                        // in the notification.
                        Intent intent = new Intent(ctx, ProgressUserActivity.class);
                        // toString() on idUserApp throws NullPointerException if the adapter was
                        // built with a null id.
                        intent.putExtra("idUser", idUserApp.toString());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(intent);
                    });

                    // Icon chosen by level range, in steps of 10
                    int level = Integer.parseInt(listNotifications.get(holder.getAbsoluteAdapterPosition()).getLevel());
                    // Integer.parseInt above throws NumberFormatException when the level is not a
                    // whole number. Worked values: level 7 gives icon 1, 25 gives icon 3, 40 or
                    // more gives icon 5; negative levels also fall into icon 1.
                    if (level < 10)
                        ((ViewHolderGeneral) holder).imagenUsuarioNotificaciones.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_notification_level_up_1));
                    else if (level < 20)
                        ((ViewHolderGeneral) holder).imagenUsuarioNotificaciones.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_notification_level_up_2));
                    else if (level < 30)
                        ((ViewHolderGeneral) holder).imagenUsuarioNotificaciones.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_notification_level_up_3));
                    else if (level < 40)
                        ((ViewHolderGeneral) holder).imagenUsuarioNotificaciones.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_notification_level_up_4));
                    else
                        ((ViewHolderGeneral) holder).imagenUsuarioNotificaciones.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_notification_level_up_5));
                    // Level-up rows set no Glide request, so the drawable set here is what the
                    // ImageView shows.
                    break;

                // Redeemed sign-up code rows use a fixed icon and title; the username field holds
                // the person who used the code.
                case Constants.NOTIFICATION_SING_UP_CODE: //Redeem code
                    ((ViewHolderGeneral) holder).imagenUsuarioNotificaciones.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_notification_code_sign_up));
                    ((ViewHolderGeneral) holder).nombreUsuarioNotificacion.setText(ctx.getString(R.string.notifications_code_sign_up_title));
                    // The description is that username, a space, then the localized sentence, so
                    // the name always comes first whatever the language.
                    String text = listNotifications.get(holder.getAbsoluteAdapterPosition()).getUsernameUserFrom()+" "+ctx.getString(R.string.notifications_code_sign_up_description);
                    ((ViewHolderGeneral) holder).descripcionNotificacion.setText(text);
                    // Same read/unread date styling as the other rows.
                    if ( !listNotifications.get(holder.getAbsoluteAdapterPosition()).getReaded() ) {
                        ((ViewHolderGeneral) holder).fechaNotificacion.setTypeface( ResourcesCompat.getFont( ctx, R.font.firasans_regular ), Typeface.BOLD );
                        ((ViewHolderGeneral) holder).fechaNotificacion.setTextColor( ContextCompat.getColor( ctx, R.color.colorPrimary ) );
                    }
                    else {
                        ((ViewHolderGeneral) holder).fechaNotificacion.setTypeface( ResourcesCompat.getFont( ctx, R.font.firasans_regular ), Typeface.NORMAL );
                        ((ViewHolderGeneral) holder).fechaNotificacion.setTextColor( (ColorStateList) ((ViewHolderGeneral) holder).fechaNotificacion.getTag() );
                    }
                    ((ViewHolderGeneral) holder).fechaNotificacion.setText(listNotifications.get(holder.getAbsoluteAdapterPosition()).getTsinsert());

                    ((ViewHolderGeneral) holder).itemView.setOnClickListener(v -> {
                        // Preventing double, using threshold of 1000 ms
                        if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();
                        // Tapping opens the profile of the user who redeemed the code.
                        Intent intent = new Intent(ctx, ProfileOtherActivity.class);
                        intent.putExtra("idUserProfile", listNotifications.get(holder.getAbsoluteAdapterPosition()).getIdUserFrom());
                        intent.putExtra("name", listNotifications.get(holder.getAbsoluteAdapterPosition()).getUsernameUserFrom());
                        intent.putExtra("image", listNotifications.get(holder.getAbsoluteAdapterPosition()).getProfilePicUserFrom());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(intent);
                    });
            }
        }
    }

    /**
     * Only swaps the reference; no notify call is made here, so the RecyclerView redraws only
     * after the caller calls a notify method.
     */
    public void setListNotifications( ArrayList<Notification> listNotifications ) {
        this.listNotifications = listNotifications;
    }

    /**
     * Footer row holder; it keeps just the panel whose visibility follows lastLoadPagination.
     */
    private static class ViewHolderItemProgress extends RecyclerView.ViewHolder {
        private final LinearLayout layoutFooterProgress;
        public ViewHolderItemProgress( View view ) {
            super(view);
            // The panel's id must exist in the footer layout, or the visibility calls in
            // onBindViewHolder would hit null.
            layoutFooterProgress = view.findViewById( R.id.loadingPanel );
        }
    }

    /**
     * Holder for the general layout, used by single-user route, accepted-request, level-up and
     * sign-up-code rows.
     */
    private static class ViewHolderGeneral extends RecyclerView.ViewHolder {
        private final ImageView imagenUsuarioNotificaciones;
        private final TextView nombreUsuarioNotificacion, descripcionNotificacion, fechaNotificacion;

        public ViewHolderGeneral(View itemView) {
            super(itemView);
            imagenUsuarioNotificaciones = itemView.findViewById(R.id.itemNotificacionPerfilUsersProfileImage);
            nombreUsuarioNotificacion = itemView.findViewById(R.id.itemNotificacionPerfilUsersName);
            descripcionNotificacion = itemView.findViewById(R.id.itemNotificacionPerfilDescripcion);
            fechaNotificacion = itemView.findViewById(R.id.itemNotificacionPerfilFecha);
        }
    }

    /**
     * Holder for grouped route rows: two overlapping avatars plus a third image used when both
     * actors share a picture.
     */
    private static class ViewHolderGeneralGrupo extends RecyclerView.ViewHolder {
        private final ImageView imagenUsuarioNotificacionesBack, imagenUsuarioNotificacionesFront, imagenUsuarioUnico;
        private final TextView nombreUsuarioNotificacion, descripcionNotificacion, fechaNotificacion;

        public ViewHolderGeneralGrupo(View itemView) {
            super(itemView);
            // Image 1 is the back avatar and image 2 the front one, matching the order used when
            // binding.
            imagenUsuarioNotificacionesBack = itemView.findViewById(R.id.itemNotificacionUserImage1);
            imagenUsuarioNotificacionesFront = itemView.findViewById(R.id.itemNotificacionUserImage2);
            // The single-avatar image, shown only when the last two profile pictures are equal.
            imagenUsuarioUnico = itemView.findViewById(R.id.itemNotificacionUserImage3);
            nombreUsuarioNotificacion = itemView.findViewById(R.id.itemNotificacionPerfilUsersName);
            descripcionNotificacion = itemView.findViewById(R.id.itemNotificacionPerfilDescripcion);
            fechaNotificacion = itemView.findViewById(R.id.itemNotificacionPerfilFecha);
        }
    }

    /**
     * Holder for pending follow requests; the left button accepts and the right one deletes, as
     * set in onBindViewHolder.
     */
    private static class ViewHolderFollow extends RecyclerView.ViewHolder {
        private final ImageView imagenUsuarioNotificaciones;
        private final TextView nombreUsuarioNotificacion, descripcionNotificacion, fechaNotificacion;
        private final Button buttonLeft, buttonRight;

        private ViewHolderFollow(View itemView) {
            super(itemView);
            imagenUsuarioNotificaciones = itemView.findViewById(R.id.itemNotificacionPerfilUsersProfileImage);
            nombreUsuarioNotificacion = itemView.findViewById(R.id.itemNotificacionPerfilUsersName);
            descripcionNotificacion = itemView.findViewById(R.id.itemNotificacionPerfilDescripcion);
            fechaNotificacion = itemView.findViewById(R.id.itemNotificacionPerfilFecha);
            // Their labels are set on each bind, not taken from the layout.
            buttonLeft = itemView.findViewById(R.id.buttonLeft);
            buttonRight = itemView.findViewById(R.id.buttonRight);
        }
    }

    /**
     * Holder for grouped follow rows; unlike the grouped route holder it has no single-avatar
     * image.
     */
    private static class ViewHolderFollowGrupo extends RecyclerView.ViewHolder {
        private final ImageView imagenUsuarioNotificacionesBack, imagenUsuarioNotificacionesFront;
        private final TextView nombreUsuarioNotificacion, descripcionNotificacion, fechaNotificacion;

        public ViewHolderFollowGrupo(View itemView) {
            super(itemView);
            imagenUsuarioNotificacionesBack = itemView.findViewById(R.id.itemNotificacionUserImage1);
            imagenUsuarioNotificacionesFront = itemView.findViewById(R.id.itemNotificacionUserImage2);
            nombreUsuarioNotificacion = itemView.findViewById(R.id.itemNotificacionPerfilUsersName);
            descripcionNotificacion = itemView.findViewById(R.id.itemNotificacionPerfilDescripcion);
            fechaNotificacion = itemView.findViewById(R.id.itemNotificacionPerfilFecha);
        }
    }

    /**
     * Holder for accepted follows, including requests accepted in place by the Accept button.
     */
    private static class ViewHolderFollowAceptado extends RecyclerView.ViewHolder {
        private final ImageView imagenUsuarioNotificaciones;
        private final TextView nombreUsuarioNotificacion, descripcionNotificacion, fechaNotificacion;

        private ViewHolderFollowAceptado(View itemView) {
            super(itemView);
            imagenUsuarioNotificaciones = itemView.findViewById(R.id.itemNotificacionPerfilUsersProfileImage);
            nombreUsuarioNotificacion = itemView.findViewById(R.id.itemNotificacionPerfilUsersName);
            descripcionNotificacion = itemView.findViewById(R.id.itemNotificacionPerfilDescripcion);
            fechaNotificacion = itemView.findViewById(R.id.itemNotificacionPerfilFecha);
        }
    }

    /**
     * True for any position at or past the list size: with 50 entries, position 50 is the footer
     * slot.
     */
    private boolean isPositionFooter( int position ) {
        return position > listNotifications.size() - 1;
    }

    /**
     * Set from outside once the last page has loaded; it removes the footer slot and hides the
     * spinner if the footer is still bound.
     */
    private Boolean lastLoadPagination = false;

    /**
     * No notify call is made here, so the footer appears or disappears only on the next layout
     * pass or notify.
     */
    public void lastLoadPagination( Boolean b ) { this.lastLoadPagination = b; }

    /**
     * The footer slot is added only when the list holds at least this many entries.
     */
    private final Integer LIMIT = 50;

    /**
     * Lists under LIMIT never get a footer. With 30 entries the count is 30; with 50 entries and
     * more pages it is 51, the extra slot being the footer; with 50 entries on the last page it is
     * 50.
     */
    @Override
    public int getItemCount() {
        // The footer is left off when a single page fills less than LIMIT.
        if ( listNotifications.size() < LIMIT ) return listNotifications.size();
        else {
            // After the last page the count equals the list size, so no footer slot is requested.
            if( lastLoadPagination ) return listNotifications.size();
            else return listNotifications.size() + 1;
        }
    }

    /**
     * One timestamp for all rows and buttons: any accepted tap blocks every tap in the whole list
     * for delayClick ms, not just repeat taps on the same row.
     */
    private long mLastClickTime = 0;
    /**
     * In milliseconds, compared with SystemClock.elapsedRealtime(), which keeps counting during
     * deep sleep and does not jump when the wall clock is changed.
     */
    private final Integer delayClick = 1000;

    /**
     * Builds a JSON body with the request id and the accept flag and posts it in the background.
     * Callers have already updated the list, so the only feedback on failure is a toast.
     */
    private void setFollow(String idFollowRequest, Boolean accept) {
        try {
            // put can throw JSONException; it is caught below and the request is then not sent.
            JSONObject params = new JSONObject();
            params.put("idFollowRequest", idFollowRequest);
            params.put("accept", accept);

            // The response handler parses the raw body as JSON and checks its "rc" field; network
            // or HTTP errors go to the error lambda and show the same toast.
            VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.routes-app.example/v19/users/acceptRejectFollowRequest.php", params,
                    response -> {
                        try {
                            // Decodes the response bytes with the platform default charset before
                            // parsing.
                            JSONObject obj = new JSONObject(new String(response.data));
                            // Only rc 500 is reported; any other code, including one signalling a
                            // rejected action, passes silently.
                            if ( obj.getInt("rc") == 500 ) Toast.makeText( ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT ).show();
                        } catch ( JSONException e ) { e.printStackTrace(); }
                    }, error -> Toast.makeText( ctx,ctx.getString(R.string.server_error), Toast.LENGTH_SHORT ).show() );
            // Hands the request to the queue from ApiRequestQueue.getInstance; Volley runs it off
            // the main thread and posts the callbacks back to it.
            ApiRequestQueue.getInstance( ctx ).addToRequestQueue( multipartRequest );
        } catch ( JSONException e ) { e.printStackTrace(); }
    }
}
