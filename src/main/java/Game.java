import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

/**
 * The match canvas and its loop. It runs at a fixed 50 ms tick, and each tick does update() and
 * then paint().
 */
public class Game extends Canvas implements Runnable {
  //
  // The match screen: start-up, the fixed-rate loop, input, the camera and projection, drawing,
  // match events, and the integer maths the actors share.
  //

  public static int screenWidth, screenHeight;
  public static int tick;
  public static int mode, stage, matchType, pitchType, screenProfile, flipMode, colorMode, colorScheme, selectedTeam;
  public static int aimPos, aimStart, aimRange, shotBonus, shotPower;
  public static boolean skipProjection, ballHidden, ballHiddenInStage, inputEnabled, highlightActive, closeMiss;
  public static boolean heightShading = true, scalingEnabled = true;
  public static int renderMode;
  public static Graphics screenGraphics;

  // Half sizes, in pitch units (256 world units each), of the area a kicked ball can move in:
  // out to the boundary walls that Actor bounces it off (150528, 101376), so it can pass the goal
  // and touch lines (135168, 86016) and be seen out of play or in the goal. Speed scale 256 = 1.0.
  public static int fieldHalfWidth = 588, fieldHalfHeight = 396, speedScale = 256;

  // Camera: transform() leaves view coordinates (pitch units, relative to the camera), project()
  // screen coordinates. The matrix rows give screen x, screen y (down) and depth for a camera
  // above the near touchline looking down 35 degrees; view units are pixels at REF_DEPTH.
  public static int viewX, viewY, viewZ, projX, projY, viewTop, viewHeight;
  /**
   * 147 and 210 are 256 times sin and cos of 35 degrees. A point one view unit higher moves
   * 210/256 of a pixel up the screen and 147/256 nearer the camera.
   */
  public static int[] viewMatrix = {256, 0, 0, 0, 147, -210, 0, -210, -147};
  private static final int REF_DEPTH = 800;
  private static int cameraX, cameraY;

  // Team data: team * 192 + slot * 12 + field; field 9 is the unit's SpriteSheet.paletteTable slot.
  public static int[] palette = new int[384];
  public static int[] kitTable = new int[12];
  public static int[] kitSlot = new int[2];

  // The link opened when the MIDlet ends, from the application property EXIT_URL_PROPERTY.
  public static final String EXIT_URL_PROPERTY = "Exit-URL";
  public static String[] urls;
  public static int urlIndex;
  public static boolean openUrlOnExit;

  // Sheet file of each actor kind (SpriteSheet type); kind 8 has none.
  private static final String[] SHEET_FILES = {"/units.bsprite", "/units.bsprite", "/ball.bsprite", "/marks.bsprite", "/blank.bsprite", "/blank.bsprite", "/blank.bsprite", "/blank.bsprite", null, "/blank.bsprite", "/blank.bsprite", "/blank.bsprite", "/blank.bsprite"};
  private static final String[] TEAM_NAMES = {"HOME", "AWAY"};
  // Effects: 0 shot, 1 post or bar, 2 goal; each a tone (MIDI note).
  private static final int[] EFFECT_NOTES = {76, 64, 84};
  private static final int FRAME_MS = 50;
  /**
   * These bits use the same layout as keys, one bit per Canvas game action.
   */
  private static final int KICK_KEYS = 1 << FIRE | 1 << GAME_A | 1 << GAME_B;

  /**
   * The key event thread writes this and the loop thread reads it, hence volatile.
   */
  private static volatile int keys;
  /**
   * This holds the last kick key released. update() takes and clears it once a tick, so a second
   * release before that tick replaces the first.
   */
  private static volatile int pendingKick;
  private static final Random random = new Random();
  private static String banner;
  private static int bannerTicks;
  // The actors on the pitch: the ball, the 22 units and goalSprite.
  private static Actor[] pitchActors;

  public Game() {
    setFullScreenMode(true);
    screenWidth = getWidth();
    screenHeight = getHeight();
    // The score bar is one text line plus 2 pixels tall, and the pitch view gets the rest of the
    // screen.
    viewTop = Font.getDefaultFont().getHeight() + 2;
    viewHeight = screenHeight - viewTop;
    try {
      // Only the presence of this class is tested. Catching Throwable rather than
      // ClassNotFoundException means any error while loading also falls back to mode 0.
      Class.forName("com.nokia.mid.ui.DirectUtils");
      renderMode = 1;
    } catch (Throwable throwable) {
      renderMode = 0;
    }
    String url = GloftRF73.instance.getAppProperty(EXIT_URL_PROPERTY);
    // With no such property, urls stays unset and openUrlOnExit keeps its earlier value.
    if (url != null) {
      urls = new String[] {url};
      urlIndex = 0;
      openUrlOnExit = true;
    }

    // Type 0 loads first: its palette becomes the shared basePalette.
    SpriteSheet.sprites = new SpriteSheet[SHEET_FILES.length];
    // Every sheet loads before the actors are set up below. Kind 8 has no file, so sprites[8]
    // stays null.
    for (int kind = 0; kind < SHEET_FILES.length; kind++) {
      if (SHEET_FILES[kind] != null) {
        SpriteSheet.sprites[kind] = new SpriteSheet();
        SpriteSheet.sprites[kind].type = kind;
        SpriteSheet.sprites[kind].loadFile(SHEET_FILES[kind]);
      }
    }
    Actor.decodeBoxes();
    Actor.initSprites();
    // This runs after all sheets are loaded. Each actor gets the sheet of its kind, then sets its
    // current frame again.
    for (int i = 0; i < Actor.spriteCount; i++) {
      Actor actor = Actor.spriteTable[i];
      actor.sprite = SpriteSheet.sprites[actor.kind];
      actor.setFrame(actor.frameIndex, true);
    }
    // Each team has 16 slots of 12 fields, filling its 192 entries. For example, team 1 slot 3 is
    // field 192 + 36 + 9 = 237.
    for (int team = 0; team < 2; team++) {
      for (int slot = 0; slot < 16; slot++) {
        palette[team * 192 + slot * 12 + 9] = team;
      }
    }
    pitchActors = new Actor[24];
    pitchActors[0] = Actor.ball;
    pitchActors[1] = Actor.goalSprite;
    // i / 11 is the team and i % 11 is the slot, so i = 13 is team 1's slot 2.
    for (int i = 0; i < 22; i++) {
      pitchActors[2 + i] = Match.teams[i / 11].slot[i % 11];
    }
    Match.kickOff(0);
  }

  public void run() {
    // The loop ends once the MIDlet's canvas is another object or null. The tests stop it that
    // way.
    while (GloftRF73.canvas == this) {
      long start = System.currentTimeMillis();
      update();
      repaint();
      serviceRepaints();
      // A tick is 50 ms, 20 a second, so a frame that took 38 ms sleeps 12. The sleep is never
      // under 1 ms, so an overrunning frame still yields to other threads.
      long rest = FRAME_MS - (System.currentTimeMillis() - start);
      try {
        Thread.sleep(rest > 1 ? rest : 1);
      } catch (InterruptedException exception) { }
    }
  }

  final void update() {
    tick++;
    highlightActive = (keys & KICK_KEYS) != 0;
    // Power grows while a kick key is held. From 0 it reaches 256 after 16 ticks and stops there.
    if (highlightActive && shotPower < 256) {
      shotPower += 16;
    }
    int kick = pendingKick;
    pendingKick = 0;
    // This comes before shotPower is reset, so a lob released this tick still uses the power built
    // up.
    Match.update(kick);
    if (kick != 0) {
      shotPower = 0;
    }
    Actor.ball.updateTrail();
    Actor.ball.updatePhysics();
    for (int i = 0; i < 22; i++) {
      Match.teams[i / 11].slot[i % 11].move();
    }
    // This runs after the ball and every unit have moved, so contact is judged on this tick's
    // positions.
    Unit.touchBall();
    for (int i = 0; i < Actor.spriteCount; i++) {
      Actor.spriteTable[i].advanceFrame();
    }
    if (closeMiss) {
      closeMiss = false;
      showBanner("SO CLOSE!");
    }
    if (bannerTicks > 0) {
      bannerTicks--;
    }
    // The shift applies to the difference: the camera closes a quarter of the gap each tick, e.g.
    // 1024 of 4096. The shift rounds down, so the camera can stop up to 3 units behind a ball at
    // larger coordinates.
    cameraX += Actor.ball.posX - cameraX >> 2;
    cameraY += Actor.ball.posY - cameraY >> 2;
  }

  protected void paint(Graphics g) {
    screenGraphics = g;
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0x2e8b2e);
    g.fillRect(0, 0, screenWidth, screenHeight);

    // The pitch: outline (Actor's goal and touch lines), halfway line and the goal frames.
    int w = 135168;
    int h = 86016;
    g.setColor(0xffffff);
    line(g, -w, -h, 0, w, -h, 0);
    line(g, w, -h, 0, w, h, 0);
    line(g, w, h, 0, -w, h, 0);
    line(g, -w, h, 0, -w, -h, 0);
    line(g, 0, -h, 0, 0, h, 0);
    for (int end = -1; end <= 1; end += 2) {
      // y takes exactly two values, the posts at -14080 and 14080. The bar is at height 8960, and
      // the net reaches x = ±144128.
      for (int y = -14080; y <= 14080; y += 28160) {
        line(g, end * w, y, 0, end * w, y, 8960);
        line(g, end * w, y, 8960, end * 144128, y, 8960);
        line(g, end * 144128, y, 0, end * 144128, y, 8960);
      }
      line(g, end * w, -14080, 8960, end * w, 14080, 8960);
      line(g, end * 144128, -14080, 8960, end * 144128, 14080, 8960);
    }

    // Far to near, so nearer actors cover farther ones.
    for (int i = 1; i < pitchActors.length; i++) {
      Actor actor = pitchActors[i];
      int j = i;
      for (; j > 0 && pitchActors[j - 1].posY > actor.posY; j--) {
        pitchActors[j] = pitchActors[j - 1];
      }
      pitchActors[j] = actor;
    }
    for (int i = 0; i < pitchActors.length; i++) {
      pitchActors[i].placeShadow(0, 0);
      if (pitchActors[i].onScreen) {
        pitchActors[i].draw(g);
      }
    }
    // The marker is drawn after every actor so it stays on top. marked() may return null.
    Actor.markerSprite.chaseTarget(g, 0, 0, Match.teams[0].marked());

    // Whatever clip the actors' drawing left, the score bar and banner get the full screen.
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, viewTop);
    g.setColor(0xffffff);
    g.drawString(TEAM_NAMES[0] + " " + Match.home.score + " - " + Match.away.score + " " + TEAM_NAMES[1], screenWidth / 2, 1, Graphics.TOP | Graphics.HCENTER);
    if (bannerTicks > 0) {
      int y = viewTop + viewHeight / 3;
      g.setColor(0);
      g.fillRect(0, y - 2, screenWidth, viewTop);
      g.setColor(0xffff00);
      g.drawString(banner, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
    }
  }

  private static void line(Graphics g, int x1, int y1, int z1, int x2, int y2, int z2) {
    transform(x1, y1, z1);
    project(viewX, viewY, viewZ, viewMatrix);
    int startX = projX;
    // projX and projY are shared statics, so the start point is copied before the second
    // projection overwrites them.
    int startY = projY;
    transform(x2, y2, z2);
    project(viewX, viewY, viewZ, viewMatrix);
    g.drawLine(startX, startY, projX, projY);
  }

  protected void keyPressed(int keyCode) {
    // A key with no game action sets bit 0, which nothing here reads.
    keys |= 1 << getGameAction(keyCode);
  }

  protected void keyReleased(int keyCode) {
    int action = getGameAction(keyCode);
    keys &= ~(1 << action);
    if (action == FIRE || action == GAME_A || action == GAME_B) {
      // Kicks fire on release, so holding the key first builds up shotPower.
      pendingKick = action;
    }
  }

  /** 0 when no direction is held, else Unit's direction code plus one. */
  public static final int inputDirection() {
    int dx = (keys >> RIGHT & 1) - (keys >> LEFT & 1);
    int dy = (keys >> DOWN & 1) - (keys >> UP & 1);
    // The +1 keeps 0 free for "no input". Unit.directionOf would give 5 for (0, 0).
    return dx == 0 && dy == 0 ? 0 : Unit.directionOf(dx, dy) + 1;
  }

  public static final void transform(int x, int y, int z) {
    viewX = x - cameraX >> 8;
    viewY = y - cameraY >> 8;
    viewZ = z >> 8;
  }

  public static final void project(int x, int y, int z, int[] matrix) {
    int screenRight = matrix[0] * x + matrix[1] * y + matrix[2] * z >> 8;
    int screenDown = matrix[3] * x + matrix[4] * y + matrix[5] * z >> 8;
    int depth = REF_DEPTH + (matrix[6] * x + matrix[7] * y + matrix[8] * z >> 8);
    // This keeps the divisor positive for points at or behind the camera plane.
    if (depth < 16) {
      depth = 16;
    }
    // Offsets scale by REF_DEPTH / depth: 100 view units right is 100 pixels at depth 800 and 50
    // pixels at depth 1600.
    projX = screenWidth / 2 + screenRight * REF_DEPTH / depth;
    projY = viewTop + viewHeight / 2 + screenDown * REF_DEPTH / depth;
  }

  public static final void goalScored() {
    playEffect(2);
    showBanner("GOAL!");
  }

  /** Names the scorer: the last unit to touch the ball, and whether it was an own goal. */
  public static final void awardGoal(int team) {
    // Unit.lastKicker must be set here, since a null one throws. The number shown is slot + 1,
    // from 1 to 11.
    Unit scorer = Unit.lastKicker;
    showBanner((scorer.team.index == team ? "GOAL! " : "OWN GOAL! ") + TEAM_NAMES[scorer.team.index] + " " + (scorer.slot + 1));
  }

  public static final void onShot() {
    playEffect(0);
    // A new shot drops any near miss still pending from the last one.
    closeMiss = false;
  }

  public static final void playEffect(int effect) {
    try {
      // effect must be 0 to 2. A tone that fails to play is ignored, so sound never stops the
      // match.
      Manager.playTone(EFFECT_NOTES[effect], 150, 80);
    } catch (Exception exception) { }
  }

  private static void showBanner(String text) {
    banner = text;
    bannerTicks = 40;
  }

  public static final void freeMemory() {
    System.gc();
  }

  public static final int clamp(int value, int min, int max) {
    // Expects min <= max.
    return value < min ? min : value > max ? max : value;
  }

  public static final int scale(int value, int numerator, int denominator) {
    return SpriteSheet.scaleValue(value, numerator, denominator);
  }

  /** Square root in 8.8 fixed point: sqrt(n / 256) * 256, so a squared world length gives a length. */
  public static final int sqrt(int n) {
    // The shift is done in a long so n up to Integer.MAX_VALUE cannot overflow. For example, 65536
    // (256.0) gives 4096 (16.0), and n <= 0 gives 0.
    return n <= 0 ? 0 : root((long) n << 8);
  }

  public static final int magnitude(int dx, int dy) {
    // The squares are taken in long, so (300000, -400000) gives 500000 even though each square
    // overflows an int.
    return root((long) dx * dx + (long) dy * dy);
  }

  public static final int distance(int dx, int dy) {
    return magnitude(dx, dy);
  }

  /** Within about 7% of the length: the longer side plus 3/8 of the shorter. */
  public static final int roughMagnitude(int dx, int dy) {
    int a = Math.abs(dx);
    int b = Math.abs(dy);
    // For example, (300, 400) gives 400 + 112 = 512, against an exact 500.
    return a > b ? a + (b * 3 >> 3) : b + (a * 3 >> 3);
  }

  /**
   * Returns the floor of the square root, one result bit per step. bit starts at the largest power
   * of four not above value; 1L << 62 is the largest a positive long holds.
   */
  private static int root(long value) {
    long result = 0;
    long bit = 1L << 62;
    while (bit > value) {
      bit >>= 2;
    }
    while (bit != 0) {
      if (value >= result + bit) {
        value -= result + bit;
        result = (result >> 1) + bit;
      } else {
        result >>= 1;
      }
      bit >>= 2;
    }
    return (int) result;
  }

  /** A random value from a to b inclusive, in either order. */
  public static final int random(int a, int b) {
    int min = Math.min(a, b);
    // Both ends are included, so random(5, 2) yields 2 to 5.
    return min + random.nextInt(Math.max(a, b) - min + 1);
  }

  /** True when the step from (px, py) to (x, y) reached or went past (tx, ty). */
  public static final boolean passedPoint(int tx, int ty, int x, int y, int px, int py) {
    long stepX = x - px;
    long stepY = y - py;
    // Compares the target's projection on the step with the step length and ignores sideways
    // offset, so (5, 3) counts as passed by a step to (10, 0). A target behind the start counts
    // too, as does any target for a zero step.
    return (tx - px) * stepX + (ty - py) * stepY <= stepX * stepX + stepY * stepY;
  }

  /** True when (px, py) lies within r of the segment from (ax, ay) to (bx, by). */
  public static final boolean segmentNear(int px, int py, int ax, int ay, int bx, int by, int r) {
    long segX = bx - ax;
    long segY = by - ay;
    long lengthSq = segX * segX + segY * segY;
    long offX = px - ax;
    long offY = py - ay;
    // Taken off is the part along the segment, clamped to its ends (none for a point segment).
    if (lengthSq != 0) {
      // along / lengthSq is the fraction of the way along the segment. For the point (105, 5) on a
      // segment from 0 to 100, it clamps to the end and leaves an offset of (5, 5).
      long along = Math.max(0, Math.min(lengthSq, offX * segX + offY * segY));
      offX -= segX * along / lengthSq;
      offY -= segY * along / lengthSq;
    }
    return offX * offX + offY * offY <= (long) r * r;
  }

  /** Nearest-neighbour resize of a w by h image into dw by dh. */
  public static final void scaleImage(int w, int h, int[] src, int dw, int dh, int[] dst) {
    for (int y = 0; y < dh; y++) {
      for (int x = 0; x < dw; x++) {
        // Each target pixel takes the source pixel at the same fraction, truncated, so doubling 4
        // columns to 8 repeats each column twice. dst needs dw * dh entries.
        dst[y * dw + x] = src[y * h / dh * w + x * w / dw];
      }
    }
  }
}
