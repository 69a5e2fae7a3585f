import javax.microedition.lcdui.Graphics;

public class Unit extends Actor {
  //
  // A player, goalkeeper (slot 0) or official: its team, its hold on the ball, its running and
  // its kicks, plus the shared 8-way direction helpers that leave their results in offsetX/Y.
  //

  // Animations: each has the 5 turned variants that directionalFrame picks from.
  public static final int STAND = 0, RUN = 5, CHEER = 10, DEJECTED = 15;
  // Running speed per tick, and the height under which a unit can play the ball.
  public static final int SPEED = 1280, REACH_HEIGHT = 5120;

  // Unit vectors (256 = 1.0) of the 8 directions: 0 is up the screen (-y), then clockwise.
  private static final int[] DIR_X = {0, 181, 256, 181, 0, -181, -256, -181};
  private static final int[] DIR_Y = {-256, -181, 0, 181, 256, 181, 0, -181};

  public Match team;
  public int slot;
  public boolean marked;
  public int facing;
  public boolean holdingBall, dashing;
  public int holdTime;
  public int dead;
  public int role, action, frameVariant;
  private int reactTicks;

  public static Unit carrier, receiver, lastKicker, partner;
  public static boolean freePhysics;
  public static int shotRoll;
  public static int offsetX, offsetY;
  // The tick of the last touch; the unit that touched the ball cannot play it again at once.
  private static int touchTick;

  public static final int directionOf(int dx, int dy) {
    // A component under 5/12 (about tan 22.5 degrees) of the other counts as zero.
    int ax = Math.abs(dx);
    int ay = Math.abs(dy);
    // 5/12 is about 0.417, against 0.414 for tan 22.5 degrees. (0, 0) falls through to 5, so
    // callers must guard against it.
    if (ay * 5 > ax * 12) {
      return dy < 0 ? 0 : 4;
    }
    if (ax * 5 > ay * 12) {
      return dx > 0 ? 2 : 6;
    }
    if (dx > 0) {
      return dy < 0 ? 1 : 3;
    }
    return dy < 0 ? 7 : 5;
  }

  public static final void offsetFor(int len, int dir) {
    // For example, len 2048 with dir 1 gives (1448, -1448).
    offsetX = len * DIR_X[dir] >> 8;
    offsetY = len * DIR_Y[dir] >> 8;
  }

  public static final void normalize(int len, int x, int y) {
    int length = Game.magnitude(x, y);
    // A zero vector gives zero offsets instead of a division by zero. The long products keep large
    // vectors from overflowing.
    if (length == 0) {
      offsetX = 0;
      offsetY = 0;
      return;
    }
    offsetX = (int) ((long) x * len / length);
    offsetY = (int) ((long) y * len / length);
  }

  public static final void scaleVector(int len, int x, int y, int z) {
    // Every caller passes z = 0, so the vector is the x/y one.
    normalize(len, x, y);
  }

  public static final boolean isBallHidden() {
    // The ball is in the goalkeeper's hands while he holds it in play.
    return carrier != null && carrier.slot == 0 && Match.phase == 0;
  }

  public final void releaseBall() {
    if (carrier == this) {
      carrier = null;
    }
    holdingBall = false;
    // Releasing counts as a touch, so touchBall skips this unit for the next 8 ticks.
    touch();
  }

  public final void halt() {
    velX = 0;
    velY = 0;
    dashing = false;
  }

  public final void drawMarker(Graphics graphics, int x, int y) {
    if (marked && team.controller == 0) {
      graphics.setColor(0xffff00);
      graphics.drawArc(x - 7, y - 3, 14, 6, 0, 360);
    }
  }

  public final int directionalFrame(int frame, boolean flip, int heading, boolean altSheet) {
    return frame + turnIndex(heading - 1);
  }

  /** The unit is the last to have touched the ball. */
  final void touch() {
    lastKicker = this;
    touchTick = Game.tick;
  }

  /** Takes the ball, turning upfield so that it sits at the feet on the pitch side. */
  final void take() {
    facing = team.forward();
    carrier = this;
    holdingBall = true;
    holdTime = 0;
    receiver = null;
    // Only the player's team moves its mark to the new carrier.
    if (team.controller == 0) {
      team.mark(this);
    }
  }

  /** Runs straight at (x, y), stopping on it. */
  final void runTo(int x, int y) {
    int dx = x - posX;
    int dy = y - posY;
    int length = Game.distance(dx, dy);
    // Within one step the unit lands exactly on the point. If it is already there, it keeps its
    // facing.
    if (length <= SPEED) {
      velX = dx;
      velY = dy;
    } else {
      normalize(SPEED, dx, dy);
      velX = offsetX;
      velY = offsetY;
    }
    if (length != 0) {
      facing = directionOf(dx, dy);
    }
    dashing = holdingBall;
  }

  final void run(int dir) {
    offsetFor(SPEED, dir);
    runTo(posX + offsetX, posY + offsetY);
  }

  /** The carrier keeps the ball at its feet, and while running pushes it ahead now and then. */
  final void keepBall() {
    holdTime++;
    // Every 32nd tick of a dashing hold in open play, the ball is pushed ahead and let go. The
    // touch inside releaseBall keeps this unit from retaking it for 8 ticks.
    if (Match.phase == 0 && dashing && holdTime % 32 == 0) {
      releaseBall();
      Actor.boostFrom(this);
    } else {
      Actor.launchFrom(this);
    }
  }

  final void kick(int type, int x, int y, int height) {
    releaseBall();
    // Any kick ends a set piece.
    if (Match.phase == 8) {
      Match.phase = 0;
      Match.keepDistance = false;
    }
    Actor.startMotion(type, x, y, height, -1, 0);
  }

  /** The teammate nearest ahead in the facing direction; else, when anywhere, the nearest at all. */
  final Unit mate(boolean anywhere) {
    Unit target = null;
    int best = Integer.MAX_VALUE;
    // The first pass accepts only mates with a positive dot product against the facing, so a mate
    // exactly to the side is not ahead. The second pass, allowed only when anywhere is true, runs
    // only if the first found no one.
    for (int ahead = 1; ahead >= (anywhere ? 0 : 1) && target == null; ahead--) {
      for (int i = 0; i < team.slot.length; i++) {
        Unit mate = team.slot[i];
        int dx = mate.posX - posX;
        int dy = mate.posY - posY;
        int length = Game.distance(dx, dy);
        if (mate != this && length < best && (ahead == 0 || (long) dx * DIR_X[facing] + (long) dy * DIR_Y[facing] > 0)) {
          best = length;
          target = mate;
        }
      }
    }
    return target;
  }

  /** Passes along the ground to target. */
  final void pass(Unit target) {
    kick(0, target.posX, target.posY, 0);
    receiver = target;
  }

  /** Shoots at a random spot inside the goal that the team attacks. */
  final void shoot() {
    // The target x is 1024 beyond the goal line at 135168, between the posts at ±14080 and under
    // the bar at 8960 that Game.paint draws.
    kick(2, team.leftSide ? 136192 : -136192, Game.random(-11520, 11520), Game.random(0, 6400));
  }

  /** Lobs the ball ahead, further the longer the key was held. */
  final void lob() {
    // The distance runs from 30720 at no power up to 92160 at shotPower 256.
    offsetFor(30720 + Game.shotPower * 240, facing);
    kick(1, posX + offsetX, posY + offsetY, 0);
  }

  final void react(int frame, int ticks) {
    setFrame(frame, true);
    reactTicks = ticks;
  }

  /** One tick of motion, then the animation that suits it. */
  final void move() {
    updatePhysics();
    // A reaction plays for its full ticks before move() sets RUN or STAND again.
    if (reactTicks > 0) {
      reactTicks--;
    } else {
      setFrame(velX != 0 || velY != 0 ? RUN : STAND, false);
    }
  }

  /**
   * A loose, low ball that reaches a unit is taken by it, or deflected off it when it is a shot.
   * Path-following balls are tested along their next step, resting or free ones by distance.
   */
  static final void touchBall() {
    if (carrier != null || Match.phase == 9 || ball.posZ >= REACH_HEIGHT) {
      return;
    }
    for (int t = 0; t < 2; t++) {
      for (int i = 0; i < 11; i++) {
        Unit unit = Match.teams[t].slot[i];
        // 8 ticks is 400 ms at the loop's rate.
        if (unit == lastKicker && Game.tick - touchTick < 8) {
          continue;
        }
        boolean reached = Actor.state == 6 || Actor.state == 7 ? Game.distance(ball.posX - unit.posX, ball.posY - unit.posY) < 2048 : Actor.canSeeSegment(unit.posX, unit.posY, 0);
        if (!reached) {
          continue;
        }
        if (Actor.state == 2 || Actor.state == 9) {
          unit.touch();
          Actor.deflectOff(unit);
        } else {
          unit.take();
          offsetFor(2048, unit.facing);
          Actor.launchTo(unit.posX + offsetX, unit.posY + offsetY, 3);
        }
        // Only one contact happens per tick: home units are tried first, each team in slot order.
        return;
      }
    }
  }
}
