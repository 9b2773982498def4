package unnamed

/**
 * Sets `key` to `value` in the preferences it is given. `h` binds a copy to them, which `l`
 * edits.
 */
class PutLongLambda(@JvmField val key: xb0, @JvmField val value: Long, continuation: md?) : cq0(2, continuation), (Any?, Any?) -> Any? {
	@JvmField
	var preferences: Any? = null

	override fun invoke(value: Any?, completion: Any?): Any? {
		return (h(completion as md?, value) as PutLongLambda).l(Unit)
	}

	override fun h(completion: md?, value: Any?): md {
		val copy = PutLongLambda(key, this.value, completion)
		copy.preferences = value
		return copy
	}

	override fun l(result: Any?): Any? {
		i6.V(result)
		@Suppress("UNCHECKED_CAST")
		(preferences as MutableMap<String, Any?>)[key.name] = value
		return Unit
	}
}
