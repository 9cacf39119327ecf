/*
 * Shows a three-column grid of a city's places, loaded page by page from a server, and lets the
 * user narrow it with a search box and two toggle filters, then sends the places picked in the
 * adapter to a route. Every list load goes through getEdificios. A fresh load (first open, filter
 * toggle, debounced search) bumps a request sequence and rebuilds the adapter, grid and scroll
 * listener, while a load-more appends to the shared listBuildings list. loadEdificios then chooses
 * which empty-state layout to show. The menu action calls addRoutePois, which finishes with
 * RESULT_OK on success, and back navigation returns the filter flags if they were changed.
 */
package com.lanranex.Activities.Routes.Activities;

import static android.view.View.GONE;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.lanranex.Activities.Gallery.Models.ListBuilding;
import com.lanranex.Activities.Routes.Adapters.AddItemRouteListBuildingsAdapter;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.CustomListeners.EndlessRecyclerViewScrollListener;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddItemRouteListBuildingsActivity extends AppCompatActivity {

    /**
     * Public; its right padding is set in onCreate and applied again in resetItems when the
     * selection is cleared.
     */
    public TextView textViewTitleToolbar;
    private Button buttonVisitados, buttonGuardados;
    /**
     * Filled from the intent extras; idCiudad is sent with every list request, idRoute and
     * idFolder only by addRoutePois.
     */
    private String idCiudad, idRoute, idFolder;
    private RecyclerView recyclerViewBuildings;
    private AddItemRouteListBuildingsAdapter adapter;
    /**
     * Page size, passed to the scroll listener and compared with each load-more response, where
     * fewer than 30 rows means the last page was reached.
     */
    private final Integer LIMIT = 30;
    /**
     * Shared backing list: cleared in place by resetItems, appended to by each rc 100 response and
     * handed to the adapter; the rc 101 branch of a fresh load replaces it with a new empty list.
     */
    private ArrayList<ListBuilding> listBuildings = new ArrayList<>();
    private LinearLayout linearLayoutFilter, layoutParent, progressBar, linearLayoutEmptyFilter, linearLayoutEmptyGeneral,
            linearLayoutEmptySearch, linearLayoutNumSelectedPois, layoutParentSelectedPois;
    private ImageView filterImage;
    private Boolean filterVisited = false, filterSaved = false;
    private String textSearch = "";
    private Menu menuSelected;
    /**
     * Heights of the filter bar and the selected counter, captured after the first layout pass in
     * onCreate and used as the amount the parent layouts grow or shrink when the bars animate;
     * they stay 0 until that pass runs.
     */
    private Integer layoutFilterHeight = 0, layoutSelectedPoiHeight = 0;
    /**
     * The activity itself, used for adapters, toasts, the request queue and dp conversion.
     */
    private Context ctx = null;
    private GridLayoutManager gridLayoutManager;
    private EndlessRecyclerViewScrollListener scrollListener;
    /**
     * Set to false once a load-more returns a short page or rc 101, which stops onLoadMore from
     * requesting more; resetItems sets it back to true.
     */
    private Boolean loadMore = true;
    /**
     * Size of listBuildings after the last appended row, used to compute where newly loaded rows
     * start in the adapter.
     */
    private int countList = 0;
    /**
     * Incremented by every fresh load and reused by load-more requests; a response whose captured
     * number no longer matches is dropped, so results of a superseded search or filter cannot
     * overwrite newer ones.
     */
    private int requestSeq = 0;
    /**
     * Set once the user toggles either filter, so onBackPressed returns filter flags only when
     * they changed here.
     */
    private Boolean activityResult = false;
    /**
     * Debounce delay for the search box: a search runs this long after the last edit that
     * scheduled it.
     */
    private final long delay = 800; // milliseconds
    /**
     * Time of the last edit that scheduled a search, compared by input_finish_checker.
     */
    private long last_text_edit = 0;
    /**
     * Created while the activity is constructed on the main thread, so posted search checks run
     * where views and the adapter can be touched.
     */
    private final Handler handler = new Handler();
    private TextView textViewNumSelectedPois;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_item_route_list_buildings);
        ctx = this;
        String nameCiudad = "";

        // Extras supply the city, the initial filter state, and the route and folder ids; without
        // extras the ids stay null and both filters stay off.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            idCiudad = bundle.getString("idCiudad");
            nameCiudad = bundle.getString("nameCiudad");
            filterSaved = bundle.getBoolean("filterSaved");
            filterVisited = bundle.getBoolean("filterVisited");
            idRoute = bundle.getString("idRoute");
            idFolder = bundle.getString("idFolder");
        }

        textViewTitleToolbar = findViewById(R.id.main_toolbar_title);
        textViewTitleToolbar.setText(nameCiudad);
        // The title's right padding is a dp value from resources converted to pixels; resetItems
        // applies the same value again.
        int spacing = (int) Tools.convertDpToPixel(getResources().getInteger(R.integer.spacing_item_toolbar), this);
        textViewTitleToolbar.setPadding(0, 0, spacing, 0);

        linearLayoutNumSelectedPois = findViewById(R.id.linearLayoutNumSelectedPois);
        textViewNumSelectedPois = findViewById(R.id.textViewNumSelectedPois);

        EditText editTextSearch = findViewById(R.id.listSearchEditText);
        editTextSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke cancels any pending search, so only the last edit in a burst can
                // trigger a request.
                handler.removeCallbacks(input_finish_checker);
                textSearch = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Searches are scheduled only for an empty box or three or more characters: typing
                // "ab" cancels the pending search and schedules nothing, "abc" schedules one for
                // 800 ms later unless another key follows, and clearing the box reloads the
                // unfiltered list.
                if (s.length() == 0 || s.length() >= 3) {
                    last_text_edit = System.currentTimeMillis();
                    handler.postDelayed(input_finish_checker, delay);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });

        layoutParentSelectedPois = findViewById(R.id.layoutParentSelectedPois);
        layoutParent = findViewById(R.id.layoutParent);
        linearLayoutFilter = findViewById(R.id.linearLayoutFilter);
        filterImage = findViewById(R.id.listFilterIcon);
        buttonVisitados = findViewById(R.id.buttonFilterVisited);
        buttonGuardados = findViewById(R.id.buttonFilterSaved);

        // post runs after the first layout pass, so the measured height is real when stored; the
        // bar is then hidden and later animated back in using that height.
        linearLayoutNumSelectedPois.post(() -> {
            layoutSelectedPoiHeight = linearLayoutNumSelectedPois.getMeasuredHeight();
            linearLayoutNumSelectedPois.setVisibility(GONE);
        });

        linearLayoutFilter.post(() -> {
            layoutFilterHeight = linearLayoutFilter.getMeasuredHeight();
            linearLayoutFilter.setVisibility(GONE);
        });

        // Button selection mirrors the filter flags passed in, and changeFilterIcon marks the
        // filter icon when either flag is on.
        if (filterVisited) {
            buttonVisitados.setSelected(true);
        }

        if (filterSaved) {
            buttonGuardados.setSelected(true);
        }

        changeFilterIcon();

        // Toggling flips the button and the flag, marks the result for the caller, clears the list
        // and selection, and starts a fresh load from offset 0.
        buttonVisitados.setOnClickListener(v -> {
            activityResult = true;
            buttonVisitados.setSelected(!buttonVisitados.isSelected());
            filterVisited = !filterVisited;
            changeFilterIcon();
            resetItems();
            getEdificios(false, 0);
        });

        buttonGuardados.setOnClickListener(v -> {
            activityResult = true;
            buttonGuardados.setSelected(!buttonGuardados.isSelected());
            filterSaved = !filterSaved;
            changeFilterIcon();
            resetItems();
            getEdificios(false, 0);
        });

        // The progress overlay is brought to the front so it draws over the grid while a fresh
        // load runs.
        progressBar = findViewById(R.id.addPoiRouteProgressBar);
        LottieAnimationView progressLottie = findViewById(R.id.progressLottie);
        progressLottie.playAnimation();
        progressBar.bringToFront();

        recyclerViewBuildings = findViewById(R.id.recyclerViewBuildings);
        // Spacing is applied in raw pixels, 5 on each side of every cell.
        recyclerViewBuildings.addItemDecoration(new AddItemRouteListBuildingsActivity.SpacesItemDecoration(5));

        linearLayoutEmptyGeneral = findViewById(R.id.linearLayoutEmptyGeneral);
        linearLayoutEmptyFilter = findViewById(R.id.linearLayoutEmptyFilter);
        linearLayoutEmptySearch = findViewById(R.id.linearLayoutEmptySearch);

        filterImage.setOnClickListener(v -> showHideFilters());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setElevation(Tools.convertDpToPixel(getResources().getInteger(R.integer.elevation_toolbar), ctx));

        // First fresh load; the adapter is only created when its response arrives, so it is null
        // until then.
        getEdificios(false, 0);
    }

    // Función para hacer el listener al hacer scroll en el recyclerview y así crear la paginación.
    private void listenerScrollRecyclerView() {
        // Built against the current gridLayoutManager, which every fresh load replaces, so the
        // listener is recreated each time; the page value it reports is sent as the offset of the
        // next request.
        EndlessRecyclerViewScrollListener listener = new EndlessRecyclerViewScrollListener(gridLayoutManager, LIMIT) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Si el parámetro loadMore está a true, carga más items.
                if (loadMore) {
                    // Cargar la siguiente tanda de items.
                    getEdificios(true, page);
                }
            }
        };

        // Añadir el scroll listener al recyclerview.
        if (scrollListener != null) {
            // Removing the old listener first keeps one attached; otherwise the previous one would
            // still receive scroll events and could request pages too.
            recyclerViewBuildings.removeOnScrollListener(scrollListener);
        }
        scrollListener = listener;
        recyclerViewBuildings.addOnScrollListener(listener);
    }

    // Función visibilidad de los filtros.
    private void showHideFilters() {
        // Mostrar los filtros.
        if (linearLayoutFilter.getVisibility() == View.GONE) {
            // Animación de la opacidad del layout de los filtros.
            AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
            // Showing: the fade-in makes the bar visible as it starts while layoutParent grows by
            // the stored filter height; hiding reverses both and sets GONE only after the fade-out
            // ends.
            alphaAnimation.setDuration(100);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation arg0) {}

                @Override
                public void onAnimationRepeat(Animation arg0) {}

                @Override
                public void onAnimationStart(Animation arg0) {
                    linearLayoutFilter.setVisibility(View.VISIBLE);
                }
            });

            // Desplegar los filtros hacia abajo.
            ValueAnimator valueAnimator = ValueAnimator.ofInt(layoutParent.getMeasuredHeight(), layoutParent.getMeasuredHeight() + layoutFilterHeight);
            // Height runs from the current measured height to that plus layoutFilterHeight, e.g. a
            // 120 px parent with a 48 px bar animates 120 to 168 over 200 ms, slowing at the end.
            valueAnimator.setDuration(200);
            valueAnimator.setInterpolator(new DecelerateInterpolator());
            valueAnimator.addUpdateListener(valueAnimator1 -> {
                int animatedValue = (int) valueAnimator1.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = layoutParent.getLayoutParams();
                layoutParams.height = animatedValue;
                layoutParent.setLayoutParams(layoutParams);
            });

            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    linearLayoutFilter.startAnimation(alphaAnimation);
                    // The icon stays unclickable until the height animation ends, so a second
                    // toggle cannot start from a half-grown measured height.
                    filterImage.setClickable(false);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    filterImage.setClickable(true);
                }
            });

            valueAnimator.start();
        } else {
            // Animación de la opacidad del layout de los filtros.
            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
            alphaAnimation.setDuration(100);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation arg0) {
                    // GONE is set only after the fade, and the next tap on the icon checks this
                    // visibility to decide which direction to animate.
                    linearLayoutFilter.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {}

                @Override
                public void onAnimationStart(Animation arg0) {}
            });

            // Ocultar filtros.
            ValueAnimator valueAnimator = ValueAnimator.ofInt(layoutParent.getMeasuredHeight(), layoutParent.getMeasuredHeight() - layoutFilterHeight);
            // Shrinks layoutParent by the same stored height it grew by, so repeated toggles
            // return to the starting size.
            valueAnimator.setDuration(200);
            valueAnimator.setInterpolator(new DecelerateInterpolator());
            valueAnimator.addUpdateListener(valueAnimator1 -> {
                int animatedValue = (int) valueAnimator1.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = layoutParent.getLayoutParams();
                layoutParams.height = animatedValue;
                layoutParent.setLayoutParams(layoutParams);
            });

            valueAnimator.addListener(new AnimatorListenerAdapter() {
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

            valueAnimator.start();
        }
    }

    /**
     * A positive count animates the counter bar in if it is hidden or just updates the number if
     * it is shown; zero or less runs the hide animation.
     */
    public void setNumSelected(Integer pNum) {
        if (pNum > 0) {
            if (linearLayoutNumSelectedPois.getVisibility() == View.GONE) {
                showPoisSelected(pNum);
            } else {
                textViewNumSelectedPois.setText(String.format(Locale.getDefault(), "%d", pNum));
            }
        } else {
            hidePoisSelected();
        }
    }

    private void showPoisSelected(Integer pNum) {
        // Animación de la opacidad del layout del número de POIs seleccionados.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        // The number is written as the fade starts, so the bar appears already showing the current
        // count.
        alphaAnimation.setDuration(100);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation arg0) {}

            @Override
            public void onAnimationRepeat(Animation arg0) {}

            @Override
            public void onAnimationStart(Animation arg0) {
                linearLayoutNumSelectedPois.setVisibility(View.VISIBLE);
                textViewNumSelectedPois.setText(String.format(Locale.getDefault(),"%d", pNum));
            }
        });

        // Desplegar el número de POIs seleccionados hacia abajo.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(layoutParentSelectedPois.getMeasuredHeight(),
                layoutParentSelectedPois.getMeasuredHeight() + layoutSelectedPoiHeight);
        // layoutParentSelectedPois grows by the counter height measured in onCreate.
        valueAnimator.setDuration(200);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.addUpdateListener(valueAnimator1 -> {
            int animatedValue = (int) valueAnimator1.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = layoutParentSelectedPois.getLayoutParams();
            layoutParams.height = animatedValue;
            layoutParentSelectedPois.setLayoutParams(layoutParams);
        });

        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                linearLayoutNumSelectedPois.startAnimation(alphaAnimation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // After growing, the container's height goes back to wrap-content instead of
                // keeping a fixed pixel value.
                layoutParentSelectedPois.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
            }
        });

        valueAnimator.start();
    }

    private void hidePoisSelected() {
        // Mirror of showPoisSelected: fades the counter out and shrinks the container by the same
        // height, setting GONE only once the fade ends.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(100);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation arg0) {
                linearLayoutNumSelectedPois.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {}

            @Override
            public void onAnimationStart(Animation arg0) {}
        });

        ValueAnimator valueAnimator = ValueAnimator.ofInt(layoutParentSelectedPois.getMeasuredHeight(),
                layoutParentSelectedPois.getMeasuredHeight() - layoutSelectedPoiHeight);
        valueAnimator.setDuration(200);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.addUpdateListener(valueAnimator1 -> {
            int animatedValue = (int) valueAnimator1.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = layoutParentSelectedPois.getLayoutParams();
            layoutParams.height = animatedValue;
            layoutParentSelectedPois.setLayoutParams(layoutParams);
        });

        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                linearLayoutNumSelectedPois.startAnimation(alphaAnimation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Same return to wrap-content after shrinking.
                layoutParentSelectedPois.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
            }
        });

        valueAnimator.start();
    }

    private final Runnable input_finish_checker = () -> {
        // Runs a fresh load from offset 0 if more than 300 ms (last edit + 800 - 500) have passed
        // since the last edit that scheduled a search.
        if (System.currentTimeMillis() > (last_text_edit + delay - 500)) {
            getEdificios(false, 0);
        }
    };

    // Función que controla el layout que se muestra al cargar la lista.
    public void loadEdificios() {
        // Called after a fresh load; it needs a non-null adapter, which both callers set first. It
        // hides the progress and picks the empty state in this order: rows present shows none,
        // search text shows the search one, an active filter shows the filter one, otherwise the
        // general one.
        progressBar.setVisibility(GONE);

        if (adapter.listBuildings.isEmpty()) {
            if (textSearch.equals("")) {
                if (!filterVisited && !filterSaved) {
                    linearLayoutEmptyFilter.setVisibility(GONE);
                    linearLayoutEmptyGeneral.setVisibility(View.VISIBLE);
                } else {
                    linearLayoutEmptyFilter.setVisibility(View.VISIBLE);
                    linearLayoutEmptyGeneral.setVisibility(GONE);
                }
                linearLayoutEmptySearch.setVisibility(GONE);
            } else {
                linearLayoutEmptyFilter.setVisibility(GONE);
                linearLayoutEmptyGeneral.setVisibility(GONE);
                linearLayoutEmptySearch.setVisibility(View.VISIBLE);
            }
        } else {
            linearLayoutEmptyFilter.setVisibility(GONE);
            linearLayoutEmptyGeneral.setVisibility(GONE);
            linearLayoutEmptySearch.setVisibility(GONE);
        }
    }

    /**
     * Disables both filter buttons while a list request is in flight; the response or error
     * callback re-enables them.
     */
    private void enableFilterButtons(Boolean pCheck) {
        buttonVisitados.setEnabled(pCheck);
        buttonGuardados.setEnabled(pCheck);
    }

    /**
     * Clears the list and restarts paging; when an adapter exists it also clears its last-page
     * flag and selection, hides the counter and the add menu item, and restores the title padding.
     * It runs before a filter change and at the start of every fresh-load response.
     */
    private void resetItems() {
        listBuildings.clear();
        loadMore = true;
        if (adapter != null) {
            adapter.lastLoadPagination(false);

            adapter.removeListEdificiosSelected();
            linearLayoutNumSelectedPois.setVisibility(GONE);
            menuSelected.getItem(0).setVisible(false);
            int spacing = (int) Tools.convertDpToPixel(ctx.getResources().getInteger(R.integer.spacing_item_toolbar), this.ctx);
            textViewTitleToolbar.setPadding(0, 0, spacing, 0);
        }
    }

    private void changeFilterIcon() {
        if (filterSaved || filterVisited) {
            filterImage.setImageResource(R.drawable.ic_filter_selected);
        } else {
            filterImage.setImageResource(R.drawable.ic_filter);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item 0 starts hidden; the menu is handed to each adapter through setMenuSelected, and
        // resetItems hides the item again.
        getMenuInflater().inflate(R.menu.menu_add_items_route_buildings, menu);
        menuSelected = menu;
        menu.getItem(0).setVisible(false);
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow goes through onBackPressed so it also returns the filter result.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Filter flags go back under a custom result code only when a filter was toggled;
        // otherwise no result is set here.
        if (activityResult) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("filterVisited", filterVisited);
            resultIntent.putExtra("filterSaved", filterSaved);
            setResult(Constants.RESULT_CODE_FILTERS_GALLERY, resultIntent);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.iconAddItems) {
            // The grid is hidden behind the progress overlay while the selection is sent; the
            // failure handlers show it again.
            recyclerViewBuildings.setVisibility(GONE);
            progressBar.setVisibility(View.VISIBLE);

            addRoutePois(true);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads one page of places. pLoadMore false is a fresh load: it takes a new sequence number,
     * shows the overlay and, in the response, resets the list and builds a new adapter and grid.
     * pLoadMore true keeps the current sequence number, appends rows and notifies only the
     * inserted range.
     */
    public void getEdificios(final Boolean pLoadMore, final Integer offset) {
        try {
            JSONObject data = new JSONObject();
            data.put("idCity", idCiudad);
            data.put("visited", filterVisited);
            data.put("saved", filterSaved);
            // The search text is URL-encoded before going into the JSON body, and names in the
            // response are URL-decoded.
            data.put("text", URLEncoder.encode(textSearch, "UTF-8"));
            data.put("offset", offset);
            // Example: a search is sent with seq 3, then a filter tap raises requestSeq to 4; when
            // the search reply arrives, 3 != 4 and it is ignored. Load-more pages reuse the
            // current number, so they are dropped too if a fresh load starts meanwhile.
            final int seq = pLoadMore ? requestSeq : ++requestSeq;

            VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST,
                    "https://api.poiguide.example/v19/places/getUserCityPois.php", data, response -> {
                // A dropped response skips everything below, including re-enabling the buttons,
                // which the newer request's callback does instead.
                if (seq != requestSeq) return;
                try {
                    JSONObject jsonObject = new JSONObject(new String(response.data));
                    int rc = jsonObject.getInt("rc");
                    int count;

                    // A fresh response clears the old list and selection only now, so the previous
                    // rows stay on screen until new data arrives.
                    if (!pLoadMore) {
                        resetItems();
                    }

                    switch (rc) {
                        case 100:
                            JSONArray arrayPlaces = jsonObject.getJSONArray("data");
                            count = arrayPlaces.length();

                            for (int i = 0; i < count; i++) {
                                JSONObject json = arrayPlaces.getJSONObject(i);
                                String idPoi = json.getString("id");
                                String name = json.getString("name");
                                name = URLDecoder.decode(name, "UTF-8");
                                String image = json.getString("image");
                                String imageThumb = json.getString("image_thumb");
                                String category = json.getString("category");
                                boolean visited = json.getBoolean("visited");
                                boolean saved = json.getBoolean("saved");
                                // Both rating fields are fixed at 1; this response is not read for
                                // ratings.
                                Integer rating = 1;
                                Integer currentUserRating = 1;

                                ListBuilding buildings = new ListBuilding(idPoi, name, image, imageThumb, category, visited, saved, rating, currentUserRating);
                                listBuildings.add(buildings);
                                countList = listBuildings.size();
                            }

                            if (pLoadMore) {
                                // A short page ends paging: e.g. 12 rows against LIMIT 30 sets
                                // loadMore false and tells the adapter it holds the last page.
                                if (count < LIMIT) {
                                    loadMore = false;
                                    adapter.lastLoadPagination(true);
                                }
                                // Refrescar el RecyclerView sin perder la posición de scroll.
                                adapter.setListBuildings(listBuildings);
                                // Example: 30 rows shown and 12 arrive, countList becomes 42, so
                                // positions 30 to 41 are inserted without resetting the scroll
                                // position.
                                adapter.notifyItemRangeInserted(countList - count, count);
                            } else {
                                // A fresh load replaces the adapter and layout manager, so the
                                // scroll listener is rebuilt against the new manager before the
                                // empty-state check.
                                adapter = new AddItemRouteListBuildingsAdapter(ctx, listBuildings);
                                adapter.setMenuSelected(menuSelected);
                                gridLayoutManager = new GridLayoutManager(ctx, 3);
                                recyclerViewBuildings.setLayoutManager(gridLayoutManager);
                                recyclerViewBuildings.setAdapter(adapter);
                                listenerScrollRecyclerView();
                                loadEdificios();
                            }

                            progressBar.setVisibility(GONE);
                            recyclerViewBuildings.setVisibility(View.VISIBLE);
                            break;
                        case 101:
                            // No rows: a fresh load swaps in an empty list, creating the adapter
                            // if none exists yet, and shows the matching empty state; a load-more
                            // just marks the last page.
                            recyclerViewBuildings.setVisibility(View.VISIBLE);
                            if (!pLoadMore) {
                                listBuildings = new ArrayList<>();
                                if (adapter == null) {
                                    adapter = new AddItemRouteListBuildingsAdapter(ctx, listBuildings);
                                    adapter.setMenuSelected(menuSelected);
                                } else {
                                    adapter.setListBuildings(listBuildings);
                                    adapter.notifyDataSetChanged();
                                }

                                loadEdificios();
                            } else {
                                loadMore = false;
                                adapter.lastLoadPagination(true);
                                adapter.notifyDataSetChanged();
                            }
                            break;
                        case 500:
                            Toast.makeText(ctx, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;
                    }

                    // Reached for any parsed rc, including unhandled values, and re-enables the
                    // buttons disabled when the request was sent.
                    enableFilterButtons(true);
                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }, error -> {
                // On a network or server error the overlay is hidden and the buttons come back,
                // while the list keeps what it had.
                Toast.makeText(ctx, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(GONE);
                enableFilterButtons(true);
            }) {};

            // Only fresh loads show the full overlay; load-more requests keep the grid visible.
            if (!pLoadMore) {
                progressBar.setVisibility(View.VISIBLE);
            }

            enableFilterButtons(false);
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(volleyMultipartRequest);
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void addRoutePois(boolean pAddRoutePois) {
        try {
            // Only the ids of the places the adapter reports as selected are sent.
            ArrayList<ListBuilding> listPois = adapter.getListEdificiosSelected();
            ArrayList<String> listAux = new ArrayList<>();

            for (ListBuilding poi: listPois) {
                listAux.add(poi.getId());
            }

            JSONObject data = new JSONObject();
            data.put("idRoute", idRoute);
            // updateRoute comes from the caller's flag; idRoute and idItem come from the extras
            // read in onCreate.
            data.put("updateRoute", pAddRoutePois);
            data.put("pois", new JSONArray(listAux));
            data.put("idItem", idFolder);

            String URL = "https://api.poiguide.example/v19/routes/addRoutePois.php";

            VolleyMultipartRequest addRoutePois = new VolleyMultipartRequest(Request.Method.POST, URL, data, response -> {
                try {
                    JSONObject jsonObject = new JSONObject(new String(response.data));
                    int rc = jsonObject.getInt("rc");

                    switch (rc) {
                        // Success returns RESULT_OK with an empty intent and closes the activity;
                        // the other handled codes restore the grid and show their own toast.
                        case 100:
                            Toast.makeText(ctx, getString(R.string.pois_added), Toast.LENGTH_SHORT).show();
                            Intent returnIntent = new Intent();
                            setResult(Activity.RESULT_OK, returnIntent);
                            finish();
                            break;
                        case 101:
                            progressBar.setVisibility(GONE);
                            recyclerViewBuildings.setVisibility(View.VISIBLE);
                            Toast.makeText(ctx, getString(R.string.poi_already_exist_on_route), Toast.LENGTH_SHORT).show();
                            break;
                        case 112:
                            progressBar.setVisibility(GONE);
                            recyclerViewBuildings.setVisibility(View.VISIBLE);
                            Toast.makeText(ctx, getString(R.string.not_enough_space), Toast.LENGTH_SHORT).show();
                            break;
                        case 500:
                            progressBar.setVisibility(GONE);
                            recyclerViewBuildings.setVisibility(View.VISIBLE);
                            Toast.makeText(ctx, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }, error -> {
                Toast.makeText(ctx, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(GONE);
                recyclerViewBuildings.setVisibility(View.VISIBLE);
            }) {};

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(addRoutePois);

            // The analytics event is logged as soon as the request is queued, before any response
            // arrives.
            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"add to route list pois"}, "select_action");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives every grid cell the same fixed pixel margin on all four sides.
     */
    public static class SpacesItemDecoration extends RecyclerView.ItemDecoration {

        private final int space;

        public SpacesItemDecoration(int space) {
            super();
            this.space = space;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                                   @NonNull RecyclerView.State state) {
            // With space 5 each side gets 5 px, so two neighbouring cells are 10 px apart and the
            // outer cells sit 5 px from the RecyclerView edges.
            outRect.right = space;
            outRect.left = space;
            outRect.bottom = space;
            outRect.top = space;
        }
    }
}
