/*
 * Shows a paged, searchable and filterable list of countries that is fetched by POST from a remote
 * endpoint and displayed in a RecyclerView. Search input, filter taps, orderItems and results from
 * a launched activity all lead to getPaises(false, 0), which starts a fresh load. Scroll-driven
 * paging calls getPaises(true, page), which appends rows instead. Responses are checked against a
 * shared sequence counter, so a response is applied only if no newer fresh load has started. The
 * fragment also enables or disables the parent SwipeRefreshLayout based on app bar and list
 * position, animates the filter panel, and logs one analytics impression per country row once it
 * is fully visible.
 */
package com.lanranex.Fragments.Gallery.Fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.google.android.material.appbar.AppBarLayout;
import com.lanranex.Activities.Initial.Activities.MainActivity;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.CustomListeners.EndlessRecyclerViewScrollListener;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.Fragments.Gallery.Adapter.ListCountriesAdapter;
import com.lanranex.Fragments.Gallery.Model.ListCountry;
import com.lanranex.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryCountriesFragment extends Fragment {

    // +++++++++++++++++++++++++++++++   DECLARACION DE VARIABLES   ++++++++++++++++++++++++++++++

    public boolean appBarIsExpanded = true;
    private ListCountriesAdapter adapter;
    private RecyclerView recyclerViewCountries;
    private LinearLayout linearLayoutEmptyGeneral;
    private LinearLayout linearLayoutEmptySearch;
    private LinearLayout linearLayoutEmptyFilter;
    /**
     * Stays true until a load-more gets a short page or rc 101. resetItems sets it back to true on
     * every fresh load.
     */
    private Boolean loadMore = true; // PARA HACER LA PAGINACION
    private LinearLayoutManager linearLayoutManager;
    /**
     * Page size. The scroll listener receives it, and each appended page is compared with it to
     * detect the last page.
     */
    private static final int LIMIT = 20; // PAGINACION
    private int countList = 0;
    /**
     * Incremented once per fresh load and captured by every request. Example: fresh load A takes
     * 1, then a search starts fresh load B with 2. When A's response arrives it sees 1 != 2 and is
     * discarded. A load-more started while the value is 2 reuses 2, so it is also dropped if
     * another fresh load moves the counter to 3.
     */
    private int requestSeq = 0;
    private LinearLayout progressBar;
    private LottieAnimationView progressLottie;

    /**
     * Updated on every keystroke, including texts shorter than three characters. Loads started by
     * filters or ordering therefore send whatever the field currently holds.
     */
    private String textSearch = "";
    /**
     * Stays -1 until orderItems is called. It is sent unchanged as "orderBy".
     */
    private Integer selectedOrderBy = -1;

    /**
     * Set only by the three-argument constructor. Toasts, analytics calls and the adapter all use
     * it.
     */
    private Context ctx;

    /**
     * The app bar listener and the scroll listener both toggle this view's enabled state.
     */
    private SwipeRefreshLayout parentSwipeRefreshLayout;
    private ViewPager2 parentViewPager;

    // FILTROS
    private Button buttonFilterVisited;
    private Button buttonFilterSaved;
    private LinearLayout linearLayoutFilter;
    private Boolean filterVisited = false;
    private Boolean filterSaved = false;
    private ImageView filterImage;

    private LinearLayout layoutParent;
    /**
     * Measured once after the first layout pass. showHideFilters grows or shrinks layoutParent by
     * exactly this amount.
     */
    private Integer layoutFilterHeight = 0;

    // +++++++++++++++++++++++++++++++   CONSTRUCTORES   ++++++++++++++++++++++++++++++

    public GalleryCountriesFragment() {
        // Required empty public constructor
    }

    public GalleryCountriesFragment(Context context, SwipeRefreshLayout swipeRefreshLayout, ViewPager2 viewPager) {
        this.ctx = context;
        this.parentSwipeRefreshLayout = swipeRefreshLayout;
        this.parentViewPager = viewPager;
    }

    // +++++++++++++++++++++++++++++++   OVERRIDE FUNCTIONS   ++++++++++++++++++++++++++++++

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_gallery_countries, container, false);

        // Obtenemos el ID del usuario desde settings
        idUserApp = requireActivity().getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getInt("idUser", 0);

        // Runs before getPaises so the launcher exists when the adapter receives it. It is also
        // called before the fragment starts, which registerForActivityResult requires.
        initActivityResultLauncher();

        // APPBAR
        AppBarLayout appBarLayoutCountries = view.findViewById(R.id.appbar);
        // Acts only while the pager shows page 0. An offset of 0 means the bar is fully expanded,
        // so pull-to-refresh is enabled only in that state.
        appBarLayoutCountries.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout, verticalOffset) -> {
            if(parentViewPager != null && parentViewPager.getCurrentItem() == 0){
                appBarIsExpanded = verticalOffset == 0;
                parentSwipeRefreshLayout.setEnabled(appBarIsExpanded);
            }
        });

        // PROGRESS BAR
        progressBar = view.findViewById(R.id.progressBar);
        progressLottie = view.findViewById(R.id.progressLottie);
        // Draws the progress overlay above its sibling views.
        progressBar.bringToFront();

        // LAYOUT VACÍO
        linearLayoutEmptyGeneral = view.findViewById(R.id.linearLayoutEmptyGeneral);
        linearLayoutEmptyFilter = view.findViewById(R.id.linearLayoutEmptyFilter);
        linearLayoutEmptySearch = view.findViewById(R.id.linearLayoutEmptySearch);

        // IR AL MAPA
        LinearLayout buttonGoMap = view.findViewById(R.id.buttonGoMap);
        // Switches the host activity's bottom navigation to the map tab through its static
        // instance.
        buttonGoMap.setOnClickListener(v -> MainActivity.getInstance().bottomNavigationView.setSelectedItemId(R.id.navigation_mapa));

        // RECYCLER VIEW COUNTRIES
        recyclerViewCountries = view.findViewById(R.id.recyclerViewCountries);

        // CHANGE EDIT TEXT SEARCH
        EditText editTextSearchCountries = view.findViewById(R.id.editTextSearchCountries);
        editTextSearchCountries.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                handler.removeCallbacks(input_finish_checker);
                textSearch = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Debounces search input. onTextChanged cancels any pending check, and a new check
                // is scheduled 800 ms later only for an empty text or one of three or more
                // characters. Example: typing "sp" schedules nothing and keeps the current
                // results. Typing "spa" schedules a check, and any further key within 800 ms
                // cancels and reschedules it. Clearing the field reloads with empty text.
                if (s.length() == 0 || s.length() >= 3) {
                    last_text_edit = System.currentTimeMillis();
                    handler.postDelayed(input_finish_checker, delay);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
        });

        // FILTROS
        layoutParent = view.findViewById(R.id.layoutParent);
        filterImage = view.findViewById(R.id.listFilterIcon);
        linearLayoutFilter = view.findViewById(R.id.linearLayoutFilter);
        buttonFilterVisited = view.findViewById(R.id.buttonFilterVisited);
        buttonFilterSaved = view.findViewById(R.id.buttonFilterSaved);

        // FILTRO VISITADOS
        buttonFilterVisited.setOnClickListener(v -> {
            // Toggles the button's selected state and the filter flag, updates the icon, then
            // starts a fresh load. getPaises disables both filter buttons until its response or
            // error arrives.
            buttonFilterVisited.setSelected(!buttonFilterVisited.isSelected());
            filterVisited = !filterVisited;
            changeFilterIcon();
            getPaises(false,0);

            // Logs only when the filter is being switched on, not off.
            if (filterVisited)
                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"filter identified countries gallery"}, "select_action");
        });

        // FILTRO GUARDADOS
        buttonFilterSaved.setOnClickListener(v -> {
            // Same sequence as the visited filter, applied to the saved flag.
            buttonFilterSaved.setSelected(!buttonFilterSaved.isSelected());
            filterSaved = !filterSaved;
            changeFilterIcon();
            getPaises(false,0);

            if (filterSaved)
                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"filter saved countries gallery"}, "select_action");
        });

        LinearLayout linearLayoutContainer = view.findViewById(R.id.linearLayoutContainer);

        // ICONO FILTROS
        filterImage.setOnClickListener(v -> showHideFilters()); // ICONO FILTROS

        // OBTENER ALTURA FILTROS
        linearLayoutFilter.post(() -> layoutFilterHeight = linearLayoutFilter.getMeasuredHeight());

        // NO ANIMAR LA JERARQUÍA PADRE EN LA PRIMERA TRANSICIÓN DEL CONTENEDOR
        linearLayoutContainer.getLayoutTransition().addTransitionListener(new LayoutTransition.TransitionListener() {
            @Override
            public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                // Only the first layout transition of the container runs without animating its
                // parent hierarchy. The flag is cleared here so later transitions skip this
                // branch.
                if (firstAnimation) {
                    transition.setAnimateParentHierarchy(false);
                    firstAnimation = false;
                }
            }

            @Override
            public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                if (firstAnimation) {
                    transition.setAnimateParentHierarchy(true);
                }
            }
        });

        // OBTENER PAÍSES
        getPaises(false, 0);

        return view;
    }

    // +++++++++++++++++++++++++++++++   DECLARACION DE FUNCIONES   ++++++++++++++++++++++++++++++

    // FUNCIONES PAGINACIÓN
    private void listenerScrollRecyclerView() {
        // Rebuilt on every fresh 100 response, against the layout manager that was just installed.
        EndlessRecyclerViewScrollListener endlessRecyclerViewScrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager, LIMIT) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Stops requesting pages once the last page has been seen.
                if (loadMore) {
                    getPaises(true, page);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Pull-to-refresh is enabled only while the first row is fully visible, meaning
                // the list is scrolled to the top.
                parentSwipeRefreshLayout.setEnabled((linearLayoutManager.findFirstCompletelyVisibleItemPosition()) == 0);

                // Runs on every scroll event. Impressions are deduplicated per row object inside.
                setVisibleItemsCountriesAnalytics();
            }
        };

        // Removes the previous listener so it stops firing with the layout manager it was created
        // for.
        recyclerViewCountries.clearOnScrollListeners();
        recyclerViewCountries.addOnScrollListener(endlessRecyclerViewScrollListener);
    }

    /**
     * The no-argument Handler is bound to the looper of the thread that constructs the fragment.
     */
    private final Handler handler = new Handler();
    private final long delay = 800; // milliseconds
    private long last_text_edit = 0;

    /**
     * last_text_edit is stamped when the check is scheduled, and the check runs about 800 ms
     * later. Example: scheduled at 10000, it runs near 10800, which exceeds 10000 + 800 - 500 =
     * 10300, so a check that was not cancelled always loads. It then logs the trimmed search text.
     */
    private final Runnable input_finish_checker = () -> {
        if (System.currentTimeMillis() > (last_text_edit + delay - 500)) {
            getPaises(false, 0);
            Tools.logFirebaseEvent(ctx, new String[]{"type", "search"}, new String[]{"search gallery pais", textSearch.trim()}, "select_action");
        }
    };

    private int idUserApp;

    // COGER LOS PAÍSES
    public void getPaises(Boolean threadLoadMore, Integer offset) {
        try {
            // Body of the request: current search text, offset (0 for fresh loads, the page number
            // for load-more), both filter flags and the sort order.
            JSONObject postData = new JSONObject();
            postData.put("text", textSearch);
            postData.put("offset", offset);
            postData.put("visited", filterVisited);
            postData.put("saved", filterSaved);
            postData.put("orderBy", selectedOrderBy);
            // Load-more reuses the current value, while a fresh load claims a new one.
            final int seq = threadLoadMore ? requestSeq : ++requestSeq;

            VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST, "https://api.gallery-service.example/v19/places/getUserCountries.php", postData, response -> {
                // Drops responses from requests that a newer fresh load has superseded.
                if (seq != requestSeq) return;
                try {
                    // Decodes the raw body with the platform default charset.
                    JSONObject resultResponse = new JSONObject(new String(response.data));
                    int rc = resultResponse.getInt("rc");

                    // A fresh load empties the shared list before the rc switch, so cases 100 and
                    // 101 both start from no rows. A load-more keeps the existing rows.
                    if (!threadLoadMore) {
                        resetItems();
                    }

                    // 100 carries rows in "data". 101 is handled as no rows: an empty result on a
                    // fresh load, or the end of pagination on a load-more. 500 shows a toast and
                    // gives the list back.
                    switch (rc) {
                        case 101:
                            recyclerViewCountries.setVisibility(View.VISIBLE);

                            if (!threadLoadMore) {
                                // Replaces the list with a new empty one. Passing it to the
                                // adapter keeps the fragment and adapter on the same instance.
                                listPaises = new ArrayList<>();

                                if (adapter == null)
                                    adapter = new ListCountriesAdapter(ctx, listPaises, filterVisited, filterSaved, activityResultListFilters);
                                else {
                                    adapter.setListPaises(listPaises);
                                    adapter.notifyDataSetChanged();
                                }

                                // Picks which empty-state layout to show for the now empty list.
                                loadPaises();
                            } else {
                                // With rows already on screen, rc 101 means no further pages, so
                                // paging stops and the adapter switches to its last-load state.
                                loadMore = false;
                                adapter.lastLoadPagination(true);
                                adapter.notifyDataSetChanged();
                            }
                            break;
                        case 100:
                            // Each row must contain string fields id_country, name_country and
                            // image_country. A missing key throws, which jumps to the catch below
                            // and abandons the remaining rows and the rest of this handler.
                            JSONArray pais = resultResponse.getJSONArray("data");

                            //Obtener los datos de los paises
                            for (int i = 0; i < pais.length(); i++) {
                                JSONObject object = pais.getJSONObject(i);
                                String idPais = object.getString("id_country");
                                String namePais = object.getString("name_country");
                                String imagePais = object.getString("image_country");

                                ListCountry listPais = new ListCountry(idPais, namePais, imagePais);
                                listPaises.add(listPais);
                                countList = listPaises.size();
                            }

                            // Si se está cargando más elementos
                            if (threadLoadMore) {
                                // A short page is treated as the last one. Example: with LIMIT 20,
                                // a page of 7 rows stops paging. A full page of 20 keeps paging,
                                // and the end is then detected by a later rc 101.
                                if (pais.length() < LIMIT) {
                                    loadMore = false;
                                    adapter.lastLoadPagination(true);
                                }
                                // Only the new rows are notified. Example: 20 existing rows plus 7
                                // new ones give a size of 27, so the insertion starts at 27 - 7 =
                                // 20 and covers 7 items.
                                adapter.setListPaises(listPaises);
                                // En vez de usar (adapter.notifyDataSetChanged();) que actualiza TODO el recycler view
                                // actualizamos solo los últimos ítem insertados
                                adapter.notifyItemRangeInserted(listPaises.size() - pais.length(), pais.length());
                                // Si es la primera carga
                            } else {
                                // Every fresh load gets a new adapter and layout manager, and the
                                // scroll listener is rebuilt to match them.
                                adapter = new ListCountriesAdapter(ctx, listPaises, filterVisited, filterSaved, activityResultListFilters);
                                linearLayoutManager = new LinearLayoutManager(requireActivity().getBaseContext());
                                recyclerViewCountries.setLayoutManager(linearLayoutManager);
                                recyclerViewCountries.setAdapter(adapter);
                                listenerScrollRecyclerView();
                                loadPaises();
                            }

                            // Ocultamos la barra de progreso y mostramos la lista
                            progressBar.setVisibility(View.GONE);
                            recyclerViewCountries.setVisibility(View.VISIBLE);
                            break;
                        case 500:
                            // On a server error, a toast is shown and the list view becomes
                            // visible again.
                            Toast.makeText(ctx, this.ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            progressBar.setVisibility(View.GONE);
                            recyclerViewCountries.setVisibility(View.VISIBLE);
                            break;
                    }

                    // Filter buttons are re-enabled for every rc value, including unrecognised
                    // ones.
                    enableFilterButtons(true);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }, error -> {
                // Runs on transport or HTTP failures. It restores the list and buttons the same
                // way the 500 case does.
                Toast.makeText(ctx, this.ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                enableFilterButtons(true);
                progressBar.setVisibility(View.GONE);
                recyclerViewCountries.setVisibility(View.VISIBLE);
            }) {
            };

            // Only fresh loads hide the list and all empty-state layouts behind the progress
            // animation. A load-more keeps the list on screen.
            if (!threadLoadMore) {
                // OCULTAMOS LA LISTA DE PAÍSES DURANTE EL PROCESO DE CARGA DE ELEMENTOS
                recyclerViewCountries.setVisibility(View.GONE);
                linearLayoutEmptyGeneral.setVisibility(View.GONE);
                linearLayoutEmptySearch.setVisibility(View.GONE);
                linearLayoutEmptyFilter.setVisibility(View.GONE);

                progressBar.setVisibility(View.VISIBLE);
                progressLottie.playAnimation();
            }

            // Disabled before sending. Both the response listener and the error listener turn the
            // buttons back on.
            enableFilterButtons(false);
            // Sent through the app-wide request queue singleton.
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by reference with the adapter. It is appended to by 100 responses, cleared in place
     * by resetItems, and replaced on a fresh 101. Impression logging indexes it by adapter
     * position.
     */
    private ArrayList<ListCountry> listPaises = new ArrayList<>();

    // CARGAR LOS PAÍSES EN EL RECYCLER VIEW
    public void loadPaises() {
        // Reads the adapter's list, so the adapter must already exist. Cases: an empty list with
        // no search text and no filters shows the general layout. An empty list with no text and a
        // filter on shows the filter layout. An empty list with text shows the search layout. A
        // non-empty list hides all three.
        progressBar.setVisibility(View.GONE);
        // Si la lista está vacía
        if (adapter.listPaises.isEmpty()) {
            // Si el usuario no ha introducido texto mostramos el vacío según los filtros
            if (textSearch.equals("")) {
                if (!filterVisited && !filterSaved) {
                    linearLayoutEmptyFilter.setVisibility(View.GONE);
                    linearLayoutEmptyGeneral.setVisibility(View.VISIBLE);
                } else {
                    linearLayoutEmptyFilter.setVisibility(View.VISIBLE);
                    linearLayoutEmptyGeneral.setVisibility(View.GONE);
                }
                linearLayoutEmptySearch.setVisibility(View.GONE);
            } else {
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

    // FUNCIÓN PARA ORDENAR LOS ELEMENTOS
    public void orderItems(Integer orderBy) {
        // Stores the new sort order and reloads from offset 0 so the first page uses it.
        selectedOrderBy = orderBy;
        getPaises(false, 0);
    }

    // Vaciar la lista y reiniciar la paginación
    private void resetItems() {
        // Clears the list in place, so the adapter holding the same instance also sees it empty.
        // Paging is re-enabled and the adapter leaves its last-load state.
        listPaises.clear();
        loadMore = true;
        if(adapter != null)
            adapter.lastLoadPagination(false);

    }

    private void changeFilterIcon() {
        // The icon shows the selected variant while at least one filter is on.
        if (filterSaved || filterVisited) { // Si el filtro está aplicado cambiamos la imagen a una ya seleccionada
            filterImage.setImageResource(R.drawable.ic_filter_selected);
        } else {
            filterImage.setImageResource(R.drawable.ic_filter);
        }
    }

    // Activar/desactivar acción de los botones de los filtros
    private void enableFilterButtons(Boolean enabled) {
        // Keeps filter changes from starting new loads while a request is pending.
        buttonFilterVisited.setEnabled(enabled);
        buttonFilterSaved.setEnabled(enabled);
    }

    /**
     * Read by the container's transition listener. Only the first transition runs with
     * parent-hierarchy animation off.
     */
    private boolean firstAnimation = true;

    // MOSTRAR Y OCULTAR LOS FILTROS
    private void showHideFilters() {
        // Si los filtros están ocultos
        if (linearLayoutFilter.getVisibility() == View.GONE) {
            // Reveals the panel: a 100 ms fade-in runs while layoutParent's height animates over
            // 200 ms. Example: a 300 px parent with a 120 px panel grows from 300 to 420 px.
            AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
            alphaAnimation.setDuration(100);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    linearLayoutFilter.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            // Starts from the currently measured height, so the result depends on the previous
            // animation having finished.
            ValueAnimator animator = ValueAnimator.ofInt(layoutParent.getMeasuredHeight(), layoutParent.getMeasuredHeight() + layoutFilterHeight);
            animator.setDuration(200);
            animator.setInterpolator(new DecelerateInterpolator());
            // Sets a fixed pixel height on each frame, so the parent keeps an explicit height
            // after the animation ends.
            animator.addUpdateListener(valueAnimator -> {
                int animatedValue = (int) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = layoutParent.getLayoutParams();
                layoutParams.height = animatedValue;
                layoutParent.setLayoutParams(layoutParams);
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);

                    linearLayoutFilter.startAnimation(alphaAnimation);
                    // The icon stays unclickable until the height animation ends, so a second tap
                    // cannot start another animation from a mid-way height.
                    filterImage.setClickable(false);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    filterImage.setClickable(true);
                }
            });
            animator.start();
        } else { // Si los filtros están mostrados
            // Hides the panel: it fades out over 100 ms and becomes GONE when the fade ends, while
            // the parent shrinks by the panel height over 200 ms.
            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
            alphaAnimation.setDuration(100);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    linearLayoutFilter.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });

            // Example: a parent of 420 px with a 120 px panel shrinks back to 300 px.
            ValueAnimator animator = ValueAnimator.ofInt(layoutParent.getMeasuredHeight(), layoutParent.getMeasuredHeight() - layoutFilterHeight);
            animator.setDuration(200);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(valueAnimator -> {
                int animatedValue = (int) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = layoutParent.getLayoutParams();
                layoutParams.height = animatedValue;
                layoutParent.setLayoutParams(layoutParams);
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);

                    linearLayoutFilter.startAnimation(alphaAnimation);
                    // Blocks taps on the icon for the duration of the height animation.
                    filterImage.setClickable(false);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    filterImage.setClickable(true);
                }
            });
            animator.start();
        }
    }

    /**
     * Passed to every adapter created here. Its result updates the filter flags.
     */
    private ActivityResultLauncher<Intent> activityResultListFilters;

    private void initActivityResultLauncher() {
        activityResultListFilters = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Only RESULT_OK is handled. Missing extras keep the current flag values. The
                    // buttons and icon are then synced and a fresh load runs.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            filterVisited = data.getBooleanExtra("filterVisited", filterVisited);
                            filterSaved = data.getBooleanExtra("filterSaved", filterSaved);
                        }
                        buttonFilterVisited.setSelected(filterVisited);
                        buttonFilterSaved.setSelected(filterSaved);

                        changeFilterIcon();
                        getPaises(false, 0);
                    }
                });
    }

    /**
     * Updated through setMenuVisibility. Impressions are logged only while this is true.
     */
    private boolean isFragmentVisible = true;

    @Override
    public void setMenuVisibility(boolean isVisible) {
        super.setMenuVisibility(isVisible);
        // The host calls this to mark whether this page is the one currently shown.
        isFragmentVisible = isVisible;
    }

    // Visible items para enviar a analytics
    private void setVisibleItemsCountriesAnalytics() {
        if (isFragmentVisible) {
            LinearLayoutManager mLinearLayoutManager = (LinearLayoutManager) recyclerViewCountries.getLayoutManager();

            // Stays 0 when the list has no layout manager yet.
            int firstVisiblePosition = 0;
            int lastVisiblePosition = 0;

            if (mLinearLayoutManager != null) {
                firstVisiblePosition = mLinearLayoutManager.findFirstCompletelyVisibleItemPosition();
                lastVisiblePosition = mLinearLayoutManager.findLastCompletelyVisibleItemPosition();
            }

            // A value of -1 means no row is fully visible, so nothing is logged.
            if (firstVisiblePosition > -1) {
                for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
                    // Footer progress rows are skipped. If no view holder is found, the result is
                    // null, which fails instanceof, so the position is treated as a country row.
                    if (!(recyclerViewCountries.findViewHolderForAdapterPosition(i) instanceof ListCountriesAdapter.ViewHolderItemProgress)) {
                        if (listPaises.size() > 0) {
                            // Each country object is logged once, because the flag is set here and
                            // never cleared. Rows rebuilt by a fresh load are new objects and are
                            // logged again. Example: if positions 3 to 6 become fully visible for
                            // the first time, four events are sent.
                            if (!listPaises.get(i).isVisible()) {
                                listPaises.get(i).setVisible(true);
                                Tools.logFirebaseEvent(ctx, new String[]{"impression_type"}, new String[]{"impression countries gallery"}, "impressions", listPaises.get(i).getId(), Constants.ANALYTICS_TYPE_COUNTRY);
                            }
                        }
                    }
                }
            }
        }
    }
}
