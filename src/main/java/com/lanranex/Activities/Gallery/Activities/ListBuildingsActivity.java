/*
 * Shows a three-column, paged grid of a city's points of interest fetched by POST. The grid can be
 * filtered by visited and saved toggle buttons and by a delayed text search. Every search, filter
 * change or first load calls getEdificios with isLoadMore false: it takes a new sequence number,
 * clears the list and rebuilds the adapter, the layout manager and the scroll listener. The scroll
 * listener then calls getEdificios with true to append pages until a short or empty page turns
 * paging off, and replies older than the latest fresh request are dropped. Fully visible items log
 * one impression each, and selected item IDs feed a slide-up bar that launches AddPoisToRoute,
 * whose return clears the selection.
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
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.lanranex.Activities.Gallery.Adapters.ListBuildingsAdapter;
import com.lanranex.Activities.Gallery.Models.ListBuilding;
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

/**
 * Holds the fetched list, the filter and search state and the route selection, and passes itself
 * to ListBuildingsAdapter through setParentActivity.
 */
public class ListBuildingsActivity extends AppCompatActivity {
    public Menu mainMenu;
    public SubMenu subMenuList;
    public TextView textViewTitleToolbar;

    private RecyclerView recyclerViewEdificios;
    private ListBuildingsAdapter recyclerViewAdapter;
    private String idCiudad;
    private String nameCiudad;
    /**
     * Page size: it is given to the scroll listener, and a load-more page with fewer items than
     * this ends paging.
     */
    private final Integer LIMIT = 30;
    /**
     * Set true by resetItems on each fresh reply and false once a page comes back short or empty;
     * the scroll listener is attached only after resetItems has run.
     */
    private Boolean loadMore;
    private ArrayList<ListBuilding> listBuildings = new ArrayList<>();
    private LinearLayout progressBar;
    private LinearLayout linearLayoutEmptyFilter;
    private LinearLayout linearLayoutEmptySearch;

    private LinearLayout linearLayoutFilter;
    private Button buttonVisitados;
    private Button buttonGuardados;
    private LinearLayout layoutParent;
    private LinearLayout layoutParentSelectedPois;
    private ImageView filterImage;
    private Boolean filterVisited = false;
    private Boolean filterSaved = false;
    private String textSearch = "";
    private LottieAnimationView progressLottie;
    /**
     * Set only by the two filter buttons; onBackPressed returns the filter flags as a result only
     * when this is true.
     */
    private Boolean activityResult = false;
    /**
     * Measured height of the filter row, read after the first layout; showHideFilters grows or
     * shrinks layoutParent by this amount.
     */
    private Integer layoutFilterHeight = 0;
    private Integer layoutSelectedPoiHeight = 0;

    private Boolean onlyVisited;
    private int countList;
    /**
     * Counter of fresh queries; each reply compares the value it captured with this one and is
     * ignored if they differ.
     */
    private int requestSeq = 0;
    private Context ctx = null;
    private GridLayoutManager gridLayoutManager;
    private String idUserOther, idUserApp;

    private LinearLayout layoutSelectedPois;
    private TextView textViewNumSelectedPois;
    /**
     * IDs chosen for a route; the whole list is sent as the "items" extra to AddPoisToRoute, and
     * its size drives setNumSelected.
     */
    public ArrayList<String> listItemsSelected = new ArrayList<>();
    private ActivityResultLauncher<Intent> activityResultAddPoisToRoute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_buildings);
        ctx = this;

        // Recuperar los valores SharedPreferences
        SharedPreferences PD = getSharedPreferences("UserInfo", MODE_PRIVATE);
        // A missing stored id reads as 0, so idUserApp becomes "0" in that case.
        idUserApp = String.valueOf(PD.getInt("idUser", 0));

        // Get intent parameters
        Bundle parameters = getIntent().getExtras();
        if (parameters != null) {
            idCiudad = parameters.getString("idCiudad");
            nameCiudad = parameters.getString("nameCiudad");
            // getBoolean without a default yields false when the extra is absent, so both filters
            // start off unless the caller set them.
            filterSaved = parameters.getBoolean("filterSaved");
            filterVisited = parameters.getBoolean("filterVisited");
            onlyVisited = parameters.getBoolean("onlyVisited", false);
            idUserOther = parameters.getString("idUserOther", "");
        }

        // Registered here in onCreate because registerForActivityResult must be called before the
        // activity reaches STARTED.
        initActivityResultLauncher();

        // Buscar mediante un editText tipo search
        EditText editText = findViewById(R.id.listSearchEditText);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke cancels the pending search, so only the last edit can trigger a
                // query.
                handler.removeCallbacks(input_finish_checker);
                textSearch = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A search is scheduled only for an empty box or three or more characters; typing
                // "ab" cancels any pending search and schedules none, so the grid keeps its old
                // content.
                if (s.length() == 0 || s.length() >= 3) {
                    last_text_edit = System.currentTimeMillis();
                    handler.postDelayed(input_finish_checker, delay);
                }

            }
        });

        layoutParent = findViewById(R.id.layoutParent);
        layoutParentSelectedPois = findViewById(R.id.layoutParentSelectedPois);
        filterImage = findViewById(R.id.listFilterIcon);
        linearLayoutFilter = findViewById(R.id.edificiosFiltro);
        buttonVisitados = findViewById(R.id.buttonFilterVisited);
        buttonGuardados = findViewById(R.id.buttonFilterSaved);

        if (filterVisited) {
            buttonVisitados.setSelected(true);
        }
        if (filterSaved) {
            buttonGuardados.setSelected(true);
        }

        // Posted so the height is read after layout; read immediately, the measured height would
        // still be 0.
        linearLayoutFilter.post(() -> layoutFilterHeight = linearLayoutFilter.getMeasuredHeight());

        // Filtrar por visitados y guardados
        changeFilterIcon();

        // Each toggle marks the result as changed, flips the button and the flag, clears the
        // selection and reloads from offset 0 with the new filter.
        buttonVisitados.setOnClickListener(view -> {
            activityResult = true;
            buttonVisitados.setSelected(!buttonVisitados.isSelected());
            filterVisited = !filterVisited;
            changeFilterIcon();
            resetSelectedItems();
            if (filterVisited) {
                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"filter identified pois gallery"}, "select_action");
            }
            getEdificios(false, 0);
        });
        buttonGuardados.setOnClickListener(view -> {
            activityResult = true;
            buttonGuardados.setSelected(!buttonGuardados.isSelected());
            filterSaved = !filterSaved;
            changeFilterIcon();
            resetSelectedItems();
            if (filterSaved) {
                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"filter saved pois gallery"}, "select_action");
            }
            getEdificios(false, 0);
        });

        progressBar = findViewById(R.id.ciudadesProgressBar);
        progressLottie = findViewById(R.id.progressLottie);
        progressBar.bringToFront();

        recyclerViewEdificios = findViewById(R.id.recyclerViewEdificios);
        recyclerViewEdificios.addItemDecoration(new Tools.SpacesItemDecoration(5));
        linearLayoutEmptyFilter = findViewById(R.id.linearLayoutEmptyFilter);
        linearLayoutEmptySearch = findViewById(R.id.linearLayoutEmptySearch);


        filterImage.setOnClickListener(view -> showHideFilters());


        // Initialize and set the toolbar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        textViewTitleToolbar = findViewById(R.id.main_toolbar_title);
        textViewTitleToolbar.setText(nameCiudad);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setElevation(Tools.convertDpToPixel(getResources().getInteger(R.integer.elevation_toolbar), ctx));
        textViewTitleToolbar.setPadding(0, 0, (int) Tools.convertDpToPixel(getResources().getInteger(R.integer.spacing_item_toolbar), this), 0);

        // When only visited items are listed, the filter icon and row are hidden and the search
        // box takes the whole row.
        if (onlyVisited) {
            filterImage.setVisibility(View.GONE);
            editText.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            linearLayoutFilter.setVisibility(View.GONE);
        }

        layoutSelectedPois = findViewById(R.id.layoutSelectedPois);
        textViewNumSelectedPois = findViewById(R.id.textViewNumSelectedPois);
        TextView textViewTotal = findViewById(R.id.textViewTotal);
        LinearLayout layoutAddPoisToRoute = findViewById(R.id.layoutAddPoisToRoute);
        textViewTotal.setText(String.valueOf(20));

        // Opens AddPoisToRoute with the current selection; the launcher's callback clears the
        // selection when it returns.
        layoutAddPoisToRoute.setOnClickListener(view -> {
            Intent intent = new Intent(ctx, AddPoisToRoute.class);
            intent.putExtra("items", listItemsSelected);
            activityResultAddPoisToRoute.launch(intent);
            Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"add pois to route"}, "open");
        });


        // First fresh load, with any filters from the intent already reflected in the button state
        // and sent in the request.
        getEdificios(false, 0);

    }

    /**
     * Rebuilt on every fresh load because a new GridLayoutManager is created each time; clearing
     * the old listeners first stops the previous listener, bound to the old manager, from also
     * requesting pages.
     */
    private void listenerScrollRecyclerView() {
        EndlessRecyclerViewScrollListener scrollListener = new EndlessRecyclerViewScrollListener(gridLayoutManager, LIMIT) {
            @Override
            public void onLoadMore(final int page, int totalItemsCount, final RecyclerView view) {
                // The page number from the listener is sent as the request's offset; once loadMore
                // is false, scrolling fetches nothing more.
                if (loadMore) {
                    getEdificios(true, page);
                }
            }

            @Override
            public void setImpressionsItemsAnalytics() {
                super.setImpressionsItemsAnalytics();
                // Checks for newly visible items after the listener's own impression step.
                setVisibleItemsPoisAnalytics();
            }
        };
        recyclerViewEdificios.clearOnScrollListeners();
        recyclerViewEdificios.addOnScrollListener(scrollListener);
    }

    /**
     * Logs an impression for each completely visible item not yet marked; setting the item's
     * visible flag makes it log once, until a fresh load replaces the items with new ListBuilding
     * objects. For example, with rows 3 to 8 fully visible, positions 3 through 8 are checked.
     */
    private void setVisibleItemsPoisAnalytics() {
        int firstVisible = 0, lastVisible = 0;

        // Without a layout manager both bounds stay 0, so only position 0 is considered.
        if (gridLayoutManager != null) {
            firstVisible = gridLayoutManager.findFirstCompletelyVisibleItemPosition();
            lastVisible = gridLayoutManager.findLastCompletelyVisibleItemPosition();
        }

        // findFirstCompletelyVisibleItemPosition returns -1 (RecyclerView.NO_POSITION) when
        // nothing is fully visible, which skips the loop.
        if (firstVisible > -1) {
            for (int i = firstVisible; i <= lastVisible; i++) {
                // The loading footer row is not a building and is skipped, as is everything when
                // the list is empty.
                if (!(recyclerViewEdificios.findViewHolderForAdapterPosition(i) instanceof ListBuildingsAdapter.ViewHolderItemProgress) && listBuildings.size() > 0) {
                    if (!listBuildings.get(i).isVisible()) {
                        // Each item is logged as an impression only once
                        listBuildings.get(i).setVisible(true);
                        Log.d("ID ITEM POIS:", i + "");
                        // Another user's gallery (idUserOther not empty) logs a different
                        // impression type from the user's own gallery.
                        if (!idUserOther.equals("")) {
                            Tools.logFirebaseEvent(ctx, new String[]{"impression_type"}, new String[]{"impression pois gallery other user activity"}, "impressions", listBuildings.get(i).getId(), Constants.ANALYTICS_TYPE_POI);
                        } else {
                            Tools.logFirebaseEvent(ctx, new String[]{"impression_type"}, new String[]{"impression pois gallery activity"}, "impressions", listBuildings.get(i).getId(), Constants.ANALYTICS_TYPE_POI);
                        }
                    }
                }
            }
        }
    }

    // Data request to get buildings in the specify city
    public void getEdificios(final Boolean isLoadMore, Integer offset) {
        // With isLoadMore false this is a fresh query that replaces the list; with true it appends
        // the page at the given offset.
        try {
            JSONObject parameters = new JSONObject();
            parameters.put("idCity", idCiudad);
            parameters.put("visited", filterVisited);
            parameters.put("saved", filterSaved);
            // The search text is URL-encoded before going into the JSON body, and names in the
            // reply are URL-decoded to match.
            parameters.put("text", URLEncoder.encode(textSearch, "UTF-8"));
            parameters.put("offset", offset);
            parameters.put("orderBy", -1);
            parameters.put("idUserOther", idUserOther);
            // Fresh requests take a new sequence number and load-more requests reuse the current
            // one. For example, a search sends seq 4, and a filter tap sends seq 5 while it waits;
            // when seq 4's reply arrives, 4 != 5 and it is dropped, as is any page requested
            // before seq 5.
            final int seq = isLoadMore ? requestSeq : ++requestSeq;

            VolleyMultipartRequest jsonObjectRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.poi-gallery.example/v19/places/getUserCityPois.php", parameters, response -> {
                // The stale check comes before any state is touched, so an old reply cannot clear
                // or extend the current list.
                if (seq != requestSeq) return;
                try {
                    JSONObject obj = new JSONObject(new String(response.data));

                    // A fresh reply empties the list before the result code is read, so a fresh
                    // query answered with 500 or an unknown code leaves listBuildings empty.
                    if (!isLoadMore) {
                        resetItems(); // Reset items
                    }

                    switch (obj.getInt("rc")) {
                        case 100: // Items recuperados correctamente
                            JSONArray arr = obj.getJSONArray("data");
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject object = arr.getJSONObject(i);
                                String id = object.getString("id");
                                String name = URLDecoder.decode(object.getString("name"), "UTF-8");
                                String image = object.getString("image");
                                String category = object.getString("category");
                                boolean visited = object.getBoolean("visited");
                                boolean saved = object.getBoolean("saved");

                                ListBuilding listBuilding = new ListBuilding(id, name, image, image,
                                        category, visited, saved, 1, 1);

                                listBuildings.add(listBuilding);
                                countList = listBuildings.size();
                            }
                            // Example: 30 items are shown and the page returns 12. Since 12 < 30,
                            // paging stops and the footer is marked as the last one; the insert
                            // range starts at 42 - 12 = 30 with count 12.
                            if (isLoadMore) {
                                if (arr.length() < LIMIT) {
                                    loadMore = false;
                                    recyclerViewAdapter.lastLoadPagination(true);
                                }
                                recyclerViewAdapter.setListBuildings(listBuildings);
                                recyclerViewAdapter.notifyItemRangeInserted(listBuildings.size() - arr.length(), arr.length());
                                showErrorMessages();
                            } else {
                                // On the first page the adapter and a new three-column
                                // GridLayoutManager are created, so the scroll listener must be
                                // attached again to the new manager.
                                recyclerViewAdapter = new ListBuildingsAdapter(ctx, listBuildings);
                                recyclerViewAdapter.setParentActivity((ListBuildingsActivity) ctx);
                                gridLayoutManager = new GridLayoutManager(ctx, 3);
                                recyclerViewEdificios.setLayoutManager(gridLayoutManager);
                                recyclerViewEdificios.setAdapter(recyclerViewAdapter);
                                listenerScrollRecyclerView();
                                loadEdificios();
                            }
                            progressBar.setVisibility(View.GONE);
                            // Checks impressions at once for items already fully visible, without
                            // waiting for a scroll.
                            setVisibleItemsPoisAnalytics();

                            break;
                        case 101: // No hay items para recuperar
                            if (!isLoadMore) {
                                // A fresh query with no results swaps in a new empty list, and
                                // loadEdificios then shows the matching empty-state panel.
                                listBuildings = new ArrayList<>();
                                if (recyclerViewAdapter == null) {
                                    recyclerViewAdapter = new ListBuildingsAdapter(ctx, listBuildings);
                                } else {
                                    recyclerViewAdapter.setListBuildings(listBuildings);
                                    recyclerViewAdapter.notifyDataSetChanged();
                                }
                                loadEdificios(); // Load the items already recovered
                            } else {
                                // An empty load-more page ends paging and marks the footer as the
                                // last one.
                                loadMore = false;
                                recyclerViewAdapter.lastLoadPagination(true);
                                recyclerViewAdapter.notifyDataSetChanged();
                            }

                            break;
                        case 500: // Server error
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            break;
                    }
                    // Long clicks are turned back on after any parsed reply; the search runnable
                    // turns them off before querying.
                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.isItemLongClickable(true);
                    }
                    recyclerViewEdificios.setVisibility(View.VISIBLE);
                    // Re-enables the filter buttons that were disabled when the request was sent.
                    enableFilterButtons(true);
                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }, error -> {
                // On a network error the current list is kept; only the spinner is hidden and the
                // grid and buttons are restored.
                Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.GONE);
                recyclerViewEdificios.setVisibility(View.VISIBLE);
                enableFilterButtons(true);
            }) {
            };

            // Only fresh queries hide the grid and empty panels and play the loading animation;
            // load-more keeps the grid on screen.
            if (!isLoadMore) {
                recyclerViewEdificios.setVisibility(View.GONE);
                linearLayoutEmptySearch.setVisibility(View.GONE);
                linearLayoutEmptyFilter.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                progressLottie.playAnimation();
            }
            // The buttons stay disabled until the reply or error handler runs, so a filter cannot
            // be toggled while a request is pending.
            enableFilterButtons(false);
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(jsonObjectRequest);
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    // Load the items recovered in the request
    public void loadEdificios() {
        // Shows the empty-state panel that fits the current search and filters, then hides the
        // spinner.
        showErrorMessages();
        progressBar.setVisibility(View.GONE);
    }

    // Reset the items and recyclerViewAdapter
    private void resetItems() {
        // Called for every fresh reply before parsing: it empties the list in place, turns paging
        // back on and clears the adapter's last-page footer mark.
        listBuildings.clear();
        loadMore = true;
        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.lastLoadPagination(false);
        }
    }

    private void showErrorMessages() {
        // If the list is not empty, both panels are hidden. If it is empty and there is no search
        // text, the empty-filter panel shows only when visited or saved is on. If it is empty with
        // search text, the empty-search panel shows; for example, "abc" with saved on and no
        // results shows only the empty-search panel.
        if (recyclerViewAdapter.listBuildings.isEmpty()) {
            if (textSearch.equals("")) {
                if (!filterVisited && !filterSaved) { // Filtros desactivados
                    linearLayoutEmptyFilter.setVisibility(View.GONE);
                } else {
                    linearLayoutEmptyFilter.setVisibility(View.VISIBLE);
                }
                linearLayoutEmptySearch.setVisibility(View.GONE);
            } else {
                linearLayoutEmptyFilter.setVisibility(View.GONE);
                linearLayoutEmptySearch.setVisibility(View.VISIBLE);
            }
        } else {
            linearLayoutEmptyFilter.setVisibility(View.GONE);
            linearLayoutEmptySearch.setVisibility(View.GONE);
        }
    }

    /**
     * Runs the delayed search on the thread that constructed the activity.
     */
    private final Handler handler = new Handler();
    private final long delay = 800; //milliseconds

    private long last_text_edit = 0;
    private final Runnable input_finish_checker = () -> {
        // Posted 800 ms after the last qualifying edit, and the check needs more than 800 − 500 =
        // 300 ms since that edit, so a callback that runs on time passes. It then clears the
        // selection, disables long clicks and starts a fresh query.
        if (System.currentTimeMillis() > (last_text_edit + delay - 500)) {
            if (recyclerViewAdapter != null) {
                recyclerViewAdapter.isItemLongClickable(false);
                resetSelectedItems();
            }
            getEdificios(false, 0);
            Tools.logFirebaseEvent(ctx, new String[]{"type", "search"}, new String[]{"search gallery punto", textSearch.trim()}, "select_action");
        }
    };

    private void showHideFilters() {
        // Expanding grows layoutParent from its measured height to that plus layoutFilterHeight
        // over 200 ms while the row fades in over 100 ms; collapsing reverses the height change
        // and fades the row out.
        if (linearLayoutFilter.getVisibility() == View.GONE) {  // View gone -> linearLayoutFilter Not expanded
            AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setDuration(100);
            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The row becomes visible as the fade starts, so the fade-in can be seen.
                    linearLayoutFilter.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            final ValueAnimator va = ValueAnimator.ofInt(layoutParent.getMeasuredHeight(), layoutParent.getMeasuredHeight() + layoutFilterHeight);
            va.setDuration(200);
            va.setInterpolator(new DecelerateInterpolator());
            va.addUpdateListener(valueAnimator -> {
                final int val = (int) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = layoutParent.getLayoutParams();
                layoutParams.height = val;
                layoutParent.setLayoutParams(layoutParams);
            });
            va.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    linearLayoutFilter.startAnimation(fadeIn);
                    // The icon is unclickable during the height animation, so a second tap cannot
                    // start another animation from a partial height.
                    filterImage.setClickable(false);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    filterImage.setClickable(true);
                }
            });
            va.start();
        } else {
            AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setDuration(100);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The row is set to GONE only after the fade ends, so it stays visible while
                    // fading out.
                    linearLayoutFilter.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            final ValueAnimator va = ValueAnimator.ofInt(layoutParent.getMeasuredHeight(), layoutParent.getMeasuredHeight() - layoutFilterHeight);
            va.setDuration(200);
            va.setInterpolator(new DecelerateInterpolator());
            va.addUpdateListener(valueAnimator -> {
                final int val = (int) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = layoutParent.getLayoutParams();
                layoutParams.height = val;
                layoutParent.setLayoutParams(layoutParams);
            });
            va.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    linearLayoutFilter.startAnimation(fadeOut);
                    filterImage.setClickable(false);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    filterImage.setClickable(true);
                }
            });
            va.start();
        }
    }

    /**
     * Slides the selection bar up from below, making it visible and setting the count as the
     * animation starts.
     */
    private void showPoisSelected(Integer numSelected) {
        YoYo.with(Techniques.SlideInUp)
                .duration(200)
                .withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        layoutSelectedPois.setVisibility(View.VISIBLE);
                        textViewNumSelectedPois.setText(String.valueOf(numSelected));
                    }
                })
                .playOn(layoutSelectedPois);
    }

    private void hidePoisSelected() {
        YoYo.with(Techniques.SlideOutDown)
                .duration(200)
                .withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // The bar is set to GONE only after it has slid out of view.
                        layoutSelectedPois.setVisibility(View.GONE);
                    }
                })
                .playOn(layoutSelectedPois);
    }

    private void enableFilterButtons(Boolean enable) {
        buttonVisitados.setEnabled(enable);
        buttonGuardados.setEnabled(enable);
    }

    private void changeFilterIcon() {
        if (!filterSaved && !filterVisited) {
            filterImage.setImageResource(R.drawable.ic_filter);
        } else {
            filterImage.setImageResource(R.drawable.ic_filter_selected);
        }
    }

    private void resetSelectedItems() {
        // Replaces the selection with a new empty list, slides the bar out and has the adapter
        // clear its selected marks; it runs on filter toggles, searches and on return from
        // AddPoisToRoute.
        listItemsSelected = new ArrayList<>();
        hidePoisSelected();
        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.removeListEdificiosSelected();
        }
    }

    private void initActivityResultLauncher() {
        // The callback ignores the result code, so even a cancelled AddPoisToRoute clears the
        // selection.
        activityResultAddPoisToRoute = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> resetSelectedItems());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // For the user's own gallery or no other user, the menu is inflated with menuListPois
        // hidden and the first item's submenu is kept. For another user's gallery no menu is added
        // and the title only gets right padding.
        if (idUserOther.equals(idUserApp) || idUserOther.isEmpty()) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_list_buildings, menu);
            mainMenu = menu;
            (menu.findItem(R.id.menuListPois)).setVisible(false);
            subMenuList = menu.getItem(0).getSubMenu();

        } else {

            textViewTitleToolbar.setPadding(0, 0, (int) Tools.convertDpToPixel(getResources().getInteger(R.integer.spacing_item_toolbar), ctx), 0);

        }
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // The filter flags are returned with RESULT_OK only after a filter button was tapped;
        // otherwise no result is set here.
        if (activityResult) {
            Intent intent = new Intent();
            intent.putExtra("filterVisited", filterVisited);
            intent.putExtra("filterSaved", filterSaved);
            setResult(RESULT_OK, intent);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Does the same as tapping the selection bar: it opens AddPoisToRoute with the current
        // selection.
        if (item.getItemId() == R.id.addToRoute) {
            Intent intent = new Intent(ctx, AddPoisToRoute.class);
            intent.putExtra("items", listItemsSelected);
            activityResultAddPoisToRoute.launch(intent);
            Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"add pois to route"}, "open");
        }
        return super.onOptionsItemSelected(item);
    }

    public void setNumSelected() {
        // When items are selected and the bar is hidden, the bar slides in with the count; while
        // the bar is visible only the count text changes, formatted for the default locale. When
        // nothing is selected, the bar slides out.
        if (listItemsSelected.size() > 0) {
            if (layoutSelectedPois.getVisibility() == View.GONE) {
                showPoisSelected(listItemsSelected.size());
            } else {
                textViewNumSelectedPois.setText(String.format(Locale.getDefault(), "%d", listItemsSelected.size()));
            }
        } else {
            hidePoisSelected();
        }
    }


}
