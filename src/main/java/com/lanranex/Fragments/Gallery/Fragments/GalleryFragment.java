/*
 * Shows a gallery screen whose three tabs (countries, cities, buildings) are pages of a ViewPager2
 * kept in step with a TabLayout through TabLayoutMediator. The inner adapter creates each child
 * page and stores it in a field, and the pull-to-refresh listener, the order dialog and
 * onTabSelected then reach the right child by reading the pager's current position. Per-tab order
 * choices, the list of selected items, the toolbar menu and the swipe layout are shared between
 * these paths. onCreateView must inflate the view and register the result launcher before the
 * toolbar and adapter that use them are created.
 */
package com.lanranex.Fragments.Gallery.Fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.lanranex.Constants.Tools;
import com.lanranex.R;

import java.util.ArrayList;

public class GalleryFragment extends Fragment implements TabLayout.OnTabSelectedListener {

    private View view;
    private Context ctx = null;
    /**
     * Public flag with no reader in this class; it starts true and is never changed here.
     */
    public boolean firstLoad = true;
    public SwipeRefreshLayout swipeRefreshLayout;
    private ViewPager2 galleryViewPager;
    private GalleryFragment myFragment;
    private GalleryCountriesFragment fragmentTabCountries;
    private GalleryCitiesFragment fragmentTabCities;
    private GalleryPoisFragment fragmentTabBuildings;
    public SubMenu subMenuGallery;
    private TabLayout galleryTabLayout;
    private String[] tabTitles;
    public Menu mainMenu;
    public Toolbar toolbar;

    //ORDER OPTIONS:
    private Integer selectedOrderByCountries = -1; // -1 None , 0 Alphabetically, 1 Recent
    /**
     * Each order value is passed as the checked item of the dialog's single-choice list, so the
     * initial -1 opens the dialog with no option checked.
     */
    private Integer selectedOrderByCities = -1;
    private Integer selectedOrderByPois = -1;

    //PROCESO DE SELECCION DE EDIFICIOS (POIS) PARA UNA RUTA
    public ArrayList<String> listItemsSelected = new ArrayList<>();

    // ActivityResultLauncher enables you to perform an activity for a result.
    private ActivityResultLauncher<Intent> activityResultAddPoiRoute;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is kept in a field because createToolbar looks up the toolbar through
        // it.
        view = inflater.inflate(R.layout.fragment_gallery, container, false);
        ctx = getActivity();

        // Registration happens during view creation, while the fragment is being set up, so the
        // launcher already exists when the buildings page receives it in createFragment.
        initActivityResultLauncher();

        //Añadimos las pestañas
        this.tabTitles = new String[]{getString(R.string.countries), getString(R.string.cities), getString(R.string.buildings)};
        this.myFragment = this;

        // createToolbar runs before galleryViewPager is assigned, so its current-item check is
        // skipped on this first call.
        createToolbar();

        this.galleryTabLayout = view.findViewById(R.id.galleryTabLayout);
        this.galleryTabLayout.removeAllTabs();
        this.galleryTabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.colorPrimary));
        this.galleryTabLayout.addTab(this.galleryTabLayout.newTab().setText(this.tabTitles[0]));
        this.galleryTabLayout.addTab(this.galleryTabLayout.newTab().setText(this.tabTitles[1]));
        this.galleryTabLayout.addTab(this.galleryTabLayout.newTab().setText(this.tabTitles[2]));
        this.galleryTabLayout.setTabTextColors(getResources().getColor(R.color.light_grey), getResources().getColor(R.color.colorPrimary));

        //Añadimos el ViewPager
        this.galleryViewPager = view.findViewById(R.id.galleryViewPager);
        // The limit equals the tab count (3), so neighbouring pages are kept alive instead of
        // being dropped when the user swipes away.
        this.galleryViewPager.setOffscreenPageLimit(this.galleryTabLayout.getTabCount());
        CustomViewPagerAdapter adapter = new CustomViewPagerAdapter(this, this.galleryTabLayout.getTabCount());
        this.galleryViewPager.setAdapter(adapter);

        // attach rebuilds the tabs from the adapter's item count and names each one by position
        // from tabTitles, so the three tabs added above are replaced by the mediator's own.
        new TabLayoutMediator(this.galleryTabLayout, this.galleryViewPager,
                (tab, position) -> tab.setText(this.tabTitles[position])
        ).attach();

        this.galleryTabLayout.addOnTabSelectedListener(this);

        //Display pull to refresh
        this.swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        this.swipeRefreshLayout.setOnRefreshListener(
                () -> {
                    // The refresh reloads only the page now on screen: 0 countries, 1 cities, 2
                    // buildings.
                    int position = galleryViewPager.getCurrentItem();

                    switch (position) {
                        case 0:
                            fragmentTabCountries.getPaises(false, 0);
                            break;
                        case 1:
                            fragmentTabCities.getCities(false, 0);
                            break;
                        case 2:
                            fragmentTabBuildings.getEdificios(false, 0);
                            // Reloading the buildings page also empties the selection list, hides
                            // its menu entries and resets the child's own selection.
                            resetSelectedItems();
                            break;
                    }

                    // The spinner is turned off right after the reload call returns.
                    swipeRefreshLayout.setRefreshing(false);
                }
        );

        //Analytics (First tab - Countries)
        String[] paramNames = {"tab_name"};
        String[] params = {"countries gallery"};
        // The countries tab is logged here because it is the page shown first, and onTabSelected
        // logs only later tab changes.
        Tools.logFirebaseEvent(ctx, paramNames, params, "open_tab");

        return this.view;
    }

    public Boolean checkListItemsSelected() {
        // True once at least one item is in the list; an empty list gives false.
        return this.listItemsSelected.size() > 0;
    }

    /**
     * A new empty list replaces the old one instead of clearing it, so any holder of the previous
     * list reference keeps its old contents. This method needs createToolbar to have set mainMenu
     * and subMenuGallery and needs the buildings page to exist.
     */
    public void resetSelectedItems() {
        this.listItemsSelected = new ArrayList<>();
        fragmentTabBuildings.resetSelectedItems();
        mainMenu.findItem(R.id.menuGallery).setVisible(false);
        subMenuGallery.getItem(0).setVisible(false);
    }

    public void createToolbar() {
        // Nothing is set up while the fragment is detached from an activity, so mainMenu and
        // toolbar stay null in that case.
        if (getActivity() != null) {
            this.toolbar = view.findViewById(R.id.toolbar);

            this.toolbar.inflateMenu(R.menu.menu_gallery);
            this.toolbar.setOnMenuItemClickListener(menuItem -> {
                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"drop menu gallery"}, "select_action");
                if (menuItem.getItemId() == R.id.orderBy) {
                    String[] list_items = new String[]{getString(R.string.alphabetically), getString(R.string.recent)};
                    AlertDialog.Builder mBuilder = new AlertDialog.Builder(requireContext());
                    mBuilder.setTitle(getString(R.string.order));

                    // The dialog is seeded with the saved choice of the page on screen; an unknown
                    // position keeps -1, which shows nothing checked.
                    Integer selectedOrder = -1;
                    int position = galleryViewPager.getCurrentItem();

                    switch (position) {
                        case 0:
                            selectedOrder = selectedOrderByCountries;
                            break;
                        case 1:
                            selectedOrder = selectedOrderByCities;
                            break;
                        case 2:
                            selectedOrder = selectedOrderByPois;
                            break;
                    }

                    // Tapping an option stores it at once in the current page's field. Cancel only
                    // dismisses the dialog, so a tapped choice stays stored and is used by the
                    // next OK.
                    mBuilder.setSingleChoiceItems(list_items, selectedOrder, (dialog, which) -> {
                        int position1 = galleryViewPager.getCurrentItem();

                        switch (position1) {
                            case 0:
                                selectedOrderByCountries = which;
                                break;
                            case 1:
                                selectedOrderByCities = which;
                                break;
                            case 2:
                                selectedOrderByPois = which;
                                break;
                        }

                        if (which == 0) {//Alphabet
                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"order alphabetical gallery"}, "select_action");
                        } else { //Recent
                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"order recent gallery"}, "select_action");
                        }

                    });

                    mBuilder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss());

                    // OK applies the stored order to the current page only. For example, choosing
                    // "recent" (1) on the cities tab calls fragmentTabCities.orderItems(1).
                    mBuilder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                        dialog.dismiss();
                        int selectedPosition = galleryViewPager.getCurrentItem();

                        switch (selectedPosition) {
                            case 0:
                                fragmentTabCountries.orderItems(selectedOrderByCountries);
                                break;
                            case 1:
                                fragmentTabCities.orderItems(selectedOrderByCities);
                                break;
                            case 2:
                                fragmentTabBuildings.orderItems(selectedOrderByPois);
                                break;
                        }

                    });

                    // create and show alert dialog
                    AlertDialog mDialog = mBuilder.create();
                    mDialog.show();
                }

                // Returning false reports every menu click as not handled, including orderBy.
                return false;
            });

            this.mainMenu = toolbar.getMenu();
            // The gallery submenu is taken from the first item of the inflated menu;
            // resetSelectedItems hides that submenu's first entry.
            subMenuGallery = this.mainMenu.getItem(0).getSubMenu();

            // On the buildings page, index 2, the gallery menu item is hidden and the start inset
            // is set to 0 px.
            if (this.galleryViewPager != null && this.galleryViewPager.getCurrentItem() == 2) {
                mainMenu.findItem(R.id.menuGallery).setVisible(false);
                toolbar.setContentInsetsRelative((int) (Tools.convertDpToPixel(0, ctx)), 0);
            }

            // The start inset comes from a dp value in resources converted to pixels, and it is
            // applied after the block above on every call.
            int startInsetValue = ctx.getResources().getInteger(R.integer.spacing_item_toolbar);
            int startInsetPx = (int) Tools.convertDpToPixel(startInsetValue, ctx);
            toolbar.setContentInsetsRelative(startInsetPx, 0);
            toolbar.setElevation(Tools.convertDpToPixel(getResources().getInteger(R.integer.elevation_toolbar), ctx));
        }
    }

    public void setNumSelected() {
        int numSelected = this.listItemsSelected.size();
        // The buildings page receives only the count, for example 3 when three items are selected.
        this.fragmentTabBuildings.setNumSelected(numSelected);
    }

    //Defines callback for injecting to another activity.
    private void initActivityResultLauncher() {
        //Sets what to do when returning data from activity launched by ActivityResultLauncher.
        this.activityResultAddPoiRoute = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // There are no request codes
            if (result.getResultCode() == Activity.RESULT_OK) {
                // Only RESULT_OK clears the selection. A cancelled or other result leaves the
                // chosen items and menu state as they were.
                resetSelectedItems();
            }
        });
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {

        // Moves the pager to the chosen tab; the mediator already syncs swipes, so this covers
        // clicks on a tab.
        this.galleryViewPager.setCurrentItem(tab.getPosition());

        // The last tab, buildings, hides the gallery item and removes the inset only while nothing
        // is selected; with items selected the menu stays as it was. Every other tab shows the
        // item and restores the resource inset.
        if (tab.getPosition() == this.galleryTabLayout.getTabCount() - 1) {
            if (this.listItemsSelected.isEmpty()) {
                this.mainMenu.findItem(R.id.menuGallery).setVisible(false);
                this.toolbar.setContentInsetsRelative((int) (Tools.convertDpToPixel(0, ctx)), 0);
            }
        } else {
            this.mainMenu.findItem(R.id.menuGallery).setVisible(true);

            int startInsetValue = ctx.getResources().getInteger(R.integer.spacing_item_toolbar);
            int startInsetPx = (int) Tools.convertDpToPixel(startInsetValue, ctx);
            this.toolbar.setContentInsetsRelative(startInsetPx, 0);
        }

        //Analytics
        String[] paramNames;
        String[] params;

        switch (tab.getPosition()) {
            case 0: //Countries
                paramNames = new String[]{"tab_name"};
                params = new String[]{"countries gallery"};
                Tools.logFirebaseEvent(ctx, paramNames, params, "open_tab");

                //Correct the pullFefreshLayout enabled behaviour
                swipeRefreshLayout.setEnabled(fragmentTabCountries.appBarIsExpanded);
                break;

            case 1: //Cities
                paramNames = new String[]{"tab_name"};
                params = new String[]{"cities gallery"};
                Tools.logFirebaseEvent(ctx, paramNames, params, "open_tab");

                //Set visible items exposured
                fragmentTabCities.setVisibleItemsCitiesAnalytics(true);
                swipeRefreshLayout.setEnabled(fragmentTabCities.appBarIsExpanded);
                break;

            case 2: //POIs
                paramNames = new String[]{"tab_name"};
                params = new String[]{"pois gallery"};
                Tools.logFirebaseEvent(ctx, paramNames, params, "open_tab");

                //Set visible items exposured
                fragmentTabBuildings.setVisibleItemsPoisAnalytics(true);
                swipeRefreshLayout.setEnabled(fragmentTabBuildings.appBarIsExpanded);
                break;
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onResume() {
        super.onResume();

        //Analytics
        if (isVisible()) {
            //Send Firebase Analytics
            String[] paramNames = {"screen_class", "screen_name"};
            String[] params = {this.getClass().getSimpleName(), "main"};
            Tools.logFirebaseEvent(ctx, paramNames, params, "screen_view");
            Tools.saveAndSetScreenOpen(ctx, this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        //Analytics
        Tools.saveAndSetScreenClose(ctx, this);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hiding or showing the fragment records a screen close or open, the same way pause and
        // resume do.
        super.onHiddenChanged(hidden);
        // This will call when you are hide/show your fragment. Same like onPause() and onResume().
        if (hidden) {
            //Save screen closed if closing this screen by hidding.
            Tools.saveAndSetScreenClose(ctx, this);
        } else {
            Tools.saveAndSetScreenOpen(ctx, this);
        }
    }

    /**
     * Builds the three pages by position and holds a fixed page count.
     */
    class CustomViewPagerAdapter extends FragmentStateAdapter {

        /**
         * Set once at construction from the tab count, which is 3 when the adapter is created in
         * onCreateView.
         */
        private final int tabCount;

        public CustomViewPagerAdapter(FragmentActivity fa, int tabCount) {
            super(fa);
            this.tabCount = tabCount;
        }

        public CustomViewPagerAdapter(Fragment fragment, int tabCount) {
            super(fragment);
            this.tabCount = tabCount;
        }

        /**
         * Each new page is also stored in the outer fragment's field, which refresh, ordering and
         * tab selection use later. If the pager recreates a page, the field is overwritten with
         * the new instance.
         */
        @Override
        public Fragment createFragment(int position) {

            switch (position) {
                case 0:
                    // create an instance of Fragment 1
                    fragmentTabCountries = new GalleryCountriesFragment(ctx, swipeRefreshLayout, galleryViewPager);
                    return fragmentTabCountries;
                case 1:
                    // create an instance of Fragment 2
                    fragmentTabCities = new GalleryCitiesFragment(ctx, swipeRefreshLayout, galleryViewPager);
                    return fragmentTabCities;
                case 2:
                    // create an instance of Fragment 3
                    fragmentTabBuildings = new GalleryPoisFragment(ctx, myFragment, swipeRefreshLayout, galleryViewPager, activityResultAddPoiRoute);
                    return fragmentTabBuildings;
            }

            // Positions past 2 return null; with a count of 3 the pager never asks for them.
            return null;
        }

        @Override
        public int getItemCount() {
            // The count returned here decides how many tabs the mediator builds.
            return this.tabCount;
        }
    }
}
