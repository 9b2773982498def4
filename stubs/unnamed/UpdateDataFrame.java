// Stand-in for DataInitializer.updateData's frame, as the compiled app's coroutine runtime makes
// it: a Java class, so that its fields saved3 and saved4 are platform-typed. On resume it re-enters
// with itself.
package unnamed;

import kotlin.jvm.internal.Ref;

public final class UpdateDataFrame extends ContinuationImpl {
    private final DataInitializer owner;
    public Object saved0, saved1, saved2, result;
    public Ref.ObjectRef saved3;
    public DataStore saved4;
    public int label;

    public UpdateDataFrame(DataInitializer owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public Object invokeSuspend(Object result) {
        this.result = result;
        label |= Integer.MIN_VALUE;
        return owner.updateData(null, this);
    }
}
