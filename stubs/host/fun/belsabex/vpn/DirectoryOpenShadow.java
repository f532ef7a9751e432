// Stand-in for the device kernel's open(2) of a directory, which Robolectric's ShadowLinux (reading
// files through RandomAccessFile) refuses: the descriptor lets SecureStore flush a directory after
// its renames (Os.fsync and Os.close on it are no-ops under Robolectric). Files open as before.
package fun.belsabex.vpn;

import android.system.ErrnoException;

import java.io.File;
import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class DirectoryOpenShadow extends ShadowLinux {
    @Override
    @Implementation
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        return new File(path).isDirectory() ? new FileDescriptor() : super.open(path, flags, mode);
    }
}
