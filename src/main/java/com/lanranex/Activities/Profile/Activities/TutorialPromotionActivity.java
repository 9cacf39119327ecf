/*
 * Shows a one-screen preview of a profile, built entirely from intent extras. The user's name
 * appears in the toolbar and in an HTML-formatted heading, followed by the profile description and
 * picture. When a route is passed, its name and image are shown too. A tap anywhere on the root
 * layout closes the screen with a fade-out.
 */
package com.lanranex.Activities.Profile.Activities;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lanranex.Constants.Tools;
import com.lanranex.Fragments.Profile.Models.ProfileRoute;
import com.lanranex.R;

import java.util.Objects;

public class TutorialPromotionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_promotion);
        Tools.setLightStatusBar(this);
        LinearLayout layoutTutorial = findViewById(R.id.layoutParent);

        // Empty defaults, used when the intent has no extras at all.
        String nameUser = "";
        String profilePic = "";
        String description = "";
        ProfileRoute itemRoute = null;

        if(getIntent().getExtras() != null) {

            nameUser = getIntent().getStringExtra("nameUser");
            profilePic = getIntent().getStringExtra("profilePic");
            description = getIntent().getStringExtra("description");
            // The route arrives as a Serializable and is cast to ProfileRoute; it stays null when
            // the extra is absent.
            itemRoute = (ProfileRoute) getIntent().getSerializableExtra("itemRoute");

        }

        TextView main_toolbar_title = findViewById(R.id.main_toolbar_title);
        TextView descriptionProfile = findViewById(R.id.descriptionProfile);
        TextView textViewDescriptionTop = findViewById(R.id.textViewDescriptionTop);
        TextView textViewDescriptionItemRoute = findViewById(R.id.textViewDescriptionItemRoute);
        ImageView profileImage = findViewById(R.id.profileImage);
        ImageView routeImage = findViewById(R.id.imageViewRuta);
        TextView textViewNameRoute = findViewById(R.id.textViewNameRoute);

        // nameUser fills the placeholder in the string resource, and Html.fromHtml renders the
        // resource's markup as styled text.
        String descTop = getString(R.string.tutorial_promotion_description_top, nameUser);
        textViewDescriptionTop.setText(Html.fromHtml(descTop));

        String descRoute = getString(R.string.tutorial_promotion_description_route);
        textViewDescriptionItemRoute.setText(Html.fromHtml(descRoute));

        main_toolbar_title.setText(nameUser);
        // Left padding of 8 dp, converted to pixels.
        main_toolbar_title.setPadding((int) Tools.convertDpToPixel(8, this), 0, 0, 0);

        // The description view is shown only for a non-empty description; otherwise it keeps the
        // visibility set in the layout.
        if(!description.equals("")) {

            descriptionProfile.setVisibility(View.VISIBLE);
            descriptionProfile.setText(description);

        }

        // Glide loads the picture asynchronously with full disk caching and shows default_image if
        // loading fails.
        Glide.with(this).load(profilePic).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
            .error(R.drawable.default_image).into(profileImage);

        // The route name and image are filled only when a route was passed.
        if(itemRoute != null) {

            textViewNameRoute.setText(Objects.requireNonNull(itemRoute).getName());

            Glide.with(this).load(itemRoute.getImage()).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                .error(R.drawable.default_image).into(routeImage);

        }

        layoutTutorial.setOnClickListener(v -> {

            finish();
            // Runs after finish() to replace the exit transition: no animation for the screen
            // underneath and fade_out for this one.
            overridePendingTransition(0, R.anim.fade_out);

        });

    }

}
