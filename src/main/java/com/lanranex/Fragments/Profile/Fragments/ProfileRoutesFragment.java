/*
 * Shows two tiles that open the user's created-routes and saved-routes screens, each showing the
 * latest route image of that kind through Glide. Image URLs come from the constructor or later
 * from setRouteImages, which stores them and reloads both views. A click within a second of the
 * last click on either tile is ignored. The created-routes screen is opened through a result
 * launcher so that a returned image can replace that tile's picture; the saved-routes screen is
 * started without a result.
 */
package com.lanranex.Fragments.Profile.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lanranex.Activities.Routes.Activities.MyRoutesActivity;
import com.lanranex.Activities.Routes.Activities.SavedRoutesActivity;
import com.lanranex.Constants.Tools;
import com.lanranex.R;

public class ProfileRoutesFragment extends Fragment {

    private ImageView imageViewMyRoutes, imageViewSavedRoutes;
    private String lastRouteCreatedImage, lastRouteSavedImage;

    public ProfileRoutesFragment(){}
    /**
     * Only stores the URLs; they are drawn when onCreateView runs.
     */
    public ProfileRoutesFragment(String lastRouteCreatedImage, String lastRouteSavedImage){
        this.lastRouteCreatedImage = lastRouteCreatedImage;
        this.lastRouteSavedImage = lastRouteSavedImage;
    }

    /**
     * Loads straight into the image views, so it needs onCreateView to have run first; before that
     * both views are null.
     */
    public void setRouteImages(String lastRouteCreatedImage, String lastRouteSavedImage){
        this.lastRouteCreatedImage = lastRouteCreatedImage;
        this.lastRouteSavedImage = lastRouteSavedImage;

        // Both images are kept in Glide's disk cache and fall back to the default drawable when
        // loading fails.
        Glide.with(this)
                .load(lastRouteCreatedImage)
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                .error(R.drawable.default_image)
                .into(imageViewMyRoutes);

        Glide.with(this)
                .load(lastRouteSavedImage)
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                .error(R.drawable.default_image)
                .into(imageViewSavedRoutes);
    }

    /**
     * Shared by both tiles, so one window covers them. With a click at 5000 ms, another at 5600 ms
     * is ignored and one at 6100 ms goes through.
     */
    private long mLastClickTime = 0;
    private final Integer delayClick = 1000;

    /**
     * Registered in initActivityResultLauncher and launched only by the created-routes tile.
     */
    private ActivityResultLauncher<Intent> activityResultModifyNumRoutes;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_profile_routes, container, false);

        // Registers the launcher before the fragment starts, which the result API requires.
        initActivityResultLauncher();

        imageViewMyRoutes = v.findViewById(R.id.imageViewMyRoutes);
        imageViewSavedRoutes = v.findViewById(R.id.imageViewSavedRoutes);

        Glide.with(this)
                .load(lastRouteCreatedImage)
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                .error(R.drawable.default_image)
                .into(imageViewMyRoutes);

        Glide.with(this)
                .load(lastRouteSavedImage)
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                .error(R.drawable.default_image)
                .into(imageViewSavedRoutes);


        ConstraintLayout itemMyRoutes = v.findViewById(R.id.itemMyRoutes);
        itemMyRoutes.setOnClickListener(view -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            Tools.logFirebaseEvent(requireActivity().getApplicationContext(), new String[]{"to"},
                    new String[]{"my routes"}, "open");

            Intent i = new Intent(getActivity(), MyRoutesActivity.class);
            // Going through the launcher sends the result to the callback in
            // initActivityResultLauncher.
            activityResultModifyNumRoutes.launch(i);
        });

        ConstraintLayout itemSavedRoutes = v.findViewById(R.id.itemSavedRoutes);
        itemSavedRoutes.setOnClickListener(view -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            Tools.logFirebaseEvent(requireActivity().getApplicationContext(), new String[]{"to"},
                    new String[]{"saved routes"}, "open");

            Intent i = new Intent(getActivity(), SavedRoutesActivity.class);
            // Started without expecting a result, so the saved-route image is not refreshed when
            // the user comes back.
            startActivity(i);
        });


        return v;

    }

    private void initActivityResultLauncher(){
        // Acts only on RESULT_OK. A returned intent without the extra sets the stored URL to null.
        // With no intent at all, the old URL is kept but the image is still reloaded. The
        // saved-route image is never touched here.
        activityResultModifyNumRoutes = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if(data != null){
                            this.lastRouteCreatedImage = data.getStringExtra("imageRouteCreated");
                        }
                        // Refresh the image of the last created route
                        Glide.with(this)
                                .load(lastRouteCreatedImage)
                                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                                .error(R.drawable.default_image)
                                .into(imageViewMyRoutes);

                    }
                });
    }

}
