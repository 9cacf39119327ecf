/*
 * Shows a two-page ranking screen: a ViewPager2 holds a general ranking page and a routes ranking
 * page, and a TabLayout is linked to it by a TabLayoutMediator. onCreate reads the optional
 * "rankingRoutes" extra before it builds the pager, so the flag can pick the routes page as the
 * starting page. Tab openings are sent to Tools.logFirebaseEvent, once at setup and then on each
 * tab selection. The first options-menu item opens InformationProgressActivity behind a one-second
 * double-tap guard. The loading overlay stays visible with its animation running until something
 * calls the public hideProgressBar.
 */
package com.lanranex.Activities.Map.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.lanranex.Activities.Profile.Activities.InformationProgressActivity;
import com.lanranex.Constants.Tools;
import com.lanranex.Fragments.Map.Fragments.RankingGeneralFragment;
import com.lanranex.Fragments.Map.Fragments.RankingRoutesFragment;
import com.lanranex.R;

import java.util.Objects;

public class RankingActivity extends AppCompatActivity {

    /**
     * Holds the application context, not this activity; it is used for resources, colors, logging
     * and the menu intent.
     */
    private Context ctx;
    private TabLayout tabLayoutRanking;
    private ViewPager2 viewPager;
    private String[] tabTitles;
    private ConstraintLayout parentLayout;
    private Menu optionsMenu;
    private SharedPreferences settings;
    private LinearLayout progressBar;

    /**
     * Stays false unless the launching intent carries "rankingRoutes" as true, which makes the
     * pager open on page 1.
     */
    private boolean rankingRoutes = false;


    //Click
    private long mLastClickTime = 0;
    /**
     * Minimum gap in milliseconds between two accepted menu clicks, measured with
     * SystemClock.elapsedRealtime.
     */
    private final Integer delayClick = 1000;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking);

        this.ctx = this.getApplication();
        this.settings = getSharedPreferences("UserInfo", MODE_PRIVATE);

        // With no extras the flag keeps its default and the general page is shown.
        // Bundle.getBoolean also returns false when the key is missing.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.rankingRoutes = extras.getBoolean("rankingRoutes");
        }

        // Index order must match the adapter positions (0 general, 1 routes), because the mediator
        // labels each tab with tabTitles[position].
        this.tabTitles = new String[]{ getString(R.string.ranking_tab_general), getString(R.string.ranking_tab_routes) };



        Toolbar toolbar = findViewById(R.id.toolbar);
        this.tabLayoutRanking = findViewById(R.id.tabLayoutRanking);
        this.viewPager = findViewById(R.id.tabPagesRanking);
        this.parentLayout = findViewById(R.id.parentLayout);
        TextView toolbarTitle = findViewById(R.id.main_toolbar_title);
        this.progressBar = findViewById(R.id.progressBar);
        LottieAnimationView progressLottie = findViewById(R.id.progressLottie);
        progressLottie.playAnimation();


        //Toolbar
        toolbarTitle.setText(this.ctx.getResources().getString(R.string.ranking_toolbar));
        // Adds right padding only, converting the dp spacing resource to pixels with
        // Tools.convertDpToPixel.
        toolbarTitle.setPadding(
                0,
                0,
                (int) Tools.convertDpToPixel(getResources().getInteger(R.integer.spacing_item_toolbar), this.ctx),
                0
        );
        // The toolbar must be installed before getSupportActionBar can return it. The built-in
        // title is turned off because the custom TextView shows it.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_back);


        setUpTabAndViewPage();

    }

    private void listenersProgress(){
        // optionsMenu is only set in onCreateOptionsMenu, which is why this runs from there.
        // Returning true consumes the click even when the guard drops it. Example: taps at 5000 ms
        // and 5600 ms differ by 600, which is under 1000, so the second tap is ignored and
        // mLastClickTime stays at 5000.
        optionsMenu.getItem(0).setOnMenuItemClickListener(item -> {
            //------Settings click prevent
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                return true;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            //------

            Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"informacion progreso usuario"}, "open");


            Intent intent = new Intent(ctx, InformationProgressActivity.class);
            intent.putExtra("from", "Ranking");
            startActivity(intent);

            return true;
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_progress_user, menu);
        optionsMenu = menu;
        listenersProgress();
        return true;
    }

    /**
     * The adapter must be set before TabLayoutMediator.attach, which throws if the ViewPager2 has
     * no adapter.
     */
    private void setUpTabAndViewPage(){
        ViewPageAdapter viewPageAdapter = new ViewPageAdapter(this, this.settings);

        this.viewPager.setAdapter(viewPageAdapter);


        //Tab configuration
        new TabLayoutMediator(tabLayoutRanking, this.viewPager, (tab, position) -> {
            tab.setText(tabTitles[position]);
        }).attach();

        // Keeps one page alive on each side of the current one, so with two pages both fragments
        // stay created.
        this.viewPager.setOffscreenPageLimit(1);

        // Runs after attach, so the selected tab follows the page change.
        if(rankingRoutes)
            this.viewPager.setCurrentItem(1);


        this.tabLayoutRanking.setSelectedTabIndicatorColor(ContextCompat.getColor(this.ctx, R.color.colorPrimary));
        Objects.requireNonNull(this.tabLayoutRanking.getTabAt(0)).setText(tabTitles[0]);
        Objects.requireNonNull(this.tabLayoutRanking.getTabAt(1)).setText(tabTitles[1]);

        this.tabLayoutRanking.setTabTextColors(ContextCompat.getColor(this.ctx, R.color.light_grey), ContextCompat.getColor(this.ctx, R.color.colorPrimary));

        listenerFirebaseTabs();
    }

    /**
     * Called last in setup, after setCurrentItem, so getCurrentItem already reflects the
     * rankingRoutes flag.
     */
    private void listenerFirebaseTabs(){
        // Logged once at setup for the tab shown at start. Later tab switches are logged by the listener
        // below.
        Tools.logFirebaseEvent(this.ctx, new String[]{"tab_name"}, new String[]{this.viewPager.getCurrentItem() == 1 ? "tab ranking routes" : "general ranking"}, "open_tab");

        this.tabLayoutRanking.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(@NonNull TabLayout.Tab tab) {
                // Only positions 0 and 1 exist, so any other value logs nothing.
                switch (tab.getPosition()) {
                    case 0:
                        Tools.logFirebaseEvent(ctx, new String[]{"tab_name"}, new String[]{"general ranking"}, "open_tab");
                        break;
                    case 1:
                        Tools.logFirebaseEvent(ctx, new String[]{"tab_name"}, new String[]{"tab ranking routes"}, "open_tab");
                        break;
                }
            }
            @Override public void onTabUnselected(@NonNull TabLayout.Tab tab) { }
            @Override public void onTabReselected(@NonNull TabLayout.Tab tab) { }
        });
    }

    /**
     * The visibility check makes repeated calls do nothing. GONE also takes the overlay out of the
     * layout.
     */
    public void hideProgressBar(){
        if(this.progressBar.getVisibility() == View.VISIBLE) {
            this.progressBar.setVisibility(View.GONE);
            this.progressBar.requestLayout();
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sends the toolbar up arrow through the same path as the system back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }



    /**
     * Builds the pager pages: each position gets a newly created fragment, and
     * FragmentStateAdapter keeps the fragments' saved state. getItemCount must match the length of
     * tabTitles.
     */
    static class ViewPageAdapter extends FragmentStateAdapter {
        private SharedPreferences settings;

        public ViewPageAdapter(FragmentActivity fa, SharedPreferences settings) {
            super(fa);
            this.settings = settings;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            switch (position) {
                case 0:
                    return new RankingGeneralFragment();
                case 1:
                    return new RankingRoutesFragment();
             }

            return null;
        }

        @Override
        public int getItemCount() {
            return 2;
        }
    }
}
