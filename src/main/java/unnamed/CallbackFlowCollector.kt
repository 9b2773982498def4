package unnamed

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * Lets a coroutine frame that is already running be reused. The store behind `block` is also
 * exposed as `callbackBlock`.
 */
class CallbackFlowCollector(
    @JvmField val block: (Any?, Any?) -> Any?,
    context: CoroutineContext,
    capacity: Int,
    onBufferOverflow: Int
) : ChannelFlow(context, capacity, onBufferOverflow) {
    @JvmField
    val callbackBlock: (Any?, Any?) -> Any? = block

    override fun collectTo(scope: ProducerScope, continuation: Continuation): Any? {
        val frame: CollectToFrame
        // A `CollectToFrame` with the top bit of `label` set is reused after that bit is cleared.
        // Any other continuation gets a fresh `CollectToFrame` wrapping it.
        if (continuation is CollectToFrame && (continuation.label and Int.MIN_VALUE) != 0) {
            continuation.label -= Int.MIN_VALUE
            frame = continuation
        } else {
            frame = CollectToFrame(this, continuation as ContinuationImpl)
        }
        val result = frame.result
        val label = frame.label
        var producer = scope
        if (label != 0) {
            if (label != 1) {
                error("call to 'resume' before 'invoke' with coroutine")
            }
            producer = frame.producer
            throwOnFailure(result)
        } else {
            throwOnFailure(result)
            frame.producer = producer
            // Label 1 is stored before `block` runs. A resume after suspension then skips the
            // call and goes straight to the `producer.channel` check.
            frame.label = 1
            val outcome = block(producer, frame)
            if (outcome === COROUTINE_SUSPENDED) {
                return COROUTINE_SUSPENDED
            }
        }
        // Once `block` has finished, `producer.channel.isClosedForSend` must hold. If it does not,
        // the awaitClose message is raised.
        if (producer.channel.isClosedForSend) return Unit
        error("\'awaitClose { yourCallbackOrListener.cancel() }\' " + "should be used in the end of callbackFlow block.\n" + "Otherwise, a callback/listener may leak in case of external cancellation.\n" + "See callbackFlow API documentation for the details.")
    }

    override fun toString(): String = "block[$block] -> ${super.toString()}"
}
