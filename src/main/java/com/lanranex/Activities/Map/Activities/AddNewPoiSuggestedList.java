/*
 * Lists suggested points of interest passed in through the intent, followed by one footer row for
 * suggesting a custom point. Tapping a suggestion that has a Wikidata id asks whether to edit it.
 * Yes opens EditPOIDetailsActivity through a result launcher, and RESULT_OK closes this list. No
 * calls getMoreInfoPoi, which posts to the server, copies city and country into the suggestion,
 * then calls setPoiSuggestedTemp to submit it and finish. Suggestions without a Wikidata id and
 * the footer open the edit screen for a new point at the lat and lng taken from the intent.
 */
package com.lanranex.Activities.Map.Activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lanranex.Activities.Map.Models.SuggestedWikiPoi;
import com.lanranex.Activities.POIDetails.Activities.EditPOIDetailsActivity;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AddNewPoiSuggestedList extends AppCompatActivity {

    private Context ctx;
    /**
     * It starts empty so the adapter and the isEmpty check have a list when the intent has no
     * extras. Otherwise it is replaced by the intent's list, and the adapter is given the same
     * list object.
     */
    private ArrayList<SuggestedWikiPoi> listSuggestedPois = new ArrayList<>();
    /**
     * These are boxed and stay null when the intent has no extras. They are the position sent to
     * the edit screen for a custom point.
     */
    private Double lat, lng;
    /**
     * Registered in onCreate. Its callback closes this screen when the Wikipedia edit flow reports
     * success.
     */
    private ActivityResultLauncher<Intent> activityResultAddNewPoiWikipedia;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_poi_suggested_list);
        ctx = this;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            //noinspection unchecked
            listSuggestedPois = (ArrayList<SuggestedWikiPoi>) getIntent().getSerializableExtra("listSuggestedPois");

            // Bundle.getDouble returns 0.0 when the key is absent.
            lat = extras.getDouble("lat");
            lng = extras.getDouble("lng");
        }

        // Initialize and configure Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView mTitle = findViewById(R.id.main_toolbar_title);

        toolbar.setElevation(Tools.convertDpToPixel(getResources().getInteger(R.integer.elevation_toolbar), ctx));
        int spacing = (int) Tools.convertDpToPixel(ctx.getResources().getInteger(R.integer.spacing_item_toolbar), ctx);

        mTitle.setPadding(0, 0, spacing, 0);
        mTitle.setText(ctx.getResources().getString(R.string.title_add_new_poi));

        // Setting up and configuring the Toolbar by code
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_back);

        RecyclerView recyclerView = findViewById(R.id.recyclerViewSuggested);
        // The adapter is given the same list object, so the activity and the adapter share the
        // suggestions.
        AddNewPoiSuggestedList.CustomAdapter adapter = new AddNewPoiSuggestedList.CustomAdapter(ctx, listSuggestedPois);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        TextView textViewDescription = findViewById(R.id.textViewDescription);
        // If list suggests is empty
        if (listSuggestedPois.isEmpty()) {
            textViewDescription.setText(
                    "No se han encontrado puntos en esta zona, haz click en el siguiente botón para sugerir uno personalizado.");
        }

        // registerForActivityResult has to be called before the activity reaches STARTED, and
        // calling it from onCreate meets that rule.
        initActivityResultLauncher();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like the back action.
        onBackPressed();
        return true;
    }

    // Launcher for editing a suggested Wikipedia POI
    private void initActivityResultLauncher() {
        activityResultAddNewPoiWikipedia =
                registerForActivityResult(
                        new ActivityResultContracts.StartActivityForResult(),
                        result -> {
                            // Any other result, such as a cancelled edit, leaves this list open so
                            // another row can be picked.
                            if (result.getResultCode() == AppCompatActivity.RESULT_OK) {
                                // Closing activity if it was sent
                                finish();
                            }
                        });
    }

    /**
     * Posts the suggestion's coordinates and encoded name to the server. On rc 100 it copies city
     * and country into the same object, then chains into setPoiSuggestedTemp, so a suggestion is
     * submitted only after this lookup succeeds.
     */
    public void getMoreInfoPoi(SuggestedWikiPoi poi) {
        try {
            JSONObject parameters = new JSONObject();
            parameters.put("latitude", poi.getLatitude());
            parameters.put("longitude", poi.getLongitude());
            // URL-encoding turns spaces into plus signs and escapes non-ASCII characters. For
            // example, "Torre Eiffel" is sent as "Torre+Eiffel".
            parameters.put("name", URLEncoder.encode(poi.getName(), "UTF-8"));

            VolleyMultipartRequest request =
                    new VolleyMultipartRequest(com.android.volley.Request.Method.POST,
                            "https://api.identify.example/v19/places/getMoreInfoPossiblePoiNominatim.php",
                            parameters,
                            response -> {

                                //converting NetworkResponse into JosnObject
                                try {
                                    // Converting response data to String and JSON
                                    JSONObject jsonObject = new JSONObject(new String(response.data));
                                    // The server reports status in rc. 100 means success, 101 an
                                    // error with a message, and 500 a server error. Any other code
                                    // matches no case and produces no feedback.
                                    int result = jsonObject.getInt("rc");

                                    switch (result) {
                                        // Ok
                                        case 100:

                                            JSONObject jsonData = jsonObject.getJSONObject("data");

                                            // Each getString throws JSONException when its key is
                                            // absent. A response missing any of these keys
                                            // therefore jumps to the catch block and never reaches
                                            // setPoiSuggestedTemp.
                                            jsonData.getString("architect");
                                            jsonData.getString("website");
                                            jsonData.getString("opening_hours");
                                            jsonData.getString("accessibility");
                                            String city = jsonData.getString("city");
                                            String country = jsonData.getString("country");
                                            jsonData.getString("address");

                                            // The fields are set on the list element itself, so
                                            // the row object keeps city and country even if
                                            // submission fails.
                                            poi.setCity(city);
                                            poi.setCountry(country);

                                            setPoiSuggestedTemp(poi);

                                            break;
                                        // error
                                        case 101:
                                            JSONObject jsonDataResponse = jsonObject.getJSONObject("data");
                                            String messageError = jsonDataResponse.getString("message_error");

                                            // Only this exact message shows a toast; any other 101
                                            // message is ignored silently.
                                            if (messageError.equals("Error Nominatim")) {
                                                Toast.makeText(ctx, ctx.getString(R.string.edit_poi_error_nominatim),
                                                        Toast.LENGTH_SHORT).show();
                                            }

                                            break;
                                        // Server Error
                                        case 500:
                                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                            break;
                                    }

                                } catch (JSONException e) {
                                    // Error
                                    e.printStackTrace();
                                }
                            }, error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show()) {
                    };

            //adding the request to volley
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(request);

        } catch (JSONException | UnsupportedEncodingException e) {
            // Both exceptions can only occur before the request is built, so nothing is sent and
            // the user sees no message.
            e.printStackTrace();
        }
    }

    /**
     * Submits the suggestion with its name, Wikidata id, Wikipedia names, coordinates, city,
     * country and image, all URL-encoded except the id and coordinates. It is reached after
     * getMoreInfoPoi has set city and country, because URLEncoder.encode throws
     * NullPointerException on a null string.
     */
    public void setPoiSuggestedTemp(SuggestedWikiPoi poi) {
        try {
            JSONObject parameters = new JSONObject();
            parameters.put("name", URLEncoder.encode(poi.getName(), "UTF-8"));
            parameters.put("idWikidata", poi.getIdWikidata());
            parameters.put("namesWikipedia", URLEncoder.encode(poi.getNamesWikipedia(), "UTF-8"));
            parameters.put("lat", poi.getLatitude());
            parameters.put("lng", poi.getLongitude());
            parameters.put("city", URLEncoder.encode(poi.getCity(), "UTF-8"));
            parameters.put("country", URLEncoder.encode(poi.getCountry(), "UTF-8"));
            parameters.put("imageWikipedia", URLEncoder.encode(poi.getImage(), "UTF-8"));

            VolleyMultipartRequest request =
                    new VolleyMultipartRequest(com.android.volley.Request.Method.POST,
                            "https://api.identify.example/v19/places/setSuggestedPoi.php",
                            parameters,
                            response -> {

                                //converting NetworkResponse into JosnObject
                                try {
                                    // Converting response data to String and JSON
                                    JSONObject jsonObject = new JSONObject(new String(response.data));
                                    // Only 100 and 500 are handled; any other rc leaves the screen
                                    // open with no message.
                                    int result = jsonObject.getInt("rc");

                                    switch (result) {
                                        // Ok
                                        case 100:
                                            Toast.makeText(ctx, getString(R.string.thanks_for_help), Toast.LENGTH_SHORT).show();
                                            // On success the list closes, ending the add-point
                                            // flow at this screen.
                                            finish();
                                            break;
                                        // Server Error
                                        case 500:
                                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                            break;
                                    }

                                } catch (JSONException e) {
                                    // Error
                                    e.printStackTrace();
                                }
                            }, error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show()) {
                    };

            //adding the request to volley
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(request);

        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows one row for each suggestion plus one trailing footer row. Row taps are debounced
     * through a single timestamp shared by every row.
     */
    class CustomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context ctx;
        /**
         * Minimum gap, in milliseconds, between two accepted taps.
         */
        private final Integer delayClick = 1000;
        private ArrayList<SuggestedWikiPoi> listSuggestedPois;
        /**
         * One timestamp for the whole adapter, so quick taps on different rows are debounced as
         * well. Example: a tap at 5000 ms is accepted, the next at 5600 ms is ignored, and one at
         * 6100 ms is accepted.
         */
        private long mLastClickTime = 0;

        public CustomAdapter(Context context, ArrayList<SuggestedWikiPoi> listSuggestedPois) {
            this.ctx = context;
            this.listSuggestedPois = listSuggestedPois;
        }

        /**
         * With 3 suggestions, positions 0 to 2 are items and position 3 is the footer since 3 > 2.
         * With an empty list, position 0 > -1, so it is the footer.
         */
        private boolean isPositionFooter(int position) {
            return position > listSuggestedPois.size() - 1;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder holder;
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

            // View type 0 is a suggestion row and 1 is the footer, as returned by getItemViewType.
            if (viewType == 0) {
                View view = inflater.inflate(R.layout.item_add_new_poi_suggested, viewGroup, false);
                holder = new ViewHolderItem(view);
            } else {
                View view = inflater.inflate(R.layout.item_add_new_poi, viewGroup, false);
                holder = new AddNewPoiSuggestedList.CustomAdapter.ViewHolderItemOtherPoi(view);
            }
            return holder;
        }

        @SuppressLint("RecyclerView")
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
            // The holder's class decides the branch, which matches the view type chosen in
            // onCreateViewHolder.
            if (holder instanceof ViewHolderItem) {
                ImageView imageViewSuggested = ((ViewHolderItem) holder).imageViewSuggested;
                TextView textViewName = ((ViewHolderItem) holder).textViewName;
                TextView textViewDistance = ((ViewHolderItem) holder).textViewDistance;

                // Set data
                textViewName.setText(listSuggestedPois.get(holder.getAbsoluteAdapterPosition()).getName());
                // The distance is inserted into a formatted string resource as text.
                textViewDistance.setText(
                        ctx.getResources().getString(R.string.list_suggested_pois_text_distance,
                                String.valueOf(listSuggestedPois.get(holder.getAbsoluteAdapterPosition()).getDistance())));

                // Preparing image for the list
                RequestOptions requestOptions = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL);

                // Images are cached on disk in both original and transformed forms. default_image
                // is shown when loading fails.
                Glide.with(ctx).load(listSuggestedPois.get(holder.getAbsoluteAdapterPosition()).getImage()).
                        apply(requestOptions).error(R.drawable.default_image).into(imageViewSuggested);

                ((ViewHolderItem) holder).view.setOnClickListener(v -> {
                    // A tap less than delayClick after the last accepted tap is dropped.
                    if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();

                    Intent intent = new Intent(ctx, EditPOIDetailsActivity.class);

                    // If is suggest else
                    if (listSuggestedPois.get(position).getIdWikidata() != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                new ContextThemeWrapper(AddNewPoiSuggestedList.this, R.style.AppCompatAlertDialogStyle));
                        builder.setTitle(getString(R.string.edit_suggest_wiki_poi_title))
                                .setMessage(getString(R.string.edit_suggest_wiki_poi_desc))
                                .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                                    // Si quiere editar la información del POI de Wikipedia
                                    dialog.cancel();

                                    // Wrapping the POI image in a list
                                    ArrayList<String> imageOldPoi = new ArrayList<>(); //Creating arraylist
                                    // The image is sent as a one-element ArrayList under imagePoi.
                                    imageOldPoi.add(listSuggestedPois.get(holder.getAbsoluteAdapterPosition()).getImage());

                                    //сохраняем значения
                                    intent.putExtra("poiSuggested", listSuggestedPois.get(holder.getAbsoluteAdapterPosition()));
                                    intent.putExtra("namePoi", listSuggestedPois.get(holder.getAbsoluteAdapterPosition()).getName());
                                    intent.putExtra("imagePoi", imageOldPoi);
                                    intent.putExtra("namesWikipedia",
                                            listSuggestedPois.get(holder.getAbsoluteAdapterPosition()).getNamesWikipedia());
                                    intent.putExtra("latitude", listSuggestedPois.get(holder.getAbsoluteAdapterPosition()).getLatitude());
                                    intent.putExtra("longitude", listSuggestedPois.get(holder.getAbsoluteAdapterPosition()).getLongitude());
                                    intent.putExtra("type", Constants.TYPE_NEW_WIKIPEDIA_POI); //wikipedia = 2
                                    // Launching through the result launcher lets a RESULT_OK from
                                    // the edit screen close this list.
                                    activityResultAddNewPoiWikipedia.launch(intent);

                                    // Logging event
                                    Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"info wiki suggest new poi"}, "open");
                                })
                                .setNegativeButton(getString(R.string.no), (dialog, which) -> {
                                    // Without editing, the suggested POI is submitted as is

                                    dialog.cancel();

                                    // Choosing no submits the suggestion unedited: getMoreInfoPoi
                                    // fills in city and country, then setPoiSuggestedTemp submits
                                    // it.
                                    getMoreInfoPoi(listSuggestedPois.get(holder.getAbsoluteAdapterPosition()));
                                });

                        AlertDialog alert = builder.create();
                        // The dialog cannot be dismissed by back or an outside touch, so one of
                        // the two buttons must be chosen.
                        alert.setCancelable(false);
                        alert.setCanceledOnTouchOutside(false);

                        alert.show();
                    } else {
                        // Only the screen's coordinates are sent, not the tapped suggestion's.
                        // startActivity is not for result, so this list stays open after editing.
                        intent.putExtra("latitude", lat);
                        intent.putExtra("longitude", lng);
                        intent.putExtra("type", Constants.TYPE_NEW_POI); //other = 3
                        ctx.startActivity(intent);

                        // Logging event
                        Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"info other suggest new poi"}, "open");
                    }
                });
            } else {
                // If is empty list
                if (listSuggestedPois.isEmpty()) {
                    ((ViewHolderItemOtherPoi) holder).textViewName.setText(getString(R.string.suggest_new_poi));
                }

                ((ViewHolderItemOtherPoi) holder).view.setOnClickListener(v -> {
                    if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();

                    // The footer always starts a new custom point at the coordinates this screen
                    // received.
                    Intent intent = new Intent(ctx, EditPOIDetailsActivity.class);
                    intent.putExtra("latitude", lat);
                    intent.putExtra("longitude", lng);
                    intent.putExtra("type", Constants.TYPE_NEW_POI); //other = 3

                    ctx.startActivity(intent);
                });
            }
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            return isPositionFooter(position) ? 1 : 0;
        }

        @Override
        public int getItemCount() {
            // The count is never below 1, so the footer is shown even with no suggestions.
            return (listSuggestedPois.size() + 1);
        }

        /**
         * Holds a suggestion row's image, name and distance views, and keeps the root view for the
         * click listener.
         */
        public class ViewHolderItem extends RecyclerView.ViewHolder {
            final ImageView imageViewSuggested;
            final TextView textViewName, textViewDistance;
            final View view;

            public ViewHolderItem(View v) {
                super(v);
                imageViewSuggested = v.findViewById(R.id.imageViewSuggested);
                textViewName = v.findViewById(R.id.textViewName);
                textViewDistance = v.findViewById(R.id.textViewDistance);

                view = v;
            }
        }

        /**
         * Holds the footer's text view and keeps the root view for the click listener.
         */
        public class ViewHolderItemOtherPoi extends RecyclerView.ViewHolder {
            final TextView textViewName;
            final View view;

            public ViewHolderItemOtherPoi(View v) {
                super(v);
                textViewName = v.findViewById(R.id.textViewName);

                view = v;
            }
        }
    }
}
