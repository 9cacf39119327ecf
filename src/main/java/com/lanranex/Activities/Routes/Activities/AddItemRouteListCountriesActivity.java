/*
 * Lists the user's countries from a remote service in a RecyclerView, with a debounced text
 * search, two toggle filters and paged loading as the list is scrolled. Every query goes through
 * getPaises, which posts the search text, page offset and both filter flags. On a reply, a fresh
 * query rebuilds the adapter and a next-page query appends to it. The search watcher, the filter
 * buttons, the filter-result callback and the scroll listener all call getPaises, and a shared
 * sequence counter drops replies to superseded queries. The country list, paging flag and filter
 * flags are fields shared by all these paths, so each fresh query resets them through resetItems.
 */
package com.lanranex.Activities.Routes.Activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.lanranex.Activities.Routes.Adapters.AddItemRouteListCountriesAdapter;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.CustomListeners.EndlessRecyclerViewScrollListener;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.Fragments.Gallery.Model.ListCountry;
import com.lanranex.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddItemRouteListCountriesActivity extends AppCompatActivity {

    private Context ctx;
    /**
     * Route and folder ids are read from the launching intent's extras and stay null when it has
     * none; they are only handed to the adapter.
     */
    private String idRoute, idFolder;
    private RecyclerView recyclerViewCountries;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Page size: a page that returns fewer rows than this ends pagination, and the same value is
     * given to the endless scroll listener.
     */
    private final Integer LIMIT = 20;
    /**
     * Set to false once a page comes back short, or with code 101 after scrolling; resetItems sets
     * it back to true so a new fresh query can page again.
     */
    private Boolean loadMore = true;
    private AddItemRouteListCountriesAdapter adapter;
    private LinearLayout progressBar, linearLayoutEmptyGeneral, linearLayoutEmptyFilter, linearLayoutEmptySearch;
    private int countList = 0;
    /**
     * Counter for fresh queries: a fresh call increments it and a page call reuses its current
     * value, so a reply whose captured value no longer matches belongs to a superseded query and
     * is ignored.
     */
    private int requestSeq = 0;
    /**
     * Updated on every keystroke, even when no search is scheduled, so toggling a filter after
     * typing one or two characters still sends that text.
     */
    private String textSearch = "";
    private Boolean filterVisited = false;
    private Boolean filterSaved = false;
    private ImageView filterImage;
    private LinearLayout linearLayoutFilter;
    private Button buttonFilterVisited, buttonFilterSaved;
    private LinearLayout layoutParent;
    /**
     * Null until the panel's first layout pass fills it in; showHideFilters adds it to or
     * subtracts it from the parent's height.
     */
    private Integer layoutFilterHeight;
    /**
     * Handed to the adapter; the results of screens it starts come back to the callback set in
     * initActivityResultLauncher.
     */
    private ActivityResultLauncher<Intent> activityResultListFilters;


    /**
     * Debounce in milliseconds between the last qualifying edit and the search.
     */
    private final long delay = 800;
    private long last_text_edit = 0;
    private final Handler handler = new Handler();
    private ArrayList<ListCountry> listPaises = new ArrayList<>();

    /**
     * Runs delay ms after the last qualifying edit, and each keystroke removes pending copies, so
     * only the final post fires. The check passes once delay minus 500, that is 300 ms, have
     * passed since last_text_edit, which holds for a post that waited the full 800 ms.
     */
    private final Runnable input_finish_checker = () -> {
        if (System.currentTimeMillis() > (last_text_edit + delay - 500)) {
            getPaises(false,0);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_item_route__list_countries);

        ctx = this;

        // Registration happens in onCreate, before the activity is started, as the activity result
        // API requires.
        initActivityResultLauncher();

        progressBar = findViewById(R.id.addPoiRouteProgressBar);
        LottieAnimationView animation = findViewById(R.id.progressLottie);
        animation.playAnimation();
        // bringToFront keeps the loader drawn above the list.
        progressBar.bringToFront();

        if (getIntent().getExtras() != null) {
            idRoute = getIntent().getExtras().getString("idRoute");
            idFolder = getIntent().getExtras().getString("idFolder");
        }

        linearLayoutEmptyGeneral = findViewById(R.id.linearLayoutEmptyGeneral);
        linearLayoutEmptyFilter = findViewById(R.id.linearLayoutEmptyFilter);
        linearLayoutEmptySearch = findViewById(R.id.linearLayoutEmptySearch);

        recyclerViewCountries = findViewById(R.id.recyclerViewCountries);

        EditText editTextSearch = findViewById(R.id.editTextSearchCountries);
        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Cancels any pending search so that only the last burst of typing triggers a
                // query.
                handler.removeCallbacks(input_finish_checker);
                textSearch = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only an empty field or three or more characters schedule a search. Typing "ab"
                // cancels any pending search and queues nothing, while clearing the field reloads
                // the unfiltered text list.
                if (s.length() == 0 || s.length() >= 3) {
                    last_text_edit = System.currentTimeMillis();
                    handler.postDelayed(input_finish_checker, delay);
                }
            }
        });

        layoutParent = findViewById(R.id.layoutParent);
        filterImage = findViewById(R.id.listFilterIcon);
        linearLayoutFilter = findViewById(R.id.linearLayoutFilter);
        buttonFilterVisited = findViewById(R.id.buttonFilterVisited);
        buttonFilterSaved = findViewById(R.id.buttonFilterSaved);

        // Posting waits for the first layout so the filter panel's real height can be measured
        // before it is hidden; the show and hide animations need that height.
        linearLayoutFilter.post(() -> {
            layoutFilterHeight = linearLayoutFilter.getMeasuredHeight();
            linearLayoutFilter.setVisibility(View.GONE);
        });

        // Each toggle flips both the button's selected state and the flag, then restarts from
        // offset 0 with the new filters.
        buttonFilterVisited.setOnClickListener(v -> {
            buttonFilterVisited.setSelected(!buttonFilterVisited.isSelected());
            filterVisited = !filterVisited;
            changeFilterIcon();
            resetItems();
            getPaises(false, 0);
        });

        buttonFilterSaved.setOnClickListener(v -> {
            buttonFilterSaved.setSelected(!buttonFilterSaved.isSelected());
            filterSaved = !filterSaved;
            changeFilterIcon();
            resetItems();
            getPaises(false, 0);
        });


        filterImage.setOnClickListener(v -> showHideFilters());

        // Iniciamos la Toolbar personalizada
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView title = findViewById(R.id.main_toolbar_title);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationIcon(R.drawable.ic_back);
        // The resource values are in dp and are converted to pixels for the toolbar elevation and
        // the title padding.
        toolbar.setElevation(Tools.convertDpToPixel(getResources().getInteger(R.integer.elevation_toolbar), ctx));

        title.setText(ctx.getResources().getString(R.string.countries));
        title.setPadding(0,0,(int) Tools.convertDpToPixel(getResources().getInteger(R.integer.spacing_item_toolbar), ctx),0);

        // Initial load: a fresh query at offset 0 with empty search text and both filters off.
        getPaises(false, 0);

    }

    /**
     * Attaches a new endless scroll listener built on the current layout manager. It is called
     * after each fresh query replaces the layout manager, and old listeners are cleared first so
     * pages are not requested twice.
     */
    private void listenerScrollRecyclerView() {
        EndlessRecyclerViewScrollListener scrollListener = new EndlessRecyclerViewScrollListener(this.linearLayoutManager, LIMIT) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // The listener's page number is passed straight through as the request offset;
                // once loadMore is false, no further pages are requested.
                if(loadMore) {
                    getPaises(true, page);
                }
            }
        };

        recyclerViewCountries.clearOnScrollListeners();
        recyclerViewCountries.addOnScrollListener(scrollListener);

    }

    /**
     * Chooses which empty-state panel to show from the adapter's list, the search text and the
     * filters; it reads adapter.listPaises, so the adapter must exist before this is called.
     */
    public void loadPaises(){
        if(adapter.listPaises.isEmpty()){
            // Example: with no text, the saved filter on and nothing returned, the filter empty
            // panel shows; any search text with no result shows the search panel instead.
            if(textSearch.equals("")){
                if(filterVisited || filterSaved){
                    linearLayoutEmptyFilter.setVisibility(View.VISIBLE);
                    linearLayoutEmptyGeneral.setVisibility(View.GONE);
                }else{
                    linearLayoutEmptyFilter.setVisibility(View.GONE);
                    linearLayoutEmptyGeneral.setVisibility(View.VISIBLE);
                }
                linearLayoutEmptySearch.setVisibility(View.GONE);
            }else{
                linearLayoutEmptyFilter.setVisibility(View.GONE);
                linearLayoutEmptyGeneral.setVisibility(View.GONE);
                linearLayoutEmptySearch.setVisibility(View.VISIBLE);
            }
        }else{
            linearLayoutEmptyFilter.setVisibility(View.GONE);
            linearLayoutEmptyGeneral.setVisibility(View.GONE);
            linearLayoutEmptySearch.setVisibility(View.GONE);
        }
    }

    /**
     * Empties the shared list and re-enables paging, and also tells the adapter that pagination is
     * no longer at its end.
     */
    private void resetItems(){
        listPaises.clear();
        loadMore = true;
        if(adapter!=null) adapter.lastLoadPagination(false);
    }

    private void changeFilterIcon(){
        if(filterSaved || filterVisited){
            filterImage.setImageResource(R.drawable.ic_filter_selected);
        }else{
            filterImage.setImageResource(R.drawable.ic_filter);
        }
    }

    private void enableFilterButtons(Boolean enable){
        buttonFilterVisited.setEnabled(enable);
        buttonFilterSaved.setEnabled(enable);
    }

    /**
     * Toggles the filter panel: the parent's height is animated by the measured panel height over
     * 200 ms while the panel fades in or out over 100 ms.
     */
    private void showHideFilters(){

        if (linearLayoutFilter.getVisibility() == View.GONE){
            AlphaAnimation alphaAnimationFadeIn = new AlphaAnimation(0f, 1.0f);
            alphaAnimationFadeIn.setDuration(100);
            alphaAnimationFadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Mostramos la vista justo antes de empezar la animación
                    linearLayoutFilter.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAnimationEnd(Animation animation) {}
                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            // Example: with the parent at 120 px and the panel at 60 px, the height animates from
            // 120 to 180; the hide branch goes from 180 back to 120.
            ValueAnimator va = ValueAnimator.ofInt(layoutParent.getMeasuredHeight(), layoutParent.getMeasuredHeight() + layoutFilterHeight);
            va.setDuration(200);
            va.setInterpolator(new DecelerateInterpolator());
            va.addUpdateListener(animation -> {
                int value = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams params = layoutParent.getLayoutParams();
                params.height = value;
                layoutParent.setLayoutParams(params);
            });
            // The icon is not clickable while the height animation runs, so a second tap can't
            // start an overlapping animation from a half-changed height.
            va.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animator) {
                    super.onAnimationStart(animator);
                    linearLayoutFilter.startAnimation(alphaAnimationFadeIn);
                    filterImage.setClickable(false);
                }
                @Override
                public void onAnimationEnd(Animator animator) {
                    super.onAnimationEnd(animator);
                    filterImage.setClickable(true);
                }
            });
            va.start();
        }else {
            AlphaAnimation a = new AlphaAnimation(1.0f, 0.0f);
            a.setDuration(100);
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {}
                // The panel becomes GONE only after the fade ends, and that visibility is what the
                // next call checks to choose the show branch.
                @Override public void onAnimationEnd(Animation animation) {
                    linearLayoutFilter.setVisibility(View.GONE);
                }
                @Override public void onAnimationRepeat(Animation animation) {}
            });
            ValueAnimator va = ValueAnimator.ofInt(layoutParent.getMeasuredHeight(), layoutParent.getMeasuredHeight() - layoutFilterHeight);
            va.setDuration(200);
            va.setInterpolator(new DecelerateInterpolator());
            va.addUpdateListener(animation -> {
                int value = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams params = layoutParent.getLayoutParams();
                params.height = value;
                layoutParent.setLayoutParams(params);
            });
            va.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animator) {
                    super.onAnimationStart(animator);
                    linearLayoutFilter.startAnimation(a);
                    filterImage.setClickable(false);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    super.onAnimationEnd(animator);
                    filterImage.setClickable(true);
                }
            });
            va.start();
        }
    }

    /**
     * Handles results from screens started through the adapter.
     */
    private void initActivityResultLauncher(){
        activityResultListFilters = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {

            Intent data = result.getData();

            // RESULT_OK forwards the returned data to this activity's caller and closes it; the
            // filters result code instead applies the returned flags and reloads from offset 0.
            if (result.getResultCode() == Activity.RESULT_OK) {
                setResult(Constants.RESULT_CODE_ADD_POIS_TO_ROUTE, data);
                finish();
            } else if (result.getResultCode() == Constants.RESULT_CODE_FILTERS_GALLERY) {
                if(data != null) {
                    // Missing extras keep the current flag values.
                    filterVisited = data.getBooleanExtra("filterVisited", filterVisited);
                    filterSaved = data.getBooleanExtra("filterSaved", filterSaved);
                }

                buttonFilterVisited.setSelected(filterVisited);
                buttonFilterSaved.setSelected(filterSaved);
                changeFilterIcon();
                resetItems();
                getPaises(false, 0);
            }
        });
    }



    /**
     * Makes the toolbar's up arrow act as the back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * With reach_end false this is a fresh query: it shows the loader, and its reply clears the
     * list and rebuilds the adapter. With reach_end true it loads the next page, whose rows are
     * appended. The filter buttons stay disabled until a reply or an error arrives.
     */
    public void getPaises(Boolean reach_end, Integer page){

        try {
            JSONObject obj = new JSONObject();
            // The search text is URL-encoded before it is placed in the JSON body.
            obj.put("text", URLEncoder.encode(textSearch, "UTF-8"));
            obj.put("offset", page);
            obj.put("visited", filterVisited);
            obj.put("saved", filterSaved);
            obj.put("orderBy", -1);
            // Example: two fresh calls raise requestSeq to 1 and then 2, so if reply 1 arrives
            // afterwards it is dropped. A page request sent while 2 is current also carries 2.
            final int seq = reach_end ? requestSeq : ++requestSeq;

            VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.routes-service.example/v19/places/getUserCountries.php", obj,
                    response -> {
                        if (seq != requestSeq) return;
                        try {
                            JSONObject object = new JSONObject(new String(response.data));

                            int rc = object.getInt("rc");

                            // The list is cleared only once a reply has been accepted, so replies
                            // that get dropped never empty it.
                            if (!reach_end) {
                                resetItems();
                            }

                            // rc 100 carries rows, 101 carries none, and 500 shows a server error
                            // toast; any other value only restores the views.
                            switch (rc) {

                                case 100:

                                    JSONArray data = object.getJSONArray("data");

                                    for (int i = 0; i < data.length(); i++) {
                                        JSONObject itemData = data.getJSONObject(i);
                                        String country_id = itemData.getString("id_country");
                                        String country_name = itemData.getString("name_country");
                                        String country_image = itemData.getString("image_country");
                                        ListCountry listCountry = new ListCountry(country_id, country_name, country_image);

                                        listPaises.add(listCountry);

                                        countList = listPaises.size();

                                    }

                                    // After scrolling, rows are appended, and a page shorter than
                                    // LIMIT ends paging. Example: with 20 rows loaded, a page of
                                    // 15 brings the list to 35 and ends paging.
                                    if (reach_end) {
                                        if (data.length() < LIMIT) {
                                            loadMore = false;
                                            adapter.lastLoadPagination(true);
                                        }
                                        adapter.setListPaises(listPaises);
                                        // Continuing the example, the inserted range starts at 35
                                        // - 15 = 20 and covers 15 items.
                                        adapter.notifyItemRangeInserted(listPaises.size() - data.length(), data.length());
                                    }else{
                                        // A fresh query builds a new adapter and layout manager
                                        // carrying the current filter flags, then rewires the
                                        // scroll listener to that layout manager.
                                        adapter = new AddItemRouteListCountriesAdapter(ctx, listPaises, idRoute, idFolder, filterVisited, filterSaved, activityResultListFilters);
                                        linearLayoutManager = new LinearLayoutManager(getBaseContext());
                                        recyclerViewCountries.setLayoutManager(linearLayoutManager);
                                        recyclerViewCountries.setAdapter(adapter);

                                        listenerScrollRecyclerView();

                                        loadPaises();
                                    }
                                    break;

                                case 101:
                                    if (!reach_end) {
                                        // A new empty list replaces the field, so the adapter is
                                        // pointed at it. If no adapter exists yet, one is created
                                        // without being attached to the RecyclerView, which still
                                        // lets loadPaises read its list.
                                        listPaises = new ArrayList<>();
                                        if(adapter == null) adapter = new AddItemRouteListCountriesAdapter(ctx, listPaises, idRoute, idFolder, filterVisited, filterSaved, activityResultListFilters);
                                        else {
                                            adapter.setListPaises(listPaises);
                                            adapter.notifyDataSetChanged();
                                        }

                                        loadPaises();

                                    } else {
                                        // An empty page after scrolling ends pagination.
                                        loadMore = false;
                                        adapter.lastLoadPagination(true);
                                        adapter.notifyDataSetChanged();
                                    }
                                    break;

                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }

                            // Every parsed reply, whatever its rc, shows the list again, hides the
                            // loader and re-enables the filters; the JSON error and network error
                            // paths do the same.
                            recyclerViewCountries.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            enableFilterButtons(true);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            recyclerViewCountries.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            enableFilterButtons(true);
                        }
                    },
                    error -> {
                        Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                        recyclerViewCountries.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        enableFilterButtons(true);
                    }) {
            };

            // Only fresh queries hide the list behind the loader; page loads keep it visible.
            if(!reach_end) {
                recyclerViewCountries.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            enableFilterButtons(false);

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(multipartRequest);

        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

}
