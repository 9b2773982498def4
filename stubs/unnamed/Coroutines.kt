// Stand-ins for the coroutine runtime the compiled app ships under short names (continuation,
// suspend frame, scope, job, context): no such library is served under these names. Written from
// their callers; no dispatchers, every continuation runs on the thread that resumes it.
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import java.util.concurrent.CancellationException

/** A continuation: resumed with a value, or with a [pf0] holding a failure. */
interface md {
    fun resumeWith(result: Any?)
}

/** A failed result. */
class pf0(@JvmField val a: Throwable)

object i6 {
    /** Throws the failure of a failed result. */
    @JvmStatic fun V(result: Any?) {
        if (result is pf0) throw result.a
    }
}

/** A suspend function's frame: runs [l] on resume and hands its outcome to [completion]. */
abstract class nd(private val completion: md?) : md {
    abstract fun l(result: Any?): Any?

    override fun resumeWith(result: Any?) {
        val outcome = try { l(result) } catch (e: Throwable) { pf0(e) }
        if (outcome !== COROUTINE_SUSPENDED) completion?.resumeWith(outcome)
    }
}

/** A suspend lambda: [h] makes a copy bound to a completion and a value. */
abstract class cq0(arity: Int, completion: md?) : nd(completion) {
    abstract fun h(completion: md?, value: Any?): md
}

/** The key of a job in a context. */
object b2 {
    @JvmField val q = Any()
}

/** A coroutine context holding at most a job. */
class rd(private val job: jz?) {
    fun e(key: Any?): Any? = if (key === b2.q) job else null
}

/** A coroutine scope. */
class zd(private val context: rd) {
    fun a(): rd = context
}

/** A job: active until it is resumed as the completion of the coroutine it runs. */
class jz : md {
    @Volatile private var active = true

    override fun resumeWith(result: Any?) {
        active = false
    }

    fun F(): Boolean = active

    fun w(): CancellationException = CancellationException("Job is no longer active")
}

object zy0 {
    /** The continuation to resume: with no dispatchers, [c] itself. */
    @JvmStatic fun v(c: md): md = c

    /** Runs the data migrations: one update whose transform applies each migration in order. */
    @JvmStatic fun a(migrations: List<*>, api: DataInitializer, c: md): Any? =
        api.updateData({ value, completion ->
            migrations.fold(value) { current, migration -> (migration as (Any?, Any?) -> Any?)(current, completion) }
        }, c as nd)
}

/** The coroutine exception-handler type. */
interface ExceptionHandler : CoroutineContext.Element

object HandlerKeys {
    @JvmField val KEY = object : CoroutineContext.Key<ExceptionHandler> {}
}
