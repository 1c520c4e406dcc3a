package com.britevel.sender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.britevel.appupgrade.ApkDownloadUtil;
import com.britevel.appupgrade.SilentInstallUtil;
import com.britevel.stubs.AndroidHost;
import com.britevel.stubs.UpdateServerStandIn;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The settings page asks the update server stand-in for the latest version, downloads a newer
 * one and installs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    // The id SettingsFragment sends for an official release ("v1.0.0" in the manifest).
    private static final String PRODUCT_ID = "YOUR_RELEASE_CUSTOMER_ID";
    /**
     * The downloaded file is stored under the package name alone, without the version that the
     * served file name carries.
     */
    private static final String APK_NAME = Utilities.getPackageNameWithBuildType() + ".apk";
    /**
     * Arbitrary bytes; they are served and then compared byte for byte with the stored download.
     */
    private static final byte[] APK = "PK newer sender build".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private UpdateServerStandIn mServer;

    @After
    public void tearDown() throws Exception {
        AndroidHost.stopApps();
        if (mServer != null) {
            mServer.stop();
        }
    }

    @Test
    public void downloadsAndInstallsNewerVersion() throws Exception {
        // v1.0.1 is newer than the installed v1.0.0, so the update button must appear.
        MainActivity main = openSettings(Utilities.getPackageNameWithBuildType() + "-v1.0.1.apk");
        assertNotNull(main.findViewById(R.id.settings_loading_image).getAnimation());

        DownloadApkActivity download = update(main);
        assertEquals("100%", ((TextView) download.findViewById(R.id.sPercentageStr)).getText().toString());
        assertEquals(DownloadApkActivity.DOWNLOAD_RESULT_OK, shadowOf(download).getResultCode());
        assertArrayEquals(APK, Files.readAllBytes(new File(main.getFilesDir(), APK_NAME).toPath()));

        // The download's result goes to the main activity by hand, with request code 100, the code
        // update() looked for.
        shadowOf(main).callOnActivityResult(100, shadowOf(download).getResultCode(), shadowOf(download).getResultIntent());
        // The install is complete once an ACTION_INSTALL_COMPLETE broadcast has been sent.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> SilentInstallUtil.ACTION_INSTALL_COMPLETE.equals(intent.getAction())));
        // Exactly one installer session, for the single stored APK.
        assertEquals(1, installer(main).getAllSessions().size());

        // A result whose APK is not stored: the session write fails and the user is asked instead.
        shadowOf(main).callOnActivityResult(100, DownloadApkActivity.DOWNLOAD_RESULT_OK, new Intent().putExtra("packageName", "missing"));
        // The fallback views a content Uri of the app's provider, named from the packageName extra
        // plus ".apk".
        waitFor(() -> {
            Intent started = shadowOf(main).getNextStartedActivity();
            return started != null && Intent.ACTION_VIEW.equals(started.getAction())
                    && "content://com.britevel.sender.provider/apk/missing.apk".equals(String.valueOf(started.getData()));
        });
    }

    @Test
    public void badChecksumOrMissingApkFailsWithoutInstall() throws Exception {
        MainActivity main = openSettings(Utilities.getPackageNameWithBuildType() + "-v2.0.0.apk");
        // The file changes after the server listed its MD5.
        Files.write(mFolder.getRoot().toPath().resolve(Utilities.getPackageNameWithBuildType() + "-v2.0.0.apk"),
                "PK broken sender build".getBytes(StandardCharsets.UTF_8));

        DownloadApkActivity download = update(main);
        // The downloaded bytes no longer match the listed MD5, so the download reports failure.
        assertEquals(DownloadApkActivity.DOWNLOAD_RESULT_FAIL, shadowOf(download).getResultCode());
        shadowOf(main).callOnActivityResult(100, shadowOf(download).getResultCode(), shadowOf(download).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // A failed download never opens an installer session.
        assertTrue(installer(main).getAllSessions().isEmpty());

        // An APK the server does not have (404), with no checksum given.
        Intent missing = new Intent(main, DownloadApkActivity.class).putExtra("Package", "missing")
                .putExtra("Url", "https://ota-api.example/files/missing.apk");
        // No MD5 extra is given, so only the 404 can make this download fail.
        download = Robolectric.buildActivity(DownloadApkActivity.class, missing).setup().get();
        waitFor(download::isFinishing);
        assertEquals(DownloadApkActivity.DOWNLOAD_RESULT_FAIL, shadowOf(download).getResultCode());
    }

    @Test
    public void noButtonWithoutNewerVersionForThisPackage() throws Exception {
        // An older version of this package and a newer one of another package; neither may bring
        // up the button.
        mFolder.newFile(Utilities.getPackageNameWithBuildType() + "-v0.9.9.apk");
        mFolder.newFile("com.britevel.other-v9.0.0.apk");
        // The listed version equals the installed one, so it is not newer either.
        MainActivity main = openSettings(Utilities.getPackageNameWithBuildType() + "-v1.0.0.apk");

        // Exactly one query is made, for this product's latest version.
        assertEquals(List.of("/api/OTA/LatestOTAByProduct/" + PRODUCT_ID), mServer.getRequests());
        assertEquals(View.GONE, main.findViewById(R.id.settings_upgrade_ota_button).getVisibility());
    }

    @Test
    public void comparesVersionsOfBothSchemes() {
        // The app has to run so the installed version name can be read and, further down,
        // replaced.
        MainActivity main = AndroidHost.startApp().get();
        // The leading "v" is dropped and the rest is split at the dots.
        assertArrayEquals(new String[]{"10", "5", "8"}, Utilities.parseVersionNumber("v10.5.8"));
        assertTrue(Utilities.isNeedUpgrade("v1.0.1"));
        assertTrue(Utilities.isNeedUpgrade("v1.1.0"));
        assertFalse(Utilities.isNeedUpgrade("v1.0.0"));
        // Parts are compared as numbers from the left: 0 < 1 in the first part decides, even
        // though 99 > 0 afterwards.
        assertFalse(Utilities.isNeedUpgrade("v0.99.99"));

        shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionName = "J3_b02";
        // Second scheme: the number after "J" and the build part after the underscore.
        assertArrayEquals(new String[]{"2", "b07"}, Utilities.parseVersionNumber("J2_b07"));
        // With J3_b02 installed, J4 is newer even though b01 < b02.
        assertTrue(Utilities.isNeedUpgrade("J4_b01"));
        // Only a higher number after "J" counts, so J3_b09 is no upgrade over J3_b02.
        assertFalse(Utilities.isNeedUpgrade("J3_b09"));

        shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionName = "1.0.0";
        // A name that matches neither scheme parses to an empty array and is never treated as
        // newer.
        assertEquals(0, Utilities.parseVersionNumber("2.0.0").length);
        assertFalse(Utilities.isNeedUpgrade("2.0.0"));
    }

    @Test
    public void calcMD5GivesUpperCaseHexOrEmpty() throws Exception {
        File file = mFolder.newFile("abc.apk");
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        // 32 upper-case hex digits.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", ApkDownloadUtil.calcMD5(file.getPath()));
        // A file that cannot be read gives an empty string, not an exception.
        assertEquals("", ApkDownloadUtil.calcMD5(new File(mFolder.getRoot(), "missing.apk").getPath()));
    }

    /**
     * Serves the folder with the given APK added, starts the app, opens the settings page as the
     * share page does and waits for the update query to end.
     */
    private MainActivity openSettings(String apkFile) throws Exception {
        // The APK is in the folder before the server starts and before the app asks for the latest
        // version.
        Files.write(mFolder.getRoot().toPath().resolve(apkFile), APK);
        mServer = new UpdateServerStandIn(PRODUCT_ID, mFolder.getRoot()).start();
        MainActivity main = AndroidHost.startApp().get();
        main.sendBroadcast(new Intent("com.britevel.sender.action.ACTION_POP_SETTINGS_PAGE"));
        // Both conditions are needed: a request was made, and the loading layout is hidden once
        // the answer has been handled.
        waitFor(() -> !mServer.getRequests().isEmpty()
                && main.findViewById(R.id.settings_loading_layout).getVisibility() == View.GONE);
        return main;
    }

    /** Update button → dialog → Update → the started DownloadApkActivity, run until it finishes. */
    private DownloadApkActivity update(MainActivity main) {
        View button = main.findViewById(R.id.settings_upgrade_ota_button);
        // The button turns visible only after the answer shows a newer version.
        waitFor(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        // Idling shows the confirmation dialog.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the positive button's click start its activities.
        shadowOf(Looper.getMainLooper()).idle();

        // Skips the permission request made at start.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Other activities started for a result, such as the permission request, are skipped until
        // the one with code 100.
        while (started.requestCode != 100) {
            started = shadowOf(main).getNextStartedActivityForResult();
        }
        DownloadApkActivity download = Robolectric.buildActivity(DownloadApkActivity.class, started.intent).setup().get();
        // DownloadApkActivity finishes itself once it has set its result, which the callers then
        // read.
        waitFor(download::isFinishing);
        return download;
    }

    private static PackageInstaller installer(MainActivity main) {
        return main.getPackageManager().getPackageInstaller();
    }

    /** Idles the main looper until the condition holds, for at most 20 s. */
    private static void waitFor(BooleanSupplier condition) {
        // A 20 s deadline, e.g. from 1000 ms on the clock the loop gives up after 21000 ms.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so one that holds on the last pass
            // still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The pause lets the server and download threads make progress between idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
    }
}
