// Stand-in for the Kotlin standard library's pair, as the compiled app ships it.
package unnamed;

public final class KeyValuePair {
    public final Object key;
    public final Object value;

    public KeyValuePair(Object key, Object value) {
        this.key = key;
        this.value = value;
    }
}
