package com.lanranex.CustomViews;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Round profile and gallery image. The app uses it exactly like the circleimageview library's
 * view (found in layouts, loaded by Glide), so it only carries the library view under the app's
 * own name.
 */
public class CircleImageView extends de.hdodenhof.circleimageview.CircleImageView {

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
