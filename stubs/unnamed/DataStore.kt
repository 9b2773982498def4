// Stand-ins for the data-store library (key, edit, update message, store) as the compiled app
// calls it: its internals, with the continuation passed by hand. Written from their callers; the
// store keeps its data in SharedPreferences.
package unnamed

import android.content.SharedPreferences
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/** A preference key. */
class PreferencesKey(@JvmField val name: String)

/** An update transform: applies [edit] to a mutable copy of the preferences it is given. */
class PreferencesEdit(private val edit: (Any?, Any?) -> Any?, completion: Continuation?, mode: Int) : (Any?, Any?) -> Any? {
    override fun invoke(value: Any?, completion: Any?): Any? {
        val copy = LinkedHashMap(value as Map<*, *>)
        edit(copy, completion)
        return copy
    }
}

/** An update message: the transform and the caller's parked continuation. */
class UpdateMessage(@JvmField val transform: (Any?, Any?) -> Any?, @JvmField val waiter: CancellableContinuation)

/** The preference store: its write actor runs the updates one at a time. */
class DataStore(private val preferences: SharedPreferences) {
    private val actor = SimpleActor(CoroutineScope(CoroutineContext(null)), MultiModeSuspendLambda(this, null, 5), BufferedChannel(), AtomicInt(AtomicInteger()))

    /** The current data. */
    fun data(): Map<String, Any?> = preferences.all

    /** Updates the data with [transform]: the new data, or COROUTINE_SUSPENDED until the actor reaches it. */
    fun updateData(transform: (Any?, Any?) -> Any?, completion: Continuation): Any? {
        val waiter = CancellableContinuation.getOrCreate(completion)
        actor.offer(UpdateMessage(transform, waiter))
        return waiter.getResult()
    }

    /** Makes the preferences hold exactly [value]'s entries. */
    fun writeData(value: Any?, updateCache: Boolean, completion: Continuation?): Any? {
        val entries = value as Map<*, *>
        val editor = preferences.edit()
        // Only what changes is written, so the file's listeners hear of changed keys alone.
        for (name in preferences.all.keys) if (name !in entries) editor.remove(name)
        for ((key, entry) in entries) {
            val name = key as String
            // Other value types, such as Double, are skipped here, although the Preferences
            // DataStore stores doubles.
            when (entry) {
                is Long -> editor.putLong(name, entry)
                is Int -> editor.putInt(name, entry)
                is Boolean -> editor.putBoolean(name, entry)
                is Float -> editor.putFloat(name, entry)
                is String -> editor.putString(name, entry)
                is Set<*> -> editor.putStringSet(name, entry.filterIsInstance<String>().toSet())
            }
        }
        editor.commit()
        return Unit
    }

    companion object {
        /** Handles one update: writes when the transform changed the data, then resumes its caller. */
        @JvmStatic fun handleUpdate(store: DataStore, message: UpdateMessage, completion: Continuation): Any? {
            val outcome = try {
                val current = store.data()
                val updated = message.transform(current, completion)
                if (updated != current) store.writeData(updated, true, completion)
                updated
            } catch (e: Throwable) {
                Failure(e)
            }
            message.waiter.resumeWith(outcome)
            return Unit
        }
    }
}
