/*
 * Checks, inside the emulator, that starting the MIDlet shows a single Game canvas whose loop
 * keeps raising Game.tick and survives a pause and restart, and that Actor.decodeBoxes scales each
 * box to a non-reference screen. The second test saves and restores the boxes and screen size it
 * alters.
 */
import javax.microedition.lcdui.Display;

import static org.junit.Assert.assertArrayEquals;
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
    // Sleeping gives the loop time to tick; a stopped loop leaves Game.tick unchanged and fails
    // the check.
    Thread.sleep(300);
    assertTrue("the loop advances the tick", Game.tick > tick);

    GloftRF73.instance.pauseApp();
    GloftRF73.instance.startApp();
    assertSame(game, GloftRF73.canvas);
    tick = Game.tick;
    Thread.sleep(300);
    assertTrue("the same loop goes on", Game.tick > tick);
  }

  @Test
  public void boxesScaleOnceToAScreenOtherThanTheReferenceOne() {
    int[][] boxes = {Actor.boxSmall, Actor.boxMedium, Actor.boxWide, Actor.boxTall, Actor.boxStripA, Actor.boxStripB, Actor.boxStripC, Actor.boxStripD, Actor.boxLarge};
    // decodeBoxes changes the box arrays in place, so copies are kept to build expected values and
    // to restore them.
    int[][] before = new int[boxes.length][];
    for (int i = 0; i < boxes.length; i++) {
      before[i] = boxes[i].clone();
    }
    int width = Game.screenWidth;
    int height = Game.screenHeight;
    // Twice the reference 176 x 220 screen: every box is scaled, once.
    Game.screenWidth = 352;
    Game.screenHeight = 440;
    Actor.decodeBoxes();
    // Size is restored before asserting, so a failed assertion leaves other tests the real screen.
    Game.screenWidth = width;
    Game.screenHeight = height;
    for (int i = 0; i < boxes.length; i++) {
      int[] scaled = new int[before[i].length];
      for (int j = 0; j < scaled.length; j++) {
        // Even entries scale by width (352 over 176), odd entries by height (440 over 220).
        scaled[j] = j % 2 == 0 ? Game.scale(before[i][j], 352, 176) : Game.scale(before[i][j], 440, 220);
      }
      assertArrayEquals("box " + i, scaled, boxes[i]);
      // Copies the unscaled values back into the shared arrays for later tests.
      System.arraycopy(before[i], 0, boxes[i], 0, scaled.length);
    }
  }
}
