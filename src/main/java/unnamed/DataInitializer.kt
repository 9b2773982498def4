@file:Suppress("UNCHECKED_CAST")

package unnamed

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.jvm.internal.Ref

class DataInitializer(@JvmField val mutex: Mutex, @JvmField val initialized: Ref.BooleanRef, @JvmField val state: Ref.ObjectRef<Any?>, @JvmField val store: DataStore) {
	/**
	 * Runs `transform` on the current value while holding `mutex` and writes through `store` only
	 * when the value changed. Calling it after `initialized.element` is set throws.
	 */
	fun updateData(transform: (Any?, Any?) -> Any?, continuation: ContinuationImpl): Any? {
		var block = transform
		val frame: UpdateDataFrame
		if (continuation is UpdateDataFrame && (continuation.label and Int.MIN_VALUE) != 0) {
			continuation.label -= Int.MIN_VALUE
			frame = continuation
		} else {
			frame = UpdateDataFrame(this, continuation)
		}
		var result = frame.result
		val label = frame.label
		val lock: Mutex
		val holder: Ref.ObjectRef<Any?>
		var writer: DataStore? = null
		var flag: Ref.BooleanRef? = null
		var written: Any? = null
		// 1: run the transform, 2: write the transformed value, 3: keep the written value
		var step: Int
		when (label) {
			0 -> {
				throwOnFailure(result)
				frame.saved0 = transform
				lock = mutex
				frame.saved1 = lock
				flag = initialized
				frame.saved2 = flag
				holder = state
				frame.saved3 = holder
				writer = store
				frame.saved4 = writer
				// The lock is taken before step 1. Every later exit, including a throw, releases
				// it with `unlock(null)`.
				frame.label = 1
				if (lock.lock(frame) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
				step = 1
			}
			1 -> {
				writer = frame.saved4
				holder = frame.saved3
				flag = frame.saved2 as Ref.BooleanRef
				lock = frame.saved1 as Mutex
				block = frame.saved0 as (Any?, Any?) -> Any?
				throwOnFailure(result)
				step = 1
			}
			2 -> {
				writer = frame.saved2 as DataStore
				holder = frame.saved1 as Ref.ObjectRef<Any?>
				lock = frame.saved0 as Mutex
				step = 2
			}
			3 -> {
				written = frame.saved2
				holder = frame.saved1 as Ref.ObjectRef<Any?>
				lock = frame.saved0 as Mutex
				step = 3
			}
			else -> {
				error("call to 'resume' before 'invoke' with coroutine")
			}
		}
		val current: Any?
		try {
			// At step 1 `result` was already passed to `throwOnFailure` above, so that call is not
			// repeated.
			if (step != 1) throwOnFailure(result)
			if (step == 1) {
				if (flag!!.element) throw IllegalStateException("InitializerApi.updateData should not be called after initialization is complete.")
				val previous = holder.element
				frame.saved0 = lock
				frame.saved1 = holder
				frame.saved2 = writer
				frame.saved3 = null
				frame.saved4 = null
				frame.label = 2
				result = block(previous, frame)
				if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
				step = 2
			}
			if (step == 2) {
				// An equal value skips the write. `holder.element` changes only after
				// `writer.writeData` completes, so a throw leaves it as it was.
				if (result != holder.element) {
					frame.saved0 = lock
					frame.saved1 = holder
					frame.saved2 = result
					frame.label = 3
					if (writer!!.writeData(result, false, frame) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
					holder.element = result
				}
			} else {
				// Resuming at label 3 means the write finished. The value it wrote was saved in
				// `frame.saved2` before suspending.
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
