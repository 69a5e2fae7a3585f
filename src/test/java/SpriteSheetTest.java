import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class SpriteSheetTest {

  @Test
  public void loadedSheetDrawsItsFrameInThePaletteSlotColourAndNothingElse() throws Exception {
    // The game's paint shares SpriteSheet's statics (scaleDen, pixelBuffer): stop it first.
    MatchTest.stopTheLoop();
    SpriteSheet sheet = new SpriteSheet();
    sheet.loadFile("/units.bsprite");
    int width = sheet.frameWidths[0];
    int height = sheet.frameHeights[0];
    int away = SpriteSheet.paletteTable[1][3];
    // The frame in the open, then clipped at the left and top edges of the image.
    int[][] anchors = {{20, 35}, {1, height / 2}};
    for (int a = 0; a < anchors.length; a++) {
      int anchorX = anchors[a][0];
      int anchorY = anchors[a][1];
      // Use a fresh image per anchor so one draw cannot show up in the next check.
      Image image = Image.createImage(40, 40);
      Graphics graphics = image.getGraphics();
      graphics.setColor(0x000000);
      graphics.fillRect(0, 0, 40, 40);
      // Unscaled drawing; palette slot 1 is the away team's.
      SpriteSheet.scaleDen = 0;
      sheet.drawPaletteFrame(graphics, Unit.STAND, 0, anchorX, anchorY, 0, 1);

      int[] pixels = new int[40 * 40];
      image.getRGB(pixels, 0, 40, 0, 0, 40, 40);
      for (int y = 0; y < 40; y++) {
        for (int x = 0; x < 40; x++) {
          // The frame stands on its anchor, centred across it.
          boolean inside = x >= anchorX - width / 2 && x < anchorX + width - width / 2 && y >= anchorY - height && y < anchorY;
          // getRGB returns alpha too, so the untouched black fill reads as 0xff000000.
          assertEquals("anchor " + anchorX + "," + anchorY + " pixel " + x + "," + y, inside ? away : 0xff000000, pixels[y * 40 + x]);
        }
      }
    }
  }
}
