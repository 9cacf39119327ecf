package com.lanranex.CustomViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSpinner;

import java.util.ArrayList;

/**
 * Labelled drop-down of the edit forms: a title row (title plus a "required" icon, hidden until
 * asked for) above a Spinner. In a layout, android:text gives the title. The items are either
 * plain strings (setSpinnerItems) or {id, name} pairs (setAdapterSpinner), which show their name
 * and come back whole from getSelectedItem.
 */
public class CustomSpinnerEditInfo extends TitledField {

    private AppCompatSpinner spinner;
    private AdapterView.OnItemSelectedListener onItemSelectedListener;

    public CustomSpinnerEditInfo(Context context) {
        this(context, null);
    }

    public CustomSpinnerEditInfo(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomSpinnerEditInfo(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        CharSequence title = null;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
            title = a.getText(0);
            a.recycle();
        }

        spinner = new AppCompatSpinner(context);
        addTitleAndField(context, title, spinner);

        // One listener on the spinner: a new selection takes the field out of its "required" look
        // (once disableRequiredField has been called), then the caller's listener runs.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onFieldChanged();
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

    public void setBackgroundDrawableSpinner(Drawable drawable) {
        spinner.setBackground(drawable);
    }
}
