// Stand-in for DataInitializer.updateData's frame, as the compiled app's coroutine runtime makes
// it: a Java class, so that its fields p and q are platform-typed. On resume it re-enters with
// itself.
package unnamed;

import kotlin.jvm.internal.Ref;

public final class bg extends ContinuationImpl {
    private final DataInitializer owner;
    public Object m, n, o, r;
    public Ref.ObjectRef p;
    public yg q;
    public int t;

    public bg(DataInitializer owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public Object invokeSuspend(Object result) {
        r = result;
        t |= Integer.MIN_VALUE;
        return owner.updateData(null, this);
    }
}
