/*
 * Runs a background install pipeline. Start intents arrive in onStartCommand, and install requests
 * are handed to one worker thread. That thread resolves the URI's name and size, streams the bytes
 * into a new PackageInstaller session while computing an MD5 hex sum, optionally POSTs that sum to
 * a verification URL matching the domain pattern, and commits the session. Commit results return
 * as ACTION_INSTALL_FEEDBACK start intents that this same service turns into a final notification.
 * Three synchronized maps keyed by session id carry path, label and mode between the main thread,
 * the worker thread and the session callback.
 */
package io.talmelio.arc.gateway;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Core install service. Handles two actions:
 *
 * 1. ACTION_INSTALL_PACKAGE / ACTION_INSTALL_PACKAGE_BY_POLICY
 *    → resolve URI, copy to session, verify, commit
 *
 * 2. ACTION_INSTALL_FEEDBACK
 *    → PackageInstaller callback with install result, update notification
 */
public class ArcGatewayService extends Service {

    /**
     * Both install actions take the same path; the BY_POLICY variant only changes the install
     * reason passed on, 1 instead of 0.
     */
    private static final String ACTION_INSTALL_PACKAGE =
            "io.talmelio.arc.ArcGateway.action.INSTALL_PACKAGE";
    private static final String ACTION_INSTALL_PACKAGE_BY_POLICY =
            "io.talmelio.arc.ArcGateway.action.INSTALL_PACKAGE_BY_POLICY";
    /**
     * Set on the commit callback intent in beginInstall, so PackageInstaller results re-enter this
     * service through onStartCommand.
     */
    private static final String ACTION_INSTALL_FEEDBACK =
            "io.talmelio.arc.ArcGateway.action.INSTALL_FEEDBACK";
    /**
     * Optional extra; when it is absent or empty, the remote check is skipped entirely.
     */
    private static final String EXTRA_VERIFY_URL =
            "io.talmelio.arc.ArcGateway.extra.VERIFY_URL";
    private static final String NOTIFICATION_CHANNEL_ID = "ArcGatewayNotification";

    /** verify_url must point to a TalmeLio domain. */
    private static final Pattern PATTERN_VERIFY_URL =
            Pattern.compile("^https://[^/]*\\.talmelio\\.(io|com)/.*$");

    /**
     * Single background thread, so all install work and session callbacks run serially and only
     * one install is copied at a time.
     */
    private HandlerThread mWorkerThread;
    private Handler mWorkerHandler;
    private NotificationManager mNotificationManager;
    private PackageInstaller mPackageInstaller;
    private boolean mInitialized;
    /**
     * Kept so onDestroy can unregister the same instance.
     */
    private PackageInstaller.SessionCallback mSessionCallback;

    // Track session-to-file-path mapping
    private final Map<Integer, String> mOnGoingSessions =
            Collections.synchronizedMap(new HashMap<>());
    // Track session-to-display-name for notification text
    private final Map<Integer, String> mSessionLabels =
            Collections.synchronizedMap(new HashMap<>());

    @Override
    public void onCreate() {
        super.onCreate();
        mWorkerThread = new HandlerThread("ArcGatewayWorker");
        mWorkerThread.start();
        // The thread must be started before its Looper exists; getLooper waits until the looper is
        // ready.
        mWorkerHandler = new Handler(mWorkerThread.getLooper());

        mNotificationManager = getSystemService(NotificationManager.class);
        mPackageInstaller = getPackageManager().getPackageInstaller();

        createNotificationChannel();
        // Registered with mWorkerHandler, so progress and finish callbacks arrive on the worker
        // thread, not the main thread.
        registerSessionCallback();

        mInitialized = true;
        Log.i("ArcGateway", "ArcGatewayService created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts a sticky service; there is nothing to do,
        // and START_STICKY keeps it running.
        if (intent == null || intent.getAction() == null) {
            return START_STICKY;
        }
        String action = intent.getAction();
        if (ACTION_INSTALL_PACKAGE.equals(action)
                || ACTION_INSTALL_PACKAGE_BY_POLICY.equals(action)) {
            handleInstallIntent(intent);
        } else if (ACTION_INSTALL_FEEDBACK.equals(action)) {
            handleInstallFeedback(intent);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSessionCallback != null) {
            // Unregistering stops callbacks into a destroyed service; quitSafely lets install work
            // already queued finish before the looper stops.
            mPackageInstaller.unregisterSessionCallback(mSessionCallback);
        }
        if (mWorkerThread != null) {
            mWorkerThread.quitSafely();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is refused.
        return null;
    }

    // --- Notification channel ---

    private void createNotificationChannel() {
        // IMPORTANCE_LOW keeps the frequent progress updates silent.
        NotificationChannel channel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(
                getString(R.string.notification_channel_description));
        mNotificationManager.createNotificationChannel(channel);
    }

    // --- PackageInstaller session callback ---

    private void registerSessionCallback() {
        mSessionCallback = new PackageInstaller.SessionCallback() {
            @Override
            public void onCreated(int sessionId) {
                // no-op
            }

            @Override
            public void onBadgingChanged(int sessionId) {
                // no-op
            }

            @Override
            public void onActiveChanged(int sessionId, boolean active) {
                // no-op
            }

            @Override
            public void onProgressChanged(int sessionId, float progress) {
                // The callback fires for every session on the device, so only sessions this
                // service created and tracked get a notification.
                if (!mOnGoingSessions.containsKey(sessionId)) {
                    return;
                }
                String label = mSessionLabels.get(sessionId);
                String name = label != null ? label : "package";
                // Falls back to the user mode string when the mode map has no entry.
                String mode = getModeString(sessionId);
                // Installer progress runs from 0.0 to 1.0; for example 0.42 is shown as 42 of 100.
                Notification notification = new Notification.Builder(
                        ArcGatewayService.this, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(getString(R.string.installing, mode, name))
                        .setProgress(100, Math.round(progress * 100), false)
                        .setOngoing(true)
                        .build();
                mNotificationManager.notify(sessionId, notification);
            }

            @Override
            public void onFinished(int sessionId, boolean success) {
                // Only the path map is cleared here; labels and modes stay for
                // handleInstallFeedback, which reads them to build the final notification.
                mOnGoingSessions.remove(sessionId);
                mNotificationManager.cancel(sessionId);
                Log.i("ArcGateway", "Install session " + sessionId
                        + (success ? " succeeded" : " failed"));
            }
        };
        mPackageInstaller.registerSessionCallback(mSessionCallback, mWorkerHandler);
    }

    // --- URI resolution: file:// fast path, content:// via ContentResolver ---

    /** Resolved APK metadata. */
    private static class ApkInfo {
        final String filePath;  // non-null for file://, null otherwise
        final String displayName;
        /**
         * Byte count, or -1 when the provider reports none; only a positive size is later declared
         * on the session.
         */
        final long size;

        ApkInfo(String filePath, String displayName, long size) {
            this.filePath = filePath;
            this.displayName = displayName;
            this.size = size;
        }
    }

    /**
     * Resolve any URI to APK info. Handles file://, content://, and other schemes.
     */
    private ApkInfo resolveApkInfo(Uri uri) {
        // file:// — direct filesystem access, fastest path
        if ("file".equals(uri.getScheme())) {
            // A file URI with no path falls through to the ContentResolver query below. A missing
            // file gives length 0, which counts as unknown size.
            String path = uri.getPath();
            if (path != null) {
                File f = new File(path);
                return new ApkInfo(path, f.getName(), f.length());
            }
        }

        // content:// or other — query metadata via ContentResolver
        String displayName = null;
        long size = -1;
        // Queries only the two OpenableColumns. Any failure is logged and leaves the defaults, so
        // the install can still try to open the stream.
        try (Cursor cursor = getContentResolver().query(
                uri, new String[]{
                        OpenableColumns.DISPLAY_NAME,
                        OpenableColumns.SIZE
                }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIdx = cursor.getColumnIndex(
                        OpenableColumns.DISPLAY_NAME);
                int sizeIdx = cursor.getColumnIndex(
                        OpenableColumns.SIZE);
                if (nameIdx >= 0) {
                    displayName = cursor.getString(nameIdx);
                }
                // A NULL size column stays -1 instead of being read as 0.
                if (sizeIdx >= 0 && !cursor.isNull(sizeIdx)) {
                    size = cursor.getLong(sizeIdx);
                }
            }
        } catch (Exception e) {
            Log.w("ArcGateway", "Failed to query URI: " + uri, e);
        }

        // Fall back to path-derived name
        if (displayName == null) {
            String lastSegment = uri.getLastPathSegment();
            if (lastSegment != null) {
                // Trims provider-style segments: "primary:Download/app.apk" becomes "app.apk" at
                // the slash cut, and "raw:app.apk" becomes "app.apk" at the colon cut.
                int lastSlash = lastSegment.lastIndexOf('/');
                if (lastSlash >= 0) {
                    lastSegment = lastSegment.substring(lastSlash + 1);
                }
                int lastColon = lastSegment.lastIndexOf(':');
                if (lastColon >= 0) {
                    lastSegment = lastSegment.substring(lastColon + 1);
                }
                displayName = Uri.decode(lastSegment);
            }
        }

        // Always returns a null filePath, so the caller opens the stream through ContentResolver.
        return new ApkInfo(null, displayName, size);
    }

    // --- Install flow ---

    private void handleInstallIntent(Intent intent) {
        Uri uri = intent.getData();
        String verifyUrl = intent.getStringExtra(EXTRA_VERIFY_URL);
        // Policy versus user is carried as an int reason, 1 for policy and 0 for user, which every
        // later method compares against.
        boolean isPolicy = ACTION_INSTALL_PACKAGE_BY_POLICY.equals(
                intent.getAction());

        if (uri == null) {
            Log.e("ArcGateway", "Missing file URI");
            return;
        }

        Log.i("ArcGateway", "Install request ("
                + (isPolicy ? "policy" : "user") + "): " + uri);

        // Posted to the worker thread because copying, hashing and the network check cannot run on
        // the main thread that delivers onStartCommand.
        mWorkerHandler.post(() ->
                handleActionInstallPackage(uri, verifyUrl, isPolicy ? 1 : 0));
    }

    private void handleActionInstallPackage(Uri uri, String verifyUrl,
                                             int installReason) {
        Log.d("ArcGateway", "install-package: " + uri
                + " verify: " + verifyUrl
                + " mode: " + (installReason == 1 ? "policy" : "user"));

        String modeStr = getString(installReason == 1
                ? R.string.mode_policy : R.string.mode_user);

        // Stays -1 until a session exists, so the cleanup in the catch block skips abandoning.
        int sessionId = -1;
        ApkInfo apkInfo = null;
        try {
            // Resolve URI → APK metadata
            apkInfo = resolveApkInfo(uri);
            Log.d("ArcGateway", "resolved: name=" + apkInfo.displayName
                    + " path=" + apkInfo.filePath
                    + " size=" + apkInfo.size);

            // Open copy stream (prefer direct file access)
            InputStream copyStream = null;
            // Direct file reads come first. An unreadable file is retried through ContentResolver,
            // and a null stream from the provider aborts the install.
            if (apkInfo.filePath != null) {
                File f = new File(apkInfo.filePath);
                if (f.canRead()) {
                    copyStream = new FileInputStream(f);
                }
            }
            if (copyStream == null) {
                copyStream = getContentResolver().openInputStream(uri);
            }
            if (copyStream == null) {
                throw new Exception("Cannot open APK stream: " + uri);
            }

            // Create session, copy to session, calculate MD5
            Md5Result result = calculateMd5AndPrepareSession(
                    copyStream, apkInfo.size, installReason);
            // The result can carry a real session id even when success is false, so the id is
            // saved before the check to let the catch block abandon it.
            sessionId = result.sessionId;

            if (!result.success || sessionId == -1) {
                throw new Exception("Failed to prepare install session");
            }

            // Tracking entries are added only after the copy, so onProgressChanged ignores
            // progress reported while bytes are being written.
            Log.d("ArcGateway", "prepared pkg: " + apkInfo.displayName
                    + " md5: " + result.md5sum
                    + " session: " + sessionId);

            // Track session with metadata
            mOnGoingSessions.put(sessionId, apkInfo.filePath);
            mSessionLabels.put(sessionId, apkInfo.displayName);
            mSessionModes.put(sessionId, installReason);

            // Show progress notification
            Notification notification = new Notification.Builder(
                    this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle(getString(R.string.installing, modeStr,
                            apkInfo.displayName))
                    .setProgress(100, 0, true)
                    .setOngoing(true)
                    .build();
            // The indeterminate notification uses the session id, so later progress and result
            // notifications replace it.
            mNotificationManager.notify(sessionId, notification);

            // Remote verification (skip if no verify_url provided)
            if (!TextUtils.isEmpty(verifyUrl)) {
                // The URL is checked only when one is given. A pattern mismatch or a rejected POST
                // aborts before commit, and the catch block then abandons the session.
                if (!PATTERN_VERIFY_URL.matcher(verifyUrl).matches()) {
                    throw new Exception("Invalid verification URL");
                }
                if (!remoteCheck(verifyUrl, result.md5sum)) {
                    throw new Exception("Remote verification failed");
                }
            }

            // Commit session
            beginInstall(sessionId);

        } catch (Exception e) {
            Log.e("ArcGateway", "Install failed: " + e.getMessage(), e);
            // Clean up the session
            removeSessionOnError(sessionId);
            // apkInfo is null only if the failure came before resolution returned; the URI's last
            // segment then names the package.
            String name = (apkInfo != null && apkInfo.displayName != null)
                    ? apkInfo.displayName : uri.getLastPathSegment();
            Notification notification = new Notification.Builder(
                    this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_notify_error)
                    .setContentTitle(getString(R.string.install_failed,
                            modeStr, name))
                    .build();
            // Every pre-commit failure shares this one fixed id, so each new failure notice
            // replaces the previous one.
            mNotificationManager.notify(-1859756110, notification);
        }
    }

    /**
     * Stream bytes through MessageDigest into a new PackageInstaller session.
     * Returns the MD5 hex sum and the session ID.
     */
    private Md5Result calculateMd5AndPrepareSession(InputStream inputStream,
            long apkSize, int installReason) {
        int sessionId = -1;
        PackageInstaller.Session session = null;
        OutputStream outputStream = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");

            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(
                            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // Only a positive size is declared; -1 or 0 leaves the session size unset.
            if (apkSize > 0) {
                params.setSize(apkSize);
            }
            // Maps the internal 1/0 reason to the platform install reason constant.
            params.setInstallReason(installReason == 1
                    ? PackageManager.INSTALL_REASON_POLICY
                    : PackageManager.INSTALL_REASON_USER);

            sessionId = mPackageInstaller.createSession(params);
            // A -1 id is reported as failure with no session to abandon.
            if (sessionId == -1) {
                Log.e("ArcGateway", "Failed to create session");
                return new Md5Result(false, "", -1);
            }

            session = mPackageInstaller.openSession(sessionId);
            // Writes the single entry named base.apk from offset 0, with apkSize as the declared
            // length.
            outputStream = session.openWrite("base.apk", 0, apkSize);

            // Stream with MD5 digest
            DigestOutputStream digestStream =
                    new DigestOutputStream(outputStream, md5);
            // Every chunk passes through DigestOutputStream, so the hash covers exactly the bytes
            // written to the session, read in 64 KiB blocks.
            byte[] buffer = new byte[65536];
            int n;
            while ((n = inputStream.read(buffer)) != -1) {
                digestStream.write(buffer, 0, n);
            }

            // Produce MD5 hex string (zero-padded to 32 chars)
            byte[] digest = md5.digest();
            // BigInteger drops leading zeros, so the loop left-pads. For example, a digest
            // starting with byte 0x0a gives 31 hex characters, padded to 32 with one leading zero.
            String md5sum = new BigInteger(1, digest).toString(16);
            while (md5sum.length() < 32) {
                md5sum = "0" + md5sum;
            }

            // fsync needs the stream still open. Closing the digest stream then also closes the
            // session output stream it wraps.
            session.fsync(outputStream);
            digestStream.close();
            inputStream.close();
            // Closing the session does not commit it; beginInstall reopens it by id.
            session.close();

            return new Md5Result(true, md5sum, sessionId);
        } catch (Exception e) {
            Log.e("ArcGateway", "MD5/session failed", e);
            closeQuietly(outputStream);
            closeQuietly(inputStream);
            closeQuietly(session);
            // The session id is returned even on failure, so the caller can abandon it.
            return new Md5Result(false, "", sessionId);
        }
    }

    /**
     * POST verification data to a remote URL and return true if it accepts.
     */
    private boolean remoteCheck(String verifyUrl, String md5sum) {
        HttpURLConnection connection = null;
        try {
            // The body is form-encoded as md5=<32 hex characters>.
            String data = URLEncoder.encode("md5", "UTF-8") + "="
                    + URLEncoder.encode(md5sum, "UTF-8");

            URL url = new URL(verifyUrl);
            connection = (HttpURLConnection) url.openConnection();
            // Three-second connect and read timeouts bound how long the worker thread, and every
            // install queued behind it, can block.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);

            try (OutputStreamWriter wr = new OutputStreamWriter(
                    connection.getOutputStream())) {
                wr.write(data);
                wr.flush();
            }

            Log.d("ArcGateway", "POST " + data + " to " + verifyUrl);

            // Only HTTP 200 counts as acceptance; any other code or an exception yields false.
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            Log.e("ArcGateway", "Remote check failed: " + e.getMessage());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Commit the PackageInstaller session.
     */
    private void beginInstall(int sessionId) {
        Intent callbackIntent = new Intent(this, ArcGatewayService.class);
        callbackIntent.setAction(ACTION_INSTALL_FEEDBACK);
        // The session id is the request code, so each session gets its own PendingIntent.
        // FLAG_MUTABLE lets the installer add the status extras that handleInstallFeedback reads.
        PendingIntent pendingIntent = PendingIntent.getService(
                this, sessionId, callbackIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_MUTABLE);

        try {
            PackageInstaller.Session session =
                    mPackageInstaller.openSession(sessionId);
            session.commit(pendingIntent.getIntentSender());
            Log.d("ArcGateway", "Session " + sessionId + " committed");
            session.close();
        } catch (Exception e) {
            Log.e("ArcGateway",
                    "Failed to commit session " + sessionId, e);
            // A commit failure abandons the session and clears its tracking, but posts no failure
            // notification.
            removeSessionOnError(sessionId);
        }
    }

    // --- Install feedback ---

    private void handleInstallFeedback(Intent intent) {
        // Missing extras give -1. The map lookups then miss and defaults apply.
        int sessionId = intent.getIntExtra(
                PackageInstaller.EXTRA_SESSION_ID, -1);
        int status = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS, -1);
        String packageName = intent.getStringExtra(
                PackageInstaller.EXTRA_PACKAGE_NAME);

        // Use tracked label as fallback
        String name = mSessionLabels.remove(sessionId);
        // Prefers the installer's package name, then the tracked display label, then the literal
        // "package".
        if (TextUtils.isEmpty(packageName)) {
            packageName = name;
        }
        if (packageName == null) {
            packageName = "package";
        }

        // The mode is read before its entry is removed; if it is already gone, the user mode
        // string is shown.
        String modeStr = getModeString(sessionId);
        mSessionModes.remove(sessionId);
        // Clears the progress notification before posting the result under the same id.
        mNotificationManager.cancel(sessionId);

        // Every status other than STATUS_SUCCESS takes the failure branch.
        if (status == PackageInstaller.STATUS_SUCCESS) {
            Notification notification = new Notification.Builder(
                    this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle(getString(R.string.installed,
                            modeStr, packageName))
                    .build();
            mNotificationManager.notify(sessionId, notification);
            Log.i("ArcGateway", "Installed: " + packageName);
        } else {
            Log.w("ArcGateway", "Install failed: " + packageName
                    + " status=" + status + " msg="
                    + intent.getStringExtra(
                            PackageInstaller.EXTRA_STATUS_MESSAGE));
            Notification notification = new Notification.Builder(
                    this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_notify_error)
                    .setContentTitle(getString(R.string.install_failed,
                            modeStr, packageName))
                    .build();
            mNotificationManager.notify(sessionId, notification);
        }
    }

    // Track install mode per session for notification text
    private final Map<Integer, Integer> mSessionModes =
            Collections.synchronizedMap(new HashMap<>());

    private String getModeString(int sessionId) {
        Integer reason = mSessionModes.get(sessionId);
        // A missing entry or any reason other than 1 yields the user mode string.
        boolean isPolicy = reason != null && reason == 1;
        return getString(isPolicy
                ? R.string.mode_policy : R.string.mode_user);
    }

    private void removeSessionOnError(int sessionId) {
        // -1 means no session was created, so there is nothing to abandon. Abandon errors are only
        // logged, so cleanup never throws into the caller's catch block.
        if (sessionId > -1) {
            mOnGoingSessions.remove(sessionId);
            mSessionLabels.remove(sessionId);
            mSessionModes.remove(sessionId);
            mNotificationManager.cancel(sessionId);
            try {
                mPackageInstaller.abandonSession(sessionId);
            } catch (Exception e) {
                Log.w("ArcGateway",
                        "Failed to abandon session " + sessionId, e);
            }
        }
    }

    /**
     * Accepts null, so it can be called on streams or sessions that were never opened.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ignored) {
            // already failing; the first error is the one logged
        }
    }

    /** Holds the result of streaming APK bytes through MD5 and creating a session. */
    private static class Md5Result {
        final boolean success;
        final String md5sum;
        /**
         * -1 when session creation never succeeded; it can be a real id even when success is
         * false.
         */
        final int sessionId;

        Md5Result(boolean success, String md5sum, int sessionId) {
            this.success = success;
            this.md5sum = md5sum;
            this.sessionId = sessionId;
        }
    }
}
