package com.torbezo.trustaccess.ui.vsgcustom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.ArrayList;

/**
 * A LinearLayout that keeps one choice among the RadioButtons nested anywhere in its rows (a
 * RadioGroup only sees direct children). Checking one unchecks the others.
 */
public class VsgRadioGroup extends LinearLayout implements CompoundButton.OnCheckedChangeListener {

    private final ArrayList<RadioButton> mButtons = new ArrayList<>();
    private int mCheckedId = View.NO_ID;

    public VsgRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        collectButtons(child);
    }

    private void collectButtons(View view) {
        if (view instanceof RadioButton) {
            mButtons.add((RadioButton) view);
            ((RadioButton) view).setOnCheckedChangeListener(this);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectButtons(group.getChildAt(i));
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (!isChecked) {
            if (button.getId() == mCheckedId) {
                mCheckedId = View.NO_ID;
            }
            return;
        }
        for (RadioButton other : mButtons) {
            if (other != button) {
                other.setChecked(false);
            }
        }
        mCheckedId = button.getId();
    }

    /**
     * The id of the checked button, or -1 when none is checked.
     */
    public int getCheckedRadioButtonId() {
        return mCheckedId;
    }
}
