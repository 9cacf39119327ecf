/*
 * Shows a list of bookable activities loaded from a backend in one of three modes: near the
 * device's last known location, for a destination id, or for a free-text query. It also offers a
 * debounced destination search that opens a suggestion overlay. onCreateView wires the views, the
 * search box and the sort spinner, then chooses the first request from the location permissions,
 * the GPS state and whether a last fix exists. Each list request stores its mode in typeRequest,
 * which lets the sort spinner rerun the same mode through executeSelectedRequest and lets the
 * scroll listener fetch later pages. Every response is dispatched on its "rc" code: 100 carries
 * data, 101 means no results or no more pages, and 500 shows a server-error toast.
 */
package com.lanranex.Fragments.Activities.Fragments;

import android.Manifest;
import android.animation.LayoutTransition;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.lanranex.Activities.Explore.Activities.ActivitiesContainerActivity;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.CustomListeners.EndlessRecyclerViewScrollListener;
import com.lanranex.CustomViews.ClearableEditText;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.Fragments.Activities.Adapters.ActivitiesAdapter;
import com.lanranex.Fragments.Activities.Adapters.SearchDestinationsAdapter;
import com.lanranex.Fragments.Activities.Models.Activity;
import com.lanranex.Fragments.Activities.Models.Destination;
import com.lanranex.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitiesFragment extends Fragment {

    /**
     * Page size handed to the endless scroll listener together with the layout manager.
     */
    private static final int LIMIT = 20;
    /**
     * Paging gate read by onLoadMore. It is cleared when a later page answers 101 and set back to
     * true by resetItems, so a fresh first-page load can page again.
     */
    private boolean loadMore = true;
    /**
     * The spinner fires onItemSelected once when setSelection(0) runs during setup. This flag
     * makes that first call only style the view, without sending a request or changing the sort.
     */
    private boolean firstLoad = true;
    private int countList = 0;
    /**
     * When true, a destination-search response is still parsed but its results are not shown.
     * Typing and the search key both reset it to false before scheduling a search.
     */
    private boolean cancelRequest = false;
    /**
     * Destination id sent as "id" by getDestinationsActivities. It starts at the default constant,
     * and comparing against that constant tells the text-clearing path whether another destination
     * is being shown.
     */
    public String idDestination;
    /**
     * Sort key and direction sent with every list request. They start at 0 and 1 and are changed
     * only by the spinner mapping in initSpinnerFilter.
     */
    private int sort, order;
    /**
     * Mode of the last list request: 0 is location, 1 is destination and 2 is text.
     * executeSelectedRequest and onLoadMore switch on it.
     */
    private int typeRequest;
    /**
     * Coordinates of the last known fix, kept as strings. They stay null until a fix arrives, and
     * null means the near-you listing cannot be reloaded.
     */
    private String latitude, longitude;
    private ClearableEditText editTextSearchActivities;
    private LinearLayoutManager linearLayoutManager;
    private RecyclerView recyclerViewActivities, recyclerViewSearchDestinations;
    private ActivitiesAdapter adapterActivities;
    private SearchDestinationsAdapter adapterDestinations;
    private LinearLayout layoutSearchActivities, layoutLoading, layoutEmptyResults;
    private LottieAnimationView progressLottie;
    private ConstraintLayout layoutParent;
    private ProgressBar progressLoadingSearch;
    private TextView textViewTitle, textViewProgressBar, textViewEmptyResults;
    private Spinner spinnerOrderActivities;
    private FusedLocationProviderClient fusedLocationClient;
    private Context ctx;
    /**
     * Dropdown row that gets the check icon. It is -1 until the spinner's first callback, which
     * sets it to 1.
     */
    private int positionSelectedSpinner;
    private ArrayList<Activity> listActivities;
    private ArrayList<Destination> listDestinations;
    /**
     * searchText mirrors the edit text on every change. textSearch is the label of the current
     * destination or text query, used for paging and for the loading message.
     */
    private String searchText, textSearch;
    /**
     * Time of the last edit or search-key press in milliseconds. inputFinishChecker compares it
     * against the clock to decide whether typing has settled.
     */
    private long last_text_edit;
    /**
     * Debounce interval in milliseconds between the last keystroke and the destination search.
     */
    private final long delay;
    /**
     * A no-argument Handler binds to the Looper of the thread that builds the fragment. The
     * debounce runnable is posted to that thread.
     */
    private final Handler handler;

    /**
     * Sets defaults before any view exists: the default destination, relevance sort with order 1,
     * location mode, and empty lists.
     */
    public ActivitiesFragment(){
        textSearch = "";
        delay = 750;
        handler = new Handler();
        sort = 0;
        order = 1;
        typeRequest = 0;
        positionSelectedSpinner = -1;
        listActivities = new ArrayList<>();
        listDestinations = new ArrayList<>();
        idDestination = Constants.DEFAULT_DESTINATION_ID_ACTIVITIES;
        last_text_edit = 0;
    }

    /**
     * Binds the views and the toolbar, installs the search-box and spinner listeners, then sends
     * the first list request. That request uses location when both permissions are granted, GPS is
     * on and a last fix exists; otherwise it uses the current destination id.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // requireActivity throws if the fragment is not attached. Every later request and resource
        // lookup uses this context.
        ctx = requireActivity();
        View view = inflater.inflate(R.layout.fragment_activities, container, false);
        recyclerViewActivities = view.findViewById(R.id.recyclerViewActivities);
        layoutSearchActivities = view.findViewById(R.id.layoutSearchActivities);
        recyclerViewSearchDestinations = view.findViewById(R.id.recyclerViewSearchActivities);
        textViewEmptyResults = view.findViewById(R.id.textViewEmptyResults);
        editTextSearchActivities = view.findViewById(R.id.editTextSearchActivities);
        progressLoadingSearch = view.findViewById(R.id.progressLoadingSearch);
        textViewTitle = view.findViewById(R.id.textViewTitle);
        layoutLoading = view.findViewById(R.id.layoutLoading);
        progressLottie = view.findViewById(R.id.progressLottie);
        textViewProgressBar = view.findViewById(R.id.textViewProgressBar);
        layoutEmptyResults = view.findViewById(R.id.layoutEmptyResults);
        spinnerOrderActivities = view.findViewById(R.id.spinnerOrderActivities);
        layoutParent = view.findViewById(R.id.layoutParent);

        // getLayoutTransition returns null unless the layout declares a LayoutTransition. Enabling
        // CHANGING animates size changes of children, not only views being added or removed.
        layoutParent.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        // The loading panel is shown before any request is sent. Each response handler hides it
        // once an rc code has been processed.
        progressLottie.playAnimation();
        layoutLoading.setVisibility(View.VISIBLE);

        // Needed so onOptionsItemSelected receives the toolbar's home (back) button press.
        setHasOptionsMenu(true);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        ((AppCompatActivity) requireActivity()).setSupportActionBar(toolbar);
        if(((AppCompatActivity) requireActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) requireActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) requireActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_back);
        // The elevation is stored as an integer dp resource and converted to pixels before being
        // applied.
        toolbar.setElevation(Tools.convertDpToPixel(getResources().getInteger(R.integer.elevation_toolbar), ctx));

        textViewTitle.setText(getString(R.string.activities_title_list, getString(R.string.activities_near_you)));

        // Pressing the search key schedules the same debounced search as typing, but only when
        // some text exists. It returns true so the keyboard action is treated as consumed.
        editTextSearchActivities.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            if(actionId == EditorInfo.IME_ACTION_SEARCH){

                cancelRequest = false;
                if(searchText != null && !searchText.isEmpty()){

                    progressLoadingSearch.setVisibility(View.VISIBLE);
                    // Stamping the time just before posting lets the runnable's age check pass
                    // when it fires 750 ms later.
                    last_text_edit = System.currentTimeMillis();
                    handler.postDelayed(inputFinishChecker, delay);
                }
                handled = true;
            }
            return handled;
        });

        // Watches the search box: three or more characters start a debounced destination search,
        // and clearing the box restores the default listing.
        editTextSearchActivities.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                cancelRequest = false;
                // Each keystroke removes the pending search, so only the run posted after the last
                // keystroke survives. For example, typing "rome" quickly leaves a single search
                // for "rome".
                handler.removeCallbacks(inputFinishChecker);
                searchText = s.toString();
            }
            @Override
            public void afterTextChanged(Editable s) {

                // Short inputs never reach the server. "ro" only hides the small progress bar,
                // while "rom" shows it and posts the search 750 ms later.
                if(s.length() >= 3) {

                    progressLoadingSearch.setVisibility(View.VISIBLE);
                    last_text_edit = System.currentTimeMillis();
                    handler.postDelayed(inputFinishChecker, delay);

                }else if(progressLoadingSearch.getVisibility() == View.VISIBLE){
                    progressLoadingSearch.setVisibility(View.GONE);
                }

                // An empty box closes the suggestion overlay, cancels any pending search and
                // reloads the near-you or default listing.
                if(searchText.isEmpty()){

                    resetAndHideLayoutSearch();
                    handler.removeCallbacks(inputFinishChecker);
                    progressLoadingSearch.setVisibility(View.GONE);
                    // Nothing to reload when the default destination is shown and no fix exists,
                    // so the current list is kept as it is.
                    if(idDestination.equals(Constants.DEFAULT_DESTINATION_ID_ACTIVITIES) && (latitude == null || longitude == null)) return;
                    layoutEmptyResults.setVisibility(View.GONE);
                    textViewProgressBar.setText(getString(R.string.activities_text_loading_results_search_near_you));
                    layoutLoading.setVisibility(View.VISIBLE);
                    textViewTitle.setText(getString(R.string.activities_title_list, getString(R.string.activities_near_you)));
                    // Without a fix, the code falls back to the default destination, page 1. With
                    // a fix, it clears the items and reloads the location listing.
                    if(latitude == null || longitude == null){
                        if(!idDestination.equals(Constants.DEFAULT_DESTINATION_ID_ACTIVITIES)){
                            idDestination = Constants.DEFAULT_DESTINATION_ID_ACTIVITIES;
                            getDestinationsActivities(false, 1, idDestination);
                        }
                    }else{
                        resetItems();
                        getActivitiesByLocation(latitude, longitude);
                    }
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });

        initSpinnerFilter();

        // The fused client is used only to read the last known location; no location updates are
        // requested.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(ctx);
        LocationManager manager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsStatus = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // Both fine and coarse permission must be granted. If either is missing, the destination
        // listing is loaded instead.
        if(ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION )
                            != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(ctx,
                    Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED){
            getDestinationsActivities(false, 1, idDestination);

        }else{

            // The GPS provider must be enabled before the cached fix is read. With GPS off, the
            // destination listing is loaded.
            if (gpsStatus){
                fusedLocationClient.getLastLocation()
                        .addOnSuccessListener(requireActivity(), location -> {
                            // When no last location is known, activities for the current
                            // destination are loaded instead.
                            if (location != null) {
                                latitude = String.valueOf(location.getLatitude());
                                longitude = String.valueOf(location.getLongitude());
                                getActivitiesByLocation(latitude, longitude);
                            } else {
                                getDestinationsActivities(false, 1, idDestination);
                            }
                        });

            } else{
                getDestinationsActivities(false, 1, idDestination);
            }
        }

        return view;
    }

    /**
     * Fills the sort spinner from a string array in which row 0 acts as a disabled header and rows
     * 1 to 4 are sort choices. The selection listener maps the chosen row to sort and order, then
     * reruns the current request.
     */
    private void initSpinnerFilter(){

        String[] items = getResources().getStringArray(R.array.spinner_order_activities);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx,
                R.layout.spinner_item_activities,
                Arrays.asList(items)){

            // Returning false for row 0 makes the header row unselectable in the dropdown.
            @Override
            public boolean isEnabled(int position) {
                super.isEnabled(position);
                return position != 0;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Styles each dropdown row: row 0 is bold in the primary color, the row equal to
                // positionSelectedSpinner gets a check icon in the primary color, and all other
                // rows are black.
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                tv.setGravity(8388613);
                if(position == 0) {
                    tv.setTextColor(ContextCompat.getColor(ctx, R.color.colorPrimary));
                    tv.setTypeface(ResourcesCompat.getFont(ctx, R.font.firasans_bold));
                }else if(position == positionSelectedSpinner){
                    tv.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(ctx,
                                    R.drawable.ic_check_spinner_activities), null,
                            null, null);
                    // The 4 dp gap is converted to pixels and placed between the check icon and
                    // the label.
                    tv.setCompoundDrawablePadding((int) Tools.convertDpToPixel(4, ctx));
                    tv.setTextColor(ContextCompat.getColor(ctx, R.color.colorPrimary));

                }else{
                    tv.setTextColor(ContextCompat.getColor(ctx, R.color.black));
                }
                return view;
            }
        };

        adapter.setDropDownViewResource(R.layout.spinner_item_activities);
        spinnerOrderActivities.setAdapter(adapter);
        spinnerOrderActivities.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Measures the selected label with the shown TextView's paint and sizes the
                // spinner to that width plus 45 dp. The closed spinner therefore hugs its current
                // text.
                String item = parent.getItemAtPosition(position).toString();
                TextView textView = (TextView) parent.getChildAt(0);

                Rect bounds = new Rect();
                TextPaint textPaint = textView.getPaint();
                textPaint.getTextBounds(item, 0, item.length(), bounds);

                int padding = (int) Tools.convertDpToPixel(45, ctx);
                int width = bounds.width() + padding;

                ViewGroup.LayoutParams params = spinnerOrderActivities.getLayoutParams();
                params.width = width;
                spinnerOrderActivities.setLayoutParams(params);

                // Later selections mark the chosen row, switch to the selected background and
                // request the list again. The first, programmatic callback only greys the label.
                if(!firstLoad){

                    positionSelectedSpinner = position;
                    spinnerOrderActivities.setBackground(ContextCompat.getDrawable(ctx,
                            R.drawable.spinner_activities_order_selected));
                    ((TextView) parent.getChildAt(0)).setTextColor(ContextCompat.getColor(ctx, R.color.colorPrimary));

                    // Row 1 sets only sort to 0 and keeps the previous order. Row 2 sets sort 1,
                    // order 1. Row 3 sets sort 1, order 0. Row 4 sets sort 2, order 0.
                    switch(position){

                        case 1:
                            sort = 0;
                            Tools.logFirebaseEvent(ctx, new String[]{"type"},
                                    new String[]{"activities order by relevance"}, "select_action");
                            break;
                        case 2:
                            sort = 1;
                            order = 1;
                            Tools.logFirebaseEvent(ctx, new String[]{"type"},
                                    new String[]{"activities order by price asc"}, "select_action");
                            break;
                        case 3:
                            sort = 1;
                            order = 0;
                            Tools.logFirebaseEvent(ctx, new String[]{"type"},
                                    new String[]{"activities order by price desc"}, "select_action");
                            break;
                        case 4:
                            sort = 2;
                            order = 0;
                            Tools.logFirebaseEvent(ctx, new String[]{"type"},
                                    new String[]{"activities order by reviews"}, "select_action");
                            break;
                    }

                    // Reruns the current mode from its first page so the list reflects the new
                    // sort and order.
                    executeSelectedRequest();

                }else{

                    ((TextView) parent.getChildAt(0)).setTextColor(ContextCompat
                            .getColor(ctx, R.color.grey));
                    firstLoad = false;
                    // The initial callback comes with position 0, so this marks row 1 as checked,
                    // which matches the default sort of 0.
                    positionSelectedSpinner = position + 1;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Selecting row 0 triggers the first-load callback. The spinner becomes visible only on
        // the next message loop turn, after that callback has resized it.
        spinnerOrderActivities.setSelection(0);
        spinnerOrderActivities.post(() -> spinnerOrderActivities.setVisibility(View.VISIBLE));
    }

    /**
     * Attaches one endless-scroll listener bound to the current linearLayoutManager, so it must
     * run after a fresh manager has been set. Only the destination and text loaders call it.
     * typeRequest 0 has no case in onLoadMore, so the location list never pages.
     */
    private void listenerScrollRecyclerView(){

        EndlessRecyclerViewScrollListener endlessRecyclerViewScrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager, LIMIT){

            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {

                if(loadMore) {

                    // The listener's page number plus one becomes the "from" value of the next
                    // request for the active mode.
                    switch (typeRequest) {

                        case 1:
                            getDestinationsActivities(true, page + 1, idDestination);
                            break;

                        case 2:
                            getActivitiesByText(true, page + 1, textSearch);
                            break;
                    }
                }
            }

            @Override
            public void setImpressionsItemsAnalytics() {
                super.setImpressionsItemsAnalytics();
            }
        };

        // Clearing first keeps listeners from earlier first-page loads, which are bound to
        // replaced layout managers, from firing too.
        recyclerViewActivities.clearOnScrollListeners();
        recyclerViewActivities.addOnScrollListener(endlessRecyclerViewScrollListener);
    }

    /**
     * Logs an impression once for each activity that is fully visible. The model's visible flag
     * keeps an item from being logged again on later scrolls.
     */
    public void setVisibleItemsCitiesAnalytics(boolean save) {

        int firstVisibleItem = 0, lastVisibleItem = 0;
        LinearLayoutManager layoutManagerActivities = (LinearLayoutManager) recyclerViewActivities.getLayoutManager();

        if(layoutManagerActivities != null){
            // Both calls return -1 when no item is completely visible, and the check below then
            // skips the loop.
            firstVisibleItem = layoutManagerActivities.findFirstCompletelyVisibleItemPosition();
            lastVisibleItem = layoutManagerActivities.findLastCompletelyVisibleItemPosition();
        }

        if(firstVisibleItem > -1){

            for(int i=firstVisibleItem; i<=lastVisibleItem; i++){

                // Rows held by the progress footer view holder are skipped because they are not
                // activities.
                if(!(recyclerViewActivities.findViewHolderForAdapterPosition(i) instanceof
                        ActivitiesAdapter.ViewHolderItemProgress)){

                    if(listActivities.size() > 0){
                        if(!listActivities.get(i).isVisible()){

                            // The activity is flagged before logging, so a second pass over the
                            // same range sends no duplicate event.
                            listActivities.get(i).setVisible(true);
                            Tools.logFirebaseEvent(ctx, new String[]{"impression_type"},
                                    new String[]{"impression activity activities"},
                                    "impressions", listActivities.get(i).getProductCode(), Constants.ANALYTICS_TYPE_ACTIVITY);
                        }
                    }
                }
            }
        }
    }

    /**
     * Empties the activity list, re-enables paging and passes false to the adapter's
     * lastLoadPagination, the opposite of what an end-of-results response sets.
     */
    private void resetItems(){

        listActivities.clear();
        loadMore = true;

        if(adapterActivities != null){
            adapterActivities.lastLoadPagination(false);
        }
    }

    /**
     * Swaps in a new empty destination list, pushes it to the existing adapter if one exists, and
     * hides the search overlay.
     */
    public void resetAndHideLayoutSearch(){

        listDestinations = new ArrayList<>();

        if(adapterDestinations != null){
            adapterDestinations.setListDestinations(listDestinations);
            adapterDestinations.notifyDataSetChanged();
        }

        layoutSearchActivities.setVisibility(View.GONE);
    }

    /**
     * Returns false when the back press was used up by closing the open suggestion overlay, and
     * true when the caller may go on with normal back handling.
     */
    public boolean checkBackState(){

        if(layoutSearchActivities.getVisibility() == View.VISIBLE){

            resetAndHideLayoutSearch();
            return false;
        }
        return true;
    }

    /**
     * Sets the title to the results or activities format depending on search. It also stores the
     * label in textSearch, which later paging and loading messages reuse.
     */
    public void setDestinationTitle(String destination, boolean search){

        if(search){

            textViewTitle.setText(getString(R.string.results_title_list, destination));

        }else{
            textViewTitle.setText(getString(R.string.activities_title_list, destination));
        }

        textSearch = destination;
    }

    /**
     * Hides the empty-results panel and shows the loading panel. The location message wins over
     * both search messages: showLayoutLoading("", false, true) shows the near-you text whatever
     * the text value is.
     */
    public void showLayoutLoading(String text, boolean search, boolean location){

        if(layoutEmptyResults.getVisibility() == View.VISIBLE){
            layoutEmptyResults.setVisibility(View.GONE);
        }

        if(location){

            textViewProgressBar.setText(getString(R.string.activities_text_loading_results_search_near_you));

        }else{

            if(search){

                textViewProgressBar.setText(getString(R.string.activities_text_loading_results_search_text, text));

            }else{

                textViewProgressBar.setText(getString(R.string.activities_text_loading_results_search, text));
            }
        }

        layoutLoading.setVisibility(View.VISIBLE);
    }

    /**
     * Repeats the current mode from its first page with a loading message. typeRequest is 0 only
     * after getActivitiesByLocation has run, so the location case runs with the stored
     * coordinates.
     */
    private void executeSelectedRequest(){

        switch (typeRequest){

            case 0:
                showLayoutLoading("", false, true);
                getActivitiesByLocation(latitude, longitude);
            break;

            case 1:
                showLayoutLoading(textSearch, true, false);
                getDestinationsActivities(false, 1, idDestination);
                break;

            case 2:
                showLayoutLoading(textSearch, true, false);
                getActivitiesByText(false, 1, textSearch);
            break;
        }
    }

    /**
     * Loads one unpaged list of activities near the given coordinates with the current sort and
     * order, replacing the shown list and adapter on success.
     */
    public void getActivitiesByLocation(String latitude, String longitude){

        // The mode is recorded when the request is sent, not when the response arrives. A spinner
        // change while the request is in flight therefore reruns the location mode.
        typeRequest = 0;

        try {

            JSONObject params = new JSONObject();
            params.put("latitude", latitude);
            params.put("longitude", longitude);
            params.put("sort", sort);
            params.put("order", order);

            VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST,
                    "https://api.travel-backend.example/v19/activities/getActivitiesByLocation.php", params, response -> {
                try {

                    // Every response clears the list before parsing, so the location listing
                    // always replaces the previous content rather than adding to it.
                    resetItems();

                    if (layoutEmptyResults.getVisibility() == View.VISIBLE) {
                        layoutEmptyResults.setVisibility(View.GONE);
                    }

                    // The body is decoded with the platform default charset, and "rc" decides what
                    // follows. A missing key throws JSONException, which skips the rest of the
                    // handler, including hiding the loading panel.
                    JSONObject jsonObject = new JSONObject(new String(response.data));
                    int rc = jsonObject.getInt("rc");

                    switch (rc) {

                        case 100:

                            JSONArray dataArray = jsonObject.getJSONArray("data");

                            for (int i = 0; i < dataArray.length(); i++) {

                                JSONObject data = dataArray.getJSONObject(i);

                                String productCode = data.getString("product_code");
                                String title = data.getString("title");
                                int totalReviews = data.getInt("total_reviews");
                                float averageRating = (float) data.getDouble("average_rating");
                                float price = (float) data.getDouble("price");
                                float priceDiscount = (float) data.getDouble("price_discount");
                                String currency = data.getString("currency");
                                String image = data.getString("image");
                                String location = data.getString("location");
                                String productUrl = data.getString("product_url");
                                boolean hasDiscount = data.getBoolean("has_discount");
                                boolean likelySellOut = data.getBoolean("likely_sell_out");
                                boolean recommended = data.getBoolean("recommended");
                                // The community name is URL-decoded as UTF-8, so for example
                                // "a+b%26c" becomes "a b&c".
                                String nameCommunity = URLDecoder.decode(data.getString("name_community"), "UTF-8");

                                Activity activity = new Activity(productCode, title, totalReviews,
                                        averageRating, price, currency, image, location,
                                        productUrl, priceDiscount, nameCommunity, recommended,
                                        likelySellOut, hasDiscount);

                                listActivities.add(activity);
                            }

                            // A new adapter and layout manager are created for each location
                            // response. The adapter is told pagination is finished because this
                            // endpoint takes no "from" value.
                            adapterActivities = new ActivitiesAdapter(ctx, listActivities);
                            adapterActivities.lastLoadPagination(true);
                            linearLayoutManager = new LinearLayoutManager(ctx);
                            recyclerViewActivities.setLayoutManager(linearLayoutManager);
                            recyclerViewActivities.setAdapter(adapterActivities);
                            break;

                        // No nearby activities: the list stays empty and the empty-results panel
                        // is shown.
                        case 101:
                            resetItems();
                            layoutEmptyResults.setVisibility(View.VISIBLE);
                            break;

                        case 500:
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;
                    }

                    // The loading panel is hidden for codes 100, 101 and 500. The network error
                    // listener below only shows a toast and leaves the panel as it is.
                    layoutLoading.setVisibility(View.GONE);

                } catch (JSONException | UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }

            }, error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());

            // The request runs on the shared app-wide queue, and both listeners run after the
            // server answers.
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(multipartRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads one page of activities matching the text. loadMore false means a first page that
     * replaces the list and adapter; true appends to the current adapter. The parameter hides the
     * field of the same name, so the field is written as this.loadMore.
     */
    public void getActivitiesByText(boolean loadMore, int from, String textSearch){

        typeRequest = 2;

        try {

            JSONObject params = new JSONObject();
            params.put("text", textSearch);
            params.put("from", from);
            params.put("sort", sort);
            params.put("order", order);

            VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST,
                    "https://api.travel-backend.example/v19/activities/getActivitiesByText.php", params, response -> {
                try {

                    // Only a first page clears the list. Later pages append to it.
                    if(!loadMore){
                        resetItems();
                        if (layoutEmptyResults.getVisibility() == View.VISIBLE) {
                            layoutEmptyResults.setVisibility(View.GONE);
                        }
                    }

                    JSONObject jsonObject = new JSONObject(new String(response.data));
                    int rc = jsonObject.getInt("rc");

                    switch (rc) {

                        case 100:

                            JSONArray dataArray = jsonObject.getJSONArray("data");

                            for (int i = 0; i < dataArray.length(); i++) {

                                JSONObject data = dataArray.getJSONObject(i);

                                String productCode = data.getString("product_code");
                                String title = data.getString("title");
                                int totalReviews = data.getInt("total_reviews");
                                float averageRating = (float) data.getDouble("average_rating");
                                float price = (float) data.getDouble("price");
                                float priceDiscount = (float) data.getDouble("price_discount");
                                String currency = data.getString("currency");
                                String image = data.getString("image");
                                String location = data.getString("location");
                                String productUrl = data.getString("product_url");
                                boolean hasDiscount = data.getBoolean("has_discount");
                                boolean likelySellOut = data.getBoolean("likely_sell_out");
                                boolean recommended = data.getBoolean("recommended");
                                String nameCommunity = URLDecoder.decode(data.getString("name_community"), "UTF-8");

                                Activity activity = new Activity(productCode, title, totalReviews,
                                        averageRating, price, currency, image, location,
                                        productUrl, priceDiscount, nameCommunity, recommended,
                                        likelySellOut, hasDiscount);

                                listActivities.add(activity);
                                // countList follows the list size after each appended item.
                                countList = listActivities.size();
                            }

                            // Notifying just the appended range keeps the rows already shown in
                            // place. With 20 existing items and 20 new ones, the size becomes 40
                            // and the insert starts at 40 - 20 = 20 with count 20.
                            if(loadMore){

                                adapterActivities.setListActivities(listActivities);
                                adapterActivities.notifyItemRangeInserted(listActivities.size() - dataArray.length(), dataArray.length());

                            }else{

                                // A first page gets a new adapter and layout manager, and then a
                                // new scroll listener bound to that manager.
                                adapterActivities = new ActivitiesAdapter(ctx, listActivities);
                                linearLayoutManager = new LinearLayoutManager(ctx);
                                recyclerViewActivities.setLayoutManager(linearLayoutManager);
                                recyclerViewActivities.setAdapter(adapterActivities);
                                listenerScrollRecyclerView();
                            }

                            break;

                        case 101:

                            // On a later page, 101 means the results are exhausted: paging stops
                            // and the adapter is told the last page has loaded. On the first page
                            // it means nothing matched.
                            if (loadMore) {

                                this.loadMore = false;
                                adapterActivities.lastLoadPagination(true);

                            }else{
                                resetItems();
                                layoutEmptyResults.setVisibility(View.VISIBLE);
                            }

                            break;

                        case 500:
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;
                    }

                    layoutLoading.setVisibility(View.GONE);

                } catch (JSONException | UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }

            }, error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(multipartRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads one page of activities for a destination id. It has the same first-page and append
     * logic as the text search, sending "id" instead of "text". scroll true means the call came
     * from the scroll listener.
     */
    public void getDestinationsActivities(boolean scroll, int from, String idDestination){

        typeRequest = 1;

        try {

            JSONObject params = new JSONObject();
            params.put("id", idDestination);
            params.put("sort", sort);
            params.put("order", order);
            params.put("from", from);

            VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST,
                    "https://api.travel-backend.example/v19/activities/getDestinationActivities.php", params, response -> {
                try {

                    // Only a first page clears the list and hides the empty panel; scrolled pages
                    // keep the existing items.
                    if(!scroll){
                        resetItems();
                        if (layoutEmptyResults.getVisibility() == View.VISIBLE) {
                            layoutEmptyResults.setVisibility(View.GONE);
                        }
                    }

                    JSONObject jsonObject = new JSONObject(new String(response.data));
                    int rc = jsonObject.getInt("rc");

                    switch (rc) {

                        case 100:

                            JSONArray dataArray = jsonObject.getJSONArray("data");

                            for (int i = 0; i < dataArray.length(); i++) {

                                JSONObject data = dataArray.getJSONObject(i);

                                String productCode = data.getString("product_code");
                                String title = data.getString("title");
                                int totalReviews = data.getInt("total_reviews");
                                float averageRating = (float) data.getDouble("average_rating");
                                float price = (float) data.getDouble("price");
                                float priceDiscount = (float) data.getDouble("price_discount");
                                String currency = data.getString("currency");
                                String image = data.getString("image");
                                String location = data.getString("location");
                                String productUrl = data.getString("product_url");
                                boolean hasDiscount = data.getBoolean("has_discount");
                                boolean likelySellOut = data.getBoolean("likely_sell_out");
                                boolean recommended = data.getBoolean("recommended");
                                String nameCommunity = URLDecoder.decode(data.getString("name_community"), "UTF-8");

                                Activity activity = new Activity(productCode, title, totalReviews,
                                        averageRating, price, currency, image, location,
                                        productUrl, priceDiscount, nameCommunity, recommended,
                                        likelySellOut, hasDiscount);

                                listActivities.add(activity);
                                countList = listActivities.size();
                            }

                            if(scroll){

                                adapterActivities.setListActivities(listActivities);
                                // Example: after 20 shown items, a page of 20 makes the size 40,
                                // so rows 20 to 39 are reported as inserted.
                                adapterActivities.notifyItemRangeInserted(listActivities.size() - dataArray.length(), dataArray.length());

                            }else{

                                // The first page rebuilds the adapter and layout manager, then
                                // rebinds the scroll listener so paging follows the new manager.
                                adapterActivities = new ActivitiesAdapter(ctx, listActivities);
                                linearLayoutManager = new LinearLayoutManager(ctx);
                                recyclerViewActivities.setLayoutManager(linearLayoutManager);
                                recyclerViewActivities.setAdapter(adapterActivities);
                                listenerScrollRecyclerView();
                            }

                            break;

                        case 101:

                            // A 101 while scrolling ends paging. On the first page it shows the
                            // empty-results panel instead.
                            if (scroll) {

                                this.loadMore = false;
                                adapterActivities.lastLoadPagination(true);

                            }else{
                                resetItems();
                                layoutEmptyResults.setVisibility(View.VISIBLE);
                            }
                            break;

                        case 500:
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;
                    }

                    // The loading panel is hidden for each handled rc, for first pages and for
                    // scrolled pages alike.
                    layoutLoading.setVisibility(View.GONE);

                } catch (JSONException | UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }

            }, error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(multipartRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Starts the destination search once the user has stopped typing
    private final Runnable inputFinishChecker = new Runnable() {
        // The run is posted 750 ms after last_text_edit, and the check only needs the clock to be
        // past last_text_edit + 250. A run firing on time therefore passes with 500 ms to spare.
        public void run() {
            if (System.currentTimeMillis() > (last_text_edit + delay - 500)) {

                // Searches and logs the trimmed text, so "  rome " is sent as "rome".
                if(!searchText.isEmpty()){
                    searchActivities(searchText.trim());
                    Tools.logFirebaseEvent(ctx, new String[]{"type", "search"},
                            new String[]{"filter text activities", searchText.trim()}, "select_action");
                }
            }
        }
    };

    /**
     * Asks the server for destinations matching the text and shows them in the suggestion overlay,
     * a "no results" text, or a list with only the trailing entry. It does not change the activity
     * list.
     */
    private void searchActivities(String textSearch){

        try {

            JSONObject params = new JSONObject();
            params.put("text", textSearch);

            VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST,
                    "https://api.travel-backend.example/v19/activities/searchDestinations.php", params, response -> {
                try {

                    // A new list is built for each response, and the adapter is given that list,
                    // not a cleared one.
                    listDestinations = new ArrayList<>();
                    JSONObject jsonObject = new JSONObject(new String(response.data));
                    int rc = jsonObject.getInt("rc");

                    switch (rc) {

                        case 100:

                            JSONArray dataArray = jsonObject.getJSONArray("data");

                            for (int i = 0; i < dataArray.length(); i++) {

                                JSONObject data = dataArray.getJSONObject(i);

                                String id = data.getString("id");
                                String nameDestination = data.getString("name_destination");
                                String location = data.getString("location");

                                Destination destination = new Destination(id, nameDestination, location);
                                listDestinations.add(destination);
                            }

                            // The check comes after parsing, so a cancelled response is parsed but
                            // changes neither the overlay nor the adapter. The small progress bar
                            // is still hidden afterwards.
                            if(cancelRequest) break;

                            if(listDestinations.size() > 0){

                                // A null entry is appended after the results before the list is
                                // handed to the adapter. The 101 branch hands the adapter a list
                                // holding only that entry.
                                listDestinations.add(null);

                                if(textViewEmptyResults.getVisibility() == View.VISIBLE){
                                    textViewEmptyResults.setVisibility(View.GONE);
                                }

                                if(recyclerViewSearchDestinations.getVisibility() == View.GONE){
                                    recyclerViewSearchDestinations.setVisibility(View.VISIBLE);
                                }

                                if(layoutSearchActivities.getVisibility() == View.GONE){
                                    layoutSearchActivities.setVisibility(View.VISIBLE);
                                }

                                if(adapterDestinations != null){

                                    adapterDestinations.setListDestinations(listDestinations);
                                    adapterDestinations.setTextSearch(textSearch);
                                    adapterDestinations.notifyDataSetChanged();

                                }else{

                                    // Inside the lambda, this refers to the fragment, so the
                                    // adapter is built with a reference to this fragment.
                                    adapterDestinations = new SearchDestinationsAdapter(ctx, listDestinations, this);
                                    adapterDestinations.setTextSearch(textSearch);
                                    recyclerViewSearchDestinations.setLayoutManager(new LinearLayoutManager(ctx));
                                    recyclerViewSearchDestinations.setAdapter(adapterDestinations);
                                }

                            }else{

                                // When code 100 carries an empty array, the overlay opens with the
                                // list hidden and the empty-results text shown. The adapter is not
                                // updated in this branch.
                                listDestinations.add(null);

                                if(layoutSearchActivities.getVisibility() == View.GONE){
                                    layoutSearchActivities.setVisibility(View.VISIBLE);
                                }

                                recyclerViewSearchDestinations.setVisibility(View.GONE);
                                textViewEmptyResults.setVisibility(View.VISIBLE);
                            }
                            break;

                        case 101:

                            if(cancelRequest) break;

                            // For 101 the overlay shows the list holding only the trailing null
                            // entry.
                            listDestinations.add(null);

                            if(layoutSearchActivities.getVisibility() == View.GONE){
                                layoutSearchActivities.setVisibility(View.VISIBLE);
                            }

                            if(recyclerViewSearchDestinations.getVisibility() == View.GONE){
                                recyclerViewSearchDestinations.setVisibility(View.VISIBLE);
                            }

                            if(adapterDestinations != null){

                                adapterDestinations.setListDestinations(listDestinations);
                                adapterDestinations.setTextSearch(textSearch);
                                adapterDestinations.notifyDataSetChanged();

                            }else{

                                adapterDestinations = new SearchDestinationsAdapter(ctx, listDestinations, this);
                                adapterDestinations.setTextSearch(textSearch);
                                recyclerViewSearchDestinations.setLayoutManager(new LinearLayoutManager(ctx));
                                recyclerViewSearchDestinations.setAdapter(adapterDestinations);
                            }
                            break;

                        case 500:
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;
                    }

                    // The search spinner is hidden after any handled rc. A parse failure or
                    // network error leaves it as it is.
                    progressLoadingSearch.setVisibility(View.GONE);

                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

            }, error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(multipartRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The toolbar home button closes the hosting activity, which must be an
     * ActivitiesContainerActivity or the cast throws.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == android.R.id.home){

           ((ActivitiesContainerActivity) requireActivity()).closeActivity();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A screen view is logged and the screen marked open only while the fragment is shown. A
     * hidden fragment waits for onHiddenChanged to mark it open.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(isVisible()){
            Tools.logFirebaseEvent(ctx, new String[]{"screen_class", "screen_name"},
                    new String[]{getClass().getSimpleName(), "main"}, "screen_view");
            Tools.saveAndSetScreenOpen(ctx, this);
        }
    }

    /**
     * Pausing always marks the screen closed, whether or not the fragment was visible.
     */
    @Override
    public void onPause() {
        super.onPause();
        Tools.saveAndSetScreenClose(ctx, this);
    }

    /**
     * Keeps the open and closed screen state in step when the fragment is hidden or shown without
     * a pause or resume.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if(hidden) {
            Tools.saveAndSetScreenClose(ctx, this);
        }else{
            Tools.saveAndSetScreenOpen(ctx, this);
        }
    }
}
