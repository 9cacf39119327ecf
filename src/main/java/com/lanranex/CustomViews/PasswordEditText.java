/*
 * Puts an eye icon in the end compound-drawable slot and checks taps on it in onTouchEvent.
 * showPassword sets the transformation method, the icon alpha and passwordVisible together, so all
 * three always agree.
 */
package com.lanranex.CustomViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

/**
 * Password field with a show/hide toggle at its end. The password starts hidden; each tap on the
 * eye icon switches between dots and plain text, keeping the cursor at the end. The icon is dimmed
 * while the password is hidden.
 */
public class PasswordEditText extends AppCompatEditText {

    private Drawable toggleIcon;
    private boolean passwordVisible = false;

    public PasswordEditText(Context context) {
        super(context);
        init();
    }

    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PasswordEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        toggleIcon = ContextCompat.getDrawable(getContext(), android.R.drawable.ic_menu_view);
        if (toggleIcon != null) {
            // mutate gives this field its own drawable state, so setAlpha does not dim the same
            // icon elsewhere.
            toggleIcon = toggleIcon.mutate();
            // A square icon as tall as one line of text.
            int size = getLineHeight();
            toggleIcon.setBounds(0, 0, size, size);
        }
        // Start, top and bottom drawables set in the layout are kept.
        Drawable[] drawables = getCompoundDrawablesRelative();
        // Relative slots: the icon sits at the end, which is the left side in right-to-left
        // layouts.
        setCompoundDrawablesRelative(drawables[0], drawables[1], toggleIcon, drawables[3]);
        showPassword(false);
    }

    private void showPassword(boolean visible) {
        passwordVisible = visible;
        setTransformationMethod(visible ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
        if (toggleIcon != null) {
            // 110 of 255, roughly 43% opacity, while the password is hidden.
            toggleIcon.setAlpha(visible ? 255 : 110);
        }
        if (getText() != null) {
            setSelection(getText().length());
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the release is checked; presses and moves reach the EditText as usual.
        if (toggleIcon != null && event.getAction() == MotionEvent.ACTION_UP) {
            int iconWidth = toggleIcon.getBounds().width();
            boolean onIcon;
            if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
                onIcon = event.getX() <= getPaddingLeft() + iconWidth;
            } else {
                // E.g. width 600, right padding 20, icon 40: a release at x 540 or more toggles.
                onIcon = event.getX() >= getWidth() - getPaddingRight() - iconWidth;
            }
            if (onIcon) {
                showPassword(!passwordVisible);
                // Consumed, so a tap on the icon is not also handled as a tap in the text.
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
