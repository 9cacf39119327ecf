/*
 * Feeds a RecyclerView grid of buildings from listBuildings and appends one loading footer cell
 * while more pages may follow. Each building cell shows its name, a thumbnail loaded by Glide and
 * a category icon chosen from its visited and saved flags. A tap opens the building's details
 * while nothing is selected. Once a long press has started a selection, taps add or remove
 * buildings in a selection capped at 20, kept in listEdificiosSelected and mirrored by id into the
 * parent fragment or, failing that, the parent activity. setListBuildings only swaps the list
 * reference, so the grid redraws only after a notify call from outside.
 */
package com.lanranex.Activities.Gallery.Adapters;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lanranex.Activities.Gallery.Activities.ListBuildingsActivity;
import com.lanranex.Activities.Gallery.Models.ListBuilding;
import com.lanranex.Activities.POIDetails.Activities.PoiDetailsActivity;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.CustomViews.GridViewItem;
import com.lanranex.Fragments.Gallery.Fragments.GalleryFragment;
import com.lanranex.R;

import java.util.ArrayList;

public class ListBuildingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Gates only the long-press listener; plain taps work whatever its value.
     */
    private boolean clickable = true;
    /**
     * A list with fewer than 60 buildings gets no footer cell; at 60 or more, one extra cell is
     * counted until lastLoadPagination is set.
     */
    private static final int LIMIT = 60;
    /**
     * Set through lastLoadPagination(Boolean); true drops the footer from getItemCount and hides
     * it if it is still bound.
     */
    private Boolean lastLoadPagination = false;
    public ArrayList<ListBuilding> listBuildings;
    /**
     * Buildings picked in multi-select mode. Whether it is empty decides if a tap opens details or
     * toggles selection, and entries are matched by id, not by reference.
     */
    private final ArrayList<ListBuilding> listEdificiosSelected = new ArrayList<>();
    private final Context ctx;
    /**
     * Elapsed-realtime of the last accepted details tap, shared by all rows, so a second tap on
     * any row within delayClick milliseconds is dropped.
     */
    private long mLastClickTime = 0;
    private final Integer delayClick = 1000;
    /**
     * At most one of the two parents gets selection updates; when both are set, the fragment wins.
     */
    private GalleryFragment parentFragment;
    private ListBuildingsActivity parentActivity;

    public ListBuildingsAdapter(Context ctx, ArrayList<ListBuilding> listBuildings) {
        this.ctx = ctx;
        this.listBuildings = listBuildings;
    }

    public void setParentFragment(GalleryFragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    public void setParentActivity(ListBuildingsActivity parentActivity) {
        this.parentActivity = parentActivity;
    }

    /**
     * A false value makes the long-press listener return false without selecting anything.
     */
    public void isItemLongClickable(boolean b) {
        this.clickable = b;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder;
        // viewType 0 comes from getItemViewType for the footer position; every other position gets
        // a building cell.
        if (viewType == 0) {
            View v1 = inflater.inflate(R.layout.item_loading_gridview, parent, false);
            viewHolder = new ViewHolderItemProgress(v1);
        } else {
            View v1 = inflater.inflate(R.layout.custom_gridview_item_edificio_visited, parent, false);
            viewHolder = new ViewHolderItem(v1);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolderItemProgress) {
            // The footer's progress view is hidden once the last page is loaded and shown
            // otherwise.
            if (lastLoadPagination) {
                ((ViewHolderItemProgress) holder).gridViewItem.setVisibility(View.GONE);
            } else {
                ((ViewHolderItemProgress) holder).gridViewItem.setVisibility(View.VISIBLE);
            }
        } else {
            // A row is drawn selected when its model flag is set or when a selected entry shares
            // its id, so selection holds even if the model objects were replaced.
            Boolean poiAlreadySelected = false;

            // se comprueba si se ha seleccionado el edificio (cualquiera que sea)
            if (!listEdificiosSelected.isEmpty()) {
                for (ListBuilding item : listEdificiosSelected) {
                    if (item.getId().equals(listBuildings.get(holder.getAbsoluteAdapterPosition()).getId())) {
                        poiAlreadySelected = true;
                    }
                }
            }

            // A selected row's Lottie icon jumps straight to its last frame, so a selected cell
            // scrolled back into view shows the finished state without replaying the animation.
            if (listBuildings.get(holder.getAbsoluteAdapterPosition()).getSelected() || poiAlreadySelected) {
                ((ViewHolderItem) holder).viewSelected.setVisibility(View.VISIBLE);
                ((ViewHolderItem) holder).iconSelected.setVisibility(View.VISIBLE);
                ((ViewHolderItem) holder).iconSelected.setFrame((int) ((ViewHolderItem) holder).iconSelected.getMaxFrame());
            } else {
                ((ViewHolderItem) holder).viewSelected.setVisibility(View.GONE);
                ((ViewHolderItem) holder).iconSelected.setVisibility(View.GONE);
            }

            ((ViewHolderItem) holder).nombreEdificio.setText(listBuildings.get(holder.getAbsoluteAdapterPosition()).getName());

            // The icon name is "ic_map_" + category + a suffix from the two flags. For example,
            // category "museum", visited and not saved gives "ic_map_museum_visited", while
            // neither flag gives "ic_map_museum_locked".
            String imageCategory;
            if (listBuildings.get(holder.getAbsoluteAdapterPosition()).getVisited()) {
                if (listBuildings.get(holder.getAbsoluteAdapterPosition()).getSaved()) {
                    imageCategory = "ic_map_" + listBuildings.get(holder.getAbsoluteAdapterPosition()).getCategory() + "_visited_saved";
                } else {
                    imageCategory = "ic_map_" + listBuildings.get(holder.getAbsoluteAdapterPosition()).getCategory() + "_visited";
                }
            } else {
                if (listBuildings.get(holder.getAbsoluteAdapterPosition()).getSaved()) {
                    imageCategory = "ic_map_" + listBuildings.get(holder.getAbsoluteAdapterPosition()).getCategory() + "_saved";
                } else {
                    imageCategory = "ic_map_" + listBuildings.get(holder.getAbsoluteAdapterPosition()).getCategory() + "_locked";
                }
            }

            // No icon shows when no drawable has that name.
            ((ViewHolderItem) holder).imageViewCategory.setImageDrawable(Tools.getDrawableByName(ctx, imageCategory));

            // DiskCacheStrategy.ALL keeps both the fetched and the transformed image on disk, so
            // recycled cells can reload thumbnails from cache.
            RequestOptions requestOptions = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL);

            Glide
                    .with(ctx)
                    .load(listBuildings.get(holder.getAbsoluteAdapterPosition()).getImageThumbEdificio())
                    .apply(requestOptions)
                    .error(R.drawable.default_image)
                    .into(((ViewHolderItem) holder).imageEdificio);

            ((ViewHolderItem) holder).imageEdificio.setOnClickListener(view -> {
                // The overlay's current visibility, not the model flag, picks the branch, so the
                // tap acts on what the cell shows.
                if (((ViewHolderItem) holder).viewSelected.getVisibility() == View.GONE) {
                    if (listEdificiosSelected.isEmpty()) {
                        // Prevent double click
                        if ((SystemClock.elapsedRealtime() - mLastClickTime) < delayClick) {
                            return;
                        }

                        mLastClickTime = SystemClock.elapsedRealtime();

                        Intent intent = new Intent(ctx, PoiDetailsActivity.class);
                        intent.putExtra("namePoi", listBuildings.get(holder.getAbsoluteAdapterPosition()).getName());
                        intent.putExtra("idPoi", listBuildings.get(holder.getAbsoluteAdapterPosition()).getId());
                        // FLAG_ACTIVITY_NEW_TASK lets ctx start the activity even when ctx is not
                        // an Activity context.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(intent);

                        Tools.logFirebaseEvent(ctx,
                                new String[]{"to"},
                                new String[]{"poi"},
                                "open",
                                listBuildings.get(holder.getAbsoluteAdapterPosition()).getId(),
                                Constants.ANALYTICS_TYPE_POI
                        );
                    } else {
                        // Se comprueba si todavía se tiene espacio para añadir más POIs.
                        Boolean alreadySelected = checkIfPoiExists(listBuildings.get(holder.getAbsoluteAdapterPosition()).getId());
                        // With a selection in progress, an unselected row is added only if fewer
                        // than 20 are selected; otherwise addToSelection shows the max-items
                        // toast.
                        Boolean hasSpace = checkIfHasSpace(alreadySelected);
                        addToSelection((ViewHolderItem) holder, hasSpace);
                    }
                } else {
                    // Se comprueba si todavía se tiene espacio para añadir más POIs.
                    Boolean alreadySelected = checkIfPoiExists(listBuildings.get(holder.getAbsoluteAdapterPosition()).getId());
                    // With alreadySelected true, the limit check fails only above 20 entries, so a
                    // selected row can be deselected at the cap of 20.
                    Boolean hasSpace = checkIfHasSpace(alreadySelected);

                    // Se puede desseleccionar siempre.
                    if (hasSpace) {
                        ((ViewHolderItem) holder).viewSelected.setVisibility(View.GONE);
                        ((ViewHolderItem) holder).iconSelected.setSpeed(-6);
                        ((ViewHolderItem) holder).iconSelected.playAnimation();
                        for (ListBuilding item : listEdificiosSelected) {
                            if (item.getId().equals(listBuildings.get(holder.getAbsoluteAdapterPosition()).getId())) {
                                // Removes the entry found by id, then the same id from the
                                // parent's list, before that parent refreshes its counter.
                                listEdificiosSelected.remove(item);

                                if (parentFragment != null) {
                                    parentFragment.listItemsSelected.remove(listBuildings.get(holder.getAbsoluteAdapterPosition()).getId());
                                    parentFragment.setNumSelected();
                                } else if (parentActivity != null) {
                                    parentActivity.listItemsSelected.remove(listBuildings.get(holder.getAbsoluteAdapterPosition()).getId());
                                    parentActivity.setNumSelected();
                                }

                                // Leaving the for-each right after the removal keeps the iterator
                                // from advancing over the changed ArrayList, which can throw
                                // ConcurrentModificationException.
                                break;
                            }
                        }
                        // Clearing the model flag too keeps onBindViewHolder from redrawing this
                        // row as selected.
                        listBuildings.get(holder.getAbsoluteAdapterPosition()).setSelected(false);
                    } else {
                        Toast.makeText(ctx, ctx.getString(R.string.max_items_selected), Toast.LENGTH_SHORT).show();
                    }
                }

            });

            // A long press starts (or extends) the multi-selection when enabled.
            ((ViewHolderItem) holder).imageEdificio.setOnLongClickListener(view -> {
                // Returning false leaves the long press unconsumed.
                if (!clickable) {
                    return false;
                }
                // A row already in the selection is not added twice, but the press is still
                // consumed.
                if (!checkIfPoiExists(listBuildings.get(holder.getAbsoluteAdapterPosition()).getId())) {
                    addToSelection((ViewHolderItem) holder, checkIfHasSpace(false));
                }
                return true;
            });
        }
    }

    /** Selects the row's building when the selection has space, else says it is full. */
    private void addToSelection(ViewHolderItem holder, boolean hasSpace) {
        if (hasSpace) {
            holder.viewSelected.setVisibility(View.VISIBLE);
            holder.iconSelected.setVisibility(View.VISIBLE);
            // Speed 4 plays the selection animation forward at four times normal speed.
            holder.iconSelected.setSpeed(4);
            holder.iconSelected.playAnimation();
            // The model object itself is stored, and its id goes to whichever parent is set so
            // that parent's counter can update.
            listEdificiosSelected.add(listBuildings.get(holder.getAbsoluteAdapterPosition()));
            listBuildings.get(holder.getAbsoluteAdapterPosition()).setSelected(true);

            if (parentFragment != null) {
                parentFragment.listItemsSelected.add(listBuildings.get(holder.getAbsoluteAdapterPosition()).getId());
                parentFragment.setNumSelected();
            } else if (parentActivity != null) {
                parentActivity.listItemsSelected.add(listBuildings.get(holder.getAbsoluteAdapterPosition()).getId());
                parentActivity.setNumSelected();
            }
        } else {
            Toast.makeText(ctx, ctx.getString(R.string.max_items_selected), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Linear scan by id over the current selection; an empty selection gives false.
     */
    public boolean checkIfPoiExists(String id) {

        for (ListBuilding listBuilding : listEdificiosSelected) {
            if (listBuilding.getId().equals(id)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A new item fits only while fewer than 20 are selected (19 gives true, 20 gives false). An
     * already-selected item passes up to 20, so it can still be deselected at the cap.
     */
    public boolean checkIfHasSpace(boolean poiAlreadySelected) {
        if (poiAlreadySelected) {
            if (listEdificiosSelected.size() > 20) {
                return false;
            }
        } else {
            if (listEdificiosSelected.size() >= 20) {
                return false;
            }
        }

        return true;
    }

    public static class ViewHolderItemProgress extends RecyclerView.ViewHolder {

        /**
         * The footer's progress view, shown or hidden on bind by lastLoadPagination.
         */
        final GridViewItem gridViewItem;

        public ViewHolderItemProgress(View v) {
            super(v);
            gridViewItem = v.findViewById(R.id.gridViewItem);
        }

    }

    static class ViewHolderItem extends RecyclerView.ViewHolder {

        private final TextView nombreEdificio;
        private final ImageView imageEdificio;
        private final View viewSelected;
        private final LottieAnimationView iconSelected;
        private final ImageView imageViewCategory;

        public ViewHolderItem(View itemView) {
            super(itemView);
            nombreEdificio = itemView.findViewById(R.id.nombreEdificio);
            imageEdificio = itemView.findViewById(R.id.imageViewEdificio);
            viewSelected = itemView.findViewById(R.id.viewSelected);
            iconSelected = itemView.findViewById(R.id.iconSelected);
            imageViewCategory = itemView.findViewById(R.id.imageViewCategory);
            // Tagging the row view with its holder lets code that has only the view reach the
            // holder.
            itemView.setTag(this);
        }
    }

    /**
     * Example: 59 buildings give 59 cells. 60 buildings give 61, the last being the footer, until
     * lastLoadPagination(true) brings the count back to 60.
     */
    public int getItemCount() {
        if (listBuildings.size() < LIMIT) {
            return listBuildings.size();
        } else {
            if (lastLoadPagination) {
                return listBuildings.size();
            } else {
                return listBuildings.size() + 1;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionFooter(position)) {
            return 0;
        }

        return 1;
    }

    /**
     * Any position past the last building is the footer; with 60 buildings only position 60
     * qualifies.
     */
    private boolean isPositionFooter(int position) {
        return position > listBuildings.size() - 1;
    }

    public void lastLoadPagination(Boolean value) {
        lastLoadPagination = value;
    }

    /**
     * Clears the adapter's own selection and every model flag, then rebinds all cells so overlays
     * disappear. The parents' id lists are not changed here.
     */
    public void removeListEdificiosSelected() {
        listEdificiosSelected.clear();
        for (ListBuilding listBuilding : listBuildings) {
            listBuilding.setSelected(false);
        }
        notifyDataSetChanged();
    }

    public void setListBuildings(ArrayList<ListBuilding> listBuildings) {
        this.listBuildings = listBuildings;
    }

}
