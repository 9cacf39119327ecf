/*
 * Shows a country's cities as a paged list fetched from a server, with a debounced text search,
 * two toggle filters (visited and saved) and a sort order picked from the options menu. Every
 * change of search, filter or order calls getCiudades with isLoadMore false. That call bumps
 * requestSeq and shows the progress view, and its response rebuilds the adapter and scroll
 * listener. The scroll listener then calls getCiudades with isLoadMore true to append further
 * pages of up to LIMIT items. Filter flags, search text, order and requestSeq are shared fields,
 * read both when a request is built and when its reply is handled; filter changes are handed back
 * to the caller on back navigation.
 */
package com.lanranex.Activities.Gallery.Activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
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
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.lanranex.Activities.Gallery.Adapters.ListCitiesAdapter;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.CustomListeners.EndlessRecyclerViewScrollListener;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.Fragments.Gallery.Model.ListCity;
import com.lanranex.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListCitiesActivity extends AppCompatActivity {
    /**
     * Page size. It is given to the scroll listener and compared with each appended page's length;
     * a page with fewer than 20 rows ends pagination.
     */
    private final Integer LIMIT = 20;
    private LinearLayout progressBar;
    private LottieAnimationView progressLottie;
    private RecyclerView.LayoutManager linearLayoutManager;
    private RecyclerView recyclerViewCities;
    private TextView textViewTitleToolbar;
    /**
     * idPais and namePais come from the launching intent. idUserOther is empty for the app user's
     * own gallery; that choice picks the analytics label and decides whether the options menu is
     * inflated.
     */
    private String idPais, namePais, idUserOther;
    private int idUserApp;
    private LinearLayout linearLayoutFilter;
    private LinearLayout linearLayoutEmptyFilter;
    private LinearLayout linearLayoutEmptySearch;
    private LinearLayout layoutParent;
    /**
     * Backing list shared with the adapter. Fresh loads clear it in place and refill it, and
     * load-more replies append to it. A fresh-load reply with rc 101 replaces it with a new empty
     * list.
     */
    private ArrayList <ListCity> listCities = new ArrayList<>();
    private ListCitiesAdapter adapter;
    private Context ctx=null;
    private Button buttonVisitados;
    private Button buttonGuardados;
    /**
     * Boxed Booleans read straight from the extras and unboxed later in onCreate, so the launching
     * intent is expected to carry extras.
     */
    private Boolean filterSaved;
    private Boolean filterVisited;
    private String textSearch="";
    /**
     * Index into the order dialog's choices, where 0 is alphabetical and 1 is recent. The starting
     * value -1 leaves the dialog with no checked item; the value is sent as orderBy.
     */
    private Integer selectedOrderBy = -1;
    private ImageView filterImage;
    /**
     * activityResult turns true on the first filter change from either the buttons or a launched
     * screen, and onBackPressed uses it to decide whether the flags are returned.
     */
    private Boolean activityResult=false, onlyVisited;
    /**
     * Measured once after the first layout pass; showHideFilters adds or removes exactly this many
     * pixels from layoutParent.
     */
    private Integer layoutFilterHeight =0;
    private ActivityResultLauncher<Intent> activityResultListFilters;
    /**
     * Set to false once a page comes back short or empty, which stops onLoadMore from asking for
     * more. resetItems sets it back on the next fresh load.
     */
    private Boolean loadMore=true;
    private int countList=0;
    /**
     * Generation counter for fresh loads; getCiudades uses it to drop replies that belong to a
     * superseded load.
     */
    private int requestSeq=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_cities);
        ctx = ListCitiesActivity.this;

        SharedPreferences sharedPref = ctx.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // Falls back to 0 when no user id has been stored.
        idUserApp = (sharedPref.getInt("idUser", 0));

        Bundle b = getIntent().getExtras();
        if (b != null) {
            idPais = b.getString("idPais");
            namePais = b.getString("namePais");
            filterSaved = b.getBoolean("filterSaved");
            filterVisited = b.getBoolean("filterVisited");
            onlyVisited = b.getBoolean("onlyVisited", false);
            idUserOther= b.getString("idUserOther", "");
        }

        // registerForActivityResult must run before the activity reaches STARTED, so the launcher
        // is created here, before any adapter that receives it exists.
        initActivityResultLauncher();

        EditText editTextSearch = findViewById(R.id.editTextSearchCities);
        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Only empty text or text of three or more characters schedules a search. Typing a
                // first or second character still cancels the pending search in onTextChanged but
                // posts nothing, so no request is sent for one- or two-character text.
                if (editable.length() == 0 || editable.length()>= 3) {
                    last_text_edit = System.currentTimeMillis();
                    handler.postDelayed(input_finish_checker, delay);
                }
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Removing the pending runnable on every keystroke means only the last qualifying
                // edit's post survives, so the search fires once, delay ms after typing stops.
                handler.removeCallbacks(input_finish_checker);
                textSearch=charSequence.toString();
            }
        });

        filterImage = findViewById(R.id.listFilterIcon);
        filterImage.setOnClickListener(view -> {
            showHideFilters();
        });

        layoutParent = findViewById(R.id.layoutParent);
        linearLayoutFilter = findViewById(R.id.linearLayoutFilter);
        buttonVisitados = findViewById(R.id.buttonFilterVisited);
        buttonGuardados = findViewById(R.id.buttonFilterSaved);

        if(filterVisited) buttonVisitados.setSelected(true);
        if(filterSaved) buttonGuardados.setSelected(true);

        // post runs after the first layout pass, when the filter row has a measured height;
        // reading it directly in onCreate would give 0.
        linearLayoutFilter.post(() -> layoutFilterHeight = linearLayoutFilter.getMeasuredHeight());

        changeFilterIcon();

        // Each toggle flips the button's selected state and the matching flag, marks the result as
        // changed, and starts a fresh load from offset 0. getCiudades disables both buttons until
        // the reply is handled, so a second toggle cannot fire mid-request.
        buttonVisitados.setOnClickListener(view -> {
            activityResult = true;
            buttonVisitados.setSelected(!buttonVisitados.isSelected());
            filterVisited= !filterVisited;

            changeFilterIcon();

            if(filterVisited) Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"filter identified cities gallery"}, "select_action");
            getCiudades(false, 0);
        });
        buttonGuardados.setOnClickListener(view -> {
            activityResult = true;
            buttonGuardados.setSelected(!buttonGuardados.isSelected());
            filterSaved= !filterSaved;

            changeFilterIcon();

            if(filterSaved) Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"filter saved cities gallery"}, "select_action");
            getCiudades(false,0);
        });

        progressBar = findViewById(R.id.ciudadesProgressBar);
        progressLottie = findViewById(R.id.progressLottie);
        progressBar.bringToFront();

        recyclerViewCities = findViewById(R.id.recyclerViewCities);
        linearLayoutEmptyFilter = findViewById(R.id.linearLayoutEmptyFilter);
        linearLayoutEmptySearch = findViewById(R.id.linearLayoutEmptySearch);

        Toolbar toolbar = findViewById(R.id.toolbar);
        textViewTitleToolbar = findViewById(R.id.main_toolbar_title);
        textViewTitleToolbar.setText(namePais);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setElevation(Tools.convertDpToPixel(getResources().getInteger(R.integer.elevation_toolbar),ctx));

        // In onlyVisited mode the filter icon and row are removed and the search box takes the
        // full width.
        if(onlyVisited) {
            filterImage.setVisibility(View.GONE);
            editTextSearch.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            linearLayoutFilter.setVisibility(View.GONE);
        }

        // First load. The adapter, layout manager and scroll listener do not exist until this
        // reply creates them.
        getCiudades(false, 0);
    }

    /**
     * Builds the pagination listener around the current layout manager and passes LIMIT to it.
     * Each fresh load calls this again with a new layout manager, so earlier listeners are cleared
     * first to keep exactly one attached. The page number the listener supplies is sent as the
     * request offset.
     */
    private EndlessRecyclerViewScrollListener listenerScrollRecyclerView(){
        EndlessRecyclerViewScrollListener scrollListener = new EndlessRecyclerViewScrollListener((LinearLayoutManager)linearLayoutManager, LIMIT) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                if(loadMore) getCiudades(true, page);
            }

            @Override
            public void setImpressionsItemsAnalytics() {
                super.setImpressionsItemsAnalytics();
                setVisibleItemsCitiesAnalytics();
            }
        };

        recyclerViewCities.clearOnScrollListeners();
        recyclerViewCities.addOnScrollListener(scrollListener);
        return scrollListener;
    }

    /**
     * Logs one impression per city, the first time that city is fully visible; the model's visible
     * flag marks cities already logged. Fresh loads build new ListCity objects, so a reload can
     * log the same city again. Example: positions 2 to 5 fully visible and only position 4 not yet
     * flagged gives one event, for position 4.
     */
    private void setVisibleItemsCitiesAnalytics(){
        LinearLayoutManager lLayout = (LinearLayoutManager) recyclerViewCities.getLayoutManager();
        int firstPosPlace =0, lastPosPlace=0;

        if (lLayout != null) {
            firstPosPlace = lLayout.findFirstCompletelyVisibleItemPosition();
            lastPosPlace = lLayout.findLastCompletelyVisibleItemPosition();
        }

        // findFirstCompletelyVisibleItemPosition returns -1 (NO_POSITION) when no item is fully
        // visible, for example on an empty list.
        if(firstPosPlace<= -1) return;

        for(int i=firstPosPlace ; i<=lastPosPlace; i++) {
            //comprobamos que la card es visible
            RecyclerView.ViewHolder viewHolder = recyclerViewCities.findViewHolderForAdapterPosition(i);

            // The loading row's holder has no city behind it, so it is skipped.
            if (viewHolder instanceof ListCitiesAdapter.ViewHolderItemProgress) continue;

            if(listCities.size() > 0 && !listCities.get(i).isVisible()){
                listCities.get(i).setVisible(true);

                // The event label differs between another user's gallery and the app user's own.
                if(!idUserOther.isEmpty()) Tools.logFirebaseEvent(ctx, new String[]{"impression_type"}, new String[]{"impression cities gallery other user activity"}, "impressions", listCities.get(i).getId(), Constants.ANALYTICS_TYPE_CITY);
                else Tools.logFirebaseEvent(ctx, new String[]{"impression_type"}, new String[]{"impression cities gallery activity"}, "impressions", listCities.get(i).getId(), Constants.ANALYTICS_TYPE_CITY);
            }
        }
    }

    /**
     * Shows or hides the filter row by animating layoutParent's height by layoutFilterHeight over
     * 200 ms while the row fades over 100 ms. Example: parent 600 px and row 120 px animate 600 to
     * 720 when showing and 720 to 600 when hiding. The icon is unclickable while this runs, so a
     * second tap cannot start from a half-changed height.
     */
    private void showHideFilters() {
        if(linearLayoutFilter.getVisibility() == View.GONE) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            alphaAnimation.setDuration(100);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // The row becomes visible when its fade starts, so it fades in while the
                    // parent grows.
                    linearLayoutFilter.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            ValueAnimator anim = ValueAnimator.ofInt(layoutParent.getMeasuredHeight(), layoutParent.getMeasuredHeight() + layoutFilterHeight);
            anim.setDuration(200);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.addUpdateListener(valueAnimator -> {
                int val = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = layoutParent.getLayoutParams();
                layoutParams.height = val;
                layoutParent.setLayoutParams(layoutParams);
            });

            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    linearLayoutFilter.startAnimation(alphaAnimation);
                    filterImage.setClickable(false);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    filterImage.setClickable(true);
                }
            });

            anim.start();
        }else{
            AlphaAnimation alphaAnimationOutSearch = new AlphaAnimation(1.0f, 0.0f);
            alphaAnimationOutSearch.setDuration(100);
            alphaAnimationOutSearch.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The row is removed only after the fade-out, while the height animation runs
                    // another 100 ms.
                    linearLayoutFilter.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });

            ValueAnimator anim = ValueAnimator.ofInt(layoutParent.getMeasuredHeight(), layoutParent.getMeasuredHeight() - layoutFilterHeight );
            anim.setDuration(200);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.addUpdateListener(valueAnimator -> {
                int val = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = layoutParent.getLayoutParams();
                layoutParams.height = val;
                layoutParent.setLayoutParams(layoutParams);
            });

            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    linearLayoutFilter.startAnimation(alphaAnimationOutSearch);
                    filterImage.setClickable(false);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    filterImage.setClickable(true);
                }
            });
            anim.start();
        }
    }

    /**
     * Builds the body from the current search, filters, order and offset and queues one POST. A
     * fresh load (isLoadMore false) clears the list and recreates the adapter on reply; a
     * load-more appends to it. Filter buttons stay disabled from queueing until the reply or error
     * is handled.
     */
    public void getCiudades(Boolean isLoadMore, Integer offset) {
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("idCountry", idPais);
            jsonBody.put("visited", filterVisited);
            jsonBody.put("saved", filterSaved);
            // Search text is URL-encoded as UTF-8 before going into the JSON; city names in the
            // reply are decoded the same way.
            jsonBody.put("text", (URLEncoder.encode(textSearch, "UTF-8")) );
            jsonBody.put("offset", offset);
            jsonBody.put("orderBy", selectedOrderBy);
            jsonBody.put("idUserOther", idUserOther);
            // A fresh load takes a new number and a load-more reuses the current one. A reply
            // whose number no longer equals requestSeq is dropped. Example: a search takes 4 and
            // toggling visited takes 5; a late reply for 4, and any page request sent under 4, is
            // then ignored.
            final int seq = isLoadMore ? requestSeq : ++requestSeq;

            VolleyMultipartRequest postRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.cities-gallery.example/v19/places/getUserCountryCities.php", jsonBody,
                    response -> {
                        // A dropped reply returns before enableFilterButtons, so the buttons wait
                        // for the current request's reply to re-enable them.
                        if (seq != requestSeq) return;
                        try {
                            JSONObject obj = new JSONObject(new String(response.data));
                            int rc = obj.getInt("rc");

                            // For a fresh load the list is cleared whatever rc the server returns,
                            // including 500.
                            if(!isLoadMore) resetItems();
                            switch (rc) {
                                case 100:
                                    JSONArray dataArray = obj.getJSONArray("data");

                                    for (int i = 0; i < dataArray.length(); i++) {
                                        JSONObject ciudadObject = dataArray.getJSONObject(i);

                                        String idCity = ciudadObject.getString("id_city");
                                        String nameCity = (URLDecoder.decode(ciudadObject.getString("name_city"), "UTF-8"));
                                        String imageCity = ciudadObject.getString("image_city");
                                        String poisVisited = ciudadObject.getString("pois_visited");
                                        String totalPois = ciudadObject.getString("total_pois");

                                        ListCity cityItem = new ListCity(idCity, nameCity, imageCity, idPais, poisVisited, totalPois );
                                        listCities.add(cityItem);
                                        countList = listCities.size();
                                    }

                                    //carga de otra pantalla
                                    if(isLoadMore) {
                                        // A short page is taken as the last one. Example: 7 rows
                                        // is less than 20, so paging stops and the adapter is told
                                        // this was the last load.
                                        if(dataArray.length()<LIMIT){
                                            loadMore = false;
                                            adapter.lastLoadPagination(true);
                                        }

                                        adapter.setListCiudades(listCities);
                                        // The inserted range starts after the rows already shown.
                                        // Example: 20 shown plus 20 new gives size 40, so items
                                        // are inserted at position 20, count 20.
                                        adapter.notifyItemRangeInserted(listCities.size() - dataArray.length(), dataArray.length());

                                        //comprobamos si se debe mostrar el mensaje de error
                                        showErrorMessages();
                                    }else {//carga de la activity
                                        // Every fresh load builds a new adapter and layout
                                        // manager, so the list returns to the top and the new
                                        // scroll listener starts counting pages again.
                                        adapter = new ListCitiesAdapter(ctx, listCities, filterVisited, filterSaved, activityResultListFilters);
                                        adapter.setOnlyVisited(onlyVisited);
                                        adapter.setIdUserOther(idUserOther);
                                        linearLayoutManager = new LinearLayoutManager(getBaseContext());
                                        recyclerViewCities.setLayoutManager(linearLayoutManager);
                                        recyclerViewCities.setAdapter(adapter);

                                        //listener para saber cuando se llego al final del scroll y traerse mas posts
                                        listenerScrollRecyclerView();

                                        loadCiudades();
                                    }

                                    progressBar.setVisibility(View.GONE);
                                    recyclerViewCities.setVisibility(View.VISIBLE);
                                    // Logs impressions for cities already visible right after the
                                    // load, before any scrolling.
                                    setVisibleItemsCitiesAnalytics();
                                    break;
                                // rc 101 carries no rows. On a fresh load the list is emptied and
                                // loadCiudades shows the matching empty-state view; on a load-more
                                // it ends pagination.
                                case 101:
                                    recyclerViewCities.setVisibility(View.VISIBLE);

                                    if(!isLoadMore){
                                        listCities = new ArrayList<>();

                                        if(adapter == null) {
                                            adapter = new ListCitiesAdapter(ctx, listCities, filterVisited, filterSaved, activityResultListFilters);
                                            adapter.setOnlyVisited(onlyVisited);
                                            adapter.setIdUserOther(idUserOther);
                                        }else {
                                            adapter.setListCiudades(listCities);
                                            adapter.notifyDataSetChanged();
                                        }
                                        loadCiudades();
                                    } else {
                                        loadMore = false;
                                        adapter.lastLoadPagination(true);
                                        adapter.notifyDataSetChanged();
                                    }
                                    break;
                                case 500:
                                    // Only a toast is shown here; the list and progress view keep
                                    // their current state.
                                    Toast.makeText(ctx, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }

                            // Re-enabled after every rc, including ones not handled by the switch.
                            enableFilterButtons(true);
                        } catch (JSONException | UnsupportedEncodingException e) {
                            // A malformed or undecodable reply restores the list view and buttons
                            // without changing the list further.
                            e.printStackTrace();
                            enableFilterButtons(true);
                            progressBar.setVisibility(View.GONE);
                            recyclerViewCities.setVisibility(View.VISIBLE);
                        }
                    },
                    error -> {
                        // Network or HTTP failure gives the same recovery as a bad reply, plus a
                        // toast.
                        Toast.makeText(ctx, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                        enableFilterButtons(true);
                        progressBar.setVisibility(View.GONE);
                        recyclerViewCities.setVisibility(View.VISIBLE);
                    });

            // A fresh load hides the list and both empty-state views and plays the progress
            // animation; a load-more leaves the list on screen.
            if(!isLoadMore){
                recyclerViewCities.setVisibility(View.GONE);
                linearLayoutEmptySearch.setVisibility(View.GONE);
                linearLayoutEmptyFilter.setVisibility(View.GONE);

                progressBar.setVisibility(View.VISIBLE);
                progressLottie.playAnimation();
            }

            enableFilterButtons(false);

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(postRequest);
        }catch(JSONException | UnsupportedEncodingException e){
            // Failures while building the body happen before the buttons are disabled and the
            // request queued, so the screen is left as it was.
            e.printStackTrace();
        }
    }

    /**
     * Final step of a fresh load: picks the empty-state view and hides the progress view.
     */
    public void loadCiudades() {
        showErrorMessages();
        progressBar.setVisibility(View.GONE);
    }

    //metodo que comprueba si se muestra un mensaje de error
    private void showErrorMessages(){
        // With no cities and no search text, the empty-filter view shows only when a filter is on;
        // with no cities and search text, the empty-search view shows; with cities, both are
        // hidden. It reads adapter.listCiudades, so an adapter must already exist.
        if (adapter.listCiudades.isEmpty()) {
            if(textSearch.equals("")) {
                if(filterVisited || filterSaved){
                    linearLayoutEmptyFilter.setVisibility(View.VISIBLE);
                }else{
                    linearLayoutEmptyFilter.setVisibility(View.GONE);
                }
                linearLayoutEmptySearch.setVisibility(View.GONE);
            } else{
                linearLayoutEmptyFilter.setVisibility(View.GONE);
                linearLayoutEmptySearch.setVisibility(View.VISIBLE);
            }
        } else {
            linearLayoutEmptyFilter.setVisibility(View.GONE);
            linearLayoutEmptySearch.setVisibility(View.GONE);
        }
    }

    /**
     * Both filter toggles change together, so neither can start a request while one is pending.
     */
    private void enableFilterButtons(Boolean enable){
        buttonVisitados.setEnabled(enable);
        buttonGuardados.setEnabled(enable);
    }

    private long delay = 800; // wait after the user stops typing
    private long last_text_edit = 0;
    /**
     * The no-argument Handler binds to the thread that builds the activity, so posted searches run
     * on the main thread.
     */
    private Handler handler = new Handler();

    private Runnable input_finish_checker = () -> {
        // The post runs delay ms after the last qualifying edit, and the check needs only 300 ms
        // since last_text_edit, so a post that survived cancellation passes it. Example: edit at
        // t=1000 runs at about t=1800, and 1800 > 1300.
        if (System.currentTimeMillis() > (last_text_edit + delay - 500)) {
            //restauramos la variable de la paginacion y de la carga de mas post
            getCiudades(false, 0);
            // Logs the trimmed search text with the search event.
            Tools.logFirebaseEvent(ctx, new String[]{"type", "search"}, new String[]{"search gallery pais", textSearch.trim()}, "select_action");
        }
    };

    /**
     * Runs when a fresh-load reply arrives. It empties the shared list in place so the adapter
     * sees the change, turns paging back on and clears the adapter's last-page state.
     */
    private void resetItems(){
        listCities.clear();
        loadMore = true;

        if(adapter != null) adapter.lastLoadPagination(false);
    }

    private void changeFilterIcon(){
        // The icon shows the selected variant whenever at least one filter is on.
        if(filterSaved || filterVisited) filterImage.setImageResource(R.drawable.ic_filter_selected);
        else filterImage.setImageResource(R.drawable.ic_filter);
    }

    /**
     * The menu with the order option is inflated only for the app user's own gallery, meaning
     * idUserOther is empty or equal to the stored id. Otherwise no menu is added and the title
     * gets right padding instead.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        //comprobamos que la galeria es del usuario de la app
        if (idUserOther.equals(String.valueOf(idUserApp)) || idUserOther.isEmpty()) {
            getMenuInflater().inflate(R.menu.menu_list_country, menu);
        }else textViewTitleToolbar.setPadding(0, 0, (int) Tools.convertDpToPixel(getResources().getInteger(R.integer.spacing_item_toolbar), ctx), 0);

        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // A result is set only when a filter changed; otherwise the caller gets the default, which
        // is not RESULT_OK.
        if(activityResult){
            Intent intent = new Intent();
            intent.putExtra("filterVisited", filterVisited);
            intent.putExtra("filterSaved", filterSaved);

            setResult(RESULT_OK, intent);
        }

        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        String[] listAlfabet;
        int id = menuItem.getItemId();

        // Every item except Up logs a menu event.
        if (id != android.R.id.home) Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"drop menu gallery"}, "select_action");

        if (id == R.id.orderBy) {
            listAlfabet = new String[]{getString(R.string.alphabetically), getString(R.string.recent)};

            AlertDialog.Builder dialogAlfabeticOrder = new AlertDialog.Builder(this);
            dialogAlfabeticOrder.setTitle(getString(R.string.order));
            String[] orderBy;

            orderBy = listAlfabet;

            // A one-element array lets the choice lambda change the pending pick. selectedOrderBy
            // changes only on OK, so Cancel leaves the order unchanged. Example: current 0, user
            // taps recent (1) then Cancel, so the order stays 0 and nothing reloads.
            final int[] pendingOrderBy = {selectedOrderBy};
            dialogAlfabeticOrder.setSingleChoiceItems(orderBy, selectedOrderBy, (dialog, val) -> {
                pendingOrderBy[0] = val;
            });

            dialogAlfabeticOrder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                dialog.dismiss();
            });

            dialogAlfabeticOrder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                selectedOrderBy = pendingOrderBy[0];
                dialog.dismiss();
                getCiudades(false, 0);

                // The log choice is by index: 0 logs alphabetical, and any other value logs
                // recent.
                if(selectedOrderBy == 0) Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"order by alphabetic gallery"}, "select_action");
                else Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"order by recent gallery"}, "select_action");
            });

            dialogAlfabeticOrder.show();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void initActivityResultLauncher() {
        // Handles results from screens the adapter starts with this launcher. On RESULT_OK the
        // returned flags replace the current ones, which serve as defaults when extras are
        // missing. Buttons and icon are then synced, a fresh load runs, and activityResult makes
        // back navigation pass the flags on.
        activityResultListFilters = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                Intent data = result.getData();

                activityResult = true;

                if(data != null) {
                    filterVisited = data.getBooleanExtra("filterVisited", filterVisited);
                    filterSaved = data.getBooleanExtra("filterSaved", filterSaved);
                }

                buttonVisitados.setSelected(filterVisited);
                buttonGuardados.setSelected(filterSaved);

                changeFilterIcon();
                getCiudades(false, 0);
            }
        });
    }
}
