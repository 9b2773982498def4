// Stand-ins for the flow library the compiled app ships under short names (flow, collector,
// channel flow, producer scope, callbackFlow frame): no such library is served under these names.
// Written from their callers.
package unnamed

import kotlin.jvm.internal.Ref

/** A flow: collects into a collector. */
interface aq {
    fun w(collector: bq, completion: Continuation): Any?
}

/** A flow collector: emits one value. */
interface bq {
    fun c(value: Any?, completion: Continuation): Any?
}

/** The collector that mode 0 collects into: each value becomes [state]'s value. */
class b9(mode: Int, private val state: Ref.ObjectRef<Any?>) : bq {
    override fun c(value: Any?, completion: Continuation): Any? {
        state.element = value
        return Unit
    }
}

/** A flow wrapping the upstream flow [m]. */
class w9(@JvmField val m: aq)

/** Holds the argument mode 4 passes on. */
class of(@JvmField val b: Any?)

/** A channel flow: [a] produces into the scope's channel. */
abstract class v9(context: CoroutineContext, capacity: Int, onBufferOverflow: Int) {
    abstract fun a(scope: pc0, continuation: Continuation): Any?
}

/** A producer scope over the channel [m]. */
class pc0(@JvmField val m: BufferedChannel)

/** CallbackFlowCollector.a's frame: on resume it re-enters with itself. */
class z8(private val owner: CallbackFlowCollector, completion: ContinuationImpl) : ContinuationImpl(completion) {
    @JvmField var p = 0
    @JvmField var n: Any? = null
    lateinit var m: pc0

    override fun invokeSuspend(result: Any?): Any? {
        n = result
        p = p or Int.MIN_VALUE
        return owner.a(m, this)
    }
}
