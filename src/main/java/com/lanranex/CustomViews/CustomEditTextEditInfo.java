package com.lanranex.CustomViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

/**
 * Labelled text field of the edit forms: a title row (title plus a "required" icon, hidden until
 * asked for) above an EditText. In a layout, android:text gives the title, android:hint the hint
 * and android:inputType the input type of the field. Focus requests go to the field.
 */
public class CustomEditTextEditInfo extends LinearLayout {

    private TextView textViewTitle;
    private ImageView imageViewRequired;
    private AppCompatEditText editText;
    private Drawable backgroundNotRequired;

    public CustomEditTextEditInfo(Context context) {
        super(context);
        init(context, null);
    }

    public CustomEditTextEditInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomEditTextEditInfo(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);
        // Lets requestFocus() reach the EditText even when this layout is focusable itself.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);

        CharSequence title = null;
        CharSequence hint = null;
        int inputType = InputType.TYPE_NULL;
        if (attrs != null) {
            // Framework attribute ids, in ascending order as obtainStyledAttributes requires.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text, android.R.attr.hint, android.R.attr.inputType});
            title = a.getText(0);
            hint = a.getText(1);
            inputType = a.getInt(2, InputType.TYPE_NULL);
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

        editText = new AppCompatEditText(context);
        editText.setHint(hint);
        if (inputType != InputType.TYPE_NULL) {
            editText.setInputType(inputType);
        }
        LayoutParams editTextParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        editTextParams.topMargin = spacing;
        addView(editText, editTextParams);

        // Once disableRequiredField has been called, any edit takes the field out of its
        // "required" look.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (backgroundNotRequired != null) {
                    editText.setBackground(backgroundNotRequired);
                    imageViewRequired.setVisibility(View.GONE);
                }
            }
        });
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public String getEditTextValue() {
        return editText.getText() == null ? "" : editText.getText().toString();
    }

    /**
     * Takes plain or styled text (e.g. from Html.fromHtml).
     */
    public void setEditTextValue(CharSequence value) {
        editText.setText(value);
    }

    public void setTitle(String title) {
        textViewTitle.setText(title);
    }

    public void setVisibleIconRequired(boolean visible) {
        imageViewRequired.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setBackgroundDrawableEditText(Drawable drawable) {
        editText.setBackground(drawable);
    }

    /**
     * Gives the field its normal background now, and puts it back (hiding the required icon)
     * whenever the text changes after it has been marked as required.
     */
    public void disableRequiredField(Drawable drawable) {
        backgroundNotRequired = drawable;
        editText.setBackground(drawable);
        imageViewRequired.setVisibility(View.GONE);
    }
}
