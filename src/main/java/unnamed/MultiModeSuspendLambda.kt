@file:Suppress("UNCHECKED_CAST")

package unnamed

import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.jvm.internal.Ref

/**
 * One class holds eight suspend bodies, chosen by `mode` (0 to 6, with 7 for everything else).
 * What `bound` and `captured` hold depends on the mode, and `create` casts them to that mode's
 * shape.
 */
class MultiModeSuspendLambda : SuspendLambda, (Any?, Any?) -> Any? {
	@JvmField
	var label: Int = 0
	@JvmField
	val mode: Int
	@JvmField
	var bound: Any? = null
	@JvmField
	val captured: Any?

	constructor(bound: Any?, captured: Any?, continuation: Continuation?, mode: Int) : super(2, continuation) {
		this.mode = mode
		this.bound = bound
		this.captured = captured
	}

	constructor(captured: Any?, continuation: Continuation?, mode: Int) : super(2, continuation) {
		this.mode = mode
		this.captured = captured
	}

	/**
	 * A `value` of the wrong type for the mode fails here with ClassCastException, before any copy
	 * exists.
	 */
	override fun invoke(value: Any?, completion: Any?): Any? {
		when (mode) {
			0 -> {
				val scope = value as CoroutineScope
				return (create(completion as Continuation, scope) as MultiModeSuspendLambda).invokeSuspend(Unit)
			}
			1 -> {
				val producer = value as ProducerScope
				return (create(completion as Continuation, producer) as MultiModeSuspendLambda).invokeSuspend(Unit)
			}
			2 -> {
				val collector = value as FlowCollector
				return (create(completion as Continuation, collector) as MultiModeSuspendLambda).invokeSuspend(Unit)
			}
			3 -> {
				val initializer = value as DataInitializer
				return (create(completion as Continuation, initializer) as MultiModeSuspendLambda).invokeSuspend(Unit)
			}
			4 -> {
				val scope = value as CoroutineScope
				return (create(completion as Continuation, scope) as MultiModeSuspendLambda).invokeSuspend(Unit)
			}
			5 -> {
				val message = value as UpdateMessage
				return (create(completion as Continuation, message) as MultiModeSuspendLambda).invokeSuspend(Unit)
			}
			6 -> {
				val scope = value as CoroutineScope
				return (create(completion as Continuation, scope) as MultiModeSuspendLambda).invokeSuspend(Unit)
			}
			else -> return (create(completion as Continuation, value) as MultiModeSuspendLambda).invokeSuspend(Unit)
		}
	}

	override fun create(completion: Continuation?, value: Any?): Continuation {
		when (mode) {
			// Modes 0, 4 and 6 ignore `value`, so the copy keeps this instance's `bound` and
			// `captured`.
			0 -> return MultiModeSuspendLambda(this.bound as Flow, captured as Ref.ObjectRef<Any?>, completion, 0)
			1 -> {
				val copy = MultiModeSuspendLambda(captured as ChannelFlow, completion, 1)
				copy.bound = value
				return copy
			}
			2 -> {
				val copy = MultiModeSuspendLambda(captured as ChannelFlowOperator, completion, 2)
				copy.bound = value
				return copy
			}
			3 -> {
				val copy = MultiModeSuspendLambda(captured as List<*>, completion, 3)
				copy.bound = value
				return copy
			}
			4 -> return MultiModeSuspendLambda(this.bound as (Any?, Any?) -> Any?, captured as ActionArgument, completion, 4)
			5 -> {
				val copy = MultiModeSuspendLambda(captured as DataStore, completion, 5)
				copy.bound = value
				return copy
			}
			6 -> return MultiModeSuspendLambda(captured as SimpleActor, completion, 6)
			else -> {
				// Any mode other than 0 to 6 becomes 7, so the copy always takes the else branch
				// of `invokeSuspend`.
				val copy = MultiModeSuspendLambda(captured as FlowCollector, completion, 7)
				copy.bound = value
				return copy
			}
		}
	}

	override fun invokeSuspend(result: Any?): Any? {
		when (mode) {
			0 -> {
				val label = this.label
				if (label != 0) {
					if (label == 1) {
						throwOnFailure(result)
					} else {
						error("call to 'resume' before 'invoke' with coroutine")
					}
				} else {
					throwOnFailure(result)
					val source = this.bound as Flow
					val collector = LatestValueCollector(0, captured as Ref.ObjectRef<Any?>)
					this.label = 1
					if (source.collect(collector, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
				}
				return Unit
			}
			1 -> {
				val label = this.label
				if (label != 0) {
					if (label == 1) {
						throwOnFailure(result)
					} else {
						error("call to 'resume' before 'invoke' with coroutine")
					}
				} else {
					throwOnFailure(result)
					val producer = this.bound as ProducerScope
					val channelFlow = captured as ChannelFlow
					this.label = 1
					if (channelFlow.collectTo(producer, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
				}
				return Unit
			}
			2 -> {
				val label = this.label
				if (label != 0) {
					if (label == 1) {
						throwOnFailure(result)
					} else {
						error("call to 'resume' before 'invoke' with coroutine")
					}
				} else {
					throwOnFailure(result)
					val collector = this.bound as FlowCollector
					val wrapper = captured as ChannelFlowOperator
					this.label = 1
					val outcome = wrapper.flow.collect(collector, this)
					if (outcome === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
				}
				return Unit
			}
			3 -> {
				val label = this.label
				if (label != 0) {
					if (label == 1) {
						throwOnFailure(result)
					} else {
						error("call to 'resume' before 'invoke' with coroutine")
					}
				} else {
					throwOnFailure(result)
					val initializer = this.bound as DataInitializer
					val list = captured as List<*>
					this.label = 1
					if (runMigrations(list, initializer, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
				}
				return Unit
			}
			4 -> {
				val label = this.label
				if (label != 0) {
					if (label == 1) {
						throwOnFailure(result)
						// Unlike the other modes, mode 4 gives back the action's own result, both
						// on resume and from the direct call below.
						return result
					}
					error("call to 'resume' before 'invoke' with coroutine")
				}
				throwOnFailure(result)
				val action = this.bound as (Any?, Any?) -> Any?
				val argument = (captured as ActionArgument).value
				this.label = 1
				return action(argument, this)
			}
			5 -> {
				val label = this.label
				if (label != 0) {
					if (label == 1) {
						throwOnFailure(result)
					} else {
						error("call to 'resume' before 'invoke' with coroutine")
					}
				} else {
					throwOnFailure(result)
					val message = this.bound as UpdateMessage
					val store = captured as DataStore
					this.label = 1
					if (DataStore.handleUpdate(store, message, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
				}
				return Unit
			}
			6 -> {
				// Mode 6 loops: receive one element, hand it to the action, and return `Unit`
				// once the AtomicInteger reaches zero. Label 1 means suspended in receive, and
				// label 2 means suspended in the action.
				val actor = captured as SimpleActor
				val label = this.label
				if (label != 0) {
					if (label != 1) {
						if (label != 2) {
							error("call to 'resume' before 'invoke' with coroutine")
						}
						throwOnFailure(result)
					} else {
						// Resumed from receive, so `result` is the element. The action was parked
						// in `bound`, which is cleared before the call.
						val pending: (Any?, Any?) -> Any? = this.bound as MultiModeSuspendLambda
						throwOnFailure(result)
						this.bound = null
						this.label = 2
						if (pending(result, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
					}
					if (actor.remainingMessages.delegate.decrementAndGet() == 0) return Unit
				} else {
					throwOnFailure(result)
					// On first entry the counter must be positive. Zero or less fails with "Check
					// failed.".
					if (actor.remainingMessages.delegate.get() <= 0) {
						error("Check failed.")
					}
				}
				// receive elements from the channel and hand each one to the action
				receive@ while (true) {
					// The job is checked on every pass, so a job that is no longer active throws
					// before another receive.
					val job = actor.scope.coroutineContext[Job] as Job?
					if (job != null && !job.isActive) {
						throw job.getCancellationException()
					}
					val action: (Any?, Any?) -> Any? = actor.consumeMessage
					val channel = actor.messageQueue
					// The action and label 1 are stored before any suspension, so the label 1
					// resume path can recover the action.
					this.bound = action
					this.label = 1
					val statusUpdater = BufferedChannel.sendersAndCloseStatusUpdater
					val receiversUpdater = BufferedChannel.receiversUpdater
					val segmentUpdater = BufferedChannel.receiveSegmentUpdater
					var segment = segmentUpdater.get(channel)
					while (!channel.isClosed(statusUpdater.get(channel), true)) {
						val position = receiversUpdater.getAndIncrement(channel)
						val segmentSize = SEGMENT_SIZE
						// The position is split into a segment id and a slot. For example, if
						// `SEGMENT_SIZE` were 32, position 70 would be segment 2, slot 6.
						val segmentId = position / segmentSize
						val index = (position % segmentSize).toInt()
						if (segment.id != segmentId) {
							val found = channel.findSegmentReceive(segmentId, segment)
							// When no segment is found, the loop re-checks the channel state and
							// takes a new position.
							if (found == null) {
								continue
							}
							segment = found
						}
						var element = channel.updateCellReceive(segment, index, position, null)
						val suspendMarker = SUSPEND
						if (element !== suspendMarker) {
							val failedMarker = FAILED
							// On `FAILED` the slot is skipped. `segment.cleanPrev()` runs only when
							// `position` is below `channel.sendersCounter`.
							if (element === failedMarker) {
								if (position < channel.sendersCounter) {
									segment.cleanPrev()
								}
								continue
							}
							if (element === SUSPEND_NO_WAITER) {
								// On `SUSPEND_NO_WAITER` the same slot is retried with a waiter. If
								// that also yields `FAILED`, the inner loop takes new positions
								// until it gets an element, parks the waiter, or finds the channel
								// closed.
								val waiter = CancellableContinuation.getOrCreate(intercepted())
								try {
									val claimed = channel.updateCellReceive(segment, index, position, waiter)
									if (claimed === suspendMarker) {
										waiter.invokeOnCancellation(segment, index)
									} else if (claimed === failedMarker) {
										if (position < channel.sendersCounter) {
											segment.cleanPrev()
										}
										var retrySegment = segmentUpdater.get(channel)
										while (true) {
											if (channel.isClosed(statusUpdater.get(channel), true)) {
												val failure = channel.receiveException
												waiter.resumeWith(Failure(failure))
												break
											}
											val retryPosition = receiversUpdater.getAndIncrement(channel)
											val retrySize = SEGMENT_SIZE
											val retryId = retryPosition / retrySize
											val retryIndex = (retryPosition % retrySize).toInt()
											val retryTarget: ChannelSegment
											if (retrySegment.id != retryId) {
												val found = channel.findSegmentReceive(retryId, retrySegment)
												if (found == null) {
													continue
												}
												retryTarget = found
											} else {
												retryTarget = retrySegment
											}
											val retried = channel.updateCellReceive(retryTarget, retryIndex, retryPosition, waiter)
											if (retried === SUSPEND) {
												waiter.invokeOnCancellation(retryTarget, retryIndex)
												break
											}
											if (retried === FAILED) {
												if (retryPosition < channel.sendersCounter) {
													retryTarget.cleanPrev()
												}
												retrySegment = retryTarget
												continue
											}
											if (retried === SUSPEND_NO_WAITER) {
												throw IllegalStateException("unexpected")
											}
											retryTarget.cleanPrev()
											waiter.resume(retried, null)
											break
										}
									} else {
										segment.cleanPrev()
										waiter.resume(claimed, null)
									}
								} catch (e: Throwable) {
									// Whatever the inner code throws,
									// `waiter.releaseClaimedReusableContinuation()` runs before the
									// rethrow.
									waiter.releaseClaimedReusableContinuation()
									throw e
								}
								// `waiter.getResult()` may return COROUTINE_SUSPENDED. In that case
								// the element comes back through `invokeSuspend` at label 1.
								element = waiter.getResult()
							} else {
								segment.cleanPrev()
							}
							if (element === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
							// `bound` is cleared before the call, so the action is not kept across
							// the label 2 suspension.
							this.bound = null
							this.label = 2
							if (action(element, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
							if (actor.remainingMessages.delegate.decrementAndGet() == 0) return Unit
							continue@receive
						}
						error("unexpected")
					}
					// Leaving the while loop means the channel state check ended it, and the
					// failure from `receiveException` is thrown.
					val failure = channel.receiveException
					throw failure
				}
			}
			else -> {
				val label = this.label
				if (label != 0) {
					if (label == 1) {
						throwOnFailure(result)
					} else {
						error("call to 'resume' before 'invoke' with coroutine")
					}
				} else {
					throwOnFailure(result)
					val value = this.bound
					val collector = captured as FlowCollector
					this.label = 1
					if (collector.emit(value, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
				}
				return Unit
			}
		}
	}
}
