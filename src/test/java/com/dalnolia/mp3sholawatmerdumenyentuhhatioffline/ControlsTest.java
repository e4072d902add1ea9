/*
 * Checks two custom controls under Robolectric. ColumnGridLayoutManager keeps the span count it
 * was built with until a layout pass, then picks a new count from the RecyclerView's measured
 * width. CustomCheckboxPreference's bind turns a single-line title into one that wraps.
 */
package com.dalnolia.mp3sholawatmerdumenyentuhhatioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    @Test
    public void gridTakesTheColumnCountWhoseWidthIsNearestTheScreenSplit() {
        // A real Activity gives the views a window, so setContentView leads to an actual measure
        // and layout.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int screenWidth = DisplayUtils.getScreenWidth(activity);
        RecyclerView view = new RecyclerView(activity);
        // Two columns at the start means each column is half the screen wide. In a view twice the
        // screen wide, that column width fits 4 times.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        // twice the screen wide: columns as wide as half the screen are 4 in it
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(view, new FrameLayout.LayoutParams(2 * screenWidth, 100));
        activity.setContentView(frame);
        // No layout has run yet, so the count is still the constructor's value.
        assertEquals(2, manager.getSpanCount());
        // Draining the main looper runs the pending layout, which is when the manager recounts.
        shadowOf(Looper.getMainLooper()).idle();

        // This confirms the layout params were honoured, so the expected 4 really comes from a
        // width of 2 × screen.
        assertEquals(2 * screenWidth, view.getWidth());
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    public void checkboxTitleWrapsAfterBind() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout row = new LinearLayout(activity);
        TextView title = new TextView(activity);
        // The bind finds the title through this framework id. A view without it would not be
        // changed.
        title.setId(android.R.id.title);
        // Starting single-line means the assertion can only pass if the bind changed the view.
        title.setSingleLine(true);
        row.addView(title);

        // createInstanceForTests wraps the bare row, so no preference layout has to be inflated.
        new CustomCheckboxPreference(activity).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

        assertFalse(title.isSingleLine());
    }
}
