package unnamed

/**
 * Mode 0 edits the store through `ListEditLambda`. Every other mode calls `DataHolder.storeList`
 * with the same arguments, and `create` maps any unknown mode to 2.
 */
class ListWriteSuspendLambda(@JvmField val holder: DataHolder, @JvmField val list: List<*>, continuation: Continuation?, @JvmField val mode: Int) : SuspendLambda(2, continuation), (Any?, Any?) -> Any? {
	@JvmField
	var label: Int = 0

	/**
	 * Every mode starts the same way. `value` must be a `CoroutineScope`, otherwise the cast fails,
	 * and `create` ignores it.
	 */
	override fun invoke(value: Any?, completion: Any?): Any? {
		val scope = value as CoroutineScope
		val next = completion as Continuation
		return when (mode) {
			0 -> (create(next, scope) as ListWriteSuspendLambda).invokeSuspend(Unit)
			1 -> (create(next, scope) as ListWriteSuspendLambda).invokeSuspend(Unit)
			else -> (create(next, scope) as ListWriteSuspendLambda).invokeSuspend(Unit)
		}
	}

	override fun create(completion: Continuation?, value: Any?): Continuation {
		return when (mode) {
			0 -> ListWriteSuspendLambda(holder, list, completion, 0)
			1 -> ListWriteSuspendLambda(holder, list, completion, 1)
			else -> ListWriteSuspendLambda(holder, list, completion, 2)
		}
	}

	override fun invokeSuspend(result: Any?): Any? {
		var outcome = result
		when (mode) {
			0 -> {
				val label = this.label
				if (label != 0) {
					if (label == 1) {
						throwOnFailure(outcome)
					} else {
						// An unexpected label throws instead of returning a result.
						error("call to 'resume' before 'invoke' with coroutine")
					}
				} else {
					throwOnFailure(outcome)
					val store = DataStores.forContext(holder.context)
					val edit = ListEditLambda(list, null, 1)
					this.label = 1
					outcome = store.updateData(PreferencesEdit(edit, null, 1), this)
				}
				return outcome
			}
			1 -> {
				val label = this.label
				if (label != 0) {
					if (label == 1) {
						throwOnFailure(outcome)
					} else {
						error("call to 'resume' before 'invoke' with coroutine")
					}
				} else {
					throwOnFailure(outcome)
					this.label = 1
					outcome = DataHolder.storeList(holder, list, this)
				}
				return outcome
			}
			else -> {
				val label = this.label
				if (label != 0) {
					if (label == 1) {
						throwOnFailure(outcome)
					} else {
						error("call to 'resume' before 'invoke' with coroutine")
					}
				} else {
					throwOnFailure(outcome)
					this.label = 1
					outcome = DataHolder.storeList(holder, list, this)
				}
				return outcome
			}
		}
	}
}
