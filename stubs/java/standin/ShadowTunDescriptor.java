/*
 * Stand-in for ParcelFileDescriptor.detachFd, which Robolectric cannot run (it needs a libcore
 * method): the tun's fd is handed over as it is.
 */
package standin;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunDescriptor extends ShadowParcelFileDescriptor {
    @Implementation protected int detachFd() { return getFd(); }
}
