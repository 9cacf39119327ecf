/*
 * Shows the cities of one country as a paged list that the user can narrow by "visited" and
 * "saved" toggles and by a debounced search text, for adding items to a route. Every reload goes
 * through getCiudades, which posts the country, filters, text and offset to a remote endpoint and,
 * on a fresh load, rebuilds the adapter, layout manager and scroll listener. Later pages are
 * appended through the endless scroll listener, and a request counter drops replies that a newer
 * fresh load has superseded. Filter state is shared by the buttons, the adapter, the filter-result
 * launcher and onBackPressed, which hands it back to the caller whenever it changed.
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
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.lanranex.Activities.Routes.Adapters.AddItemRouteListCitiesAdapter;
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

public class AddItemRouteListCitiesActivity extends AppCompatActivity {
    /**
     * Page size: it is passed to the endless scroll listener and compared with each page's length
     * to detect the last page.
     */
    private final Integer    LIMIT = 20;

    private Context ctx   = null;
    /**
     * idPais is sent as idCountry and stored in every ListCity. namePais only becomes the toolbar
     * title.
     */
    private String idPais, namePais;
    /**
     * Both ids are passed unchanged to every adapter this activity builds.
     */
    private String idRoute, idFolder;

    // FILTERS
    private ImageView filterImage;
    private Boolean filterVisited, filterSaved;
    private Button buttonVisitados, buttonGuardados;
    private Integer layoutFilterHeight = 0;
    private LinearLayout linearLayoutFilter;

    private LinearLayout layoutParent; // layoutParent se coloca debajo de la cabecera con los filtros y se le modifica su altura según corresponda
    private LinearLayout linearLayoutEmptyFilter, linearLayoutEmptyGeneral, linearLayoutEmptySearch;

    // Componentes
    private LinearLayout progressBar;
    private RecyclerView recyclerViewCities;
    /**
     * The same list object is handed to the adapter. resetItems clears it in place, while the
     * empty-result branch swaps in a new list.
     */
    private ArrayList<ListCity> listCities = new ArrayList<>();
    private AddItemRouteListCitiesAdapter adapter;
    private LinearLayoutManager linearLayoutManager;

    // SEARCH
    private String textSearch = "";
    /**
     * Debounce window in milliseconds before a search request is sent.
     */
    private final long delay = 800;
    private long last_text_edit = 0;
    /**
     * The no-argument Handler binds to the looper of the thread building the activity, the main
     * thread, so the checker runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * The check passes once more than delay - 500 = 300 ms have passed since the last qualifying
     * edit. A run posted 800 ms after an edit therefore passes and starts a fresh load from offset
     * 0.
     */
    private final Runnable input_finish_checker = () -> {
        if (System.currentTimeMillis() > (last_text_edit + delay - 500)) {
            getCiudades(false, 0);
        }
    };

    // Pagination
    private Boolean loadMore = true;
    /**
     * List size before a page is appended. It is the start index of the inserted range notified to
     * the adapter.
     */
    private int countList = 0;
    /**
     * Counts fresh loads. Pagination reuses the current value, and any reply whose captured value
     * no longer matches is ignored.
     */
    private int requestSeq = 0;

    /**
     * Set when the filters change here or in the filters screen. onBackPressed only returns the
     * filters when it is true.
     */
    private Boolean activityResult = false;
    /**
     * Passed to every adapter. Results coming back through it are handled in
     * initActivityResultLauncher.
     */
    private ActivityResultLauncher<Intent> activityResultBackFiltersAddPoiRoute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_item_route_list_cities);

        ctx = this;

        // Launchers must be registered before the activity reaches STARTED, so registration
        // happens first in onCreate.
        initActivityResultLauncher();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            idPais = bundle.getString("idPais");
            namePais = bundle.getString("namePais");

            idRoute = bundle.getString("idRoute");
            idFolder = bundle.getString("idFolder");

            filterSaved = bundle.getBoolean("filterSaved");
            filterVisited = bundle.getBoolean("filterVisited");
        }

        /* SEARCH */
        EditText editTextSearch = findViewById(R.id.editTextSearchCities);
        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Cancels any pending search check so that each keystroke restarts the debounce.
                handler.removeCallbacks(input_finish_checker);

                // textSearch is updated on every change, even for 1–2 characters that schedule no
                // request, so a later filter toggle or page load sends the current text.
                textSearch = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only an empty box or 3+ characters schedules a search. For example, typing "m",
                // "ma", "mad" posts only after "mad", and clearing the box reloads the unfiltered
                // list.
                if (s.length() == 0 || s.length() >= 3) {
                    last_text_edit = System.currentTimeMillis();
                    handler.postDelayed(input_finish_checker, delay);
                }
            }
        });

        filterImage = findViewById(R.id.listFilterIcon);
        filterImage.setOnClickListener(view -> showHideFilters());
        layoutParent = findViewById(R.id.layoutParent);
        linearLayoutFilter = findViewById(R.id.linearLayoutFilter);
        buttonVisitados = findViewById(R.id.buttonFilterVisited);
        buttonGuardados = findViewById(R.id.buttonFilterSaved);

        // Obtenemos la altura que tiene el Layout con los filtros
        linearLayoutFilter.post(()-> {
            layoutFilterHeight = linearLayoutFilter.getMeasuredHeight();
            linearLayoutFilter.setVisibility(View.GONE);
        });

        // Buttons start selected to match the incoming filters.
        if (filterVisited) buttonVisitados.setSelected(true);
        if (filterSaved) buttonGuardados.setSelected(true);

        changeFilterIcon();

        // Each toggle flips the button, the local flag and the adapter flag together. The adapter
        // was built with the same flag values, so flipping keeps them equal. It then resets paging
        // and reloads from offset 0.
        buttonVisitados.setOnClickListener(v -> {
            activityResult = true;
            buttonVisitados.setSelected(!buttonVisitados.isSelected());
            filterVisited = !filterVisited;
            if (adapter != null) adapter.filterVisited = !adapter.filterVisited;
            changeFilterIcon();
            // resetItems runs before the request so that loadMore is true and the adapter is no
            // longer marked as on its last page.
            resetItems();
            getCiudades(false, 0);
        });

        buttonGuardados.setOnClickListener(v -> {
            activityResult = true;
            buttonGuardados.setSelected(!buttonGuardados.isSelected());
            filterSaved = !filterSaved;
            if (adapter != null) adapter.filterSaved = !adapter.filterSaved;
            changeFilterIcon();
            resetItems();
            getCiudades(false, 0);
        });

        progressBar = findViewById(R.id.addPoiRouteProgressBar);
        LottieAnimationView progressLottie = findViewById(R.id.progressLottie);
        // The spinner animation starts once here, and the container is brought above the list so
        // it covers it while loading.
        progressLottie.playAnimation();
        progressBar.bringToFront();

        recyclerViewCities = findViewById(R.id.recyclerViewCities);

        linearLayoutEmptyGeneral = findViewById(R.id.linearLayoutEmptyGeneral);
        linearLayoutEmptyFilter = findViewById(R.id.linearLayoutEmptyFilter);
        linearLayoutEmptySearch = findViewById(R.id.linearLayoutEmptySearch);

        /*         TOOLBAR         */
        Toolbar toolbar         = findViewById(R.id.toolbar);
        TextView toolbar_title  = findViewById(R.id.main_toolbar_title);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setElevation(Tools.convertDpToPixel(getResources().getInteger(R.integer.elevation_toolbar), ctx));

        toolbar_title.setText(namePais);
        toolbar_title.setPadding(0, 0, (int)Tools.convertDpToPixel(getResources().getInteger(R.integer.spacing_item_toolbar), ctx), 0);

        // First fresh load for the country. Until it succeeds there is no adapter or layout
        // manager.
        getCiudades(false, 0);
    }

    private void listenerScrollRecyclerView() {
        // A new listener is built on every fresh load because it wraps the LinearLayoutManager,
        // which is recreated each time.
        EndlessRecyclerViewScrollListener endlessRecyclerViewScrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager, LIMIT) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // loadMore turns false after a short or empty page and stays false until
                // resetItems, so scrolling stops requesting pages.
                if (loadMore) {
                    getCiudades(true, page);
                }
            }
        };

        // Removes the listener from any earlier fresh load so that only one scroll listener
        // requests pages.
        recyclerViewCities.clearOnScrollListeners();
        recyclerViewCities.addOnScrollListener(endlessRecyclerViewScrollListener);
    }

    private void showHideFilters() {
        // A GONE panel is expanded. Otherwise it is collapsed.
        if (linearLayoutFilter.getVisibility() == View.GONE) {
            final AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            alphaAnimation.setDuration(100);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The panel becomes visible when the fade starts, so the fade-in is actually
                    // drawn.
                    linearLayoutFilter.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            // Mostramos el contenedor de los filtros, modificando la altura del padre.
            ValueAnimator anim = ValueAnimator.ofInt(layoutParent.getMeasuredHeight(), layoutParent.getMeasuredHeight() + layoutFilterHeight);
            anim.setDuration(200);
            anim.setInterpolator(new DecelerateInterpolator());

            // Each frame writes the animated value into the parent's layout height, which makes it
            // lay out again.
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
                    // The icon is unclickable while animating, so a second tap cannot start
                    // another animation from a mid-animation height.
                    filterImage.setClickable(false);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    filterImage.setClickable(true);
                }
            });
            anim.start();
        } else {
            final AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            alphaAnimation.setDuration(100);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The panel is set to GONE only after the fade-out, so it stays visible while
                    // fading.
                    linearLayoutFilter.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            // Ocultamos el contenedor de los filtros, modificando la altura del padre.
            ValueAnimator anim = ValueAnimator.ofInt(layoutParent.getMeasuredHeight(), layoutParent.getMeasuredHeight() - layoutFilterHeight);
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
        }
    }

    /**
     * Fresh loads (isPaginacion false) take a new sequence number, hide the list and show the
     * spinner. Pages keep the current number and leave the list visible. Responses are parsed on
     * rc: 100 appends or rebuilds, 101 means no cities, and 500 shows a server error.
     */
    public void getCiudades(Boolean isPaginacion, Integer offset) {
        JSONObject params = null;
        String url = "https://api.service.example/v19/places/getUserCountryCities.php";

        try {
            params = new JSONObject();
            params.put("idCountry", idPais);
            params.put("visited", filterVisited);
            params.put("saved", filterSaved);
            // The search text is URL-encoded as UTF-8 before it goes into the JSON body.
            params.put("text", URLEncoder.encode(textSearch, "UTF-8"));
            params.put("offset", offset);
            params.put("orderBy", -1);
            // For example, fresh load 3 is pending when the user types and fresh load 4 is sent.
            // Reply 3 then arrives, sees requestSeq 4, and is discarded, as are pages captured
            // with 3.
            final int seq = isPaginacion ? requestSeq : ++requestSeq;

            VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, url, params,
                    response -> {
                        if (seq != requestSeq) return;
                        try {
                            JSONObject data = new JSONObject(new String(response.data));
                            int rc = data.getInt("rc");

                            // Fresh loads clear the list only once a current reply arrives, so a
                            // search keeps its old items until it is replaced. Filter toggles have
                            // already reset before sending.
                            if (!isPaginacion) resetItems();

                            switch (rc) {
                                case 100: // Existen Ciudades
                                    JSONArray array = data.getJSONArray("data");

                                    // Recorded before appending. With 20 items and a 7-item page,
                                    // countList is 20 and the list grows to 27.
                                    countList = listCities.size();

                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject object = array.getJSONObject(i);
                                        String id_city = object.getString("id_city");
                                        // City names arrive URL-encoded and are decoded as UTF-8.
                                        // Ids, images and counts are kept as raw strings.
                                        String name_city = URLDecoder.decode(object.getString("name_city"), "UTF-8");
                                        String image_city = object.getString("image_city");

                                        String pois_visited = object.getString("pois_visited");
                                        String total_pois = object.getString("total_pois");

                                        ListCity listCity = new ListCity(id_city, name_city, image_city, idPais, pois_visited, total_pois);

                                        listCities.add(listCity);
                                    }

                                    if (isPaginacion) {
                                        // A page shorter than LIMIT, for example 7 < 20, ends
                                        // pagination and marks the adapter's last page.
                                        if (array.length() < LIMIT) {
                                            loadMore = false;

                                            adapter.lastLoadPagination(true);
                                        }

                                        adapter.setListCiudades(listCities);
                                        // Only the new rows are notified: the insertion starts at
                                        // the old size, with as many rows as the page added.
                                        adapter.notifyItemRangeInserted(countList, listCities.size() - countList);
                                    } else {
                                        // A fresh load builds a new adapter and layout manager
                                        // with the current filters, reattaches them, and rebinds
                                        // the scroll listener.
                                        adapter = new AddItemRouteListCitiesAdapter(ctx, listCities, filterVisited, filterSaved, idRoute, idFolder, activityResultBackFiltersAddPoiRoute);

                                        linearLayoutManager = new LinearLayoutManager(getBaseContext());

                                        recyclerViewCities.setLayoutManager(linearLayoutManager);
                                        recyclerViewCities.setAdapter(adapter);

                                        listenerScrollRecyclerView();

                                        // Hides the spinner and picks which empty-state view, if
                                        // any, to show.
                                        loadCiudades();
                                    }

                                    progressBar.setVisibility(View.GONE);
                                    recyclerViewCities.setVisibility(View.VISIBLE);
                                    break;
                                case 101: // No hay ninguna ciudad con los datos pasados
                                    recyclerViewCities.setVisibility(View.VISIBLE);

                                    if (!isPaginacion) {
                                        // No results on a fresh load leave an empty list in the
                                        // adapter, so loadCiudades shows an empty state.
                                        listCities = new ArrayList<>();

                                        if (adapter == null) {
                                            adapter = new AddItemRouteListCitiesAdapter(ctx, listCities, filterVisited, filterSaved, idRoute, idFolder, activityResultBackFiltersAddPoiRoute);
                                        } else {
                                            adapter.setListCiudades(listCities);
                                            adapter.notifyDataSetChanged();
                                        }

                                        loadCiudades();
                                    } else {
                                        // No data on a later page just ends pagination. The rows
                                        // already shown are kept.
                                        loadMore = false;

                                        adapter.lastLoadPagination(true);
                                        adapter.notifyDataSetChanged();
                                    }
                                    break;
                                case 500: // Error
                                    Toast.makeText(ctx, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    progressBar.setVisibility(View.GONE);
                                    break;
                            }

                            // Reached after any parsed reply that is not stale, whatever its rc.
                            enableFilterButtons(true);
                        } catch (JSONException | UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    },
                    error -> {
                        Toast.makeText(ctx, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                        progressBar.setVisibility(View.GONE);
                        enableFilterButtons(true);
                    }) {
            };

            // Pagination skips this, so the visible list is not hidden while a page loads.
            if (!isPaginacion) {
                recyclerViewCities.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            // The filter buttons stay disabled from here until a response has been parsed or the
            // request has failed, so a toggle cannot start a second request while one is pending.
            enableFilterButtons(false);

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(volleyMultipartRequest);
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void loadCiudades() {
        progressBar.setVisibility(View.GONE);

        // Reads the adapter's list, so it requires an adapter. Only an empty list shows an empty
        // state: search text chooses the search view, otherwise any active filter chooses the
        // filter view, and with neither the general view is shown.
        if (adapter.listCiudades.isEmpty()) {
            if (textSearch.equals("")) { // Buscador vacío -> Empty por Filters
                if (!filterVisited && !filterSaved) {
                    linearLayoutEmptyFilter.setVisibility(View.GONE);
                    linearLayoutEmptyGeneral.setVisibility(View.VISIBLE);
                } else {
                    linearLayoutEmptyFilter.setVisibility(View.VISIBLE);
                    linearLayoutEmptyGeneral.setVisibility(View.GONE);
                }

                linearLayoutEmptySearch.setVisibility(View.GONE);
            } else { // Buscador no vacío -> Empty por el texto escrito
                linearLayoutEmptyFilter.setVisibility(View.GONE);
                linearLayoutEmptyGeneral.setVisibility(View.GONE);
                linearLayoutEmptySearch.setVisibility(View.VISIBLE);
            }
        } else {
            linearLayoutEmptyFilter.setVisibility(View.GONE);
            linearLayoutEmptyGeneral.setVisibility(View.GONE);
            linearLayoutEmptySearch.setVisibility(View.GONE);
        }
    }

    private void enableFilterButtons(Boolean isEnabled) {
        buttonVisitados.setEnabled(isEnabled);
        buttonGuardados.setEnabled(isEnabled);
    }

    /**
     * Clears the shared list in place and re-arms pagination. Callers follow this with a fresh
     * getCiudades.
     */
    private void resetItems() {
        listCities.clear();
        loadMore = true;

        if (adapter != null) adapter.lastLoadPagination(false);
    }

    private void changeFilterIcon() {
        // The icon is highlighted whenever at least one filter is on.
        if (filterSaved || filterVisited) {
            filterImage.setImageResource(R.drawable.ic_filter_selected);
        } else {
            filterImage.setImageResource(R.drawable.ic_filter);
        }
    }

    private void initActivityResultLauncher() {
        activityResultBackFiltersAddPoiRoute = registerForActivityResult( new ActivityResultContracts.StartActivityForResult(), result -> {

            // Result data is optional. A null here keeps the current filters.
            Intent data = result.getData();

            // Se ha añadido ruta, cerramos la clase para volver directamente a la ruta.
            if (result.getResultCode() == Activity.RESULT_OK) {
                // A child that finished with RESULT_OK has its result forwarded unchanged, and
                // this screen closes.
                setResult(Activity.RESULT_OK, data);
                finish();
            } else if (result.getResultCode() == Constants.RESULT_CODE_FILTERS_GALLERY) { // Vuelve de Filtros
                activityResult = true;

                if (data != null) {
                    // Missing extras fall back to the current flags, so a partial result changes
                    // only what it carries.
                    filterVisited = data.getBooleanExtra("filterVisited", filterVisited);
                    filterSaved = data.getBooleanExtra("filterSaved", filterSaved);
                }

                // Adapter flags are assigned directly here, not toggled. The adapter exists
                // because this launcher only reaches children through it.
                adapter.filterVisited = filterVisited;
                adapter.filterSaved = filterSaved;

                buttonVisitados.setSelected(filterVisited);
                buttonGuardados.setSelected(filterSaved);

                changeFilterIcon();
                resetItems();
                getCiudades(false, 0);
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Toolbar back goes through onBackPressed so that changed filters are still returned.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // With no filter change, no result is set and the caller gets the default.
        if (activityResult) {
            Intent returnScreen = new Intent();
            returnScreen.putExtra("filterVisited", filterVisited);
            returnScreen.putExtra("filterSaved", filterSaved);
            setResult(Constants.RESULT_CODE_FILTERS_GALLERY, returnScreen);
        }

        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu, so the toolbar shows no menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
