/*
 * Without a Jad annotation the MIDlet gets no Exit-URL property, so ending it requests no URL.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class ExitWithoutLinkTest {

  @Test
  public void destroyingTheMidletWithNoLinkMakesNoRequest() throws Exception {
    assertEquals(0, ExitTest.destroyAndCollectRequests().size());
  }
}
