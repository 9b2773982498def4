package unnamed

/**
 * Removes each key in `keys` from the preferences it is given. `create` binds a copy to them, which
 * `invokeSuspend` edits.
 */
class ListEditLambda(@JvmField val keys: List<*>, continuation: Continuation?, @JvmField val mode: Int) : SuspendLambda(2, continuation), (Any?, Any?) -> Any? {
	@JvmField
	var preferences: Any? = null

	/**
	 * Each call edits a fresh copy, so this instance can be reused for other preferences.
	 */
	override fun invoke(value: Any?, completion: Any?): Any? {
		return (create(completion as Continuation?, value) as ListEditLambda).invokeSuspend(Unit)
	}

	override fun create(completion: Continuation?, value: Any?): Continuation {
		val copy = ListEditLambda(keys, completion, mode)
		copy.preferences = value
		return copy
	}

	override fun invokeSuspend(result: Any?): Any? {
		throwOnFailure(result)
		// Must be a map that allows removal; keys not in it are simply skipped.
		val map = preferences as MutableMap<*, *>
		for (key in keys) map.remove(key)
		return Unit
	}
}
