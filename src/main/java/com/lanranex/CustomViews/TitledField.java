package com.lanranex.CustomViews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

/**
 * What the edit forms' labelled fields share: a title row (title plus a "required" icon, hidden
 * until asked for) above the field, which can be marked as required and set back.
 */
abstract class TitledField extends LinearLayout {

    private TextView textViewTitle;
    private ImageView imageViewRequired;
    private View field;
    private Drawable backgroundNotRequired;

    TitledField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }

    /** Adds the title row and, under it, the field. */
    void addTitleAndField(Context context, CharSequence title, View field) {
        this.field = field;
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
        iconParams.setMarginStart(dp(4));
        titleRow.addView(imageViewRequired, iconParams);
        addView(titleRow, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LayoutParams fieldParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fieldParams.topMargin = dp(4);
        addView(field, fieldParams);
    }

    /** A change of the field's value takes it out of its "required" look, once disableRequiredField has been called. */
    void onFieldChanged() {
        if (backgroundNotRequired != null) {
            field.setBackground(backgroundNotRequired);
            imageViewRequired.setVisibility(View.GONE);
        }
    }

    int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public void setTitle(String title) {
        textViewTitle.setText(title);
    }

    public void setVisibleIconRequired(boolean visible) {
        imageViewRequired.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Gives the field its normal background now, and puts it back (hiding the required icon)
     * whenever its value changes after it has been marked as required.
     */
    public void disableRequiredField(Drawable drawable) {
        backgroundNotRequired = drawable;
        field.setBackground(drawable);
        imageViewRequired.setVisibility(View.GONE);
    }
}
