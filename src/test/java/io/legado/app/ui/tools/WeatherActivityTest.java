/*
 * Checks that WeatherActivity, asked to query with an empty city field, puts an error on the
 * input.
 */
package io.legado.app.ui.tools;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import io.legado.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeatherActivityTest {

    @Test
    public void asksForACityBeforeQuerying() {
        WeatherActivity activity = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        // The view with id cancel_button is the one that starts the query here.
        activity.findViewById(R.id.cancel_button).performClick();
        EditText input = activity.findViewById(R.id.input_text);
        assertEquals("请输入城市名", input.getError().toString());
    }
}
