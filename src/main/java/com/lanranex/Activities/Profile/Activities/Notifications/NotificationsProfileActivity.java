/*
 * Shows the signed-in user's notification list, fetched from a JSON API through Volley and held in
 * one growing list that a single adapter displays. onCreate reads the stored user id and an
 * optional push payload. With no payload it calls getNotificationsFollow directly; with one it
 * first calls getInfoUser, which refreshes the stored profile and only then calls
 * getNotificationsFollow. getNotificationsFollow adds follow-request entries and then asks
 * getNotificationsGeneral for the first page, which builds the adapter and attaches a scroll
 * listener that requests further pages. The list, the adapter and the loadMore flag are shared by
 * all three callbacks, which all run on the main thread.
 */
package com.lanranex.Activities.Profile.Activities.Notifications;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.lanranex.Activities.Initial.Activities.MainActivity;
import com.lanranex.Activities.Profile.Adapters.NotificationsAdapter;
import com.lanranex.Activities.Profile.Models.Notification;
import com.lanranex.Constants.Tools;
import com.lanranex.CustomListeners.EndlessRecyclerViewScrollListener;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.Fragments.Profile.Models.User;
import com.lanranex.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen holding notification rows; every request callback writes to the same fields, so they are
 * kept as members rather than locals.
 */
@SuppressWarnings("FieldCanBeLocal")
public class NotificationsProfileActivity extends AppCompatActivity {

    /**
     * Page size handed to the endless scroll listener together with the layout manager.
     */
    private final Integer LIMIT = 50;
    /**
     * Holds the application context, used for toasts, resources, the request queue and the
     * adapter.
     */
    private Context ctx;
    private RecyclerView recyclerViewNotificaciones;
    private LinearLayoutManager linearLayoutManager;
    private LinearLayout notificationsProgressBar;
    private LinearLayout notificacionesEmpty;
    private NotificationsAdapter adapter;
    private Integer idUserApp;
    /**
     * Set only from the "push" flag in the payload; when true, back navigation restarts the main
     * screen instead of simply closing this one.
     */
    private Boolean openedFromPush = false;
    /**
     * Stays empty when the intent has no "data" extra; onCreate checks this value to choose
     * between loading directly and going through getInfoUser first.
     */
    private String pushData = "";
    /**
     * Cleared once a paging request gets rc 101, so the scroll listener stops asking for pages.
     * getNotificationsGeneral has a parameter with the same name that hides this field, so it
     * reaches the field through this.loadMore.
     */
    private Boolean loadMore = true;
    /**
     * Size of the list after the last appended page; the insertion count for the adapter is
     * measured against it.
     */
    private int countList = 0;
    /**
     * id_type codes that getNotificationsGeneral treats as grouped entries (latest two users plus
     * a total). Any other code is parsed as a single-user notification with its own set of
     * required keys.
     */
    private final Set<String> NOTIFICATIONS_GROUP = new HashSet<>(Arrays.asList("1000", "2000", "3000", "4000", "5000", "6000"));

    /**
     * One list for all rows: follow-request entries come first, then each general page in arrival
     * order. The adapter gets this same list, so appends only need a notify call.
     */
    private ArrayList<Notification> listNotifications = new ArrayList<>();
    /**
     * Collects the users of one type 1000 group. It is replaced with a new list after each grouped
     * row is built, so every grouped row keeps its own list.
     */
    private ArrayList<User> listUser = new ArrayList<>();
    /**
     * Opens the group follow-request screen from the adapter. Its result can remove the first row;
     * see initActivityResultLauncher.
     */
    private ActivityResultLauncher<Intent> activityResultOpenGroupFollowRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications_profile);

        this.ctx = getApplication();

        // Stored user id, with 0 when none is saved; it is passed on to every adapter built later.
        SharedPreferences prefs = this.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        idUserApp = prefs.getInt("idUser",0);

        // Result launchers must be registered while the activity is being created, before it
        // starts, so this cannot be moved into a later callback.
        initActivityResultLauncher();

        if(getIntent().getExtras() != null) {
            // The payload is a JSON string; an empty default means the screen was opened without
            // one.
            pushData = getIntent().getExtras().getString("data", "");
            if(!pushData.equals("")) {
                try {
                    JSONObject data = new JSONObject(pushData);
                    // getBoolean throws when "push" is missing. The catch then skips getInfoUser
                    // and openedFromPush keeps its default of false.
                    openedFromPush = data.getBoolean("push");
                    // Asynchronous: the view setup below finishes before the response arrives, so
                    // the recycler view is ready when the notifications are loaded.
                    getInfoUser();
                } catch (JSONException e) {
                e.printStackTrace();
                }
            }
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = findViewById(R.id.main_toolbar_title);

        recyclerViewNotificaciones = findViewById(R.id.recyclerViewNotificaciones);
        notificationsProgressBar = findViewById(R.id.notificationsProgressBar);
        notificacionesEmpty = findViewById(R.id.notificacionesEmpty);

        LottieAnimationView progressLottie = findViewById(R.id.progressLottie);

        // The loader stays visible until a getNotificationsGeneral response hides it.
        notificationsProgressBar.setVisibility(View.VISIBLE);

        progressLottie.playAnimation();

        // CONFIG TOOLBAR TITLE
        toolbarTitle.setText(ctx.getResources().getString(R.string.notifications));
        // The right padding comes from a dp integer resource converted to pixels.
        toolbarTitle.setPadding(0,0, (int) Tools.convertDpToPixel(getResources().getInteger(R.integer.spacing_item_toolbar), ctx),0);
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null) {
            // The built-in title is hidden because the custom TextView shows the title; the two
            // calls after it turn on the back arrow.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationIcon(R.drawable.ic_back);

        // When a payload is present, loading starts from getInfoUser's success branch instead, so
        // the list is not requested twice.
        if(pushData.equals("")) {
            getNotificationsFollow();
        }
    }

    /**
     * Called only when an adapter and layout manager have just been created, because the listener
     * needs that layout manager.
     */
    private void listenerScrollRecyclerView() {
        EndlessRecyclerViewScrollListener endlessRecyclerViewScrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager, LIMIT) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Reads the field, not a parameter. After the last page has been reported,
                // scrolling no longer sends requests. The page number is sent as the "from" value.
                if(loadMore) {
                    getNotificationsGeneral(true, page);
                }
            }
        };
        endlessRecyclerViewScrollListener.isNotifications(true);
        recyclerViewNotificaciones.addOnScrollListener(endlessRecyclerViewScrollListener);
    }

    @Override
    public void onBackPressed() {
        // A screen opened from a push may be the only one in its task. NEW_TASK together with
        // CLEAR_TASK clears that task and starts the main screen as its root, and finish then
        // closes this screen.
        if(openedFromPush) {
            Intent intent = new Intent(this.ctx, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Sends the toolbar arrow through the same logic as the back button.
        onBackPressed();
        return true;
    }

    private void initActivityResultLauncher() {
        // Runs when the group follow-request screen returns.
        activityResultOpenGroupFollowRequest = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent data = result.getData();
                if (data != null && data.getExtras() != null) {
                    // getBoolean returns false when the extra is missing, so the list is left
                    // unchanged.
                    boolean empty = data.getExtras().getBoolean("empty");
                    if (empty) {
                        // Removes the first row. Entries from getNotificationsFollow are added
                        // before any general page, so that is where the follow-request entry sits.
                        // The adapter gets the list again and is told about a removal at position
                        // 0.
                        listNotifications.remove(0);
                        adapter.setListNotifications(listNotifications);
                        adapter.notifyItemRemoved(0);
                    }
                }
            }
        });
    }

    // ----------------------------------------------------------------------------------------------------
    // --> API CALLS
    // ----------------------------------------------------------------------------------------------------

    // GET FOLLOW REQUESTS NOTIFICATIONS
    private void getNotificationsFollow() {
        try {
            // The request body is empty; this endpoint takes no parameters.
            JSONObject json = new JSONObject();

            VolleyMultipartRequest postData = new VolleyMultipartRequest(Request.Method.POST, "https://api.notifyhub.example/v19/notifications/getFollowRequestNotifications.php", json, response -> {
                try {
                    String resultResponse = new String(response.data);
                    JSONObject result = new JSONObject(resultResponse);
                    // rc 100 carries data and 500 means a server error. Any other code adds
                    // nothing and still goes on to the general notifications below.
                    int rc = result.getInt("rc");

                    switch(rc) {
                        // User follow requests
                        case 100:
                            JSONArray data = result.getJSONArray("data");
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject object = data.getJSONObject(i);
                                String idType = object.getString("id_type");

                                // Grouped notification
                                if(idType.equals("2000")) {
                                    // Usernames arrive URL-encoded and are decoded as UTF-8;
                                    // profile picture values are stored exactly as received.
                                    String username = URLDecoder.decode(object.getString("last_user_username"), "UTF-8");
                                    String profilePic = object.getString("last_user_profile_pic");
                                    String usernameTwo = URLDecoder.decode(object.getString("second_last_user_username"),"UTF-8");
                                    String profilePicTwo = object.getString("second_last_user_profile_pic");
                                    Integer total = object.getInt("total");
                                    String date = object.getString("date");
                                    String hour = object.getString("hour");

                                    Date dateNow = new Date();
                                    SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
                                    String dateFormat;
                                    Date dateFormatParse = dateFormatter.parse(date);
                                    // Both dates pass through the same dd/MM/yyyy formatter, so
                                    // only the calendar day is compared and the time of day does
                                    // not matter. A match shows the "today at" text, a space and
                                    // the hour. Any other day shows the raw date, the "at" text
                                    // and the hour. Grouped rows have no "yesterday" case.
                                    if (dateFormatter.format(dateNow).equals(dateFormatter.format(Objects.requireNonNull(dateFormatParse)))) {
                                        // Today
                                        dateFormat = getString(R.string.today_at) + " " + hour;
                                    } else {
                                        dateFormat = date + " " + getString(R.string.at) + " " + hour;
                                    }

                                    // The grouped row carries the two users and the total; the
                                    // single-user fields and the request id stay null.
                                    Notification notificationFollowRequests = new Notification(Integer.parseInt(idType), null, null, null, null, dateFormat, null, null, username, profilePic, usernameTwo, profilePicTwo, total, null, null);
                                    listNotifications.add(notificationFollowRequests);
                                } else {
                                    // A single follow request: it carries the sender's id and the
                                    // request id that the adapter needs to act on it.
                                    String idUserFollowing = object.getString("id_user_from");
                                    String followRequestId = object.getString("id_follow_request");
                                    String username = URLDecoder.decode(object.getString("username_user_from"), "UTF-8");
                                    String profilePic = object.getString("profile_pic_user_from");
                                    String date = object.getString("date");
                                    String hour = object.getString("hour");

                                    Date dateNow = new Date();
                                    Calendar cal = Calendar.getInstance();
                                    cal.setTime(dateNow);
                                    // Subtracting one calendar day through Calendar also works
                                    // across month and year boundaries, for example from the first
                                    // of a month back to the last day of the previous month.
                                    cal.add(Calendar.DATE, -1);
                                    Date yesterday = cal.getTime();

                                    SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
                                    String dateFormat;
                                    Date dateFormatParse = dateFormatter.parse(date);

                                    // A three-way choice: same day gives "today at", the previous
                                    // day gives "yesterday at", and anything older gives the raw
                                    // date with "at".
                                    if (dateFormatter.format(dateNow).equals(dateFormatter.format(Objects.requireNonNull(dateFormatParse)))) {
                                        // Today
                                        dateFormat = getString(R.string.today_at) + " " + hour;
                                    } else if (dateFormatter.format(yesterday).equals(dateFormatter.format(Objects.requireNonNull(dateFormatParse)))) {
                                        // Yesterday
                                        dateFormat = getString(R.string.yesterday_at) + " " + hour;
                                    } else {
                                        dateFormat = date + " " + getString(R.string.at) + " " + hour;
                                    }

                                    Notification notificationFollowRequests = new Notification(Integer.parseInt(idType), idUserFollowing, null, null, followRequestId, dateFormat, username, profilePic, null, null, null, null, null, null, null);
                                    listNotifications.add(notificationFollowRequests);
                                }
                            }
                            break;
                        case 500: Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;
                    }

                    // Runs after any rc, including 500. If parsing throws, this line is skipped,
                    // so the general list never loads and the loader stays visible.
                    getNotificationsGeneral(false, 0);

                } catch (JSONException | ParseException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }, error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());
            // All requests go through one shared queue built from the application context.
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(postData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // GET NOTIFICATIONS
    private void getNotificationsGeneral(Boolean loadMore, Integer from) {
        try {
            JSONObject json = new JSONObject();
            // Offset sent to the server: 0 for the first page, otherwise the page number from the
            // scroll listener.
            json.put("from", from);

            VolleyMultipartRequest postData = new VolleyMultipartRequest(Request.Method.POST, "https://api.notifyhub.example/v19/notifications/getNotifications.php", json, response -> {
                try {
                    String resultResponse = new String(response.data);
                    JSONObject result = new JSONObject(resultResponse);
                    int rc = result.getInt("rc");

                    switch(rc) {
                        case 100: JSONArray data = result.getJSONArray("data");
                            // Size before this page, used as the start of the inserted range.
                            int previousSize = listNotifications.size();
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject object = data.getJSONObject(i);
                                String idType = object.getString("id_type");

                                // Grouped notifications
                                if (NOTIFICATIONS_GROUP.contains(idType)) {

                                    String idPost = null;
                                    String idRoute = null;
                                    // When both keys are present, id_post wins and idRoute stays
                                    // null, so a grouped row holds at most one of the two.
                                    if (object.has("id_post") || object.has("id_route")) {
                                        if(object.has("id_post")) {
                                            idPost = object.getString("id_post");
                                        } else {
                                            idRoute = object.getString("id_route");
                                        }
                                    }

                                    // Grouped notification with the list of users
                                    if(idType.equals("1000")) {
                                        JSONArray userData = object.getJSONArray("users");
                                        for(int j=0; j < userData.length(); j++) {
                                            JSONObject user = userData.getJSONObject(j);

                                            String idUser = user.getString("id");
                                            String username = URLDecoder.decode(user.getString("username"),"UTF-8");
                                            String fullName = URLDecoder.decode(user.getString("full_name"),"UTF-8");
                                            String profilePic = user.getString("profile_pic");
                                            String date = user.getString("date");
                                            user.getString("hour");

                                            Date dateNow = new Date();
                                            Calendar cal = Calendar.getInstance();
                                            cal.setTime(dateNow);
                                            cal.add(Calendar.DATE, -1);
                                            Date yesterday = cal.getTime();

                                            SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
                                            Date dateFormatParse = dateFormatter.parse(date);

                                            // Here the date becomes a plain "today" or "yesterday"
                                            // label with no hour. Older dates keep the raw
                                            // dd/MM/yyyy string.
                                            if (dateFormatter.format(dateNow).equals(dateFormatter.format(Objects.requireNonNull(dateFormatParse)))) {
                                                // Today
                                                date = getString(R.string.today);
                                            } else if (dateFormatter.format(yesterday).equals(dateFormatter.format(Objects.requireNonNull(dateFormatParse)))) {
                                                // Yesterday
                                                date = getString(R.string.yesterday);
                                            }

                                            User userInfo = new User(idUser, username, fullName, profilePic, null);
                                            userInfo.setDateNotification(date);
                                            listUser.add(userInfo);
                                        }
                                    }

                                    String username = URLDecoder.decode(object.getString("last_user_username"), "UTF-8");
                                    String profilePic = object.getString("last_user_profile_pic");
                                    String usernameTwo = URLDecoder.decode(object.getString("second_last_user_username"),"UTF-8");
                                    String profilePicTwo = object.getString("second_last_user_profile_pic");
                                    Integer total = object.getInt("total");
                                    String date = object.getString("date");
                                    String hour = object.getString("hour");
                                    // The server's read state is copied onto each row through
                                    // setReaded.
                                    boolean readed = object.getBoolean("readed");

                                    Date dateNow = new Date();
                                    SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
                                    String dateFormat;
                                    Date dateFormatParse = dateFormatter.parse(date);
                                    if (dateFormatter.format(dateNow).equals(dateFormatter.format(Objects.requireNonNull(dateFormatParse)))) {
                                        // Today
                                        dateFormat = getString(R.string.today_at) + " " + hour;
                                    } else {
                                        dateFormat = date + " " + getString(R.string.at) + " " + hour;
                                    }

                                    // Passes listUser by reference. It is empty for grouped types
                                    // other than 1000, because the list is replaced after every
                                    // grouped row.
                                    Notification notificationFollowRequests = new Notification(Integer.parseInt(idType), null, idPost, idRoute, null, dateFormat, null, null, username, profilePic, usernameTwo, profilePicTwo, total, listUser, null);
                                    notificationFollowRequests.setReaded(readed);
                                    listNotifications.add(notificationFollowRequests);
                                    // A fresh list so the next group's users are not added to the
                                    // row just built.
                                    listUser= new ArrayList<>();
                                } else {
                                    // Non-grouped rows require every key read here, including
                                    // id_post, id_route, id_follow_request and level. getString
                                    // throws if any is missing, which drops the rest of the page
                                    // and leaves the loader visible.
                                    String idUserFollowing = object.getString("id_user_from");
                                    String idPost = object.getString("id_post");
                                    String idRoute = object.getString("id_route");
                                    String followRequestId = object.getString("id_follow_request");
                                    String level = object.getString("level");
                                    String username = URLDecoder.decode(object.getString("username_user_from"), "UTF-8");
                                    String profilePic = object.getString("profile_pic_user_from");
                                    String date = object.getString("date");
                                    String hour = object.getString("hour");
                                    boolean readed = object.getBoolean("readed");

                                    Date dateNow = new Date();
                                    SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
                                    String dateFormat;
                                    Date dateFormatParse = dateFormatter.parse(date);

                                    if (dateFormatter.format(dateNow).equals(dateFormatter.format(Objects.requireNonNull(dateFormatParse)))) {
                                        // Today
                                        dateFormat = getString(R.string.today_at) + " " + hour;
                                    } else {
                                        dateFormat = date + " " + getString(R.string.at) + " " + hour;
                                    }

                                    Notification notificationFollowRequests = new Notification(Integer.parseInt(idType), idUserFollowing, idPost, idRoute, followRequestId, dateFormat, username, profilePic, null, null, null, null, null, null, level);
                                    notificationFollowRequests.setReaded(readed);
                                    listNotifications.add(notificationFollowRequests);
                                }
                            }

                            // Paging appends: the adapter gets the list, then a range insert is
                            // reported. For example, with 50 rows already present and 50 new ones,
                            // it reports 50 rows inserted at position 50 and countList becomes
                            // 100.
                            if (loadMore) {
                                adapter.setListNotifications(listNotifications);
                                countList = listNotifications.size();
                                adapter.notifyItemRangeInserted(previousSize, countList - previousSize);
                            } else {
                                // First page: builds a new adapter over the shared list, with the
                                // launcher so rows can open the group screen. It then sets a fresh
                                // layout manager, which the scroll listener uses.
                                adapter = new NotificationsAdapter(ctx, listNotifications, idUserApp, this, activityResultOpenGroupFollowRequest);
                                linearLayoutManager = new LinearLayoutManager(getBaseContext());
                                recyclerViewNotificaciones.setLayoutManager(linearLayoutManager);
                                recyclerViewNotificaciones.setAdapter(adapter);
                                listenerScrollRecyclerView();
                            }

                            break;
                        // rc 101 means no rows for this request.
                        case 101:
                            if(!loadMore) {
                                // On the first load the adapter may not exist yet, for example
                                // when nothing has been shown. It is built here so follow-request
                                // entries already in the list still appear and paging is still set
                                // up.
                                if(adapter == null) {
                                    adapter = new NotificationsAdapter(ctx, listNotifications, idUserApp, this, activityResultOpenGroupFollowRequest);
                                    linearLayoutManager = new LinearLayoutManager(getBaseContext());
                                    recyclerViewNotificaciones.setLayoutManager(linearLayoutManager);
                                    recyclerViewNotificaciones.setAdapter(adapter);
                                    listenerScrollRecyclerView();
                                }else{
                                    adapter.setListNotifications(listNotifications);
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                // On a paging request this marks the end: scrolling stops loading
                                // and the adapter is told the last page was reached.
                                this.loadMore = false;
                                this.adapter.lastLoadPagination(true);
                                adapter.notifyDataSetChanged();
                            }
                            break;
                        case 500: Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;
                    }

                    // The empty view is checked against the whole list, follow-request entries
                    // included, not just this page.
                    if(listNotifications.size() == 0) {
                        recyclerViewNotificaciones.setVisibility(View.GONE);
                        notificacionesEmpty.setVisibility(View.VISIBLE);
                    }else {
                        recyclerViewNotificaciones.setVisibility(View.VISIBLE);
                        notificacionesEmpty.setVisibility(View.GONE);
                    }

                    // Hidden for any parsed rc, so the loader disappears even after a server
                    // error.
                    notificationsProgressBar.setVisibility(View.GONE);

                } catch (JSONException | ParseException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }, error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(postData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the stored profile of the current user when the screen is opened from a push, then
     * starts loading the notifications.
     */
    private void getInfoUser() {
        JSONObject json = new JSONObject();

        try {
            VolleyMultipartRequest postData = new VolleyMultipartRequest(Request.Method.POST, "https://api.notifyhub.example/v19/users/getInfoUser.php", json, response -> {
                try {
                    SharedPreferences prefs = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                    // The id already stored is written back unchanged on success; the response
                    // does not supply one.
                    int userId = prefs.getInt("idUser", 0); //0 is the default value.
                    SharedPreferences.Editor editor = prefs.edit();

                    JSONObject result = new JSONObject(new String(response.data));
                    int rc = result.getInt("rc");

                    switch (rc) {
                        case 100:
                            JSONObject infoUser = result.getJSONObject("data");
                            editor.putInt("idUser", userId);
                            editor.putString("userName", infoUser.getString("username"));
                            editor.putString("profilePic", infoUser.getString("profile_pic"));
                            editor.putInt("userType", Integer.parseInt(infoUser.getString("user_type")));
                            // The session token from the response is saved next to the profile
                            // fields.
                            editor.putString("token", infoUser.getString("jwt"));
                            // apply writes in the background. The next step reads nothing from
                            // these preferences, so it does not wait for the write.
                            editor.apply();

                            // Notifications load only after a successful refresh. On 101 or 500
                            // the list is not requested and the loader stays visible.
                            getNotificationsFollow();

                            break;
                        case 101:
                            // rc 101 resets the stored id to 0. commit writes synchronously rather
                            // than in the background.
                            editor.putInt("idUser", 0);
                            editor.commit();
                            break;
                        case 500:
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }, error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show()) {};
            // add the request object to the queue to be executed
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(postData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
