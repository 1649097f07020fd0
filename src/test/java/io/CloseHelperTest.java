/*
 * Tests CloseHelper.closeAndSuppress with a Resource that counts its close calls and can be set to
 * fail. With no earlier throwable, a close failure comes out unchanged. With an earlier throwable,
 * the failure is attached to it as suppressed and not thrown, and a close that succeeds leaves
 * that throwable with no suppressed entries.
 */
package io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.Closeable;
import java.io.IOException;

import org.junit.Test;

/** closeAndSuppress: a close failure is thrown, or added to the throwable already on its way out. */
public class CloseHelperTest {

    /**
     * Counts its close calls, so each test can check that close ran exactly once even when it
     * threw; a non-null failure is thrown from every close.
     */
    private static class Resource implements Closeable {
        final IOException failure;
        int closed;

        Resource(IOException failure) {
            this.failure = failure;
        }

        @Override
        public void close() throws IOException {
            closed++;
            if (failure != null) {
                throw failure;
            }
        }
    }

    @Test
    public void withoutEarlierThrowableTheCloseFailureIsThrown() throws IOException {
        Resource fine = new Resource(null);
        CloseHelper.closeAndSuppress(fine, null);
        assertEquals(1, fine.closed);
        CloseHelper.closeAndSuppress(null, null);       // nothing to close

        IOException diskGone = new IOException("disk gone");
        try {
            CloseHelper.closeAndSuppress(new Resource(diskGone), null);
            fail("the close failure must reach the caller");
        } catch (IOException e) {
            // assertSame rather than a type check: the very IOException thrown by close must reach
            // the caller, not a wrapper or a copy.
            assertSame(diskGone, e);
        }
    }

    @Test
    public void withEarlierThrowableTheCloseFailureIsAddedAsSuppressed() throws IOException {
        IllegalStateException earlier = new IllegalStateException("read failed");
        IOException diskGone = new IOException("disk gone");
        Resource failing = new Resource(diskGone);
        CloseHelper.closeAndSuppress(failing, earlier);  // not thrown
        assertEquals(1, failing.closed);
        // The close failure becomes the one and only suppressed entry of the earlier exception.
        assertArrayEquals(new Throwable[] {diskGone}, earlier.getSuppressed());

        IllegalStateException other = new IllegalStateException("parse failed");
        Resource fine = new Resource(null);
        CloseHelper.closeAndSuppress(fine, other);
        assertEquals(1, fine.closed);
        assertTrue(other.getSuppressed().length == 0);
    }
}
