/*
 * RecyclerView adapter that shows a paged list of activity cards and, while more pages may come, a
 * footer row holding a loading indicator. getItemCount adds one position past the data when the
 * list holds at least LIMIT entries and lastLoadPagination is false, and getItemViewType maps that
 * extra position to type 0, which onCreateViewHolder inflates as the footer. onBindViewHolder
 * fills each card from the Activity at the holder's adapter position (image, rating, discount and
 * free-price formatting) and attaches a click handler that opens the product URL and logs an
 * analytics event. Neither setListActivities nor lastLoadPagination calls a notify method, so the
 * caller must refresh the RecyclerView after either.
 */
package com.lanranex.Fragments.Activities.Adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.Fragments.Activities.Models.Activity;
import com.lanranex.R;

import java.util.ArrayList;

public class ActivitiesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Stored by reference as given; every bind and click reads entries from it again by adapter
     * position.
     */
    private ArrayList<Activity> listActivities;
    private Context ctx;
    /**
     * When true, getItemCount drops the footer row; for lists shorter than LIMIT the count ignores
     * it.
     */
    private boolean lastLoadPagination = false;
    /**
     * Page size threshold: a list with fewer than 20 entries never gets a footer, so it is treated
     * as complete.
     */
    private static final int LIMIT = 20;
    /**
     * elapsedRealtime of the last accepted click, shared by all rows, so a tap on any card within
     * delayClick ms of the previous one is ignored.
     */
    private long mLastClickTime = 0;
    // The minimum amount of time between two clicks in miliseconds
    private final Integer delayClick = 1000;

    public ActivitiesAdapter(Context ctx, ArrayList<Activity> listActivities) {
        this.listActivities = listActivities;
        this.ctx = ctx;
    }

    /**
     * Only swaps the reference; the caller must notify the adapter for rows to redraw.
     */
    public void setListActivities(ArrayList<Activity> listActivities) {
        this.listActivities = listActivities;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder;
        View view;

        // Type 0 comes from getItemViewType for the footer position; any other type is an activity
        // card.
        if (viewType == 0) {
            view = layoutInflater.inflate(R.layout.footer_view_progress_bar, parent, false);
            viewHolder = new ViewHolderItemProgress(view);
        } else {
            view = layoutInflater.inflate(R.layout.item_activity, parent, false);
            viewHolder = new ViewHolderItem(view);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The footer's panel visibility follows the pagination flag at bind time.
        if (holder instanceof ViewHolderItemProgress) {
            // Si estamos en la última carga del paginado, ocultamos el progreso
            if (lastLoadPagination) {
                ((ViewHolderItemProgress) holder).layoutFooterProgress.setVisibility(View.GONE);
            } else {
                ((ViewHolderItemProgress) holder).layoutFooterProgress.setVisibility(View.VISIBLE);
            }
        } else {

            // Each lookup reads getAbsoluteAdapterPosition rather than the position argument.
            // Glide cross-fades the image in, caches it on disk with DiskCacheStrategy.ALL and
            // shows default_image if loading fails.
            Glide.with(ctx)
                    .load(listActivities.get(holder.getAbsoluteAdapterPosition()).getImage())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                    .error(R.drawable.default_image)
                    .into(((ViewHolderItem) holder).imageViewActivity);

            (((ViewHolderItem) holder).textViewNameActivity).setText(listActivities.get(holder.getAbsoluteAdapterPosition()).getTitle());
            (((ViewHolderItem) holder).textViewLocation).setText(listActivities.get(holder.getAbsoluteAdapterPosition()).getLocation());

            // Si hay opiniones seteamos el total de opiniones y el ratingbar
            if (listActivities.get(holder.getAbsoluteAdapterPosition()).getTotalReviews() > 0) {

                (((ViewHolderItem) holder).ratingBarRating).setRating(listActivities.get(holder.getAbsoluteAdapterPosition()).getAverageRating());
                (((ViewHolderItem) holder).textViewTotalRatings).setText(ctx.getString(R.string.parenthesis, Tools.formatDotNumber(String.valueOf(listActivities.get(holder.getAbsoluteAdapterPosition()).getTotalReviews()))));

                (((ViewHolderItem) holder).ratingBarRating).setVisibility(View.VISIBLE);
                (((ViewHolderItem) holder).textViewTotalRatings).setVisibility(View.VISIBLE);

            } else {

                (((ViewHolderItem) holder).ratingBarRating).setVisibility(View.GONE);
                (((ViewHolderItem) holder).textViewTotalRatings).setVisibility(View.GONE);

            }

            // Si la actividad tiene descuento
            if (listActivities.get(holder.getAbsoluteAdapterPosition()).isHasDiscount()) {

                (((ViewHolderItem) holder).layoutPriceWithoutDiscount).setVisibility(View.VISIBLE);
                (((ViewHolderItem) holder).textViewPrice).setTextColor(ctx.getColor(R.color.colorPrimary));
                (((ViewHolderItem) holder).textViewFrom).setTextColor(ctx.getColor(R.color.colorPrimary));
                (((ViewHolderItem) holder).textViewMoney).setTextColor(ctx.getColor(R.color.colorPrimary));
                (((ViewHolderItem) holder).textViewPriceOld).setPaintFlags((((ViewHolderItem) holder).textViewPriceOld).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                // The old price is formatted through its string form split on a literal dot, so
                // that form must contain a dot: 25.0 gives ["25","0"] and shows "25", while 25.5
                // shows "25.5".
                String[] numberSplOrigin = String.valueOf(listActivities.get(holder.getAbsoluteAdapterPosition()).getPrice()).split("\\.");
                if (numberSplOrigin[1].equals("0")) {
                    (((ViewHolderItem) holder).textViewPriceOld).setText(numberSplOrigin[0]);
                } else {
                    (((ViewHolderItem) holder).textViewPriceOld).setText(String.valueOf(listActivities.get(holder.getAbsoluteAdapterPosition()).getPrice()));
                }

            } else {

                (((ViewHolderItem) holder).textViewPrice).setTextColor(ctx.getColor(R.color.black));
                (((ViewHolderItem) holder).textViewFrom).setTextColor(ctx.getColor(R.color.black));
                (((ViewHolderItem) holder).textViewMoney).setTextColor(ctx.getColor(R.color.black));
                (((ViewHolderItem) holder).layoutPriceWithoutDiscount).setVisibility(View.GONE);
            }

            // The sell-out badge takes room in the card, so the title is cut to 2 lines instead of
            // 3; both branches set the line count and visibility because views are recycled.
            if (listActivities.get(holder.getAbsoluteAdapterPosition()).isLikelySellOut()) {
                (((ViewHolderItem) holder).layoutLikelySellOut).setVisibility(View.VISIBLE);
                (((ViewHolderItem) holder).textViewNameActivity).setMaxLines(2);
            } else {
                (((ViewHolderItem) holder).textViewNameActivity).setMaxLines(3);
                (((ViewHolderItem) holder).layoutLikelySellOut).setVisibility(View.GONE);
            }

            // The discounted price is the one always displayed. This block runs after the discount
            // block, so for a free activity its primary colour overrides the black set when there
            // is no discount.
            String[] numberSpl = String.valueOf(listActivities.get(holder.getAbsoluteAdapterPosition()).getPriceDiscount()).split("\\.");
            // A price of 0.0 splits into ["0","0"] and shows the "free" text with the currency and
            // "from" labels hidden; the else branch shows them again for recycled views.
            if (numberSpl[0].equals("0") && numberSpl[1].equals("0")) {
                (((ViewHolderItem) holder).textViewPrice).setText(ctx.getString(R.string.free));
                (((ViewHolderItem) holder).textViewPrice).setTextColor(ctx.getColor(R.color.colorPrimary));
                (((ViewHolderItem) holder).textViewMoney).setVisibility(View.GONE);
                (((ViewHolderItem) holder).textViewFrom).setVisibility(View.GONE);
            } else {
                (((ViewHolderItem) holder).textViewMoney).setVisibility(View.VISIBLE);
                (((ViewHolderItem) holder).textViewFrom).setVisibility(View.VISIBLE);
                // Same trailing-zero rule as the old price: 12.0 shows "12", 12.5 shows "12.5".
                if (numberSpl[1].equals("0")) {
                    (((ViewHolderItem) holder).textViewPrice).setText(numberSpl[0]);
                } else {
                    (((ViewHolderItem) holder).textViewPrice).setText(String.valueOf(listActivities.get(holder.getAbsoluteAdapterPosition()).getPriceDiscount()));
                }
            }

            ((ViewHolderItem) holder).itemView.setOnClickListener(v -> {
                // The row may have been removed between bind and click; without this guard the
                // list would be read at index -1.
                if (holder.getAbsoluteAdapterPosition() == RecyclerView.NO_POSITION) return;
                // Preventing multiple clicks, using threshold of 1 second
                if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                    return;
                }
                // The timestamp is updated before the URL check, so a click on an invalid URL also
                // starts the 1-second window; the analytics event below is logged whether or not
                // the URL was valid.
                mLastClickTime = SystemClock.elapsedRealtime();

                // Si la url de producto es válida
                if (URLUtil.isValidUrl(listActivities.get(holder.getAbsoluteAdapterPosition()).getProductUrl())) {
                    // NEW_TASK is needed because startActivity is called on ctx, which need not be
                    // an Activity context; the package is set to null so the system resolves any
                    // app that handles the URL.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(listActivities.get(holder.getAbsoluteAdapterPosition()).getProductUrl()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setPackage(null);
                    this.ctx.startActivity(intent);
                } else {
                    // En caso de que el enlace no sea válido, mensaje emergente
                    Toast.makeText(this.ctx, ctx.getString(R.string.url_not_valid), Toast.LENGTH_SHORT).show();
                }

                //Realizamos tracking en firebase de que se ha hecho click sobre una actividad
                Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"activity"}, "open", listActivities.get(holder.getAbsoluteAdapterPosition()).getProductCode(), Constants.ANALYTICS_TYPE_ACTIVITY);

            });

        }
    }

    /**
     * Positions at or past the list size are the footer (type 0); all others are cards (type 1).
     */
    @Override
    public int getItemViewType(int position) {
        if (isPositionFooter(position)) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Examples: 15 entries gives 15 rows; 20 entries with more pages expected gives 21, position
     * 20 being the footer; 20 entries on the last load gives 20.
     */
    @Override
    public int getItemCount() {
        // Si el tamaño de la lista es menor que el que tenemos como límite que estamos utilizando no tiene sentido activar el bool de si estamos en la última carga del paginado
        if (listActivities.size() < LIMIT) {
            return listActivities.size();
        } else {
            if (lastLoadPagination) {
                return listActivities.size();
            } else {
                return listActivities.size() + 1;
            }

        }

    }

    /**
     * Sets the flag read by getItemCount and the footer binding; nothing is refreshed here.
     */
    public void lastLoadPagination(Boolean isLastLoad) {
        this.lastLoadPagination = isLastLoad;
    }

    /**
     * Equivalent to position >= size, so only the extra position added by getItemCount qualifies.
     */
    private boolean isPositionFooter(int position) {
        return position > listActivities.size() - 1;
    }

    /**
     * Holds the card's child views, looked up once when the layout is inflated so that each bind
     * only sets data.
     */
    public static class ViewHolderItem extends RecyclerView.ViewHolder {

        private final ImageView imageViewActivity;
        private final TextView textViewNameActivity;
        private final RatingBar ratingBarRating;
        private final TextView textViewTotalRatings;
        private final TextView textViewLocation;
        private final TextView textViewPrice;
        private final LinearLayout layoutLikelySellOut;
        private final LinearLayout layoutRecommendation;
        private final TextView textViewRecommended;
        private final LinearLayout layoutPriceWithoutDiscount;
        private final TextView textViewPriceOld;
        private final ConstraintLayout layoutInformation;
        private final TextView textViewFrom;
        private final TextView textViewMoney;
        /**
         * The same root view passed to super; onBindViewHolder sets the click listener through
         * this field.
         */
        private final View itemView;

        public ViewHolderItem(View view) {
            super(view);
            // Find all View's
            imageViewActivity = view.findViewById(R.id.imageViewActivity);
            textViewNameActivity = view.findViewById(R.id.textViewNameActivity);
            ratingBarRating = view.findViewById(R.id.ratingBarRating);
            textViewTotalRatings = view.findViewById(R.id.textViewTotalRatings);
            textViewLocation = view.findViewById(R.id.textViewLocation);
            textViewPrice = view.findViewById(R.id.textViewPrice);
            layoutLikelySellOut = view.findViewById(R.id.layoutLikelySellOut);
            layoutRecommendation = view.findViewById(R.id.layoutRecommendation);
            textViewRecommended = view.findViewById(R.id.textViewRecommended);
            layoutPriceWithoutDiscount = view.findViewById(R.id.layoutPriceWithoutDiscount);
            textViewPriceOld = view.findViewById(R.id.textViewPriceOld);
            layoutInformation = view.findViewById(R.id.layoutInformation);
            textViewFrom = view.findViewById(R.id.textViewFrom);
            textViewMoney = view.findViewById(R.id.textViewMoney);

            itemView = view;
        }
    }

    /**
     * Holder for the footer row; layoutFooterProgress is the loadingPanel container whose
     * visibility onBindViewHolder toggles.
     */
    public static class ViewHolderItemProgress extends RecyclerView.ViewHolder {
        final LinearLayout layoutFooterProgress;

        public ViewHolderItemProgress(View view) {
            super(view);
            // Find all View's
            layoutFooterProgress = view.findViewById(R.id.loadingPanel);

        }
    }

}
