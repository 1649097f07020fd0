/*
 * Closes a resource after a try body. With no pending throwable, close errors propagate; otherwise
 * they are added to it as suppressed. A null resource is ignored.
 */
package io;

import java.io.Closeable;
import java.io.IOException;

public abstract class CloseHelper {

    public static final void closeAndSuppress(Closeable c, Throwable t) throws IOException {
        if (c != null) {
            if (t == null)
                c.close();
            else {
                try {
                    c.close();
                } catch (Throwable t1) {
                    t.addSuppressed(t1);
                }
            }
        }
    }
}
