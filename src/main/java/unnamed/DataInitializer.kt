package unnamed

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.jvm.internal.Ref

class DataInitializer(@JvmField val mutex: Mutex, @JvmField val initialized: Ref.BooleanRef, @JvmField val state: Ref.ObjectRef<Any?>, @JvmField val store: yg) {
	/**
	 * Runs `transform` on the current value while holding `mutex` and writes through `store` only
	 * when the value changed. Calling it after `initialized.element` is set throws.
	 */
	fun updateData(transform: (Any?, Any?) -> Any?, continuation: ContinuationImpl): Any? {
		var block = transform
		val frame: bg
		if (continuation is bg && (continuation.t and Int.MIN_VALUE) != 0) {
			continuation.t -= Int.MIN_VALUE
			frame = continuation
		} else {
			frame = bg(this, continuation)
		}
		var result = frame.r
		val label = frame.t
		val lock: Mutex
		val holder: Ref.ObjectRef<Any?>
		var writer: yg? = null
		var flag: Ref.BooleanRef? = null
		var written: Any? = null
		// 1: run the transform, 2: write the transformed value, 3: keep the written value
		var step: Int
		when (label) {
			0 -> {
				throwOnFailure(result)
				frame.m = transform
				lock = mutex
				frame.n = lock
				flag = initialized
				frame.o = flag
				holder = state
				frame.p = holder
				writer = store
				frame.q = writer
				// The lock is taken before step 1. Every later exit, including a throw, releases
				// it with `unlock(null)`.
				frame.t = 1
				if (lock.lock(frame) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
				step = 1
			}
			1 -> {
				writer = frame.q
				holder = frame.p
				flag = frame.o as Ref.BooleanRef
				lock = frame.n as Mutex
				block = frame.m as (Any?, Any?) -> Any?
				throwOnFailure(result)
				step = 1
			}
			2 -> {
				writer = frame.o as yg
				holder = frame.n as Ref.ObjectRef<Any?>
				lock = frame.m as Mutex
				step = 2
			}
			3 -> {
				written = frame.o
				holder = frame.n as Ref.ObjectRef<Any?>
				lock = frame.m as Mutex
				step = 3
			}
			else -> {
				error("call to 'resume' before 'invoke' with coroutine")
			}
		}
		val current: Any?
		try {
			// At step 1 `result` was already passed to `throwOnFailure` above, so that call is not repeated.
			if (step != 1) throwOnFailure(result)
			if (step == 1) {
				if (flag!!.element) throw IllegalStateException("InitializerApi.updateData should not be called after initialization is complete.")
				val previous = holder.element
				frame.m = lock
				frame.n = holder
				frame.o = writer
				frame.p = null
				frame.q = null
				frame.t = 2
				result = block(previous, frame)
				if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
				step = 2
			}
			if (step == 2) {
				// An equal value skips the write. `holder.element` changes only after `writer.k`
				// completes, so a throw leaves it as it was.
				if (result != holder.element) {
					frame.m = lock
					frame.n = holder
					frame.o = result
					frame.t = 3
					if (writer!!.k(result, false, frame) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
					holder.element = result
				}
			} else {
				// Resuming at label 3 means the write finished. The value it wrote was saved in
				// `frame.o` before suspending.
				holder.element = written
			}
			current = holder.element
		} catch (e: Throwable) {
			lock.unlock(null)
			throw e
		}
		lock.unlock(null)
		return current
	}
}
