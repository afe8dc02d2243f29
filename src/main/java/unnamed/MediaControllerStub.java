/*
 * Turns an IBinder into a MediaControllerInterface, either the local object or a proxy.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public abstract class MediaControllerStub extends Binder implements MediaControllerInterface {
  public static MediaControllerInterface asInterface(IBinder binder) {
    if (binder == null) {
      return null;
    }
    // A local interface is returned only if it implements MediaControllerInterface; otherwise the
    // binder is wrapped in a new MediaControllerProxy.
    IInterface localInterface = binder.queryLocalInterface("androidx.media3.session.IMediaController");
    if (localInterface != null && localInterface instanceof MediaControllerInterface) {
      return (MediaControllerInterface) localInterface;
    }
    MediaControllerProxy proxy = new MediaControllerProxy();
    proxy.remote = binder;
    return proxy;
  }
}
