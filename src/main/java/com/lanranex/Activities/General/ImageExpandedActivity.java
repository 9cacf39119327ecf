/*
 * Shows one image full screen under a translucent toolbar that carries a title. The activity reads
 * the "title", "image" and "circle" extras from its intent. The enter transition is held back
 * until Glide reports either success or failure, so the animation starts with the final image or
 * the error drawable already in place. The close menu item ends the screen with the exit
 * transition.
 */
package com.lanranex.Activities.General;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.transition.Fade;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.lanranex.Constants.Tools;
import com.lanranex.CustomViews.ImageExpanded;
import com.lanranex.R;

public class ImageExpandedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_expanded);

        // Both Glide listener callbacks resume the transition; a path that never called
        // supportStartPostponedEnterTransition would leave the screen waiting to appear.
        supportPostponeEnterTransition();

        Tools.setLightStatusBar(this);

        String title = getIntent().getStringExtra("title");
        String image = getIntent().getStringExtra("image");

        // Check if it is a circular shot
        if (getIntent().getBooleanExtra("circle",false))
            getWindow().setEnterTransition(new Fade());

        ImageExpanded imageView = findViewById(R.id.ivImage);
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView tvToolbar = findViewById(R.id.main_toolbar_title);

        tvToolbar.setText(title);
        tvToolbar.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        tvToolbar.setTextColor(getResources().getColor(R.color.white));
        // The left padding is 24 dp converted to pixels, while setTextSize(24) is read as 24 sp.
        tvToolbar.setPadding((int)Tools.convertDpToPixel(24, this),0,0,0);
        tvToolbar.setTextSize(24);

        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.black_transparent_max));
        // The integer resource is treated as dp and converted to pixels for the elevation.
        toolbar.setElevation(Tools.convertDpToPixel(getResources().getInteger(R.integer.elevation_toolbar),this));

        // default_image appears as the placeholder while loading and again on error, and fitCenter
        // keeps the whole image visible within the view.
        Glide.with(this)
                .load(image)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .apply(new RequestOptions()
                    .placeholder(R.drawable.default_image)
                    .dontTransform()
                    .fitCenter())
                .error(R.drawable.default_image)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                                Target<Drawable> target, boolean isFirstResource) {
                        // Resumes the enter transition held back in onCreate, since the image
                        // could not be loaded.
                        supportStartPostponedEnterTransition();
                        // Returning false leaves Glide to show the error drawable itself.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model,
                                                   Target<Drawable> target, DataSource dataSource,
                                                   boolean isFirstResource) {
                        supportStartPostponedEnterTransition();
                        // Returning false lets Glide put the loaded drawable into the view as
                        // usual.
                        return false;
                    }
                })
                .into(imageView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first drops any items added earlier, so only the close item from this menu
        // resource remains.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_imageview_expanded,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.cross_close) {
            // Plays the reverse of the enter transition before the activity closes.
            finishAfterTransition();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
