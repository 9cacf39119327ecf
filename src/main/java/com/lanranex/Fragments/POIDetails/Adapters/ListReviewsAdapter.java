/*
 * Binds a list of reviews to a RecyclerView, where a null entry is drawn as a progress-bar footer
 * and every other entry as a review row. Each row shows the reviewer's name, picture, rating, text
 * and date. Tapping the name or picture opens the reviewer's profile, or, for a guest with id 0,
 * the InitialActivity with a prompt title. Rows by other users get a drop-down menu whose report
 * item opens a reason dialog and then POSTs the report to a POI or route endpoint chosen by the
 * type given at construction. One click timestamp is shared by all rows to drop taps made within a
 * second of the last accepted one.
 */
package com.lanranex.Fragments.POIDetails.Adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lanranex.Activities.Initial.Activities.InitialActivity;
import com.lanranex.Activities.POIDetails.Activities.PoiDetailsActivity;
import com.lanranex.Activities.Profile.Activities.ProfileOtherActivity;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.Fragments.POIDetails.Models.Review;
import com.lanranex.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ListReviewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list is stored by reference; setListReviews replaces it.
     */
    private ArrayList<Review> listReviews;
    /**
     * Reread from preferences on every bind; 0 means no signed-in user.
     */
    private Integer idUserApp;
    /**
     * May be null; then fade transitions are applied only when ctx is a PoiDetailsActivity.
     */
    private final Fragment parentFragment;

    // Report review reason
    private Integer selectedReportReason = 0;

    private final Context ctx;
    /**
     * Compared with Constants.REVIEW_TYPE_POI and REVIEW_TYPE_ROUTE to pick the report endpoint
     * and whether the last row's divider is hidden.
     */
    private final Integer type;

    /**
     * Shared by every row's listeners, so a tap on any row within delayClick ms of the last
     * accepted tap on any row is ignored.
     */
    private long mLastClickTime = 0;
    /**
     * Debounce window in milliseconds for the SystemClock.elapsedRealtime comparisons.
     */
    private final Integer delayClick = 1000;

    /**
     * Holds the views of one review row, looked up once when the row is inflated.
     */
    public static class ViewHolderItem extends RecyclerView.ViewHolder {
        private final TextView nombreUsuarioReviews;
        private final TextView textViewFirstReview;
        private final TextView textViewReview;
        private final CircleImageView imagenUsuarioReview;
        private final TextView textViewFechaReview;
        private final RatingBar RatingBarReview;
        private final ImageView imageViewDropMenu;
        private final LinearLayout linearLayoutUserInfo;
        private final View layoutDividerReview;

        public ViewHolderItem(View itemView) {
            super(itemView);

            linearLayoutUserInfo = itemView.findViewById(R.id.linearLayoutUserInfo);
            imagenUsuarioReview = itemView.findViewById(R.id.imageUsuarioResena);
            nombreUsuarioReviews = itemView.findViewById(R.id.nameUsuarioResena);
            textViewFechaReview = itemView.findViewById(R.id.fechaResena);
            RatingBarReview = itemView.findViewById(R.id.ratingBarValoracionTotal);
            imageViewDropMenu = itemView.findViewById(R.id.dropMenuResena);
            textViewReview = itemView.findViewById(R.id.resena);
            textViewFirstReview = itemView.findViewById(R.id.textViewFirstReview);
            layoutDividerReview = itemView.findViewById(R.id.layoutDividerReview);
        }
    }

    /**
     * Holder for the footer row; it has nothing to bind.
     */
    public static class ViewHolderItemLoad extends RecyclerView.ViewHolder {

        public ViewHolderItemLoad(View itemView) {
            super(itemView);
        }
    }

    // Constructor of the class Adapter
    public ListReviewsAdapter(Context ctx, ArrayList<Review> listReviews, Fragment parentFragment, Integer type) {
        this.ctx = ctx;
        this.listReviews = listReviews;
        this.parentFragment = parentFragment;
        this.type = type;
    }

    // .xml files inflater
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Stays null for a view type other than 0 or 1; getItemViewType returns only those two.
        RecyclerView.ViewHolder holder = null;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case 0: // Footer item
                View footerRowView = inflater.inflate(R.layout.footer_view_progress_bar, parent, false);
                holder = new ViewHolderItemLoad(footerRowView);
                break;
            case 1: // Normal item
                View itemRowView = inflater.inflate(R.layout.item_poi_details_review, parent, false);
                holder = new ViewHolderItem(itemRowView);
                break;
        }

        return holder;
    }

    /**
     * Binds a review row and skips a null footer entry. Every listener is reattached on each bind,
     * replacing the one set for the row's earlier review. For route reviews the divider under the
     * final entry is hidden: with 5 entries, the row at position 4 has none, while POI rows always
     * keep theirs.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Parsing the correct info
        if (listReviews.get(holder.getAbsoluteAdapterPosition()) != null) {
            // Reread on each bind, so signing in or out since the last bind changes which rows
            // show the menu.
            idUserApp = ctx.getSharedPreferences("UserInfo", 0).getInt("idUser", 0);

            // First review text
            if (listReviews.get(holder.getAbsoluteAdapterPosition()).getFirstReview()) {
                ((ViewHolderItem) holder).textViewFirstReview.setVisibility(View.VISIBLE);
            } else {
                ((ViewHolderItem) holder).textViewFirstReview.setVisibility(View.GONE);
            }

            ((ViewHolderItem) holder).nombreUsuarioReviews.setText(listReviews.get(holder.getAbsoluteAdapterPosition()).getNombreUsuarioReview());


            // Loads the reviewer's picture with all disk caching enabled; a failed load shows
            // default_image.
            Glide.with(ctx)
                    .load(listReviews.get(holder.getAbsoluteAdapterPosition()).getImageUsuarioReview())
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                    .error(R.drawable.default_image)
                    .into(((ViewHolderItem) holder).imagenUsuarioReview);

            ((ViewHolderItem) holder).RatingBarReview.setRating(listReviews.get(holder.getAbsoluteAdapterPosition()).getRatingUsuarioReview());

            // An empty text hides the review body view; the text is still set below.
            if (listReviews.get(holder.getAbsoluteAdapterPosition()).getTextReview().equals("")) {
                ((ViewHolderItem) holder).textViewReview.setVisibility(View.GONE);
            } else {
                ((ViewHolderItem) holder).textViewReview.setVisibility(View.VISIBLE);
            }

            ((ViewHolderItem) holder).textViewReview.setText(listReviews.get(holder.getAbsoluteAdapterPosition()).getTextReview());

            ((ViewHolderItem) holder).textViewFechaReview.setText(listReviews.get(holder.getAbsoluteAdapterPosition()).getFechaReview());


            ((ViewHolderItem) holder).nombreUsuarioReviews.setOnClickListener(v -> {
                // Prevent multiples clicks
                if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                    // Tap within delayClick of the last accepted tap: ignored, and the timestamp
                    // is not moved.
                    return;
                }
                // The timestamp is set before the guest check, so both branches are debounced.
                mLastClickTime = SystemClock.elapsedRealtime();

                // Sign-in state is checked at tap time, not at bind time.
                SharedPreferences settings = ctx.getSharedPreferences("UserInfo", 0);
                if (settings.getInt("idUser", 0) == 0) {
                    Intent intent = new Intent(ctx, InitialActivity.class);
                    intent.putExtra("title", ctx.getString(R.string.initial_title_other_user_click));
                    ctx.startActivity(intent);
                    // Add fade in and fade out to the transition
                    if (parentFragment != null) {
                        // The fade is applied to the activity that started the intent; with no
                        // fragment and a ctx of another type, the default transition is used.
                        parentFragment.requireActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    } else if (ctx instanceof PoiDetailsActivity) {
                        ((PoiDetailsActivity) ctx).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"guest open user from review"}, "select_action");
                } else {
                    // Go to user profile
                    Intent profileIntent = new Intent(ctx, ProfileOtherActivity.class);
                    // The position is read at tap time, so the profile opened is the one for the
                    // review bound to this row now.
                    profileIntent.putExtra("idUserProfile", listReviews.get(holder.getAbsoluteAdapterPosition()).getIdUser());
                    profileIntent.putExtra("name", listReviews.get(holder.getAbsoluteAdapterPosition()).getNombreUsuarioReview());
                    profileIntent.putExtra("image", listReviews.get(holder.getAbsoluteAdapterPosition()).getImageUsuarioReview());

                    // NEW_TASK lets ctx start the activity even when ctx is not an Activity
                    // context.
                    profileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(profileIntent);

                    Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"other profile"}, "open",
                            listReviews.get(holder.getAbsoluteAdapterPosition()).getIdUser(), Constants.ANALYTICS_TYPE_PROFILE);
                }
            });

            // Open user profile from user image
            ((ViewHolderItem) holder).imagenUsuarioReview.setOnClickListener(v -> {
                // Prevent multiples clicks
                if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                    return;
                }
                // Same debounce and guest flow as the name tap above.
                mLastClickTime = SystemClock.elapsedRealtime();

                SharedPreferences settings = ctx.getSharedPreferences("UserInfo", 0);
                if (settings.getInt("idUser", 0) == 0) {
                    Intent intent = new Intent(ctx, InitialActivity.class);
                    intent.putExtra("title", ctx.getString(R.string.initial_title_other_user_click));
                    ctx.startActivity(intent);
                    // Add fade in and fade out to the transition
                    if (parentFragment != null) {
                        parentFragment.requireActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    } else if (ctx instanceof PoiDetailsActivity) {
                        ((PoiDetailsActivity) ctx).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"guest open user from review"}, "select_action");
                } else {
                    // Go to user profile
                    Intent profileIntent = new Intent(ctx, ProfileOtherActivity.class);
                    profileIntent.putExtra("idUserProfile", listReviews.get(holder.getAbsoluteAdapterPosition()).getIdUser());
                    profileIntent.putExtra("name", listReviews.get(holder.getAbsoluteAdapterPosition()).getNombreUsuarioReview());
                    profileIntent.putExtra("image", listReviews.get(holder.getAbsoluteAdapterPosition()).getImageUsuarioReview());

                    profileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(profileIntent);

                    Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"other profile"}, "open",
                            listReviews.get(holder.getAbsoluteAdapterPosition()).getIdUser(), Constants.ANALYTICS_TYPE_PROFILE);
                }
            });

            // Check if this review is from the logged in user or not to show or hide the drop-down menu
            if (idUserApp.toString().equals(listReviews.get(holder.getAbsoluteAdapterPosition()).getIdUser())) {
                ((ViewHolderItem) holder).imageViewDropMenu.setVisibility(View.GONE);
            } else {
                ((ViewHolderItem) holder).imageViewDropMenu.setVisibility(View.VISIBLE);
                ((ViewHolderItem) holder).imageViewDropMenu.setOnClickListener(v -> {
                    // Prevent multiples clicks
                    if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                        return;
                    }
                    // Menu taps move the same shared timestamp as the profile taps.
                    mLastClickTime = SystemClock.elapsedRealtime();

                    // The popup is built fresh on each tap and anchored to this row's drop-down
                    // icon.
                    PopupMenu popup = new PopupMenu(ctx, ((ViewHolderItem) holder).imageViewDropMenu);
                    popup.inflate(R.menu.menu_review);
                    popup.setOnMenuItemClickListener(item -> {
                        // Only the report item is handled; any other item returns false.
                        if (item.getItemId() == R.id.reportReview) {
                            SharedPreferences settings = ctx.getSharedPreferences("UserInfo", 0);
                            // A guest is sent to the InitialActivity with a report-specific title
                            // and no dialog is shown.
                            if (settings.getInt("idUser", 0) == 0) {
                                Intent intent = new Intent(ctx, InitialActivity.class);
                                intent.putExtra("title", ctx.getString(R.string.initial_title_report_review_click));
                                ctx.startActivity(intent);
                                // Add fade in and fade out to the transition
                                if (parentFragment != null) {
                                    parentFragment.requireActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                } else if (ctx instanceof PoiDetailsActivity) {
                                    ((PoiDetailsActivity) ctx).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                }
                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"guest report review"}, "select_action");
                            } else {
                                // The chosen index follows this array, 0 for spam and 1 for
                                // inappropriate, and that index is what the server receives.
                                String[] items = new String[]{ctx.getString(R.string.spam), ctx.getString(R.string.inappropriate)};
                                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                                builder.setTitle(ctx.getString(R.string.report_for));
                                // selectedReportReason is a field, so the dialog opens with the
                                // reason last picked in any row, and each pick updates it at once.
                                builder.setSingleChoiceItems(items, selectedReportReason, (dialog, which) -> selectedReportReason = which);
                                // Only OK sends the report; the review id is read from the
                                // holder's position at that moment.
                                builder.setPositiveButton(ctx.getString(R.string.ok), (dialog, id) -> {
                                    // User clicked OK, so start report service
                                    setRatingReported(listReviews.get(holder.getAbsoluteAdapterPosition()).getIdReview(), selectedReportReason);
                                    // Close dialog
                                    dialog.dismiss();
                                });
                                // A reason picked before cancelling stays in the field for the
                                // next dialog.
                                builder.setNegativeButton(ctx.getString(R.string.cancel), (dialog, id) -> dialog.dismiss());
                                builder.show();
                            }

                            // True marks the click as consumed.
                            return true;
                        } else {
                            return false;
                        }
                    });

                    popup.show();
                });
            }

            // Hide the layout divider after the last review of a route
            if(type == Constants.REVIEW_TYPE_ROUTE && listReviews.size() == holder.getAbsoluteAdapterPosition() + 1) {
                ((ViewHolderItem) holder).layoutDividerReview.setVisibility(View.GONE);
            }
            else {
                ((ViewHolderItem) holder).layoutDividerReview.setVisibility(View.VISIBLE);
            }
        }
    }

    // The selection of the inflater is defined according to the type of view
    @Override
    public int getItemViewType(int position) {
        // A null item stands for the progress bar footer
        if (listReviews.get(position) == null) {
            // 0 selects the footer layout in onCreateViewHolder; any non-null review gives 1.
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Swaps the backing list reference; this method calls no notify method.
     */
    public void setListReviews(ArrayList<Review> listReviews) {
        this.listReviews = listReviews;
    }

    @Override
    public int getItemCount() {
        // The count includes any null footer entry.
        return listReviews.size();
    }

    /********** REPORT REVIEW **********/
    public void setRatingReported(String idRating, Integer reason) {
        try {
            // Only the POI and route types choose an endpoint; any other type leaves the URL
            // empty.
            String url = "";
            switch (type) {
                case Constants.REVIEW_TYPE_POI: // POI
                    url = "https://api.app-host.example/v19/places/setPoiRatingReported.php";
                    break;
                case Constants.REVIEW_TYPE_ROUTE: // Route
                    url = "https://api.app-host.example/v19/routes/setRouteRatingReported.php";
                    break;
            }

            JSONObject jsonParams = new JSONObject();
            // The body holds the review id and the reason index picked in the dialog.
            jsonParams.put("idRating", idRating);
            jsonParams.put("reason", reason);

            VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, url, jsonParams,
                    response -> {
                        try {
                            // Reply codes: 100 shows the reported toast and logs an event, 101
                            // shows the reporting-error toast, 500 the server error; any other
                            // code shows nothing.
                            JSONObject obj = new JSONObject(new String(response.data));
                            switch (obj.getInt("rc")) {
                                case 100:
                                    Toast.makeText(ctx, ctx.getString(R.string.review_reported), Toast.LENGTH_SHORT).show();
                                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"report review poi"}, "select_action");
                                    break;
                                case 101:
                                    Toast.makeText(ctx, ctx.getString(R.string.error_reporting_review), Toast.LENGTH_SHORT).show();
                                    break;
                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        } catch (JSONException e) {
                            // Replies that are not valid JSON with an int "rc" are only logged.
                            e.printStackTrace();
                        }

                    }, error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show()) {
            };
            // The response arrives after the dialog has closed, so feedback comes only through
            // toasts.
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(multipartRequest);

        } catch (JSONException e) {
            // Thrown only while building the body; no request is queued then.
            e.printStackTrace();
        }
    }
}
