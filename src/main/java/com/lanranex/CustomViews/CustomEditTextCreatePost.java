package com.lanranex.CustomViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text input of the creation wizards: a title above an EditText. In a layout, android:text gives
 * the title, android:hint the hint and android:inputType the input type of the field. Focus
 * requests go to the field.
 */
public class CustomEditTextCreatePost extends LinearLayout {

    private AppCompatEditText editText;

    public CustomEditTextCreatePost(Context context) {
        super(context);
        init(context, null);
    }

    public CustomEditTextCreatePost(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomEditTextCreatePost(Context context, AttributeSet attrs, int defStyleAttr) {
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

        TextView textViewTitle = new AppCompatTextView(context);
        textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textViewTitle.setText(title);
        addView(textViewTitle, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        editText = new AppCompatEditText(context);
        editText.setHint(hint);
        if (inputType != InputType.TYPE_NULL) {
            editText.setInputType(inputType);
        }
        LayoutParams editTextParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        editTextParams.topMargin = Math.round(8 * getResources().getDisplayMetrics().density);
        addView(editText, editTextParams);
    }

    public String getEditTextValue() {
        return editText.getText() == null ? "" : editText.getText().toString();
    }
}
