package io;

import app.support.ThrowableHelper;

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
                    ThrowableHelper.addSuppressed(t, t1);
                }
            }
        }
    }
}
