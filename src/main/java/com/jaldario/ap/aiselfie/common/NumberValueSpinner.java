/*
 * Compound control with a decrease button, a text value and an increase button, inflated from a
 * layout. A touch-down on either button moves the value by one, clamped to min and max, 1 to 8 by
 * default. The listeners return false, so the buttons still handle the touch normally.
 */
package com.jaldario.ap.aiselfie.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldario.ap.aiselfie.R;

public class NumberValueSpinner extends LinearLayout {
    private int maxValue = 8;
    private int minValue = 1;
    private int value = 1;
    private Button decreaseButton;
    private Button increaseButton;
    TextView valueView;

    public NumberValueSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.setOrientation(HORIZONTAL);
        this.setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the inflated children to this layout, so the findViewById calls below find
        // them.
        inflater.inflate(R.layout.announce_number_spinner, this, true);
        valueView = findViewById(R.id.taskPriorityViewBox);
        decreaseButton = findViewById(R.id.taskPriorityEditDecreaseButton);
        increaseButton = findViewById(R.id.taskPriorityEditIncreaseButton);
        decreaseButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    adjustValue(0);
                }
                return false;
            }
        });
        increaseButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    adjustValue(1);
                }
                return false;
            }
        });
        // Stores 0 without clamping; only adjustValue, setMin and setMax clamp.
        setValue(0);
    }

    /**
     * Orientation is set to HORIZONTAL (0) in init, so direction 0 decrements and 1 increments.
     * With value 8 and max 8, an increase gives 9, which is clamped back to 8.
     */
    protected void adjustValue(int direction) {
        int orient = getOrientation();
        switch (direction ^ orient) {
            case 0:
                value -= 1;
                break;
            case 1:
                value += 1;
                break;
        }
        if (value < minValue) {
            value = minValue;
        } else if (value > maxValue) {
            value = maxValue;
        }
        valueView.setText(getValueString());
        invalidate();
    }

    public int getMax() {
        return maxValue;
    }

    public int getMin() {
        return minValue;
    }

    public int getValue() {
        return value;
    }

    String getValueString() {
        return String.valueOf(value);
    }

    /**
     * Pulls value down if it now exceeds max; the shown text is not updated here.
     */
    public void setMax(int max) {
        this.maxValue = max;
        if (this.value > maxValue) {
            this.value = maxValue;
        }
    }

    public void setMin(int min) {
        this.minValue = min;
        if (this.value < minValue) {
            this.value = minValue;
        }
    }

    /**
     * Updates the shown text immediately; no range check.
     */
    public void setValue(int value) {
        this.value = value;
        valueView.setText(getValueString());
    }
}
