/*
 * Tests the update flow against the offer that Updates.check returns. Most tests open MainActivity
 * through Screen.english and tap by visible text or view tag, waiting with Screen.await while
 * UpdateDownload.running is true. Downloads land in the cache's updates folder as a finished
 * package and a partial file. Job tests first stop the activity, then run UpdateJob by hand from
 * the pending JobInfo. Tests that need the install path first point the installed app's archive at
 * the offered package, so the signer check sees the same signer on both.
 */
package fun.belsabex.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Updates offered by the local feeds: check, banner, release notes, download and its resume,
 * verification, install, the periodic job and its notice, the auto-check switch, the cleanup.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Where the download writes its finished package and its partial file.
     */
    private final File updates = new File(app.getCacheDir(), "updates");

    /** The installed build is signed with the release key: its archive is the offered package. */
    private void installedSignedLikeTheRelease() throws Exception {
        File archive = new File(app.getFilesDir(), "installed.apk");
        // Fetches the offered package itself; REPLACE_EXISTING lets a test call this more than
        // once.
        try (InputStream in = new URL(Updates.check().url).openStream()) {
            Files.copy(in, archive.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Pointing sourceDir at the copy makes the installed build's archive the very package
        // offered.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.sourceDir = archive.getPath();
    }

    /** Opens the offer from the home banner and downloads it until the page offers the install. */
    private static View download(View screen) throws Exception {
        // The banner appears only once the check has found the offer, so the helper waits before
        // tapping.
        Screen.await("the banner", () -> Screen.find(screen, "Update available: 1.0.44") != null);
        Screen.tap(screen, "Update available: 1.0.44");
        Screen.tap(screen, "Download update");
        Screen.await("the download's end", () -> installOffered(screen));
        return screen;
    }

    /** The Install button: not "Installed version", nor the banner's "Install update". */
    private static boolean installOffered(View screen) {
        // An exact line match is needed because the banner line and the version line also contain
        // the word.
        return !UpdateDownload.running && Screen.text(screen).lines().anyMatch("Install"::equals);
    }

    @Test
    public void anOfferIsFoundDownloadedAndCheckedAsAPackage() throws Exception {
        View screen = Screen.english(true).get().getWindow().getDecorView();
        Screen.await("the banner", () -> Screen.find(screen, "Update available: 1.0.44") != null);
        Screen.tap(screen, "Update available: 1.0.44");
        // The offer page shows the release notes before anything is downloaded.
        assertTrue(Screen.text(screen).contains("Fixes and improvements."));
        Screen.tap(screen, "Download update");
        // The progress text is shown right after the tap, before the download ends.
        assertTrue(Screen.text(screen).contains("Downloading update"));
        Screen.await("the download's end", () -> !UpdateDownload.running);
        // Size, SHA-256, package name and build matched; the package is signed by the release
        // key while this build's archive carries no signature, so the signer check refuses it.
        assertEquals("update.signature", UpdateDownload.error);
        Screen.await("the verdict", () -> Screen.text(screen).contains(
                "The APK failed security checks. Nothing was installed."));
    }

    @Test
    public void theVerifiedUpdateIsHandedToTheInstallerOnceInstallsAreAllowed() throws Exception {
        installedSignedLikeTheRelease();
        MainActivity activity = Screen.english(true).get();
        View screen = download(activity.getWindow().getDecorView());
        Screen.tap(screen, "Install");
        // Without install permission, the Install tap first opens the system page for unknown
        // sources, addressed to this package.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertTrue(Screen.text(screen).contains("Allow installs from BelsaBex Connect"));
        // Granting the permission and returning RESULT_OK resumes the install, which then starts
        // the installer.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        Intent install = Screen.await("the installer",
                () -> shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The read grant lets the installer open the content URI it is handed.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream shared = app.getContentResolver().openInputStream(install.getData())) {
            // The shared bytes match the cached package, so the installer gets exactly the
            // verified file.
            assertArrayEquals(Files.readAllBytes(new File(updates, "BelsaBex-VPN.apk").toPath()),
                    shared.readAllBytes());
        }
    }

    @Test
    public void anInterruptedDownloadResumesWhereItStopped() throws Exception {
        installedSignedLikeTheRelease();
        View screen = download(Screen.english(true).get().getWindow().getDecorView());
        File apk = new File(updates, "BelsaBex-VPN.apk"), part = new File(updates, "download.part");
        byte[] whole = Files.readAllBytes(apk.toPath());
        // The same build is fetched again and the connection drops halfway: the cache has lost
        // the package, the first half stays in the partial file.
        assertTrue(apk.delete());
        // Integer division keeps the first half: a 10,001-byte package leaves 5,000 bytes.
        Files.write(part.toPath(), Arrays.copyOf(whole, whole.length / 2));
        // Holding a channel on the partial file shows that the download appended to that same
        // file; a new file put at the same path would leave this channel at half size.
        try (FileChannel kept = FileChannel.open(part.toPath())) {
            Screen.await("the offer again", () -> Screen.find(screen, "Download update") != null);
            Screen.tap(screen, "Download update");
            Screen.await("the download's end", () -> installOffered(screen));
            assertEquals("", UpdateDownload.error);
            assertEquals(whole.length, kept.size());
        }
        // The finished package ends up byte for byte the same as the first download.
        assertArrayEquals(whole, Files.readAllBytes(apk.toPath()));
    }

    private UpdateJob runScheduledJob() throws Exception {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // The job is found by its id and must target UpdateJob.
        JobInfo job = shadowOf(scheduler).getPendingJob(UpdateChecks.JOB_ID);
        assertEquals(UpdateJob.class.getName(), job.getService().getClassName());
        UpdateJob service = Robolectric.buildService(UpdateJob.class).create().get();
        // onStartJob returning true means the work goes on after it returns, so the helper waits
        // for the job to report that it finished.
        assertTrue(service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(),
                job.getTransientExtras(), null, 0, false, false, false, null, null, null)));
        Screen.await("the job's end", () -> shadowOf(service).getIsJobFinished());
        return service;
    }

    @Test
    public void thePeriodicJobChecksTheFeedsInTheBackground() throws Exception {
        // Pausing and stopping the activity leaves the app in the background before the job runs.
        Screen.english(false).pause().stop();
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(UpdateChecks.JOB_ID);
        // Twelve hours, that is 43,200,000 ms.
        assertEquals(12L * 60 * 60 * 1000, job.getIntervalMillis());
        assertTrue(job.isPersisted());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        UpdateJob service = runScheduledJob();
        // A successful check asks for no reschedule and leaves the offer in the cache.
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        assertEquals(94, UpdateChecks.cached(app).code);
    }

    @Test
    public void theNoticeOfAnOfferOpensItsPageAndIsPostedOncePerBuild() throws Exception {
        Screen.english(false).pause().stop();
        runScheduledJob();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification notice = shadowOf(manager).getNotification(UpdateChecks.NOTICE_ID);
        assertEquals("Update available: 1.0.44",
                notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // After the notice is cleared, a second run for the same build posts nothing.
        manager.cancelAll();
        runScheduledJob();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        // The notice's content intent opens MainActivity straight on the release notes page.
        Intent opening = shadowOf(notice.contentIntent).getSavedIntent();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, opening).setup().get();
        Screen.idle();
        assertNotNull(activity.getWindow().getDecorView().findViewWithTag("updates.notes"));
    }

    @Test
    public void theAutoCheckSwitchStopsAndRestartsThePeriodicJob() throws Exception {
        View screen = Screen.english(true).get().getWindow().getDecorView();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        assertNotNull(scheduler.getPendingJob(UpdateChecks.JOB_ID));
        Screen.tap(screen, "home.settings");
        Screen.tap(screen, "settings.about");
        Screen.tap(screen, "Updates");
        Screen.tap(screen, "updates.automatic");
        // Turning the switch off cancels the pending job and records automatic checks as disabled;
        // turning it on schedules the job again.
        assertNull(scheduler.getPendingJob(UpdateChecks.JOB_ID));
        assertFalse(UpdateChecks.enabled(app));
        Screen.tap(screen, "updates.automatic");
        assertNotNull(scheduler.getPendingJob(UpdateChecks.JOB_ID));
    }

    @Test
    public void aProcessStartKeepsOnlyARecordedDownload() throws Exception {
        // mkdirs must create the folder, so the cache starts without one.
        assertTrue(updates.mkdirs());
        File apk = new File(updates, "BelsaBex-VPN.apk"), part = new File(updates, "download.part");
        // A 1,000-byte package and a 500-byte partial file; the record's size of 1,000 matches the
        // package.
        Files.write(apk.toPath(), new byte[1000]);
        Files.write(part.toPath(), new byte[500]);
        var record = app.getSharedPreferences("updates", 0);
        record.edit().putString("downloadedOffer",
                Updates.check().json().put("size", 1000).toString()).commit();
        // Each onCreate runs the start-up cleanup: the partial file goes, and the package stays
        // only while a record exists.
        app.onCreate();
        assertFalse(part.exists());
        assertTrue(apk.exists());
        record.edit().remove("downloadedOffer").commit();
        app.onCreate();
        assertFalse(apk.exists());
    }
}
