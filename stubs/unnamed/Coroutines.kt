// Stand-ins for the coroutine runtime (continuation, suspend frame, scope, job, context) as the
// compiled app calls it: with the continuation passed by hand, which Kotlin source can't do with
// the standard library's internal classes and kotlinx.coroutines' suspend functions. Written from
// their callers; no dispatchers, every continuation runs on the thread that resumes it.
@file:Suppress("UNCHECKED_CAST")

package unnamed

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import java.util.concurrent.CancellationException

/** A continuation: resumed with a value, or with a [Failure] holding a failure. */
interface Continuation {
    fun resumeWith(result: Any?)
}

/** A failed result. */
class Failure(@JvmField val exception: Throwable)

/** Throws the failure of a failed result. */
fun throwOnFailure(result: Any?) {
    if (result is Failure) throw result.exception
}

/** A suspend function's frame: runs [invokeSuspend] on resume and hands its outcome to [completion]. */
abstract class ContinuationImpl(private val completion: Continuation?) : Continuation {
    abstract fun invokeSuspend(result: Any?): Any?

    override fun resumeWith(result: Any?) {
        val outcome = try { invokeSuspend(result) } catch (e: Throwable) { Failure(e) }
        if (outcome !== COROUTINE_SUSPENDED) completion?.resumeWith(outcome)
    }
}

/** A suspend lambda: [create] makes a copy bound to a completion and a value. */
abstract class SuspendLambda(arity: Int, completion: Continuation?) : ContinuationImpl(completion) {
    abstract fun create(completion: Continuation?, value: Any?): Continuation
}

/** A coroutine context holding at most a job. */
class CoroutineContext(private val job: Job?) {
    operator fun get(key: Any?): Any? = if (key === Job.Key) job else null
}

/** A coroutine scope. */
class CoroutineScope(val coroutineContext: CoroutineContext)

/** A job: active until it is resumed as the completion of the coroutine it runs. */
class Job : Continuation {
    @Volatile private var active = true

    override fun resumeWith(result: Any?) {
        // The result is ignored, so a failed coroutine ends the job just as a finished one does.
        active = false
    }

    val isActive: Boolean get() = active

    /**
     * This always gives a new exception with a fixed message, whatever the job's state. The
     * kotlinx.coroutines job reports its actual cancellation cause.
     */
    fun getCancellationException(): CancellationException = CancellationException("Job is no longer active")

    /** The key of a job in a context. */
    companion object Key
}

/** The continuation to resume: with no dispatchers, this one itself. */
fun Continuation.intercepted(): Continuation = this

/** Runs the data migrations: one update whose transform applies each migration in order. */
fun runMigrations(migrations: List<*>, api: DataInitializer, c: Continuation): Any? =
    api.updateData({ value, completion ->
        migrations.fold(value) { current, migration -> (migration as (Any?, Any?) -> Any?)(current, completion) }
    }, c as ContinuationImpl)

/** The coroutine exception-handler type. */
interface ExceptionHandler : kotlin.coroutines.CoroutineContext.Element

object HandlerKeys {
    @JvmField val KEY = object : kotlin.coroutines.CoroutineContext.Key<ExceptionHandler> {}
}
