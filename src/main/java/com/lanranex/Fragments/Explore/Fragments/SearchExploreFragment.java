/*
 * Runs the search page of the explore screen: a text box whose input is debounced, and a
 * three-page ViewPager2 of SearchResultsFragment pages for places, users and routes. Text edits
 * set searchText and last_text_edit and post inputFinishChecker, which sends the trimmed text to
 * all three result pages once typing pauses. The filter buttons and the pager's page callback keep
 * the selected tab and the highlighted button in step. A chosen result goes through
 * passInfoSearchAndSwitchFragment to the container, which loads it into the explore page and shows
 * that page again.
 */
package com.lanranex.Fragments.Explore.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.R;

public class SearchExploreFragment extends Fragment {

    /**
     * Set by the constructor, or looked up in onCreateView after the framework recreates this
     * page; the back button and passInfoSearchAndSwitchFragment both call it.
     */
    private ContainerExploreFragment parentFragment;

    private Context ctx;
    /**
     * Handed to each results page when the adapter creates it; both stay at 0 when the no-argument
     * constructor is used.
     */
    private double latitude, longitude;

    //Variables UI
    private ImageView backButton;
    private ViewPager2 viewPagerSearch;
    private EditText editTextSearchExplore;
    private ImageView searchBarCross;
    private ProgressBar progressLoadingSearch;
    private Button buttonFilterPois, buttonFilterUsers, buttonFilterRoutes;

    //Variables texto busqueda
    private String searchText;

    //Fragments search
    private SearchResultsFragment searchResultsFragmentPlaces;
    /**
     * Each of these is null until the adapter creates its page, and inputFinishChecker calls all
     * three at once.
     */
    private SearchResultsFragment searchResultsFragmentUsers;
    private SearchResultsFragment searchResultsFragmentRoutes;

    //TextWatcher para la bisqueda (contiene la diferencia de tiempo para cancelar la busqueda)
    private final Handler handler = new Handler();
    private TextWatcher textWatcher;
    private long last_text_edit = 0;
    /**
     * The debounce delay; inputFinishChecker also uses it to check the time since last_text_edit.
     */
    private final long delay = 750; // 0.75 seconds after user stops typing
    /**
     * Always refers to this fragment once onCreateView has run; the inner adapter passes it to
     * each results page.
     */
    private SearchExploreFragment searchExploreFragment;

    /**
     * Used when the framework recreates the fragment, leaving the coordinates at 0; onCreateView
     * then finds parentFragment in the same (activity) fragment manager.
     */
    public SearchExploreFragment() { }

    public SearchExploreFragment(ContainerExploreFragment parentFragment, double latitude, double longitude) {
        this.parentFragment = parentFragment;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ctx = requireActivity();
        // If the manager holds more than one ContainerExploreFragment, the loop keeps the last one
        // it finds.
        if (parentFragment == null) {
            for (Fragment fragment : getParentFragmentManager().getFragments())
                if (fragment instanceof ContainerExploreFragment) parentFragment = (ContainerExploreFragment) fragment;
        }
        searchExploreFragment = this;

        View view = inflater.inflate(R.layout.fragment_search_explore, container, false);

        backButton = view.findViewById(R.id.backButton);
        viewPagerSearch = view.findViewById(R.id.viewPagerSearch);

        editTextSearchExplore = view.findViewById(R.id.editTextSearchExplore);
        searchBarCross = view.findViewById(R.id.searchBarCross);
        progressLoadingSearch = view.findViewById(R.id.progressLoadingSearch);

        buttonFilterPois = view.findViewById(R.id.buttonFilterPois);
        buttonFilterUsers = view.findViewById(R.id.buttonFilterUsers);
        buttonFilterRoutes = view.findViewById(R.id.buttonFilterRoutes);

        listenersGenerals();

        loadViewPager();

        return view;
    }

    /**
     * The container calls this after it shows the search page, so the box gets focus and the
     * keyboard opens.
     */
    public void setFocusSearchExplore(){
        editTextSearchExplore.requestFocus();
        Tools.showKeyboardFrom(ctx);
    }

    private void listenersGenerals(){
        backButton.setOnClickListener(view -> {
            // Shows the explore page again and closes the keyboard that setFocusSearchExplore
            // opened.
            parentFragment.switchFragmentExplore(Constants.EXPLORE_MAIN_FRAGMENT);
            Tools.hideKeyboardFrom(ctx, editTextSearchExplore);
        });

        // The indexes 0, 1 and 2 match the order of the cases in createFragment; onPageSelected
        // then updates the button highlight.
        buttonFilterPois.setOnClickListener(view -> viewPagerSearch.setCurrentItem(0, true));
        buttonFilterUsers.setOnClickListener(view -> viewPagerSearch.setCurrentItem(1, true));
        buttonFilterRoutes.setOnClickListener(view -> viewPagerSearch.setCurrentItem(2, true));

        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequenceBar, int i, int i1, int i2) {
                // Cancelling the pending run on every change means only the last edit in a burst
                // of typing reaches inputFinishChecker.
                handler.removeCallbacks(inputFinishChecker);
                searchText = charSequenceBar.toString();

                if (searchText.isEmpty()) searchBarCross.setVisibility(View.GONE);
                else searchBarCross.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // For example, "caf" (length 3) shows the spinner and posts a search for 750 ms
                // later, while "ca" (length 2) posts nothing.
                if(editable.length() == 0 || editable.length() >= 3){ //Solo permite realizar busqueda si se ingresan 3 caracteres o mas
                    progressLoadingSearch.setVisibility(View.VISIBLE);

                    //La diferencia de milisegundos es guardada
                    last_text_edit = System.currentTimeMillis();
                    //aqui se ejecuta el proceso de busqueda (inputFinishChecker)
                    handler.postDelayed(inputFinishChecker, delay);
                }

                // Empty text posts the checker above and then cancels it right away, so clearing
                // the box only hides the spinner. One or two characters also hide it.
                if(searchText.isEmpty() || editable.length() < 3) {
                    handler.removeCallbacks(inputFinishChecker);
                    progressLoadingSearch.setVisibility(View.GONE);
                }
            }
        };

        editTextSearchExplore.addTextChangedListener(textWatcher);

        // setText("") fires the watcher, which hides the cross and the spinner and cancels any
        // pending search.
        searchBarCross.setOnClickListener(view -> {
            if (!editTextSearchExplore.getText().toString().isEmpty()){
                editTextSearchExplore.setText("");
            }
        });
    }

    private void loadViewPager(){
        // With three pages and a limit of 2, the pages on both sides of the current one are kept
        // alive, so each results page is created and can receive a search.
        viewPagerSearch.setOffscreenPageLimit(2);
        // The tab count of 3 matches the three cases in createFragment.
        ViewPagerSearchAdapter viewPagerSearchAdapter = new ViewPagerSearchAdapter(SearchExploreFragment.this, 3);
        viewPagerSearch.setAdapter(viewPagerSearchAdapter);

        ViewPager2.OnPageChangeCallback pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                // Exactly one filter button is selected for each of the pages 0 to 2.
                switch (position){
                    case 0:
                        buttonFilterPois.setSelected(true);
                        buttonFilterUsers.setSelected(false);
                        buttonFilterRoutes.setSelected(false);
                        break;
                    case 1:
                        buttonFilterPois.setSelected(false);
                        buttonFilterUsers.setSelected(true);
                        buttonFilterRoutes.setSelected(false);
                        break;
                    case 2:
                        buttonFilterPois.setSelected(false);
                        buttonFilterUsers.setSelected(false);
                        buttonFilterRoutes.setSelected(true);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }
        };

        viewPagerSearch.registerOnPageChangeCallback(pageChangeCallback);
    }

    //region buscar datos de la busqueda (despues de que el usuario haya dejado de escribir por X tiempo)
    private final Runnable inputFinishChecker = new Runnable() {
        @Override
        public void run() {
            // The check passes once more than delay minus 500 ms (250 ms) has gone by since the
            // last edit: an edit at 10000 ms posts a run near 10750 ms, which is past the 10250 ms
            // threshold.
            if (System.currentTimeMillis() > (last_text_edit + delay - 500)) {
                // Text made only of spaces, such as "   ", passes the length check and this check,
                // and is sent to the pages as an empty string after trim.
                if (!searchText.isEmpty()){ //realizar busqueda si la cajita tiene texto ingresado
                    searchResultsFragmentPlaces.getPlacesMapbox(searchText.trim());
                    searchResultsFragmentUsers.searchUsers(searchText.trim());
                    searchResultsFragmentRoutes.searchRoutes(searchText.trim());
                }
            }
        }
    };
    //endregion

    public void hideProgressBar(){
        // Hides the spinner that afterTextChanged shows while a search is pending.
        progressLoadingSearch.setVisibility(View.GONE);
    }

    /**
     * Passes both values to the explore page, goes back to it, and drops focus from the search
     * box.
     */
    public void passInfoSearchAndSwitchFragment(boolean isQuery, boolean isPOI, String arg1, String arg2){
        parentFragment.getExploreItemsBySearch(isQuery, isPOI, arg1, arg2);
        parentFragment.switchFragmentExplore(Constants.EXPLORE_MAIN_FRAGMENT);
        editTextSearchExplore.clearFocus();
    }

    private class ViewPagerSearchAdapter extends FragmentStateAdapter {
        private final int tabCount;

        public ViewPagerSearchAdapter(@NonNull SearchExploreFragment searchExploreFragment, int tabCount) {
            super(searchExploreFragment);
            this.tabCount = tabCount;
        }

        @Override
        public Fragment createFragment(int position) {
            switch (position){
                case 0:
                    // A page created again by the adapter replaces this field, so searches always
                    // go to the newest instance.
                    searchResultsFragmentPlaces = new SearchResultsFragment(ctx, latitude, longitude, Constants.EXPLORE_SEARCH_POIS_FRAGMENT, searchExploreFragment);
                    return searchResultsFragmentPlaces;
                case 1:
                    searchResultsFragmentUsers = new SearchResultsFragment(ctx, latitude, longitude, Constants.EXPLORE_SEARCH_USERS_FRAGMENT, searchExploreFragment);
                    return searchResultsFragmentUsers;
                case 2:
                    searchResultsFragmentRoutes = new SearchResultsFragment(ctx, latitude, longitude, Constants.EXPLORE_SEARCH_ROUTES_FRAGMENT, searchExploreFragment);
                    return searchResultsFragmentRoutes;
                default:
                    // Not reached while getItemCount returns 3, because positions run only from 0
                    // to 2.
                    return null;
            }

        }

        @Override
        public int getItemCount() { return tabCount; }
    }
}
