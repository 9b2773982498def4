package unnamed

/**
 * Removes each key in `keys` from the preferences it is given. `h` binds a copy to them, which
 * `l` edits.
 */
class ListEditLambda(@JvmField val keys: List<*>, continuation: md?, @JvmField val mode: Int) : cq0(2, continuation), (Any?, Any?) -> Any? {
	@JvmField
	var preferences: Any? = null

	override fun invoke(value: Any?, completion: Any?): Any? {
		return (h(completion as md?, value) as ListEditLambda).l(Unit)
	}

	override fun h(completion: md?, value: Any?): md {
		val copy = ListEditLambda(keys, completion, mode)
		copy.preferences = value
		return copy
	}

	override fun l(result: Any?): Any? {
		i6.V(result)
		val map = preferences as MutableMap<*, *>
		for (key in keys) map.remove(key)
		return Unit
	}
}
