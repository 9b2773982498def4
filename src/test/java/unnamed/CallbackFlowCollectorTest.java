/*
 * Runs a callback flow's producer block directly and checks how it ends. A block that closes its
 * channel returns Unit. A block that leaves the channel open throws IllegalStateException with the
 * awaitClose hint.
 */
package unnamed;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.junit.Test;

public class CallbackFlowCollectorTest {
    /** Runs the flow's producer through mode 1, as a channel flow is collected. */
    private static Object produce(Function2<Object, Object, Object> block) {
        CallbackFlowCollector flow = new CallbackFlowCollector(block, new CoroutineContext(null), 0, 0);
        // The producer scope wraps a new, empty channel, and the completion continuation ignores
        // its result.
        return new MultiModeSuspendLambda(flow, null, 1).invoke(new ProducerScope(new BufferedChannel()), (Continuation) result -> { });
    }

    @Test public void aBlockThatClosesItsChannelEnds() {
        assertSame(Unit.INSTANCE, produce((scope, completion) -> ((ProducerScope) scope).channel.close()));
    }

    @Test public void aBlockThatLeavesItsChannelOpenFails() {
        IllegalStateException failure = assertThrows(IllegalStateException.class,
                () -> produce((scope, completion) -> Unit.INSTANCE));
        // Only the start of the message is checked.
        assertTrue(failure.getMessage().startsWith("'awaitClose { yourCallbackOrListener.cancel() }'"));
    }
}
