/*
 * Robolectric checks of the preference store's write lambdas. One sets a long value, keeps the
 * other keys and notifies the launcher's item URI. Another reads or removes a listed set of keys,
 * depending on its mode.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.kdd_android_clean.LauncherProvider;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences =
            context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
    private final DataHolder holder = new DataHolder(context);
    private final CoroutineScope scope = new CoroutineScope(new CoroutineContext(null));
    private final Continuation ignored = result -> { };

    @Test public void storesANumberAndTellsTheLauncher() {
        // The query comes first, so the provider is already in use before the write that should
        // notify it.
        context.getContentResolver().query(LauncherProvider.CONTENT_URI, null, null, null, null).close();
        preferences.edit().putString("flutter.other", "kept").commit();
        // The value 42 is stored as a long, so getLong reads it back.
        new UpdateDataStoreSuspend("flutter.limit", holder, 42, null).invoke(scope, ignored);
        assertEquals(42L, preferences.getLong("flutter.limit", 0));
        assertEquals("kept", preferences.getString("flutter.other", null));
        assertTrue(shadowOf(context.getContentResolver()).getNotifiedUris().stream()
                .anyMatch(notified -> notified.uri.equals(LauncherProvider.CONTENT_URI)));
    }

    @Test public void removesAndReadsListedKeys() {
        preferences.edit().putLong("flutter.a", 1).putLong("flutter.b", 2).putLong("flutter.c", 3).commit();
        // Mode 1 returns the stored entries for the listed keys without changing them.
        assertEquals(Map.of("flutter.c", 3L), new ListWriteSuspendLambda(holder, List.of("flutter.c"), null, 1).invoke(scope, ignored));
        // Mode 0 removes the listed keys, leaving only c.
        new ListWriteSuspendLambda(holder, List.of("flutter.a", "flutter.b"), null, 0).invoke(scope, ignored);
        assertEquals(Map.of("flutter.c", 3L), preferences.getAll());
    }
}
