package com.lanranex.CustomViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * ConstraintLayout whose RadioButton children work as one radio group: checking one unchecks the
 * others, so at most one is checked. Only direct children take part.
 */
public class ConstraintRadioGroup extends ConstraintLayout {

    private int checkedId = View.NO_ID;

    private final CompoundButton.OnCheckedChangeListener childListener = (button, isChecked) -> {
        if (isChecked) {
            setCheckedId(button.getId());
        } else if (button.getId() == checkedId) {
            checkedId = View.NO_ID;
        }
    };

    public ConstraintRadioGroup(Context context) {
        super(context);
    }

    public ConstraintRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConstraintRadioGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onViewAdded(View view) {
        super.onViewAdded(view);
        if (view instanceof RadioButton) {
            RadioButton radioButton = (RadioButton) view;
            // The checked button is known by its id, so every button needs one.
            if (radioButton.getId() == View.NO_ID) {
                radioButton.setId(View.generateViewId());
            }
            if (radioButton.isChecked()) {
                setCheckedId(radioButton.getId());
            }
            radioButton.setOnCheckedChangeListener(childListener);
        }
    }

    @Override
    public void onViewRemoved(View view) {
        super.onViewRemoved(view);
        if (view instanceof RadioButton && view.getId() == checkedId) {
            checkedId = View.NO_ID;
        }
    }

    private void setCheckedId(int id) {
        checkedId = id;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof RadioButton && child.getId() != id && ((RadioButton) child).isChecked()) {
                ((RadioButton) child).setChecked(false);
            }
        }
    }

    /**
     * Id of the checked RadioButton, or View.NO_ID (-1) when none is checked.
     */
    public int getCheckedRadioButtonId() {
        return checkedId;
    }
}
