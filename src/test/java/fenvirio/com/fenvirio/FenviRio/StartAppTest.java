/*
 * Starts the app under Robolectric through an AppHost, lets it settle, prints the simple class
 * name and the texts of the screen it reached, saves a drawing of that screen to
 * target/screen.png, and passes only when that screen is a LoginActivity.
 */
package fenvirio.com.fenvirio.FenviRio;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: launches the app from SplashActivity against the stub booking server,
 * lets it settle, prints the texts of the screen it reached and draws it into target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppTest {
    private AppHost host;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void startWithoutSessionReachesLogin() throws Exception {
        host = new AppHost();
        host.startApp();
        host.settle();
        System.out.println("Screen: " + host.current.getClass().getSimpleName());
        for (String text : host.screenTexts()) {
            System.out.println("  " + text);
        }
        // The drawing is saved before the assertion, so the picture exists even when the app stops
        // on some other screen.
        host.screenshot("target/screen.png");
        System.out.println("Drawn into target/screen.png");
        assertTrue(host.current instanceof LoginActivity);
    }
}
