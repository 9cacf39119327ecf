package com.lanranex.CustomViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

/**
 * EditText with a clear "x" at its end. The "x" shows only while there is text, and a tap on it
 * empties the field (listeners added by the caller see the change like any other edit).
 */
public class ClearableEditText extends AppCompatEditText {

    private Drawable clearIcon;

    public ClearableEditText(Context context) {
        super(context);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        clearIcon = ContextCompat.getDrawable(getContext(), android.R.drawable.ic_menu_close_clear_cancel);
        if (clearIcon != null) {
            // Sized to one line of text rather than the icon's own size.
            int size = getLineHeight();
            clearIcon.setBounds(0, 0, size, size);
        }

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                setClearIconVisible(s.length() > 0);
            }
        });

        setClearIconVisible(getText() != null && getText().length() > 0);
    }

    private void setClearIconVisible(boolean visible) {
        // Start, top and bottom drawables set in the layout are kept.
        Drawable[] drawables = getCompoundDrawablesRelative();
        setCompoundDrawablesRelative(drawables[0], drawables[1], visible ? clearIcon : null, drawables[3]);
    }

    private boolean isClearIconVisible() {
        return clearIcon != null && getCompoundDrawablesRelative()[2] == clearIcon;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isClearIconVisible() && event.getAction() == MotionEvent.ACTION_UP) {
            int iconWidth = clearIcon.getBounds().width();
            boolean onIcon;
            if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
                onIcon = event.getX() <= getPaddingLeft() + iconWidth;
            } else {
                onIcon = event.getX() >= getWidth() - getPaddingRight() - iconWidth;
            }
            if (onIcon) {
                setText("");
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
