/*
 * Shows another user's created routes as a paged list and logs analytics for scrolling and for
 * each route seen on screen. onCreateView asks for the first page. The response handler builds the
 * layout manager, adapter and endless-scroll listener only for that first page. The listener then
 * asks for later pages, which the same handler appends to listRoutes. listRoutes is shared by the
 * handler, the adapter and the impression logger, and each route's visible flag stops a second
 * impression for it.
 */
package com.lanranex.Fragments.Profile.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.lanranex.Activities.Profile.Adapters.ProfileRoutesAdapter;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.CustomListeners.EndlessRecyclerViewScrollListener;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.Fragments.Profile.Models.ProfileRoute;
import com.lanranex.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built through the two-argument constructor, because getUserRoutes and the analytics calls read
 * ctx and idUser, which the empty constructor leaves null.
 */
public class ProfileOtherRoutesFragment extends Fragment {

    private Context ctx;

    /**
     * Page size given to the scroll listener; a later page with fewer rows than this ends paging.
     */
    private final Integer LIMIT = 20;

    private RecyclerView recyclerViewRoutes;
    private LinearLayoutManager linearLayoutManager;
    private ProfileRoutesAdapter adapter;
    /**
     * Replaced rather than cleared on a first-page load or an empty first response, so the adapter
     * is handed the new reference each time.
     */
    private ArrayList<ProfileRoute> listRoutes = new ArrayList<>();
    /**
     * True until a later page comes back short or with rc 101; each first-page success sets it
     * back to true.
     */
    private Boolean loadMore = true;
    private int countList = 0;
    private FrameLayout progressBar;
    private LinearLayout layoutRutasVacioOther;
    /**
     * The profile owner's id, sent in the request, used as the analytics label and passed to the
     * adapter next to the viewer's own id.
     */
    private Integer idUser;

    public ProfileOtherRoutesFragment(Context ctx, Integer idUser) {
        this.ctx = ctx;
        this.idUser = idUser;
    }
    public ProfileOtherRoutesFragment(){ }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_profile_other_routes, container, false);

        progressBar = v.findViewById(R.id.progressBar);
        progressBar.bringToFront();

        layoutRutasVacioOther = v.findViewById(R.id.layoutRutasVacioOther);
        recyclerViewRoutes = v.findViewById(R.id.lista_perfil_rutas);
        // The first load uses offset 0 and loadMoreList false, so the spinner shows and the
        // adapter is built when the response arrives.
        getUserRoutes(false, 0);


        return v;

    }

    private void listenerScrollRecyclerView() {
        // Reads linearLayoutManager, so this runs only from the first-page success branch, after
        // the manager is created.
        EndlessRecyclerViewScrollListener endlessScrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager, LIMIT) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                if(loadMore){
                    // The listener's page value is sent unchanged as the request offset.
                    getUserRoutes(true, page);
                    Tools.logFirebaseEvent(ctx, new String[]{"screen_name"},
                            new String[]{"profile other routes"}, "scroll", idUser.toString(), Constants.ANALYTICS_TYPE_PROFILE);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Every scroll rechecks impressions, with requestData false so nothing is logged
                // unless the fragment is marked visible.
                setVisibleRoutesAnalytics(false);
            }
        };

        recyclerViewRoutes.addOnScrollListener(endlessScrollListener);

    }

    /**
     * Only reads listRoutes, so it is called after the list has been replaced for a first load.
     */
    private void loadRoutes(){
        if(listRoutes.size() == 0){
            // LAYOUT VACIO
            layoutRutasVacioOther.setVisibility(View.VISIBLE);
        }
        else{
            layoutRutasVacioOther.setVisibility(View.GONE);
        }
    }

    private void getUserRoutes(Boolean loadMoreList, Integer offset){

        String url = "https://api.routes-app.example/v19/routes/getUserCreatedRoutes.php";

        try {
            JSONObject js = new JSONObject();
            js.put("idUser", idUser);
            js.put("filter", "-1");
            js.put("offset", offset);


            // The rc field picks the branch: 100 carries rows, 101 means none, 500 shows a server
            // error; any other value only hides the spinner.
            VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, url, js, response -> {
                try {
                    JSONObject jsonObject = new JSONObject(new String(response.data));
                    int rc = jsonObject.getInt("rc");
                    switch (rc){
                        case 100:
                            // RUTAS
                            JSONArray mJsonArray = jsonObject.getJSONArray("data");
                            // The first page replaces what an earlier view of this fragment
                            // loaded, and paging starts again.
                            if(!loadMoreList){
                                listRoutes = new ArrayList<>();
                                loadMore = true;
                            }
                            for(int i =0; i<mJsonArray.length(); i++){
                                JSONObject mJsonObject = mJsonArray.getJSONObject(i);
                                String id = mJsonObject.getString("id");
                                // Name and image arrive URL-encoded and are decoded as UTF-8; a
                                // throw here drops the rest of the response.
                                String name = URLDecoder.decode(mJsonObject.getString("name"), "UTF-8");
                                String image = URLDecoder.decode(mJsonObject.getString("image"), "UTF-8");
                                String distance = mJsonObject.getString("distance");
                                // The raw value gets " %" appended, so "45" becomes "45 %".
                                String percentageVisited = mJsonObject.getString("percentage_visited") + " %";
                                String numMarkers = "";
                                String rating = mJsonObject.getString("avg_rating");

                                ProfileRoute currentRoute = new ProfileRoute(id, name, image, percentageVisited, null, null, false, distance, numMarkers);
                                currentRoute.setRating(rating);
                                listRoutes.add(currentRoute);
                                // Tracks the list size after each added row.
                                countList = listRoutes.size();
                            }

                            if(loadMoreList){
                                // A short page is the last one: 12 rows against a limit of 20
                                // stops paging. A full page of 20 leaves paging on, and the next
                                // request may return rc 101 instead.
                                if(mJsonArray.length() < LIMIT){
                                    loadMore = false;
                                    adapter.lastLoadPagination(true);
                                }
                                adapter.setListRoutes(listRoutes);
                                // The new rows sit at the end, so the insert starts at size minus
                                // page length: 32 rows after adding 12 gives positions 20 to 31.
                                adapter.notifyItemRangeInserted(listRoutes.size() - mJsonArray.length(), mJsonArray.length());
                            }
                            else{
                                // Only the first page creates these, and the append branch relies
                                // on adapter existing. The viewer's id comes from the "UserInfo"
                                // preferences, or 0 if it is absent.
                                linearLayoutManager = new LinearLayoutManager(ctx);
                                recyclerViewRoutes.setLayoutManager(linearLayoutManager);
                                adapter = new ProfileRoutesAdapter(ctx, listRoutes, String.valueOf(ctx.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getInt("idUser", 0)), idUser.toString());
                                recyclerViewRoutes.setAdapter(adapter);

                                // Scroll listener
                                listenerScrollRecyclerView();

                                loadRoutes();
                            }

                            break;
                        case 101:
                            // NO DATA TO SHOW
                            if(loadMoreList){
                                loadMore = false;
                                adapter.lastLoadPagination(true);
                                adapter.notifyDataSetChanged();
                            }
                            else{
                                // An empty first load can arrive before any adapter exists, so the
                                // adapter is updated only when present, and the empty layout is
                                // shown either way.
                                listRoutes = new ArrayList<>();
                                if(adapter != null){
                                    adapter.setListRoutes(listRoutes);
                                    adapter.notifyDataSetChanged();
                                }

                                loadRoutes();
                            }
                            break;
                        case 500:
                            // The list and paging state are left as they were.
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;
                    }

                    // This is reached for every rc, known or not. It is not reached when parsing
                    // throws; the error listener hides the spinner too.
                    progressBar.setVisibility(View.GONE);

                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }, error -> {
                // Network failures leave loadMore unchanged, so a later scroll can ask again.
                Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.GONE);
            });

            // Later pages do not show the full-screen spinner.
            if(!loadMoreList){
                progressBar.setVisibility(View.VISIBLE);
            }

            // The response arrives asynchronously, so adapter and linearLayoutManager stay null
            // until the first successful response.
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(multipartRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Defaults to false; only setMenuVisibility changes it.
     */
    private boolean isFragmentVisible = false;
    @Override
    public void setMenuVisibility(boolean isVisibleToUser) {
        super.setMenuVisibility(isVisibleToUser);
        isFragmentVisible = isVisibleToUser;

    }


    /**
     * requestData true logs even when the fragment is not marked visible. Each completely visible
     * route is logged once and then flagged. A position of -1 means no row is fully visible, so
     * nothing is logged; a null manager leaves both ends at 0, so only position 0 is checked.
     */
    public void setVisibleRoutesAnalytics(boolean requestData){
        if(isFragmentVisible || requestData) {
            int firstVisibleInListView = 0, lastVisibleInListView = 0;

            // Obtener posición del primer y ultimo elemento visible.
            LinearLayoutManager linearLayoutManager = ((LinearLayoutManager) recyclerViewRoutes.getLayoutManager());
            if (linearLayoutManager != null) {
                firstVisibleInListView = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
                lastVisibleInListView = linearLayoutManager.findLastCompletelyVisibleItemPosition();
            }
            if(firstVisibleInListView > -1){
                for (int i = firstVisibleInListView; i <= lastVisibleInListView; i++) {

                    // The loading row has no route behind it.
                    if (recyclerViewRoutes.findViewHolderForAdapterPosition(i) instanceof ProfileRoutesAdapter.ViewHolderItemProgress) {
                        continue;
                    }

                    if(listRoutes.size() > 0) {
                        if(!listRoutes.get(i).isVisible()){
                            listRoutes.get(i).setVisible(true);
                            Tools.logFirebaseEvent(ctx, new String[]{"impression_type"},
                                    new String[]{"impression other user profile route"}, "impressions", listRoutes.get(i).getId(), Constants.ANALYTICS_TYPE_ROUTE);
                        }
                    }
                }
            }

        }
    }


}
