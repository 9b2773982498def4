/*
 * Checks the modes of the multi-mode suspend lambda. Modes 0, 2, 4 and 7 collect a flow, pass
 * values on to a collector, or apply an action. Modes 5 and 6 drive a single-consumer actor that
 * reads update messages from a channel until its count runs out. The actor tests check message
 * order, parking on an empty channel and the refusal cases.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MultiModeSuspendLambdaTest {
    private final List<Object> seen = new ArrayList<>();
    private final List<Object> completed = new ArrayList<>();
    /**
     * Each resume of this continuation is appended to completed.
     */
    private final Continuation done = completed::add;
    private final CoroutineScope scope = new CoroutineScope(new CoroutineContext(null));

    @Test public void flowModesCollectEmitAndPassOn() {
        Flow flow = (collector, completion) -> {
            collector.emit("a", completion);
            return collector.emit("b", completion);
        };
        Ref.ObjectRef<Object> state = new Ref.ObjectRef<>();
        // Mode 0 collects the flow, leaving the last emitted value, b, in state.
        assertSame(Unit.INSTANCE, new MultiModeSuspendLambda(flow, state, null, 0).invoke(scope, done));
        assertEquals("b", state.element);

        FlowCollector collector = (value, completion) -> seen.add(value) ? Unit.INSTANCE : null;
        // Mode 2 passes each of the flow's values on to the collector, and mode 7 emits its single
        // argument, c.
        assertSame(Unit.INSTANCE, new MultiModeSuspendLambda(new ChannelFlowOperator(flow), null, 2).invoke(collector, done));
        assertSame(Unit.INSTANCE, new MultiModeSuspendLambda(collector, null, 7).invoke("c", done));
        assertEquals(List.of("a", "b", "c"), seen);

        Function2<Object, Object, Object> action = (argument, completion) -> argument + "!";
        // Mode 4 applies the action to the argument's value, so x becomes x!.
        assertEquals("x!", new MultiModeSuspendLambda(action, new ActionArgument("x"), null, 4).invoke(scope, done));
    }

    /** An update message whose transform records its name and leaves the data as it is. */
    private UpdateMessage message(String name) {
        CancellableContinuation caller = CancellableContinuation.getOrCreate(done);
        // Calling getResult first moves the continuation to parked, so the later resume reaches
        // done instead of only being stored.
        caller.getResult();
        // The transform returns its data unchanged, so each caller resumes with the store's
        // current map.
        return new UpdateMessage((data, completion) -> seen.add(name) ? data : null, caller);
    }

    private Object consume(CoroutineScope scope, BufferedChannel channel, int count) {
        DataStore store = DataStores.forContext(RuntimeEnvironment.getApplication());
        // The atomic counter starts at count, the number of messages the actor should consume.
        SimpleActor actor = new SimpleActor(scope, new MultiModeSuspendLambda(store, null, 5), channel, new AtomicInt(new AtomicInteger(count)));
        return new MultiModeSuspendLambda(actor, null, 6).invoke(scope, done);
    }

    @Test public void theActorConsumesMessagesInOrderUntilTheCountIsDone() {
        BufferedChannel channel = new BufferedChannel();
        channel.trySend(message("first"));
        channel.trySend(message("second"));
        // Both messages are consumed in send order, and each caller resumes with an empty map.
        assertSame(Unit.INSTANCE, consume(scope, channel, 2));
        assertEquals(List.of("first", "second"), seen);
        assertEquals(List.of(new HashMap<>(), new HashMap<>()), completed);
    }

    @Test public void anEmptyChannelParksTheActorUntilASend() {
        BufferedChannel channel = new BufferedChannel();
        // With the channel empty, the actor parks and returns COROUTINE_SUSPENDED.
        assertSame(IntrinsicsKt.getCOROUTINE_SUSPENDED(), consume(scope, channel, 1));
        // The send resumes the parked receiver. The message's caller completes first, then the
        // actor completes with Unit.
        channel.trySend(message("late"));
        assertEquals(List.of("late"), seen);
        assertEquals(2, completed.size());
        assertSame(Unit.INSTANCE, completed.get(1));
    }

    @Test public void theActorRefusesAnEmptyCountAndAnInactiveJob() {
        // A count of 0 fails the actor's check, giving its default message.
        IllegalStateException failure = assertThrows(IllegalStateException.class, () -> consume(scope, new BufferedChannel(), 0));
        assertEquals("Check failed.", failure.getMessage());

        Job job = new Job();
        // Resuming the job completes it, so it is no longer active and the actor throws
        // CancellationException.
        job.resumeWith(Unit.INSTANCE);
        assertThrows(CancellationException.class, () -> consume(new CoroutineScope(new CoroutineContext(job)), new BufferedChannel(), 1));
    }
}
