// Stand-ins for the channel, actor and mutex the compiled app ships under short names: no such
// library is served under these names. Written from their callers: an unlimited channel whose
// sent elements and parked receivers share numbered cells, a one-consumer actor over it, a mutex
// and two holders.
package unnamed

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLongFieldUpdater
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.atomic.AtomicReferenceArray
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/** Cell constants. */
object l8 {
    /** Cells per segment. */
    @JvmField val b = 32
    /** The receiver is parked in its cell. */
    @JvmField val m = Any()
    /** Nothing is in the cell yet, and no waiter was given. */
    @JvmField val n = Any()
    /** The cell failed: the channel closed before anything was sent to it. */
    @JvmField val o = Any()
}

/** Segment [l] of a channel's cells. */
class aa(@JvmField val l: Long) {
    val cells = AtomicReferenceArray<Any?>(l8.b)
    val next = AtomicReference<aa?>()

    /** Marks one of its cells done; a passed segment is dropped with its last reference. */
    fun a() {}
}

/** An unlimited channel. */
class j8 {
    @Volatile @JvmField var sendCount = 0L
    @Volatile @JvmField var receiveCount = 0L
    @Volatile @JvmField var receiveSegment = aa(0)
    private var sendSegment = receiveSegment

    /** Closed, and for a receive every element sent has been taken. */
    fun r(status: Long, forReceive: Boolean): Boolean =
        (status and CLOSED) != 0L && (!forReceive || l.get(this) >= (status and CLOSED.inv()))

    /** The segment numbered [id], linked on from [start] as needed; null when [start] is past it. */
    fun l(id: Long, start: aa): aa? {
        val segment = walk(id, start) ?: return null
        while (true) {
            val current = receiveSegment
            if (current.l >= segment.l || p.compareAndSet(this, current, segment)) return segment
        }
    }

    private fun walk(id: Long, start: aa): aa? {
        var segment = start
        while (segment.l < id) {
            segment.next.compareAndSet(null, aa(segment.l + 1))
            segment = segment.next.get()!!
        }
        return if (segment.l == id) segment else null
    }

    /** Takes the element sent to the cell, else gives [l8.n] without a waiter, else parks [waiter] there. */
    fun A(segment: aa, index: Int, position: Long, waiter: Any?): Any? {
        val cells = segment.cells
        while (true) {
            val cell = cells.get(index)
            if (cell === l8.o || cell === TAKEN) return l8.o
            if (cell != null) {
                if (cells.compareAndSet(index, cell, TAKEN)) return cell
            } else if (s() && position >= p()) {
                if (cells.compareAndSet(index, null, l8.o)) return l8.o
            } else if (waiter == null) {
                return l8.n
            } else if (cells.compareAndSet(index, null, waiter)) {
                // A close that came after the check above fails the cell here, unless its sweep
                // has already resumed the waiter.
                if (s() && position >= p() && cells.compareAndSet(index, waiter, l8.o)) return l8.o
                return l8.m
            }
        }
    }

    /** The number of elements sent. */
    fun p(): Long = k.get(this) and CLOSED.inv()

    /** What a receive on a closed channel throws. */
    fun n(): Throwable = NoSuchElementException("Channel was closed")

    /** Closed for send. */
    fun s(): Boolean = r(k.get(this), false)

    /** Sends [element] to the receiver parked in its cell, or into the cell; false once closed. */
    fun trySend(element: Any): Boolean {
        val waiter = synchronized(this) {
            if (s()) return false
            val position = k.getAndIncrement(this)
            val segment = walk(position / l8.b, sendSegment)!!
            sendSegment = segment
            val index = (position % l8.b).toInt()
            if (segment.cells.compareAndSet(index, null, element)) return true
            segment.cells.getAndSet(index, TAKEN) as ht0
        }
        waiter.z(element, null)
        return true
    }

    /** Closes the channel and resumes the receivers parked past the last element with the failure. */
    fun close(): Boolean {
        val parked = ArrayList<ht0>()
        synchronized(this) {
            if (s()) return false
            k.getAndAdd(this, CLOSED)
            var segment: aa? = sendSegment
            while (segment != null) {
                for (index in 0 until l8.b) {
                    val cell = segment.cells.get(index)
                    if (cell is ht0 && segment.cells.compareAndSet(index, cell, l8.o)) parked.add(cell)
                }
                segment = segment.next.get()
            }
        }
        for (waiter in parked) waiter.resumeWith(Failure(n()))
        return true
    }

    companion object {
        private const val CLOSED = 1L shl 62
        private val TAKEN = Any()
        @JvmField val k: AtomicLongFieldUpdater<j8> = AtomicLongFieldUpdater.newUpdater(j8::class.java, "sendCount")
        @JvmField val l: AtomicLongFieldUpdater<j8> = AtomicLongFieldUpdater.newUpdater(j8::class.java, "receiveCount")
        @JvmField val p: AtomicReferenceFieldUpdater<j8, aa> =
            AtomicReferenceFieldUpdater.newUpdater(j8::class.java, aa::class.java, "receiveSegment")
    }
}

/** A receiver parked in a channel cell; safe against a resume on another thread. */
class ht0 private constructor(private val c: Continuation) : Continuation {
    private val state = AtomicReference<Any?>(PENDING)

    /** Where it waits: nothing cancels a receive here, so nothing needs to know. */
    fun a(segment: aa, index: Int) {}

    override fun resumeWith(result: Any?) {
        if (!state.compareAndSet(PENDING, result) && state.compareAndSet(PARKED, DONE)) c.resumeWith(result)
    }

    fun z(value: Any?, onCancellation: Any?) = resumeWith(value)

    /** Its value when already resumed, else COROUTINE_SUSPENDED, and the value goes on to `c`. */
    fun r(): Any? {
        if (state.compareAndSet(PENDING, PARKED)) return COROUTINE_SUSPENDED
        val result = state.get()
        throwOnFailure(result)
        return result
    }

    /** Releases a reusable continuation; none is made here. */
    fun y() {}

    companion object {
        private val PENDING = Any()
        private val PARKED = Any()
        private val DONE = Any()

        @JvmStatic fun E(c: Continuation): ht0 = ht0(c)
    }
}

/** A one-consumer actor: [l] consumes the messages of [m] in [k]; [n] counts those not yet consumed. */
class f1(@JvmField val k: CoroutineScope, @JvmField val l: MultiModeSuspendLambda, @JvmField val m: j8, @JvmField val n: l20) {
    fun offer(message: Any) {
        check(m.trySend(message)) { "Channel was closed" }
        if (n.j.getAndIncrement() == 0) MultiModeSuspendLambda(this, null, 6).invoke(k, Job())
    }
}

class l20(@JvmField val j: AtomicInteger)

/** A mutex whose waiters park their continuations. */
class s70 {
    private var locked = false
    private val waiters = ArrayDeque<Continuation>()

    /** Takes the lock, or parks [continuation] until [e] hands the lock to it. */
    @Synchronized fun c(continuation: Continuation): Any? {
        if (!locked) {
            locked = true
            return Unit
        }
        waiters.addLast(continuation)
        return COROUTINE_SUSPENDED
    }

    /** Releases the lock, handing it to the first parked continuation. */
    fun e(owner: Any?) {
        val next = synchronized(this) { waiters.removeFirstOrNull().also { if (it == null) locked = false } }
        next?.resumeWith(Unit)
    }
}
