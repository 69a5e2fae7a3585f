import javax.microedition.lcdui.Display;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class MidletTest {

  @Test
  public void startAppStartsOneGameWhoseLoopRunsAndResumeStartsNoOther() throws Exception {
    Game game = GloftRF73.canvas;
    assertNotNull(game);
    assertSame(game, Display.getDisplay(GloftRF73.instance).getCurrent());
    int tick = Game.tick;
    Thread.sleep(300);
    assertTrue("the loop advances the tick", Game.tick > tick);

    GloftRF73.instance.pauseApp();
    GloftRF73.instance.startApp();
    assertSame(game, GloftRF73.canvas);
    tick = Game.tick;
    Thread.sleep(300);
    assertTrue("the same loop goes on", Game.tick > tick);
  }
}
