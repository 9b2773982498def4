/*
 * Writes `limit` under a preferences key named `name` into the data store that
 * `DataStores.forContext` gives for `holder.context`. `invoke` makes a fresh copy through `create`
 * and starts it at label 0, where `invokeSuspend` builds the edit and calls `store.updateData`; a
 * later resume only checks the result.
 */
package unnamed

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class UpdateDataStoreSuspend(
    @JvmField val name: String,
    @JvmField val holder: DataHolder,
    @JvmField val limit: Long,
    continuation: Continuation?
) : SuspendLambda(2, continuation), (Any?, Any?) -> Any? {
    @JvmField
    var label: Int = 0

    override fun invoke(value: Any?, completion: Any?): Any? {
        val scope = value as CoroutineScope
        return (create(completion as Continuation, scope) as UpdateDataStoreSuspend).invokeSuspend(Unit)
    }

    /**
     * `value` is ignored, so the copy keeps the same `name`, `holder` and `limit` and starts again
     * at label 0.
     */
    override fun create(completion: Continuation?, value: Any?): Continuation {
        return UpdateDataStoreSuspend(name, holder, limit, completion)
    }

    override fun invokeSuspend(result: Any?): Any? {
        val label = this.label
        if (label != 0) {
            // Any label other than 0 or 1 throws here.
            if (label != 1) {
                error("call to 'resume' before 'invoke' with coroutine")
            }
            throwOnFailure(result)
        } else {
            throwOnFailure(result)
            val key = PreferencesKey(name)
            val store = DataStores.forContext(holder.context)
            val edit = PutLongLambda(key, limit, null)
            // Label 1 is set before `store.updateData`. A resume after suspension then skips the
            // write and returns `Unit`.
            this.label = 1
            val outcome = store.updateData(PreferencesEdit(edit, null, 1), this)
            if (outcome === COROUTINE_SUSPENDED) {
                return COROUTINE_SUSPENDED
            }
        }
        return Unit
    }
}
