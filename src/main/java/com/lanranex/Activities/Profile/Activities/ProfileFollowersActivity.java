/*
 * Shows a user's followers and followed accounts as two swipeable tabs, each a fragment built with
 * both user ids and two result launchers owned by this activity. onCreate reads the ids, the name,
 * both counts and the starting tab from the intent, registers the launchers, then sets up the
 * pager, the tabs and the tab logging. When a screen opened through a launcher returns RESULT_OK,
 * its callback asks the fragments to refresh the affected user. On one's own profile it also
 * adjusts the following count shown on the second tab, and pressing back hands that count to the
 * caller.
 */
package com.lanranex.Activities.Profile.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.lanranex.Constants.Tools;
import com.lanranex.Fragments.Profile.Fragments.ProfileFollowersFragment;
import com.lanranex.Fragments.Profile.Fragments.ProfileFollowingFragment;
import com.lanranex.R;

import java.util.Objects;

public class ProfileFollowersActivity extends AppCompatActivity {

    // COMPONENTS

    private Context ctx;
    /**
     * Compared with idUserOther in updateNumFollowing: the shown following count changes only when
     * both ids are equal.
     */
    private String idUserMe;
    private String idUserOther;
    /**
     * Public and mutable; changed by updateNumFollowing and returned to the caller under
     * numFollowing in onBackPressed.
     */
    public Integer numFollowing;
    /**
     * Set once from the extras and used only in the first tab's label.
     */
    public Integer numFollowers;
    private String nameUser;

    // activity results
    private ActivityResultLauncher<Intent> activityResultUnfollowUser;
    /**
     * Both launchers are handed to each page, so screens the pages open report back to the
     * callbacks registered here.
     */
    private ActivityResultLauncher<Intent> activityResultFollowUserProfile;

    // init position
    private Integer typeInit;
    private ViewPager2 viewPager;

    // fragments
    private ProfileFollowersFragment fragmentPerfilSeguidores;
    /**
     * Set only when the pager creates each page, so both fields stay null until then, and every
     * use below checks for null.
     */
    private ProfileFollowingFragment fragmentPerfilSeguidos;

    // Toolbar
    private TextView textViewTitleToolbar;
    private TabLayout tabLayoutSeguidores;
    private String[] tabTitles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The pages take their users and launchers in their constructors, which a restored page
        // would lack, so a recreated screen restores no page and its pager keeps no saved state:
        // the pages are built again from the intent.
        super.onCreate(null);
        setContentView(R.layout.activity_followers_profile);

        ctx = getApplication();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {

            idUserMe = bundle.getString("idUserMe");
            nameUser = bundle.getString("nameUser");
            idUserOther = bundle.getString("idUserOther");
            // The extras must carry seguidos and seguidores as decimal strings: a missing one
            // throws NullPointerException and a non-number throws NumberFormatException, while
            // "12" becomes 12.
            numFollowing = Integer.valueOf(Objects.requireNonNull(bundle.getString("seguidos")));
            numFollowers = Integer.valueOf(Objects.requireNonNull(bundle.getString("seguidores")));
            // getInt returns 0 when the key is absent, which opens the following tab; only 1 opens
            // the followers tab.
            typeInit = bundle.getInt("typeOnClick");
        }

        // Registration has to happen during onCreate, before the activity starts, and before
        // setUpTabAndViewPage so the pages receive non-null launchers.
        initActivityResultLauncher();

        textViewTitleToolbar = findViewById(R.id.main_toolbar_title);
        Toolbar toolbar = findViewById(R.id.toolbar);
        tabLayoutSeguidores = findViewById(R.id.tabLayoutSeguidores);
        viewPager = findViewById(R.id.tabPagesSeguidores);

        textViewTitleToolbar = findViewById(R.id.main_toolbar_title);
        textViewTitleToolbar.setPadding(0, 0, (int) Tools.convertDpToPixel(getResources().getInteger(R.integer.spacing_item_toolbar), ctx), 0);

        // Index matches the pager position: 0 is followers and 1 is following.
        tabTitles = new String[]{getString(R.string.followers), getString(R.string.following)};
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {

            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_back);

        setUpTabAndViewPage();
        listenerFirebaseTabs();
    }

    private void setUpTabAndViewPage() {

        ViewPageAdapter adapter = new ViewPageAdapter(this);
        viewPager.setAdapter(adapter);
        viewPager.setSaveEnabled(false);

        // With two pages and a limit of 1, the page next to the current one is kept alive too, so
        // both fragments get created and both fields get set.
        viewPager.setOffscreenPageLimit(1);
        // Attaching creates one tab per adapter item, labelled from tabTitles; both tabs must
        // exist before the getTabAt calls below replace those labels with counted ones.
        new TabLayoutMediator(tabLayoutSeguidores, viewPager, (tab, position) -> tab.setText(tabTitles[position])).attach();

        tabLayoutSeguidores.setSelectedTabIndicatorColor(getResources().getColor(R.color.colorPrimary));
        // With numFollowers 12, the first tab reads 12, a space and the followers string.
        Objects.requireNonNull(tabLayoutSeguidores.getTabAt(0)).setText(numFollowers + " " + getString(R.string.followers));
        Objects.requireNonNull(tabLayoutSeguidores.getTabAt(1)).setText(numFollowing + " " + getString(R.string.following));
        tabLayoutSeguidores.setTabTextColors(getResources().getColor(R.color.light_grey), getResources().getColor(R.color.colorPrimary));
        textViewTitleToolbar.setText(nameUser);

        if (typeInit == 1) viewPager.setCurrentItem(0);
        else viewPager.setCurrentItem(1);
    }

    // listener open tab
    private void listenerFirebaseTabs(){

        // The tab listener is added only after the starting page has been chosen, so the opening
        // tab is logged here directly and later selections are logged by the listener.
        if (typeInit == 1) {

            Tools.logFirebaseEvent(ctx, new String[] {"tab_name"}, new String[] {"followers profile"}, "open_tab");
        }
        else Tools.logFirebaseEvent(ctx, new String [] {"tab_name"}, new String [] {"following profile"}, "open_tab");

        tabLayoutSeguidores.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                switch (tab.getPosition()) {

                    // Seguidores
                    case 0:
                        Tools.logFirebaseEvent(ctx, new String [] {"tab_name"}, new String [] {"followers profile"}, "open_tab");
                    break;

                    // Seguidos
                    case 1:
                        Tools.logFirebaseEvent(ctx, new String [] {"tab_name"}, new String [] {"following profile"}, "open_tab");
                    break;
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
    }

    public void updateNumFollowing(Boolean follow) {

        // For example, a following count of 7 becomes 8 on a follow and 6 on an unfollow; when
        // viewing another user's lists, nothing changes.
        if (idUserMe.equals(idUserOther)) {

            if (follow) {

                numFollowing++;
            }
            else numFollowing--;
            Objects.requireNonNull(tabLayoutSeguidores.getTabAt(1)).setText(numFollowing  + " " + getString(R.string.following));
        }
    }

    public void updateFragments(String idUser, Integer type) {
        
        // type 1 refreshes only the following page, and any other value refreshes only the
        // followers page.
        if (type == 1) {
            
            // fragment Following
            if (fragmentPerfilSeguidos != null) 
                fragmentPerfilSeguidos.updateListSeguidos(idUser);
        } else {
            
            // fragment Followers
            if (fragmentPerfilSeguidores != null) 
                fragmentPerfilSeguidores.updateListSeguidores(idUser);
        }
    }

    /**
     * Refreshes both pages for the given user, skipping any page the pager has not created yet.
     */
    public void updateAllFragments(String idUser) {

        // fragment Following
        if (fragmentPerfilSeguidos != null)
            fragmentPerfilSeguidos.updateListSeguidos(idUser);

        // fragment Followers
        if (fragmentPerfilSeguidores != null)
            fragmentPerfilSeguidores.updateListSeguidores(idUser);
    }

    private void initActivityResultLauncher() {

        // actualizar lista de seguidos
        activityResultUnfollowUser = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {

            // Any result other than RESULT_OK changes nothing. On RESULT_OK, the returned idUser,
            // null when absent, is refreshed in both pages, and the following count is decreased
            // even when no extras came back.
            if(result.getResultCode() == RESULT_OK){

                Intent intent = result.getData();
                if (intent != null) {

                    if (intent.getExtras() != null) {

                        String idUser = intent.getExtras().getString("idUser");
                        updateAllFragments(idUser);
                    }
                }
                updateNumFollowing(false);
            }
        });

        activityResultFollowUserProfile = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {

            if(result.getResultCode() == RESULT_OK){

                Intent intent = result.getData();
                if (intent != null) {

                    if (intent.getExtras() != null) {

                        // The following page is asked before the followers page, and the second
                        // check is skipped when the first returns true; either true result
                        // refreshes both pages and moves the count by the returned follow flag.
                        if ((fragmentPerfilSeguidos != null && fragmentPerfilSeguidos.checkListUserFollowing(intent.getExtras().getString("idUser"), intent.getExtras().getBoolean("follow"))) ||
                        (fragmentPerfilSeguidores != null && fragmentPerfilSeguidores.checkListUserFollowers(intent.getExtras().getString("idUser"), intent.getExtras().getBoolean("follow")))) {

                            updateAllFragments(intent.getExtras().getString("idUser"));
                            updateNumFollowing(intent.getExtras().getBoolean("follow"));
                        } else {
                            
                            // Pending requests are checked only when neither page reported a
                            // follow match; a match here refreshes both pages but leaves the
                            // following count alone, and getBoolean yields false for a missing
                            // flag.
                            if ((fragmentPerfilSeguidos != null && fragmentPerfilSeguidos.checkListUserPendingRequest(intent.getExtras().getString("idUser"), intent.getExtras().getBoolean("pendingFollowRequest")))
                            || (fragmentPerfilSeguidores != null && fragmentPerfilSeguidores.checkListUserPendingRequest(intent.getExtras().getString("idUser"), intent.getExtras().getBoolean("pendingFollowRequest")))) {

                                updateAllFragments(intent.getExtras().getString("idUser"));
                            }
                        }
                    }
                }
            }
        });
    }

    // finish the activity
    @Override
    public boolean onSupportNavigateUp() {

        // Up navigation goes through onBackPressed, so the following count is returned to the
        // caller here as well.
        onBackPressed();
        return true;
    }

    // PAGER

    class ViewPageAdapter extends FragmentStateAdapter {

        public ViewPageAdapter(@NonNull FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {

            // Stays null only for a position other than 0 or 1, which a getItemCount of 2 rules
            // out; requireNonNull keeps the NonNull return contract.
            Fragment fragment = null;

            switch (position) {

                case 0:
                    // Each creation overwrites the field, so the activity always works with the
                    // newest page instance; the int argument is 1 for this page and 0 for the
                    // following page.
                    fragmentPerfilSeguidores = new ProfileFollowersFragment(idUserMe, idUserOther, 1, activityResultUnfollowUser, activityResultFollowUserProfile);
                    fragment = fragmentPerfilSeguidores;
                    break;

                case 1:
                    fragmentPerfilSeguidos = new ProfileFollowingFragment(idUserMe, idUserOther, 0, activityResultUnfollowUser, activityResultFollowUserProfile);
                    fragment = fragmentPerfilSeguidos;
                    break;
            }
            return Objects.requireNonNull(fragment);
        }

        @Override
        public int getItemCount() {
            return 2;
        }
    }

    // finish activity
    @Override
    public void onBackPressed() {

        // The result carries numFollowing as an Integer extra, and setResult has to come before
        // super.onBackPressed, which finishes the activity.
        Intent intent = new Intent();
        intent.putExtra("numFollowing", numFollowing);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }
}
