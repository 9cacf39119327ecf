package com.lanranex.CustomViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Labelled text field of the edit forms: a title row (title plus a "required" icon, hidden until
 * asked for) above an EditText. In a layout, android:text gives the title, android:hint the hint
 * and android:inputType the input type of the field. Focus requests go to the field.
 */
public class CustomEditTextEditInfo extends TitledField {

    private AppCompatEditText editText;

    public CustomEditTextEditInfo(Context context) {
        this(context, null);
    }

    public CustomEditTextEditInfo(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomEditTextEditInfo(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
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

        editText = new AppCompatEditText(context);
        editText.setHint(hint);
        if (inputType != InputType.TYPE_NULL) {
            editText.setInputType(inputType);
        }
        addTitleAndField(context, title, editText);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onFieldChanged();
            }
        });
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

    public void setBackgroundDrawableEditText(Drawable drawable) {
        editText.setBackground(drawable);
    }
}
