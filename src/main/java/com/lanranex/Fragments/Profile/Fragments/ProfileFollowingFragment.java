/*
 * Lists the accounts that the profile with id idUserOther follows, with search and paging, from
 * the following endpoint. onCreateView binds the views and runs a first fresh load. Text edits
 * trigger a debounced fresh load after 500 ms of quiet, and the keyboard search key triggers one
 * at once; a fresh load replaces listUsers and builds a new adapter, while scrolling near the end
 * appends pages until one comes back short. requestSeq ties each reply to the fresh load that was
 * current when it was sent, so only the newest search reaches the screen.
 */
package com.lanranex.Fragments.Profile.Fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanranex.Constants.Tools;
import com.lanranex.CustomListeners.EndlessRecyclerViewScrollListener;
import com.lanranex.CustomViews.ClearableEditText;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.Fragments.Profile.Adapters.FollowersAdapter;
import com.lanranex.Fragments.Profile.Models.User;
import com.lanranex.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method here that touches a view relies on onCreateView having found the views first.
 */
public class ProfileFollowingFragment extends Fragment {

    private TextView noMatchSeguidos;
    private LinearLayout layoutEmptySeguidos;
    private LinearLayout progressBar;

    private FollowersAdapter adapter;
    private RecyclerView recyclerViewSeguidos;
    private LinearLayoutManager linearLayoutManager;
    private Context ctx;
    /**
     * Rows per page; a page returning fewer than this is treated as the end, and the scroll
     * listener gets the same value.
     */
    private static final int LIMIT = 20;
    private int countList = 0;
    private String textSearchUser = "";
    /**
     * Gates onLoadMore; it goes false after a short or empty page and back to true in resetItems.
     */
    private Boolean loadMore = true;
    /**
     * A fresh load increments it and a page reuses it, and a reply is applied only when its stamp
     * still matches. Example: searches for m and mo carry 1 and 2; a reply for 1 that arrives
     * after 2 was sent is discarded.
     */
    private int requestSeq = 0;

    // Add a Search Delay
    private final long delay = 500L; // 0.5 seconds after user stops typing
    /**
     * Time of the newest edit, set in afterTextChanged and compared in input_finish_checker.
     */
    private long last_text_edit = 0L;
    /**
     * Runs the debounced search on the looper of the thread that constructed the fragment.
     */
    private final Handler handler = new Handler();
    /**
     * Shared row list: cleared on a fresh load and extended by each page, so its size after a page
     * gives the start of the inserted range.
     */
    private ArrayList<User> listUsers = new ArrayList<>();
    private String idUserMe, idUserOther;
    private Integer typeInit;
    private ActivityResultLauncher<Intent> activityResultUnfollowUser;
    private ActivityResultLauncher<Intent> activityResultFollowUserProfile;

    public ProfileFollowingFragment() {
    }

    /**
     * Stores the ids, type and two launchers that each new adapter receives; idUserOther is sent
     * in every request body.
     */
    public ProfileFollowingFragment(String idUserMe,
                                    String idUserOther,
                                    Integer typeInit,
                                    ActivityResultLauncher<Intent> activityResultUnfollowUser,
                                    ActivityResultLauncher<Intent> activityResultFollowUserProfile) {
        this.idUserMe = idUserMe;
        this.idUserOther = idUserOther;
        this.typeInit = typeInit;
        this.activityResultUnfollowUser = activityResultUnfollowUser;
        this.activityResultFollowUserProfile = activityResultFollowUserProfile;
    }

    @SuppressLint("StringFormatInvalid")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_following, container, false);

        // The application context is kept for toasts, analytics and the request queue; the adapter
        // also gets the activity.
        ctx = requireActivity().getApplication();

        recyclerViewSeguidos = view.findViewById(R.id.recyclerViewSeguidos);
        ClearableEditText searcher = view.findViewById(R.id.perfilSearchEditText);
        noMatchSeguidos = view.findViewById(R.id.noMatchSeguidos);
        layoutEmptySeguidos = view.findViewById(R.id.layoutEmptySeguidos);
        progressBar = view.findViewById(R.id.progressBar);
        LottieAnimationView animated = view.findViewById(R.id.progressLottie);
        animated.playAnimation();
        // Starts with a fresh load: empty search text, offset 0.
        getServerFollowingUsers(false,0);

        searcher.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Removing the pending runnable restarts the debounce on every change.
                handler.removeCallbacks(input_finish_checker);
                textSearchUser = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() >= 0) {
                    // The list hides and the progress view appears until the debounced reply
                    // arrives.
                    recyclerViewSeguidos.setVisibility(View.GONE);
                    setGravityAndMarginProgress();
                    progressBar.setVisibility(View.VISIBLE);
                    last_text_edit = System.currentTimeMillis();
                    // The runnable fires delay ms after the final edit. Example: edits at 0 and
                    // 200 ms leave one runnable, firing at about 700 ms.
                    handler.postDelayed(input_finish_checker, delay);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
        });

        // Enter listener
        searcher.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            // Other editor actions return false and keep their default behaviour.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // The search key loads immediately with the current text instead of waiting for
                // the debounce.
                getServerFollowingUsers(false, 0);
                Tools.hideKeyboardFrom(ctx, requireView());
                handled = true;
            }
            return handled;
        });

        return view;
    }

    /**
     * Passes the check to the adapter's followers method and returns its result; the adapter must
     * already exist, which needs a reply with code 100 or 101.
     */
    public boolean checkListUserFollowing(String idPerfilAction, boolean b) {
        return adapter.checkListUserFollowers(idPerfilAction, b);
    }

    /**
     * Delegates to the adapter, under the same precondition that a reply has built it.
     */
    public boolean checkListUserPendingRequest(String idPerfilAction, boolean b) {
        return adapter.checkListUserPendingRequest(idPerfilAction, b);
    }

    // This runs when the NO-typing delay reaches the maximum
    private final Runnable input_finish_checker = () -> {
        // With delay at 500 the bound is last_text_edit itself, so a runnable that has waited its
        // delay passes; each search is logged as an analytics event.
        if (System.currentTimeMillis() > (last_text_edit + delay - 500)) {
            getServerFollowingUsers(false,0);
            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"search following"}, "select_action");
        }
    };

    /**
     * Gives the progress view match-parent CoordinatorLayout params with ScrollingViewBehavior so
     * it sits below the app bar, which expects a CoordinatorLayout parent.
     */
    private void setGravityAndMarginProgress() {
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT);
        params.setBehavior(new AppBarLayout.ScrollingViewBehavior());
        // Brought to the front so it draws above the list.
        progressBar.bringToFront();
        progressBar.setGravity(Gravity.CENTER_HORIZONTAL);
        progressBar.setLayoutParams(params);
    }

    /**
     * A non-empty list is filled only by a code 100 reply, which also sets the adapter, so the
     * size check keeps the adapter call away from null.
     */
    public void updateListSeguidos(String idUserToUnfollow) {
        if(listUsers.size() > 0) {
            adapter.updateListSeguidores(idUserToUnfollow);
            adapter.notifyDataSetChanged();
        }
    }

    private void listenerScrollRecyclerView() {
        // Uses linearLayoutManager, so it has to be built after a fresh load assigns the new one.
        EndlessRecyclerViewScrollListener scrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager, LIMIT) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Fetches the page number as the from value only while loadMore holds, and logs
                // the scroll to analytics unless the device is a test device.
                if (loadMore) {
                    getServerFollowingUsers(true, page);
                    String pageScroll = "seguidos";
                    Bundle bundle = new Bundle();
                    bundle.putString("screen_name", pageScroll);
                    if(!Tools.isDeviceForTesting(ctx)){
                        FirebaseAnalytics.getInstance(ctx).logEvent("scroll", bundle);
                    }
                }
            }
        };
        // Removing earlier listeners keeps a single listener attached after repeated fresh loads.
        recyclerViewSeguidos.clearOnScrollListeners();
        recyclerViewSeguidos.addOnScrollListener(scrollListener);
    }

    /**
     * Run before a fresh load's rows are parsed: clears the shared list, allows paging again and
     * resets the adapter's last-page flag if an adapter exists.
     */
    private void resetItems() {
        listUsers.clear();
        loadMore = true;
        if (adapter != null)
            adapter.lastLoadPagination(false);
    }

    /**
     * With pagination true one page at offset from is appended; with false the list is replaced
     * and the adapter, layout manager and scroll listener are rebuilt.
     */
    private void getServerFollowingUsers(Boolean pagination, Integer from) {
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("idUserOther", idUserOther);
            jsonBody.put("text", textSearchUser);
            jsonBody.put("from", from);
            // A page keeps the current stamp, so it is discarded too if a new search starts before
            // it returns.
            final int seq = pagination ? requestSeq : ++requestSeq;

            VolleyMultipartRequest jsonObjReq = new VolleyMultipartRequest(Request.Method.POST, "https://api.photoguide.example/v19/users/getFollowing.php", jsonBody,
                    response -> {
                        // A stale reply leaves the views and list untouched.
                        if (seq != requestSeq) return;

                        try {

                            noMatchSeguidos.setVisibility(View.GONE);
                            layoutEmptySeguidos.setVisibility(View.GONE);

                            // The response bytes are decoded with the platform default charset.
                            JSONObject data = new JSONObject(new String(response.data));
                            final int rc = data.getInt("rc");
                            // Clearing waits for the reply, so earlier rows stay visible until
                            // then; for any code but 100, a fresh load leaves the list empty.
                            if(!pagination){
                                resetItems();
                            }
                            // 100 means rows follow, 101 no rows and 500 a server error; other
                            // codes only reach the empty-state update below.
                            switch (rc) {
                                case 100:
                                    JSONArray jsonArrayGetSeguidos = data.getJSONArray("data");
                                    for (int i = 0; i < jsonArrayGetSeguidos.length(); i++) {
                                        JSONObject usersSeguidos_ = jsonArrayGetSeguidos.getJSONObject(i);
                                        String id = usersSeguidos_.getString("id");
                                        // Names are URL-decoded; a missing key, a wrong type or a
                                        // bad charset goes to the catch below.
                                        String username = URLDecoder.decode(usersSeguidos_.getString("username"), "UTF-8");
                                        String full_name = URLDecoder.decode(usersSeguidos_.getString("full_name"), "UTF-8");
                                        String profile_picture = usersSeguidos_.getString("profile_pic");
                                        Boolean following = usersSeguidos_.getBoolean("following");
                                        Boolean privateAcc = usersSeguidos_.getBoolean("private");
                                        Boolean pendingFollowRequest = usersSeguidos_.getBoolean("pending_follow_request");
                                        User user = new User(id, username, full_name, profile_picture, following);
                                        user.setPrivateAcc(privateAcc);
                                        user.setPendingFollowRequest(pendingFollowRequest);
                                        listUsers.add(user);
                                        countList = listUsers.size();
                                    }
                                    if(pagination){
                                        // The last page is the short one. Example: 20 rows then 7
                                        // gives size 27; the insert starts at 27 - 7 = 20 for 7
                                        // rows, and loadMore becomes false.
                                        if (jsonArrayGetSeguidos.length() < LIMIT) {
                                            loadMore = false;
                                            adapter.lastLoadPagination(true);
                                        }
                                        adapter.setListUsers(listUsers);
                                        adapter.notifyItemRangeInserted(listUsers.size() - jsonArrayGetSeguidos.length(), jsonArrayGetSeguidos.length());
                                    } else {
                                        if (recyclerViewSeguidos.getVisibility() != View.VISIBLE) {
                                            recyclerViewSeguidos.setVisibility(View.VISIBLE);
                                        }
                                        // A fresh load builds a new adapter and layout manager,
                                        // then re-attaches the scroll listener to them.
                                        adapter = new FollowersAdapter(listUsers, idUserMe, ctx, typeInit, getActivity(), activityResultUnfollowUser, activityResultFollowUserProfile);
                                        linearLayoutManager = new LinearLayoutManager(ctx);
                                        recyclerViewSeguidos.setLayoutManager(linearLayoutManager);
                                        recyclerViewSeguidos.setAdapter(adapter);
                                        listenerScrollRecyclerView();
                                    }
                                    break;

                                case 101: //EMPTY LIST
                                    if(!pagination) {
                                        // An empty fresh reply swaps in a new empty list; a newly
                                        // created adapter is not set on the recycler view here,
                                        // and the empty-state views cover the screen.
                                        listUsers = new ArrayList<>();
                                        if (adapter == null) {
                                            adapter = new FollowersAdapter(listUsers, idUserMe, ctx, typeInit, getActivity(), activityResultUnfollowUser, activityResultFollowUserProfile);
                                        } else {
                                            adapter.setListUsers(listUsers);
                                            adapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        // A page with no rows ends paging and flags the last page
                                        // on the adapter.
                                        loadMore = false;
                                        adapter.lastLoadPagination(true);
                                        adapter.notifyDataSetChanged();
                                    }
                                    break;

                                case 500:
                                    // A fresh load has already emptied the list, so the
                                    // empty-state views appear below.
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }

                            // With no rows, an empty search shows the nothing-followed layout and
                            // a non-empty one shows the no-match view.
                            if (listUsers.size() == 0) {
                                if (textSearchUser.equals("")) {
                                    layoutEmptySeguidos.setVisibility(View.VISIBLE);
                                    noMatchSeguidos.setVisibility(View.GONE);
                                } else {
                                    layoutEmptySeguidos.setVisibility(View.GONE);
                                    noMatchSeguidos.setVisibility(View.VISIBLE);
                                }
                            } else {
                                layoutEmptySeguidos.setVisibility(View.GONE);
                                noMatchSeguidos.setVisibility(View.GONE);
                            }

                            // The progress view is hidden once a response parses. A network
                            // error or a JSON failure hides it as well.
                            progressBar.setVisibility(View.GONE);

                        } catch (JSONException | UnsupportedEncodingException e) {
                            e.printStackTrace();
                            // On a parse failure the list view is shown again, progress hides and
                            // a server error toast appears.
                            if (adapter != null) adapter.notifyDataSetChanged();
                            recyclerViewSeguidos.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                        }

                    }, error -> {
                        // The rows stay as they were, since they are cleared only after a reply
                        // parses.
                        recyclerViewSeguidos.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                    });

            // Queued on the shared ApiRequestQueue; Volley delivers both callbacks on the main
            // thread.
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(jsonObjReq);

        } catch (JSONException e) {
            // Only building the JSON body can fail here; then no request is sent and the progress
            // view keeps its state.
            e.printStackTrace();
        }
    }

}
