// Stand-ins for kotlinx.coroutines' channel and mutex and the data store's actor, as the compiled
// app calls them: their private internals, with the continuation passed by hand, which the library
// doesn't allow from outside. Written from their callers: an unlimited channel whose
// sent elements and parked receivers share numbered cells, a one-consumer actor over it, a mutex
// and a counter.
package unnamed

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLongFieldUpdater
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.atomic.AtomicReferenceArray
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/** Cells per segment. */
const val SEGMENT_SIZE = 32
/** The receiver is parked in its cell. */
@JvmField val SUSPEND = Any()
/** Nothing is in the cell yet, and no waiter was given. */
@JvmField val SUSPEND_NO_WAITER = Any()
/** The cell failed: the channel closed before anything was sent to it. */
@JvmField val FAILED = Any()

/** Segment [id] of a channel's cells. */
class ChannelSegment(@JvmField val id: Long) {
    val cells = AtomicReferenceArray<Any?>(SEGMENT_SIZE)
    val next = AtomicReference<ChannelSegment?>()

    /** Marks one of its cells done; a passed segment is dropped with its last reference. */
    fun cleanPrev() {}
}

/** An unlimited channel. */
class BufferedChannel {
    @Volatile @JvmField var sendCount = 0L
    @Volatile @JvmField var receiveCount = 0L
    @Volatile @JvmField var receiveSegment = ChannelSegment(0)
    private var sendSegment = receiveSegment

    /** Closed, and for a receive every element sent has been taken. */
    fun isClosed(status: Long, forReceive: Boolean): Boolean =
        (status and CLOSED) != 0L && (!forReceive || receiversUpdater.get(this) >= (status and CLOSED.inv()))

    /** The segment numbered [id], linked on from [start] as needed; null when [start] is past it. */
    fun findSegmentReceive(id: Long, start: ChannelSegment): ChannelSegment? {
        val segment = walk(id, start) ?: return null
        while (true) {
            val current = receiveSegment
            if (current.id >= segment.id || receiveSegmentUpdater.compareAndSet(this, current, segment)) return segment
        }
    }

    private fun walk(id: Long, start: ChannelSegment): ChannelSegment? {
        var segment = start
        while (segment.id < id) {
            segment.next.compareAndSet(null, ChannelSegment(segment.id + 1))
            segment = segment.next.get()!!
        }
        return if (segment.id == id) segment else null
    }

    /** Takes the element sent to the cell, else gives [SUSPEND_NO_WAITER] without a waiter, else parks [waiter] there. */
    fun updateCellReceive(segment: ChannelSegment, index: Int, position: Long, waiter: Any?): Any? {
        val cells = segment.cells
        while (true) {
            val cell = cells.get(index)
            if (cell === FAILED || cell === TAKEN) return FAILED
            if (cell != null) {
                if (cells.compareAndSet(index, cell, TAKEN)) return cell
            } else if (isClosedForSend && position >= sendersCounter) {
                if (cells.compareAndSet(index, null, FAILED)) return FAILED
            } else if (waiter == null) {
                return SUSPEND_NO_WAITER
            } else if (cells.compareAndSet(index, null, waiter)) {
                // A close that came after the check above fails the cell here, unless its sweep
                // has already resumed the waiter.
                if (isClosedForSend && position >= sendersCounter && cells.compareAndSet(index, waiter, FAILED)) return FAILED
                return SUSPEND
            }
        }
    }

    /** The number of elements sent. */
    val sendersCounter: Long get() = sendersAndCloseStatusUpdater.get(this) and CLOSED.inv()

    /** What a receive on a closed channel throws. */
    val receiveException: Throwable get() = NoSuchElementException("Channel was closed")

    val isClosedForSend: Boolean get() = isClosed(sendersAndCloseStatusUpdater.get(this), false)

    /** Sends [element] to the receiver parked in its cell, or into the cell; false once closed. */
    fun trySend(element: Any): Boolean {
        // Gives a Boolean here; kotlinx.coroutines' trySend gives a ChannelResult.
        val waiter = synchronized(this) {
            if (isClosedForSend) return false
            val position = sendersAndCloseStatusUpdater.getAndIncrement(this)
            val segment = walk(position / SEGMENT_SIZE, sendSegment)!!
            sendSegment = segment
            val index = (position % SEGMENT_SIZE).toInt()
            if (segment.cells.compareAndSet(index, null, element)) return true
            segment.cells.getAndSet(index, TAKEN) as CancellableContinuation
        }
        waiter.resume(element, null)
        return true
    }

    /** Closes the channel and resumes the receivers parked past the last element with the failure. */
    fun close(): Boolean {
        val parked = ArrayList<CancellableContinuation>()
        synchronized(this) {
            if (isClosedForSend) return false
            sendersAndCloseStatusUpdater.getAndAdd(this, CLOSED)
            var segment: ChannelSegment? = sendSegment
            while (segment != null) {
                for (index in 0 until SEGMENT_SIZE) {
                    val cell = segment.cells.get(index)
                    if (cell is CancellableContinuation && segment.cells.compareAndSet(index, cell, FAILED)) parked.add(cell)
                }
                segment = segment.next.get()
            }
        }
        for (waiter in parked) waiter.resumeWith(Failure(receiveException))
        return true
    }

    companion object {
        private const val CLOSED = 1L shl 62
        private val TAKEN = Any()
        @JvmField val sendersAndCloseStatusUpdater: AtomicLongFieldUpdater<BufferedChannel> =
            AtomicLongFieldUpdater.newUpdater(BufferedChannel::class.java, "sendCount")
        @JvmField val receiversUpdater: AtomicLongFieldUpdater<BufferedChannel> =
            AtomicLongFieldUpdater.newUpdater(BufferedChannel::class.java, "receiveCount")
        @JvmField val receiveSegmentUpdater: AtomicReferenceFieldUpdater<BufferedChannel, ChannelSegment> =
            AtomicReferenceFieldUpdater.newUpdater(BufferedChannel::class.java, ChannelSegment::class.java, "receiveSegment")
    }
}

/** A receiver parked in a channel cell; safe against a resume on another thread. */
class CancellableContinuation private constructor(private val delegate: Continuation) : Continuation {
    private val state = AtomicReference<Any?>(PENDING)

    /** Where it waits: nothing cancels a receive here, so nothing needs to know. */
    fun invokeOnCancellation(segment: ChannelSegment, index: Int) {}

    override fun resumeWith(result: Any?) {
        // A second resume is silently ignored here; kotlinx.coroutines throws
        // IllegalStateException for a continuation already resumed.
        if (!state.compareAndSet(PENDING, result) && state.compareAndSet(PARKED, DONE)) delegate.resumeWith(result)
    }

    fun resume(value: Any?, onCancellation: Any?) = resumeWith(value)

    /** Its value when already resumed, else COROUTINE_SUSPENDED, and the value goes on to `delegate`. */
    fun getResult(): Any? {
        if (state.compareAndSet(PENDING, PARKED)) return COROUTINE_SUSPENDED
        val result = state.get()
        throwOnFailure(result)
        return result
    }

    /** Releases a reusable continuation; none is made here. */
    fun releaseClaimedReusableContinuation() {}

    companion object {
        private val PENDING = Any()
        private val PARKED = Any()
        private val DONE = Any()

        @JvmStatic fun getOrCreate(delegate: Continuation): CancellableContinuation = CancellableContinuation(delegate)
    }
}

/**
 * A one-consumer actor: [consumeMessage] consumes the messages of [messageQueue] in [scope];
 * [remainingMessages] counts those not yet consumed.
 */
class SimpleActor(
    @JvmField val scope: CoroutineScope,
    @JvmField val consumeMessage: MultiModeSuspendLambda,
    @JvmField val messageQueue: BufferedChannel,
    @JvmField val remainingMessages: AtomicInt
) {
    fun offer(message: Any) {
        check(messageQueue.trySend(message)) { "Channel was closed" }
        // The consume loop runs at once on the calling thread with a fresh Job, where
        // androidx.datastore's SimpleActor launches it in scope.
        if (remainingMessages.delegate.getAndIncrement() == 0) MultiModeSuspendLambda(this, null, 6).invoke(scope, Job())
    }
}

class AtomicInt(@JvmField val delegate: AtomicInteger)

/** A mutex whose waiters park their continuations. */
class Mutex {
    private var locked = false
    private val waiters = ArrayDeque<Continuation>()

    /** Takes the lock, or parks [continuation] until [unlock] hands the lock to it. */
    @Synchronized fun lock(continuation: Continuation): Any? {
        if (!locked) {
            locked = true
            return Unit
        }
        waiters.addLast(continuation)
        return COROUTINE_SUSPENDED
    }

    /** Releases the lock, handing it to the first parked continuation. */
    fun unlock(owner: Any?) {
        // Owner is ignored and unlocking an unlocked mutex does nothing here; kotlinx.coroutines'
        // Mutex checks the owner and throws IllegalStateException when not locked.
        val next = synchronized(this) { waiters.removeFirstOrNull().also { if (it == null) locked = false } }
        next?.resumeWith(Unit)
    }
}
