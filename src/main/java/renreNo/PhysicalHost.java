/*
 * Callbacks the Java side supplies to a ProtectedRuntime when constructing it.
 */
package renreNo;

public interface PhysicalHost {
    boolean bindAndProtect(long revision);

    void cancel();

    boolean join(long revision);

    String resolve(String host);

    boolean saveMinimumRevision(long newValue);

    long minimumRevision();
}
