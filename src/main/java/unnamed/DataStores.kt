package unnamed

import android.content.Context
import java.util.WeakHashMap

object DataStores {
	/**
	 * Weak keys let a store go once its application context is unreachable.
	 */
	private val stores = WeakHashMap<Context, DataStore>()

	/**
	 * The app's preference store, one per application context. It keeps the file LauncherProvider
	 * listens on, so a write here also tells the launcher to requery.
	 */
	@JvmStatic
	@Synchronized
	fun forContext(context: Context): DataStore = stores.getOrPut(context.applicationContext) {
		// Every context of one app shares this store, keyed by its application context.
		DataStore(context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE))
	}
}
