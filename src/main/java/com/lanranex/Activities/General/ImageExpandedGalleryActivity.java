/*
 * Shows a full-screen, swipeable gallery of the images passed in the intent, with a caption panel
 * for the current image. onCreate reads the image list, the start index and an id from the intent,
 * sets the inner adapter on the pager, and postpones the enter transition until the start image's
 * Glide request succeeds or fails. Each page change calls updateImageInfo, which fills the
 * counter, author, date, description and license views and logs an analytics impression the first
 * time each position is seen. Tapping any image fades the toolbar and caption panel out or back
 * in, and all pages share the visibilityInfoImage flag.
 */
package com.lanranex.Activities.General;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.lanranex.Activities.POIDetails.Models.PoiImage;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.CustomViews.ImageExpanded;
import com.lanranex.R;

import java.util.ArrayList;
import java.util.Objects;

public class ImageExpandedGalleryActivity extends AppCompatActivity {
    private Context ctx;
    private ViewPager viewPagerImages;
    private TextView textViewNumImages;
    private TextView textViewUsername;
    private TextView textViewDate;
    private TextView textViewDescription;
    private TextView textViewLicense;
    private ArrayList<PoiImage> images;
    /**
     * Index of the image the gallery opens on, parsed from the "position" extra. The adapter
     * compares every page with it to find the one that carries the shared transition name.
     */
    private Integer positionImageSelected = 0;
    private Toolbar toolbar;
    /**
     * Time of the last accepted license click, from SystemClock.elapsedRealtime. A later click
     * less than delayClick (1000 ms) after it is ignored; for example, clicks at 5000 and 5600 ms
     * open only one page.
     */
    private long mLastClickTime = 0;
    private final Integer delayClick = 1000;
    /**
     * True while the toolbar and caption panel are shown. The image tap listener reads it to
     * choose between fading out and fading in.
     */
    private boolean visibilityInfoImage = true;
    private String idPoi;
    private ConstraintLayout layoutInfoImage;
    /**
     * Positions whose impression has already been logged, so swiping back to an image does not log
     * it again.
     */
    private ArrayList<Integer> imagesImpressed = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The enter transition waits until the selected image has loaded or failed, and resumes
        // in the request listener in the adapter.
        postponeEnterTransition();
        setContentView(R.layout.activity_image_expanded_gallery);
        ctx = this;

        Tools.setLightStatusBar(this);

        String title = getIntent().getStringExtra("title");
        images = (ArrayList<PoiImage>) getIntent().getSerializableExtra("images");
        // The "position" extra arrives as a string. A missing value makes requireNonNull throw,
        // and a non-numeric value makes Integer.valueOf throw NumberFormatException.
        positionImageSelected = Integer.valueOf(Objects.requireNonNull(getIntent().getStringExtra("position")));
        idPoi = getIntent().getStringExtra("idPoi");

        toolbar = findViewById(R.id.toolbar);
        TextView tvTitle = findViewById(R.id.main_toolbar_title);
        tvTitle.setText(title);
        tvTitle.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        tvTitle.setTextColor(getResources().getColor(R.color.white));
        tvTitle.setPadding((int) Tools.convertDpToPixel(24, ctx), 0, 0, 0);
        tvTitle.setTextSize(24);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.black_transparent_max));
        toolbar.setElevation(Tools.convertDpToPixel(getResources().getInteger(R.integer.elevation_toolbar), ctx));

        viewPagerImages = findViewById(R.id.viewPagerImages);
        layoutInfoImage = findViewById(R.id.layoutInfoImage);
        textViewNumImages = findViewById(R.id.textViewNumImages);
        textViewUsername = findViewById(R.id.textViewUsername);
        textViewDate = findViewById(R.id.textViewDate);
        textViewDescription = findViewById(R.id.textViewDescription);
        textViewLicense = findViewById(R.id.textViewLicense);

        CustomAdapter adapter = new CustomAdapter(ctx, images);
        viewPagerImages.setAdapter(adapter);

        // Fills the caption for index 0 first. setCurrentItem below fires onPageSelected only when
        // the start index differs from 0, and that call then replaces this caption. For index 0,
        // this call is the one that shows the caption.
        updateImageInfo(0);

        viewPagerImages.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (images != null) updateImageInfo(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        viewPagerImages.setCurrentItem(positionImageSelected);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first means a repeated call does not add the same items twice.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_imageview_expanded, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.cross_close) {
            // finishAfterTransition lets the reverse activity transition run before the screen
            // closes, rather than closing at once.
            finishAfterTransition();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Inflates one page per image and returns the inflated view itself as the page key;
     * isViewFromObject and destroyItem both rely on that identity.
     */
    public class CustomAdapter extends PagerAdapter {
        private final Context ctx;
        private final ArrayList<PoiImage> listImages;

        CustomAdapter(Context ctx, ArrayList<PoiImage> listImages) {
            this.ctx = ctx;
            this.listImages = listImages;
        }

        @Override
        public int getCount() {
            return listImages.size();
        }

        @SuppressLint({"CheckResult", "ClickableViewAccessibility"})
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            final View view = View.inflate(ctx, R.layout.item_image_expanded_gallery, null);
            ImageExpanded imageExpanded = view.findViewById(R.id.imageExpanded);

            // White spinning placeholder, used only by pages other than the start page.
            CircularProgressDrawable progressDrawable = new CircularProgressDrawable(ctx);
            progressDrawable.setStrokeWidth(5);
            progressDrawable.setColorFilter(ContextCompat.getColor(ctx, R.color.white), PorterDuff.Mode.SRC_IN);
            progressDrawable.setCenterRadius(100);
            progressDrawable.start();

            // Only the start page gets the transition name "imageExpanded" plus its index, and it
            // loads without a placeholder or animation.
            if (position == positionImageSelected) {
                imageExpanded.setTransitionName("imageExpanded" + positionImageSelected);
                Glide.with(ctx).load(listImages.get(position).getImage())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .transition(DrawableTransitionOptions.with(new Tools.DrawableAlwaysCrossFadeFactory()))
                        .dontTransform()
                        .dontAnimate()
                        .apply(new RequestOptions().dontTransform().fitCenter())
                        .timeout(30000)
                        .error(R.drawable.default_image)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // Failure must also resume the postponed enter transition, or the
                                // transition would never start. Returning false lets Glide still
                                // place the error drawable.
                                startPostponedEnterTransition();
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                startPostponedEnterTransition();
                                // Once loaded, the name is cleared, so this view no longer matches
                                // that shared element name.
                                imageExpanded.setTransitionName("");
                                return false;
                            }
                        })
                        .into(imageExpanded);
            } else {
                // The other pages show the spinner until the image arrives. They give up after
                // 30000 ms and fall back to the default image on error.
                Glide.with(ctx).load(listImages.get(position).getImage())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .transition(DrawableTransitionOptions.with(new Tools.DrawableAlwaysCrossFadeFactory()))
                        .placeholder(progressDrawable)
                        .apply(new RequestOptions().dontTransform().fitCenter())
                        .timeout(30000)
                        .error(R.drawable.default_image)
                        .into(imageExpanded);
            }

            // Every page toggles the same shared flag, so panels hidden on one page stay hidden
            // after swiping to another.
            imageExpanded.setOnClickListener(v -> {
                if (visibilityInfoImage) {
                    toolbar.animate().alpha(0.0f).setDuration(200)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    toolbar.setVisibility(View.INVISIBLE);
                                }
                            });
                    // The flag turns false only when the 200 ms fade-out ends, so a tap during the
                    // fade starts the fade-out again.
                    layoutInfoImage.animate().alpha(0.0f).setDuration(200)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    layoutInfoImage.setVisibility(View.GONE);
                                    visibilityInfoImage = false;
                                }
                            });
                } else {
                    toolbar.animate().alpha(1.0f).setDuration(200)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    super.onAnimationStart(animation);
                                    toolbar.setVisibility(View.VISIBLE);
                                }
                            });
                    // Here the flag turns true as soon as the fade-in starts. Both views are made
                    // visible first, so their alpha can rise from 0.
                    layoutInfoImage.animate().alpha(1.0f).setDuration(200)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    super.onAnimationStart(animation);
                                    layoutInfoImage.setVisibility(View.VISIBLE);
                                    visibilityInfoImage = true;
                                }
                            });
                }
            });

            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object obj) {
            // The page object is the inflated view, so it is removed directly.
            container.removeView((View) obj);
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }
    }

    /**
     * Rebuilds the caption panel for one index; a field equal to the text "null" hides its view.
     * The counter receives position + 1 and the list size, so index 2 of 5 images is formatted
     * with "3" and "5".
     */
    private void updateImageInfo(Integer position) {
        textViewNumImages.setText(getString(R.string.image_gallery_num_images, String.valueOf(position + 1), String.valueOf(images.size())));
        textViewUsername.setText(images.get(position).getUser());
        if (images.get(position).getUser().equals("null")) {
            textViewUsername.setVisibility(View.INVISIBLE);
        } else textViewUsername.setVisibility(View.VISIBLE);
        textViewDate.setText(images.get(position).getDate_upload());
        if (images.get(position).getDate_upload().equals("null")) {
            textViewDate.setVisibility(View.INVISIBLE);
        } else textViewDate.setVisibility(View.VISIBLE);
        // The description is shown as HTML only when it is not "null", does not contain "table",
        // and does not contain both "&lt;" and "&gt;". Each of those cases hides the view and
        // leaves its previous text in place.
        if (images.get(position).getComment().equals("null")) {
            textViewDescription.setVisibility(View.INVISIBLE);
        } else if (images.get(position).getComment().contains("table")) {
            textViewDescription.setVisibility(View.INVISIBLE);
        } else if (images.get(position).getComment().contains("&lt;") && images.get(position).getComment().contains("&gt;")) {
            textViewDescription.setVisibility(View.INVISIBLE);
        } else {
            textViewDescription.setVisibility(View.VISIBLE);
            textViewDescription.setText(Html.fromHtml(images.get(position).getComment()));
            // Line count is only known after layout, so the check is posted to run later. More
            // than three lines clamps the text to three with an ending ellipsis, and a tap then
            // toggles between three lines and unlimited lines.
            textViewDescription.post(new Runnable() {
                public void run() {
                    if (textViewDescription.getLineCount() > 3) {
                        textViewDescription.setMaxLines(3);
                        textViewDescription.setEllipsize(TextUtils.TruncateAt.END);
                        textViewDescription.setOnClickListener(v -> {
                            if (textViewDescription.getMaxLines() == 3) {
                                textViewDescription.setMaxLines(Integer.MAX_VALUE);
                            } else {
                                textViewDescription.setMaxLines(3);
                            }
                        });
                    } else textViewDescription.setMaxLines(Integer.MAX_VALUE);
                }
            });
        }
        // The license text is underlined and set even when it equals "null"; in that case the view
        // is hidden just after.
        SpannableString content = new SpannableString(images.get(position).getLicense());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        textViewLicense.setText(content);
        if (images.get(position).getLicense().equals("null")) {
            textViewLicense.setVisibility(View.INVISIBLE);
        } else {
            textViewLicense.setVisibility(View.VISIBLE);
            // A click opens WebViewActivity with the license URL only when license_url is neither
            // "null" nor empty. Otherwise any listener left from an earlier image is removed.
            if (!images.get(position).getLicense_url().equals("null") && !images.get(position).getLicense_url().isEmpty()) {
                textViewLicense.setOnClickListener(v -> {
                    if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();

                    Intent intent = new Intent(ctx, WebViewActivity.class);
                    intent.putExtra("URL", images.get(position).getLicense_url());
                    startActivity(intent);
                });
            } else textViewLicense.setOnClickListener(null);
        }

        // Logs at most one impression per position for this screen instance, tagged with idPoi and
        // the POI analytics type.
        if (!imagesImpressed.contains(position)) {
            Tools.logFirebaseEvent(ctx, new String[]{"impression_type"}, new String[]{"impression image gallery expanded"}, "impressions", idPoi, Constants.ANALYTICS_TYPE_POI);
            imagesImpressed.add(position);
        }
    }
}
