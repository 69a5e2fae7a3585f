/*
 * Runs the MIDlet in the emulator with the properties from link.jad, ends it, and checks that the
 * host is asked to open exactly one URL, the configured exit link. The host reports each URL
 * request as a message, so destroyAndCollectRequests listens for messages before ending the
 * MIDlet; ExitWithoutLinkTest reuses it.
 */
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

@RunWith(InEmulator.class)
@InEmulator.Jad("src/test/resources/link.jad")
public class ExitTest {

  /** Ends the MIDlet as the host does, and returns the URLs the host was asked to handle. */
  static Vector destroyAndCollectRequests() throws Exception {
    final Vector requests = new Vector();
    Message.addListener(new MessageListener() {
      public void showMessage(int level, String title, String text, Throwable throwable) {
        int at = text.indexOf("handle the following URL: ");
        if (at >= 0) {
          requests.addElement(text.substring(at + "handle the following URL: ".length()));
        }
      }
    });
    GloftRF73.instance.destroyApp(true);
    // The pause gives the game loop time to stop before the canvas is checked and the requests are
    // read.
    Thread.sleep(1000);
    assertNull("the MIDlet has ended", GloftRF73.canvas);
    return requests;
  }

  @Test
  public void destroyingTheMidletOpensTheConfiguredLink() throws Exception {
    Vector requests = destroyAndCollectRequests();
    assertEquals(1, requests.size());
    assertEquals("http://localhost:8080/exit", requests.elementAt(0));
  }
}
