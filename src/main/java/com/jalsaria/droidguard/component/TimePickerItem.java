/*
 * A compound view that steps a number with plus and minus buttons and shows it zero-padded in a
 * text field. The number wraps at both ends of the range 0 to limit minus one. The child views are
 * looked up once the layout has inflated, and every change to the value goes through refreshText.
 */
package com.jalsaria.droidguard.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.jalsaria.droidguard.ui.R;

public class TimePickerItem extends LinearLayout {
    private EditText numberText;
    private ImageButton plusButton;
    private ImageButton minusButton;

    /**
     * Exclusive upper bound; with 60 the value cycles 0 through 59.
     */
    private int limit = 60;
    private int currentValue = 0;

    public TimePickerItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getValue() {
        return currentValue;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The layout must supply these three ids, and refreshText writes to numberText, so
        // setCurrentValue must not run before inflation finishes.
        plusButton = (ImageButton) findViewById(R.id.time_plus);
        minusButton = (ImageButton) findViewById(R.id.time_minus);
        numberText = (EditText) findViewById(R.id.time_num);

        plusButton.setOnClickListener(plusListener);
        minusButton.setOnClickListener(minusListener);


    }

    private View.OnClickListener minusListener  = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            currentValue -= 1;
            // Wraps below zero: from 0 a press gives -1, which is reset to limit - 1, e.g. 59.
            if(currentValue < 0) {
                currentValue = limit -1;
            }
            refreshText();
        }
    };

    private View.OnClickListener plusListener  = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            currentValue += 1;
            // Wraps at the limit: 59 plus one is 60, which is not below 60, so it goes back to 0.
            if(currentValue >= limit) {
                currentValue = 0;
            }
            refreshText();
        }
    };

    public void setCurrentValue(int value) {
        currentValue = value;
        refreshText();
    }
    public void setLimit(int limit) {
        this.limit = limit;
    }

    private void refreshText() {
        // Pads to two digits, so 5 shows as 05.
        String text= String.format("%02d", currentValue);
        numberText.setText(text);
    }
}
