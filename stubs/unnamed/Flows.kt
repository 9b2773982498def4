// Stand-ins for kotlinx.coroutines' flow types (flow, collector, channel flow, producer scope) and
// the callbackFlow frame, as the compiled app calls them: with the continuation passed by hand,
// which the library's suspend functions don't allow from Kotlin source. Written from their callers.
package unnamed

import kotlin.jvm.internal.Ref

/** A flow: collects into a collector. */
interface Flow {
    fun collect(collector: FlowCollector, completion: Continuation): Any?
}

/** A flow collector: emits one value. */
interface FlowCollector {
    fun emit(value: Any?, completion: Continuation): Any?
}

/** The collector that mode 0 collects into: each value becomes [state]'s value. */
class LatestValueCollector(mode: Int, private val state: Ref.ObjectRef<Any?>) : FlowCollector {
    override fun emit(value: Any?, completion: Continuation): Any? {
        state.element = value
        return Unit
    }
}

/** A flow wrapping the upstream flow [flow]. */
class ChannelFlowOperator(@JvmField val flow: Flow)

/** Holds the argument mode 4 passes on. */
class ActionArgument(@JvmField val value: Any?)

/** A channel flow: [collectTo] produces into the scope's channel. */
abstract class ChannelFlow(context: CoroutineContext, capacity: Int, onBufferOverflow: Int) {
    /**
     * The constructor's context, capacity and overflow arguments are dropped here. The
     * kotlinx.coroutines channel flow uses them to buffer its channel.
     */
    abstract fun collectTo(scope: ProducerScope, continuation: Continuation): Any?
}

/** A producer scope over the channel [channel]. */
class ProducerScope(@JvmField val channel: BufferedChannel)

/** CallbackFlowCollector.collectTo's frame: on resume it re-enters with itself. */
class CollectToFrame(private val owner: CallbackFlowCollector, completion: ContinuationImpl) : ContinuationImpl(completion) {
    @JvmField var label = 0
    @JvmField var result: Any? = null
    lateinit var producer: ProducerScope

    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return owner.collectTo(producer, this)
    }
}
