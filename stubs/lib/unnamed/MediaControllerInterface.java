/*
 * Stand-in for Media3's IMediaController binder interface.
 */
package unnamed;

import android.os.IInterface;

public interface MediaControllerInterface extends IInterface {
}
