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
) : v9(context, capacity, onBufferOverflow) {
    @JvmField
    val callbackBlock: (Any?, Any?) -> Any? = block

    override fun a(scope: pc0, continuation: Continuation): Any? {
        val frame: z8
        // A `z8` frame with the top bit of `p` set is reused after that bit is cleared. Any other
        // continuation gets a fresh `z8` wrapping it.
        if (continuation is z8 && (continuation.p and Int.MIN_VALUE) != 0) {
            continuation.p -= Int.MIN_VALUE
            frame = continuation
        } else {
            frame = z8(this, continuation as ContinuationImpl)
        }
        val result = frame.n
        val label = frame.p
        var producer = scope
        if (label != 0) {
            if (label != 1) {
                error("call to 'resume' before 'invoke' with coroutine")
            }
            producer = frame.m
            throwOnFailure(result)
        } else {
            throwOnFailure(result)
            frame.m = producer
            // Label 1 is stored before `block.f` runs. A resume after suspension then skips the
            // call and goes straight to the `producer.m` check.
            frame.p = 1
            val outcome = block(producer, frame)
            if (outcome === COROUTINE_SUSPENDED) {
                return COROUTINE_SUSPENDED
            }
        }
        // Once `block` has finished, `producer.m.isClosedForSend` must hold. If it does not, the awaitClose
        // message is raised.
        if (producer.m.isClosedForSend) return Unit
        error("\'awaitClose { yourCallbackOrListener.cancel() }\' " + "should be used in the end of callbackFlow block.\n" + "Otherwise, a callback/listener may leak in case of external cancellation.\n" + "See callbackFlow API documentation for the details.")
    }

    override fun toString(): String = "block[$block] -> ${super.toString()}"
}
