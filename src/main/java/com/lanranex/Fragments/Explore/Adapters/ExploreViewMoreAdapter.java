/*
 * Chooses between a small single-item layout and a group layout from the designGroup given at
 * construction, and returns holders from SubItemExploreAdapter for them. The two nested holder
 * classes look up the same view ids as those two layouts.
 */
package com.lanranex.Fragments.Explore.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.lanranex.Constants.Constants;
import com.lanranex.R;

import java.util.ArrayList;

public class ExploreViewMoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * Fixed for the adapter's lifetime, so every row gets the same layout and the viewType
     * argument is ignored.
     */
    private int designGroup;
    private Context ctx;
    /**
     * Raw list of subitems as passed in by the caller.
     */
    private ArrayList listSubItems;

    public ExploreViewMoreAdapter(Context ctx, int designGroup, ArrayList listSubItems) {

        this.ctx = ctx;
        this.listSubItems = listSubItems;
        this.designGroup = designGroup;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        // Any design other than EXPLORE_SUBITEMS_GROUP gets the small single-item layout.
        if (designGroup != Constants.EXPLORE_SUBITEMS_GROUP) {

            View itemViewSmall = layoutInflater.inflate(R.layout.item_group_explore_single_small, parent, false);
            return new SubItemExploreAdapter.ViewHolderItemSmall(itemViewSmall);

        } else {

            View itemViewGroup = layoutInflater.inflate(R.layout.item_group_explore_group, parent, false);
            return new SubItemExploreAdapter.ViewHolderItemGroup(itemViewGroup);

        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return 0;
    }

    /**
     * Keeps the card, image, icon and title views of the small single-item layout.
     */
    public static class ViewHolderItemSmall extends RecyclerView.ViewHolder {

        private CardView itemLayout;
        private ImageView imageViewItem, imageViewIcon;
        private TextView textViewTitle;

        public ViewHolderItemSmall(View itemViewSmall) {
            super(itemViewSmall);

            itemLayout = itemViewSmall.findViewById(R.id.itemLayout);
            imageViewItem = itemViewSmall.findViewById(R.id.imageViewItem);
            textViewTitle = itemViewSmall.findViewById(R.id.textViewTitle);
            imageViewIcon = itemViewSmall.findViewById(R.id.imageViewIcon);


        }
    }

    /**
     * Keeps the card, one big and two small images, and the title, count and places texts of the
     * group layout.
     */
    public static class ViewHolderItemGroup extends RecyclerView.ViewHolder {

        private CardView itemLayout;
        private ImageView imageViewBig, imageViewSmallTop, imageViewSmallBottom;
        private TextView textViewTitle, textViewNumberPois, textViewPlaces;

        public ViewHolderItemGroup(View itemViewGroup) {
            super(itemViewGroup);

            itemLayout = itemViewGroup.findViewById(R.id.itemLayout);
            imageViewBig = itemViewGroup.findViewById(R.id.imageViewBig);
            imageViewSmallTop = itemViewGroup.findViewById(R.id.imageViewSmallTop);
            imageViewSmallBottom = itemViewGroup.findViewById(R.id.imageViewSmallBottom);
            textViewTitle = itemViewGroup.findViewById(R.id.textViewTitle);
            textViewNumberPois = itemViewGroup.findViewById(R.id.textViewNumberPois);
            textViewPlaces = itemViewGroup.findViewById(R.id.textViewPlaces);

        }
    }

}
