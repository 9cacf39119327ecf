/*
 * Screen that asks the user to confirm unfollowing another user. onCreate reads idOther, userName,
 * profileUserOther and typeInit from the extras, then shows the picture and name in a full-size
 * transparent window. Cancel just finishes. Unfollow, after a debounce of delayClick ms, calls
 * followUnfollowUser, which POSTs idOtherUser. When rc is 100, the screen returns RESULT_OK with
 * idUser and typeInit extras and finishes; rc 500, a parse failure or a network error shows a
 * toast and leaves the screen open.
 */
package com.lanranex.Activities.Profile.Activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.R;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class UnfollowUserActivity extends AppCompatActivity {

    private String idOther, userName;
    /**
     * Returned unchanged in the result intent; Bundle.getInt gives 0 when the key is missing.
     */
    private Integer typeInit;
    private Context ctx;
    /**
     * elapsedRealtime of the last accepted Unfollow tap.
     */
    private long mLastClickTime = 0;    //disable spam
    private final Integer delayClick = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must be requested before setContentView, which is why it comes first.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_unfollow_user);
        // The window fills the screen with a transparent background, so only the layout's own
        // views are drawn on it.
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        ctx = getApplication();

        Bundle b = getIntent().getExtras();
        String profileUserOther = "";

        if(b != null) {

            idOther = b.getString("idOther");
            userName = b.getString("userName");
            profileUserOther = b.getString("profileUserOther");
            typeInit = b.getInt("typeInit");

        }

        CircleImageView imageViewUserProfilePic = findViewById(R.id.imageViewUserProfilePic);
        TextView textViewUnfollowUser = findViewById(R.id.textViewUnfollowUser);
        Button buttonUnfollow = findViewById(R.id.buttonUnfollow);
        Button buttonCancel = findViewById(R.id.buttonCancel);

        // Loads the other user's picture asynchronously and falls back to default_image if loading
        // fails.
        Glide.with(ctx).load(profileUserOther).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
            .error(R.drawable.default_image).into(imageViewUserProfilePic);

        textViewUnfollowUser.setText(userName);

        buttonUnfollow.setOnClickListener(v -> {

            // Keeps repeated taps within 1000 ms from sending duplicate unfollow requests.
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {

                return;

            }

            mLastClickTime = SystemClock.elapsedRealtime();
            followUnfollowUser();

        });

        // Finishes without setResult, so the caller gets RESULT_CANCELED.
        buttonCancel.setOnClickListener(v -> finish());

    }

    /**
     * Sends only idOtherUser; the rc in the response decides whether the screen closes.
     */
    private void followUnfollowUser() {

        try {

            JSONObject params = new JSONObject();
            params.put("idOtherUser", idOther);

            VolleyMultipartRequest followUnfollowRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.service.example/v19/users/setUnfollow.php", params,
                    response -> {

                        try {

                            final JSONObject jsonData = new JSONObject(new String(response.data));

                            int rc = jsonData.getInt("rc");

                            switch (rc) {

                                case 100:

                                    // The result intent carries the unfollowed user's id under the
                                    // key idUser, together with the typeInit that was passed in.
                                    Intent intent = new Intent();
                                    intent.putExtra("idUser", idOther);
                                    intent.putExtra("typeInit", typeInit);

                                    setResult(RESULT_OK, intent);
                                    finish();

                                    break;

                                case 500:

                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();

                                    break;

                            }

                        } catch (JSONException e) {

                            e.printStackTrace();
                            // Here a parse failure also shows the server-error toast, besides
                            // being logged.
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();

                        }
                    },
                    error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(followUnfollowRequest);

        } catch (JSONException e) {

            // Only params.put can throw here, and then nothing is sent.
            e.printStackTrace();

        }

    }

}
