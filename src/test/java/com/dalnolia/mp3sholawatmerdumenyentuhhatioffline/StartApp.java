package com.dalnolia.mp3sholawatmerdumenyentuhhatioffline;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app (mvn -B test -Dtest=StartApp): runs the launcher Activity, plays the system's
 * part for the playlist service until the playlist shows, and prints the tracks on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Audioplayer_1604556071_7e9d30af2f activity = Robolectric.buildActivity(Audioplayer_1604556071_7e9d30af2f.class).setup().get();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.tracks);
        ServiceRunner services = new ServiceRunner();
        for (int i = 0; i < 10 && grid.getChildCount() == 0; i++) services.runAll();

        System.out.println(activity.getTitle() + " shows " + grid.getChildCount() + " tracks:");
        for (int i = 0; i < grid.getChildCount(); i++) System.out.println(((TextView) grid.getChildAt(i)).getText());
    }
}
