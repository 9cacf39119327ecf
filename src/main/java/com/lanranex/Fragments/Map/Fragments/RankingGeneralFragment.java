/*
 * Loads the monthly ranking, sending a POST with type "monthly_pois" through the shared
 * ApiRequestQueue each time the view is created, whether or not a user is stored. On rc 100, the
 * total is shown formatted by Tools.formatDotNumber and the ranking array becomes User rows. The
 * current user's row gets their position, or the user is appended when ranked beyond the listed
 * rows. user_position is read only when it is a JSON object, and without it no user is appended.
 * An empty result hides the list and shows the empty-state layout; otherwise a new RankingAdapter
 * is installed. A network error or rc 500 shows a server-error toast.
 */
package com.lanranex.Fragments.Map.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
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

public class RankingGeneralFragment extends Fragment {
    private RecyclerView recyclerViewRankingGlobal;
    private SharedPreferences settings;
    private RankingAdapter adapter;
    private TextView numRankingUsers;
    /**
     * This is 0 when no user is stored. It is matched as a string against each row's id to find
     * the current user.
     */
    private Integer idUserApp;
    /**
     * Used as the picture of the appended current-user row, since no picture is read from
     * user_position.
     */
    private String imageUserApp;
    private Context ctx;
    // Info of general user : position, points, totalUsers of ranking
    private String totalUser, nameUser, fullnameUser, level, positionUser, idUser, pointsUser;

    /**
     * Kept for the fragment's lifetime and cleared before each successful parse refills it.
     */
    private final ArrayList<User> listUsersRanking = new ArrayList<>();
    private LinearLayout parentLinearLayout;
    /**
     * Shown in place of the list when a successful response yields no rows.
     */
    private ConstraintLayout layoutEmptyRanking;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflates the same layout as the following ranking, so the same view ids are looked up.
        View view = inflater.inflate(R.layout.fragment_ranking_general, container, false);

        this.ctx = getActivity();

        // Get shared preferences of user
        this.settings = requireActivity().getSharedPreferences("UserInfo",0);
        // Get id of user
        idUserApp = settings.getInt("idUser", 0);
        // Get image of user
        imageUserApp = settings.getString("profilePic", "");

        // Recycler view items
        recyclerViewRankingGlobal = view.findViewById(R.id.recyclerViewRankingGlobal);

        // Text views
        numRankingUsers = view.findViewById(R.id.numRankingUsers);

        // Layout List Empty
        layoutEmptyRanking = view.findViewById(R.id.layoutEmptyRanking);

        // Get ranking in general
        getRankingGlobal();


        return view;
    }


    /**
     * Unlike getRankingSeguidores, this runs without checking for a stored user. In that case
     * user_position may not be an object, and no current-user row is appended.
     */
    private void getRankingGlobal() {

        try {

            // Params
            JSONObject params = new JSONObject();
            // Asks the server for the monthly ranking.
            params.put("type", "monthly_pois");

            VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.ranking-service.example/v19/ranking/getRanking.php", params, response -> {
                try {

                    JSONObject obj = new JSONObject(new String(response.data));

                    // Only 100 and 500 are handled, so any other code leaves the views as they
                    // were.
                    switch (obj.getInt("rc")) {
                        case 100:

                            JSONObject res = obj.getJSONObject("data");

                            //// Get total users
                            totalUser = res.getString("total_users");

                            //// Information about current user
                            if (res.get("user_position") instanceof JSONObject) {
                                // When user_position is not an object, these fields keep the
                                // values from the last response, or null on the first. res.get
                                // still requires the key to be present.
                                JSONObject info_user = res.getJSONObject("user_position");
                                positionUser = info_user.getString("pos");
                                nameUser = URLDecoder.decode(info_user.getString("username"), "UTF-8");
                                fullnameUser = info_user.getString("full_name");
                                level = info_user.getString("level");
                                idUser = info_user.getString("id");
                                pointsUser = info_user.getString("points");
                            }

                            //// Ranking users
                            JSONArray ranking = res.getJSONArray("ranking");
                            listUsersRanking.clear();
                            for (int i = 0; i < ranking.length(); i++) {

                                JSONObject user = ranking.getJSONObject(i);
                                String id = user.getString("id");
                                String username = URLDecoder.decode(user.getString("username"), "UTF-8");
                                String fullName = URLDecoder.decode(user.getString("full_name"), "UTF-8");
                                String profilePic = user.getString("profile_pic");
                                String points = user.getString("points");
                                String nivel = user.getString("level");



                                // Add User
                                User userAux = new User(id, username, fullName, profilePic, null);
                                // Add points
                                userAux.setPoints(points);
                                // Add level
                                userAux.setLevel(nivel);

                                // Set position of the current user
                                if (id.equals(idUserApp.toString())) {
                                    // positionUser is null here if no user_position object has
                                    // been received yet, and then the row gets null as its
                                    // position.
                                    userAux.setPosition(positionUser);
                                }

                                // This list is cleared before the loop, so each successful
                                // response replaces the rows already present.
                                listUsersRanking.add(userAux);

                            }

                            // Add user if nobody of top is him
                            if (positionUser != null) {
                                // Appends the current user only if their position lies beyond the
                                // listed rows. With 10 rows, position 11 is appended and position
                                // 10 is not. Positions of 1000 or more are shown as "-".
                                if (Integer.parseInt(positionUser) > listUsersRanking.size()) {
                                    // At the end of list of max ranking show, add user
                                    User userAux = new User(idUser, nameUser, fullnameUser, imageUserApp, null);
                                    // Add position if less of 1000, otherwise add "-"
                                    if (Integer.parseInt(positionUser) < 1000) {
                                        userAux.setPosition(positionUser);
                                    } else {
                                        userAux.setPosition("-");
                                    }
                                    // Add points
                                    userAux.setPoints(pointsUser);
                                    // Add level
                                    userAux.setLevel(level);
                                    // Add to top users
                                    listUsersRanking.add(userAux);
                                }
                            }


                            // Format total
                            String totalUserFormatted = Tools.formatDotNumber(totalUser);
                            // Set total
                            this.numRankingUsers.setText(totalUserFormatted);
                            // Setting adapter (if there is 1 user or more, set recycler, otherwise set layout list empty)
                            if (listUsersRanking.size() == 0) {
                                // Hide
                                this.recyclerViewRankingGlobal.setVisibility(View.GONE);
                                // Show
                                this.layoutEmptyRanking.setVisibility(View.VISIBLE);
                            }
                            else {
                                // Show
                                this.recyclerViewRankingGlobal.setVisibility(View.VISIBLE);
                                // Hide
                                this.layoutEmptyRanking.setVisibility(View.GONE);
                                // A new adapter and layout manager are installed on each non-empty
                                // response.
                                this.adapter = new RankingAdapter(listUsersRanking, this.ctx, idUserApp);
                                recyclerViewRankingGlobal.setLayoutManager(new LinearLayoutManager(this.ctx));
                                recyclerViewRankingGlobal.setAdapter(adapter);

                            }
                            break;

                        case 500:

                            // rc 500 and network errors both end in this same toast.
                            Toast.makeText(this.ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }, error -> Toast.makeText(this.ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());
            // Enqueues the request on the app's shared queue, and the lambdas above handle its
            // result later.
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(multipartRequest);



        } catch (JSONException e) {
            // Reached only if building the parameters fails, in which case no request is sent.
            e.printStackTrace();
        }

    }


}
