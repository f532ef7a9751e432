// Stand-in for the device's package manager where it reads signers, which Robolectric's package
// manager leaves out: getPackageArchiveInfo reads an archive's manifest as before and, when signers
// are asked for, verifies its JAR signature with java.util.jar and gives the signing certificate of
// each signer (an archive with an unsigned or badly signed entry gives null, as on a device);
// getPackageInfo gives an installed package the signers of its own archive (sourceDir), none when
// that is no signed archive.
package fun.belsabex.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class PackageSignersShadow extends ShadowApplicationPackageManager {
    private static final int SIGNERS =
            PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES;

    @Implementation
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~SIGNERS);
        if (info == null || (flags & SIGNERS) == 0) return info;
        Set<Signature> signers = signers(path);
        return signers == null || signers.isEmpty() ? null : signed(info, signers, flags);
    }

    @Implementation
    protected PackageInfo getPackageInfo(String name, int flags)
            throws PackageManager.NameNotFoundException {
        PackageInfo info = super.getPackageInfo(name, flags);
        if ((flags & SIGNERS) == 0) return info;
        Set<Signature> signers = signers(info.applicationInfo.sourceDir);
        return signed(info, signers == null ? Collections.emptySet() : signers, flags);
    }

    private static PackageInfo signed(PackageInfo info, Set<Signature> signers, int flags) {
        if ((flags & PackageManager.GET_SIGNATURES) != 0) {
            info.signatures = signers.toArray(new Signature[0]);
        }
        if ((flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0) {
            info.signingInfo = new SigningInfo();
            shadowOf(info.signingInfo).setSignatures(signers.toArray(new Signature[0]));
        }
        return info;
    }

    /** The signing certificates of a JAR-signed archive, null when any entry fails or lacks one. */
    private static Set<Signature> signers(String path) {
        Set<Signature> signers = new LinkedHashSet<>();
        try (JarFile jar = new JarFile(path, true)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                try (InputStream in = jar.getInputStream(entry)) {
                    in.readAllBytes(); // verifies the entry's digest; a mismatch throws
                }
                CodeSigner[] codeSigners = entry.getCodeSigners();
                if (codeSigners == null) return null;
                for (CodeSigner signer : codeSigners) {
                    Certificate certificate = signer.getSignerCertPath().getCertificates().get(0);
                    signers.add(new Signature(certificate.getEncoded()));
                }
            }
            return signers;
        } catch (Exception notSigned) {
            return null;
        }
    }
}
