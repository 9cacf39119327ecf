/*
 * A spinner adapter that lists the native name of each POI language. A null entry in the list is
 * shown as a grey "view more" label. Each row is inflated fresh on every getView call, and when
 * the list holds exactly one entry the row is padded and centred.
 */
package com.lanranex.Activities.POIDetails.Activities;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lanranex.Activities.POIDetails.Models.PoiLanguage;
import com.lanranex.R;

import java.util.ArrayList;

class DropDownAdapter extends BaseAdapter {
    final Context ctx;
    /**
     * Replaced wholesale by setLanguagesPois and read by getCount and getView, so entries may be
     * null but the list itself must not be.
     */
    ArrayList<PoiLanguage> languagePOI;

    public DropDownAdapter(Context ctx, ArrayList<PoiLanguage> languagePOI) {
        this.ctx = ctx;
        this.languagePOI = languagePOI;
    }

    @Override
    public int getCount() {
        // Null placeholders count as rows, so a list of three languages plus one null yields four
        // rows.
        return languagePOI.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so every call inflates a new row view.
        View v = View.inflate(ctx, R.layout.simple_spinner_item, null);
        TextView textView = v.findViewById(R.id.itemSpann);
        LinearLayout linearLayout = v.findViewById(R.id.lineraLayoutSpinner);
        // The TextView is marked selected on every row.
        textView.setSelected(true);

        // Single-entry layout: padding is given in raw pixels, not dp, and the text wraps its
        // content and is centred.
        if (languagePOI.size() == 1) {
            linearLayout.setPadding(28, 12, 28, 12);
            textView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
        // A null entry is the "view more" row: it gets the localized label and light grey text in
        // place of a language name.
        if (languagePOI.get(position) != null) {
            textView.setText(languagePOI.get(position).getNativeLanguage());
        } else {
            textView.setText(ctx.getResources().getString(R.string.languages_view_more));
            textView.setTextColor(ContextCompat.getColor(ctx, R.color.light_grey));
        }
        return v;
    }

    /**
     * Set the list of POI languages shown by the adapter
     *
     * @param languagePOI: Languages of the POI to be set
     */
    public void setLanguagesPois(ArrayList<PoiLanguage> languagePOI) {
        // Only the reference is swapped; the spinner redraws after the caller calls
        // notifyDataSetChanged.
        this.languagePOI = languagePOI;
    }
}
