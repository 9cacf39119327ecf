/*
 * Lets the user type a place search or toggle map filters, then hands the result back to the
 * activity that launched it. Typed text is debounced through a runnable posted on a handler, then
 * sent to the Mapbox geocoding API; once that answers, a server POI search appends its matches to
 * the same shared list shown in the RecyclerView. Category taps edit two shared filter lists, and
 * top filter taps flip three boolean flags and edit one of those lists. The check icon returns all
 * of this with a filter result code, while back returns only the typed text. onCreate must read
 * the launch extras before initFilters and the listeners run, since both depend on those fields.
 */
package com.lanranex.Activities.Map.Activities;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.lanranex.Activities.Map.Adapters.ListPlacesSearchMapAdapter;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.Fragments.Map.Models.FilterMap;
import com.lanranex.Fragments.Map.Models.PlacesSearch;
import com.lanranex.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchMapActivity extends AppCompatActivity {

    /**
     * The caller's position, read from the launch extras. It biases the Mapbox query through
     * proximity, centers the server POI search and is the origin used by calculateDistance.
     */
    private Double latitude, longitude;
    /**
     * Application context set in onCreate, used for resources, toasts, keyboard helpers, analytics
     * events and the adapters.
     */
    private Context ctx;
    private RecyclerView recyclerViewSearchMap;
    private EditText editText;
    /**
     * buttonSearchClear is shown only while there is text. The three top filter icons are
     * ImageViews whose drawable is swapped by updateTopFilters, unlike the category icons, which
     * are tinted.
     */
    private ImageView buttonSearchClear, iconCheckFilter, iconFilterLocked, iconFilterSaved, iconFilterVisited;
    /**
     * Current query text. It is seeded from the "textSearch" extra, then overwritten by
     * onTextChanged on every keystroke, so afterTextChanged and inputFinishChecker read the latest
     * text.
     */
    private String searchText;
    /**
     * The item rows are the tap targets wired in listenersFilters. The matching icon layouts carry
     * the tint that marks a category as on (colorPrimary) or off (grey).
     */
    private LinearLayout linearLayoutEmptyResults, layoutFilterParent, layoutParentFilters, linearLayoutLoading,itemFilterVisit,itemFilterSaved,itemFilterLocked,itemFilterAttraction,itemFilterBridge,itemFilterReligous,itemFilterPark,itemFilterMonument,itemFilterHistorical,itemFilterFountain,itemFilterCultural,itemFilterAdministrative,iconFilterAdministrative,iconFilterCultural,iconFilterFountain,iconFilterHistorical,iconFilterMonument,iconFilterPark,iconFilterBridge,iconFilterReligous,iconFilterAttraction;
    private ConstraintLayout layoutSearchBar;
    /**
     * Top filter flags, toggled by their rows and returned as extras. They are unboxed in
     * updateTopFilters, so they must be set before initFilters runs; getBoolean yields false when
     * a key is absent from the extras.
     */
    private Boolean filterVisited, filterSaved, filterLocked;
    /**
     * Category filters only, the list meant for the query. checkFilter adds and removes entries
     * here by nameDB.
     */
    private ArrayList<FilterMap> listFilterMapQUERY = new ArrayList<>();
    /**
     * All active filters for display: the same category FilterMap instances as listFilterMapQUERY,
     * plus any visited, saved or locked entries, which are inserted at index 0.
     */
    private ArrayList<FilterMap> listFilterMap = new ArrayList<>();
    /**
     * Scratch slot reused by whichever handler last built a FilterMap. Each builder adds it to a
     * list right away, so its value afterwards does not matter.
     */
    private FilterMap filter;

    /**
     * Debounce window: a search runs only after this long with no new keystroke. Example: typing
     * "par" and pausing runs inputFinishChecker 800 ms after the last letter.
     */
    private final long DELAY = 800L; // ms
    /**
     * Wall-clock time of the last edit of three or more characters, compared in
     * inputFinishChecker.
     */
    private long last_text_edit = 0L;
    /**
     * Built with the thread that creates the activity, so the posted runnable runs on the UI
     * thread and may touch views directly.
     */
    private final Handler handler = new Handler();
    /**
     * Time of the last accepted tap on iconCheckFilter, on the elapsedRealtime clock, so
     * wall-clock changes do not affect it.
     */
    private long mLastClickTime = 0;
    /**
     * Taps on iconCheckFilter less than this many milliseconds after the previous accepted tap are
     * ignored.
     */
    private final Integer delayClick = 1000;

    /**
     * Null until the first search with results, then reused or rebuilt by the network callbacks.
     */
    private ListPlacesSearchMapAdapter adapter;
    /**
     * Shared results list. getPlacesMapbox starts a fresh one for each search, and searchPois
     * appends the server matches to that same list.
     */
    private ArrayList<PlacesSearch> listPlacesSearch = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_map);

        ctx = this.getApplication();
        // Nulls the shared element transitions used when this activity exits and when it is
        // re-entered.
        getWindow().setSharedElementReturnTransition(null);
        getWindow().setSharedElementReenterTransition(null);
        getIntent().getBundleExtra("");

        // The caller is expected to supply all of these extras. searchText and the three flags are
        // dereferenced unconditionally further down.
        if (getIntent().getExtras() != null) {
            latitude = getIntent().getExtras().getDouble("latitude");
            longitude = getIntent().getExtras().getDouble("longitude");
            searchText = getIntent().getExtras().getString("textSearch");
            filterVisited = getIntent().getExtras().getBoolean("filterVisited");
            filterSaved = getIntent().getExtras().getBoolean("filterSaved");
            filterLocked = getIntent().getExtras().getBoolean("filterLocked");
            // Unchecked casts of the caller's current filter lists. They are edited by the filter
            // handlers and sent back by returnIntent.
            listFilterMapQUERY = (ArrayList<FilterMap>) getIntent().getExtras().getSerializable("listFilterMapQUERY");
            listFilterMap = (ArrayList<FilterMap>) getIntent().getExtras().getSerializable("listFilterMap");
        }
        recyclerViewSearchMap = findViewById(R.id.recyclerViewSearchMap);
        editText = findViewById(R.id.editText);
        buttonSearchClear = findViewById(R.id.imageViewClear);
        ImageView imageViewBack = findViewById(R.id.imageViewBack);
        linearLayoutEmptyResults = findViewById(R.id.linearLayoutEmptyResults);
        linearLayoutLoading = findViewById(R.id.linearLayoutLoading);
        layoutParentFilters = findViewById(R.id.layoutFiltersCategories);
        layoutFilterParent = findViewById(R.id.layoutFilterParent);
        iconCheckFilter = findViewById(R.id.iconCheckFilter);
        layoutSearchBar = findViewById(R.id.layoutSearchBar);

        itemFilterAdministrative = findViewById(R.id.itemFilterAdministrative);
        itemFilterCultural = findViewById(R.id.itemFilterCultural);
        itemFilterFountain = findViewById(R.id.itemFilterFountain);
        itemFilterHistorical = findViewById(R.id.itemFilterHistorical);
        itemFilterMonument = findViewById(R.id.itemFilterMonument);
        itemFilterPark = findViewById(R.id.itemFilterPark);
        itemFilterBridge = findViewById(R.id.itemFilterBridge);
        itemFilterReligous = findViewById(R.id.itemFilterReligous);
        itemFilterVisit = findViewById(R.id.itemFilterVisit);
        itemFilterSaved = findViewById(R.id.itemFilterSaved);
        itemFilterLocked = findViewById(R.id.itemFilterLocked);
        itemFilterAttraction = findViewById(R.id.itemFilterAttraction);

        iconFilterAdministrative = findViewById(R.id.iconFilterAdministrative);
        iconFilterCultural = findViewById(R.id.iconFilterCultural);
        iconFilterFountain = findViewById(R.id.iconFilterFountain);
        iconFilterHistorical = findViewById(R.id.iconFilterHistorical);
        iconFilterMonument = findViewById(R.id.iconFilterMonument);
        iconFilterPark = findViewById(R.id.iconFilterPark);
        iconFilterBridge = findViewById(R.id.iconFilterBridge);
        iconFilterReligous = findViewById(R.id.iconFilterReligous);
        iconFilterVisited = findViewById(R.id.iconFilterVisited);
        iconFilterSaved = findViewById(R.id.iconFilterSaved);
        iconFilterLocked = findViewById(R.id.iconFilterLocked);
        iconFilterAttraction = findViewById(R.id.iconFilterAttraction);

        //init filters
        initFilters();

        // Any text other than the placeholder string means the caller already had a query, so the
        // filters are hidden and the search starts at once. setText here runs before the
        // TextWatcher is attached, so it does not post a second debounced search.
        if (!searchText.trim().equals(getResources().getString(R.string.search_pois))) {
            layoutParentFilters.setVisibility(View.GONE);
            layoutFilterParent.setVisibility(View.GONE);
            editText.setText(searchText);
            buttonSearchClear.setVisibility(View.VISIBLE);
            linearLayoutLoading.setVisibility(View.VISIBLE);
            //Search Places API
            getPlacesMapbox(searchText);
        } else {
            // The placeholder text means there is no query yet, so the filter panel stays visible
            // and its icons bounce once.
            animateFiltersIni();
        }

        // TextWatcher calls onTextChanged before afterTextChanged for each edit, so searchText is
        // already current when afterTextChanged reads it.
        editText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Only text of three or more characters is searched. Shorter text cancels any
                // pending search in onTextChanged without scheduling a new one, and the spinner
                // stays hidden. Example: deleting from "pari" to "pa" leaves nothing pending.
                if( s.length() >= 3 ) {
                    layoutParentFilters.setVisibility(View.GONE);
                    layoutFilterParent.setVisibility(View.GONE);
                    linearLayoutLoading.setVisibility(View.VISIBLE);
                    last_text_edit = System.currentTimeMillis();
                    // Each qualifying edit posts a fresh checker. The previous one was already
                    // removed in onTextChanged, so only the checker of the last keystroke runs.
                    handler.postDelayed(inputFinishChecker, DELAY);
                }
                // Empty text restores the filter panel and hides the clear button, the empty
                // results message and the spinner.
                if(searchText.isEmpty()) {
                    buttonSearchClear.setVisibility(View.GONE);
                    linearLayoutEmptyResults.setVisibility(View.GONE);
                    linearLayoutLoading.setVisibility(View.GONE);
                    layoutParentFilters.setVisibility(View.VISIBLE);
                    layoutFilterParent.setVisibility(View.VISIBLE);
                } else {
                    buttonSearchClear.setVisibility(View.VISIBLE);
                }
            }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // user is typing: reset already started timer (if existing)
                handler.removeCallbacks(inputFinishChecker);
                // Hidden on every keystroke; afterTextChanged shows it again when the text is long
                // enough.
                linearLayoutLoading.setVisibility(View.GONE);
                searchText = s.toString();
            }
        });


        // Clearing the field fires the watcher, which restores the filter panel. searchText is
        // then reset and the result list hidden.
        buttonSearchClear.setOnClickListener(view -> {
            editText.setText("");
            searchText = "";
            animateRecyclerViewClose();
        });

        imageViewBack.setOnClickListener(view -> {
            onBackPressed();
        });

        // Debounces the tap so a quick double tap cannot call returnIntent twice. Example: taps at
        // elapsedRealtime 5000 and 5600 differ by 600, which is under 1000, so the second tap is
        // dropped.
        iconCheckFilter.setOnClickListener(view -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            returnIntent();
        });

        listenersFilters();

        editText.requestFocus();

        //We show the keyboard
        Tools.showKeyboardFrom(ctx);

    }

    /**
     * Wires each category row to checkFilter and each top filter row to its flag, and logs one
     * analytics event per tap. The first checkFilter argument is the nameDB matched in the lists.
     * The second picks the label resource and may differ from it, as with "monument" and
     * "monuments".
     */
    private void listenersFilters() {

        itemFilterAdministrative.setOnClickListener(view -> {
            checkFilter("administrative", "administrative");
            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"filter administrative map"}, "select_action");
        });

        itemFilterCultural.setOnClickListener(view -> {
            checkFilter("cultural", "cultural");
            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"filter cultural map"}, "select_action");
        });

        itemFilterFountain.setOnClickListener(view -> {
            checkFilter("fountain", "fountain");
            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"filter fountain map"}, "select_action");
        });

        itemFilterHistorical.setOnClickListener(view -> {
            checkFilter("historical", "historical");
            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"filter historical map"}, "select_action");
        });

        itemFilterMonument.setOnClickListener(view -> {
            checkFilter("monument", "monuments");
            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"filter monuments map"}, "select_action");
        });

        itemFilterPark.setOnClickListener(view -> {
            checkFilter("park", "parks");
            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"filter parks map"}, "select_action");
        });

        itemFilterBridge.setOnClickListener(view -> {
            checkFilter("bridge", "bridges");
            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"filter bridges map"}, "select_action");
        });

        itemFilterReligous.setOnClickListener(view -> {
            checkFilter("religious", "religious");
            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"filter religious map"}, "select_action");
        });

        itemFilterAttraction.setOnClickListener(view -> {
            checkFilter("attraction", "attraction");
            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"filter other map"}, "select_action");
        });

        // The flag is flipped first and the branch tests its new value. Turning visited off
        // removes the first entry with nameDB "visited" from listFilterMap, and turning it on
        // inserts a new entry at index 0. listFilterMapQUERY is not touched; the flag alone
        // carries this filter back.
        itemFilterVisit.setOnClickListener(view -> {
            filterVisited = !filterVisited;
            updateTopFilters();
            //We save in the array the filter (to return it to the caller)
            //If previously we have it in array, we remove it
            if(!filterVisited) {
                for(int i=0;i<listFilterMap.size();i++) {
                    if (listFilterMap.get(i).getNameDB().equals("visited")) {
                        listFilterMap.remove(i);
                        break;
                    }
                }
            } else {
                filter = new FilterMap("visited", getString(R.string.map_filter_visited), 0, true);
                listFilterMap.add(0, filter);
            }
            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"filter identified map"}, "select_action");
        });

        // Same toggle as the visited row, keyed on "saved" and the filterSaved flag.
        itemFilterSaved.setOnClickListener(view -> {
            filterSaved = !filterSaved;
            updateTopFilters();
            //We save in the array the filter (to return it to the caller)
            //If previously we have it in array, we remove it
            if(!filterSaved) {
                for(int i=0;i<listFilterMap.size();i++) {
                    if (listFilterMap.get(i).getNameDB().equals("saved")) {
                        listFilterMap.remove(i);
                        break;
                    }
                }
            } else {
                filter = new FilterMap("saved", getString(R.string.map_filter_saved), 0, true);
                listFilterMap.add(0, filter);
            }
            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"filter saved map"}, "select_action");
        });

        // Same toggle as the visited row, keyed on "locked" and the filterLocked flag.
        itemFilterLocked.setOnClickListener(view -> {
            filterLocked = !filterLocked;
            updateTopFilters();
            //We save in the array the filter (to return it to the caller)
            //If previously we have it in array, we remove it
            if(!filterLocked) {
                for(int i=0;i<listFilterMap.size();i++) {
                    if (listFilterMap.get(i).getNameDB().equals("locked")) {
                        listFilterMap.remove(i);
                        break;
                    }
                }
            } else {
                filter = new FilterMap("locked", getString(R.string.map_filter_locked), 0, true);
                listFilterMap.add(0, filter);
            }
            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"filter not identified map"}, "select_action");
        });

    }

    /**
     * Paints each category found in listFilterMapQUERY with colorPrimary. Absent categories keep
     * the tint the layout gives them, and nameDB values outside the nine cases are ignored. It
     * then refreshes the three top icons from their flags.
     */
    private void initFilters() {
        for(int i=0;i<listFilterMapQUERY.size();i++) {
            switch (listFilterMapQUERY.get(i).getNameDB()) {
                case "administrative":
                    iconFilterAdministrative.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.colorPrimary));
                    break;
                case "cultural":
                    iconFilterCultural.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.colorPrimary));
                    break;
                case "fountain":
                    iconFilterFountain.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.colorPrimary));
                    break;
                case "historical":
                    iconFilterHistorical.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.colorPrimary));
                    break;
                case "monument":
                    iconFilterMonument.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.colorPrimary));
                    break;
                case "park":
                    iconFilterPark.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.colorPrimary));
                    break;
                case "bridge":
                    iconFilterBridge.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.colorPrimary));
                    break;
                case "religious":
                    iconFilterReligous.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.colorPrimary));
                    break;
                case "attraction":
                    iconFilterAttraction.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.colorPrimary));
                    break;
            }
        }
        updateTopFilters();
    }

    /**
     * Sets each top icon to its selected or not-selected drawable from the matching flag. It runs
     * at start-up and after every toggle, so each icon matches its flag.
     */
    private void updateTopFilters() {
        if(filterVisited)
            iconFilterVisited.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_visited_selected));
        else
            iconFilterVisited.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_visited_no_selected));
        if(filterSaved)
            iconFilterSaved.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_saved_selected));
        else
            iconFilterSaved.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_saved_no_selected));
        if(filterLocked)
            iconFilterLocked.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_locked_selected));
        else
            iconFilterLocked.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_locked_no_selected));
    }

    /**
     * Toggles one category in both filter lists and recolours its icon. filterType is the nameDB
     * key. filterTypeSPARQL only builds the label resource name "map_filter_" + filterTypeSPARQL,
     * which is resolved by name at run time, so that resource must exist under exactly that name.
     */
    private void checkFilter(String filterType, String filterTypeSPARQL) {

        boolean found = false;
        // Both indexes are meaningful only once found becomes true.
        int indexItem=0, indexItemToRemove=0;

        //If the item is already in listFilterMapQUERY we remove it, otherwise we add it to listFilterMapQUERY (used for the query) and to listFilterMap

        //We check if the item is in the listFilterMapQUERY
        for(int i=0;i<listFilterMapQUERY.size();i++) {
            if (listFilterMapQUERY.get(i).getNameDB().equals(filterType)) {
                found = true;
                indexItem = i;
                //Obtenemos el index del listFilterMap (para luego borrarlo si procede)
                for(int j=0;j<listFilterMap.size();j++) {
                    if (listFilterMapQUERY.get(indexItem).getNameDB().equals(listFilterMap.get(j).getNameDB()))
                        indexItemToRemove = j;
                }
                // Stops at the first match in listFilterMapQUERY.
                break;
            }
        }

        //Update icons. If is found, means it will be deleted
        switch (filterType) {
            case "administrative":
                if(!found) iconFilterAdministrative.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.colorPrimary));
                else iconFilterAdministrative.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.grey));
                break;
            case "cultural":
                if(!found) iconFilterCultural.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.colorPrimary));
                else iconFilterCultural.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.grey));
                break;
            case "fountain":
                if(!found) iconFilterFountain.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.colorPrimary));
                else iconFilterFountain.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.grey));
                break;
            case "historical":
                if(!found) iconFilterHistorical.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.colorPrimary));
                else iconFilterHistorical.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.grey));
                break;
            case "monument":
                if(!found) iconFilterMonument.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.colorPrimary));
                else iconFilterMonument.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.grey));
                break;
            case "park":
                if(!found) iconFilterPark.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.colorPrimary));
                else  iconFilterPark.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.grey));
                break;
            case "bridge":
                if(!found) iconFilterBridge.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.colorPrimary));
                else iconFilterBridge.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.grey));
                break;
            case "religious":
                if(!found) iconFilterReligous.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.colorPrimary));
                else iconFilterReligous.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.grey));
                break;
            case "attraction":
                if(!found) iconFilterAttraction.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.colorPrimary));
                else iconFilterAttraction.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.grey));
                break;

        }

        // A new category FilterMap is built with 1 where the top filters use 0, and that one
        // instance is appended to both lists. Example: tapping Park while it is off adds
        // FilterMap("park", the map_filter_parks label, 1, true).
        if(!found) {
            filter = new FilterMap(filterType, getString(getResources().getIdentifier("map_filter_" + filterTypeSPARQL, "string", getPackageName())), 1, true);
            listFilterMapQUERY.add(filter);
            listFilterMap.add(filter);
        }
        else {
            // Each list is removed from by its own index, because the orders differ once top
            // filters sit at index 0 of listFilterMap.
            listFilterMapQUERY.remove(indexItem);
            listFilterMap.remove(indexItemToRemove);
        }

    }

    /**
     * Returns the current filter state under the same extra keys that onCreate reads, so the
     * caller can pass them straight back next time. The transition names are cleared before
     * finish, which also hides the keyboard.
     */
    private void returnIntent() {
        Intent intent = new Intent();
        intent.putExtra("filterVisited", filterVisited);
        intent.putExtra("filterSaved", filterSaved);
        intent.putExtra("filterLocked", filterLocked);
        intent.putExtra("listFilterMapQUERY", listFilterMapQUERY);
        intent.putExtra("listFilterMap", listFilterMap);
        // This result code tells the caller that the result carries filters, unlike the code 0
        // used by onBackPressed.
        setResult(Constants.RESULT_CODE_MAP_FILTERS, intent);
        iconCheckFilter.setTransitionName(null);
        layoutSearchBar.setTransitionName(null);
        finish();
    }

    /**
     * Plays a one-time bounce on the category and top filter icons: scale goes from 1.0 to 1.1
     * over 600 ms, then back to 1.0 over 200 ms.
     */
    private void animateFiltersIni() {
        Float startAndEndValue = 1.0f; // initial and final scale
        Float peakValue = 1.1f; //PeakValue, height when bounced is higher.

        ValueAnimator bounceAnimator = new ValueAnimator();
        bounceAnimator.setObjectValues(startAndEndValue, peakValue);
        // OvershootInterpolator runs past the target before settling. The first phase briefly
        // exceeds 1.1, and the second dips below 1.0 before resting at 1.0.
        bounceAnimator.setInterpolator(new OvershootInterpolator());
        bounceAnimator.setDuration(600);
        bounceAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame applies one value to both axes of every icon, so the icons scale
                // uniformly and together.
                iconFilterAdministrative.setScaleX((Float) animation.getAnimatedValue());
                iconFilterAdministrative.setScaleY((Float) animation.getAnimatedValue());
                iconFilterCultural.setScaleX((Float) animation.getAnimatedValue());
                iconFilterCultural.setScaleY((Float) animation.getAnimatedValue());
                iconFilterFountain.setScaleX((Float) animation.getAnimatedValue());
                iconFilterFountain.setScaleY((Float) animation.getAnimatedValue());
                iconFilterHistorical.setScaleX((Float) animation.getAnimatedValue());
                iconFilterHistorical.setScaleY((Float) animation.getAnimatedValue());
                iconFilterMonument.setScaleX((Float) animation.getAnimatedValue());
                iconFilterMonument.setScaleY((Float) animation.getAnimatedValue());
                iconFilterPark.setScaleX((Float) animation.getAnimatedValue());
                iconFilterPark.setScaleY((Float) animation.getAnimatedValue());
                iconFilterBridge.setScaleX((Float) animation.getAnimatedValue());
                iconFilterBridge.setScaleY((Float) animation.getAnimatedValue());
                iconFilterReligous.setScaleX((Float) animation.getAnimatedValue());
                iconFilterReligous.setScaleY((Float) animation.getAnimatedValue());
                iconFilterVisited.setScaleX((Float) animation.getAnimatedValue());
                iconFilterVisited.setScaleY((Float) animation.getAnimatedValue());
                iconFilterSaved.setScaleX((Float) animation.getAnimatedValue());
                iconFilterSaved.setScaleY((Float) animation.getAnimatedValue());
                iconFilterLocked.setScaleX((Float) animation.getAnimatedValue());
                iconFilterLocked.setScaleY((Float) animation.getAnimatedValue());
                iconFilterAttraction.setScaleX((Float) animation.getAnimatedValue());
                iconFilterAttraction.setScaleY((Float) animation.getAnimatedValue());
            }
        });

        ValueAnimator bounceBackAnimator = new ValueAnimator();
        bounceBackAnimator.setObjectValues(peakValue, startAndEndValue);
        bounceBackAnimator.setInterpolator(new OvershootInterpolator());
        bounceBackAnimator.setDuration(200);
        bounceBackAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                iconFilterAdministrative.setScaleX((Float) animation.getAnimatedValue());
                iconFilterAdministrative.setScaleY((Float) animation.getAnimatedValue());
                iconFilterCultural.setScaleX((Float) animation.getAnimatedValue());
                iconFilterCultural.setScaleY((Float) animation.getAnimatedValue());
                iconFilterFountain.setScaleX((Float) animation.getAnimatedValue());
                iconFilterFountain.setScaleY((Float) animation.getAnimatedValue());
                iconFilterHistorical.setScaleX((Float) animation.getAnimatedValue());
                iconFilterHistorical.setScaleY((Float) animation.getAnimatedValue());
                iconFilterMonument.setScaleX((Float) animation.getAnimatedValue());
                iconFilterMonument.setScaleY((Float) animation.getAnimatedValue());
                iconFilterPark.setScaleX((Float) animation.getAnimatedValue());
                iconFilterPark.setScaleY((Float) animation.getAnimatedValue());
                iconFilterBridge.setScaleX((Float) animation.getAnimatedValue());
                iconFilterBridge.setScaleY((Float) animation.getAnimatedValue());
                iconFilterReligous.setScaleX((Float) animation.getAnimatedValue());
                iconFilterReligous.setScaleY((Float) animation.getAnimatedValue());
                iconFilterVisited.setScaleX((Float) animation.getAnimatedValue());
                iconFilterVisited.setScaleY((Float) animation.getAnimatedValue());
                iconFilterSaved.setScaleX((Float) animation.getAnimatedValue());
                iconFilterSaved.setScaleY((Float) animation.getAnimatedValue());
                iconFilterLocked.setScaleX((Float) animation.getAnimatedValue());
                iconFilterLocked.setScaleY((Float) animation.getAnimatedValue());
                iconFilterAttraction.setScaleX((Float) animation.getAnimatedValue());
                iconFilterAttraction.setScaleY((Float) animation.getAnimatedValue());
            }
        });

        AnimatorSet bounce = new AnimatorSet();
        // Playing the two animators sequentially makes the grow and shrink phases run back to back
        // as one bounce.
        bounce.playSequentially(bounceAnimator, bounceBackAnimator);
        bounce.start();
    }


    /**
     * Opens the list only while there is text, so results that arrive after the field was cleared
     * do not reopen it.
     */
    private void animateRecyclerViewOpen() {
        if(!searchText.isEmpty()) {
            recyclerViewSearchMap.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the list and leaves the adapter and its data as they are.
     */
    private void animateRecyclerViewClose() {
        recyclerViewSearchMap.setVisibility(View.GONE);
    }

    /**
     * Runs DELAY ms after the last qualifying keystroke. The time test passes once at least 300 ms
     * (DELAY - 500) have passed since last_text_edit. Example: an edit at 10000 ms is checked at
     * about 10800 ms, which is past 10300 ms.
     */
    private final Runnable inputFinishChecker = new Runnable() {
        public void run() {
            if (System.currentTimeMillis() > (last_text_edit + DELAY - 500)) {
                // Non-empty text starts the search chain and logs the trimmed query. Empty text
                // empties the adapter's list if an adapter exists.
                if (!searchText.isEmpty()) {
                    //Search Places API
                    getPlacesMapbox(searchText.trim());
                    Tools.logFirebaseEvent(ctx, new String[]{"type", "search"}, new String[]{"filter text map", searchText.trim()}, "select_action");
                } else {
                    if(adapter!=null) {
                        listPlacesSearch = new ArrayList<>();
                        adapter.setListPlacesSearch(listPlacesSearch);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    /**
     * Back does not return the filters. The caller gets result code 0 (the value of
     * RESULT_CANCELED) and only the current field text under "title". The transition names are
     * cleared before leaving, as in returnIntent.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("title", editText.getText().toString());
        setResult(0, intent);
        iconCheckFilter.setTransitionName(null);
        layoutSearchBar.setTransitionName(null);
        super.onBackPressed();
    }

    /**
     * Overridden so every finish, including the one in returnIntent, first hides the soft keyboard
     * shown in onCreate.
     */
    @Override
    public void finish() {
        Tools.hideKeyboardFrom(ctx, editText);
        super.finish();
    }

    // distance between user and a specific POI
    private double calculateDistance(double lat1, double long1, double lat2, double long2) {
        // Uses the spherical law of cosines on degrees converted to radians. The arc in degrees
        // times 60 gives nautical miles, and times 1.1515 gives statute miles. Example: two points
        // one degree of latitude apart on the same meridian give 60 × 1.1515 ≈ 69.09.
        double phi1 = lat1 * 3.141592653589793d / 180.0d;
        double phi2 = lat2 * 3.141592653589793d / 180.0d;
        return Math.acos((Math.sin(phi1) * Math.sin(phi2)) + (Math.cos(phi1) * Math.cos(phi2) * Math.cos((long1 - long2) * 3.141592653589793d / 180.0d))) * 180.0d / 3.141592653589793d * 60.0d * 1.1515d;
    }

    /**
     * Fills each item's distance from the caller's position, then sorts nearest first. It only
     * notifies the adapter, so the adapter must already exist and hold listPlacesSearch.
     */
    private void orderByDistance() {
        for (int i = 0; i < listPlacesSearch.size(); i++) {
            listPlacesSearch.get(i).setDistance(calculateDistance(latitude, longitude, listPlacesSearch.get(i).getLatitude(), listPlacesSearch.get(i).getLongitude()));
        }

        // Order by nearby distance
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // List.sort needs API 24 (N); on older devices the distances are set but the order
            // stays as received. The comparator truncates the difference to int, so items less
            // than one unit apart compare as equal: 2.7 and 2.2 give (int) 0.5 = 0.
            listPlacesSearch.sort((lhs, rhs) -> (int) (lhs.getDistance() - rhs.getDistance()));
        }

        adapter.notifyDataSetChanged();
    }


    //MAPBOX API
    private void getPlacesMapbox(String textSearch) {
        // Geocodes the query with Mapbox and shows those results. After a parsed response it
        // always calls searchPois, so server POIs join the same list; hiding the spinner is left
        // to searchPois.
        try {
            // The text is URL-encoded into the path. %2C is an encoded comma, so types lists six
            // place kinds, and proximity is "longitude,latitude" with longitude first. limit caps
            // the results at five, and language follows the device.
            String url = "https://api.mapbox.com/geocoding/v5/mapbox.places/" + URLEncoder.encode(textSearch, "UTF-8") + ".json"
                    + "?" + "access_token=" + getString(R.string.mapbox_access_token_V2)
                    + "&cachebuster=1595238422532" + "&autocomplete=true"
                    + "&types=country%2Cregion%2Cdistrict%2Clocality%2Cneighborhood%2Cplace"
                    + "&proximity=" + longitude + "%2C" + latitude + "&limit=5" + "&language=" + Constants.DEVICE_LANGUAGE;

            JSONObject jsonParams = new JSONObject();

            VolleyMultipartRequest jsonObjectRequest = new VolleyMultipartRequest(Request.Method.GET, url, jsonParams,
                response -> {
                    try {
                        // A fresh list for this search; searchPois later appends its matches to
                        // it.
                        listPlacesSearch = new ArrayList<>();

                        //Get Objects JSON
                        JSONObject jsonBody = new JSONObject(new String(response.data));
                        JSONArray jsonArrayFeatures = jsonBody.getJSONArray("features");

                        //PROPERTIES OBJECT
                        for (int i = 0; i < jsonArrayFeatures.length(); i++) {
                            JSONObject jsonObjectFeature = jsonArrayFeatures.getJSONObject(i);
                            String title = jsonObjectFeature.getString("text"); // title
                            String description = jsonObjectFeature.getString("place_name"); // description
                            JSONArray jsonArrayType = jsonObjectFeature.getJSONArray("place_type");
                            // place_type may hold several kinds, and the last one is kept when
                            // there is more than one. Example: ["region","place"] gives "place".
                            String type = jsonArrayType.get(0).toString(); //para luego comprobar que identificamos que tipo de busqueda es
                            if(jsonArrayType.length() > 1)
                                type = jsonArrayType.get(jsonArrayType.length()-1).toString(); //para luego comprobar que identificamos que tipo de busqueda es
                            JSONArray jsonArrayCoordinates = jsonObjectFeature.getJSONArray("center");
                            // These locals shadow the position fields. center is [longitude,
                            // latitude], so index 0 is the longitude.
                            String longitude = jsonArrayCoordinates.get(0).toString();// longitude
                            String latitude = jsonArrayCoordinates.get(1).toString(); // latitude

                            // Add place to list
                            PlacesSearch item = new PlacesSearch(title, title, description, Double.parseDouble(latitude), Double.parseDouble(longitude), type, "", "");
                            listPlacesSearch.add(item);
                        }

                        //Control Visibility by items
                        if (listPlacesSearch.size () > 0) {
                            linearLayoutEmptyResults.setVisibility(View.GONE);

                            adapter = new ListPlacesSearchMapAdapter(ctx, listPlacesSearch, this);
                            recyclerViewSearchMap.setLayoutManager(new LinearLayoutManager(ctx));
                            recyclerViewSearchMap.setAdapter(adapter);
                        }

                        // Search in server database POIS
                        searchPois(textSearch);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> {
                // A request error ends the chain here, and no server search is made.
                Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();

            }) ;

            // The request runs asynchronously; nothing after this line waits for its response.
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(jsonObjectRequest);
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    //Search POIs in the server database
    private void searchPois(String textSearch) {
        // Sends the query and the caller's position to the app's POI server and merges the matches
        // into listPlacesSearch after the Mapbox results. The branches treat rc 100 as matches,
        // 101 as none and 500 as a server error.
        try {
            JSONObject jsonBody = new JSONObject();
            // The text is URL-encoded inside the JSON body, and names in the reply are URL-decoded
            // the same way.
            jsonBody.put("text", URLEncoder.encode(textSearch, "UTF-8"));
            jsonBody.put("latitude", latitude);
            jsonBody.put("longitude", longitude);

            VolleyMultipartRequest jsonObjectRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.poiguide.example/v19/places/searchMapPois.php", jsonBody,
            response -> {
                try {
                    //Get Objects JSON
                    JSONObject jsonBodyRes = new JSONObject(new String(response.data));
                    switch (jsonBodyRes.getInt("rc")) {
                        case 100:
                            JSONArray jsonArrayPois = jsonBodyRes.getJSONArray("data");// objects
                            for(int i=0;i<jsonArrayPois.length();i++) {
                                JSONObject jsonObjectPoi = jsonArrayPois.getJSONObject(i);

                                String typeApi = jsonObjectPoi.getString("type");
                                // Defaults for fields that a type does not set: city and country
                                // rows keep a null category and an empty "{}" extended info.
                                String id = "", name = null, description = null, category = null;
                                JSONObject infoExtended = new JSONObject();
                                String latitude = null, longitude = null;
                                // The continue in the default case applies to the for loop, so a
                                // row whose type is not POI, city or country is skipped rather
                                // than added.
                                switch (typeApi) {
                                    case "POI":
                                        id = jsonObjectPoi.getString("id");
                                        name = URLDecoder.decode(jsonObjectPoi.getString("name"), "UTF-8");
                                        description = URLDecoder.decode(jsonObjectPoi.getString("description"), "UTF-8");
                                        longitude = jsonObjectPoi.getString("longitude");
                                        latitude = jsonObjectPoi.getString("latitude");
                                        category = jsonObjectPoi.getString("category");
                                        infoExtended = jsonObjectPoi.getJSONObject("feature");
                                        break;
                                    case "city":
                                        id = jsonObjectPoi.getString("id");
                                        name = URLDecoder.decode(jsonObjectPoi.getString("name"), "UTF-8");
                                        // For city and country rows, the "country" field serves as
                                        // the description and is not URL-decoded.
                                        description = jsonObjectPoi.getString("country");
                                        latitude = jsonObjectPoi.getString("latitude");
                                        longitude = jsonObjectPoi.getString("longitude");
                                        break;
                                    case "country":
                                        id = jsonObjectPoi.getString("id");
                                        name = URLDecoder.decode(jsonObjectPoi.getString("name"), "UTF-8");
                                        description = jsonObjectPoi.getString("country");
                                        latitude = jsonObjectPoi.getString("latitude");
                                        longitude = jsonObjectPoi.getString("longitude");
                                        break;
                                    default:
                                        continue;
                                }

                                // Add place to list
                                PlacesSearch item = new PlacesSearch(id, name, description, Double.parseDouble(latitude), Double.parseDouble(longitude), typeApi, category, infoExtended.toString());
                                listPlacesSearch.add(item);
                            }
                            linearLayoutEmptyResults.setVisibility(View.GONE);

                            // The adapter may already hold this list from getPlacesMapbox.
                            // Otherwise a new one is built, or the existing one is pointed at the
                            // merged list.
                            if(adapter == null) {
                                adapter = new ListPlacesSearchMapAdapter(ctx, listPlacesSearch, this);
                                recyclerViewSearchMap.setLayoutManager(new LinearLayoutManager(ctx));
                                recyclerViewSearchMap.setAdapter(adapter);
                            } else {
                                adapter.setListPlacesSearch(listPlacesSearch);
                                adapter.notifyDataSetChanged();
                            }
                            // Shown only if hidden, and animateRecyclerViewOpen still requires
                            // non-empty searchText.
                            if(recyclerViewSearchMap.getVisibility() == View.GONE)
                                animateRecyclerViewOpen();
                            break;
                        // 101 with an empty list means neither source found anything, so the empty
                        // message replaces the list and the adapter is emptied. If Mapbox had
                        // hits, those are shown alone.
                        case 101:
                            if(listPlacesSearch.size() == 0) {
                                if(recyclerViewSearchMap.getVisibility() == View.VISIBLE)
                                    animateRecyclerViewClose();
                                linearLayoutEmptyResults.setVisibility(View.VISIBLE);
                                if(adapter != null) {
                                    adapter.setListPlacesSearch(listPlacesSearch);
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                linearLayoutEmptyResults.setVisibility(View.GONE);
                                adapter = new ListPlacesSearchMapAdapter(ctx, listPlacesSearch, this);
                                recyclerViewSearchMap.setLayoutManager(new LinearLayoutManager(ctx));
                                recyclerViewSearchMap.setAdapter(adapter);
                                if(recyclerViewSearchMap.getVisibility() == View.GONE)
                                    animateRecyclerViewOpen();
                            }
                            break;
                        case 500:
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;
                    }
                    // Hides the spinner for any rc that parsed, including codes that have no case.
                    // A parse error or a request error leaves the spinner as it was.
                    linearLayoutLoading.setVisibility(View.GONE);
                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }, error -> {
                // Request errors only show a toast; the list and the spinner are not changed.
                Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            });

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(jsonObjectRequest);
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
