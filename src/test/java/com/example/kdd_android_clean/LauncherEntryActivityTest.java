/*
 * Robolectric checks that the entry activity forwards its token and section extras to the main
 * activity under kdd_ names. Only a token matching a stored item and a listed section are kept.
 * The activity always finishes, and starts nothing when both values are dropped.
 */
package com.example.kdd_android_clean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherEntryActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Starts the activity as a launcher item does; gives what it started, after it finished. */
    private Intent start(String token, String section) {
        Intent intent = new Intent(context, LauncherEntryActivity.class)
                .putExtra("token", token).putExtra("section", section);
        LauncherEntryActivity activity = Robolectric.buildActivity(LauncherEntryActivity.class, intent).create().get();
        // The activity must finish during create in every case, whether or not it forwards
        // anything.
        assertTrue(activity.isFinishing());
        // This gives null when nothing was started, which the last test relies on.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test public void forwardsAStoredItemsTokenAndDropsAnUnknownSection() {
        // The item has id 1 because store returns the token for id 1.
        String token = LauncherProviderTest.store(context, LauncherProviderTest.item(1, "", false));
        Intent started = start(token, "nowhere");
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(token, started.getStringExtra("kdd_token"));
        assertNull(started.getStringExtra("kdd_section"));
        // The forwarded intent must carry exactly these three flags combined.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP, started.getFlags());
    }

    @Test public void forwardsAListedSectionAndDropsAnUnknownToken() {
        Intent started = start("unknown", "films");
        assertNull(started.getStringExtra("kdd_token"));
        assertEquals("films", started.getStringExtra("kdd_section"));
    }

    @Test public void startsNothingWhenNeitherIsValid() {
        assertNull(start("unknown", null));
    }
}
