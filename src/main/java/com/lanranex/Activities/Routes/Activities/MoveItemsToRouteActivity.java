/*
 * Lists the routes the user has created, in pages, so the items passed in can be moved into one of
 * them. onCreate reads the user id from the "UserInfo" preferences and the source route, items and
 * folder from the extras, then requests the first page with getUserRoutes. The first successful
 * reply calls loadRoutes, which builds the adapter, layout manager and endless-scroll listener.
 * Later pages are requested by that listener and appended to listRoutes, the list shared with the
 * adapter. The loadMore flag stops paging once the server signals the end.
 */
package com.lanranex.Activities.Routes.Activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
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

public class MoveItemsToRouteActivity extends AppCompatActivity{

    private Context ctx;
    private LottieAnimationView progressLottie;
    private RecyclerView recyclerViewRoutes;
    private LinearLayout routeProgressBar;
    private CustomAdapterRoutes adapter;
    private LinearLayout linearLayoutEmptyView;
    /**
     * Page size; a load-more reply shorter than this ends pagination.
     */
    private final Integer LIMIT = 20;
    private String idRoute;
    private String idFolder;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Holds every route received so far; each reply appends to it, and the adapter is given this
     * same list.
     */
    private ArrayList<ProfileRoute> listRoutes = new ArrayList<>();
    private ArrayList<String> listItems;
    /**
     * Cleared when a later page is short or empty; the scroll listener checks it before each
     * request.
     */
    private Boolean loadMore = true;
    private Integer idUserApp;
    /**
     * Number of routes added by the latest reply, used as the count of inserted rows.
     */
    private int countList = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_move_items_to_route);

        ctx = this;
        SharedPreferences sharedPref = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // Falls back to user id 0 when no id was saved.
        idUserApp = sharedPref.getInt("idUser", 0);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The source route comes from the "idRouteFrom" extra and is sent as "idRoute" in each
            // request.
            idRoute = extras.getString("idRouteFrom");
            listItems = (ArrayList<String>) extras.get("items");
            idFolder = extras.getString("idFolder");
        }

        linearLayoutEmptyView = findViewById(R.id.linearLayoutEmptyView);
        progressLottie = findViewById(R.id.progressLottie);
        recyclerViewRoutes = findViewById(R.id.recyclerViewMyRoutes);
        routeProgressBar = findViewById(R.id.routeProgressBar);

        // Inicializamos el Toolbar propio de esta actividad.
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView tvTitle = findViewById(R.id.main_toolbar_title);
        tvTitle.setText(ctx.getResources().getString(R.string.my_routes));
        tvTitle.setPadding(0, 0,
                (int) Tools.convertDpToPixel(getResources().getInteger(R.integer.spacing_item_toolbar), ctx), 0);
        toolbar.setElevation(Tools.convertDpToPixel(getResources().getInteger(R.integer.elevation_toolbar), ctx));
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_cross_editar_perfil);

        // The first page is requested with offset 0; the list, adapter and scroll listener are set
        // up only when its reply arrives.
        getUserRoutes(false, 0);
    }

    /**
     * Needs linearLayoutManager, so it is called from loadRoutes after the manager is created.
     */
    private void listenerScrollRecyclerView() {
        EndlessRecyclerViewScrollListener scrollViewListener = new EndlessRecyclerViewScrollListener(linearLayoutManager, LIMIT) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // The page value from the listener is passed unchanged as the request offset.
                if (loadMore) {
                    getUserRoutes(true, page);
                }
            }
        };
        recyclerViewRoutes.addOnScrollListener(scrollViewListener);
    }


    /**
     * Método que muestra la barra de progreso.
     */
    public void showProgressBar() {
        // The Lottie animation is started before the container is shown; hideProgressBar only
        // hides the container.
        progressLottie.playAnimation();
        routeProgressBar.setVisibility(LinearLayout.VISIBLE);
    }


    /**
     * Método que oculta la barra de progreso.
     */
    public void hideProgressBar(){
        routeProgressBar.setVisibility(LinearLayout.GONE);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Each call replaces the adapter and adds another scroll listener; getUserRoutes calls it only
     * for first-load replies, while later pages are appended through the existing adapter.
     */
    private void loadRoutes() {
        /*
          Cargamos el RecyclerView de rutas con sus items correspondientes.
         */
        adapter = new CustomAdapterRoutes(ctx, listRoutes, listItems, idFolder);
        linearLayoutManager = new LinearLayoutManager(getBaseContext());
        recyclerViewRoutes.setLayoutManager(linearLayoutManager);
        recyclerViewRoutes.setAdapter(adapter);

        listenerScrollRecyclerView();

        // For example, rc 101 on the first load leaves the list empty, so the empty message is
        // shown.
        if(listRoutes.size() == 0){
            /*
                Si no hay ninguna ruta
                mostramos el mensaje de vacío
             */
            linearLayoutEmptyView.setVisibility(View.VISIBLE);
        } else {
            linearLayoutEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Método encargado de descargar las rutas
     * creadas por un usuario y construir los objetos correspondientes.
     */
    private void getUserRoutes(Boolean isLoadMore, int offset) {

        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("idUser", idUserApp); // Establecemos el id del usuario en el cuerpo del POST.
            jsonBody.put("idRoute", idRoute);
            jsonBody.put("offset", offset);
            String url = "https://api.backend-service.example/v19/routes/getUserCreatedRoutes.php";
            VolleyMultipartRequest jsonObjectRequest = new VolleyMultipartRequest(Request.Method.POST, url,
                jsonBody,
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(response.data));
                        int rc = jsonObject.getInt("rc");
                        switch (rc) {
                            case 100:
                                JSONArray responseArray = jsonObject.getJSONArray("data");
                                // Position where the new rows start, taken before appending. With
                                // 20 routes already listed it is 20, so rows from 20 onward are
                                // notified as inserted.
                                int lastPosition = listRoutes.size();
                                countList = 0;
                                for (int i = 0; i < responseArray.length(); i++) {
                                    JSONObject jsonResultRoutes = responseArray.getJSONObject(i);
                                    String ltidRoute = jsonResultRoutes.getString("id");
                                    String ltname = jsonResultRoutes.getString("name");
                                    ltname = URLDecoder.decode(ltname, "UTF-8");
                                    String lturlImage = jsonResultRoutes.getString("image");
                                    lturlImage = URLDecoder.decode(lturlImage, "UTF-8");
                                    String ltkilometers = jsonResultRoutes.getString("distance");
                                    // The visited percentage is shown with a suffix, so "45"
                                    // becomes "45 %".
                                    String ltpercentage_visited = jsonResultRoutes.getString("percentage_visited") + " %";
                                    String lt_items_count = jsonResultRoutes.getString("num_items");
                                    boolean ltpromoted = jsonResultRoutes.getBoolean("promoted");
                                    String avgRating = jsonResultRoutes.getString("avg_rating");
                                    ProfileRoute newRoute = new ProfileRoute(ltidRoute,ltname,lturlImage,ltpercentage_visited,null,null,ltpromoted,ltkilometers,lt_items_count);
                                    newRoute.setRating(avgRating);
                                    listRoutes.add(newRoute);
                                    countList++;
                                }
                                // On the first load a short page does not clear loadMore. Paging
                                // stops only when a later request returns fewer than LIMIT routes
                                // or rc 101.
                                if(!isLoadMore) {
                                    loadRoutes();
                                } else {
                                    // For example, a load-more reply of 7 routes is below 20, so
                                    // loadMore is cleared and the adapter is told this was the
                                    // last page.
                                    if (responseArray.length() < LIMIT) {
                                        loadMore = false;
                                        adapter.lastLoadPagination(true);
                                    }
                                    adapter.setListRoutes(listRoutes);
                                    adapter.notifyItemRangeInserted(lastPosition, countList);
                                }
                                break;
                            case 101:
                                if(!isLoadMore) {
                                    // On the first load, an empty result starts from a fresh list
                                    // so that loadRoutes shows the empty view.
                                    listRoutes = new ArrayList<>();
                                    loadRoutes();
                                } else {
                                    loadMore = false;
                                    adapter.lastLoadPagination(true);
                                }
                                break;
                            case 500:
                                Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } catch (JSONException | UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                },
                error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(jsonObjectRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
