/*
 * Callback interface that receives a single boolean result.
 */
package unnamed;

public interface BooleanListener {
    public void onResult(boolean bool);
}
