/*
 * Shows the user's communities in a RecyclerView, filled from a POST to a fixed endpoint, and
 * shows an empty-state panel when none come back. onCreateView binds the views and wires the join
 * card to open a dialog activity through an ActivityResultLauncher. It then registers that
 * launcher and starts the first fetch. Any RESULT_OK coming back through the launcher triggers
 * another fetch. The response callback rebuilds the list and either refreshes the existing adapter
 * or, the first time, creates it and hands it the same launcher. The lifecycle callbacks report
 * the screen as open or closed through Tools.
 */
package com.lanranex.Fragments.Communities.Fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanranex.Activities.Initial.Activities.InputCommunityDialogActivity;
import com.lanranex.Constants.Tools;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.Fragments.Communities.Adapters.CommunitiesAdapter;
import com.lanranex.Fragments.Communities.Models.Community;
import com.lanranex.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunitiesFragment extends Fragment {

    /**
     * Elapsed-realtime timestamp of the last accepted tap on the join card; starting at 0 lets the
     * first tap through once the device has been up for more than a second.
     */
    private long mLastClickTime = 0;
    /**
     * Debounce window in milliseconds for the join card.
     */
    private final Integer delayClick = 1000;

    /**
     * Replaced by a new list on every response rather than cleared in place, so the adapter is
     * handed a fresh reference each time.
     */
    private ArrayList<Community> listCommunities = new ArrayList<>();

    private LinearLayout layoutEmptyCommunities;
    private TextView textViewCommunitiesEmpty;

    private CommunitiesAdapter adapterCommunities;
    private RecyclerView recyclerViewCommunities;

    /**
     * Shared with the adapter, so a RESULT_OK from an activity started by the join card or by the
     * adapter reloads the list.
     */
    private ActivityResultLauncher<Intent> activityResultUpdateListCommunity;


    private Context ctx;
    public CommunitiesFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The host activity serves as the context for every toast, string, request queue and
        // adapter below; requireActivity throws if the fragment is not attached.
        ctx = requireActivity();

        View rootView = inflater.inflate(R.layout.fragment_communities, container, false);

        //Relation xml objects and java
        recyclerViewCommunities = rootView.findViewById(R.id.recyclerViewCommunities);
        layoutEmptyCommunities = rootView.findViewById(R.id.layoutEmptyCommunities);
        textViewCommunitiesEmpty = rootView.findViewById(R.id.textViewCommunitiesEmpty);

        CardView layoutJoinCommunity = rootView.findViewById(R.id.layoutJoinCommunity);

        //JOIN COMMUNITY
        layoutJoinCommunity.setOnClickListener(view->{

            // Example: a tap accepted at 5000 ms makes a tap at 5600 ms return here (600 < 1000),
            // while a tap at 6100 ms is accepted and moves the timestamp.
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                return;
            }

            mLastClickTime = SystemClock.elapsedRealtime();

            Intent intent = new Intent(ctx, InputCommunityDialogActivity.class);
            // Tells the dialog activity which screen opened it.
            intent.putExtra("nameParentClass","CommunitiesFragment");
            // The lambda reads the field when the card is tapped, and the launcher is assigned
            // further down in this same method, so it is set before any tap can arrive.
            activityResultUpdateListCommunity.launch(intent);

            Tools.logFirebaseEvent(ctx,
                    new String[]{"to"},
                    new String[]{"dialog join community"},
                    "open");
        });

        // Registered before the first fetch so the field is non-null when the response passes it
        // to a newly built adapter.
        initActivityResultLauncher();
        getUserCommunities();

        return rootView;
    }

    private void initActivityResultLauncher() {

        activityResultUpdateListCommunity = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        getUserCommunities();
                    }
                });

    }

    //GET COMMUNITIES
    public void getUserCommunities(){


        try {

            // Empty parameter object: the request sends no fields from this screen.
            JSONObject mParamObj = new JSONObject();


            VolleyMultipartRequest jsonArrayRequest = new VolleyMultipartRequest(
                    Request.Method.POST,
                    "https://api.sample-app.example/v19/communities/getUserCommunities.php",
                    mParamObj,
                    response -> {

                        // The raw response bytes are turned into text with the platform default
                        // charset before JSON parsing.
                        String json = new String(response.data);


                        try {

                            // A new empty list is made before parsing, so rc 101 hands the adapter
                            // an empty list.
                            listCommunities = new ArrayList<>();

                            JSONObject jsonResponse = new JSONObject(json);

                            // A missing or non-integer "rc" throws JSONException, which the catch
                            // below logs without touching the UI.
                            int responseCode = jsonResponse.getInt("rc");

                            switch (responseCode) {


                                //100 == communities returned ok
                                case 100:

                                    JSONArray jsonArray = jsonResponse.getJSONArray("data");

                                    //add each item one by one to the list shown in the RecyclerView
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject itemJson = jsonArray.getJSONObject(i);

                                        int idCommunity = Integer.parseInt(itemJson.getString("id"));
                                        // Names arrive URL-encoded, so for example
                                        // "caf%C3%A9+club" decodes to "café club".
                                        String nameCommunity = URLDecoder.decode(itemJson.getString("name"),"UTF-8");
                                        String urlProfilePic = itemJson.getString("profile_pic");
                                        String urlLocation = itemJson.getString("location");

                                        Community community = new Community(idCommunity, nameCommunity, urlProfilePic, urlLocation);

                                        listCommunities.add(community);

                                    }

                                    //check items
                                    if (listCommunities.size() > 0){

                                        //adapter already exists, refresh view
                                        if(adapterCommunities != null){

                                            adapterCommunities.setListCommunities(listCommunities);
                                            adapterCommunities.notifyDataSetChanged();
                                        }
                                        else{

                                            // The adapter and layout manager are created only on
                                            // the first non-empty response; later responses reuse
                                            // them through setListCommunities.
                                            adapterCommunities = new CommunitiesAdapter(ctx, listCommunities);
                                            adapterCommunities.setActivityResultUpdateListCommunity(activityResultUpdateListCommunity);
                                            recyclerViewCommunities.setLayoutManager(new LinearLayoutManager(ctx));
                                            recyclerViewCommunities.setAdapter(adapterCommunities);

                                        }

                                        // The empty panel is hidden only when at least one
                                        // community was parsed.
                                        layoutEmptyCommunities.setVisibility(View.GONE);

                                    }else{

                                        textViewCommunitiesEmpty.setText(ctx.getString(R.string.communities_empty_text_user));
                                        layoutEmptyCommunities.setVisibility(View.VISIBLE);

                                        if(adapterCommunities != null){

                                            adapterCommunities.setListCommunities(listCommunities);
                                            adapterCommunities.notifyDataSetChanged();
                                        }
                                    }

                                    break;
                                // 101 shows the user's empty-state text and clears any rows
                                // already on screen by passing the adapter the fresh empty list.
                                case 101:

                                    textViewCommunitiesEmpty.setText(ctx.getString(R.string.communities_empty_text_user));
                                    layoutEmptyCommunities.setVisibility(View.VISIBLE);

                                    if(adapterCommunities != null){

                                        adapterCommunities.setListCommunities(listCommunities);
                                        adapterCommunities.notifyDataSetChanged();
                                    }

                                    break;
                                //500 == error with server
                                case 500:

                                    // The panel is shown with whatever text it already had, and
                                    // the adapter keeps its old rows.
                                    layoutEmptyCommunities.setVisibility(View.VISIBLE);
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();

                                    break;
                                // Any other code leaves the screen exactly as it was.
                                default:
                                    break;

                            }

                        } catch (JSONException | UnsupportedEncodingException e) {
                            // If parsing or decoding fails partway, the items added so far stay in
                            // listCommunities but are never passed to the adapter.
                            e.printStackTrace();
                        }
                    },
                    error -> {
                        // Network or HTTP failures show only a toast; the list and panel are
                        // unchanged.
                        Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                    });

            // Add the request to the RequestQueue.
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(jsonArrayRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // isVisible is false while the fragment is hidden or not added, so a resume in that state
        // logs nothing and does not mark the screen open.
        if(this.isVisible()){
            //save on firebase
            Tools.logFirebaseEvent(ctx,
                    new String[]{FirebaseAnalytics.Param.SCREEN_CLASS, FirebaseAnalytics.Param.SCREEN_NAME},
                    new String[]{this.getClass().getSimpleName(), "main"},
                    FirebaseAnalytics.Event.SCREEN_VIEW);
            //save and set status open fragment
            Tools.saveAndSetScreenOpen(ctx,this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Marks the screen closed on every pause, whether or not it was visible.
        Tools.saveAndSetScreenClose(ctx,this);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hiding or showing a fragment does not trigger onPause or onResume, so the open and close
        // status is kept in step here as well.
        super.onHiddenChanged(hidden);
        // if hidden = true, the fragment is hidden
        if(hidden){
            //save and set status close fragment
            Tools.saveAndSetScreenClose(ctx,this);
        }
        else{
            //save and set status open fragment
            Tools.saveAndSetScreenOpen(ctx,this);
        }
    }

}
