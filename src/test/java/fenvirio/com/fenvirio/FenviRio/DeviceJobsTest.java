/*
 * Tests the app's device paths: QR scans, links, wash-finished alarms, push messages and tokens,
 * and start-up. Each test registers a back camera, creates a fresh AppHost and sets the stub
 * server's clock before the app starts. The helpers stand in for the platform. answerPermissions
 * delivers granted results through the activity-result path. scan drives home's QR button through
 * a real BarcodeScanner fed synthetic preview frames and hands its result back to home. push
 * resolves the app's messaging service from the manifest and runs it on a worker thread. Outcomes
 * are read from AppState, the visible texts, the notification and alarm shadows and the stub
 * server's accounts.
 */
package fenvirio.com.fenvirio.FenviRio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.TextureView;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import app.screens.AppUtils;
import app.state.AppState;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.CameraManager;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCamera;

/**
 * Device and platform jobs: QR scan from home, links, the wash-finished notification, push messages
 * and tokens, and the application start-up, each driven as the system and a person drive them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeviceJobsTest {
    /**
     * The account every login in this class uses, always with the same password.
     */
    private static final String EMAIL = "ana@example.com";
    /**
     * Tests add a service id to this; the assertions expect 11 to give center 1 with the quick
     * wash at 5.00€ and 12 to give center 1 with the full wash at 9.00€.
     */
    private static final String LINK = "https://app.service.example/lavar?tienda=1&servicio=";
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;

    @Before
    public void freshProcess() throws Exception {
        // A back-facing camera is registered at id 0 before the app starts, so the scanner has a
        // camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        host = new AppHost();
        host.server.setServerTime("12:00:00");   // within every center's hours
    }

    @After
    public void tearDown() {
        // Shuts down this test's server, so the next test's AppHost starts one of its own.
        host.stop();
    }

    // ---- QR scan and links

    @Test
    public void scannedLinkFromHomeSelectsCenterAndOpensCheckout() throws Exception {
        WelcomeActivity home = home();
        scan(home, LINK + "11");
        // The center comes from the scanned link alone, because home() started with no center
        // selected.
        assertEquals("1", AppState.getInstance().selectedCenter.centerId);
        assertTrue(top(home) instanceof CheckoutFragment);
        assertTrue(host.shows("Lavado rápido") && host.shows("5.00€"));
    }

    @Test
    public void scannedCodesCancelNoCenterClosedHoursAndTicket() throws Exception {
        WelcomeActivity home = home();
        scan(home, null);                                   // cancel: nothing happens
        assertTrue(top(home) instanceof HomeFragment);
        assertNull(AppState.getInstance().selectedCenter);
        assertFalse(host.shows(app.getString(R.string.qr_no_center)));

        // A machine code carries no center of its own, so it only works once a center is chosen.
        scan(home, "QR-CAD-2");                             // a machine code, no center chosen
        assertTrue(host.shows(app.getString(R.string.qr_no_center)));
        assertTrue(top(home) instanceof HomeFragment);

        host.server.setServerTime("23:30:00");              // center 1 closes at 22:00
        scan(home, LINK + "11");
        assertTrue(host.shows(app.getString(R.string.qr_scan_failed)));
        assertFalse(top(home) instanceof CheckoutFragment);

        host.server.setServerTime("12:00:00");              // a machine code at the chosen center
        scan(home, "QR-CAD-2");
        assertTrue(host.shows(app.getString(R.string.qr_scan_notice)));
        assertTrue(top(home) instanceof CheckoutFragment);
        assertTrue(host.shows("Lavado completo") && host.shows("9.00€"));
    }

    @Test
    public void linkOpeningTheAppIsAppliedAfterTheSavedLogin() throws Exception {
        // The login is stored first, so the splash screen this link opens can go straight past the
        // login screen.
        host.login(EMAIL, "secreto1");                      // an earlier session: login saved
        // Granted beforehand because this test does not answer permission requests as home() does.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // setClass makes the intent explicit so launch can find the activity, while the VIEW
        // action and link data stay for the splash screen to read.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "12")).setClass(app, SplashActivity.class);
        host.launch(link);
        host.settle();
        WelcomeActivity home = (WelcomeActivity) host.current;
        assertEquals("1", AppState.getInstance().selectedCenter.centerId);
        assertTrue(top(home) instanceof CheckoutFragment);
        assertTrue(host.shows("Lavado completo") && host.shows("9.00€"));
    }

    // ---- Notifications and push

    @Test
    public void washFinishedAlarmsEachPostTheirOwnNotification() throws Exception {
        // Taken before scheduling so that it is a lower bound for both alarm times.
        long before = System.currentTimeMillis();
        Context context = host.startApp();
        AppUtils.scheduleNotification(context, "Aviso", "Lavado terminado", "Tu lavado en la máquina 2 ha terminado", 8);
        AppUtils.scheduleNotification(context, "Aviso rápido", "Lavado rápido terminado", "Tu lavado en la máquina 1 ha terminado", 5);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(2, alarms.getScheduledAlarms().size());   // each wash keeps its own alarm

        // Alarms come out in trigger order, so the 5-minute alarm scheduled second is found before
        // the 8-minute one.
        Notification n = fireNextAlarm(alarms, before, 5);  // the shorter wash ends first
        assertEquals("Aviso rápido", n.tickerText.toString());
        assertEquals("Lavado rápido terminado", shadowOf(n).getContentTitle().toString());
        assertEquals("Tu lavado en la máquina 1 ha terminado", shadowOf(n).getContentText().toString());
        // The first saved intent of the PendingIntent is the one the notification opens.
        Intent opens = shadowOf(n.contentIntent).getSavedIntents()[0];
        assertEquals(WelcomeActivity.class.getName(), opens.getComponent().getClassName());

        n = fireNextAlarm(alarms, before, 8);               // then the first one, with its own texts
        assertEquals("Aviso", n.tickerText.toString());
        assertEquals("Lavado terminado", shadowOf(n).getContentTitle().toString());
        assertEquals("Tu lavado en la máquina 2 ha terminado", shadowOf(n).getContentText().toString());
    }

    @Test
    public void pushMessageIsAPopupInFrontAndANotificationBehind() throws Exception {
        host.startApp();
        host.settle();                                      // the login screen is in front
        // The legacy receive action with a message extra, wrapped by push in the event the app's
        // messaging service handles.
        push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Hoy lavado a mitad de precio"));
        host.settle();
        assertTrue(host.shows("Hoy lavado a mitad de precio"));

        // Only onPause is called, without the controller, so host.current stays the same activity
        // but counts as behind.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(host.current);   // app behind
        push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Tu centro abre mañana"));
        // Exactly one notification: the message received in front became a popup, not a
        // notification.
        Notification n = onlyNotification();
        assertEquals(app.getString(R.string.notificationTitle), shadowOf(n).getContentTitle().toString());
        assertEquals("Tu centro abre mañana", shadowOf(n).getContentText().toString());
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), opens.getComponent().getClassName());
        push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Mañana cerramos a las 20:00"));
        // A second message while behind must reuse the same notification channel rather than add
        // one.
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannels().size());
    }

    @Test
    public void newPushTokenIsStoredAndRegistered() throws Exception {
        host.login(EMAIL, "secreto1");
        push(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-del-movil-1"));
        assertEquals("token-del-movil-1", AppState.getInstance().deviceToken);
        List<String> devices = host.server.account(EMAIL).devices;
        // Registration reaches the server after the callback returns, so the list is polled up to
        // 100 times 50 ms, about 5 s.
        for (int i = 0; i < 100 && devices.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(Arrays.asList("token-del-movil-1"), devices);
    }

    // ---- Application start-up

    @Test
    public void applicationStartsAndLoadsTheMarkerBitmap() throws Exception {
        host.startApp();
        assertTrue(app instanceof FenviRioAplication);
        assertEquals(app, FenviRioAplication.getAppContext());
        // Cleared so that the loop below can only end on this load's result.
        FenviRioAplication.bitmap = null;
        FenviRioAplication.loadBitmap(host.server.baseUrl() + "img/logo-1.png");
        for (int i = 0; i < 100 && FenviRioAplication.bitmap == null; i++) {
            // The main looper is idled on each pass because the result can be posted to the main
            // thread; the real sleep lets the download progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull(FenviRioAplication.bitmap);
        assertTrue(FenviRioAplication.bitmap.getWidth() > 0);
    }

    // ---- helpers

    /** Logs in, answers the start-up permission requests and waits for home's buttons. */
    private WelcomeActivity home() {
        host.login(EMAIL, "secreto1");
        WelcomeActivity home = (WelcomeActivity) host.current;
        // Requests come one at a time, and each call answers the latest, so the order of the two
        // calls matters.
        answerPermissions(home);                            // location, asked at start
        answerPermissions(home);                            // notifications, asked next
        // Each settle can return while the intro still covers home, so it is retried up to five
        // times until the view with id ll_history shows.
        for (int i = 0; i < 5 && !home.findViewById(R.id.ll_history).isShown(); i++) {
            host.settle();                                  // the intro layer goes after 3 s
        }
        return home;
    }

    /** Grants the activity's pending permission request, delivered as the system's dialog does. */
    private void answerPermissions(Activity a) {
        // Returns the newest request; if none was made, r is null and the next line throws.
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        int[] results = new int[r.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        shadowOf(app).grantPermissions(r.requestedPermissions);
        // These extras match the result the platform's permission screen returns, so the
        // activity's own result path decodes them.
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", r.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // The "@android:requestPermissions:" who makes the activity route this result to
        // onRequestPermissionsResult, not onActivityResult.
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", r.requestCode, Activity.RESULT_OK, data);
    }

    /**
     * Home's QR button: the camera permission when not granted yet, then the scanner, whose camera
     * sees code (null: the person taps cancel); its result goes back to home, which comes to front.
     */
    private void scan(WelcomeActivity home, String code) throws Exception {
        home.findViewById(R.id.ll_history).performClick();
        // Camera access is asked only until granted, because grantPermissions lasts for the rest
        // of the test.
        if (app.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            answerPermissions(home);
        }
        Intent started = shadowOf(app).getNextStartedActivity();
        // Starts for other packages, such as the system's permission screen, are skipped; if no
        // start of the app's own remains, started becomes null and this throws.
        while (!started.getComponent().getPackageName().equals(app.getPackageName())) {
            started = shadowOf(app).getNextStartedActivity();  // skips the system's permission screen
        }
        assertEquals(BarcodeScanner.class.getName(), started.getComponent().getClassName());
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // Home is paused by hand, because the scanner is built directly rather than through
        // host.launch, leaving host.current on home.
        system.callActivityOnPause(home);
        ActivityController<BarcodeScanner> controller = Robolectric.buildActivity(BarcodeScanner.class, started).setup();
        BarcodeScanner scanner = controller.get();
        if (code == null) {
            scanner.findViewById(R.id.cancelButton).performClick();
        } else {
            showToCamera(scanner, code);
        }
        // Both a cancel and a decoded code must finish the scanner; if showToCamera gives up after
        // its 200 rounds, this fails.
        assertTrue(scanner.isFinishing());
        controller.pause().stop().destroy();
        // Delivers the scanner's result code and data to home's onActivityResult with the intent
        // that started it, before home resumes.
        shadowOf(home).receiveResult(started, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        system.callActivityOnResume(home);
        host.settle();
    }

    /** The preview surface appears and the camera delivers frames showing the QR code of text. */
    private static void showToCamera(BarcodeScanner scanner, String text) throws Exception {
        BarcodeView view = scanner.findViewById(R.id.barcodeView);
        // The first child of the BarcodeView is taken as its preview TextureView.
        TextureView surface = (TextureView) view.getChildAt(0);
        SurfaceTexture texture = new SurfaceTexture(0);
        surface.setSurfaceTexture(texture);
        // No real surface is ever created, so the listener is called by hand to start the camera's
        // preview.
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, surface.getWidth(), surface.getHeight());
        // getCameraManager is not public, so it is reached by reflection.
        Method managerOf = CameraInstance.class.getDeclaredMethod("getCameraManager");
        managerOf.setAccessible(true);
        CameraManager camera = (CameraManager) managerOf.invoke(view.getCameraInstance());
        byte[] frame = null;
        // Up to 200 rounds of 50 ms, about 10 s, stopping as soon as a decode has finished the
        // scanner.
        for (int i = 0; i < 200 && !scanner.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (camera.getCamera() != null && shadowOf(camera.getCamera()).isPreviewing()) {
                if (frame == null) {
                    // Built once, at the preview size the camera manager chose, since the frame
                    // layout must match that size.
                    frame = frameWithQr(text, camera.getPreviewSize().width, camera.getPreviewSize().height);
                }
                shadowOf(camera.getCamera()).invokePreviewCallback(frame);
            }
            Thread.sleep(50);
        }
    }

    /** A camera preview frame (NV21: luminance, then grey colour) with the QR code of text in its middle. */
    private static byte[] frameWithQr(String text, int width, int height) throws Exception {
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        // NV21 holds width times height luminance bytes, then half as many chroma bytes; for
        // example 640x480 gives 307200 plus 153600, 460800 in all.
        byte[] frame = new byte[width * height * 3 / 2];
        // 128 in the chroma bytes means no colour; the luminance bytes are all overwritten below.
        Arrays.fill(frame, (byte) 128);
        int left = (width - qr.getWidth()) / 2;
        int top = (height - qr.getHeight()) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int qx = x - left;
                int qy = y - top;
                boolean dark = qx >= 0 && qy >= 0 && qx < qr.getWidth() && qy < qr.getHeight() && qr.get(qx, qy);
                // Only the luminance plane is written: 0 where a QR module is dark and 255
                // elsewhere, so the code sits inside a white border.
                frame[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }

    /**
     * An FCM event as Firebase hands it on: to the app's service for com.google.firebase.MESSAGING_EVENT,
     * on that service's own worker thread.
     */
    private void push(Intent event) throws Exception {
        Intent messaging = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // Finds the service the manifest declares for the messaging event in this package; if
        // there is none, resolveService gives null and this throws.
        String name = app.getPackageManager().resolveService(messaging, 0).serviceInfo.name;
        Class<? extends FirebaseMessagingService> cls = Class.forName(name).asSubclass(FirebaseMessagingService.class);
        FirebaseMessagingService service = Robolectric.buildService(cls).create().get();
        // A one-element array, because the lambda cannot assign a local; it carries a failure back
        // from the worker thread.
        Throwable[] failure = new Throwable[1];
        Thread worker = new Thread(() -> {
            try {
                service.handleIntent(event);
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        worker.start();
        // join waits until the handler has finished, so the failure check and the looper idle
        // below see all its work.
        worker.join();
        if (failure[0] != null) {
            throw new AssertionError("the push service failed", failure[0]);
        }
        // Runs whatever the service posted to the main thread, such as showing the popup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks that the next alarm is set the given minutes after {@code before}, lets it go off and returns its notification. */
    private Notification fireNextAlarm(ShadowAlarmManager alarms, long before, int minutes) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Example: with minutes 5 the trigger must lie between before plus 300000 ms and the
        // current time plus 300000 ms.
        assertTrue(alarm.getTriggerAtMs() >= before + minutes * 60000L && alarm.getTriggerAtMs() <= System.currentTimeMillis() + minutes * 60000L);
        alarms.fireAlarm(alarm);
        // Firing sends the alarm's intent; idling then runs the receiver that posts the
        // notification.
        shadowOf(Looper.getMainLooper()).idle();
        return onlyNotification();
    }

    private Notification onlyNotification() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Fails unless exactly one notification is posted at this point, so after a second alarm
        // only one may remain.
        assertEquals(1, all.size());
        return all.get(0);
    }

    private static Fragment top(WelcomeActivity home) {
        List<?> screens = home.getActiveFragments();
        // The last active fragment is the one in front.
        return (Fragment) screens.get(screens.size() - 1);
    }
}
