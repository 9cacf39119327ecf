/*
 * Shows the ratings and reviews for one route and lets the current user add or edit their own. On
 * view creation, a POST request fetches a summary: the total, the average, whether this user has
 * rated, the user's own rating and the first page of other ratings. The user's review is placed at
 * index 0 of one shared list, and the header is set up according to the owner, canReview and rated
 * flags. Scrolling to the bottom asks for further pages by offset, with a null placeholder row
 * shown while loading. updateReview patches the list and header after a review is saved, and
 * impressions are logged once per completely visible review.
 */
package com.lanranex.Fragments.Routes.Fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.lanranex.Activities.Initial.Activities.InitialActivity;
import com.lanranex.Activities.Routes.Activities.InputRouteResenaActivity;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.Fragments.POIDetails.Adapters.ListReviewsAdapter;
import com.lanranex.Fragments.POIDetails.Models.Review;
import com.lanranex.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteReviewsFragment extends Fragment {

    //CONNECTION
    private final Integer LIMIT = 10;
    /**
     * Offset sent with each load-more request. It grows by LIMIT before each page request (0, 10,
     * 20, …) and steps back by LIMIT if that request fails at the network level, so the same page
     * is retried.
     */
    private Integer from = 0;
    /**
     * isLoading starts true so scrolling cannot start paging before the first fetch has filled the
     * list. It is cleared only on a successful response. loadMoreEnabled turns false once the
     * server answers 101 and is never set back to true.
     */
    private Boolean isLoading = true, loadMoreEnabled = true;

    //SETTINGS Y USUARIO
    private Context ctx;
    /**
     * Cached at view creation and used when updateReview builds the user's own new review locally.
     */
    private Integer idUserApp;
    private String profilePicUserApp;
    private RecyclerView recyclerViewReviews;
    private Button verEnMapa, escribirReview;
    private RatingBar ratingBarValoracionUsuario;
    private TextView titleReviews, subtitleReviews, mediaValoracion, totalValoracion;
    private RatingBar ratingBarValoracionTotal;
    private LinearLayout layoutReviewInfoUser, layoutReviewValoracionTotal, linearLayoutHeaderReviews, emptyReviews;
    private TextView textViewEmptyReviews;

    //CLICKS
    private long mLastClickTime = 0;
    /**
     * Taps on any of the review buttons within 1000 ms of the last accepted tap are ignored.
     * mLastClickTime is shared, so a tap on one view also blocks the others.
     */
    private final Integer delayClick = 1000;

    // LISTAS
    private ListReviewsAdapter adapter;
    /**
     * Holds the user's own review first, when rated is true, followed by everyone else's. While a
     * page is loading, a trailing null entry stands for the loading row. The adapter is handed
     * this same list.
     */
    private final ArrayList<Review> listReviews = new ArrayList<>();

    /**
     * Kept as strings exactly as received. totalRating is later parsed as an int and avgRating as
     * a float.
     */
    private String avgRating,totalRating;
    /**
     * Set from the summary response. When true, index 0 of listReviews is taken to be this user's
     * review by the header, the click handlers and updateReview.
     */
    private Boolean rated;
    /**
     * Updated only by setMenuVisibility. It gates impression logging triggered by scrolling.
     */
    private boolean isFragmentVisible = false;
    /**
     * Boxed and possibly null, so each use checks for null before testing the value.
     */
    private Boolean owner, canReview;
    private String idRoute, nameRoute;
    private Boolean emptyRoute;
    private ActivityResultLauncher<Intent> activityResultReviewRoute, activityResultBackMapRoute;
    private RouteReviewsFragment thisFragment;
    public String percentageVisited, numItems, visitedPois;

    /**
     * A public no-argument constructor is what the fragment framework uses when it recreates a
     * fragment. Every field set by the other constructor stays null on that path.
     */
    public RouteReviewsFragment() {
    }

    /**
     * Stores the route identity, the permission flags and the host's result launchers. Views, the
     * user data and the list itself are set up later in onCreateView.
     */
    public RouteReviewsFragment(Boolean owner, Boolean canReview, String idRoute, String nameRoute, Boolean emptyRoute, ActivityResultLauncher<Intent> activityResultReviewRoute, ActivityResultLauncher<Intent> activityResultBackMapRoute, String percentageVisited, String numItems, String visitedPois) {
        this.owner = owner;
        this.canReview = canReview;
        this.idRoute = idRoute;
        this.nameRoute = nameRoute;
        this.emptyRoute = emptyRoute;
        this.activityResultReviewRoute = activityResultReviewRoute;
        this.activityResultBackMapRoute = activityResultBackMapRoute;
        this.percentageVisited = percentageVisited;
        this.numItems = numItems;
        this.visitedPois = visitedPois;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View root = inflater.inflate(R.layout.fragment_route_reviews, container, false);
        // The host activity is kept as ctx because the asynchronous network callbacks use it for
        // strings and toasts long after this method returns.
        ctx = requireActivity();
        thisFragment = this;

        // SETTINGS Y USER
        SharedPreferences sharedPref = requireActivity().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // A value of 0 means there is no logged-in user. The click handlers treat 0 as a guest.
        idUserApp = sharedPref.getInt("idUser", 0);
        profilePicUserApp = sharedPref.getString("profilePic", "https://api.reviews-host.example/admin/img/places/default_image.jpg");

        linearLayoutHeaderReviews = root.findViewById(R.id.linearLayoutHeaderResenas);
        recyclerViewReviews = root.findViewById(R.id.recyclerViewResenas);
        verEnMapa = root.findViewById(R.id.verEnMapa);
        ratingBarValoracionUsuario = root.findViewById(R.id.ratingBarValoracionUsuario);
        titleReviews = root.findViewById(R.id.titleResenas);
        subtitleReviews = root.findViewById(R.id.subtitleResenas);
        escribirReview = root.findViewById(R.id.escribirResena);
        mediaValoracion = root.findViewById(R.id.mediaValoracion);
        totalValoracion = root.findViewById(R.id.totalValoracion);
        ratingBarValoracionTotal = root.findViewById(R.id.ratingBarValoracionTotal);
        layoutReviewInfoUser = root.findViewById(R.id.layoutResenaInfoUser);
        layoutReviewValoracionTotal = root.findViewById(R.id.layoutResnaValoracionTotal);
        textViewEmptyReviews = root.findViewById(R.id.textViewEmptyReviews);
        emptyReviews = root.findViewById(R.id.emptyResenas);

        // Runs before the scroll listener is added. The adapter exists only once this request
        // succeeds, and until then isLoading stays true, so the listener cannot reach the adapter.
        getReviews();

        recyclerViewReviews.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // The end of the list counts as reached when the last laid-out child's bottom is
                // at or above the visible bottom. For example, with a height of 800, a scrollY of
                // 0 and a last-child bottom of 790, the result is -10, which is ≤ 0, so a load is
                // triggered.
                if (recyclerViewReviews.getChildCount() > 0 && recyclerViewReviews.getChildAt(recyclerViewReviews.getChildCount() - 1).getBottom() - (recyclerViewReviews.getHeight() + recyclerViewReviews.getScrollY()) <= 0) {
                    if (!isLoading && loadMoreEnabled) {
                        // Set before the request is queued, so further scroll events during the
                        // same load do not send duplicate requests.
                        isLoading = true;
                        // The null entry becomes the loading row. getMoreReviews removes it as
                        // soon as any response or error arrives.
                        listReviews.add(null);
                        adapter.notifyItemInserted(listReviews.size() - 1);
                        from = from + LIMIT;
                        getMoreReviews();
                    }
                }
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Passing false means impressions are logged while scrolling only if
                // isFragmentVisible is true.
                setVisibleRouteReviewsAnalytics(false);
            }
        });

        return root;
    }

    /**
     * Writes the average and total into the summary, then picks one of three header layouts. An
     * owner sees the summary without the personal rating box, or an empty-state message when there
     * are no reviews at all. A user who may review gets either edit or write controls, depending
     * on rated. Anyone else gets only the numbers. It is called from the first fetch and again
     * from updateReview once a first review has been added.
     */
    private void loadHeaderReview(String totalRating, String avgRating) {
        mediaValoracion.setText(avgRating);
        totalValoracion.setText(totalRating);
        // avgRating must be a parseable float, or this throws before any of the header below is
        // set up.
        ratingBarValoracionTotal.setRating(Float.parseFloat(avgRating));
        // Comprobamos si ha votado y cargamos parte de su review
        if (owner != null && owner) {
            linearLayoutHeaderReviews.setVisibility(View.VISIBLE);
            layoutReviewInfoUser.setVisibility(View.GONE);
            // The owner's empty message appears only when nothing is loaded and the server's total
            // is the string "0".
            if (listReviews.size() == 0 && totalRating.equals("0")) {
                linearLayoutHeaderReviews.setVisibility(View.GONE);
                textViewEmptyReviews.setText(ctx.getString(R.string.empty_route_reviews_owner));
                emptyReviews.setVisibility(View.VISIBLE);
            }
        } else if (canReview != null && canReview) {
            // When rated is true, the user's review sits at index 0, so the personal rating bar
            // and the edit form are filled from listReviews.get(0).
            if (rated) {
                ratingBarValoracionUsuario.setVisibility(View.VISIBLE);
                escribirReview.setVisibility(View.VISIBLE);
                escribirReview.setText(ctx.getString(R.string.edit_your_review));
                titleReviews.setText(ctx.getString(R.string.your_rating));
                subtitleReviews.setText(ctx.getString(R.string.thanks_for_sharing));

                ratingBarValoracionUsuario.setRating(listReviews.get(0).getRatingUsuarioReview());

                // The user id is read again at click time, not taken from idUserApp, so a login
                // made after the view was built is honoured. Guests are sent to InitialActivity
                // with a review prompt and an analytics event. Logged-in users open the review
                // form prefilled with their current rating and text, launched through the host's
                // launcher so the result goes back to the host.
                escribirReview.setOnClickListener(v -> {
                    if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    SharedPreferences sharedPref1 = ctx.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                    int idUser = sharedPref1.getInt("idUser", 0);
                    if (idUser == 0) {
                        Intent intent = new Intent(ctx, InitialActivity.class);
                        intent.putExtra("title", ctx.getString(R.string.initial_title_review_poi_click));
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"guest create route review"}, "select_action");
                    } else {
                        Intent intent = new Intent(ctx, InputRouteResenaActivity.class);
                        intent.putExtra("valoracion", listReviews.get(0).getRatingUsuarioReview());
                        intent.putExtra("reseña", listReviews.get(0).getTextReview());
                        intent.putExtra("idRoute", idRoute);
                        intent.putExtra("nameRoute", nameRoute);
                        activityResultReviewRoute.launch(intent);
                    }

                });

                // Tapping the personal rating box does the same thing as the edit button.
                layoutReviewInfoUser.setOnClickListener(v -> {
                    if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    SharedPreferences sharedPref1 = ctx.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                    int idUser = sharedPref1.getInt("idUser", 0);
                    if (idUser == 0) {
                        Intent intent = new Intent(ctx, InitialActivity.class);
                        intent.putExtra("title", ctx.getString(R.string.initial_title_review_poi_click));
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"guest create route review"}, "select_action");
                    } else {
                        Intent intent = new Intent(ctx, InputRouteResenaActivity.class);
                        intent.putExtra("valoracion", listReviews.get(0).getRatingUsuarioReview());
                        intent.putExtra("reseña", listReviews.get(0).getTextReview());
                        intent.putExtra("idRoute", idRoute);
                        intent.putExtra("nameRoute", nameRoute);
                        activityResultReviewRoute.launch(intent);
                    }

                });
            } else {
                // Branch for a user who has not rated yet. The header invites a new review and the
                // personal bar is reset to zero.
                ratingBarValoracionUsuario.setVisibility(View.VISIBLE);
                escribirReview.setVisibility(View.VISIBLE);
                escribirReview.setText(ctx.getString(R.string.write_a_review));
                titleReviews.setText(ctx.getString(R.string.rate_this_route));
                subtitleReviews.setText(ctx.getString(R.string.share_your_experience_route));
                ratingBarValoracionUsuario.setRating(0);
                escribirReview.setOnClickListener(v -> {
                    if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    SharedPreferences sharedPref1 = ctx.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                    int idUser = sharedPref1.getInt("idUser", 0);
                    if (idUser == 0) {
                        Intent intent = new Intent(ctx, InitialActivity.class);
                        intent.putExtra("title", ctx.getString(R.string.initial_title_review_poi_click));
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"guest create route review"}, "select_action");
                    } else {
                        Intent intent = new Intent(ctx, InputRouteResenaActivity.class);
                        // The (float) cast makes the extra a float instead of an int. Along with
                        // the empty text, it opens a blank form.
                        intent.putExtra("valoracion", (float) 0);
                        intent.putExtra("reseña", "");
                        intent.putExtra("idRoute", idRoute);
                        intent.putExtra("nameRoute", nameRoute);
                        activityResultReviewRoute.launch(intent);
                    }
                });
                // The personal rating box opens the same blank form as the write button.
                layoutReviewInfoUser.setOnClickListener(v -> {
                    if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    SharedPreferences sharedPref1 = ctx.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                    int idUser = sharedPref1.getInt("idUser", 0);
                    if (idUser == 0) {
                        Intent intent = new Intent(ctx, InitialActivity.class);
                        intent.putExtra("title", ctx.getString(R.string.initial_title_review_poi_click));
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"guest create route review"}, "select_action");
                    } else {
                        Intent intent = new Intent(ctx, InputRouteResenaActivity.class);
                        intent.putExtra("valoracion", (float) 0);
                        intent.putExtra("reseña", "");
                        intent.putExtra("idRoute", idRoute);
                        intent.putExtra("nameRoute", nameRoute);
                        activityResultReviewRoute.launch(intent);
                    }
                });
            }
        }
    }

    /**
     * Applies a saved review without fetching again. If the user had already rated, index 0 is
     * edited in place and only the average changes, since an edit adds no rating. Otherwise the
     * total goes up by one, for example from "4" to "5". A new Review built from the cached user
     * id and picture is inserted at index 0, and the header is rebuilt.
     */
    public void updateReview(String idReviewResponse, String usernameReview, String ratingAvg, String textReview, int ratingBar) {
        if (rated) {
            listReviews.get(0).setTextReview(textReview);
            listReviews.get(0).setRatingUsuarioReview(ratingBar);
            // The date label is replaced by the localised "now" string instead of a formatted
            // timestamp.
            listReviews.get(0).setFechaReview(getString(R.string.now));
            adapter.setListReviews(listReviews);
            adapter.notifyItemChanged(0);
            mediaValoracion.setText(ratingAvg);
            ratingBarValoracionTotal.setRating(Float.parseFloat(ratingAvg));
            ratingBarValoracionUsuario.setRating(ratingBar);
        } else {
            // totalRating must hold an integer string from the summary response, or parseInt
            // throws.
            int newTotalRating = Integer.parseInt(totalRating) + 1;
            Review review = new Review(idReviewResponse, String.valueOf(idUserApp), profilePicUserApp, usernameReview, ratingBar, getString(R.string.now), textReview,false);
            listReviews.add(0, review);
            adapter.setListReviews(listReviews);
            adapter.notifyItemInserted(0);
            // This must be set before loadHeaderReview runs, so that call takes the rated branch.
            // The buttons then switch to edit mode and read the review just inserted at index 0.
            rated=true;
            // Undoes the owner empty-state hiding, so the header appears again once a review
            // exists.
            if(linearLayoutHeaderReviews.getVisibility() == View.GONE) {
                linearLayoutHeaderReviews.setVisibility(View.VISIBLE);
            }
            emptyReviews.setVisibility(View.GONE);
            loadHeaderReview(String.valueOf(newTotalRating),ratingAvg);
        }
        // Shown in both cases, reversing the hiding done by getReviews when the total was "0".
        layoutReviewValoracionTotal.setVisibility(View.VISIBLE);
    }

    /**
     * Fetches the rating summary and the first page in one POST keyed by idRoute. Code 100 fills
     * the list and builds the adapter, and 500 shows a toast. Any other code, or a parse
     * exception, leaves the screen empty with isLoading still true, so paging never starts.
     */
    private void getReviews() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("idRoute", idRoute);

            VolleyMultipartRequest getReviewRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.reviews-host.example/v19/routes/getRouteRatingsInfo.php", jsonObject,
                    response -> {
                        try {
                            JSONObject resObj = new JSONObject(new String(response.data));
                            int rc = resObj.getInt("rc");
                            switch (rc) {
                                case 100:

                                    // Today and yesterday are computed once per response. Each
                                    // review's date is compared with both.
                                    Date currentTime = new Date();
                                    Calendar cal = Calendar.getInstance();
                                    cal.setTime(currentTime);
                                    cal.add(Calendar.DAY_OF_MONTH, -1);
                                    Date oneBefore = cal.getTime();

                                    // The pattern keeps only day, month and year. Formatting both
                                    // sides with it and comparing the strings matches calendar
                                    // days and ignores the time of day.
                                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

                                    JSONObject ratingsResData = resObj.getJSONObject("data");
                                    totalRating = ratingsResData.getString("total_ratings");
                                    avgRating = ratingsResData.getString("avg_rating");
                                    rated = ratingsResData.getBoolean("rated");

                                    // The user's own ratings are added first, which puts their
                                    // review at index 0 where the header and updateReview expect
                                    // it.
                                    JSONArray myArray = ratingsResData.getJSONArray("my_rating");

                                    for (int i = 0; i < myArray.length(); i++) {

                                        JSONObject resObjUser = myArray.getJSONObject(i);
                                        String idReview = resObjUser.getString("id");
                                        String idUser = resObjUser.getString("id_user");
                                        // The username and comment arrive URL-encoded here and are
                                        // decoded as UTF-8. A bad escape throws an exception that
                                        // the catch below handles.
                                        String username = URLDecoder.decode(resObjUser.getString("username"), "UTF-8");
                                        String profilePic = resObjUser.getString("profile_pic");
                                        String ratingRes = resObjUser.getString("rating");
                                        String comment = URLDecoder.decode(resObjUser.getString("comment"), "UTF-8");
                                        String dateRes = resObjUser.getString("date");
                                        String hourRes = resObjUser.getString("hour");


                                        String textDate;
                                        // The label reads "today at" plus the hour, "yesterday at"
                                        // plus the hour, or the raw date followed by "at" and the
                                        // hour. A date that fails the dd/MM/yyyy parse throws
                                        // ParseException and aborts the whole response.
                                        if (sdf.format(currentTime).equals(sdf.format(Objects.requireNonNull(sdf.parse(dateRes))))) {
                                            // Hoy
                                            textDate = ctx.getString(R.string.today_at) + " " + hourRes;
                                        } else if (sdf.format(oneBefore).equals(sdf.format(Objects.requireNonNull(sdf.parse(dateRes))))) {
                                            // Ayer
                                            textDate = ctx.getString(R.string.yesterday_at) + " " + hourRes;
                                        } else {
                                            //OTRO
                                            textDate = dateRes + " " + ctx.getString(R.string.at) + " " + hourRes;
                                        }

                                        Review resenaItem = new Review(idReview, idUser, profilePic, username, Float.parseFloat(ratingRes), textDate, comment, false);
                                        listReviews.add(resenaItem);
                                    }
                                    // Other users' ratings are appended after the user's own ones.
                                    JSONArray array = ratingsResData.getJSONArray("ratings");
                                    for (int i = 0; i < array.length(); i++) {

                                        JSONObject user = array.getJSONObject(i);
                                        String idReview = user.getString("id");
                                        String idUser = user.getString("id_user");
                                        String username = URLDecoder.decode(user.getString("username"), "utf-8");
                                        String profilePic = user.getString("profile_pic");
                                        String ratingRes = user.getString("rating");
                                        String comment = URLDecoder.decode(user.getString("comment"), "UTF-8");
                                        String dateRes = user.getString("date");
                                        String hourRes = user.getString("hour");


                                        String textDate;
                                        if (sdf.format(currentTime).equals(sdf.format(Objects.requireNonNull(sdf.parse(dateRes))))) {
                                            // Hoy
                                            textDate = ctx.getString(R.string.today_at) + " " + hourRes;
                                        } else if (sdf.format(oneBefore).equals(sdf.format(Objects.requireNonNull(sdf.parse(dateRes))))) {
                                            // Ayer
                                            textDate = ctx.getString(R.string.yesterday_at) + " " + hourRes;
                                        } else {
                                            //OTRO
                                            textDate = dateRes + " " + ctx.getString(R.string.at) + " " + hourRes;
                                        }

                                        Review resenaItem = new Review(idReview, idUser, profilePic, username, Float.parseFloat(ratingRes), textDate, comment, false);
                                        listReviews.add(resenaItem);

                                    }

                                    // Clearing this is what enables scroll paging.
                                    isLoading = false;

                                    // Runs before the adapter exists, because the header depends
                                    // only on the list contents and the summary values.
                                    loadHeaderReview(totalRating, avgRating);

                                    // A new adapter is built over the same list object, so later
                                    // changes to listReviews are reflected once the adapter is
                                    // notified.
                                    adapter = new ListReviewsAdapter(ctx, listReviews, thisFragment, Constants.REVIEW_TYPE_ROUTE);
                                    recyclerViewReviews.setLayoutManager(new LinearLayoutManager(ctx));
                                    recyclerViewReviews.setAdapter(adapter);

                                    // With reviews, the summary box is shown and the empty view
                                    // hidden. With no reviews and a total of "0", the summary box
                                    // is hidden. With an empty list but a nonzero total, both are
                                    // left as they were.
                                    if (listReviews.size() > 0) {
                                        layoutReviewValoracionTotal.setVisibility(View.VISIBLE);
                                        emptyReviews.setVisibility(View.GONE);
                                    } else {
                                        // Si está vacía y no hay reseñas en total
                                        if (totalRating.equals("0")) {
                                            layoutReviewValoracionTotal.setVisibility(View.GONE);
                                        }
                                    }
                                    break;
                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        } catch (JSONException | ParseException | UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    },
                    error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(getReviewRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the next page at offset from. The null placeholder added by the scroll listener
     * must already be the last entry, because both the response and error paths remove the final
     * element first.
     */
    private void getMoreReviews() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("idRoute", idRoute);
            jsonObject.put("offset", from);

            VolleyMultipartRequest getReviewRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.reviews-host.example/v19/routes/getRouteRatings.php", jsonObject,
                    response -> {
                        try {

                            // The placeholder is removed before the response code is checked, so
                            // the loading row disappears on every outcome. After removal, size()
                            // equals the placeholder's old index, which is why that value is
                            // passed to notifyItemRemoved.
                            listReviews.remove(listReviews.size() - 1);
                            adapter.notifyItemRemoved(listReviews.size());

                            JSONObject resObj = new JSONObject(new String(response.data));
                            int rc = resObj.getInt("rc");
                            switch (rc) {
                                case 100:

                                    // The usernames, comments and tsinsert timestamps on this page
                                    // are displayed exactly as received, without the decoding or
                                    // today/yesterday labels applied in getReviews.
                                    JSONArray array = resObj.getJSONArray("data");
                                    for (int i = 0; i < array.length(); i++) {

                                        JSONObject user = array.getJSONObject(i);
                                        String idReview = user.getString("id");
                                        String idUser = user.getString("id_user");
                                        String username = user.getString("username");
                                        String profilePic = user.getString("profile_pic");
                                        String ratingRes = user.getString("rating");
                                        String comment = user.getString("comment");
                                        String date = user.getString("tsinsert");
                                        Review review = new Review(idReview, idUser, profilePic, username, Float.parseFloat(ratingRes), date, comment, false);
                                        listReviews.add(review);

                                    }

                                    isLoading = false;

                                    adapter.setListReviews(listReviews);
                                    // The whole list is rebound, because an unknown number of rows
                                    // was appended.
                                    adapter.notifyDataSetChanged();

                                    break;
                                // 101 means no more pages. Paging is switched off for good and
                                // from stays at the last offset requested.
                                case 101:
                                    isLoading = false;
                                    loadMoreEnabled = false;

                                    break;
                                // Here isLoading is left true, so scrolling triggers no further
                                // page loads.
                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    },
                    error -> {
                        // On a network error the placeholder is removed, the offset is rolled back
                        // by one page, and isLoading is cleared, so the next scroll to the bottom
                        // asks for the same page again.
                        listReviews.remove(listReviews.size() - 1);
                        adapter.notifyItemRemoved(listReviews.size());
                        from = from - LIMIT;
                        isLoading = false;
                        Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                    });

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(getReviewRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs one impression per review for each completely visible row. The Review's visible flag
     * stops the same review from being logged twice. Passing true skips the isFragmentVisible
     * check.
     */
    public void setVisibleRouteReviewsAnalytics(boolean onCompleteLoaded) {
        if (isFragmentVisible || onCompleteLoaded) {
            int firstPos = 0, lastPos = 0;
            LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerViewReviews.getLayoutManager());
            if (layoutManager != null) {
                // Both methods return -1 when no item is completely visible. The firstPos check
                // then skips the loop entirely.
                firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
                lastPos = layoutManager.findLastCompletelyVisibleItemPosition();
            }
            if (firstPos > -1) {
                for (int i = firstPos; i <= lastPos; i++) {
                    // The loading row and the null placeholder behind it are skipped, so only real
                    // reviews are marked and logged.
                    if (!(recyclerViewReviews.findViewHolderForAdapterPosition(i) instanceof ListReviewsAdapter.ViewHolderItemLoad)) {
                        if (listReviews.size() > 0 && listReviews.get(i) != null && !listReviews.get(i).isVisible()) {
                            listReviews.get(i).setVisible(true);
                            Tools.logFirebaseEvent(ctx, new String[]{"impression_type"}, new String[]{"impression review route"}, "impressions", listReviews.get(i).getIdReview(), "2");
                        }
                    }
                }
            }
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        this.isFragmentVisible = menuVisible;
    }
}
