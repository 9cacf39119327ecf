/*
 * Lets the user pick points of interest for a route from a map fragment and a list fragment, shows
 * the picks in a bottom-sheet list, and saves the changes. The fragments call back into the public
 * methods to add or remove a POI, check for duplicates and capacity, and record the ids already on
 * the route. Each change updates three id lists that separate original, newly added and removed
 * ids. On confirm, a route with an id is updated by posting removals first and then additions from
 * the removal's success handler. Without a route id, the new ids go back to the caller as the
 * activity result. modifyingRoute is true while a request is in flight and blocks the toolbar up
 * action and the discard dialog.
 */
package com.lanranex.Activities.Routes.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.Fragments.Map.Models.POIMap;
import com.lanranex.Fragments.Routes.Fragments.AddItemRouteListFragment;
import com.lanranex.Fragments.Routes.Fragments.AddItemRouteMapFragment;
import com.lanranex.R;
import com.mapbox.geojson.Feature;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddItemRouteContainerActivity extends AppCompatActivity {

    private Context ctx;

    /**
     * True from the moment a delete or add request is queued until its response or error handler
     * clears it; onSupportNavigateUp and the discard dialog check it.
     */
    private boolean modifyingRoute = false;

    /**
     * Created only on the first switch to the list view, so it stays null until then and every use
     * outside that path checks for null.
     */
    private AddItemRouteListFragment listFragment;
    private AddItemRouteMapFragment mapFragment;
    private FragmentManager fm;

    private TextView textViewCountPoisAdded, textViewDivider, textViewTotal, textViewPois;
    private FragmentContainerView fragmentContainer;

    /**
     * The POIs currently selected, in the same order as the bottom-sheet adapter positions; its
     * size is the count shown against maxItems.
     */
    private ArrayList<POIMap> listMapListPois = new ArrayList<>();

    public String idRoute;
    private String idFolder;
    private int maxItems;
    private int numItems;

    private LottieAnimationView progressLottie;
    private LinearLayout addPoiRouteProgressBar,buttonListPoisAdded, buttonPoisToAdd;
    private BottomSheetBehavior bottomSheetBehavior;
    private ConstraintLayout layoutParentDiscover;

    private RecyclerView recyclerViewPoisToAdd;

    /**
     * Ids already saved on the route, filled through addPoisRoute; they decide whether an add or
     * remove counts as a new id or as a deletion.
     */
    private ArrayList<String> listPoisRoute = new ArrayList<>();
    /**
     * Ids added in this session that were not restored from the deleted list; these are posted by
     * addRoutePois or returned as the activity result.
     */
    private ArrayList<String> listNewPoisRoute = new ArrayList<>();
    /**
     * Ids from listPoisRoute that the user removed in this session; a non-empty list makes the
     * confirm button post deleteRouteItemsById first.
     */
    private ArrayList<String> listDeltedPoisRoute = new ArrayList<>();

    private ListPoisToAddAdapter poisToAddAdapter;

    /**
     * Time of the last accepted delete tap; it is shared by all rows, so two taps on different
     * rows within delayClick still count as one.
     */
    private long mLastClickTime = 0;
    /**
     * Minimum gap in milliseconds between accepted delete taps in the bottom-sheet list.
     */
    private final Integer delayClick = 800;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_item_route_container);
        ctx = this;
        Tools.addTrackingFragment(getClass().getSimpleName());

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView main_toolbar_title = findViewById(R.id.main_toolbar_title);
        main_toolbar_title.setText(ctx.getResources().getString(R.string.add_poi_to_route));
        main_toolbar_title.setPadding(0, 0, (int) Tools.convertDpToPixel(getResources().getInteger(R.integer.spacing_item_toolbar), ctx), 0);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Without extras, idRoute stays null (new-route mode) and maxItems and numItems stay 0.
        if(getIntent().getExtras() != null) {
            idRoute = getIntent().getExtras().getString("idRoute", null);
            idFolder = getIntent().getExtras().getString("idFolder");
            maxItems = getIntent().getExtras().getInt("maxItems");
            numItems = getIntent().getExtras().getInt("numItems");
        }

        fm = getSupportFragmentManager();
        fragmentContainer = findViewById(R.id.fragmentContainer);

        buttonListPoisAdded = findViewById(R.id.buttonListPoisAdded);
        buttonPoisToAdd = findViewById(R.id.buttonPoisToAdd);
        textViewPois = findViewById(R.id.textViewPois);

        layoutParentDiscover = findViewById(R.id.bottomSheetDiscover);
        bottomSheetBehavior = BottomSheetBehavior.from(layoutParentDiscover);
        recyclerViewPoisToAdd = findViewById(R.id.recyclerViewPoisToAdd);
        textViewCountPoisAdded = findViewById(R.id.textViewCountPoisAdded);
        textViewDivider = findViewById(R.id.textViewDivider);
        textViewTotal = findViewById(R.id.textViewTotal);
        addPoiRouteProgressBar = findViewById(R.id.addPoiRouteProgressBar);
        progressLottie = findViewById(R.id.progressLottie);

        // The sheet starts hidden; it is opened only by buttonListPoisAdded when at least one POI
        // is selected.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Hiding the sheet by any means turns the list fragment's filter control back off,
                // matching the button that hides it.
                if(newState == BottomSheetBehavior.STATE_HIDDEN) {
                    if(listFragment != null) {
                        listFragment.setVisibilityFilter(false);
                    }
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        // Shows the capacity; textViewCountPoisAdded supplies the current count beside it.
        textViewTotal.setText(String.valueOf(maxItems));

        // The adapter must exist before the map fragment is added, since addAllFeaturesRoute and
        // addPoiToArrayList notify it.
        initRecyclerViewPoisToAdd();

        initFragmentsAddItemRoute();

        listenerGeneral();

    }

    private void initFragmentsAddItemRoute() {
        // The map fragment gets the route id and the current item count and is the first view
        // shown.
        mapFragment = new AddItemRouteMapFragment(AddItemRouteContainerActivity.this, idRoute, numItems);
        fm.beginTransaction().add(R.id.fragmentContainer, mapFragment).show(mapFragment).commitAllowingStateLoss();
    }

    private void initRecyclerViewPoisToAdd() {
        poisToAddAdapter = new ListPoisToAddAdapter();
        recyclerViewPoisToAdd.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewPoisToAdd.setAdapter(poisToAddAdapter);
    }

    /**
     * Shows either the map or the list fragment. On the first list request the list fragment is
     * created with the given POIs and added; later requests pass it the new array and unhide it.
     * The map branch hides listFragment, so it expects the list branch to have run before.
     */
    public void switchFragmentAddItemsRoute(int fragment, ArrayList<POIMap> arrayList) {
        if(fragment == Constants.ROUTE_MAP_FRAGMENT) {
            fm.beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out).hide(listFragment).show(mapFragment).commitAllowingStateLoss();
        } else {
            if(listFragment != null) {
                listFragment.setArrayListPois(arrayList);
                fm.beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out).hide(mapFragment).show(listFragment).commitAllowingStateLoss();
            } else {
                listFragment = new AddItemRouteListFragment(idRoute, AddItemRouteContainerActivity.this, arrayList);
                fm.beginTransaction().add(R.id.fragmentContainer, listFragment).hide(mapFragment).show(listFragment).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // While a request is in flight the up arrow does nothing, but it still reports the event
        // as handled.
        if (!modifyingRoute) {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // With no pending additions or removals the activity closes at once; otherwise the user
        // must confirm discarding them.
        if(listDeltedPoisRoute.isEmpty() && listNewPoisRoute.isEmpty()) {
            super.onBackPressed();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.discard));
            builder.setMessage(getString(R.string.discard_changes));
            builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                super.onBackPressed();
                dialog.dismiss();});
            builder.setNegativeButton(getString(R.string.no), (dialog, which) -> {
                dialog.dismiss();});

            // While a request is running the dialog is not shown, so back is ignored until the
            // request ends.
            if (!modifyingRoute) {
                builder.show();
            }
        }
    }

    private void listenerGeneral() {
        // Toggles the sheet: it opens only when hidden and with at least one selected POI; any
        // other state, including an empty selection, hides it.
        buttonListPoisAdded.setOnClickListener(v -> {
            if(bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN && listMapListPois.size() > 0) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                if(listFragment != null) {
                    listFragment.setVisibilityFilter(true);
                }

                Tools.logFirebaseEvent(ctx, new String[] {"type"}, new String[] {"open bottom list pois"},"select_action");
            } else {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                if(listFragment != null) {
                    listFragment.setVisibilityFilter(false);
                }

                Tools.logFirebaseEvent(ctx, new String[] {"type"}, new String[] {"close bottom list pois"},"select_action");
            }
        });

        // With a route id and a non-empty selection, removals are sent first (the additions follow
        // from that request's success handler), then additions alone, or the activity just closes
        // when nothing changed; an empty selection does nothing. Without a route id, the new ids
        // are returned to the caller, or a warning is shown when none were added.
        buttonPoisToAdd.setOnClickListener(v -> {
            if(idRoute != null) {
                if(listMapListPois.size() > 0) {
                    if(!listDeltedPoisRoute.isEmpty()) {
                        deleteRouteItemsById();
                    } else if (!listNewPoisRoute.isEmpty()) {
                        addRoutePois();
                    } else {
                        finish();
                    }
                }
            } else {
                if (!listNewPoisRoute.isEmpty()) {
                    Intent returnIntent = new Intent();
                    // The extra holds the ArrayList of new POI ids as a serializable list.
                    returnIntent.putExtra("listPoisAdded", listNewPoisRoute);
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                } else {
                    Toast.makeText(ctx, ctx.getString(R.string.add_poi_to_route_warning), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Appends a batch of POIs, refreshes the whole list, then sets the highlighted or grey style
     * from the resulting size; with an empty batch and an empty selection the sheet is also
     * hidden.
     */
    public void addAllFeaturesRoute(ArrayList<POIMap> arrayList) {
        listMapListPois.addAll(arrayList);

        poisToAddAdapter.notifyDataSetChanged();

        if(listMapListPois.size() > 0) {
            String countPoisMap = String.valueOf(listMapListPois.size());
            textViewCountPoisAdded.setText(countPoisMap);
            buttonListPoisAdded.setBackground(ContextCompat.getDrawable(ctx, R.drawable.rounded_items_edit_route_focus));
            textViewCountPoisAdded.setTextColor(ContextCompat.getColor(ctx, R.color.colorPrimary));
            textViewDivider.setTextColor(ContextCompat.getColor(ctx, R.color.colorPrimary));
            textViewTotal.setTextColor(ContextCompat.getColor(ctx, R.color.colorPrimary));
            textViewPois.setTextColor(ContextCompat.getColor(ctx, R.color.colorPrimary));

            buttonPoisToAdd.setBackground(ContextCompat.getDrawable(ctx, R.drawable.rounded_background_5dp_color_primary));
        } else {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            buttonListPoisAdded.setBackground(ContextCompat.getDrawable(ctx, R.drawable.rounded_button_count_pois_route));
            textViewCountPoisAdded.setTextColor(ContextCompat.getColor(ctx, R.color.light_grey));
            textViewDivider.setTextColor(ContextCompat.getColor(ctx, R.color.light_grey));
            textViewTotal.setTextColor(ContextCompat.getColor(ctx, R.color.light_grey));
            textViewPois.setTextColor(ContextCompat.getColor(ctx, R.color.light_grey));

            buttonPoisToAdd.setBackground(ContextCompat.getDrawable(ctx, R.drawable.rounded_background_5dp_color_light_grey));
        }
    }

    /**
     * Selects one POI: it adds it to the list and the map layer, updates the counter, then updates
     * the id bookkeeping. Example: with route ids [A], removing A puts A in the deleted list;
     * adding A again takes it out of that list instead of adding it to the new ids. Adding B,
     * which is not on the route, puts B in the new ids.
     */
    public void addPoiToArrayList(POIMap feature, Feature featureSource) {
        listMapListPois.add(feature);

        mapFragment.addSymbolLayerAdded(featureSource);

        // The new item is always last, so only its position is inserted.
        poisToAddAdapter.notifyItemInserted(listMapListPois.size() - 1);

        String countPoisMap = String.valueOf(listMapListPois.size());
        textViewCountPoisAdded.setText(countPoisMap);

        if(listPoisRoute.contains(feature.getId()) && listDeltedPoisRoute.contains(feature.getId())) {
            listDeltedPoisRoute.remove(feature.getId());
        } else {
            listNewPoisRoute.add(feature.getId());
        }

        // After an add the size is at least one, so this always applies the highlighted style.
        if(listMapListPois.size() > 0) {
            buttonListPoisAdded.setBackground(ContextCompat.getDrawable(ctx, R.drawable.rounded_items_edit_route_focus));
            textViewCountPoisAdded.setTextColor(ContextCompat.getColor(ctx, R.color.colorPrimary));

            textViewDivider.setTextColor(ContextCompat.getColor(ctx, R.color.colorPrimary));
            textViewTotal.setTextColor(ContextCompat.getColor(ctx, R.color.colorPrimary));
            textViewPois.setTextColor(ContextCompat.getColor(ctx, R.color.colorPrimary));

            buttonPoisToAdd.setBackground(ContextCompat.getDrawable(ctx, R.drawable.rounded_background_5dp_color_primary));
        }
    }

    /**
     * Deselects a POI matched by id: it removes it from the map layer and the list, notifies the
     * adapter at its old index, then updates the id bookkeeping. For a route id not yet marked
     * deleted, the id is marked deleted; otherwise it is dropped from the new ids. Example: route
     * ids [A], new ids [B]; removing A gives deleted [A], removing B leaves new ids empty.
     */
    public void removePoiFromArrayList(POIMap POIMap) {
        int positionDeleted = 0;
        for (POIMap POIMapAdded : listMapListPois) {
            if (POIMapAdded.getId().equals(POIMap.getId())) {
                mapFragment.removeSymbolLayerAdded(POIMapAdded.getId());
                // The index is read before removal so the adapter can be told which row left.
                positionDeleted = listMapListPois.indexOf(POIMapAdded);
                listMapListPois.remove(POIMapAdded);
                // Stops after the first match, so at most one entry with the id is removed, and
                // the for-each loop is never advanced after the list changes.
                break;
            }
        }

        poisToAddAdapter.notifyItemRemoved(positionDeleted);

        String countPoisMap = String.valueOf(listMapListPois.size());
        textViewCountPoisAdded.setText(countPoisMap);

        if(listPoisRoute.contains(POIMap.getId()) && !listDeltedPoisRoute.contains(POIMap.getId())) {
            listDeltedPoisRoute.add(POIMap.getId());
        } else {
            listNewPoisRoute.remove(POIMap.getId());
        }

        // When the last POI is removed the sheet closes and every control returns to the grey
        // style.
        if(listMapListPois.size() == 0) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            buttonListPoisAdded.setBackground(ContextCompat.getDrawable(ctx, R.drawable.rounded_button_count_pois_route));
            textViewCountPoisAdded.setTextColor(ContextCompat.getColor(ctx, R.color.light_grey));

            textViewDivider.setTextColor(ContextCompat.getColor(ctx, R.color.light_grey));
            textViewTotal.setTextColor(ContextCompat.getColor(ctx, R.color.light_grey));
            textViewPois.setTextColor(ContextCompat.getColor(ctx, R.color.light_grey));

            buttonPoisToAdd.setBackground(ContextCompat.getDrawable(ctx, R.drawable.rounded_background_5dp_color_light_grey));
        }
    }

    /**
     * Records an id that is already saved on the route.
     */
    public void addPoisRoute(String id) {
        listPoisRoute.add(id);
    }

    /**
     * Linear search of the current selection by id.
     */
    public boolean checkIfPoiExists(String id) {
        boolean poiExists = false;
        for (POIMap POIMapAdded : listMapListPois) {
            if (POIMapAdded.getId().equals(id)) {
                poiExists = true;
                break;
            }
        }

        return poiExists;
    }

    /**
     * Checks the selection size against maxItems. With maxItems 10 and 10 selected, completeRoute
     * true returns true (only more than 10 fails), while false returns false (10 or more fails).
     */
    public boolean checkIfHasSpace(boolean completeRoute) {
        boolean hasSpace = true;
        if (completeRoute) {
            if(listMapListPois.size() > maxItems) {
                hasSpace = false;
            }
        } else {
            if(listMapListPois.size() >= maxItems) {
                hasSpace = false;
            }
        }

        return hasSpace;
    }

    /**
     * Returns true if the sheet was already hidden; otherwise hides it and returns false.
     */
    public boolean hideBottomSheetBehavior() {
        boolean hidden = true;
        if(bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            hidden = false;
        }

        return hidden;
    }

    /**
     * Posts the removed ids. The button stays disabled until the request ends. updateRoute is
     * true only when no addRoutePois call will follow.
     */
    private void deleteRouteItemsById() {
        try {
            // Disabling the button stops a second tap from queuing another request.
            buttonPoisToAdd.setEnabled(false);

            addPoiRouteProgressBar.setVisibility(View.VISIBLE);
            progressLottie.playAnimation();

            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("idRoute", idRoute);
            // The additions step, if any, runs only after this request succeeds, from its response
            // handler.
            jsonObject.put("updateRoute", listNewPoisRoute.isEmpty());
            // Sends the removed ids as a JSON array under items.
            jsonObject.put("items", new JSONArray(listDeltedPoisRoute));

            VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST, "https://api.routes-service.example/v19/routes/deleteRouteItemsByIdPoi.php", jsonObject,
                    response -> {
                        try {
                            JSONObject jsonObjectRC = new JSONObject(new String(response.data));
                            int responseCode = jsonObjectRC.getInt("rc");

                            switch (responseCode) {
                                case 100:
                                    // When additions are pending, the same progress and disabled
                                    // button carry over to addRoutePois; the return skips the
                                    // re-enable below.
                                    if (listNewPoisRoute.size() > 0) {
                                        addRoutePois();
                                        return;
                                    } else {
                                        Toast.makeText(ctx, ctx.getString(R.string.route_updated), Toast.LENGTH_SHORT).show();
                                        // The result code tells the caller the route changed; the
                                        // activity closes without resetting the progress view.
                                        this.setResult(Constants.RESULT_CODE_ADD_POIS_TO_ROUTE, new Intent());
                                        modifyingRoute = false;
                                        finish();
                                    }
                                    break;
                                case 101:
                                    modifyingRoute = false;
                                    addPoiRouteProgressBar.setVisibility(View.GONE);
                                    Toast.makeText(this.ctx, getString(R.string.error_deleting_elements), Toast.LENGTH_SHORT).show();
                                    break;
                                case 500:
                                    modifyingRoute = false;
                                    addPoiRouteProgressBar.setVisibility(View.GONE);
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                                default:
                                    break;
                            }

                            // Reached for codes other than 100 and for 100 without pending
                            // additions, so the button is usable again.
                            buttonPoisToAdd.setEnabled(true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            modifyingRoute = false;
                            buttonPoisToAdd.setEnabled(true);
                            addPoiRouteProgressBar.setVisibility(View.GONE);
                        }
                    },  error -> {
                        modifyingRoute = false;
                        buttonPoisToAdd.setEnabled(true);
                        addPoiRouteProgressBar.setVisibility(View.GONE);
                        Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                    }
            );

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(request);
            // Set after queuing; the response is delivered later on the main thread, so the
            // handlers clear it afterwards.
            modifyingRoute = true;
        } catch (JSONException ignored) {
            ignored.printStackTrace();
        }
    }

    private void addRoutePois() {
        try {
            buttonPoisToAdd.setEnabled(false);

            // When chained from deleteRouteItemsById the progress view is already visible, so the
            // animation is not restarted.
            if(addPoiRouteProgressBar.getVisibility() != View.VISIBLE) {
                addPoiRouteProgressBar.setVisibility(View.VISIBLE);
                progressLottie.playAnimation();
            }

            if(bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("idRoute", idRoute);
            // Always true here because this is the final request of a save.
            jsonObject.put("updateRoute", true);
            jsonObject.put("pois", new JSONArray(listNewPoisRoute));
            // Sends idFolder under idItem together with the new ids in pois.
            jsonObject.put("idItem", idFolder);

            VolleyMultipartRequest addRoutePoisRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.routes-service.example/v19/routes/addRoutePois.php", jsonObject,
                    response -> {
                        try {
                            JSONObject jsonObjectRC = new JSONObject(new String(response.data));
                            int responseCode = jsonObjectRC.getInt("rc");

                            switch (responseCode) {
                                case 100:
                                    Toast.makeText(ctx, ctx.getString(R.string.route_updated), Toast.LENGTH_SHORT).show();
                                    // The result code tells the caller the route changed before
                                    // the activity closes.
                                    setResult(Constants.RESULT_CODE_ADD_POIS_TO_ROUTE, new Intent());
                                    finish();
                                    break;
                                case 101:
                                    addPoiRouteProgressBar.setVisibility(View.GONE);
                                    Toast.makeText(this.ctx, getString(R.string.poi_already_exist_on_route), Toast.LENGTH_SHORT).show();
                                    break;
                                case 112:
                                    addPoiRouteProgressBar.setVisibility(View.GONE);
                                    Toast.makeText(this.ctx, getString(R.string.not_enough_space), Toast.LENGTH_SHORT).show();
                                    break;
                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                                default:
                                    break;
                            }

                            // Any handled code lets the user try again; the selection and id lists
                            // are kept, so a retry posts the same ids.
                            buttonPoisToAdd.setEnabled(true);
                            modifyingRoute = false;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            modifyingRoute = false;
                            buttonPoisToAdd.setEnabled(true);
                            addPoiRouteProgressBar.setVisibility(View.GONE);
                        }
                    },  error -> {
                modifyingRoute = false;
                buttonPoisToAdd.setEnabled(true);
                addPoiRouteProgressBar.setVisibility(View.GONE);
                Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            }) {};

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(addRoutePoisRequest);
            // Flags the request as running so the up action and discard dialog are held back until
            // a handler clears it.
            modifyingRoute = true;

            Tools.logFirebaseEvent(ctx, new String[] {"type"}, new String[] {"add to route list pois"}, "select_action");
        } catch (JSONException ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Passes the refresh on to the map fragment.
     */
    public void updateAdapterLayoutPoisMap() {
        mapFragment.updateAdapterLayoutPois();
    }

    /**
     * Binds listMapListPois into the bottom sheet rows, each with title, category, image, rating
     * and a delete button.
     */
    private class ListPoisToAddAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        // Create new views (invoked by the layout manager)
        @Override
        public @NotNull RecyclerView.ViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
            // create a new view
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_list_pois_to_add_route, parent, false);
            return new ViewHolderItem(view);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(@NotNull RecyclerView.ViewHolder holder, int position) {

            // Every row uses the same view type, so the holder is always a ViewHolderItem.
            ViewHolderItem viewHolderItem = (ViewHolderItem) holder;

            // - get data from your itemsData at this position
            // - replace the contents of the view with that itemsData

            viewHolderItem.textViewNamePoi.setText(listMapListPois.get(holder.getAbsoluteAdapterPosition()).getTitle());
            // Category text comes from getCategory of the same item as the title.
            viewHolderItem.categoriaPoi.setText(listMapListPois.get(holder.getAbsoluteAdapterPosition()).getCategory());

            // Loads the POI image with a cross-fade, caches it on disk, and falls back to
            // default_image when loading fails.
            Glide.with(ctx)
                    .load(listMapListPois.get(holder.getAbsoluteAdapterPosition()).getImage())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                    .error(R.drawable.default_image)
                    .into(viewHolderItem.imageViewImagePoi);

            // The rating arrives as text; a value that parses to zero hides the bar, for example
            // "0" or "0.0", and any other number is shown.
            if(Float.parseFloat(listMapListPois.get(holder.getAbsoluteAdapterPosition()).getRating()) == 0) {
                viewHolderItem.ratingBarPoi.setVisibility(View.GONE);
            } else {
                viewHolderItem.ratingBarPoi.setVisibility(View.VISIBLE);
                viewHolderItem.ratingBarPoi.setRating(Float.parseFloat(listMapListPois.get(holder.getAbsoluteAdapterPosition()).getRating()));
            }

            // The position is read again at click time, so after earlier removals the tap still
            // targets the row's current item.
            viewHolderItem.imageViewDeleteRoute.setOnClickListener(v -> {
                // Taps within 800 ms of the last accepted one are dropped.
                if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"delete item from bottom layout"}, "select_action");

                // Goes through the same removal path as the fragments so the map layer and id
                // lists stay in sync, then both fragments refresh.
                removePoiFromArrayList(listMapListPois.get(holder.getAbsoluteAdapterPosition()));
                mapFragment.updateAdapterLayoutPois();

                if(listFragment != null) {
                    listFragment.updateAdapterLayoutPois();
                }
            });
        }

        @Override
        public int getItemCount() {
            // Row count follows the shared selection list directly.
            return listMapListPois.size();
        }

        /**
         * Caches the row's views once at creation so binding does not search the layout again.
         */
        public class ViewHolderItem extends RecyclerView.ViewHolder {
            private ImageView imageViewImagePoi, imageViewDeleteRoute;
            private TextView textViewNamePoi, categoriaPoi;
            private RatingBar ratingBarPoi;

            public ViewHolderItem(View itemView)
            {
                super(itemView);

                textViewNamePoi = itemView.findViewById(R.id.textViewNamePoi);
                categoriaPoi = itemView.findViewById(R.id.textViewCategoryPoi);
                imageViewImagePoi = itemView.findViewById(R.id.imageViewPoi);
                ratingBarPoi = itemView.findViewById(R.id.ratingBarPoi);
                imageViewDeleteRoute = itemView.findViewById(R.id.imageViewDeleteRoute);
            }
        }
    }
}
