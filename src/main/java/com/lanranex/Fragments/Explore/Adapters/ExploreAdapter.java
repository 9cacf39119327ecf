/*
 * Builds the explore feed as rows of three kinds chosen by getItemViewType: a loading footer, a
 * "big" row with an image ViewPager and three indicator dots, and a "general" row with a title, an
 * icon and a horizontal nested list driven by SubItemExploreAdapter. getItemCount adds one footer
 * slot once the list holds at least LIMIT groups, unless the caller has set lastLoadPagination.
 * The caller replaces the data with setListItemsExplore. General rows take their background, empty
 * state and "view more" target from the group's designGroup. Both row kinds call back into the
 * host fragment, which is cast to ExploreFragment.
 */
package com.lanranex.Fragments.Explore.Adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.lanranex.Activities.Explore.Activities.ActivitiesContainerActivity;
import com.lanranex.Activities.Explore.Activities.ExplorePromotedCitiesActivity;
import com.lanranex.Activities.Explore.Activities.ExploreViewMoreActivity;
import com.lanranex.Activities.Map.Activities.RankingActivity;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.Fragments.Explore.Fragments.ExploreFragment;
import com.lanranex.Fragments.Explore.Models.GroupExplore;
import com.lanranex.Fragments.Explore.Models.SubItemPois;
import com.lanranex.R;

import java.util.ArrayList;

public class ExploreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Page size threshold: a list shorter than 10 groups never gets a footer row.
     */
    int LIMIT = 10; //Limit for Pagination (number of items for load)

    private Context ctx;
    private ArrayList<GroupExplore> listGroupsExplore;

    private Fragment fragment;

    /**
     * Set by the caller once no more pages are coming; while it is true the footer slot is dropped
     * from getItemCount.
     */
    private Boolean lastLoadPagination = false; //flag for notify last Item
    /**
     * Only forwarded as extras to the view-more activity.
     */
    private Double latitude, longitude;

    public ExploreAdapter(Context ctx, ArrayList<GroupExplore> listGroupsExplore, Fragment fragment, Double latitude, Double longitude){

        this.ctx = ctx;
        this.listGroupsExplore = listGroupsExplore;
        this.fragment = fragment;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // The footer row is a progress bar with no data bound to it.
        if(viewType == Constants.EXPLORE_MAIN_DESIGN_LOADING){

            View viewProgress = inflater.inflate(R.layout.footer_view_progress_bar, parent, false);
            return new ViewHolderItemProgress(viewProgress);

        }
        else if(viewType == Constants.EXPLORE_MAIN_DESIGN_BIG){

            View itemViewBig = inflater.inflate(R.layout.group_items_explore_big, parent, false);
            return new ViewHolderItemBig(itemViewBig);
        }
        else{

            // Every view type other than loading and big is inflated with the general layout.
            View itemViewGeneral = inflater.inflate(R.layout.group_items_explore_general, parent, false);
            return new ViewHolderItemGeneral(itemViewGeneral);
        }
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        int viewType = holder.getItemViewType();
        if (viewType == Constants.EXPLORE_MAIN_DESIGN_BIG) {

            // Raw list whose elements are cast to SubItemPois when each page is built.
            ArrayList listPois = listGroupsExplore.get(holder.getAbsoluteAdapterPosition()).getListSubitems();

            // Exactly three dots exist, so on page 3 or beyond the loop below finds no match and
            // every dot shows as unselected.
            View[] viewsIndicatorDots = new View[3];

            ViewHolderItemBig viewHolderItemBig = (ViewHolderItemBig) holder;

            viewsIndicatorDots[0] = viewHolderItemBig.indicatorDot1;
            viewsIndicatorDots[1] = viewHolderItemBig.indicatorDot2;
            viewsIndicatorDots[2] = viewHolderItemBig.indicatorDot3;

            // A new PagerAdapter is set on every bind, so a recycled holder shows the images of
            // the group now at this position.
            viewHolderItemBig.viewPagerExplore.setAdapter(new PagerAdapter() {
                @Override
                public int getCount() {
                    return listPois.size();
                }

                @Override
                public Object instantiateItem(@NonNull ViewGroup container, int position) {

                    // Each page is a plain ImageView built in code; its image loads asynchronously
                    // and falls back to default_image on error.
                    ImageView imageView = new ImageView(ctx);

                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    Glide.with(ctx)
                            .load(((SubItemPois) listPois.get(position)).getImage())
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .error(R.drawable.default_image)
                            .into(imageView);

                    container.addView(imageView, 0);

                    // Every page opens the same activity with no extras, whichever page was
                    // tapped.
                    imageView.setOnClickListener(view -> {

                        Intent intent = new Intent(ctx, ExplorePromotedCitiesActivity.class);
                        ctx.startActivity(intent);

                    });

                    return imageView;
                }

                @Override
                public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                    // The page view is also the key object returned by instantiateItem, which is
                    // why isViewFromObject can compare them by identity.
                    container.removeView((ImageView) object);
                }

                @Override
                public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                    return view == object;
                }

            });

            // ADDING ONCHANGELISTENER
            viewHolderItemBig.viewPagerExplore.clearOnPageChangeListeners();
            // Listeners are cleared just before this one is added, so a recycled holder does not
            // pile up listeners from earlier binds.
            viewHolderItemBig.viewPagerExplore.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                // Passes true only when the pager is idle, so swipe-to-refresh is switched off
                // while the carousel is dragged or settling.
                @Override
                public void onPageScrollStateChanged(int state) {

                    ((ExploreFragment)fragment).disableEnableSwipeRefresh(state == ViewPager.SCROLL_STATE_IDLE);
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

                @Override
                public void onPageSelected(int position) {
                    // the dot at the selected position gets the selected drawable,
                    // the others the unselected drawable
                    for (int i = 0; i < viewsIndicatorDots.length; i++) {
                        if (i == position) {
                            viewsIndicatorDots[i].setBackground(ContextCompat.getDrawable(ctx, R.drawable.default_selected_dot_explore));
                        } else {
                            viewsIndicatorDots[i].setBackground(ContextCompat.getDrawable(ctx, R.drawable.default_unselected_dot_explore));
                        }
                    }
                }
            });


        } else if (viewType == Constants.EXPLORE_MAIN_DESIGN_GENERAL) {

            ViewHolderItemGeneral viewHolderItemGeneral = (ViewHolderItemGeneral) holder;

            // The general row reads the group at the holder's current adapter position rather than
            // the position argument.
            GroupExplore mGroupExplore = listGroupsExplore.get(holder.getAbsoluteAdapterPosition());

            viewHolderItemGeneral.textViewTitle.setText(mGroupExplore.getTitle());
            viewHolderItemGeneral.textViewSubtitle.setText(mGroupExplore.getSubtitle());

            Glide.with(ctx)
                    .load(mGroupExplore.getNameIcon())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .error(R.drawable.default_image)
                    .into(viewHolderItemGeneral.imageViewIcon);

            // designGroup is stored as a string and parsed on each use; a non-numeric value throws
            // here.
            if(Integer.parseInt(mGroupExplore.getDesignGroup()) == Constants.EXPLORE_SUBITEMS_USER){ //if design is generated by users ranking

                viewHolderItemGeneral.layoutBackgroundUsers.setVisibility(View.VISIBLE);

                // A user-ranking group with entries shows the background image, the nested list
                // and "view more".
                if(mGroupExplore.getListSubitems().size() != 0){

                    viewHolderItemGeneral.layoutBackgroundUsers.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_background_explore_users_5));
                    viewHolderItemGeneral.layoutBackgroundUsers.setBackgroundColor(ContextCompat.getColor(ctx, R.color.white));
                    viewHolderItemGeneral.recyclerViewGroup.setVisibility(View.VISIBLE);
                    viewHolderItemGeneral.layoutEmptyRanking.setVisibility(View.GONE);

                    viewHolderItemGeneral.textViewViewMore.setVisibility(View.VISIBLE);

                }else{

                    // An empty ranking clears the image, uses a grey background and shows the
                    // empty panel, whose map button switches the host fragment to the map.
                    viewHolderItemGeneral.layoutBackgroundUsers.setImageDrawable(null);
                    viewHolderItemGeneral.layoutBackgroundUsers.setBackgroundColor(ContextCompat.getColor(ctx, R.color.light_grey_ultra_max));
                    viewHolderItemGeneral.recyclerViewGroup.setVisibility(View.GONE);
                    viewHolderItemGeneral.layoutEmptyRanking.setVisibility(View.VISIBLE);

                    viewHolderItemGeneral.textViewViewMore.setVisibility(View.GONE);

                    viewHolderItemGeneral.buttonGoMap.setOnClickListener(v -> {

                        ((ExploreFragment)fragment).changeToMapFragment();

                        Tools.logFirebaseEvent(ctx,
                                new String[]{"type"},
                                new String[]{"ranking button open map"},
                                "select_action");

                    });
                }

            }else{

                // Every other design uses the background drawable and always shows the nested list
                // and "view more".
                viewHolderItemGeneral.layoutBackgroundUsers.setBackground(ContextCompat.getDrawable(ctx, R.drawable.ic_background_explore_users_5));
                viewHolderItemGeneral.recyclerViewGroup.setVisibility(View.VISIBLE);
                viewHolderItemGeneral.layoutEmptyRanking.setVisibility(View.GONE);

                viewHolderItemGeneral.textViewViewMore.setVisibility(View.VISIBLE);
            }


            // idRelated comes from infoType and stays 0 when infoType is null.
            int idRelated = 0;
            if(mGroupExplore.getInfoType() != null)
                idRelated = Integer.parseInt(mGroupExplore.getInfoType());

            // A new sub-adapter is built on each bind from this group's subitems, design, related
            // id and related image.
            SubItemExploreAdapter subItemExploreAdapter = new SubItemExploreAdapter(ctx, mGroupExplore.getListSubitems(), Integer.parseInt(mGroupExplore.getDesignGroup()), idRelated, mGroupExplore.getImageRelated());
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false);
            viewHolderItemGeneral.recyclerViewGroup.setLayoutManager(linearLayoutManager);
            viewHolderItemGeneral.recyclerViewGroup.setAdapter(subItemExploreAdapter);

            viewHolderItemGeneral.textViewViewMore.setOnClickListener(v ->{

                // Ranking and activity groups open their own screens; every other design opens the
                // generic view-more screen with the group's fields.
                switch (Integer.parseInt(mGroupExplore.getDesignGroup())){

                    case Constants.EXPLORE_SUBITEMS_USER:

                        Intent intentRanking = new Intent(ctx, RankingActivity.class);
                        // FLAG_ACTIVITY_NEW_TASK allows the start when ctx is not an Activity
                        // context.
                        intentRanking.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        ctx.startActivity(intentRanking);

                        break;
                    case Constants.EXPLORE_SUBITEMS_ACTIVITY:

                        Intent intentActivitiesMore = new Intent(ctx, ActivitiesContainerActivity.class);
                        intentActivitiesMore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        ctx.startActivity(intentActivitiesMore);

                        break;
                    default:

                        Intent intent = new Intent(ctx, ExploreViewMoreActivity.class);

                        intent.putExtra("title", mGroupExplore.getTitle());
                        intent.putExtra("itemType", mGroupExplore.getItemType());
                        intent.putExtra("infoType", mGroupExplore.getInfoType());
                        intent.putExtra("mainGroup", mGroupExplore.getMainGroup());
                        intent.putExtra("idRelated", mGroupExplore.getIdRelated());
                        intent.putExtra("subgroup", mGroupExplore.getSubGroup());
                        intent.putExtra("designGroup", mGroupExplore.getDesignGroup());
                        intent.putExtra("infoExtraType", mGroupExplore.getInfoExtraType());
                        intent.putExtra("seedRandomOrder", mGroupExplore.getSeedRandomOrder());
                        // Coordinates given to the constructor are forwarded so the view-more
                        // screen can use the same location.
                        intent.putExtra("latitude", latitude);
                        intent.putExtra("longitude", longitude);
                        intent.putExtra("listSubItems", mGroupExplore.getListSubitems());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        ctx.startActivity(intent);

                        break;
                }

                // Logged once per tap on "view more", whichever screen was opened, tagged with the
                // group id.
                Tools.logFirebaseEvent(ctx,
                        new String[]{"to"},
                        new String[]{"explore view more"},
                        "open",
                        String.valueOf(mGroupExplore.getId()),
                        Constants.ANALYTICS_TYPE_ITEM_EXPLORE);
            });

        }


    }

    @Override
    public int getItemCount() {

        // Example: 7 groups give 7 rows; 10 groups give 11 rows (footer at index 10) while
        // lastLoadPagination is false, and 10 once it is true.
        if(listGroupsExplore.size() < LIMIT){

            return listGroupsExplore.size();

        }else{

            if(lastLoadPagination){

                return listGroupsExplore.size();
            }


            return listGroupsExplore.size() + 1;
        }

    }

    @Override
    public int getItemViewType(int position) {

        if (isPositionFooter(position)) {

            return Constants.EXPLORE_MAIN_DESIGN_LOADING;
        }

        // The group's mainDesign picks the row kind; a value matching neither the big nor the
        // general constant still gets a general holder but is left unbound.
        return listGroupsExplore.get(position).getMainDesign();
    }

    private boolean isPositionFooter(int position) {

        // True only for the extra slot at index size, which exists only when getItemCount added
        // it.
        return position > listGroupsExplore.size() - 1;
    }

    /**
     * Only stores the flag; the row count changes on the next layout pass after the caller
     * notifies the adapter.
     */
    public void lastLoadPagination(Boolean lastLoadPagination) {

        this.lastLoadPagination = lastLoadPagination;
    }

    /**
     * Swaps the list reference without notifying; the caller must call a notify method for the
     * RecyclerView to redraw.
     */
    public void setListItemsExplore(ArrayList<GroupExplore> listGroupsExplore) {
        this.listGroupsExplore = listGroupsExplore;
    }

    /**
     * Holder for the pagination footer; its panel is looked up but not changed by this adapter.
     */
    public static class ViewHolderItemProgress extends RecyclerView.ViewHolder {

        final LinearLayout layoutFooterProgress;

        public ViewHolderItemProgress(View viewProgress) {
            super(viewProgress);

            layoutFooterProgress = viewProgress.findViewById(R.id.loadingPanel);

        }
    }

    /**
     * Holder for general rows, keeping the views that the user-ranking and other designs show or
     * hide.
     */
    public static class ViewHolderItemGeneral extends RecyclerView.ViewHolder {

        private final TextView textViewTitle;
        private final TextView textViewSubtitle;
        private final TextView textViewViewMore;

        private final ImageView imageViewIcon;
        private final RecyclerView recyclerViewGroup;
        private final ImageView layoutBackgroundUsers;
        private final ConstraintLayout layoutEmptyRanking;

        private final Button buttonGoMap;


        public ViewHolderItemGeneral(View itemView) {
            super(itemView);

            textViewTitle = itemView.findViewById(R.id.textViewTitle);
            textViewSubtitle = itemView.findViewById(R.id.textViewSubtitle);
            textViewViewMore = itemView.findViewById(R.id.textViewViewMore);

            imageViewIcon = itemView.findViewById(R.id.imageViewIcon);
            recyclerViewGroup = itemView.findViewById(R.id.recyclerViewGroup);
            layoutBackgroundUsers = itemView.findViewById(R.id.layoutBackgroundUsers);
            layoutEmptyRanking = itemView.findViewById(R.id.layoutEmptyRanking);

            buttonGoMap = itemView.findViewById(R.id.buttonGoMap);

        }
    }
    /**
     * Holder for the carousel row; the three dot views are the ones recoloured by the page
     * listener.
     */
    public static class ViewHolderItemBig extends RecyclerView.ViewHolder {

        private final ViewPager viewPagerExplore;

        private final TextView textViewTitle;
        private final TextView textViewSubtitle;

        private final View indicatorDot1, indicatorDot2, indicatorDot3;

        public ViewHolderItemBig(View itemViewBig) {
            super(itemViewBig);

            viewPagerExplore = itemViewBig.findViewById(R.id.viewPagerExplore);

            textViewTitle = itemViewBig.findViewById(R.id.textViewTitle);
            textViewSubtitle = itemViewBig.findViewById(R.id.textViewSubtitle);

            indicatorDot1 = itemViewBig.findViewById(R.id.indicatorDot1);
            indicatorDot2 = itemViewBig.findViewById(R.id.indicatorDot2);
            indicatorDot3 = itemViewBig.findViewById(R.id.indicatorDot3);

        }
    }

}
