/*
 * Shows the user's places as a paged three-column grid filled from a remote API, with a debounced
 * text search, "visited" and "saved" filter toggles and a sort order. Every filter toggle, search
 * or order change calls getEdificios(false, 0), which starts a fresh load and replaces the list;
 * the scroll listener calls getEdificios(true, page) to append later pages. requestSeq is shared
 * by all loads so that late responses from an older fresh load are dropped, and loadMore stops
 * paging once the server runs out of items. Item selection lives in the parent GalleryFragment,
 * and this fragment resets it and shows a bottom bar with the selected count.
 */
package com.lanranex.Fragments.Gallery.Fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.material.appbar.AppBarLayout;
import com.lanranex.Activities.Gallery.Activities.AddPoisToRoute;
import com.lanranex.Activities.Gallery.Adapters.ListBuildingsAdapter;
import com.lanranex.Activities.Gallery.Models.ListBuilding;
import com.lanranex.Activities.Initial.Activities.MainActivity;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment must be built with the five-argument constructor before its view is created,
 * because the click handlers, requests and toasts use ctx, parentFragment and the result launcher
 * without null checks.
 */
public class GalleryPoisFragment extends Fragment {
    /**
     * Page size: passed to the endless scroll listener and compared against each page's length to
     * detect the last page, e.g. a page of 30 keeps paging on, a page of 12 ends it.
     */
    private final Integer LIMIT = 30;
    private Context ctx = null;
    private RecyclerView recyclerViewEdificios;
    private ListBuildingsAdapter recyclerViewAdapter;
    private GridLayoutManager gridLayoutManager;
    private LinearLayout progressBar;
    private LottieAnimationView progressLottie;
    private LinearLayout linearLayoutEmptyFilter, linearLayoutEmptySearch, linearLayoutEmptyGeneral, layoutParent;
    /**
     * Tracks whether the app bar is fully expanded, but only while the parent pager shows page 2;
     * on other pages it keeps its last value.
     */
    public boolean appBarIsExpanded = true;
    private GalleryFragment parentFragment;
    private SwipeRefreshLayout parentSwipeRefreshLayout;
    private ViewPager2 parentViewPager;
    /**
     * Opens AddPoisToRoute; whoever registered this launcher handles the returned result.
     */
    private ActivityResultLauncher<Intent> activityResultAddPoiRoute;

    // Filtros y orden
    private ImageView filterImage;
    private LinearLayout linearLayoutFilter;
    private Button buttonVisitados, buttonGuardados;
    /**
     * The two filter flags, the search text and the sort order are sent with every request, so
     * they must be set before getEdificios is called.
     */
    private Boolean filterVisited = false;
    private Boolean filterSaved = false;
    private String textSearch = "";
    /**
     * Starts at -1 and is sent unchanged until orderItems supplies another value.
     */
    private Integer selectedOrderBy = -1;
    /**
     * Height of the filter row, read once after the first layout pass; it stays 0 until that
     * posted read runs, so a filter toggle before then animates by zero pixels.
     */
    private Integer layoutFilterHeight = 0;

    /**
     * Turns false when a page comes back short or with code 101 while paging, and resetItems sets
     * it back to true for the next fresh load.
     */
    private Boolean loadMore = true;
    /**
     * Size of listBuildings after the last append, used to work out where the new rows start in
     * the adapter.
     */
    private int countList = 0;
    /**
     * Incremented for each fresh load only; a page request reuses the current value, e.g. fresh
     * load is seq 3, a scroll page also carries 3, a filter toggle makes it 4, so the late page
     * response for 3 is ignored.
     */
    private int requestSeq = 0;
    private EndlessRecyclerViewScrollListener scrollListener;

    //Listener Input search
    private final long delay = 800; // 800 ms after user stops typing
    private long last_text_edit = 0;
    /**
     * Created without a looper argument, so it posts to the looper of the thread that builds the
     * fragment.
     */
    private final Handler handler = new Handler();

    //listado Edificios
    public ArrayList<ListBuilding> listBuildings = new ArrayList<>();
    /**
     * Lets the first layout transition skip animating parent views; later transitions animate them
     * again.
     */
    private boolean firstAnimation = true;

    // Seleccionar puntos del listado
    private LinearLayout layoutSelectedPois;
    private TextView textViewNumSelectedPois;


    /**
     * Fragment re-creation by the framework uses this constructor, which leaves ctx, the parent
     * references and the launcher null.
     */
    public GalleryPoisFragment() {
        // Required empty public constructor
    }

    public GalleryPoisFragment(Context context, GalleryFragment fragment, SwipeRefreshLayout swipeRefreshLayout, ViewPager2 viewPager, ActivityResultLauncher<Intent> activityResultAddPoiRoute) {
        ctx = context;
        parentFragment = fragment;
        parentSwipeRefreshLayout = swipeRefreshLayout;
        parentViewPager = viewPager;
        this.activityResultAddPoiRoute = activityResultAddPoiRoute;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_gallery_pois, container, false);

        ((AppBarLayout)rootView.findViewById(R.id.appbar)).addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout, verticalOffset) -> {
            if (parentViewPager!= null && parentViewPager.getCurrentItem()==2) {
                appBarIsExpanded = verticalOffset == 0;
                parentSwipeRefreshLayout.setEnabled(verticalOffset == 0);
            }
        });

        linearLayoutEmptyGeneral = rootView.findViewById(R.id.linearLayoutEmptyGeneral);
        linearLayoutEmptyFilter = rootView.findViewById(R.id.linearLayoutEmptyFilter);
        linearLayoutEmptySearch = rootView.findViewById(R.id.linearLayoutEmptySearch);
        // Switches the main activity's bottom navigation to the map tab.
        rootView.findViewById(R.id.buttonGoMap).setOnClickListener(view -> MainActivity.getInstance().bottomNavigationView.setSelectedItemId(R.id.navigation_mapa));

        ((EditText) rootView.findViewById(R.id.listSearchEditText)).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke cancels any pending search, so only the last edit within the
                // delay window triggers a request.
                handler.removeCallbacks(input_finish_checker);
                textSearch = s.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A search is scheduled only for an empty field or at least 3 characters, e.g.
                // "ab" schedules nothing and the previous results stay, while "abc" or clearing
                // the field schedules a reload.
                if (s.length() == 0 || s.length() >= 3) {
                    last_text_edit = System.currentTimeMillis();
                    handler.postDelayed(input_finish_checker, delay);
                }
            }

        });

        layoutParent = rootView.findViewById(R.id.layoutParent);
        filterImage = rootView.findViewById(R.id.listFilterIcon);
        linearLayoutFilter = rootView.findViewById(R.id.linearLayoutFilter);
        buttonVisitados = rootView.findViewById(R.id.buttonFilterVisited);
        buttonGuardados = rootView.findViewById(R.id.buttonFilterSaved);

        // The filter flags outlive the view, so the buttons' selected state is restored from them
        // whenever the view is inflated again.
        if(filterVisited) {
            buttonVisitados.setSelected(true);
        }

        if(filterSaved) {
            buttonGuardados.setSelected(true);
        }

        changeFilterIcon();

        buttonVisitados.setOnClickListener(button -> {
            buttonVisitados.setSelected(!buttonVisitados.isSelected());

            // The field and the button state are flipped separately; they stay in step because
            // both start from the restored value above.
            filterVisited = !filterVisited;
            changeFilterIcon();

            // Volver a cargar la lista al cambiar de filtro
            parentFragment.resetSelectedItems();
            getEdificios(false, 0);

            if (filterVisited)
                Tools.logFirebaseEvent(ctx, new String[] {"type"}, new String[] {"filter identified pois gallery"}, "select_action");
        });

        buttonGuardados.setOnClickListener(button -> {
            buttonGuardados.setSelected(!buttonGuardados.isSelected());

            filterSaved = !filterSaved;
            changeFilterIcon();
            parentFragment.resetSelectedItems();
            getEdificios(false, 0);

            if (filterSaved)
                Tools.logFirebaseEvent(ctx, new String[] {"type"}, new String[] {"filter saved pois gallery"}, "select_action");
        });

        progressBar = rootView.findViewById(R.id.progressBar);
        progressLottie = rootView.findViewById(R.id.progressLottie);
        // Keeps the progress overlay drawn above the grid and empty-state views.
        progressBar.bringToFront();


        //Mostrar Edificios
        recyclerViewEdificios = rootView.findViewById(R.id.recyclerViewEdificios);
        int spacing = 5; // 5px
        // Adds 5 px around each cell; see SpacesItemDecoration for the first-row exception.
        SpacesItemDecoration spacesItemDecoration = new SpacesItemDecoration(spacing);
        recyclerViewEdificios.addItemDecoration(spacesItemDecoration);

        filterImage.setOnClickListener(view -> showHideFilters());

        // Posted so the height is read after the filter row has been measured; reading it directly
        // here would give 0.
        linearLayoutFilter.post(() -> layoutFilterHeight = linearLayoutFilter.getMeasuredHeight());

        LinearLayout linearLayoutContainer = rootView.findViewById(R.id.linearLayoutContainer);
        LayoutTransition transition = linearLayoutContainer.getLayoutTransition();

        transition.addTransitionListener(new LayoutTransition.TransitionListener() {
            @Override
            public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                // Only the very first transition runs with parent animation off, because the flag
                // is cleared as soon as it is seen.
                if(firstAnimation) {
                    transition.setAnimateParentHierarchy(false);
                    firstAnimation = false;
                }
            }

            @Override
            public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                // From then on every finished transition turns parent-hierarchy animation back on.
                if(!firstAnimation) {
                    transition.setAnimateParentHierarchy(true);
                }
            }
        });

        // Listener click button añadir seleccionados a ruta
        layoutSelectedPois = rootView.findViewById(R.id.layoutSelectedPois);
        textViewNumSelectedPois = rootView.findViewById(R.id.textViewNumSelectedPois);
        TextView textViewTotal = rootView.findViewById(R.id.textViewTotal);
        LinearLayout layoutAddPoisToRoute = rootView.findViewById(R.id.layoutAddPoisToRoute);

        textViewTotal.setText(String.valueOf(20));
        layoutAddPoisToRoute.setOnClickListener(view -> {
            // Passes the parent's current selection as the "items" extra.
            Intent intent = new Intent(ctx, AddPoisToRoute.class);
            intent.putExtra("items", parentFragment.listItemsSelected);
            activityResultAddPoiRoute.launch(intent);

            Tools.logFirebaseEvent(ctx, new String[] {"to"}, new String[] {"add pois to route"}, "open");
        });

        // Initial load with no paging offset, using whatever filters, search and order the fields
        // hold.
        getEdificios(false, 0);

        return rootView;
    }

    /**
     * Hides the selection bar at once, without the slide-out animation, and clears the adapter's
     * selection if a list has been built.
     */
    public void resetSelectedItems() {
        layoutSelectedPois.setVisibility(View.GONE);
        if(recyclerViewAdapter != null)
            recyclerViewAdapter.removeListEdificiosSelected();
    }

    /**
     * Called after each fresh load builds a new GridLayoutManager; the old listener is removed
     * first because it holds the old layout manager and page count, and keeping it would fire
     * extra or wrong page loads.
     */
    private void listenerScrollRecyclerView() {

        if (scrollListener != null)
            recyclerViewEdificios.removeOnScrollListener(scrollListener);
        scrollListener = new EndlessRecyclerViewScrollListener(gridLayoutManager, LIMIT) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // After the last page has been reached, scroll events still arrive but no request
                // is sent.
                if (loadMore) {
                    getEdificios(true, page);
                }
            }

            @Override
            public void setImpressionsItemsAnalytics() {
                super.setImpressionsItemsAnalytics();
                // Logs impressions for the items now fully on screen after each scroll.
                setVisibleItemsPoisAnalytics(false);
            }
        };

        recyclerViewEdificios.addOnScrollListener(scrollListener);
    }

    /**
     * Logs one impression per item the first time it is fully visible, marking it visible so later
     * passes skip it; e.g. positions 0-8 visible logs 9 events, a later pass over 3-11 logs only
     * 9-11.
     */
    public void setVisibleItemsPoisAnalytics(boolean isSearch) {

        // Runs only while the fragment is reported visible, unless the caller forces it for a
        // search.
        if (isFragmentVisible || isSearch) {
            int firstVisibleItem = 0,lastVisibleItem = 0;

            // With no layout manager yet both bounds stay 0, so only position 0 is checked.
            if (gridLayoutManager != null) {
                firstVisibleItem = gridLayoutManager.findFirstCompletelyVisibleItemPosition();
                lastVisibleItem = gridLayoutManager.findLastCompletelyVisibleItemPosition();
            }

            // The find methods return -1 when no item is fully visible, and then nothing is
            // logged.
            if(firstVisibleItem > -1) {
                for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
                    // The progress footer at the end of the list is a separate view holder type
                    // and is skipped.
                    if (!(recyclerViewEdificios.findViewHolderForAdapterPosition(i) instanceof ListBuildingsAdapter.ViewHolderItemProgress) && listBuildings.size() > 0) {
                        if (!listBuildings.get(i).isVisible()) {
                            listBuildings.get(i).setVisible(true);
                            Tools.logFirebaseEvent(ctx, new String[]{"impression_type"}, new String[]{"impression pois gallery"}, "impressions", listBuildings.get(i).getId(), Constants.ANALYTICS_TYPE_POI);
                        }
                    }
                }
            }
        }
    }

    /**
     * Grows or shrinks layoutParent by the filter row height over 200 ms while fading the row over
     * 100 ms; the icon is not clickable during the animation so a second tap cannot start from a
     * half-animated height.
     */
    private void showHideFilters() {

        if(linearLayoutFilter.getVisibility() == View.GONE) {

            // Mostrar filtros
            AlphaAnimation animation1 = new AlphaAnimation(0.0f, 1.0f);
            animation1.setDuration(100);
            animation1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The row is made visible as the fade-in starts so the fade is seen.
                    linearLayoutFilter.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            // Animates the explicit height from the current one, e.g. 400 px with a 120 px filter
            // row goes 400 to 520.
            ValueAnimator animator = ValueAnimator.ofInt(layoutParent.getMeasuredHeight(), layoutParent.getMeasuredHeight() + layoutFilterHeight);
            animator.setDuration(200);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(animation2 -> {
                int animatedValue = (int) animation2.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = layoutParent.getLayoutParams();
                layoutParams.height = animatedValue;
                layoutParent.setLayoutParams(layoutParams);
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    linearLayoutFilter.startAnimation(animation1);
                    filterImage.setClickable(false);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    filterImage.setClickable(true);
                }
            });
            animator.start();

        } else {

            // Ocultar filtros
            AlphaAnimation animation1 = new AlphaAnimation(1f, 0f);
            animation1.setDuration(100);
            animation1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // On hide the row is removed only after it has faded out.
                    linearLayoutFilter.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            // Reverse of the show case, e.g. 520 px back down to 400.
            ValueAnimator animator = ValueAnimator.ofInt(layoutParent.getMeasuredHeight(), layoutParent.getMeasuredHeight() - layoutFilterHeight);
            animator.setDuration(200);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(animation2 -> {
                int animatedValue = (int) animation2.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = layoutParent.getLayoutParams();
                layoutParams.height = animatedValue;
                layoutParent.setLayoutParams(layoutParams);
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    linearLayoutFilter.startAnimation(animation1);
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
     * Slides the selection bar up and writes the count when the animation starts, so the bar never
     * appears with a stale number.
     */
    private void showPoisSelected(Integer numItemsSelected) {

        YoYo.with(Techniques.SlideInUp)
                .duration(200)
                .withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        layoutSelectedPois.setVisibility(View.VISIBLE);
                        String value = String.valueOf(numItemsSelected);
                        textViewNumSelectedPois.setText(value);
                    }
                })
                .playOn(layoutSelectedPois);
    }

    /**
     * The bar is set to GONE only after sliding out, which is also what setNumSelected checks to
     * decide whether to animate it in again.
     */
    private void hidePoisSelected() {
        YoYo.with(Techniques.SlideOutDown)
                .duration(200)
                .withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        layoutSelectedPois.setVisibility(View.GONE);
                    }
                })
                .playOn(layoutSelectedPois);
    }

    /* Método que obtiene los monumentos desde el servicio de la Api */
    public void getEdificios(Boolean moreItems, Integer offset) {

        try {

            final JSONObject data = new JSONObject();
            data.put("visited", filterVisited);
            data.put("saved", filterSaved);
            data.put("text", URLEncoder.encode(textSearch, "UTF-8"));
            data.put("offset", offset);
            data.put("orderBy", selectedOrderBy);
            // Fresh loads take a new sequence number; pages keep the current one so they are tied
            // to the load they extend.
            final int seq = moreItems ? requestSeq : ++requestSeq;

            String url = "https://api.service.example/v19/places/getUserPois.php";

            VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST, url, data, response -> {
                // Drops responses from any load superseded by a newer fresh load.
                if (seq != requestSeq) return;
                // The response can arrive after the fragment is detached, when its views must not
                // be touched.
                if (isAdded()) {
                    try {
                        JSONObject jsonResponse = new JSONObject(new String(response.data));
                        int resultCode = jsonResponse.getInt("rc");

                        // Cleared before the result code is checked, so a fresh load empties the
                        // list on success, on 101 and on 500 alike.
                        if(!moreItems)
                            resetItems();

                        // 100 carries data, 101 means no items and 500 is a server error; any
                        // other code only runs the shared UI restore after the switch.
                        switch (resultCode) {
                            case 100:
                                ArrayList<ListBuilding> auxArray = new ArrayList<>();
                                JSONArray jsonArray = jsonResponse.getJSONArray("data");
                                for(int i = 0; i < jsonArray.length(); i++) {
                                    ListBuilding listBuilding;
                                    JSONObject aux = jsonArray.getJSONObject(i);
                                    String id = aux.getString("id");
                                    // Names come back URL-encoded, matching how the search text is
                                    // sent.
                                    String name = URLDecoder.decode(aux.getString("name"), "UTF-8");
                                    String photoUrl = aux.getString("image");
                                    String category = aux.getString("category");
                                    boolean visited = aux.getBoolean("visited");
                                    boolean saved = aux.getBoolean("saved");
                                    listBuilding = new ListBuilding(id, name, photoUrl, photoUrl, category,visited,saved,1,1);
                                    listBuildings.add(listBuilding);
                                    // Updated per row, so after the loop it holds the new list
                                    // size.
                                    countList = listBuildings.size();
                                }

                                if(moreItems) {// si es paginación

                                    // A short page, e.g. 18 of 30, marks the end and tells the
                                    // adapter to stop showing its loading footer.
                                    if(jsonArray.length() < LIMIT)  // Si llega al final del listado, eliminar paginación;
                                    {
                                        loadMore = false;
                                        recyclerViewAdapter.lastLoadPagination(true);
                                    }

                                    recyclerViewAdapter.setListBuildings(listBuildings);
                                    // Example: 30 existing rows plus 18 new gives countList 48, so
                                    // 18 rows are inserted starting at position 30.
                                    recyclerViewAdapter.notifyItemRangeInserted(countList - jsonArray.length(), jsonArray.length());
                                    showErrorMessages();

                                } else {

                                    // A fresh load replaces the adapter and layout manager, then
                                    // reattaches the scroll listener so paging restarts from the
                                    // first page.
                                    recyclerViewAdapter = new ListBuildingsAdapter(ctx, listBuildings);
                                    recyclerViewAdapter.setParentFragment(parentFragment);
                                    // set the adapter
                                    gridLayoutManager = new GridLayoutManager(ctx, 3);
                                    recyclerViewEdificios.setLayoutManager(gridLayoutManager);
                                    recyclerViewEdificios.setAdapter(recyclerViewAdapter);
                                    listenerScrollRecyclerView();
                                    loadEdificios();
                                }

                                progressBar.setVisibility(View.GONE);
                                break;
                            case 101: // Si no hay monumentos

                                // An empty page ends paging the same way a short page does.
                                if(moreItems) { // si es paginación,
                                    loadMore = false;
                                    recyclerViewAdapter.lastLoadPagination(true);
                                    recyclerViewAdapter.notifyDataSetChanged();
                                }
                                else {
                                    // An empty list replaces the old one, so the adapter is handed
                                    // a new instance before the empty-state views are chosen.
                                    listBuildings = new ArrayList<>();

                                    if(recyclerViewAdapter == null) {
                                        recyclerViewAdapter = new ListBuildingsAdapter(ctx, listBuildings);
                                    } else {
                                        recyclerViewAdapter.setListBuildings(listBuildings);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                    }

                                    loadEdificios();
                                }

                                break;
                            // Only a fresh load refreshes the grid, since its list was already
                            // cleared; a failed page leaves existing rows as they are.
                            case 500: // Si hay algún error, mostrar mensaje error
                                if (!moreItems && recyclerViewAdapter != null)
                                    recyclerViewAdapter.notifyDataSetChanged();
                                progressBar.setVisibility(View.GONE);
                                Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                break;
                        }

                        // Long clicks were disabled when a search started and are enabled again
                        // once any response is handled.
                        if (recyclerViewAdapter != null)
                            recyclerViewAdapter.isItemLongClickable(true);
                        recyclerViewEdificios.setVisibility(View.VISIBLE);
                        enableFilterButtons(true);

                    } catch (JSONException | UnsupportedEncodingException e) {
                        e.printStackTrace();
                        if (recyclerViewAdapter != null)
                            recyclerViewAdapter.notifyDataSetChanged();
                        progressBar.setVisibility(View.GONE);
                        recyclerViewEdificios.setVisibility(View.VISIBLE);
                        enableFilterButtons(true);
                    }
                }
            }, error -> {
                Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                // The toast is shown either way, but views are restored only while the fragment is
                // attached.
                if (isAdded()) {
                    progressBar.setVisibility(View.GONE);
                    recyclerViewEdificios.setVisibility(View.VISIBLE);
                    enableFilterButtons(true);
                }
            })
            {

            };

            // A fresh load hides the grid and all empty-state views behind the progress animation;
            // a page load keeps the grid visible.
            if(!moreItems) {
                recyclerViewEdificios.setVisibility(View.GONE);
                linearLayoutEmptyGeneral.setVisibility(View.GONE);
                linearLayoutEmptySearch.setVisibility(View.GONE);
                linearLayoutEmptyFilter.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                progressLottie.playAnimation();
            }

            // The filter buttons stay disabled while a request is in flight, so toggling cannot
            // start overlapping loads. They are enabled again once a response has been handled or
            // the request has failed.
            enableFilterButtons(false);
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(request);
        } catch (JSONException | UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
    }

    /* Método que carga los monumentos */
    public void loadEdificios(){
        showErrorMessages();
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Stores the new order and reloads from offset 0, so the list restarts instead of mixing two
     * orders.
     */
    public void orderItems(Integer order) {
        selectedOrderBy = order;
        getEdificios(false, 0);
    }

    /**
     * Re-enables paging for the coming fresh load and clears the adapter's end-of-list flag so its
     * loading footer can show again.
     */
    private void resetItems() {
        listBuildings.clear();
        loadMore = true;

        if(recyclerViewAdapter != null) {
            recyclerViewAdapter.lastLoadPagination(false);
        }
    }

    /**
     * Reads the adapter's list, so the adapter must exist; when it is empty a search text shows
     * the search view, else an active filter shows the filter view, else the general view.
     */
    private void showErrorMessages() {

        if(recyclerViewAdapter.listBuildings.isEmpty()) {

            if (textSearch.equals("")) {

                if (filterVisited || filterSaved) {
                    linearLayoutEmptyFilter.setVisibility(View.VISIBLE);
                    linearLayoutEmptyGeneral.setVisibility(View.GONE);
                } else {
                    linearLayoutEmptyFilter.setVisibility(View.GONE);
                    linearLayoutEmptyGeneral.setVisibility(View.VISIBLE);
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

    /**
     * Both filter buttons are switched together so neither can start a load while one is running.
     */
    private void enableFilterButtons(Boolean enabled) {
        buttonVisitados.setEnabled(enabled);
        buttonGuardados.setEnabled(enabled);
    }

    /**
     * Shows the highlighted icon while either filter is on.
     */
    private void changeFilterIcon() {
        if(filterSaved || filterVisited) {
            filterImage.setImageResource(R.drawable.ic_filter_selected);
        } else {
            filterImage.setImageResource(R.drawable.ic_filter);
        }
    }

    /**
     * A positive count animates the bar in only if it is hidden and otherwise just updates the
     * number; 0 or less slides it out.
     */
    public void setNumSelected(Integer numSelected) {
        if (numSelected > 0) {
            if(layoutSelectedPois.getVisibility() == View.GONE) {
                showPoisSelected(numSelected);
            } else {
                textViewNumSelectedPois.setText(String.valueOf(numSelected));
            }
        } else {
            hidePoisSelected();
        }
    }

    /**
     * Runs the delay after the last qualifying edit; with an 800 ms delay it passes once 300 ms
     * have gone since that edit, e.g. an edit at 1000 checked at 1800 passes 1800 > 1300.
     */
    private final Runnable input_finish_checker = new Runnable() {
        public void run() {
            if (System.currentTimeMillis() > (last_text_edit + delay - 500)) {
                // Long clicks are blocked while the search reload runs, until a response
                // re-enables them.
                if (recyclerViewAdapter != null)
                    recyclerViewAdapter.isItemLongClickable(false);
                parentFragment.resetSelectedItems();
                getEdificios(false, 0);
                // The search text is trimmed for logging only; the request uses the untrimmed
                // text.
                Tools.logFirebaseEvent(ctx, new String[] {"type", "search"}, new String[] {"search gallery punto", textSearch.trim()}, "select_action");
            }
        }
    };

    /**
     * Mirrors the last value passed to setMenuVisibility and gates impression logging.
     */
    private boolean isFragmentVisible = false;

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        isFragmentVisible = visible;
    }

    /**
     * Leaves 5 px around each cell, but positions 0, 1 and 2, the first row of the three-column
     * grid, get no top space so the grid starts flush.
     */
    public static class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private final int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            outRect.right = space;
            outRect.left = space;
            outRect.bottom = space;
            outRect.top = space;

            // No aplicar el espacio superior a la primera fila
            if (parent.getChildLayoutPosition(view) == 0 || parent.getChildLayoutPosition(view) == 1 || parent.getChildLayoutPosition(view) == 2) {
                outRect.top = 0;
            }
        }
    }
}
