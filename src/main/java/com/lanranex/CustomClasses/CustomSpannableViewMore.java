/*
 * Defines a clickable text span whose click does nothing and which draws its text in a fixed blue,
 * underlined only when the constructor flag asks for it.
 */
package com.lanranex.CustomClasses;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class CustomSpannableViewMore extends ClickableSpan {

    private boolean isUnderline = false;

    public CustomSpannableViewMore(boolean isUnderline) {
        this.isUnderline = isUnderline;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(isUnderline);
        ds.setColor(Color.parseColor ("#0090ff"));
    }

    @Override
    public void onClick( View widget) {

    }
}
