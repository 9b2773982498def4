package unnamed

import android.content.Context

class DataHolder(@JvmField val context: Context) {
	/**
	 * Keys missing from the store are simply absent from the returned map.
	 */
	companion object {
		/** The store's current entries whose keys are in `keys`. */
		@JvmStatic
		fun storeList(holder: DataHolder, keys: List<*>, completion: Continuation?): Any? =
			DataStores.forContext(holder.context).data().filterKeys { it in keys }
	}
}
