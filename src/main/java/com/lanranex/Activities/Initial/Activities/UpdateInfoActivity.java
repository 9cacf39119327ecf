/*
 * Shows what is new in the installed version. onCreate binds the title, description and header
 * image views and wires two close controls, then getUpdateInfo posts the versionName to the
 * server. When rc is 100 the reply fills the views: it URL-decodes the title and description,
 * renders the description as HTML and loads the image with Glide. Both close controls log an event
 * with a different type label and finish the activity. Failures show a toast or are printed, and
 * the views stay as the layout set them.
 */
package com.lanranex.Activities.Initial.Activities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.lanranex.Constants.Tools;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateInfoActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate before getUpdateInfo runs, because the response listener uses it for
     * toasts and Glide.
     */
    private Context ctx;
    private TextView textViewTitle;
    private TextView textViewDescription;
    private ImageView imageViewHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_info);
        ctx = this;


        imageViewHeader = findViewById(R.id.imageViewHeader);
        textViewTitle = findViewById(R.id.textViewTitle);
        textViewDescription = findViewById(R.id.textViewDescription);

        findViewById(R.id.buttonForward).setOnClickListener(view -> {
            // The type label tells this button apart from the cross in the logged event.
            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"close info update button"}, "select_action");
            finish();
        });

        findViewById(R.id.closeActivity).setOnClickListener(view -> {
            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"close info update cross"}, "select_action");
            finish();
        });

        // The views are bound above before the request is queued, so the reply can fill them.
        getUpdateInfo();
    }

    private void getUpdateInfo() {
        JSONObject parameters = new JSONObject();
        try {
            PackageManager pm = this.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(this.getPackageName(), 0);
            // Sent under "version". SplashActivity sends the same value under "appVersion".
            parameters.put("version", packageInfo.versionName);
            VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST, "https://api.sample-service.example/v19/misc/getUpdateInfo.php", parameters,
                    response -> {
                        try {
                            JSONObject result = new JSONObject(new String(response.data));
                            switch (result.getInt("rc")) {
                                case 100: {
                                    JSONObject data = result.getJSONObject("data");
                                    // URLDecoder turns "+" into a space and "%XX" escapes into
                                    // UTF-8 bytes. A malformed escape throws
                                    // IllegalArgumentException, which the catch below handles.
                                    String title = URLDecoder.decode(data.getString("title"), "UTF-8");
                                    String description = URLDecoder.decode(data.getString("description"), "UTF-8");
                                    // All three fields are read before any view is set, so a
                                    // failure in any of them fills nothing.
                                    String image = data.getString("image");

                                    textViewTitle.setText(title);
                                    // Html.fromHtml renders tags such as <b> as styled text
                                    // instead of showing them literally.
                                    textViewDescription.setText(Html.fromHtml(description));

                                    // A failed image load shows default_image, and fetched images
                                    // are kept in Glide's disk cache. A reply that arrives after
                                    // the screen was closed loads no image, as Glide refuses a
                                    // destroyed activity.
                                    if (!isDestroyed()) {
                                        Glide.with(ctx)
                                                .load(image)
                                                .transition(DrawableTransitionOptions.withCrossFade())
                                                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                                                .error(R.drawable.default_image)
                                                .into(imageViewHeader);
                                    }
                                    break;
                                }
                                // Codes not listed do nothing and leave the layout's content.
                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    },
                    error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show()
            );
            // Volley delivers the reply on the main thread, where the listener may touch the
            // views.
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(request);
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

}
