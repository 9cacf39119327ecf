/*
 * Shows a three-page image tutorial in a ViewPager with indicator dots, a next/finish button and a
 * previous button. The page-change listener keeps the dots, the button label and the previous
 * button's visibility in step with the current page, and the button handlers move the pager one
 * page at a time. Finishing depends on the openedFromProfile extra. From the profile it just goes
 * back; otherwise it marks tutorialDone in the "UserInfo" preferences and opens MainActivity. Back
 * is ignored unless the tutorial was opened from the profile.
 */
package com.lanranex.Activities.Initial.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.R;

public class TutorialActivity extends AppCompatActivity {

    private ViewPager viewPagerTutorial;
    private View[] viewsIndicatorDots;
    private TextView textViewOmitir;
    private TextView textViewPrevious;
    /**
     * Read once from the launching intent, and false when the extra is absent.
     */
    private Boolean openedFromProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        openedFromProfile = getIntent().getBooleanExtra("openedFromProfile", false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView title = findViewById(R.id.main_toolbar_title);
        title.setText(getResources().getString(R.string.tutorial));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        // The elevation is a dp integer resource and is converted to pixels for setElevation.
        toolbar.setElevation(Tools.convertDpToPixel(getResources().getInteger(R.integer.elevation_toolbar), TutorialActivity.this));

        viewPagerTutorial = findViewById(R.id.viewPagerTutorial);
        CustomImageAdapter adapter = new CustomImageAdapter(TutorialActivity.this);
        viewPagerTutorial.setAdapter(adapter);
        // The three dots match the adapter's three images. The last-page checks below use this
        // array's length, so a new page needs a new dot too.
        viewsIndicatorDots = new View[]{findViewById(R.id.indicatorDot1), findViewById(R.id.indicatorDot2), findViewById(R.id.indicatorDot3)};
        final Context ctx = this;
        // onPageSelected is not called for the first page shown, so page 0's label and
        // previous-button visibility come from the layout.
        viewPagerTutorial.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < viewsIndicatorDots.length; i++) {
                    if (i == position) {
                        viewsIndicatorDots[i].setBackground(ContextCompat.getDrawable(ctx, R.drawable.default_selected_dot));
                    } else {
                        viewsIndicatorDots[i].setBackground(ContextCompat.getDrawable(ctx, R.drawable.default_unselected_dot));
                    }
                }
                // With three dots, position 2 shows the finish label and positions 0 and 1 show
                // next.
                if (position == viewsIndicatorDots.length - 1) {
                    textViewOmitir.setText(getString(R.string.finish));
                } else {
                    textViewOmitir.setText(getString(R.string.next));
                }
                if (position != 0) {
                    textViewPrevious.setVisibility(View.VISIBLE);
                } else {
                    textViewPrevious.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        textViewOmitir = findViewById(R.id.textViewOmitir);
        textViewOmitir.setOnClickListener(view -> {
            // On pages 0 and 1 the button advances. On page 2 it finishes.
            if (viewPagerTutorial.getCurrentItem() != viewsIndicatorDots.length - 1) {
                viewPagerTutorial.setCurrentItem(viewPagerTutorial.getCurrentItem() + 1);
            } else {
                if (openedFromProfile) {
                    // This is the override below, which goes back because openedFromProfile is
                    // true on this branch.
                    onBackPressed();
                } else {
                    Tools.logFirebaseEvent(ctx, null, null, "tutorial_complete");
                    // tutorialDone is written before MainActivity starts. apply() updates the
                    // in-memory preferences at once.
                    getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit().putBoolean("tutorialDone", true).apply();
                    startActivity(new Intent(ctx, MainActivity.class));
                    finish();
                }
            }
        });
        textViewPrevious = findViewById(R.id.textViewPrevious);
        // The listener hides this button on page 0.
        textViewPrevious.setOnClickListener(view -> viewPagerTutorial.setCurrentItem(viewPagerTutorial.getCurrentItem() - 1));
    }

    @Override
    public void onBackPressed() {
        // In the first-run flow back does nothing, so the user must page through to the finish
        // button.
        if(openedFromProfile) {
            super.onBackPressed();
        }
    }

    /**
     * Picks one of three equal-length image arrays by Constants.DEVICE_LANGUAGE each time a page
     * is built. Any language other than "ca" or "es" gets the English set.
     */
    public static class CustomImageAdapter extends PagerAdapter {
        private final Context ctx;
        private final int[] imagesIdsEn = {R.drawable.tutorial_1_en, R.drawable.tutorial_2_en, R.drawable.tutorial_3_en};
        private final int[] imagesIdsEs = {R.drawable.tutorial_1_es, R.drawable.tutorial_2_es, R.drawable.tutorial_3_es};
        private final int[] imagesIdsCa = {R.drawable.tutorial_1_ca, R.drawable.tutorial_2_ca, R.drawable.tutorial_3_ca};

        CustomImageAdapter(Context context) {
            this.ctx = context;
        }

        @Override
        public int getCount() {
            // All three arrays have three entries, so the Spanish array's length stands for all of
            // them.
            return imagesIdsEs.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the ImageView itself as the page key, so an identity
            // comparison is enough.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int[] imagesIds;
            switch (Constants.DEVICE_LANGUAGE) {
                case "ca":
                    imagesIds = imagesIdsCa;
                    break;
                case "es":
                    imagesIds = imagesIdsEs;
                    break;
                default:
                    imagesIds = imagesIdsEn;
                    break;
            }
            ImageView imageView = new ImageView(ctx);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setImageResource(imagesIds[position]);
            container.addView(imageView, 0);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast matches instantiateItem, which returns an ImageView for every position.
            container.removeView((ImageView) object);
        }
    }
}
