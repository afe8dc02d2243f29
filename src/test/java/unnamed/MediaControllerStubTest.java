/*
 * MediaControllerStub.asInterface turns a binder into the local interface or a proxy.
 */
package unnamed;

import static org.junit.Assert.*;

import android.os.Binder;
import android.os.IBinder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaControllerStubTest {
  /**
   * The stub looks up this descriptor; attachInterface registers the local object under it so
   * asInterface can find it.
   */
  private static final String DESCRIPTOR = "androidx.media3.session.IMediaController";

  @Test
  public void asInterfaceGivesTheLocalInterfaceOrAProxy() {
    assertNull(MediaControllerStub.asInterface(null));

    MediaControllerStub local = new MediaControllerStub() {
      @Override
      public IBinder asBinder() {
        // The stub itself is the Binder, so asBinder returns this.
        return this;
      }
    };
    local.attachInterface(local, DESCRIPTOR);
    // A binder with a local interface comes back as that same object, while a plain Binder has
    // none and is wrapped in a proxy that keeps it.
    assertSame(local, MediaControllerStub.asInterface(local));

    Binder remote = new Binder();
    MediaControllerInterface proxy = MediaControllerStub.asInterface(remote);
    assertTrue(proxy instanceof MediaControllerProxy);
    assertSame(remote, proxy.asBinder());
  }
}
