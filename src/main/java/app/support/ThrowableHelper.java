package app.support;

public abstract class ThrowableHelper {

    /**
     * Records {@code suppressed} on {@code t}, the throwable that is already on its way out.
     */
    public static final void addSuppressed(Throwable t, Throwable suppressed) {
        t.addSuppressed(suppressed);
    }
}
