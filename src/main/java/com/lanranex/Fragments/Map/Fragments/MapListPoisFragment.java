/*
 * Shows a list of points of interest in a RecyclerView, using the list and user coordinates passed
 * to the constructor. The inner adapter fills each row with a Glide-loaded photo, a category icon
 * looked up by drawable name, the name, category and rating. Tapping a row opens
 * PoiDetailsActivity. The location button hands the POI id, coordinates and the collected
 * marked-POI ids back to the host activity as RESULT_OK and then finishes it. While the visibility
 * flag set through setMenuVisibility is true, scrolling logs one impression per item, the first
 * time that item is fully on screen. Both click handlers share one timestamp, so a click within
 * 1000 ms of the last accepted click is ignored.
 */
package com.lanranex.Fragments.Map.Fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.lanranex.Activities.Map.Models.MapListPoi;
import com.lanranex.Activities.POIDetails.Activities.PoiDetailsActivity;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.R;
import com.mapbox.geojson.Point;
import com.mapbox.turf.TurfMeasurement;

import java.util.ArrayList;

public class MapListPoisFragment extends Fragment {

    // Elapsed realtime of the last click, used to avoid double clicks.
    private long mLastClickTime = 0;

    /**
     * Created in onCreateView, and setListPoisAndUpdateAdapter dereferences it, so that method
     * must run only after the view exists.
     */
    private CustomAdapter adapter;
    private Context ctx;
    /**
     * This is the same list object the adapter renders. The scroll listener indexes it by adapter
     * position, so it has to stay in step with the adapter's own reference.
     */
    private ArrayList<MapListPoi> listMapPois;

    /**
     * Holds the marked-POI ids that the location button returns to the host activity.
     * setListPoisMarked appends to it and nothing here removes entries, so repeated calls keep
     * duplicates.
     */
    public final ArrayList<String> listPoisMarked = new ArrayList<>();

    /**
     * These are the reference point for calculateDistanceOfPoints. They are boxed, so a null value
     * fails when unboxed for Point.fromLngLat.
     */
    private Double userLatitude;
    private Double userLongitude;

    /**
     * Starts true and is overwritten by setMenuVisibility. While it is false, scrolling logs no
     * impressions.
     */
    private boolean isFragmentVisible = true;

    public MapListPoisFragment() {
        // Required empty public constructor
    }

    /**
     * The list is kept by reference, so the visibility flags set while scrolling land on the
     * caller's own item objects.
     */
    public MapListPoisFragment(Context context, ArrayList<MapListPoi> listMapPois, Double userLatitude, Double userLongitude) {

        this.ctx = context;
        this.listMapPois = listMapPois;
        this.userLatitude = userLatitude;
        this.userLongitude = userLongitude;

    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_map_list_pois, container, false);

        RecyclerView recyclerViewMapListPois = view.findViewById(R.id.recyclerViewMapListPois);
        recyclerViewMapListPois.setLayoutManager(new LinearLayoutManager(requireActivity().getBaseContext()));




        try {
        // The adapter constructor clones every item, which is why CloneNotSupportedException is
        // caught here. If cloning fails, the stack trace is printed and the RecyclerView is given
        // a null adapter.
        adapter = new CustomAdapter(this.ctx, this.listMapPois);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        // Setting Adapter to RecyclerView
        recyclerViewMapListPois.setAdapter(adapter);

        // Set dividers
        recyclerViewMapListPois.addItemDecoration(new DividerItemDecoration(requireActivity(), DividerItemDecoration.VERTICAL)
        );

        // Check when user scroll
        recyclerViewMapListPois.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Check if fragment is visible
                if (isFragmentVisible) {

                    // The cast holds because onCreateView installs a LinearLayoutManager above.
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                    int firstVisibleItemPosition = 0;
                    int lastVisibleItemPosition = 0;

                    if (layoutManager != null) {
                        // Only fully visible rows count as impressions. Both calls return -1 when
                        // no row is completely on screen, and the check below then skips the loop.
                        firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                        lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                    }


                    // Example: if rows 3 to 6 are fully visible, each of them whose flag is still
                    // false is flagged and logged. Scrolling back over them later logs nothing,
                    // because the flag stays set on the item objects.
                    if (firstVisibleItemPosition > -1) {
                        // Iterate through loop
                        for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++) {
                            // Check list of pois is not empty
                            if (listMapPois.size() > 0) {
                                // Check if is not visible
                                if (!listMapPois.get(i).isVisible()) {
                                    // Set Visible
                                    listMapPois.get(i).setVisible(true);

                                    // Firebase event
                                    Tools.logFirebaseEvent(ctx, new String[]{"impression_type"}, new String[]{"impression pois discover"}, "impressions", listMapPois.get(i).getId(), Constants.ANALYTICS_TYPE_POI);
                                }
                            }

                        }
                    }
                }
            }
        });


        return view;

    }

    /**
     * Both the fragment field and the adapter's reference are replaced, so the scroll listener and
     * the rows index the same list. The adapter's cloned initial list is not rebuilt.
     */
    public void setListPoisAndUpdateAdapter(ArrayList<MapListPoi> listPois) {
        // Set list pois
        this.listMapPois = listPois;
        // Update adapters
        adapter.setListMapPois(listPois);
        // Redraws every row, because no finer change information is tracked.
        adapter.notifyDataSetChanged();
    }

    public void setListPoisMarked(ArrayList<String> listPoisMarked) {
        // Add to list of marked pois
        this.listPoisMarked.addAll(listPoisMarked);
    }

    // Round to one decimal place
    private static double round(double value) {
        // 10^1 = 10, so 3.46 becomes 34.6, rounds to 35, and divides back to 3.5.
        int scale = (int) Math.pow(10, 1);
        return (double) Math.round(value * scale) / scale;
    }

    /**
     * Turf's distance is in kilometres by default, so multiplying by 1000 gives metres; for
     * example, 1.25 becomes 1250.0. Point.fromLngLat takes longitude first, which is why the
     * arguments are swapped.
     */
    private Double calculateDistanceOfPoints(Double latitude, Double longitude) {

        // Converting to meters
        return TurfMeasurement.distance(Point.fromLngLat(longitude, latitude), Point.fromLngLat(this.userLongitude, this.userLatitude)) * 1000;
    }



    /**
     * The class is inner rather than static, so rows can reach the fragment's getResources,
     * startActivity, requireActivity, listPoisMarked and shared click timestamp.
     */
    class CustomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final Context ctx;
        private ArrayList<MapListPoi> listMapPois;

        public CustomAdapter(Context context, ArrayList<MapListPoi> listMapPois) throws CloneNotSupportedException {
            this.ctx = context;
            this.listMapPois = listMapPois;
            // listMapPoisInitial has a field initializer, so it already exists when this loop
            // runs, even though it is declared further down.
            for (MapListPoi item : listMapPois) {
                // Add to list initial with all properties cloned.
                listMapPoisInitial.add((MapListPoi) item.clone());
            }
        }

        /**
         * Only the reference is swapped. The caller must notify the adapter afterwards, as
         * setListPoisAndUpdateAdapter does.
         */
        public void setListMapPois(ArrayList<MapListPoi> listMapPois) {
            this.listMapPois = listMapPois;
        }
        private final ArrayList<MapListPoi> listMapPoisInitial = new ArrayList<>();




        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // Inflate Layout
            View listItem= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_map_list_poi, parent, false);

            return new ViewHolderItem(listItem);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            ViewHolderItem viewHolderItem = (ViewHolderItem) holder;
            ImageView imageViewPoi = viewHolderItem.imageViewPoi;
            ImageView imageViewIconPoiCategory = viewHolderItem.imageViewIconPoiCategory;

            // Setting image of poi
            RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);
            // DiskCacheStrategy.ALL keeps both the source image and the resized image on disk. If
            // loading fails, the default drawable is shown instead.
            Glide.with(ctx).load(this.listMapPois.get(position).getImage())
                    .transition(DrawableTransitionOptions.with(new Tools.DrawableAlwaysCrossFadeFactory()))
                    .apply(options) // Aplicando las opciones de caché
                    .error(R.drawable.default_image) // on error
                    .into(imageViewPoi);

            // The category icon is resolved by drawable name at runtime. A name with no matching
            // drawable gives id 0, which getDrawable cannot resolve.
            @SuppressLint("DiscouragedApi") int drawableResourceId = getResources().getIdentifier(this.listMapPois.get(position).getNameIconMap(), "drawable", ctx.getPackageName());
            imageViewIconPoiCategory.setImageDrawable(ContextCompat.getDrawable(ctx, drawableResourceId));


            viewHolderItem.textViewNamePoi.setText(this.listMapPois.get(position).getName());
            viewHolderItem.textViewCategoryPoi.setText(this.listMapPois.get(position).getCategory());

            double distanceToPoi = this.listMapPois.get(position).getDistance();
            // The rating arrives as text and is parsed to a float, so it must hold a number such
            // as "4.5".
            viewHolderItem.ratingBarRatingPoi.setRating(Float.parseFloat(this.listMapPois.get(position).getRating()));
            viewHolderItem.textViewTotalRatings.setText(this.listMapPois.get(position).getTotalRatings());

            // Both listeners capture the position from this bind and read the adapter's current
            // list when clicked.
            viewHolderItem.itemView.setOnClickListener(view -> {

                // Avoid double clicks
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                // The timestamp is shared by both listeners. If a click is accepted at 5000 ms,
                // one at 5600 ms is dropped and one at 6100 ms is accepted.
                mLastClickTime = SystemClock.elapsedRealtime();

                // Firebase event
                Tools.logFirebaseEvent(ctx, new String[] {"to"}, new String[] {"poi"}, "open", listMapPois.get(position).getId(), Constants.ANALYTICS_TYPE_POI);

                // Passes the POI name and id to the detail screen as extras.
                Intent intentDetailPoi = new Intent(ctx, PoiDetailsActivity.class);
                intentDetailPoi.putExtra("namePoi", this.listMapPois.get(position).getName());
                intentDetailPoi.putExtra("idPoi", this.listMapPois.get(position).getId());
                startActivity(intentDetailPoi);
            });

            viewHolderItem.imageButtonLocation.setOnClickListener(v -> {
                // Avoid double clicks
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // Going back to map fragment and center in poi
                // send this data to mapDiscover
                Intent intentBackToReturn = new Intent();
                // The host activity receives the POI id, its coordinates and the marked-POI ids as
                // its result.
                intentBackToReturn.putExtra("idPoi", this.listMapPois.get(position).getId());
                intentBackToReturn.putExtra("latitude", this.listMapPois.get(position).getLatitude());
                intentBackToReturn.putExtra("longitude", this.listMapPois.get(position).getLongitude());
                intentBackToReturn.putExtra("listPoisMarked", listPoisMarked);
                requireActivity().setResult(Activity.RESULT_OK, intentBackToReturn);
                // finish() only schedules the close, so the analytics call below still runs.
                requireActivity().finish();

                // Firebase
                Tools.logFirebaseEvent(ctx, new String[] {"type"}, new String[] {"location poi discover"}, "select_action");
            });


        }

        @Override
        public int getItemCount() {
            return listMapPois.size();
        }



        /**
         * Each child view is looked up once per inflated row, so later binds reuse the references.
         */
        public class ViewHolderItem extends RecyclerView.ViewHolder{
            final ImageView imageViewPoi;
            final ImageView imageViewIconPoiCategory;
            final TextView textViewNamePoi;
            final TextView textViewCategoryPoi;
            final RatingBar ratingBarRatingPoi;
            final TextView textViewTotalRatings;
            final ImageButton imageButtonLocation;


            public ViewHolderItem(View itemView) {
                super(itemView);

                this.imageViewPoi = itemView.findViewById(R.id.imageViewPoi);
                this.imageViewIconPoiCategory = itemView.findViewById(R.id.imageViewIconPoiCategory);
                this.textViewNamePoi = itemView.findViewById(R.id.textViewNameRoute);
                this.textViewCategoryPoi = itemView.findViewById(R.id.textViewCategoryPoi);
                this.ratingBarRatingPoi = itemView.findViewById(R.id.ratingBarRatingRoute);
                this.textViewTotalRatings = itemView.findViewById(R.id.textViewTotalRatings);
                this.imageButtonLocation = itemView.findViewById(R.id.imageButtonLocation);


            }
        }
    }


    @Override
    public void setMenuVisibility(boolean menuVisible) {
        // The stored flag is read on every scroll event, so impressions are logged only while the
        // most recent call passed true.
        super.setMenuVisibility(menuVisible);
        // Used as a hint of whether this fragment is currently visible to the user
        // Set fragment visibility
        this.isFragmentVisible = menuVisible;
    }




}
