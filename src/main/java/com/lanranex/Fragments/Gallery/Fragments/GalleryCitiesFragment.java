/*
 * Shows a paged, searchable list of the user's cities inside a gallery tab, loaded by POSTing
 * filter state to a remote endpoint through a shared Volley request queue. Each search, filter
 * toggle, sort change or filter-screen result calls getCities with loadMore false and offset 0,
 * which hides the list, shows a progress animation and bumps a sequence counter; scrolling calls
 * it with loadMore true to append further pages of LIMIT items. The response handler drops replies
 * to superseded requests, fills the shared listCiudades list, then rebuilds or updates the
 * adapter, and loadCities picks which empty-state view to show. Search text, filter flags and sort
 * order live in fields and go out with every request, and each city's impression is logged at most
 * once.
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
import com.lanranex.Activities.Gallery.Adapters.ListCitiesAdapter;
import com.lanranex.Activities.Initial.Activities.MainActivity;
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

/**
 * Must be attached by a parent that passes the context, swipe-refresh layout and view pager
 * through the three-argument constructor, since ctx is used for toasts, analytics and the request
 * queue.
 */
public class GalleryCitiesFragment extends Fragment {

    private Context ctx;
    /**
     * Page size: passed to the scroll listener and compared with each appended page's length to
     * detect the last page.
     */
    private static final int LIMIT = 20;
    private SwipeRefreshLayout parentSwipeRefreshLayout;
    private ViewPager2 parentViewPager;
    /**
     * True only while the app bar is fully expanded; it also decides whether the parent's
     * swipe-to-refresh is enabled.
     */
    public boolean appBarIsExpanded = true;

    private LinearLayoutManager linearLayoutManager;
    private ListCitiesAdapter adapter;
    private RecyclerView recyclerViewCities;
    private LinearLayout progressBar,
            linearLayoutEmptyGeneral,
            linearLayoutEmptyFilter,
            linearLayoutEmptySearch;
    private LottieAnimationView progressLottie;
    /**
     * Field that gates pagination; getCities has a parameter with the same name, so inside its
     * callbacks the field is reached as this.loadMore.
     */
    private Boolean loadMore = true;
    private int countList = 0;
    /**
     * Incremented for every fresh load and reused by load-more requests, so a reply can tell
     * whether it still belongs to the current query.
     */
    private int requestSeq = 0;
    private String textSearch = "";
    /**
     * Stays null until orderItems sets it, and is sent as the orderBy parameter on every request.
     */
    private Integer selectedOrderBy;
    private Boolean filterVisited = false,
            filterSaved = false;

    private LinearLayout layoutParent,
            linearLayoutFilter;
    private Button buttonFilterVisited,
            buttonFilterSaved;
    private ImageView filterImage;
    /**
     * Zero until the filter row has been laid out and measured; showHideFilters grows or shrinks
     * the parent by this amount.
     */
    private Integer layoutFilterHeight = 0;
    private ActivityResultLauncher<Intent> activityResultListFilters;


    /**
     * Debounce window for the search box; the text watcher schedules input_finish_checker this
     * long after a qualifying edit.
     */
    private final long delay = 800; // 0.8 seconds after user stops typing
    private long last_text_edit = 0;
    private final Handler handler = new Handler();

    /**
     * Shared with the adapter: fresh loads clear it in place and load-more pages append to it, so
     * the adapter and the impression logger index the same list.
     */
    private ArrayList<ListCity> listCiudades = new ArrayList<>();
    private boolean firstAnimation = true;
    /**
     * Updated in setMenuVisibility; impressions are only logged while this is true unless a caller
     * forces it.
     */
    private boolean isFragmentVisible = false;

    /**
     * Leaves ctx and the parent views null, so the appbar listener's null check on parentViewPager
     * is what keeps it from failing there.
     */
    public GalleryCitiesFragment() {

    }
    public GalleryCitiesFragment(Context ctx,
                                 SwipeRefreshLayout parentSwipeRefreshLayout,
                                 ViewPager2 parentViewPager) {
        this.ctx = ctx;
        this.parentSwipeRefreshLayout = parentSwipeRefreshLayout;
        this.parentViewPager = parentViewPager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_gallery_cities, container, false);
        // The result launcher must be registered here, during view creation, because the adapter
        // built in getCities receives it and registration is not allowed once the fragment is
        // started.
        initActivityResultLauncher();

        AppBarLayout appBarLayout = v.findViewById(R.id.appbar);
        // An offset of 0 means the app bar is fully expanded; any scroll into it disables the
        // parent's pull-to-refresh so the two gestures do not compete.
        appBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout1, i) -> {
            if(parentViewPager != null) {
                // we only change if it's gallery parent tab
                if (parentViewPager.getCurrentItem() == 1) {
                    appBarIsExpanded = i == 0;
                    parentSwipeRefreshLayout.setEnabled(appBarIsExpanded);
                }
            }
        });

        progressBar = v.findViewById(R.id.progressBar);
        progressLottie = v.findViewById(R.id.progressLottie);
        // Keeps the loading overlay drawn above the list, which is also hidden while a fresh load
        // is running.
        progressBar.bringToFront();
        linearLayoutEmptyGeneral = v.findViewById(R.id.linearLayoutEmptyGeneral);
        linearLayoutEmptyFilter = v.findViewById(R.id.linearLayoutEmptyFilter);
        linearLayoutEmptySearch = v.findViewById(R.id.linearLayoutEmptySearch);

        LinearLayout goMapButton = v.findViewById(R.id.buttonGoMap);
        // Switches the main bottom navigation to the map tab through the activity's static
        // instance.
        goMapButton.setOnClickListener(view -> MainActivity.getInstance().bottomNavigationView.setSelectedItemId(R.id.navigation_mapa));
        recyclerViewCities = v.findViewById(R.id.recyclerViewCities);
        EditText editTextSearchCities = v.findViewById(R.id.editTextSearchCities);
        // Together with input_finish_checker this debounces searching: every keystroke cancels the
        // pending run and records the text, and only a length of 0 or at least 3 schedules a new
        // run.
        editTextSearchCities.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Cancels any search still waiting, so only the last edit within the 800 ms window
                // triggers a request.
                handler.removeCallbacks(input_finish_checker);
                textSearch = s.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // only search when text is empty or has at least 3 characters
                if (s.length() == 0 || s.length() >= 3) {
                    last_text_edit = System.currentTimeMillis();
                    handler.postDelayed(input_finish_checker, delay);
                }
            }
        });

        // FILTERS
        layoutParent = v.findViewById(R.id.layoutParent);
        filterImage = v.findViewById(R.id.listFilterIcon);
        linearLayoutFilter = v.findViewById(R.id.linearLayoutFilter);
        buttonFilterVisited = v.findViewById(R.id.buttonFilterVisited);
        buttonFilterSaved = v.findViewById(R.id.buttonFilterSaved);
        // Each filter button flips its selected state and flag together, updates the filter icon
        // and restarts the list from offset 0, logging an analytics event only when the filter is
        // switched on.
        buttonFilterVisited.setOnClickListener(view -> {
            buttonFilterVisited.setSelected(!buttonFilterVisited.isSelected());
            filterVisited = !filterVisited;
            changeFilterIcon();
            getCities(false, 0);
            if(filterVisited) Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"filter identified cities gallery"}, "select_action");
        });
        buttonFilterSaved.setOnClickListener(view -> {
            buttonFilterSaved.setSelected(!buttonFilterSaved.isSelected());
            filterSaved = !filterSaved;
            changeFilterIcon();
            getCities(false, 0);
            if(filterSaved) Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"filter saved cities gallery"}, "select_action");
        });
        filterImage.setOnClickListener(view -> showHideFilters());

        // Posted so the height is read after the first layout pass; before that the measured
        // height would be 0.
        linearLayoutFilter.post(() -> layoutFilterHeight = linearLayoutFilter.getMeasuredHeight());
        LinearLayout linearLayoutContainer = v.findViewById(R.id.linearLayoutContainer);
        LayoutTransition transition = linearLayoutContainer.getLayoutTransition();
        // The first layout transition turns off animation of the parent hierarchy and clears
        // firstAnimation, so later transitions inside the container keep the parent from animating
        // as well.
        transition.addTransitionListener(new LayoutTransition.TransitionListener() {
            @Override
            public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                if(firstAnimation) {
                    // for hiding or showing parent view
                    transition.setAnimateParentHierarchy(false);
                    firstAnimation = false;
                }
            }

            @Override
            public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                if(firstAnimation) transition.setAnimateParentHierarchy(true);
            }
        });
        // Starts the first fresh load with the default filters, empty search text and null
        // ordering.
        getCities(false, 0);
        return v;
    }

    /**
     * Replaces any previous scroll listener with one bound to the current layout manager, so it
     * must run again each time a fresh load creates a new layout manager.
     */
    private void listenerScrollRecyclerView() {
        EndlessRecyclerViewScrollListener scrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager, LIMIT) {

            @Override
            public void onLoadMore(int offset, int totalItemsCount, RecyclerView view) {
                // Ignored once the field says the last page has arrived, which stops requests past
                // the end of the list.
                if(loadMore) getCities(true, offset);
            }

            @Override
            public void setImpressionsItemsAnalytics() {
                super.setImpressionsItemsAnalytics();
                // Piggybacks impression logging on the scroll listener, without forcing, so
                // nothing is logged while the fragment is not visible.
                setVisibleItemsCitiesAnalytics(false);
            }
        };
        recyclerViewCities.clearOnScrollListeners();
        recyclerViewCities.addOnScrollListener(scrollListener);
    }

    /**
     * Logs one impression per city the first time it is completely visible: positions between the
     * first and last fully visible rows are scanned, the progress row is skipped, and each city's
     * visible flag keeps it from being logged twice.
     */
    public void setVisibleItemsCitiesAnalytics(boolean forceSetVisible) {
        if(isFragmentVisible || forceSetVisible) {
            LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerViewCities.getLayoutManager());
            // If the recycler has no layout manager both bounds stay 0, so at most position 0 is
            // checked.
            int firstVisiblePosition = 0;
            int lastVisiblePosition = 0;
            if (layoutManager != null) {
                firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition();
            }

            // The layout manager returns -1 when no row is completely visible, in which case
            // nothing is logged.
            if (firstVisiblePosition > -1) {
                for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
                    // checking if current viewHolder is not ViewHolderItemProgress
                    if (!(recyclerViewCities.findViewHolderForAdapterPosition(i) instanceof ListCitiesAdapter.ViewHolderItemProgress)) {
                        if (listCiudades.size() > 0 && !listCiudades.get(i).isVisible()) {
                            listCiudades.get(i).setVisible(true);
                            Tools.logFirebaseEvent(ctx, new String[]{"impression_type"}, new String[]{"impression cities gallery"}, "impressions", listCiudades.get(i).getId(), Constants.ANALYTICS_TYPE_CITY);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the request from the current search and filter fields; loadMore false means a fresh
     * query from the given offset that replaces the list, true means another page appended after
     * the existing items.
     */
    public void getCities(Boolean loadMore, Integer offset) {
        try {
           JSONObject parameters = new JSONObject();
           // The search text is URL-encoded as UTF-8 before sending, and the response's city names
           // are URL-decoded to match.
           parameters.put("text", URLEncoder.encode(textSearch, "UTF-8"));
           parameters.put("visited", filterVisited);
           parameters.put("saved", filterSaved);
           parameters.put("offset", offset);
           parameters.put("orderBy", selectedOrderBy);
           // Example: with requestSeq at 3, a new search makes this 4; a reply still arriving for
           // request 3 then fails the check in the response handler and is dropped, while
           // load-more requests reuse 4 and are kept.
           final int seq = loadMore ? requestSeq : ++requestSeq;

           VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(
                   Request.Method.POST,
                   "https://api.gallery-service.example/v19/places/getUserCities.php",
                   parameters,
                   response -> {
                       // Stale replies return before touching any state, leaving the newer request
                       // to re-enable the filter buttons and hide the progress view.
                       if (seq != requestSeq) return;
                       try {
                           JSONObject result = new JSONObject(new String(response.data));
                           int rc = result.getInt("rc");
                           // The list is cleared only now, when the reply arrives, so the old
                           // items remain in the shared list while the request is pending.
                           if (!loadMore) resetItems();
                           // 100 carries a data array of cities, 101 is handled as no results (or
                           // no further page), 500 shows the server error toast; any other code
                           // only re-enables the filter buttons.
                           switch (rc) {
                               case 100:
                                   JSONArray data = result.getJSONArray("data");
                                   for (int i = 0; i < data.length(); i++) {
                                       JSONObject cities = data.getJSONObject(i);
                                       String id = cities.getString("id_city");
                                       String name = URLDecoder.decode(cities.getString("name_city"), "UTF-8");
                                       String image = cities.getString("image_city");
                                       String idCountry = cities.getString("id_country");
                                       String poisVisited = cities.getString("pois_visited");
                                       String poisTotal = cities.getString("total_pois");
                                       ListCity city = new ListCity(id, name, image, idCountry, poisVisited, poisTotal);
                                       listCiudades.add(city);
                                       countList = listCiudades.size();
                                   }

                                   if (loadMore) {
                                       // A short page marks the end. Example: 20 items already
                                       // shown and 15 arrive, so size becomes 35, pagination stops
                                       // because 15 is less than 20, and the insert below starts
                                       // at 35 minus 15, position 20, for 15 rows.
                                       if (data.length() < LIMIT) {
                                           this.loadMore = false;
                                           adapter.lastLoadPagination(true);
                                       }
                                       adapter.setListCiudades(listCiudades);
                                       adapter.notifyItemRangeInserted(listCiudades.size() - data.length(), data.length());
                                   } else {
                                       // A fresh load builds a new adapter and layout manager with
                                       // the current filter flags, rebinds the scroll listener to
                                       // that manager, then lets loadCities hide the empty-state
                                       // views.
                                       adapter = new ListCitiesAdapter(ctx, listCiudades, filterVisited, filterSaved, activityResultListFilters);
                                       linearLayoutManager = new LinearLayoutManager(requireActivity().getBaseContext());
                                       recyclerViewCities.setLayoutManager(linearLayoutManager);
                                       recyclerViewCities.setAdapter(adapter);
                                       listenerScrollRecyclerView();
                                       loadCities();
                                   }

                                   progressBar.setVisibility(View.GONE);
                                   recyclerViewCities.setVisibility(View.VISIBLE);
                                   break;
                               case 101:
                                   recyclerViewCities.setVisibility(View.VISIBLE);
                                   // On a fresh load with no cities the adapter gets an empty
                                   // list, and loadCities then chooses the general, filter or
                                   // search empty view.
                                   if (!loadMore) {
                                    listCiudades = new ArrayList<>();
                                       if (adapter == null) {
                                           adapter = new ListCitiesAdapter(ctx, listCiudades, filterVisited, filterSaved, activityResultListFilters);
                                       } else {
                                           adapter.setListCiudades(listCiudades);
                                           adapter.notifyDataSetChanged();
                                       }
                                       loadCities();
                                   } else {
                                       this.loadMore = false;
                                       adapter.lastLoadPagination(true);
                                       adapter.notifyDataSetChanged();
                                   }
                                   break;
                               case 500:
                                   Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                   progressBar.setVisibility(View.GONE);
                                   recyclerViewCities.setVisibility(View.VISIBLE);
                                   break;
                           }
                           // Re-enables the filter buttons that were disabled when this request
                           // was sent, for every handled result code.
                           enableFilterButtons(true);
                       } catch (JSONException | UnsupportedEncodingException e) {
                           e.printStackTrace();
                       }
                   },
                   error -> {
                       Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                       enableFilterButtons(true);
                       progressBar.setVisibility(View.GONE);
                       recyclerViewCities.setVisibility(View.VISIBLE);
                   }){};
           // Only fresh loads hide the list and every empty view behind the progress animation;
           // load-more requests leave the visible list in place.
           if(!loadMore) {
               recyclerViewCities.setVisibility(View.GONE);
               linearLayoutEmptyGeneral.setVisibility(View.GONE);
               linearLayoutEmptySearch.setVisibility(View.GONE);
               linearLayoutEmptyFilter.setVisibility(View.GONE);
               progressBar.setVisibility(View.VISIBLE);
               progressLottie.playAnimation();
           }
           // Filter buttons stay disabled while a request is in flight, so a filter cannot be
           // toggled again until the reply or error arrives.
           enableFilterButtons(false);
           ApiRequestQueue.getInstance(ctx).addToRequestQueue(multipartRequest);
       } catch (JSONException | UnsupportedEncodingException e) {
           e.printStackTrace();
       }
    }

    /**
     * Picks the empty-state view from the adapter's list: with no items, search text shows the
     * search view, otherwise any active filter shows the filter view and none shows the general
     * view; a non-empty list hides all three.
     */
    public void loadCities() {
        progressBar.setVisibility(View.GONE);
        if(adapter.listCiudades.isEmpty()) {
            if(textSearch.equals("")) {
                if(!filterVisited && !filterSaved) {
                    linearLayoutEmptyFilter.setVisibility(View.GONE);
                    linearLayoutEmptyGeneral.setVisibility(View.VISIBLE);
                } else {
                    linearLayoutEmptyFilter.setVisibility(View.VISIBLE);
                    linearLayoutEmptyGeneral.setVisibility(View.GONE);
                }
                linearLayoutEmptySearch.setVisibility(View.GONE);
            }
            else {
                linearLayoutEmptyFilter.setVisibility(View.GONE);
                linearLayoutEmptyGeneral.setVisibility(View.GONE);
                linearLayoutEmptySearch.setVisibility(View.VISIBLE);
            }
        }  else {
            linearLayoutEmptyFilter.setVisibility(View.GONE);
            linearLayoutEmptyGeneral.setVisibility(View.GONE);
            linearLayoutEmptySearch.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the sort key, which is sent with every following request, and restarts the list from
     * offset 0.
     */
    public void orderItems(Integer orderBy) {
        selectedOrderBy = orderBy;
        getCities(false, 0);
    }

    /**
     * Clears the shared list in place rather than replacing it, so the adapter that holds the same
     * list sees it empty, and reopens pagination for the new query.
     */
    private void resetItems() {
        listCiudades.clear();
        this.loadMore = true;
        if (adapter != null) adapter.lastLoadPagination(false);
    }

    /**
     * Fires when the current time is more than delay minus 500 ms past the last qualifying edit.
     * Example: edit at 1000 ms, run at about 1800 ms, which is past 1300, so a fresh load starts
     * and the trimmed search text is logged.
     */
    private final Runnable input_finish_checker = () -> {
        if (System.currentTimeMillis() > (last_text_edit + delay - 500)) {
            getCities(false, 0);
            Tools.logFirebaseEvent(ctx, new String[]{"type", "search"}, new String[]{"search gallery ciudad", textSearch.trim()}, "select_action");
        }
    };

    /**
     * The filter icon shows the selected drawable whenever at least one filter flag is on,
     * whichever way it was set.
     */
    private void changeFilterIcon() {
        boolean filtersAreSelected = filterSaved || filterVisited;
        if(filtersAreSelected) filterImage.setImageResource(R.drawable.ic_filter_selected);
        else filterImage.setImageResource(R.drawable.ic_filter);
    }

    /**
     * Both filter buttons are toggled together; getCities disables them before sending and its
     * response and error paths enable them again.
     */
    private void enableFilterButtons(Boolean enabled) {
        buttonFilterVisited.setEnabled(enabled);
        buttonFilterSaved.setEnabled(enabled);
    }

    /**
     * Toggles the filter row by animating the parent's height by the measured filter height over
     * 200 ms while the row fades over 100 ms. Example: a parent of 300 px and a 120 px filter row
     * animate from 300 to 420 on show and back to 300 on hide.
     */
    private void showHideFilters() {
        Animation alphaAnim;
        ValueAnimator anim;
        if(linearLayoutFilter.getVisibility() == View.GONE) {
            alphaAnim = new AlphaAnimation(0.0f, 1.f);
            alphaAnim.setDuration(100);
            alphaAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The row becomes visible when the fade starts so the fade-in is drawn while
                    // the parent grows.
                    linearLayoutFilter.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            anim = ValueAnimator.ofInt(layoutParent.getMeasuredHeight(), layoutParent.getMeasuredHeight() + layoutFilterHeight);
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
                    linearLayoutFilter.startAnimation(alphaAnim);
                    // The icon is unclickable while the height animation runs, so a second tap
                    // cannot start another animation from a height measured mid-way.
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
            // Hiding filters: fade out and shrink height
            alphaAnim = new AlphaAnimation(1.0f, 0.f);
            alphaAnim.setDuration(100);
            alphaAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // On hiding, the row is set to GONE only after the fade-out ends, so it stays
                    // drawn while it fades.
                    linearLayoutFilter.setVisibility(LinearLayout.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            anim = ValueAnimator.ofInt(layoutParent.getMeasuredHeight(), layoutParent.getMeasuredHeight() - layoutFilterHeight);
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
                    linearLayoutFilter.startAnimation(alphaAnim);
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
     * Handles the filter screen opened from the adapter: on RESULT_OK each flag takes the returned
     * extra, falling back to its current value, then the buttons and icon are synced and the list
     * restarts from offset 0.
     */
    private void initActivityResultLauncher() {
        activityResultListFilters = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        // Handle the Intent
                        if(data != null) {
                            filterVisited = data.getBooleanExtra("filterVisited", filterVisited);
                            filterSaved = data.getBooleanExtra("filterSaved", filterSaved);
                        }
                        // Runs even when no data is returned, so the buttons always match the
                        // flags after an OK result.
                        buttonFilterVisited.setSelected(filterVisited);
                        buttonFilterSaved.setSelected(filterSaved);
                        changeFilterIcon();
                        getCities(false, 0);
                    }
                });
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        isFragmentVisible = menuVisible;
    }
}
