/*
 * Shows the countries of one continent from a user's gallery as a paged, searchable, sortable list
 * fetched from a remote API. onCreate reads the continent and user ids from the launching intent,
 * wires a debounced search box and starts the first fetch. getCountries posts the filters and
 * offset; its callback either rebuilds the adapter, layout manager and scroll listener for a fresh
 * load or appends a page to the shared listCountries. The endless scroll listener asks for more
 * pages while loadMore holds and logs an impression once per fully visible country. requestSeq
 * ties each response to the newest fresh load, and a finished search or a new sort order restarts
 * the list from offset 0.
 */
package com.lanranex.Activities.Gallery.Activities;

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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.lanranex.Activities.Gallery.Adapters.ListContinentCountriesAdapter;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.CustomListeners.EndlessRecyclerViewScrollListener;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.Fragments.Gallery.Adapter.ListCountriesAdapter;
import com.lanranex.Fragments.Gallery.Model.ListCountry;
import com.lanranex.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListContinentCountriesActivity extends AppCompatActivity {
    private Context ctx;
    private LinearLayout progressBar,linearLayoutEmptySearch;
    private RecyclerView recyclerViewCountries;
    private ListContinentCountriesAdapter adapter;
    private int idUserApp;
    private TextView textViewTitleToolbar;
    private String idContinent,nameContinent,idUserOther;
    /**
     * loadMore turns false once a page comes back shorter than LIMIT or empty, which stops further
     * page requests until resetItems sets it back for a fresh load. activityResult decides whether
     * onBackPressed hands the filter flags back to the caller.
     */
    private Boolean filterVisited = true, filterSaved = false,activityResult = false,loadMore = true;
    private String textSearch = "";
    /**
     * Index of the chosen item in the order-by dialog (0 alphabetical, 1 recent). -1 means nothing
     * is picked yet, so the dialog opens with no item checked; the value is sent to the server as
     * orderBy.
     */
    private Integer selectedOrderBy = -1;
    private ArrayList<ListCountry> listCountries = new ArrayList<>();
    /**
     * Debounce wait in milliseconds between the last qualifying keystroke and the search request.
     */
    private final long delay = 800;
    private long last_text_edit = 0;
    private final Handler handler = new Handler();
    private LinearLayoutManager linearLayoutManager;
    /**
     * Page size: it is passed to the scroll listener and compared with each appended page's length
     * to detect the last page.
     */
    private final Integer LIMIT = 20;
    private int countList = 0;
    /**
     * Bumped by every fresh load, while appended pages reuse the current value. A response whose
     * captured number no longer matches belongs to a superseded search or sort and is ignored.
     */
    private int requestSeq = 0;
    private LottieAnimationView progressLottie;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_continent_countries);
        ctx = this;
        SharedPreferences sharedPref = this.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // Defaults to 0 when no user id is stored. It is compared as text with idUserOther to
        // decide whether this gallery is the user's own.
        idUserApp = sharedPref.getInt("idUser",0);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            idContinent = extras.getString("idContinent");
            nameContinent = extras.getString("nameContinent");
            // Defaults to an empty string, which the analytics and menu code treat as "no other
            // user".
            idUserOther = extras.getString("idUserOther","");
        }

        EditText editTextSearchCountries = findViewById(R.id.editTextSearchCountries);
        editTextSearchCountries.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke cancels the pending search, so only the last edit in a burst can
                // trigger a request.
                handler.removeCallbacks(input_finish_checker);
                textSearch = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Searches run only for an empty box, which shows the full list again, or for at
                // least three characters. Typing "ab" cancels the pending search and schedules
                // none, while "abc" schedules one 800 ms later.
                if (s.length() == 0 || s.length() >= 3) {
                    last_text_edit = System.currentTimeMillis();
                    handler.postDelayed(input_finish_checker, delay);
                }
            }
        });

        progressBar = findViewById(R.id.countriesProgressBar);
        progressLottie = findViewById(R.id.progressLottie);
        progressBar.bringToFront();
        recyclerViewCountries = findViewById(R.id.recyclerViewCountries);
        linearLayoutEmptySearch = findViewById(R.id.linearLayoutEmptySearch);
        Toolbar toolbar =  findViewById(R.id.toolbar);
        textViewTitleToolbar = findViewById(R.id.main_toolbar_title);
        textViewTitleToolbar.setText(nameContinent);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setElevation(Tools.convertDpToPixel(getResources().getInteger(R.integer.elevation_toolbar), ctx));
        // The first load uses offset 0 and builds the adapter and the scroll listener.
        getCountries(false,0);
    }

    /**
     * Called after each fresh load because the layout manager is recreated then. Clearing the old
     * listeners first keeps only one active, so pages are not requested twice.
     */
    private void listenerScrollRecyclerView() {
        EndlessRecyclerViewScrollListener scrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager,LIMIT) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // The page number from the listener is sent as the request offset, but only while
                // more pages are expected.
                if (loadMore) {
                    getCountries(true,page);
                }
            }

            @Override
            public void setImpressionsItemsAnalytics() {
                super.setImpressionsItemsAnalytics();
                setVisibleItemsCountriesAnalytics();
            }
        };

        recyclerViewCountries.clearOnScrollListeners();
        recyclerViewCountries.addOnScrollListener(scrollListener);
    }

    /**
     * Logs an impression once for each completely visible country, using the item's visible flag
     * to skip ones already reported. The loading row's view holder is skipped. The event label
     * differs when browsing another user's gallery.
     */
    private void setVisibleItemsCountriesAnalytics() {
        //region impressions listCountries
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerViewCountries.getLayoutManager();
        int first = 0,last = 0;
        if (layoutManager != null) {
            first = layoutManager.findFirstCompletelyVisibleItemPosition();
            last = layoutManager.findLastCompletelyVisibleItemPosition();
        }
        // A value of -1 means no item is completely visible, so nothing is logged.
        if (first > -1) {
            for(int i = first ; i <= last ; i++){
                if(! (recyclerViewCountries.findViewHolderForAdapterPosition(i) instanceof ListCountriesAdapter.ViewHolderItemProgress)){
                    if (listCountries.size() > 0) {
                        if (!listCountries.get(i).isVisible()) {
                            listCountries.get(i).setVisible(true);
                            if (!idUserOther.equals("")) {
                                Tools.logFirebaseEvent(ctx,new String[]{"impression_type"},new String[]{"impression countries gallery other user activity"},"impressions",listCountries.get(i).getId(),Constants.ANALYTICS_TYPE_COUNTRY);
                            }else{
                                Tools.logFirebaseEvent(ctx,new String[]{"impression_type"},new String[]{"impression countries gallery activity"},"impressions",listCountries.get(i).getId(),Constants.ANALYTICS_TYPE_COUNTRY);
                            }
                        }
                    }
                }
            }
        }
        //endregion
    }

    private final Runnable input_finish_checker = new Runnable() {
        public void run() {
            // With delay 800, the check passes once more than 300 ms have passed since the last
            // qualifying edit. A run posted 800 ms after that edit satisfies it.
            if (System.currentTimeMillis() > (last_text_edit + delay - 500)) {
                getCountries(false,0);
                Tools.logFirebaseEvent(ctx,new String[]{"type","search"},new String[]{"search gallery pais",textSearch.trim()},"select_action");
            }
        }
    };

    /**
     * append false starts over: it hides the list and the empty view, shows the progress animation
     * and, on success, replaces the adapter. append true adds the page at offset to the current
     * list.
     */
    public void getCountries(Boolean append,Integer offset) {
        try{
            JSONObject data = new JSONObject();
            data.put("idUserOther",idUserOther);
            data.put("idContinent",idContinent);
            data.put("visited",filterVisited);
            data.put("saved",filterSaved);
            // The search text is URL-encoded before it goes into the JSON body. Country names come
            // back encoded and are decoded below.
            data.put("text", URLEncoder.encode(textSearch, "UTF-8"));
            data.put("offset",offset);
            data.put("orderBy",selectedOrderBy);
            // Captured per request and compared in the response callback to drop stale replies.
            final int seq = append ? requestSeq : ++requestSeq;
            VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST, "https://api.gallery.example/v19/places/getUserContinentCountries.php", data, response -> {
                if (seq != requestSeq) return;
                try {
                    JSONObject json = new JSONObject(new String(response.data));
                    int rc = json.getInt("rc");
                    // Clearing waits until a valid rc has been read. A reply that fails to parse
                    // therefore leaves the previous items for showListAfterError to show again.
                    if (!append) {
                        resetItems();
                    }
                    // rc 100 carries a data array, 101 means no countries matched, and 500 is a
                    // server error.
                    switch (rc) {
                        case 100:
                            JSONArray array = json.getJSONArray("data");
                            //region add items
                            for(int i = 0 ; i < array.length() ; i++){
                                JSONObject currentObject = array.getJSONObject(i);
                                String idCountry = currentObject.getString("id_country");
                                String nameCountry = URLDecoder.decode(currentObject.getString("name_country"),"UTF-8");
                                String imageCountry = currentObject.getString("image_country");
                                ListCountry country = new ListCountry(idCountry,nameCountry,imageCountry);
                                listCountries.add(country);
                                countList = listCountries.size();
                            }
                            //endregion
                            if (append) {
                                if (array.length() < LIMIT) {
                                    loadMore = false;
                                    adapter.lastLoadPagination(true);
                                }
                                adapter.setListCountries(listCountries);
                                adapter.notifyItemRangeInserted(listCountries.size() - array.length(), array.length());
                                showErrorMessages();
                            }else{
                                // A fresh load recreates the adapter and layout manager, so the
                                // scroll listener is rebuilt around the new layout manager.
                                adapter = new ListContinentCountriesAdapter(ctx, listCountries,idUserOther);
                                linearLayoutManager = new LinearLayoutManager(getBaseContext());
                                recyclerViewCountries.setLayoutManager(linearLayoutManager);
                                recyclerViewCountries.setAdapter(adapter);
                                listenerScrollRecyclerView();
                                loadCountries();

                            }
                            progressBar.setVisibility(View.GONE);
                            recyclerViewCountries.setVisibility(View.VISIBLE);
                            break;

                        case 101:// no countries found

                            recyclerViewCountries.setVisibility(View.VISIBLE);
                            // A fresh load with no results swaps in an empty list so the adapter
                            // shows nothing. An empty appended page marks the end of pagination.
                            if (!append) {
                                listCountries = new ArrayList<>();
                                if (adapter == null) {
                                    adapter = new ListContinentCountriesAdapter(ctx, listCountries,idUserOther);
                                }else{
                                    adapter.setListCountries(listCountries);
                                    adapter.notifyDataSetChanged();
                                }
                                loadCountries();
                            }else{
                                loadMore = false;
                                adapter.lastLoadPagination(true);
                                adapter.notifyDataSetChanged();
                            }
                            break;

                        case 500:
                            // A server error keeps whatever items are already in the list.
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            showListAfterError();
                            break;

                    }
                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                    showListAfterError();
                }
            }, error -> {
                // A network failure shows the same toast and restores the list view with its
                // current items.
                Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                showListAfterError();
            }) {
            };
            // Only fresh loads hide the list behind the progress view; appended pages leave the
            // list visible while loading.
            if (!append) {
                recyclerViewCountries.setVisibility(View.GONE);
                linearLayoutEmptySearch.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                progressLottie.playAnimation();
            }
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(request);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void loadCountries() {
        showErrorMessages();
        progressBar.setVisibility(View.GONE);
    }

    private void showListAfterError() {
        progressBar.setVisibility(View.GONE);
        recyclerViewCountries.setVisibility(View.VISIBLE);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void showErrorMessages() {
        // The empty-search view appears only when there are no items and the search text is not
        // empty. An empty list with no search shows neither the list content nor that view.
        if (adapter.listCountries.isEmpty()) {
            if (textSearch.equals("")) {
                linearLayoutEmptySearch.setVisibility(View.GONE);
            } else {
                linearLayoutEmptySearch.setVisibility(View.VISIBLE);
            }
        } else {
            linearLayoutEmptySearch.setVisibility(View.GONE);
        }
    }

    /**
     * Runs before a fresh load's results are added. It re-enables paging and clears the adapter's
     * last-page state.
     */
    private void resetItems() {
        listCountries.clear();
        loadMore = true;
        if (adapter != null) {
            adapter.lastLoadPagination(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The order menu appears only on the user's own gallery. Otherwise no menu items are
        // added, and the title gets right padding instead.
        if (idUserOther.equals(String.valueOf(idUserApp))) {
            getMenuInflater().inflate(R.menu.menu_list_country, menu);
        }else{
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
        // When set, the current visited and saved filter flags go back to the caller with
        // RESULT_OK.
        if (activityResult) {
            Intent intent = new Intent();
            intent.putExtra("filterVisited",filterVisited);
            intent.putExtra("filterSaved",filterSaved);
            setResult(RESULT_OK, intent);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.orderBy) {
            String[] items = new String[]{getString(R.string.alphabetically),getString(R.string.recent)};
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.order));
            // The single-element array holds the choice until OK is pressed, because the lambda
            // cannot assign a local variable. Cancel leaves selectedOrderBy unchanged.
            final int[] pendingOrderBy = {selectedOrderBy};
            builder.setSingleChoiceItems(items, selectedOrderBy, (dialog, item1) -> pendingOrderBy[0] = item1);
            builder.setNegativeButton(getString(R.string.cancel), (dialog, id) -> dialog.dismiss());
            builder.setPositiveButton(getString(R.string.ok), (dialog, item12) -> {
                selectedOrderBy = pendingOrderBy[0];
                dialog.dismiss();
                // Applying a sort reloads from offset 0. The logged label follows the picked
                // index: 0 is alphabetical, anything else is recent.
                getCountries(false,0);
                if (selectedOrderBy == 0) {
                    Tools.logFirebaseEvent(ctx,new String[]{"type"},new String[]{"order by alphabetic gallery"},"select_action");
                }else{
                    Tools.logFirebaseEvent(ctx,new String[]{"type"},new String[]{"order by recent gallery"},"select_action");
                }
            });
            builder.show();
        }

        return super.onOptionsItemSelected(item);
    }
}
