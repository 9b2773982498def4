package unnamed

/**
 * Sets `key` to `value` in the preferences it is given. `create` binds a copy to them, which
 * `invokeSuspend` edits.
 */
class PutLongLambda(@JvmField val key: PreferencesKey, @JvmField val value: Long, continuation: Continuation?) : SuspendLambda(2, continuation), (Any?, Any?) -> Any? {
	@JvmField
	var preferences: Any? = null

	override fun invoke(value: Any?, completion: Any?): Any? {
		return (create(completion as Continuation?, value) as PutLongLambda).invokeSuspend(Unit)
	}

	override fun create(completion: Continuation?, value: Any?): Continuation {
		// this.value is the Long; the parameter value is the preferences being bound.
		val copy = PutLongLambda(key, this.value, completion)
		copy.preferences = value
		return copy
	}

	override fun invokeSuspend(result: Any?): Any? {
		throwOnFailure(result)
		// Stored under key.name, replacing any value already there, whatever its type.
		@Suppress("UNCHECKED_CAST")
		(preferences as MutableMap<String, Any?>)[key.name] = value
		return Unit
	}
}
