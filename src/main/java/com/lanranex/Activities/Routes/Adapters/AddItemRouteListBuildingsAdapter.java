/*
 * Shows buildings as a grid in which tapping a building's image toggles its selection. Selection
 * is kept in two places: the selected flag on each ListBuilding, which onBindViewHolder redraws
 * from, and listEdificiosSelected, which holds the chosen objects in tap order. Each toggle pushes
 * the selected count to the host activity, which ctx is cast to. It also shows or hides item 0 of
 * menuSelected and changes the right padding of the toolbar title. When the list has at least
 * LIMIT entries and the last page is not flagged, an extra loading footer row is added.
 * setListBuildings and lastLoadPagination do not notify the adapter, so callers must do that
 * themselves.
 */
package com.lanranex.Activities.Routes.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lanranex.Activities.Gallery.Models.ListBuilding;
import com.lanranex.Activities.Routes.Activities.AddItemRouteListBuildingsActivity;
import com.lanranex.Constants.Tools;
import com.lanranex.CustomViews.GridViewItem;
import com.lanranex.R;

import java.util.ArrayList;

public class AddItemRouteListBuildingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Rows read this list through the holder's adapter position, so replacing it without a notify
     * call leaves the shown rows out of step with the data.
     */
    public ArrayList<ListBuilding> listBuildings;
    private final Context ctx;
    /**
     * Holds the same ListBuilding objects that are in listBuildings, in the order they were
     * tapped.
     */
    private ArrayList<ListBuilding> listEdificiosSelected = new ArrayList<>();
    /**
     * Stays null until setMenuSelected is called; while it is null, taps change the selection but
     * leave the toolbar alone.
     */
    private Menu menuSelected;
    /**
     * A list shorter than this never gets a footer. For example, 49 buildings give 49 rows, while
     * 50 buildings give 51 rows until the last page is flagged.
     */
    private static final int LIMIT = 50;
    private Boolean lastLoadPagination = false;

    public AddItemRouteListBuildingsAdapter(Context ctx, ArrayList<ListBuilding> listBuildings) {
        this.ctx = ctx;
        this.listBuildings = listBuildings;
    }

    public void setListBuildings(ArrayList<ListBuilding> listBuildings) {
        this.listBuildings = listBuildings;
    }

    /**
     * A new list is assigned rather than the old one cleared, so a list returned earlier by
     * getListEdificiosSelected keeps its old entries.
     */
    public void removeListEdificiosSelected() {
        // Limpiamos la lista de edificios seleccionados y marcamos todos como no seleccionados
        this.listEdificiosSelected = new ArrayList<>();

        for (ListBuilding edificio : listBuildings) {
            edificio.setSelected(false);
        }

        // Actualizamos los items del recycler para reflejar el estado de selección
        notifyDataSetChanged();
    }

    public void setMenuSelected(Menu menuSelected) {
        this.menuSelected = menuSelected;
    }

    /**
     * Returns the live list, not a copy, so later taps change what the caller holds.
     */
    public ArrayList<ListBuilding> getListEdificiosSelected() {
        return listEdificiosSelected;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder;

        // Type 0 comes from getItemViewType for the footer position; every other row uses the
        // building cell layout.
        if (viewType == 0) {
            v = inflater.inflate(R.layout.item_loading_gridview, parent, false);
            viewHolder = new ViewHolderItemLoad(v);
        } else {
            v = inflater.inflate(R.layout.custom_gridview_item_edificio_visited, parent, false);
            viewHolder = new ViewHolderItem(v);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof ViewHolderItemLoad) {

            // The footer stays in place but is hidden once the last page is flagged, which covers
            // a bind that happens before the adapter has been notified.
            if (lastLoadPagination) {
                ((ViewHolderItemLoad) holder).gridViewItem.setVisibility(View.GONE);
            } else {
                ((ViewHolderItemLoad) holder).gridViewItem.setVisibility(View.VISIBLE);
            }

        } else {

            // The position is read from the holder rather than the position parameter.
            if (listBuildings.get(holder.getAbsoluteAdapterPosition()).getSelected()) {
                ((ViewHolderItem) holder).viewSelected.setVisibility(View.VISIBLE);
                ((ViewHolderItem) holder).iconSelected.setVisibility(View.VISIBLE);

                ((ViewHolderItem) holder).iconSelected.setFrame((int) ((ViewHolderItem) holder).iconSelected.getMaxFrame());
            } else {
                ((ViewHolderItem) holder).viewSelected.setVisibility(View.GONE);
                ((ViewHolderItem) holder).iconSelected.setVisibility(View.GONE);
            }

            ((ViewHolderItem) holder).nombreEdificio.setText(listBuildings.get(holder.getAbsoluteAdapterPosition()).getName());

            // The icon name combines the category with the visited and saved flags. For example, a
            // building that is visited but not saved gets "ic_map_" + category + "_visited".
            String nameFileCategory;
            if (listBuildings.get(holder.getAbsoluteAdapterPosition()).getVisited()) {
                if (listBuildings.get(holder.getAbsoluteAdapterPosition()).getSaved()) {
                    //Visitado y Guardado
                    nameFileCategory = "ic_map_" + listBuildings.get(holder.getAbsoluteAdapterPosition()).getCategory() + "_visited_saved";
                } else {
                    //Visitado
                    nameFileCategory = "ic_map_" + listBuildings.get(holder.getAbsoluteAdapterPosition()).getCategory() + "_visited";
                }
            } else {
                if (listBuildings.get(holder.getAbsoluteAdapterPosition()).getSaved()) {
                    //Sin Visitar y Guardado
                    nameFileCategory = "ic_map_" + listBuildings.get(holder.getAbsoluteAdapterPosition()).getCategory() + "_saved";
                } else {
                    //Sin Visitar
                    nameFileCategory = "ic_map_" + listBuildings.get(holder.getAbsoluteAdapterPosition()).getCategory() + "_locked";
                }
            }

            // The drawable is looked up by name at run time, so a drawable with exactly that name
            // has to exist for every category and state combination.
            int drawableResourceId = ctx.getResources().getIdentifier(nameFileCategory, "drawable", ctx.getPackageName());
            ((ViewHolderItem) holder).imageViewCategory.setImageDrawable(ContextCompat.getDrawable(ctx, drawableResourceId));


            RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);

            // Falls back to default_image when the building's image fails to load.
            Glide.with(ctx).load(listBuildings.get(holder.getAbsoluteAdapterPosition()).getImage()).apply(options).error(R.drawable.default_image).into(((ViewHolderItem) holder).imageEdificio);

            ((ViewHolderItem) holder).imageEdificio.setOnClickListener(v -> {
                // The current state is decided from the overlay's visibility rather than the model
                // flag, so the two must stay in step.
                if (((ViewHolderItem) holder).viewSelected.getVisibility() != View.GONE) {
                    ((ViewHolderItem) holder).viewSelected.setVisibility(View.GONE);

                    //Play Animation
                    ((ViewHolderItem) holder).iconSelected.setSpeed(-6f);
                    ((ViewHolderItem) holder).iconSelected.playAnimation();

                    //Remove id building
                    for (ListBuilding eliminarSeleccionado : listEdificiosSelected) {
                        // Entries are matched by id, not by reference. The loop breaks straight
                        // after the removal, because going on iterating a list changed inside a
                        // for-each would throw ConcurrentModificationException.
                        if (eliminarSeleccionado.getId().equals(listBuildings.get(holder.getAbsoluteAdapterPosition()).getId())) {
                            listEdificiosSelected.remove(eliminarSeleccionado);
                            ((AddItemRouteListBuildingsActivity) ctx).setNumSelected(listEdificiosSelected.size());
                            break;
                        }
                    }

                    listBuildings.get(holder.getAbsoluteAdapterPosition()).setSelected(false);

                    // Once the last selection is removed, the menu item is hidden and the title
                    // gets back its right padding of spacing_item_toolbar dp.
                    if (listEdificiosSelected.isEmpty()) {
                        if (menuSelected != null) {
                            menuSelected.getItem(0).setVisible(false);
                            ((AddItemRouteListBuildingsActivity) ctx).textViewTitleToolbar.setPadding(0, 0, (int) Tools.convertDpToPixel(ctx.getResources().getInteger(R.integer.spacing_item_toolbar), ctx), 0);
                        }
                    }

                } else {
                    ((ViewHolderItem) holder).viewSelected.setVisibility(View.VISIBLE);
                    ((ViewHolderItem) holder).iconSelected.setVisibility(View.VISIBLE);

                    //Play Animation
                    ((ViewHolderItem) holder).iconSelected.setSpeed(4f);
                    ((ViewHolderItem) holder).iconSelected.playAnimation();

                    // The object itself is added, so the selected list and the grid share the same
                    // instances.
                    listEdificiosSelected.add(listBuildings.get(holder.getAbsoluteAdapterPosition()));
                    listBuildings.get(holder.getAbsoluteAdapterPosition()).setSelected(true);

                    ((AddItemRouteListBuildingsActivity) ctx).setNumSelected(listEdificiosSelected.size());

                    // While the menu item is visible, the title's right padding drops to 0.
                    if (menuSelected != null) {
                        menuSelected.getItem(0).setVisible(true);
                        ((AddItemRouteListBuildingsActivity) ctx).textViewTitleToolbar.setPadding(0, 0, (int) Tools.convertDpToPixel(0f, ctx), 0);
                    }
                }
            });
        }

    }

    @Override
    public int getItemViewType(int position) {
        // Any position past the last list index is the footer. With 50 buildings, position 50 is
        // type 0.
        if (isPositionFooter(position)) {
            return 0;
        }
        return 1;
    }

    @Override
    public int getItemCount() {
        // The footer is counted only for lists of at least LIMIT entries that are not flagged as
        // the last page.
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

    private boolean isPositionFooter(int position) {
        return position > listBuildings.size() - 1;
    }


    /**
     * Only stores the flag; getItemCount and footer visibility change after the next notify.
     */
    public void lastLoadPagination(Boolean aux) {
        this.lastLoadPagination = aux;
    }


    /**
     * Holds the views of one building cell. setTag stores the holder on its root view.
     */
    static class ViewHolderItem extends RecyclerView.ViewHolder {

        final TextView nombreEdificio;
        final ImageView imageEdificio;
        final View viewSelected;
        final LottieAnimationView iconSelected;
        final ImageView imageViewCategory;

        public ViewHolderItem(View view) {
            super(view);
            nombreEdificio = view.findViewById(R.id.nombreEdificio);
            imageEdificio = view.findViewById(R.id.imageViewEdificio);
            viewSelected = view.findViewById(R.id.viewSelected);
            iconSelected = view.findViewById(R.id.iconSelected);
            imageViewCategory = view.findViewById(R.id.imageViewCategory);
            view.setTag(this);
        }
    }

    /**
     * Holds the loading footer's view, which onBindViewHolder shows or hides.
     */
    static class ViewHolderItemLoad extends RecyclerView.ViewHolder {

        final GridViewItem gridViewItem;

        public ViewHolderItemLoad(View view) {
            super(view);
            gridViewItem = view.findViewById(R.id.gridViewItem);
        }
    }

}
