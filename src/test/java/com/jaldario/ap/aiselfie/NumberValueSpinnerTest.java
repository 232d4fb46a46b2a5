/*
 * Checks the spinner's lower bound of 1 by pressing its buttons with a synthetic touch and
 * comparing getValue with the text it shows.
 */
package com.jaldario.ap.aiselfie;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.jaldario.ap.aiselfie.common.NumberValueSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NumberValueSpinnerTest {

    private final NumberValueSpinner spinner = new NumberValueSpinner(RuntimeEnvironment.getApplication(), null);

    private void press(int button) {
        long now = SystemClock.uptimeMillis();
        // Sends only an ACTION_DOWN at (1, 1) inside the button, with no matching UP. The test
        // expects the press itself to change the value.
        spinner.findViewById(button).dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    private String shown() {
        return ((TextView) spinner.findViewById(R.id.taskPriorityViewBox)).getText().toString();
    }

    @Test
    public void valueNeverGoesBelowTheMinimum() {
        // The text reads 0 before any press, yet two decreases end at 1, so a decrease never takes
        // the value below 1.
        assertEquals("0", shown());
        press(R.id.taskPriorityEditDecreaseButton);
        press(R.id.taskPriorityEditDecreaseButton);
        assertEquals(1, spinner.getValue());
        assertEquals("1", shown());

        // After a direct setValue(0), one increase reaches 1.
        spinner.setValue(0);
        press(R.id.taskPriorityEditIncreaseButton);
        assertEquals(1, spinner.getValue());
    }
}
