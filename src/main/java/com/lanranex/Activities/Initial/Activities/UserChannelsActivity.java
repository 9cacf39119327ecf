/*
 * Shows a three-column grid of nine signup channels in which at most one can be picked, then posts
 * the pick to the server and moves on to MainActivity. The adapter's click handler toggles the
 * tapped item, writes its id into the shared channelSelected field, and shows the free-text field
 * only for the last entry, "Others". The skip button reads channelSelected and asks for text when
 * "Others" is chosen before calling setUserChannel. requestInFlight keeps repeated taps from
 * sending duplicate requests, and it is cleared only when a request fails or its reply cannot be
 * parsed.
 */
package com.lanranex.Activities.Initial.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.lanranex.Activities.Initial.Models.UserChannel;
import com.lanranex.Constants.Tools;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UserChannelsActivity extends AppCompatActivity {

    /**
     * The adapter is given this same list, so selection flags it sets are visible here. Order
     * matters: the adapter recognises "Others" only by its being the last element.
     */
    private final ArrayList<UserChannel> listUserChannels = new ArrayList<>();

    private Context ctx;
    /**
     * Id of the currently selected channel, or "" when nothing is selected. With nothing selected
     * the skip button still sends, so the server receives an empty channel.
     */
    private String channelSelected = "";
    private EditText editTextOthers;
    private TextView textViewError;
    private Boolean tutorialDone;
    /**
     * True while a setUserChannel request is pending. A successful reply leaves it true because
     * the activity then finishes.
     */
    private boolean requestInFlight = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_from);

        ctx = this;

        SharedPreferences prefs = getSharedPreferences("UserInfo", MODE_PRIVATE);
        tutorialDone = prefs.getBoolean("tutorialDone", false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = findViewById(R.id.main_toolbar_title);
        toolbarTitle.setText(getString(R.string.channels));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The toolbar elevation is stored as an integer dp resource and converted to pixels before
        // use.
        toolbar.setElevation(Tools.convertDpToPixel(getResources().getInteger(R.integer.elevation_toolbar), ctx));

        final TextView btnSkip = findViewById(R.id.textViewSkipPage1);
        editTextOthers = findViewById(R.id.editTextOthers);
        textViewError = findViewById(R.id.textViewError);

        // Sending is blocked only when "Others" is selected and its text is empty; in that case
        // the field gets the error background and the error label is shown. Every other case,
        // including no selection at all, sends immediately.
        btnSkip.setOnClickListener(v -> {
            if (channelSelected.equals("Others")) {
                if (editTextOthers.getText().toString().isEmpty()) {
                    editTextOthers.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_error_background));
                    textViewError.setVisibility(View.VISIBLE);
                } else
                    setUserChannel();
            } else
                setUserChannel();
        });

        RecyclerView recyclerView = findViewById(R.id.recyclerGridViewUserChannelsPage1);
        // The spacing is used as raw pixels, not dp: 10 px on every side of each cell, except the
        // top of the first row.
        recyclerView.addItemDecoration(new SpacesItemDecoration(10));
        CustomAdapter adapter;

        // The ids checked in setUserChannel's switch ("Instagram" … "Others") must match what
        // getId returns for these items. The icon string is a drawable name, resolved at bind time
        // through getIdentifier.
        UserChannel channelInstagram = new UserChannel("Instagram", getString(R.string.channel_instagram), "ic_channel_instagram");
        UserChannel channelLinkedin = new UserChannel("Linkedin", getString(R.string.channel_linkedin), "ic_channel_linkedin");
        UserChannel channelFacebook = new UserChannel("Facebook", getString(R.string.channel_facebook), "ic_channel_facebook");
        UserChannel channelGooglePlay = new UserChannel("Google Play", getString(R.string.channel_google_play), "ic_channel_google_play");
        UserChannel channelWeb = new UserChannel("Web", getString(R.string.channel_web), "ic_channel_web");
        UserChannel channelFriends = new UserChannel("Friends", getString(R.string.channel_friends), "ic_channel_friends");
        UserChannel channelPress = new UserChannel("Press", getString(R.string.channel_press), "ic_channel_press");
        UserChannel channelEvents = new UserChannel("Events", getString(R.string.channel_events), "ic_channel_events");
        UserChannel channelOthers = new UserChannel("Others", getString(R.string.channel_other), "ic_channel_others");

        listUserChannels.add(channelInstagram);
        listUserChannels.add(channelLinkedin);
        listUserChannels.add(channelFacebook);
        listUserChannels.add(channelGooglePlay);
        listUserChannels.add(channelWeb);
        listUserChannels.add(channelFriends);
        listUserChannels.add(channelPress);
        listUserChannels.add(channelEvents);
        // "Others" has to be added last, because the adapter treats position size()-1 as the
        // free-text option.
        listUserChannels.add(channelOthers);

        adapter = new CustomAdapter(ctx, listUserChannels);
        // Three columns, which is what SpacesItemDecoration assumes when it treats positions 0–2
        // as the first row.
        recyclerView.setLayoutManager(new GridLayoutManager(ctx, 3));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Posts the selected channel and handles the reply asynchronously. Only free text is
     * transformed: for example, " My blog " is trimmed to "My blog" and URL-encoded to "My+blog".
     * Fixed ids such as "Google Play" are sent unchanged, space included.
     */
    private void setUserChannel() {
        if (requestInFlight)
            return;
        requestInFlight = true;
        try {
            String channel = channelSelected;

            JSONObject params = new JSONObject();
            params.put("channel", channelSelected.equals("Others") ? URLEncoder.encode(editTextOthers.getText().toString().trim(), "UTF-8") : channel);

            VolleyMultipartRequest mRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.appserver.example/v19/users/setUserChannel.php", params,
                    response -> {

                        try {
                            JSONObject jsonObject = new JSONObject(new String(response.data));
                            // getInt throws JSONException when "rc" is missing or not a number,
                            // which routes to the catch below.
                            int rc = jsonObject.getInt("rc");

                            // rc 100 logs a select_action event tagged with the chosen channel,
                            // and rc 500 shows a toast. Any other code does neither, yet all three
                            // paths fall through to navigation.
                            switch (rc) {
                                case 100:
                                    switch (channelSelected) {
                                        case "Instagram":
                                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"channel  Instagram"}, "select_action");
                                            break;
                                        case "Linkedin":
                                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"channel  Linkedin"}, "select_action");
                                            break;
                                        case "Facebook":
                                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"channel  Facebook"}, "select_action");
                                            break;
                                        case "Google Play":
                                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"channel  Google Play"}, "select_action");
                                            break;
                                        case "Web":
                                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"channel  Web"}, "select_action");
                                            break;
                                        case "Friends":
                                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"channel  Friends"}, "select_action");
                                            break;
                                        case "Press":
                                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"channel  Press"}, "select_action");
                                            break;
                                        case "Events":
                                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"channel  Events"}, "select_action");
                                            break;
                                        case "Others":
                                            // For "Others" the event carries a second key holding
                                            // the trimmed free text the user typed.
                                            Tools.logFirebaseEvent(ctx, new String[]{"type", "other option text: "}, new String[]{"interest Others", editTextOthers.getText().toString().trim()}, "select_action");
                                            break;
                                    }
                                    break;

                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                            // Runs for every reply that parsed, so the user leaves this screen
                            // even after the server-error toast.
                            startActivity(new Intent(ctx, MainActivity.class));
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Clearing the flag lets the user tap skip again after an unreadable
                            // reply.
                            requestInFlight = false;
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        // Network or HTTP failure: the flag is cleared so the same selection can
                        // be resent.
                        requestInFlight = false;
                        Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                    });

            // Only queues the request. The lambdas above run later, and until then requestInFlight
            // blocks further sends.
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(mRequest);
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            // Building the request failed before anything was queued, so the flag is cleared to
            // keep later taps working.
            requestInFlight = false;
        }
    }

    /**
     * Gives every grid cell the same pixel gap on all four sides, except that the first row has no
     * top gap.
     */
    public static class SpacesItemDecoration extends RecyclerView.ItemDecoration {

        private final int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            outRect.right = space;
            outRect.left = space;
            outRect.bottom = space;
            outRect.top = space;

            // Items of the first grid row get no top spacing
            if (parent.getChildLayoutPosition(view) == 0 || parent.getChildLayoutPosition(view) == 1 || parent.getChildLayoutPosition(view) == 2) {
                outRect.top = 0;
            }
        }
    }

    /**
     * Binds each UserChannel to an item_user_interests view and enforces single selection. It is
     * an inner class because its click handler writes the activity's channelSelected,
     * editTextOthers and textViewError.
     */
    public class CustomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public final ArrayList<UserChannel> listUserChannels;
        private final Context ctx;

        public CustomAdapter(Context context, ArrayList<UserChannel> rooms) {
            ctx = context;
            listUserChannels = rooms;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View listItem = inflater.inflate(R.layout.item_user_interests, parent, false);
            return new ViewHolderItem(listItem);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder genericHolder, final int i) {
            ViewHolderItem holder = (ViewHolderItem) genericHolder;

            holder.textViewName.setText(listUserChannels.get(i).getName());

            // The drawable is looked up by name at runtime. getIdentifier returns 0 when no
            // drawable has that name.
            int resId = getResources().getIdentifier(listUserChannels.get(i).getIcon(), "drawable", ctx.getPackageName());
            holder.imageViewIcon.setImageDrawable(ContextCompat.getDrawable(ctx, resId));

            // Selected cells get the filled background with a white icon and text. Unselected
            // cells get the plain background, an icon tinted with colorPrimary and black text.
            if (listUserChannels.get(i).getSelected()) {
                holder.view.setBackground(ContextCompat.getDrawable(ctx, R.drawable.rounded_background_item_user_interests_selected));
                holder.imageViewIcon.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
                holder.textViewName.setTextColor(getResources().getColor(R.color.white));
            } else {
                holder.view.setBackground(ContextCompat.getDrawable(ctx, R.drawable.rounded_background_item_user_interests));
                holder.imageViewIcon.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
                holder.textViewName.setTextColor(getResources().getColor(R.color.black));
            }

            // A tap toggles the item, so tapping the selected item again deselects it and resets
            // channelSelected to "".
            holder.view.setOnClickListener(v -> {
                listUserChannels.get(i).setSelected(!listUserChannels.get(i).getSelected());

                if (listUserChannels.get(i).getSelected())
                    channelSelected = listUserChannels.get(i).getId();
                else
                    channelSelected = "";

                // The last item is "Others", which needs the free text field
                if (i == listUserChannels.size() - 1) {
                    if (listUserChannels.get(i).getSelected())
                        editTextOthers.setVisibility(View.VISIBLE);
                    else
                        editTextOthers.setVisibility(View.GONE);
                } else {
                    // Tapping any non-"Others" item hides both the text field and any error label
                    // left from an earlier blocked attempt.
                    editTextOthers.setVisibility(View.GONE);
                    textViewError.setVisibility(View.GONE);
                }

                // Redraws the tapped cell so its colours follow the new flag.
                notifyItemChanged(i);

                // Clears the previously selected item. Because at most one other item can be
                // selected, the loop stops at the first hit. Example: "Web" (4) is selected and
                // "Press" (6) is tapped; Press becomes selected, j=4 is found selected, cleared
                // and redrawn, and the loop ends.
                for (int j = 0; j < listUserChannels.size(); j++) {
                    if (!listUserChannels.get(j).equals(listUserChannels.get(i))) {
                        if (listUserChannels.get(j).getSelected()) {
                            listUserChannels.get(j).setSelected(false);
                            notifyItemChanged(j);
                            break;
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return listUserChannels.size();
        }

        /**
         * Caches the label, the icon and the root view, whose background and click listener are
         * set on each bind.
         */
        class ViewHolderItem extends RecyclerView.ViewHolder {

            final TextView textViewName;
            final ImageView imageViewIcon;
            final View view;

            public ViewHolderItem(View itemView) {
                super(itemView);

                textViewName = itemView.findViewById(R.id.textViewName);
                imageViewIcon = itemView.findViewById(R.id.imageViewIcon);
                view = itemView;
            }
        }
    }
}
