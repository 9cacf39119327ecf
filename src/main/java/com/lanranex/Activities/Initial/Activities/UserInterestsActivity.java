/*
 * Runs a two-page onboarding screen where the user taps tiles to pick sight categories on page 1
 * and ways of getting around on page 2, then posts both picks to the server. Each page is a grid
 * RecyclerView fed by a CustomAdapter. The adapter's tap handler flips the tile's selected flag
 * and adds or removes its id in one of two activity-level lists, chosen by the adapter's page
 * number. Skip on page 1 or End on page 2 calls setUserInterests, which sends those lists as JSON
 * arrays. After any reply that parses, it opens MainActivity and closes this screen. The two pages
 * are sibling layouts switched between GONE and VISIBLE.
 */
package com.lanranex.Activities.Initial.Activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.lanranex.Activities.Initial.Models.UserInterest;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * User interests activity.
 */
public class UserInterestsActivity extends AppCompatActivity {

    /**
     * The activity itself, used as the Context by the adapters, toasts and request callbacks; it
     * is set in onCreate before any of them can run.
     */
    private Context ctx;

    private ConstraintLayout constraintLayoutPage1;
    private ConstraintLayout constraintLayoutPage2;

    /**
     * Tiles shown on page 1 in grid order; each item also carries its own selected flag.
     */
    private final ArrayList<UserInterest> listInterestsCategories = new ArrayList<>();
    /**
     * Ids of the page-1 tiles now selected, in tap order; only the adapter with page number 1
     * changes it, and it is sent as the "categories" array.
     */
    private final ArrayList<String> listInterestsCategoriesSelected = new ArrayList<>();
    private final ArrayList<UserInterest> listInterestsTransports = new ArrayList<>();
    /**
     * Ids of the page-2 tiles now selected, changed by the adapter with page number 2 and sent as
     * the "transports" array.
     */
    private final ArrayList<String> listInterestsTransportsSelected = new ArrayList<>();

    private Boolean tutorialDone;

    private Boolean channelsDone;
    /**
     * True from the moment a submit is queued until it fails; it stops a second tap on Skip or End
     * from sending another request while the first is pending.
     */
    private boolean requestInFlight = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_interests);

        ctx = this;

        // Setting if the tutorial and/or channels are done
        SharedPreferences sharedPref = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // Both flags default to false when the "UserInfo" preferences lack the key.
        tutorialDone = sharedPref.getBoolean("tutorialDone", false);
        channelsDone = sharedPref.getBoolean("userChannelsDone", false);

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        ((TextView) findViewById(R.id.main_toolbar_title)).setText(getString(R.string.your_interests));
        setSupportActionBar(toolbar);
        // The action bar's own title is hidden so that only the main_toolbar_title TextView shows
        // the heading.
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The elevation comes from an integer resource taken as dp and converted to pixels for the
        // current screen density, because setElevation works in pixels.
        toolbar.setElevation(Tools.convertDpToPixel(getResources().getInteger(R.integer.elevation_toolbar), ctx));

        // Setting constraintLayouts
        constraintLayoutPage1 = findViewById(R.id.constraintLayoutPage1);
        constraintLayoutPage2 = findViewById(R.id.constraintLayoutPage2);

        // Getting TextViews
        TextView textViewSkipPage1 = findViewById(R.id.textViewSkipPage1);
        TextView textViewNextPage1 = findViewById(R.id.textViewNextPage1);
        TextView textViewBackPage2 = findViewById(R.id.textViewBackPage2);
        TextView textViewEndPage2 = findViewById(R.id.textViewEndPage2);

        // TextViews listeners
        textViewSkipPage1.setOnClickListener(v -> setUserInterests());
        // Moving between pages only swaps visibility; both grids and their selections stay in
        // memory, so going back keeps earlier taps.
        textViewNextPage1.setOnClickListener(v -> {
            constraintLayoutPage1.setVisibility(View.GONE);
            constraintLayoutPage2.setVisibility(View.VISIBLE);
        });
        textViewBackPage2.setOnClickListener(v -> {
            constraintLayoutPage2.setVisibility(View.GONE);
            constraintLayoutPage1.setVisibility(View.VISIBLE);
        });
        // End and Skip do the same thing; with no tile picked, both arrays are sent empty.
        textViewEndPage2.setOnClickListener(v -> setUserInterests());

        // RecyclerView page 1
        RecyclerView recyclerPage1 = findViewById(R.id.recyclerGridViewUserInterestsPage1);
        // Puts 10 pixels around each tile; see SpacesItemDecoration for the first-row case.
        recyclerPage1.addItemDecoration(new SpacesItemDecoration(10));

        UserInterest interestAdministrative = new UserInterest(Constants.ID_INTEREST_ADMINISTRATIVES, getString(R.string.interests_admninistrative), "ic_interests_administrative");
        UserInterest interestHistorical = new UserInterest(Constants.ID_INTEREST_HISTORICALS, getString(R.string.interests_historical), "ic_interests_historical");
        UserInterest interestReligious = new UserInterest(Constants.ID_INTEREST_RELIGIOUS, getString(R.string.interests_religious), "ic_interests_religious");
        UserInterest interestFountains = new UserInterest(Constants.ID_INTEREST_FOUNTAINS, getString(R.string.interests_fountain), "ic_interests_fountain");
        UserInterest interestMonuments = new UserInterest(Constants.ID_INTEREST_MONUMENTS, getString(R.string.interests_monuments), "ic_interests_monument");
        UserInterest interestMuseums = new UserInterest(Constants.ID_INTEREST_SCULPTURES, getString(R.string.interests_museums), "ic_interests_museum");
        UserInterest interestPark = new UserInterest(Constants.ID_INTEREST_PARKS, getString(R.string.interests_parks), "ic_interests_park");
        UserInterest interestBridges = new UserInterest(Constants.ID_INTEREST_BRIDGES, getString(R.string.interests_bridges), "ic_interests_bridge");
        UserInterest interestTheaters = new UserInterest(Constants.ID_INTEREST_CULTURAL, getString(R.string.interests_theaters), "ic_interests_cultural");

        // Adding the interests to the list internal object
        listInterestsCategories.add(interestAdministrative);
        listInterestsCategories.add(interestFountains);
        listInterestsCategories.add(interestHistorical);
        listInterestsCategories.add(interestMonuments);
        listInterestsCategories.add(interestMuseums);
        listInterestsCategories.add(interestPark);
        listInterestsCategories.add(interestBridges);
        listInterestsCategories.add(interestReligious);
        listInterestsCategories.add(interestTheaters);

        // Page number 1 sends this adapter's taps into listInterestsCategoriesSelected.
        CustomAdapter adapterInterestsCategories = new CustomAdapter(ctx, listInterestsCategories, 1);
        // Three columns for the nine category tiles give three full rows.
        recyclerPage1.setLayoutManager(new GridLayoutManager(ctx, 3));
        recyclerPage1.setAdapter(adapterInterestsCategories);

        // RecyclerView page 2
        RecyclerView recyclerPage2 = findViewById(R.id.recyclerGridViewUserInterestsPage2);
        recyclerPage2.addItemDecoration(new SpacesItemDecoration(10));

        UserInterest interestWalk = new UserInterest(Constants.ID_INTEREST_WALK, getString(R.string.interests_walk), "ic_interests_walk");
        UserInterest interestBicycle = new UserInterest(Constants.ID_INTEREST_BIKE, getString(R.string.interests_bicycle), "ic_interests_bike");
        UserInterest interestCar = new UserInterest(Constants.ID_INTEREST_CAR, getString(R.string.interests_car), "ic_interests_car");
        UserInterest interestPublicTransport = new UserInterest(Constants.ID_INTEREST_PUBLIC_TRANSPORT, getString(R.string.interests_public_transport), "ic_interests_public_transport");

        listInterestsTransports.add(interestWalk);
        listInterestsTransports.add(interestBicycle);
        listInterestsTransports.add(interestCar);
        listInterestsTransports.add(interestPublicTransport);

        // Page number 2 sends these taps into listInterestsTransportsSelected, and two columns lay
        // the four tiles out as a 2 by 2 grid.
        CustomAdapter adapterInterestTransports = new CustomAdapter(ctx, listInterestsTransports, 2);
        recyclerPage2.setLayoutManager(new GridLayoutManager(ctx, 2));
        recyclerPage2.setAdapter(adapterInterestTransports);
    }

    /**
     * Posts the selected category and transport ids, then moves on to MainActivity. The request
     * goes through the shared ApiRequestQueue, so the response and error lambdas run later, after
     * this method has returned.
     */
    private void setUserInterests() {
        // A call made while a request is pending returns without doing anything.
        if (requestInFlight)
            return;
        requestInFlight = true;
        try {
            JSONObject params = new JSONObject();
            // Each list becomes a JSON array of strings; with two categories and no transports,
            // the body holds a two-element "categories" array and an empty "transports" array.
            JSONArray jsonArrayInterestsCategories = new JSONArray(listInterestsCategoriesSelected);
            JSONArray jsonArrayInterestsTransports = new JSONArray(listInterestsTransportsSelected);
            params.put("categories", jsonArrayInterestsCategories);
            params.put("transports", jsonArrayInterestsTransports);
            VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.app-service.example/v19/users/setUserInterests.php", params,
                    response -> {
                        try {
                            // The raw response bytes are decoded with the platform default charset
                            // and must form a JSON object with an integer "rc"; a missing key or a
                            // body that is not JSON goes to the catch below.
                            JSONObject jsonObject = new JSONObject(new String(response.data));
                            int rc = jsonObject.getInt("rc");
                            // rc 100 logs one analytics event per selected category, and
                            // transports are not logged; rc 500 shows a server-error toast. Any
                            // other code does neither, yet all three paths still go on to open
                            // MainActivity.
                            switch (rc) {
                                case 100:
                                    // An id that matches none of the cases is skipped without an
                                    // event.
                                    for (String idCategory : listInterestsCategoriesSelected) {
                                        switch (idCategory) {
                                            case Constants.ID_INTEREST_ADMINISTRATIVES:
                                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"interest Administrativos"}, "select_action");
                                                break;
                                            case Constants.ID_INTEREST_HISTORICALS:
                                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"interest Hist\u00f3ricos"}, "select_action");
                                                break;
                                            case Constants.ID_INTEREST_RELIGIOUS:
                                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"interest Religiosos"}, "select_action");
                                                break;
                                            case Constants.ID_INTEREST_FOUNTAINS:
                                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"interest Fuentes"}, "select_action");
                                                break;
                                            case Constants.ID_INTEREST_MONUMENTS:
                                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"interest Monumentos"}, "select_action");
                                                break;
                                            case Constants.ID_INTEREST_SCULPTURES:
                                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"interest Esculturas"}, "select_action");
                                                break;
                                            case Constants.ID_INTEREST_PARKS:
                                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"interest Parques"}, "select_action");
                                                break;
                                            case Constants.ID_INTEREST_BRIDGES:
                                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"interest Puentes"}, "select_action");
                                                break;
                                            case Constants.ID_INTEREST_CULTURAL:
                                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"interest Cultural"}, "select_action");
                                                break;
                                        }
                                    }
                                    break;
                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                            // Reached after any rc, so a server-side error still lets onboarding
                            // finish; requestInFlight stays set because the activity closes.
                            startActivity(new Intent(ctx, MainActivity.class));
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            requestInFlight = false;
                        }
                    },
                    error -> {
                        // On a network or HTTP failure the flag is cleared so the user can try
                        // again, and the page stays open.
                        requestInFlight = false;
                        Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                    });
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(multipartRequest);
        } catch (JSONException e) {
            e.printStackTrace();
            // This can only be thrown while params is being built; nothing was queued, so clearing
            // the flag allows another attempt.
            requestInFlight = false;
        }
    }

    /**
     * Gives every grid item the same margin on all four sides, except that the first row loses its
     * top margin so the grid starts flush with the top edge.
     */
    public static class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        /**
         * Margin in pixels, the unit getItemOffsets works in.
         */
        private final int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                   @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            outRect.right = space;
            outRect.left = space;
            outRect.bottom = space;
            outRect.top = space;

            // The span count is read from the grid manager so that "first row" matches the real
            // column count; any other layout manager falls back to 3.
            int spanCount = parent.getLayoutManager() instanceof GridLayoutManager ? ((GridLayoutManager) parent.getLayoutManager()).getSpanCount() : 3;
            // No top margin for the items of the first row
            if (parent.getChildLayoutPosition(view) >= 0 && parent.getChildLayoutPosition(view) < spanCount) {
                // With 3 columns, positions 0, 1 and 2 get a top of 0 and position 3 keeps 10; a
                // view with no layout position reports -1, and the >= 0 test leaves it with the
                // full margin.
                outRect.top = 0;
            }
        }
    }

    /**
     * Binds UserInterest items to tiles and keeps the activity's selected-id lists in step with
     * taps. It is an inner, non-static class so its click handler can reach those lists and the
     * activity's resources. numPage picks the list, and a value other than 1 or 2 changes only the
     * tile's look.
     */
    public class CustomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context ctx;
        /**
         * Holds the list passed to the constructor, which here is one of the activity's own lists,
         * so selected flags set here show through those fields.
         */
        public final ArrayList<UserInterest> listInterests;
        private final Integer numPage;

        public CustomAdapter(Context ctx, ArrayList<UserInterest> listInterests, Integer numPage) {
            this.ctx = ctx;
            this.listInterests = listInterests;
            this.numPage = numPage;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false because RecyclerView attaches the item view itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_interests, parent, false);
            return new ViewHolderItem(view);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            // Setting the info on each item view
            ((ViewHolderItem) holder).textViewName.setText(listInterests.get(position).getName());
            // The icon field holds a drawable resource name that is looked up by name in the app
            // package at bind time, so "ic_interests_walk" resolves to the drawable of that name.
            int iconResId = getResources().getIdentifier(listInterests.get(position).getIcon(), "drawable", ctx.getPackageName());
            ((ViewHolderItem) holder).imageViewIcon.setImageDrawable(ContextCompat.getDrawable(ctx, iconResId));

            // Item view listener
            ((ViewHolderItem) holder).view.setOnClickListener(v -> {
                // Changing the selected status and saving it into the list internal object
                listInterests.get(position).setSelected(!listInterests.get(position).getSelected());

                // The item is selected, setting the interest to the list
                if (listInterests.get(position).getSelected()) {
                    ((ViewHolderItem) holder).view.setBackground(ContextCompat.getDrawable(ctx, R.drawable.rounded_background_item_user_interests_selected));
                    ((ViewHolderItem) holder).imageViewIcon.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
                    ((ViewHolderItem) holder).textViewName.setTextColor(getResources().getColor(R.color.white));

                    // The toggle works in pairs: the first tap flips the flag from false to true
                    // and appends the id here, and the second flips it back so the else branch
                    // removes it. While taps go through this handler, the flag and the list stay
                    // in step.
                    if (numPage == 1) listInterestsCategoriesSelected.add(listInterests.get(position).getId());
                    else if (numPage == 2)
                        listInterestsTransportsSelected.add(listInterests.get(position).getId());

                    // The item is unselected, removing the interest from the list
                } else {
                    ((ViewHolderItem) holder).view.setBackground(ContextCompat.getDrawable(ctx, R.drawable.rounded_background_item_user_interests));
                    ((ViewHolderItem) holder).imageViewIcon.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
                    ((ViewHolderItem) holder).textViewName.setTextColor(getResources().getColor(R.color.black));

                    // remove(Object) drops the first entry equal to this id string.
                    if (numPage == 1)
                        listInterestsCategoriesSelected.remove(listInterests.get(position).getId());
                    else if (numPage == 2)
                        listInterestsTransportsSelected.remove(listInterests.get(position).getId());
                }

            });
        }

        @Override
        public int getItemCount() {
            return listInterests.size();
        }

        // Holder to each item view
        class ViewHolderItem extends RecyclerView.ViewHolder {
            final TextView textViewName;
            final ImageView imageViewIcon;
            final View view;

            /**
             * Finds the two child views once per inflated item so binding does not search the view
             * tree again.
             */
            public ViewHolderItem(View view) {
                super(view);

                textViewName = view.findViewById(R.id.textViewName);
                imageViewIcon = view.findViewById(R.id.imageViewIcon);
                this.view = view;
            }
        }
    }
}
