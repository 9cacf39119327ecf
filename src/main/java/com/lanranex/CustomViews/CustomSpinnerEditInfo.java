package com.lanranex.CustomViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Labelled drop-down of the edit forms: a title row (title plus a "required" icon, hidden until
 * asked for) above a Spinner. In a layout, android:text gives the title. The items are either
 * plain strings (setSpinnerItems) or {id, name} pairs (setAdapterSpinner), which show their name
 * and come back whole from getSelectedItem.
 */
public class CustomSpinnerEditInfo extends LinearLayout {

    private TextView textViewTitle;
    private ImageView imageViewRequired;
    private AppCompatSpinner spinner;
    private Drawable backgroundNotRequired;
    private AdapterView.OnItemSelectedListener onItemSelectedListener;

    public CustomSpinnerEditInfo(Context context) {
        super(context);
        init(context, null);
    }

    public CustomSpinnerEditInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomSpinnerEditInfo(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);

        CharSequence title = null;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
            title = a.getText(0);
            a.recycle();
        }

        int spacing = dp(4);

        LinearLayout titleRow = new LinearLayout(context);
        titleRow.setOrientation(HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);

        textViewTitle = new AppCompatTextView(context);
        textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textViewTitle.setText(title);
        titleRow.addView(textViewTitle, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        imageViewRequired = new AppCompatImageView(context);
        imageViewRequired.setImageDrawable(ContextCompat.getDrawable(context, android.R.drawable.ic_dialog_alert));
        imageViewRequired.setVisibility(View.GONE);
        LayoutParams iconParams = new LayoutParams(dp(16), dp(16));
        iconParams.setMarginStart(spacing);
        titleRow.addView(imageViewRequired, iconParams);

        addView(titleRow, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        spinner = new AppCompatSpinner(context);
        LayoutParams spinnerParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        spinnerParams.topMargin = spacing;
        addView(spinner, spinnerParams);

        // One listener on the spinner: a new selection takes the field out of its "required" look
        // (once disableRequiredField has been called), then the caller's listener runs.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (backgroundNotRequired != null) {
                    spinner.setBackground(backgroundNotRequired);
                    imageViewRequired.setVisibility(View.GONE);
                }
                if (onItemSelectedListener != null) {
                    onItemSelectedListener.onItemSelected(parent, view, position, id);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (onItemSelectedListener != null) {
                    onItemSelectedListener.onNothingSelected(parent);
                }
            }
        });
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public void setSpinnerItems(Context context, String[] items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    /**
     * Each item is {id, name}; the name (index 1) is shown.
     */
    public void setAdapterSpinner(Context context, ArrayList<String[]> items) {
        ArrayAdapter<String[]> adapter = new ArrayAdapter<String[]>(context, android.R.layout.simple_spinner_item, items) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setText(getItem(position)[1]);
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                view.setText(getItem(position)[1]);
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    /**
     * A String for setSpinnerItems lists, a String[] {id, name} for setAdapterSpinner lists.
     */
    public Object getSelectedItem() {
        return spinner.getSelectedItem();
    }

    public int getSelectedPosition() {
        return spinner.getSelectedItemPosition();
    }

    public void setSelection(int position) {
        spinner.setSelection(position);
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        this.onItemSelectedListener = listener;
    }

    public void setTitle(String title) {
        textViewTitle.setText(title);
    }

    public void setVisibleIconRequired(boolean visible) {
        imageViewRequired.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setBackgroundDrawableSpinner(Drawable drawable) {
        spinner.setBackground(drawable);
    }

    /**
     * Gives the spinner its normal background now, and puts it back (hiding the required icon)
     * whenever another item is selected after it has been marked as required.
     */
    public void disableRequiredField(Drawable drawable) {
        backgroundNotRequired = drawable;
        spinner.setBackground(drawable);
        imageViewRequired.setVisibility(View.GONE);
    }
}
