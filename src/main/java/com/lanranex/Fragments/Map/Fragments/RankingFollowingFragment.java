/*
 * Loads the ranking of users the current user follows, but only when a user id is stored in the
 * "UserInfo" preferences. A POST with type "following" goes through the shared ApiRequestQueue. On
 * rc 100, the response's total, the current user's position data and the ranking array are parsed
 * into User rows. The current user's row is tagged with their position, or the user is appended at
 * the end when that position lies beyond the listed rows. The total is shown and a new
 * RankingAdapter is installed. A network error or rc 500 shows a server-error toast, and any other
 * rc leaves the screen untouched.
 */
package com.lanranex.Fragments.Map.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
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

public class RankingFollowingFragment extends Fragment {
    private RecyclerView recyclerViewRankingFollowing;
    private SharedPreferences settings;
    private RankingAdapter adapter;
    /**
     * This is 0 when no user is stored, which onCreateView treats as not logged in. It is compared
     * as a string against each ranking row's id.
     */
    private Integer idUserApp;
    /**
     * Supplies the picture for the appended current-user row, since no picture is read from
     * user_position.
     */
    private String imageUserApp;
    private Context ctx;
    // Info of general user : position, points, totalUsers of ranking
    private String totalUser, nameUser, fullnameUser, level, positionUser, idUser, pointsUser;

    /**
     * Kept for the fragment's lifetime and cleared at the start of each successful parse.
     */
    private final ArrayList<User> listUsersRanking = new ArrayList<>();
    private TextView numRankingUsers;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_ranking_general, container, false);

        this.ctx = getActivity();

        // Get shared preferences of user
        this.settings = requireActivity().getSharedPreferences("UserInfo",0);
        // Get id of user
        idUserApp = settings.getInt("idUser", 0);
        // Defaults to an empty string when no picture is stored.
        imageUserApp = settings.getString("profilePic", "");

        // Recycler view items
        recyclerViewRankingFollowing = view.findViewById(R.id.recyclerViewRankingGlobal);

        numRankingUsers = view.findViewById(R.id.numRankingUsers);

        // Check if user is logged
        if (settings.getInt("idUser", 0) != 0) {

            // Get ranking of followed users
            getRankingSeguidores();
        }


        return view;
    }

    private void getRankingSeguidores() {

        try {

            // Params
            JSONObject params = new JSONObject();
            // Asks the server for the ranking of followed users.
            params.put("type", "following");

            VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.ranking-service.example/v19/ranking/getRanking.php", params, response -> {
                try {


                    // The body is decoded with the platform default charset. The numeric rc field
                    // carries the server's status.
                    JSONObject obj = new JSONObject(new String(response.data));

                    // Only 100 and 500 are handled, so any other code changes nothing on screen.
                    switch (obj.getInt("rc")) {
                        case 100:

                            JSONObject res = obj.getJSONObject("data");

                            //// Get total users
                            totalUser = res.getString("total_users");

                            //// Information about current user
                            JSONObject info_user = res.getJSONObject("user_position");
                            positionUser = info_user.getString("pos");
                            // URLDecoder turns percent escapes into characters and '+' into
                            // spaces; for example, "a+b%21" becomes "a b!".
                            nameUser = URLDecoder.decode(info_user.getString("username"), "UTF-8");
                            fullnameUser = URLDecoder.decode(info_user.getString("full_name"), "UTF-8");
                            level = info_user.getString("level");
                            idUser = info_user.getString("id");
                            pointsUser = info_user.getString("points");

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
                                    // Ids are compared as strings, so a stored id of 42 matches
                                    // the row id "42". Only that row receives the position.
                                    userAux.setPosition(positionUser);
                                }

                                // This list is cleared before the loop, so rows from each successful
                                // response replace those already present.
                                listUsersRanking.add(userAux);

                            }



                            // Add user if nobody of top is him
                            if (Integer.parseInt(positionUser) > listUsersRanking.size()) {
                                // At the end of list of max ranking show, add user
                                User userAux = new User(idUser, nameUser, fullnameUser, imageUserApp, null);
                                // Add position if less of 1000, otherwise add "-"
                                if (Integer.parseInt(positionUser) < 1000) {
                                    // Example with 10 rows: position "37" is appended showing 37,
                                    // and "1200" is appended showing "-". Position "8" never
                                    // reaches this point, because that user is already among the
                                    // rows.
                                    userAux.setPosition(positionUser);
                                }
                                else {
                                    userAux.setPosition("-");
                                }
                                // Add points
                                userAux.setPoints(pointsUser);
                                // Add level
                                userAux.setLevel(level);
                                // Add to top users
                                listUsersRanking.add(userAux);
                            }


                            // Set total
                            this.numRankingUsers.setText(totalUser);
                            // Setting adapter
                            this.adapter = new RankingAdapter(listUsersRanking, this.ctx, idUserApp);
                            // A new layout manager and adapter are installed after each successful
                            // response.
                            recyclerViewRankingFollowing.setLayoutManager(new LinearLayoutManager(this.ctx));
                            recyclerViewRankingFollowing.setAdapter(adapter);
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
