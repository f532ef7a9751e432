package fun.belsabex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Updates offered by the local feeds: check, banner, release notes, download, verification. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
    @Test
    public void anOfferIsFoundDownloadedAndCheckedAsAPackage() throws Exception {
        ScreenDriver screen = new ScreenDriver(true);
        ScreenDriver.await("the banner", () -> screen.find("Update available: 1.0.44") != null);
        screen.tap("Update available: 1.0.44");
        assertTrue(screen.text().contains("Fixes and improvements."));
        screen.tap("Download update");
        assertTrue(screen.text().contains("Downloading update"));
        ScreenDriver.await("the download's end", () -> !UpdateDownload.running);
        // Size and SHA-256 matched the feed; the package manager of the host reads no signers
        // from an archive, so the package check decides before the signer comparison.
        assertEquals("update.package", UpdateDownload.error);
        ScreenDriver.await("the verdict", () -> screen.text().contains(
                "The APK failed security checks. Nothing was installed."));
    }
}
