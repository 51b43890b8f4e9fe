/*
 * Robolectric tests that drive ArcGatewayService the way the system would and check the
 * package-installer sessions and notifications it leaves behind. Each test sends a broadcast to
 * InstallReceiver and builds the service from the intent that the receiver started. It pauses the
 * worker looper the service creates and runs exactly one task to perform the install. It then
 * hands back the commit's status intent by hand. Notifications are looked up by session id, or by
 * the fixed failure id, and compared with formatted string resources. Class setup starts
 * VerifyServer on loopback and sends every https URL opened in the JVM to it, counting each
 * connection.
 */
package io.talmelio.arc.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ArcGatewayServiceTest {

    private static final String ACTION_INSTALL_PACKAGE =
            "io.talmelio.arc.ArcGateway.action.INSTALL_PACKAGE";
    private static final String ACTION_INSTALL_PACKAGE_BY_POLICY =
            "io.talmelio.arc.ArcGateway.action.INSTALL_PACKAGE_BY_POLICY";
    private static final String EXTRA_VERIFY_URL =
            "io.talmelio.arc.ArcGateway.extra.VERIFY_URL";
    /**
     * Id the tests expect for the failure notification, shown when no session survives; it is only
     * compared here, never derived.
     */
    private static final int FAILURE_NOTIFICATION_ID = -1859756110;
    /**
     * Authority under which ApkProvider is registered in the content-URI test.
     */
    private static final String AUTHORITY = "io.talmelio.arc.gateway.test";

    /**
     * Sole file in the folder handed to VerifyServer, so its MD5 is the only one that server
     * approves.
     */
    private static File approvedApk;
    /**
     * Static because the stream handler is installed once for the whole JVM; it counts https
     * connections opened, whether or not the request succeeds.
     */
    private static final AtomicInteger verifyRequests = new AtomicInteger();

    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageInstaller installer = app.getPackageManager().getPackageInstaller();
    private final NotificationManager notifications =
            app.getSystemService(NotificationManager.class);
    private ServiceController<ArcGatewayService> controller;
    private Looper worker;

    /** Starts the verification stand-in on a free loopback port; https reaches it through the network's part below. */
    @BeforeClass
    public static void startVerifyServer() throws Exception {
        File approvedDir = Files.createTempDirectory("approved").toFile();
        approvedApk = new File(approvedDir, "approved.apk");
        Files.write(approvedApk.toPath(), "approved apk".getBytes());
        // Binding port 0 picks a free port; the try block closes the socket so VerifyServer can
        // bind the same port next.
        int port;
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // VerifyServer is looked up by simple name in the default package and its main is called
        // reflectively; main returns once the server has started. The handler factory below can be
        // set only once per JVM, because a second call throws an Error, which is why this setup
        // runs once per class.
        Class.forName("VerifyServer").getMethod("main", String[].class).invoke(null,
                (Object) new String[] {String.valueOf(port), approvedDir.getPath()});
        // The network's part: every https URL is served by the stand-in on loopback.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null
                : new URLStreamHandler() {
                    // The factory returns null for any other protocol, which leaves those
                    // protocols on the default handlers.
                    @Override
                    protected URLConnection openConnection(URL url) throws IOException {
                        verifyRequests.incrementAndGet();
                        return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(),
                                port, url.getFile()).openConnection();
                    }
                });
    }

    /** Serves one APK; names it only for paths under /named. */
    public static class ApkProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; tests set the file
         * before registering it.
         */
        static File apk;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection,
                String[] selectionArgs, String sortOrder) {
            // Columns follow the caller's projection, and a row has two values (name, size), so a
            // /named query must ask for exactly two columns in that order.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Any other path yields an empty cursor, which forces the service to derive the name
            // from the URI itself.
            if (uri.getPath().startsWith("/named")) {
                cursor.addRow(new Object[] {"provided.apk", apk.length()});
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Uri and mode are ignored: every URI opens the same file read-only.
            return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Enters as Android does: an explicit broadcast to InstallReceiver, then the service created
     * and started with the intent that the receiver started. Its worker is left paused.
     */
    private void start(Intent broadcast) {
        // Setting the component makes the broadcast explicit, as Android requires for manifest
        // receivers.
        app.sendBroadcast(broadcast.setComponent(new ComponentName(app, InstallReceiver.class)));
        // Idling the main looper delivers the broadcast, so the receiver runs and records its
        // startService call.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records started services without creating them, so the test builds the
        // service from this intent.
        Intent started = shadowOf(app).getNextStartedService();
        // Snapshot of the loopers before create(), used to single out the one the service makes in
        // onCreate.
        Collection<Looper> before = new ArrayList<>(ShadowLooper.getAllLoopers());
        controller = Robolectric.buildService(ArcGatewayService.class, started).create();
        // get() throws if create() made no new looper.
        worker = ShadowLooper.getAllLoopers().stream()
                .filter(looper -> !before.contains(looper)).findFirst().get();
        // Paused so that work posted to the worker queues until a test runs it explicitly.
        shadowOf(worker).pause();
        controller.startCommand(0, 1);
    }

    /** Runs the install alone; the installer's callbacks on the worker stay queued. */
    private int install(String action, Uri apk, String verifyUrl) {
        start(new Intent(action, apk).putExtra(EXTRA_VERIFY_URL, verifyUrl));
        // One task is the install itself, including the commit; installer callbacks it triggers
        // stay queued behind it.
        shadowOf(worker).runOneTask();
        // The highest id is the session just created; -1 when none remains, e.g. after an abandon.
        return installer.getAllSessions().stream()
                .mapToInt(PackageInstaller.SessionInfo::getSessionId).max().orElse(-1);
    }

    /** Hands the service the intent that the commit started, with the extras the system adds. */
    private void feedback(int sessionId, int status, String packageName) {
        // The commit's status PendingIntent targets the service, so Robolectric records it as the
        // next started service.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("the commit starts the feedback intent", intent);
        intent.putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, packageName);
        // withIntent swaps the intent the controller delivers; startId 2 follows the install's 1.
        controller.withIntent(intent).startCommand(0, 2);
    }

    private String title(int id) {
        // Null when no notification has that id, e.g. after it was cancelled.
        Notification notification = shadowOf(notifications).getNotification(id);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
    }

    /** The install-failed notification is shown, no session is left and nothing was committed. */
    private void assertFailedAndAbandoned(String name) {
        // Always checks the user-mode text, since only user installs reach this helper.
        assertEquals(text(R.string.install_failed, R.string.mode_user, name),
                title(FAILURE_NOTIFICATION_ID));
        assertTrue(installer.getAllSessions().isEmpty());
        // No queued service intent means no commit asked for status feedback.
        assertNull(shadowOf(app).getNextStartedService());
    }

    private String text(int resId, int modeId, String name) {
        return app.getString(resId, app.getString(modeId), name);
    }

    private Uri apkFile(String name, String content) throws IOException {
        // A fresh folder per call keeps same-named files from colliding.
        File file = new File(Files.createTempDirectory("apks").toFile(), name);
        Files.write(file.toPath(), content.getBytes());
        return Uri.fromFile(file);
    }

    @Test
    public void userInstallOfFileCommitsAndShowsInstalling() throws Exception {
        // A null verify URL skips verification.
        int sessionId = install(ACTION_INSTALL_PACKAGE, apkFile("app.apk", "apk bytes"), null);

        // The progress notification uses the session id as its id.
        assertEquals(text(R.string.installing, R.string.mode_user, "app.apk"), title(sessionId));
        assertNotNull(notifications.getNotificationChannel("ArcGatewayNotification"));
        // With a package name supplied, the finished title shows it instead of the file name.
        feedback(sessionId, PackageInstaller.STATUS_SUCCESS, "com.example.app");
        assertEquals(text(R.string.installed, R.string.mode_user, "com.example.app"),
                title(sessionId));
    }

    @Test
    public void policyInstallShowsPolicyMode() throws Exception {
        int sessionId = install(ACTION_INSTALL_PACKAGE_BY_POLICY,
                apkFile("policy.apk", "policy bytes"), null);

        assertEquals(text(R.string.installing, R.string.mode_policy, "policy.apk"),
                title(sessionId));
        // A null package name makes the finished title fall back to the file name.
        feedback(sessionId, PackageInstaller.STATUS_SUCCESS, null);
        assertEquals(text(R.string.installed, R.string.mode_policy, "policy.apk"),
                title(sessionId));
    }

    @Test
    public void contentUriTakesNameFromProviderElseFromLastSegment() throws Exception {
        ApkProvider.apk = new File(apkFile("served.apk", "served bytes").getPath());
        Robolectric.setupContentProvider(ApkProvider.class, AUTHORITY);

        int named = install(ACTION_INSTALL_PACKAGE,
                Uri.parse("content://" + AUTHORITY + "/named/1"), null);
        assertEquals(text(R.string.installing, R.string.mode_user, "provided.apk"), title(named));
        // Taking the first commit's feedback intent also clears it, so the next start() picks up
        // the receiver's intent rather than this one.
        assertNotNull(shadowOf(app).getNextStartedService());

        // Once decoded, the last segment is primary:APKs/v2:anon.apk, and only what follows its
        // final separator is expected as the name.
        int unnamed = install(ACTION_INSTALL_PACKAGE,
                Uri.parse("content://" + AUTHORITY + "/document/primary%3AAPKs%2Fv2%3Aanon.apk"),
                null);
        assertEquals(text(R.string.installing, R.string.mode_user, "anon.apk"), title(unnamed));
    }

    @Test
    public void installResultFailureFallsBackToTrackedLabel() throws Exception {
        int sessionId = install(ACTION_INSTALL_PACKAGE, apkFile("broken.apk", "broken"), null);
        // A failure with no package name falls back to the file name tracked at install time.
        feedback(sessionId, PackageInstaller.STATUS_FAILURE_INVALID, null);

        assertEquals(text(R.string.install_failed, R.string.mode_user, "broken.apk"),
                title(sessionId));
    }

    @Test
    public void progressUpdatesNotificationAndFinishCancelsIt() throws Exception {
        int sessionId = install(ACTION_INSTALL_PACKAGE, apkFile("big.apk", "big bytes"), null);
        // Progress reported before the finish that the commit queued on the worker.
        for (PackageInstaller.SessionCallback callback
                : shadowOf(installer).getAllSessionCallbacks()) {
            // Callbacks are invoked directly, ahead of the finish callback still queued on the
            // paused worker; 0.4f is expected as 40 percent.
            callback.onProgressChanged(sessionId, 0.4f);
        }
        Notification progress = shadowOf(notifications).getNotification(sessionId);
        assertEquals(40, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(text(R.string.installing, R.string.mode_user, "big.apk"), title(sessionId));

        // Running the queued finish callback cancels the session's notification.
        shadowOf(worker).idle();
        assertNull(title(sessionId));
    }

    @Test
    public void unreadableFileFailsAndAbandonsSession() {
        // Opens, but every read fails (EIO), after the session is created.
        install(ACTION_INSTALL_PACKAGE, Uri.fromFile(new File("/proc/self/mem")), null);

        // The name comes from the file's last path segment.
        assertFailedAndAbandoned("mem");
    }

    @Test
    public void intentWithoutDataDoesNothing() {
        start(new Intent(ACTION_INSTALL_PACKAGE));
        // Everything is run here, so this checks that nothing is ever posted, not merely that it
        // is still queued.
        shadowOf(worker).idle();

        assertTrue(installer.getAllSessions().isEmpty());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void verifiedApkCommitsAndIsInstalled() {
        // The https URL reaches VerifyServer, which hashes approved.apk and answers 200.
        int sessionId = install(ACTION_INSTALL_PACKAGE, Uri.fromFile(approvedApk),
                "https://verify.talmelio.io/check");
        feedback(sessionId, PackageInstaller.STATUS_SUCCESS, null);

        assertEquals(text(R.string.installed, R.string.mode_user, "approved.apk"),
                title(sessionId));
    }

    @Test
    public void refusedApkIsAbandoned() throws Exception {
        // No file in the approved folder matches this content.
        install(ACTION_INSTALL_PACKAGE, apkFile("unknown.apk", "not approved"),
                "https://verify.talmelio.com/check");

        assertFailedAndAbandoned("unknown.apk");
    }

    @Test
    public void verifyUrlOffPatternFailsWithoutRequest() {
        int before = verifyRequests.get();
        for (String url : new String[] {
                "http://verify.talmelio.io/check", "https://verify.example.com/check"}) {
            install(ACTION_INSTALL_PACKAGE, Uri.fromFile(approvedApk), url);

            assertFailedAndAbandoned("approved.apk");
        }
        // An unchanged counter shows no https connection was opened for either URL.
        assertEquals(before, verifyRequests.get());
    }
}
