package com.lanranex.Fragments.Map.Fragments;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanranex.Activities.Initial.Activities.MainActivity;
import com.lanranex.Constants.Tools;
import com.lanranex.CustomListeners.MiddleItemFinder;
import com.lanranex.Fragments.Map.Models.PlacesSearch;
import com.lanranex.Fragments.Map.Models.RouteMap;
import com.lanranex.R;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.turf.TurfMeta;
import java.util.ArrayList;
import java.util.List;

import me.toptas.fancyshowcase.FancyShowCaseQueue;
import me.toptas.fancyshowcase.FancyShowCaseView;

public class MapFragment extends Fragment implements OnMapReadyCallback {
    private MapboxMap mapbox;
    private MapView mapView;
    private Context ctx;
    private long last_text_edit;
    private LocationComponent locationComponent;
    private ProgressBar progressLoadingSearch;
    private EditText editTextSearchMapa;
    private ImageView searchBarCross;
    private RecyclerView recyclerViewRoutesMap;
    private ConstraintLayout parentConstraintLayout;
    private String searchText;
    private TextWatcher textWatcher;
    private RecyclerView recyclerViewFilters;
    private LinearLayout layoutSearchMap, layoutHistoryResults;
    private AdapterSearchMap adapterSearchMap;
    private BottomSheetBehavior bottomSheetBehavior;
    private FloatingActionButton floatingLocation, floatingVisitPoi;
    private boolean zoomInit, displayTutorial, filterVisited, filterLocked, displayTutorialLocation, filterSaved, cancelRequest;
    private final Handler handler;
    private SharedPreferences sharedPreferences;
    private Feature selectedFeatureRoute;
    private final Mapa_FragmentLocationCallback callback;
    private ArrayList<PlacesSearch> listPlacesSearch;
    private ArrayList<RouteMap> listRoutesMapLoaded;
    private FeatureCollection featureCollection;
    private final Runnable inputFinishChecker;

    private void setRecyclerViewRoutesMap() {
        if (recyclerViewRoutesMap.getAdapter() == null) {
            final RouteMapAdapter adapterRouteMap = new RouteMapAdapter();
            LinearLayoutManager layoutManager = new LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false);
            recyclerViewRoutesMap.setLayoutManager(layoutManager);
            final SnapHelper snapHelper = new PagerSnapHelper();
            snapHelper.attachToRecyclerView(recyclerViewRoutesMap);

            // The adapter is set in a posted runnable, so it attaches after the layout manager and
            // snap helper are in place and the view has been through a layout pass.
            recyclerViewRoutesMap.post(() -> recyclerViewRoutesMap.setAdapter(adapterRouteMap));

            MiddleItemFinder.MiddleItemCallback middleItemCallback = itemPosition -> {
                View snapView = snapHelper.findSnapView(layoutManager);
                if (snapView != null) {
                    int snapPosition = layoutManager.getPosition(snapView);

                    // The snapped position can lag behind the list when routes are reloaded, so
                    // positions beyond the current list are ignored.
                    if (snapPosition < listRoutesMapLoaded.size()) {
                        Feature feature = listRoutesMapLoaded.get(snapPosition).getFeature();
                        selectRoute(feature, false, false);

                        Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"select route cards scroll"},
                                "select_action", listRoutesMapLoaded.get(snapPosition).getFeature().getStringProperty("id"), "2");
                    }
                }
            };


            recyclerViewRoutesMap.addOnScrollListener(new MiddleItemFinder(ctx, layoutManager, middleItemCallback, 0));
        } else {
            // The adapter already exists, so the list is only refreshed. The view then scrolls
            // back to the selected route, matched by its "id" property. If no id matches, the view
            // does not scroll.
            recyclerViewRoutesMap.getAdapter().notifyDataSetChanged();

            if (selectedFeatureRoute != null) {
                for (int i = 0; i < listRoutesMapLoaded.size(); i++) {
                    if (listRoutesMapLoaded.get(i).getId().equals(selectedFeatureRoute.getStringProperty("id"))) {
                        recyclerViewRoutesMap.scrollToPosition(i);
                        break;
                    }
                }
            }
        }
    }

    private void initSearchBar() {
        // The parent layout must already have a LayoutTransition; otherwise getLayoutTransition()
        // returns null and this line throws.
        parentConstraintLayout.getLayoutTransition().disableTransitionType(LayoutTransition.CHANGE_APPEARING);
        parentConstraintLayout.getLayoutTransition().disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);

        editTextSearchMapa.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                recyclerViewFilters.setVisibility(View.VISIBLE);
            } else {
                getUserHistorySearch();
            }
        });

        editTextSearchMapa.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                cancelRequest = false;

                if (searchText != null && !searchText.isEmpty()) {
                    layoutHistoryResults.setVisibility(View.GONE);
                    progressLoadingSearch.setVisibility(View.VISIBLE);
                    // The edit time is stamped together with the delayed check, the same way
                    // afterTextChanged does it. The search key therefore searches any non-empty
                    // text, including text shorter than 3 characters.
                    last_text_edit = System.currentTimeMillis();
                    handler.postDelayed(inputFinishChecker, 750);
                }

                // Returning true consumes the search action so the keyboard does not handle it
                // too.
                return true;  // consume.
            }
            return false;
        });

        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                cancelRequest = false;

                // Every keystroke drops the pending check first. afterTextChanged then posts a new
                // one, so at most one check is queued and it fires 750 ms after the last edit.
                handler.removeCallbacks(inputFinishChecker);

                searchText = s.toString();

                if (searchText.isEmpty()) {
                    searchBarCross.setVisibility(View.GONE);
                } else {
                    searchBarCross.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Automatic search starts only from 3 characters. With fewer, the spinner is
                // hidden and nothing new is queued.
                if (s.length() >= 3) {
                    layoutHistoryResults.setVisibility(View.GONE);
                    progressLoadingSearch.setVisibility(View.VISIBLE);
                    last_text_edit = System.currentTimeMillis();
                    handler.postDelayed(inputFinishChecker, 750);
                } else if (progressLoadingSearch.getVisibility() == View.VISIBLE) {
                    progressLoadingSearch.setVisibility(View.GONE);
                }

                // Clearing the text cancels any queued check and empties the results. History is
                // shown again only while the search layout is visible.
                if (searchText.isEmpty()) {
                    handler.removeCallbacks(inputFinishChecker);
                    listPlacesSearch = new ArrayList<>();
                    if (adapterSearchMap != null) {
                        adapterSearchMap.setArrayListResults(listPlacesSearch);
                        adapterSearchMap.notifyDataSetChanged();
                    }

                    progressLoadingSearch.setVisibility(View.GONE);
                    if (layoutSearchMap.getVisibility() == View.VISIBLE) {
                        getUserHistorySearch();
                    }
                }
            }
        };

        editTextSearchMapa.addTextChangedListener(textWatcher);

        searchBarCross.setOnClickListener(view -> {
            // Clearing only non-empty text avoids a redundant watcher pass. The cleared text
            // reaches the watcher, which resets the results.
            if (!editTextSearchMapa.getText().toString().isEmpty()) {
                editTextSearchMapa.setText("");
            }
        });
    }

    /**
     * Each call flips one filter flag. Unknown types change nothing, and nothing is redrawn here.
     */
    public void updateTopFilters(String type) {
        switch (type) {
            case "saved":
                filterSaved = !filterSaved;

                break;
            case "visited":
                filterVisited = !filterVisited;

                break;
            case "locked":
                filterLocked = !filterLocked;
                break;
        }
    }

    /**
     * Outer and inner polygons differ by 0.002 in getTurfPolygon's first argument (0.1 vs 0.098).
     * The inner one becomes a hole, leaving a thin ring.
     */
    private Feature createFeatureRing(Point point) {
        Polygon polygon = getTurfPolygon(0.1f, point);
        Polygon polygon2 = getTurfPolygon(0.098000005f, point);

        List<Point> pointsOuter = TurfMeta.coordAll(polygon, false);
        List<Point> pointsInner = TurfMeta.coordAll(polygon2, false);

        return Feature.fromGeometry(Polygon.fromOuterInner(LineString.fromLngLats(pointsOuter), LineString.fromLngLats(pointsInner)));
    }

    private void showTutorialMap() {
        // The flag is cleared before the tutorial builds, so it is not started a second time while
        // showing.
        displayTutorial = false;

        // The pivot defaults to the view's centre, so the focus circle is placed over the middle
        // of the map.
        int x = (int) mapView.getPivotX();
        int y = (int) mapView.getPivotY();

        if (featureCollection != null && featureCollection.features() != null) {
            for (Feature feature : featureCollection.features()) {
                // Selection stops at the first feature with this id. Every feature must have an
                // "id" property, or equals() throws.
                if (feature.getStringProperty("id").equals("5356")) {
                    selectPoi(feature, true);

                    break;
                }
            }
        }

        FancyShowCaseView tutorial_page_1 = new FancyShowCaseView.Builder(requireActivity())
                .focusCircleAtPosition(x, y, 100)
                .backgroundColor(ContextCompat.getColor(ctx, R.color.black_tutorial_transparent))
                .customView(R.layout.custom_tutorial_map_page_1, view -> {
                })
                .build();


        FancyShowCaseView tutorial_page_2 = new FancyShowCaseView.Builder(requireActivity())
                .focusOn(floatingVisitPoi)
                .backgroundColor(ContextCompat.getColor(ctx, R.color.black_tutorial_transparent))
                .customView(R.layout.custom_tutorial_map_page_2, view -> {
                })
                .build();

        FancyShowCaseView tutorial_page_3 = new FancyShowCaseView.Builder(requireActivity())
                .focusOn(floatingLocation)
                .backgroundColor(ContextCompat.getColor(ctx, R.color.black_tutorial_transparent))
                .customView(R.layout.custom_tutorial_map_page_3, view -> {
                })
                .build();

        FancyShowCaseQueue fancyShowCaseQueue = new FancyShowCaseQueue()
                .add(tutorial_page_1)
                .add(tutorial_page_2)
                .add(tutorial_page_3);

        // When the tutorial ends, the POI is deselected and the location button is triggered. The
        // location tutorial follows only when GPS is on and a last location is known.
        fancyShowCaseQueue.setCompleteListener(() -> {
            deselectPoi();

            floatingLocation.callOnClick();

            if (locationComponent != null) {
                // Get GPS status
                LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
                boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (gpsEnabled && locationComponent.getLastKnownLocation() != null) {
                    showTutorialLocation();
                } else {
                    // Passing false leaves displayTutorialLocation untouched, so the location
                    // tutorial can still appear on a later run.
                    setUpFinishTutorial(false);
                }
            } else {
                setUpFinishTutorial(false);
            }
        });

        fancyShowCaseQueue.show();
    }

    private void showTutorialLocation() {
        int x = (int) mapView.getPivotX();
        int y = (int) mapView.getPivotY();

        displayTutorial = false;

        // This page shows 2000 ms after the queue starts. Its radius is 150 dp converted to
        // pixels.
        FancyShowCaseView tutorial_page_1 = new FancyShowCaseView.Builder(requireActivity())
                .focusCircleAtPosition(x, y, (int) Tools.convertDpToPixel(150, ctx))
                .backgroundColor(ContextCompat.getColor(ctx, R.color.black_tutorial_transparent))
                .customView(R.layout.custom_tutorial_map_page_4, view -> {
                })
                .delay(2000)
                .build();

        // The sheet stays hidden during this page; setUpFinishTutorial collapses it again.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        FancyShowCaseQueue fancyShowCaseQueue = new FancyShowCaseQueue()
                .add(tutorial_page_1);

        fancyShowCaseQueue.setCompleteListener(() -> setUpFinishTutorial(true));
        fancyShowCaseQueue.show();
    }

    /**
     * Gestures, map clicks and the navbar listener are restored. Both tutorial flags are then
     * persisted, with the location flag cleared only when that tutorial was shown.
     */
    private void setUpFinishTutorial(boolean location) {
        mapbox.getUiSettings().setAllGesturesEnabled(true);
        mapView.setOnTouchListener(null);

        listenerMapClick();


        displayTutorial = false;
        if (location) displayTutorialLocation = false;
        zoomInit = false;

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putBoolean("displayMapTutorial", displayTutorial);
        editor.putBoolean("displayMapTutorialLocation", displayTutorialLocation);

        // apply() writes asynchronously, but the in-memory preferences update immediately.
        editor.apply();

        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        ((MainActivity) requireActivity()).setListenerNavbar();
    }

}
