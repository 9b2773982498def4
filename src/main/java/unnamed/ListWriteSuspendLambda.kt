package unnamed

/**
 * Mode 0 edits the store through `ListEditLambda`. Every other mode calls `DataHolder.storeList`
 * with the same arguments, and `h` maps any unknown mode to 2.
 */
class ListWriteSuspendLambda(@JvmField val holder: DataHolder, @JvmField val list: List<*>, continuation: md?, @JvmField val mode: Int) : cq0(2, continuation), qt {
	@JvmField
	var label: Int = 0

	/**
	 * Every mode starts the same way. `value` must be a `zd`, otherwise the cast fails, and `h`
	 * ignores it.
	 */
	override fun f(value: Any?, completion: Any?): Any? {
		val mode = this.mode
		val unit = xt0.a
		val scope = value as zd
		val next = completion as md
		return when (mode) {
			0 -> (h(next, scope) as ListWriteSuspendLambda).l(unit)
			1 -> (h(next, scope) as ListWriteSuspendLambda).l(unit)
			else -> (h(next, scope) as ListWriteSuspendLambda).l(unit)
		}
	}

	override fun h(completion: md?, value: Any?): md {
		return when (mode) {
			0 -> ListWriteSuspendLambda(holder, list, completion, 0)
			1 -> ListWriteSuspendLambda(holder, list, completion, 1)
			else -> ListWriteSuspendLambda(holder, list, completion, 2)
		}
	}

	override fun l(result: Any?): Any? {
		val mode = this.mode
		val suspended = ae.COROUTINE_SUSPENDED
		var outcome = result
		when (mode) {
			0 -> {
				val label = this.label
				if (label != 0) {
					if (label == 1) {
						i6.V(outcome)
					} else {
						// An unexpected label returns null instead of a result.
						nh.h("call to 'resume' before 'invoke' with coroutine")
						outcome = null
					}
				} else {
					i6.V(outcome)
					val store = DataStores.forContext(holder.context)
					val edit = ListEditLambda(list, null, 1)
					this.label = 1
					outcome = store.f(ub0(edit, null, 1), this)
					// COROUTINE_SUSPENDED is passed through as is. Any other outcome is returned
					// straight to the caller.
					if (outcome === suspended) {
						outcome = suspended
					}
				}
				return outcome
			}
			1 -> {
				val label = this.label
				if (label != 0) {
					if (label == 1) {
						i6.V(outcome)
					} else {
						nh.h("call to 'resume' before 'invoke' with coroutine")
						outcome = null
					}
				} else {
					i6.V(outcome)
					this.label = 1
					outcome = DataHolder.storeList(holder, list, this)
					if (outcome === suspended) {
						outcome = suspended
					}
				}
				return outcome
			}
			else -> {
				val label = this.label
				if (label != 0) {
					if (label == 1) {
						i6.V(outcome)
					} else {
						nh.h("call to 'resume' before 'invoke' with coroutine")
						outcome = null
					}
				} else {
					i6.V(outcome)
					this.label = 1
					outcome = DataHolder.storeList(holder, list, this)
					if (outcome === suspended) {
						outcome = suspended
					}
				}
				return outcome
			}
		}
	}
}
