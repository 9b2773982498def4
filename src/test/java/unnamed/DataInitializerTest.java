/*
 * Robolectric checks of the store's initializer running data migrations through mode 3 of the
 * multi-mode lambda. The mutex, initialized flag, state reference and completion list are shared
 * per test, so each test can set them up first. The checks cover the migrations' result in state
 * and preferences, the refusal after initialization, and parking on a held mutex.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataInitializerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences =
            context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
    private final Mutex mutex = new Mutex();
    private final Ref.BooleanRef initialized = new Ref.BooleanRef();
    private final Ref.ObjectRef<Object> state = new Ref.ObjectRef<>();
    private final List<Object> completed = new ArrayList<>();

    {
        // Migrations first receive this empty map.
        state.element = new HashMap<>();
    }

    /** Runs the migrations through mode 3, as the store's initializer does. */
    private Object migrate(Function2<Object, Object, Object>... migrations) {
        // A new initializer per call, built over the test's own fields, so preset values apply to
        // it.
        DataInitializer initializer = new DataInitializer(mutex, initialized, state, DataStores.forContext(context));
        // Each value the continuation resumes with is recorded in completed.
        return new MultiModeSuspendLambda(Arrays.asList(migrations), null, 3).invoke(initializer, (Continuation) completed::add);
    }

    private static Function2<Object, Object, Object> put(String key, long value) {
        return (data, completion) -> {
            // Returns a changed copy, leaving the map it was given as it was.
            Map<Object, Object> copy = new HashMap<>((Map<?, ?>) data);
            copy.put(key, value);
            return copy;
        };
    }

    @Test public void migrationsThatChangeTheValueAreKeptAndWritten() {
        // Migrations run in order: the second sees the first's map, so 2 replaces 1 in both state
        // and preferences.
        assertSame(Unit.INSTANCE, migrate(put("flutter.a", 1), put("flutter.a", 2)));
        assertEquals(Map.of("flutter.a", 2L), state.element);
        assertEquals(2L, preferences.getLong("flutter.a", 0));
    }

    @Test public void anUnchangedValueIsNotWritten() {
        preferences.edit().putLong("flutter.b", 3).commit();
        // The migration returns its input, so the stored 3 must stay as it is.
        migrate((data, completion) -> data);
        assertEquals(3L, preferences.getLong("flutter.b", 0));
    }

    @Test public void anUpdateAfterInitializationFails() {
        initialized.element = true;
        assertThrows(IllegalStateException.class, () -> migrate(put("flutter.a", 1)));
    }

    @Test public void aHeldMutexParksTheUpdateUntilItIsReleased() {
        // Another continuation takes the lock first, so the migration has to wait.
        mutex.lock(result -> { });
        // The update parks and returns COROUTINE_SUSPENDED without completing.
        assertSame(IntrinsicsKt.getCOROUTINE_SUSPENDED(), migrate(put("flutter.a", 1)));
        assertTrue(completed.isEmpty());
        // unlock hands the lock to the parked update, which then writes 1 and completes with Unit.
        mutex.unlock(null);
        assertEquals(List.of(Unit.INSTANCE), completed);
        assertEquals(1L, preferences.getLong("flutter.a", 0));
    }
}
