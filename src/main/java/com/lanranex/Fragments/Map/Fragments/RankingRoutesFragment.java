/*
 * Shows a ranking of users scored by routes. On view creation it reads the app user's id and
 * picture from the "UserInfo" preferences, binds the views, then sends one POST to the ranking
 * endpoint through the shared request queue. The reply callback parses the listed rows into User
 * objects and may append the app user as an extra last row. It then either shows the list through
 * a RankingAdapter or swaps in the empty-state layout. The callbacks cast the context to
 * RankingActivity to hide its progress bar, so the fragment must be hosted by that activity, and
 * the views must be bound before the request is sent.
 */
package com.lanranex.Fragments.Map.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.lanranex.Activities.Map.Activities.RankingActivity;
import com.lanranex.Constants.Tools;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.Fragments.Map.Adapters.RankingAdapter;
import com.lanranex.Fragments.Profile.Models.User;
import com.lanranex.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankingRoutesFragment extends Fragment {
    /**
     * Host activity captured in onCreateView; used for resources, the adapter, the request queue
     * and the RankingActivity cast inside the reply callbacks.
     */
    private Context ctx;

    private SharedPreferences settings;

    private TextView numRankingUsers;
    private ConstraintLayout layoutEmptyRanking;

    private RecyclerView recyclerViewRankingGlobal;
    private RankingAdapter adapter;

    /**
     * Filled from the reply's "user_position" object; when a reply lacks that object they keep
     * whatever an earlier reply set, or null at first.
     */
    private String positionUser, totalRoutes, nameUser, fullnameUser, level, idUser, routesUser;

    /**
     * The app user's id from preferences, 0 when absent; compared as a string with each row's id
     * to give that row its position.
     */
    private Integer idUserApp;

    /**
     * Profile picture from preferences, "" when absent; used as the picture of the appended extra
     * row instead of a value from the reply.
     */
    private String imageUserApp;

    /**
     * Final list handed to the adapter; the same instance is cleared and refilled on each
     * successful reply.
     */
    private final ArrayList<User> listUsersRanking = new ArrayList<>();

    private LinearLayout parentLinearLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates the general ranking layout and relabels its points header for routes below.
        View view = inflater.inflate(R.layout.fragment_ranking_general, container, false);

        ctx = getActivity();

        // Mode 0 is Context.MODE_PRIVATE; the same "UserInfo" file is read elsewhere for the
        // signed-in id.
        settings = requireActivity().getSharedPreferences("UserInfo", 0);
        idUserApp = settings.getInt("idUser", 0);
        imageUserApp = settings.getString("profilePic", "");

        recyclerViewRankingGlobal = view.findViewById(R.id.recyclerViewRankingGlobal);
        numRankingUsers = view.findViewById(R.id.numRankingUsers);
        TextView textViewPoints = view.findViewById(R.id.textViewPoints);
        textViewPoints.setText(R.string.ranking_title_points_routes);
        TextView textViewTitleHeader = view.findViewById(R.id.textViewTitleHeader);

        layoutEmptyRanking = view.findViewById(R.id.layoutEmptyRanking);


        // setCompoundDrawables draws only with explicit bounds, hence the 29x32 dp size; a missing
        // drawable leaves null, and then no icon is shown.
        Drawable img = ContextCompat.getDrawable(ctx, R.drawable.ic_map_add_to_route);
        if (img != null) {
            img.setBounds(0, 0, (int) Tools.convertDpToPixel(29, ctx), (int) Tools.convertDpToPixel(32, ctx));
        }
        numRankingUsers.setCompoundDrawables(img, null, null, null);


        // DB Connect
        getRankingRoutes();



        return view;
    }

    // Get monthly routes
    private void getRankingRoutes() {
        // POSTs type "monthly_routes" and fills listUsersRanking from the reply. The list is
        // cleared before the reply's rows are added, so another call in the same instance replaces
        // the existing rows.
        try {
            // The request body carries only the ranking type string.
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("type", "monthly_routes");


            // Both handlers run after onCreateView has returned, and they use the views and ctx
            // bound there.
            VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.app-host.example/v19/ranking/getRanking.php", jsonParams,
                    response -> {
                        try {
                            // The body must be a JSON object with an int "rc"; a code other than
                            // 100 or 500 matches no case, so the views stay as they are and the
                            // progress bar stays shown.
                            JSONObject obj = new JSONObject(new String(response.data));
                            switch (obj.getInt("rc")) {
                                case 100:
                                    listUsersRanking.clear();
                                    JSONObject jsonObjectData = obj.getJSONObject("data");
                                    // Total routes for the header, read even when the ranking
                                    // array is empty.
                                    totalRoutes = jsonObjectData.getString("num_routes");
                                    // Only a JSON object here updates the user fields; any other
                                    // value, such as JSON null, leaves them as they were, and a
                                    // missing key throws JSONException, caught below.
                                    if(jsonObjectData.get("user_position") instanceof JSONObject) {
                                        JSONObject jsonObjectUserPosition = jsonObjectData.getJSONObject("user_position");

                                        positionUser = jsonObjectUserPosition.getString("pos");
                                        // Only the username is URL-decoded; full name, level, id
                                        // and routes are kept as sent.
                                        nameUser = URLDecoder.decode(jsonObjectUserPosition.getString("username"), "UTF-8");
                                        fullnameUser = jsonObjectUserPosition.getString("full_name");
                                        level = jsonObjectUserPosition.getString("level");
                                        idUser = jsonObjectUserPosition.getString("id");
                                        routesUser = jsonObjectUserPosition.getString("routes");
                                    } 

                                    JSONArray jsonArrayRanking = jsonObjectData.getJSONArray("ranking");
                                    for (int i = 0; i < jsonArrayRanking.length(); i++) {
                                        JSONObject jsonObjectRanking = jsonArrayRanking.getJSONObject(i);
                                        String id = jsonObjectRanking.getString("id");
                                        // Username and full name are URL-decoded per row; picture,
                                        // routes and level are kept raw.
                                        String username  = URLDecoder.decode(jsonObjectRanking.getString("username"), "UTF-8");
                                        String fullName = URLDecoder.decode(jsonObjectRanking.getString("full_name"), "UTF-8");
                                        String profilePic = jsonObjectRanking.getString("profile_pic");
                                        String routes = jsonObjectRanking.getString("routes");
                                        String level = jsonObjectRanking.getString("level");
                                        // The fifth constructor argument is null; routes are
                                        // stored as the row's points.
                                        User user = new User(id, username, fullName, profilePic, null);

                                        user.setPoints(routes);
                                        user.setLevel(level);
                                        // Only the row whose id equals the app user's id gets the
                                        // position from user_position.
                                        if(id.equals(idUserApp.toString())) {
                                            user.setPosition(positionUser);
                                        }

                                        listUsersRanking.add(user);
                                    }

                                    // Appends the app user as an extra last row only when their
                                    // position lies beyond the listed rows. For example, with 10
                                    // listed rows, position 11 adds a row and position 10 does
                                    // not.
                                    if(positionUser != null && Integer.parseInt(positionUser) > listUsersRanking.size()) {
                                        // The extra row takes id, username and full name from
                                        // user_position but the picture from preferences.
                                        User user = new User(idUser, nameUser, fullnameUser, imageUserApp, null);

                                        // Positions of 1000 or more show "-": 999 shows "999",
                                        // 1000 shows "-".
                                        if(Integer.parseInt(positionUser) < 1000) {
                                            user.setPosition(positionUser);
                                        }
                                        else {
                                            user.setPosition("-");
                                        }
                                        user.setPoints(routesUser);
                                        // Here level is the field from user_position; the loop's
                                        // local of the same name shadowed it only inside the loop.
                                        user.setLevel(level);
                                        listUsersRanking.add(user);
                                    }

                                    // Header shows the total routes through Tools.formatDotNumber.
                                    numRankingUsers.setText(Tools.formatDotNumber(totalRoutes));

                                    // The list is empty only when the reply listed no rows and no
                                    // extra row was appended.
                                    if(listUsersRanking.size() == 0) {
                                        recyclerViewRankingGlobal.setVisibility(View.GONE);
                                        layoutEmptyRanking.setVisibility(View.VISIBLE);
                                    }
                                    else {
                                        recyclerViewRankingGlobal.setVisibility(View.VISIBLE);
                                        layoutEmptyRanking.setVisibility(View.GONE);
                                        // Each successful reply builds a new adapter and layout
                                        // manager rather than notifying an existing adapter.
                                        adapter  = new RankingAdapter(listUsersRanking, ctx, idUserApp);
                                        recyclerViewRankingGlobal.setLayoutManager(new LinearLayoutManager(ctx));
                                        recyclerViewRankingGlobal.setAdapter(adapter);
                                    }

                                    ((RankingActivity) ctx).hideProgressBar();

                                    break;
                                // Server error: toast and hide the progress bar, leaving the list
                                // and its visibility untouched.
                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    ((RankingActivity) ctx).hideProgressBar();
                                    break;
                            }
                        } catch (JSONException | UnsupportedEncodingException e) {
                            // Parse and decoding failures are only logged, and the views keep
                            // their current state.
                            e.printStackTrace();
                        }

                    }, error -> {
                        // Network or HTTP failure gets the same toast and progress-bar handling as
                        // code 500.
                        Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                        ((RankingActivity) ctx).hideProgressBar();
                    });
            // Queued on the app-wide request queue obtained from ctx.
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(multipartRequest);

        } catch (JSONException e) {
            // Thrown only while building the JSON body; no request is queued then.
            e.printStackTrace();
        }
    }
}
