/*
 * Robolectric checks of how the main activity passes launch extras to its channel. intentParams
 * answers with the launch intent's token and section, or with both keys set to null. A later
 * intent is sent as openRequested, and its extras are removed from the activity's current intent.
 */
package com.example.kdd_android_clean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import java.util.Arrays;
import java.util.Map;

import kotlin.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void answersTheLaunchRequestAndSendsNewOnesToTheUi() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("kdd_token", "t1").putExtra("kdd_section", "films")).setup();
        MainActivity activity = controller.get();

        Map params = (Map) activity.channel.callFromDart("intentParams", null);
        // Comparing keySet as a list also checks the order: token first, then section.
        assertEquals(Arrays.asList("token", "section"), Arrays.asList(params.keySet().toArray()));
        assertEquals(Arrays.asList("t1", "films"), Arrays.asList(params.values().toArray()));

        // The new intent's values go out at once as the first sent call, rather than waiting for
        // Dart to ask.
        controller.newIntent(new Intent().putExtra("kdd_token", "t2").putExtra("kdd_section", "tv"));
        Pair call = activity.channel.sent.get(0);
        assertEquals("openRequested", call.getFirst());
        assertEquals(Map.of("token", "t2", "section", "tv"), call.getSecond());
        // Once sent, the extras no longer remain on the intent the activity holds.
        assertFalse(activity.getIntent().hasExtra("kdd_token"));
        assertFalse(activity.getIntent().hasExtra("kdd_section"));
    }

    @Test public void answersNullsWithoutExtras() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Map params = (Map) activity.channel.callFromDart("intentParams", null);
        assertNull(params.get("token"));
        assertNull(params.get("section"));
        // The map still holds both keys, each mapped to null.
        assertEquals(2, params.size());
    }
}
