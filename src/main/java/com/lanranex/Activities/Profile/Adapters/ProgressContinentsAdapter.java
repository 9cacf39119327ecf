/*
 * Shows one RecyclerView row per continent, with its icon, a circular bar and a percentage of
 * countries visited, and a description worded for either the viewer's own profile or another
 * user's. onBindViewHolder computes the percentage from the visited and total counts, which arrive
 * as strings. It then attaches a click handler whose action depends on whether any country was
 * visited: with visits it opens ListContinentCountriesActivity for that continent, and with none
 * it shows a toast. All rows share one debounce timestamp, so a tap on any row briefly blocks taps
 * on every row.
 */
package com.lanranex.Activities.Profile.Adapters;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lanranex.Activities.Gallery.Activities.ListContinentCountriesActivity;
import com.lanranex.Activities.Profile.Models.ProgressContinents;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.R;

import java.util.ArrayList;

public class ProgressContinentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final ArrayList<ProgressContinents> listCountries;
    private final Context ctx;
    /**
     * idUserApp is the numeric viewer id, while idUser is the profile's id as a string. idUser is
     * parsed with Integer.parseInt each time the two are compared, so it must hold a valid
     * integer.
     */
    private final int idUserApp;
    private final String idUser;

    private long mLastClickTime = 0;
    private final Integer delayClick = 1000;

    public ProgressContinentsAdapter(ArrayList<ProgressContinents> listCountries, Context context, String idUser, int idUserApp) {
        this.listCountries = listCountries;
        this.ctx = context;
        this.idUser = idUser;
        this.idUserApp = idUserApp;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View view = inflater.inflate(R.layout.item_progress_continents, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Each of the six continent id constants selects its own bundled icon; an id matching none
        // of them leaves the image view unchanged.
        switch (listCountries.get(position).getId()) {
            case Constants.ID_COUNTRIES_EUROPA:
                ((ViewHolder) holder).imageViewCountry.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_country_europa_progress));
                break;
            case Constants.ID_COUNTRIES_ASIA:
                ((ViewHolder) holder).imageViewCountry.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_country_asia_progress));
                break;
            case Constants.ID_COUNTRIES_AMERICA:
                ((ViewHolder) holder).imageViewCountry.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_country_america_progress));
                break;
            case Constants.ID_COUNTRIES_ANTARCTICA:
                ((ViewHolder) holder).imageViewCountry.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_country_antarctica_progress));
                break;
            case Constants.ID_COUNTRIES_OCEANIA:
                ((ViewHolder) holder).imageViewCountry.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_country_oceania_progress));
                break;
            case Constants.ID_COUNTRIES_AFRICA:
                ((ViewHolder) holder).imageViewCountry.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_country_africa_progress));
                break;
        }

        // Both counts are parsed as floats before dividing, so visited "12" of total "48" gives
        // 0.25 × 100 = 25, shown as "25%". A total of "0" produces Infinity or NaN rather than
        // throwing.
        int progress = Math.round( (Float.parseFloat(listCountries.get(position).getCountriesVisited()) / Float.parseFloat(listCountries.get(position).getTotalCountries())) * 100);

        ((ViewHolder) holder).circularProgressBar.setProgress(progress);
        ((ViewHolder) holder).textViewPercent.setText(Math.round(progress) + "%");

        ((ViewHolder) holder).textViewCountry.setText(listCountries.get(position).getName());
        String message;

        // The description wording depends on whether the profile belongs to the viewer; the
        // visited count is inserted between the two resource strings, with a space on each side.
        if (Integer.parseInt(idUser) == idUserApp) {
            message = ctx.getResources().getString(R.string.progress_countries_description) + " " + listCountries.get(position).getCountriesVisited() + " " + ctx.getResources().getString(R.string.progress_countries);
        } else {
            message = ctx.getResources().getString(R.string.progress_countries_description_other_user) + " " + listCountries.get(position).getCountriesVisited() + " " + ctx.getResources().getString(R.string.progress_countries);
        }

        ((ViewHolder) holder).textViewDescripcion.setText(message);

        // The listener is set in both branches on every bind, so a recycled row never keeps the
        // action of a continent it showed before.
        if (Integer.parseInt(listCountries.get(position).getCountriesVisited()) > 0) {
            ((ViewHolder) holder).itemCountry.setOnClickListener(v -> {
                // Ignore clicks repeated within delayClick milliseconds
                if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                Intent intent = new Intent(ctx, ListContinentCountriesActivity.class);
                intent.putExtra("idContinent", listCountries.get(position).getId());
                intent.putExtra("nameContinent", listCountries.get(position).getName());
                // idUserOther carries the profile's id string, not the viewer's numeric id.
                intent.putExtra("idUserOther", idUser);
                // This flag is needed because the activity is started from the adapter's Context,
                // which may not be an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
                Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"identificados detalle"}, "open", listCountries.get(position).getId(), "4");}
            );

        } else {
            ((ViewHolder) holder).itemCountry.setOnClickListener(v -> {
                // Ignore clicks repeated within delayClick milliseconds
                if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                if (Integer.parseInt(idUser) == idUserApp) {
                    Toast.makeText(ctx, ctx.getString(R.string.identified_continent_empty), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ctx, ctx.getString(R.string.identified_continent_empty_other), Toast.LENGTH_SHORT).show();
                }
            });

            ((ViewHolder) holder).circularProgressBar.setProgress(0);
            ((ViewHolder) holder).textViewPercent.setText("0%");
        }

    }

    @Override
    public int getItemCount() {
        return listCountries.size();
    }

    /**
     * Holds the row's views, each looked up once when an item_progress_continents layout is
     * inflated.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
    {

        private final ProgressBar circularProgressBar;
        private final TextView textViewPercent;
        private final ImageView imageViewCountry;
        private final TextView textViewCountry;
        private final TextView textViewDescripcion;
        private final CardView itemCountry;


        public ViewHolder(View itemView)
        {
            super(itemView);

            circularProgressBar = itemView.findViewById(R.id.circularProgressBar);
            textViewPercent = itemView.findViewById(R.id.textViewPercent);
            imageViewCountry = itemView.findViewById(R.id.imageViewCountry);
            textViewCountry = itemView.findViewById(R.id.textViewCountry);
            textViewDescripcion = itemView.findViewById(R.id.textViewDescripcion);
            itemCountry = itemView.findViewById(R.id.linearLayoutItemCountry);
        }

    }

}
