import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The match as the running MIDlet plays it, one Game.update() a tick with the loop stopped. */
@RunWith(InEmulator.class)
public class MatchTest {

  /**
   * The loop is stopped only once per class, and later tests reuse the same Game.
   */
  private static Game game;
  private static final Actor ball = Actor.ball;

  @Before
  public void stopTheLoopAndKickOff() throws Exception {
    if (game == null) {
      game = stopTheLoop();
    }
    Match.home.score = 0;
    Match.away.score = 0;
    Unit.lastKicker = null;
    // Each test starts from home's kick-off, with nobody credited with a touch.
    Match.kickOff(0);
  }

  /** Stops the running MIDlet's loop, so nothing else updates or paints, and returns its Game. */
  static Game stopTheLoop() throws InterruptedException {
    // The loop ends once this Game is no longer the MIDlet's canvas; wait until it has.
    Game game = GloftRF73.canvas;
    GloftRF73.canvas = null;
    int tick;
    do {
      tick = Game.tick;
      Thread.sleep(200);
    } while (Game.tick != tick);
    return game;
  }

  /** Moves every unit but the ones named far behind its own goal, out of the ball's way. */
  private static void clearPitchBut(Unit first, Unit second) {
    for (int i = 0; i < 22; i++) {
      Unit unit = Match.teams[i / 11].slot[i % 11];
      if (unit != first && unit != second) {
        // 38400000 is 150000 pitch units, far beyond the walls and out of any ball path.
        unit.posX = unit.team.leftSide ? -38400000 : 38400000;
      }
    }
  }

  /** Gives the ball to unit standing at (x, y) pitch units, facing dir. */
  private static void giveBall(Unit unit, int x, int y, int dir) {
    unit.posX = x << 8;
    unit.posY = y << 8;
    Unit.offsetFor(2048, dir);
    Actor.placeBall(unit.posX + Unit.offsetX, unit.posY + Unit.offsetY);
    unit.take();
    // facing is set after take(), because take() turns the unit upfield.
    unit.facing = dir;
  }

  private static void press(int gameAction) {
    game.keyPressed(game.getKeyCode(gameAction));
    // Press and release happen with no update between, so the kick is pending while shotPower
    // stays at 0.
    game.keyReleased(game.getKeyCode(gameAction));
  }

  private static void runUntilPhase(int phase, int ticks) {
    for (int i = 0; i < ticks && Match.phase != phase; i++) {
      game.update();
    }
    assertEquals("phase", phase, Match.phase);
  }

  @Test
  public void shotIntoTheGoalScoresAndTheOtherTeamKicksOff() {
    Unit striker = Match.home.slot[9];
    clearPitchBut(striker, null);
    giveBall(striker, 400, 0, 2);
    press(Game.GAME_A);
    // Home attacks +x, so from x = 400, facing 2, the shot reaches the goal within 60 ticks.
    runUntilPhase(9, 60);
    assertEquals(1, Match.home.score);
    assertEquals(0, Match.away.score);

    // The celebration lasts 61 ticks, and then the side that conceded kicks off.
    runUntilPhase(8, 100);
    assertEquals(1, Match.setPiece);
    assertSame(Match.away, Unit.carrier.team);
    assertEquals(0, ball.posX);
    assertEquals(0, ball.posY);
    // Everyone is back in formation, each team in its own half.
    for (int i = 0; i < 11; i++) {
      assertTrue(Match.home.slot[i].posX < 0);
      assertTrue(Match.away.slot[i].posX > 0);
    }
  }

  @Test
  public void ballOutOfPlayGoesToTheOtherTeamAtTheRestartSpot() {
    // Home attacks +x. Over the touchline: a throw-in where the ball went out.
    Unit kicker = Match.home.slot[5];
    clearPitchBut(kicker, null);
    giveBall(kicker, -200, -250, 0);
    kicker.kick(0, kicker.posX, -120000, 0);
    runUntilPhase(8, 100);
    assertEquals(3, Match.setPiece);
    assertSame(Match.away, Unit.carrier.team);
    assertEquals(kicker.posX, ball.posX);
    // The throw-in spot is 1024 beyond the touch line at 86016.
    assertEquals(-87040, ball.posY);
    assertTrue("the player's unit keeps its distance", Match.keepDistance);

    // Over the goal line it attacks, wide of the goal: a goal kick from the other goal area.
    Match.kickOff(0);
    clearPitchBut(kicker, null);
    giveBall(kicker, 440, 200, 2);
    kicker.kick(0, 180000, kicker.posY, 0);
    runUntilPhase(8, 100);
    assertEquals(4, Match.setPiece);
    assertSame(Match.away, Unit.carrier.team);
    assertEquals(121088, ball.posX);
    assertEquals(10240, ball.posY);

    // Over its own goal line: a corner to the other team.
    Match.kickOff(0);
    clearPitchBut(kicker, null);
    giveBall(kicker, -440, -200, 6);
    kicker.kick(0, -180000, kicker.posY, 0);
    runUntilPhase(8, 100);
    assertEquals(5, Match.setPiece);
    assertSame(Match.away, Unit.carrier.team);
    // The corner spot is 512 inside the goal line at 135168.
    assertEquals(-134656, ball.posX);
    assertEquals(-84736, ball.posY);
  }

  @Test
  public void passReachesItsReceiverWhoThenCarriesTheBall() {
    Unit passer = Unit.carrier;
    Unit receiver = Match.home.slot[10];
    clearPitchBut(passer, receiver);
    // After the kick-off the taker faces +x, and with the pitch cleared the receiver is the only
    // mate left.
    press(Game.FIRE);
    game.update();
    assertEquals(0, Match.phase);
    assertSame(receiver, Unit.receiver);
    for (int i = 0; i < 60 && Unit.carrier == null; i++) {
      game.update();
    }
    assertSame(receiver, Unit.carrier);
    assertTrue(receiver.marked);

    game.keyPressed(game.getKeyCode(Game.DOWN));
    int startY = receiver.posY;
    for (int i = 0; i < 20; i++) {
      game.update();
    }
    game.keyReleased(game.getKeyCode(Game.DOWN));
    // The receiver can run at most 20 × 1280 = 25600. The 10000 threshold leaves room for ticks
    // spent pushing the ball.
    assertTrue("the receiver runs", receiver.posY > startY + 10000);
    assertTrue("the ball stays at its feet", Game.distance(ball.posX - receiver.posX, ball.posY - receiver.posY) <= 4096);
  }

  @Test
  public void shotThatReachesAUnitIsDeflectedOffIt() {
    Unit shooter = Match.home.slot[9];
    Unit blocker = Match.away.slot[5];
    clearPitchBut(shooter, blocker);
    giveBall(shooter, 300, 0, 2);
    // The blocker stands 50 pitch units ahead, on the line of the shot.
    blocker.posX = 350 << 8;
    blocker.posY = 0;
    press(Game.GAME_A);
    for (int i = 0; i < 10 && Unit.lastKicker != blocker; i++) {
      game.update();
    }
    assertSame(blocker, Unit.lastKicker);
    assertEquals("deflected, not taken", 3, Actor.state);
    assertNull(Unit.carrier);
  }

  @Test
  public void otherTeamsCarrierKicksAfterItsHold() {
    // At its kick-off it passes...
    Match.kickOff(1);
    Unit taker = Unit.carrier;
    // holdTime reaches 15 after 15 updates, so the carrier still holds here and kicks on the 17th
    // update.
    for (int i = 0; i < 15; i++) {
      game.update();
    }
    assertSame(taker, Unit.carrier);
    game.update();
    game.update();
    assertNull(Unit.carrier);
    assertSame(taker, Unit.lastKicker);
    assertSame(Match.away, Unit.receiver.team);
    assertEquals(0, Match.phase);

    // ...and in range of the goal it attacks (-x), it shoots.
    Unit striker = Match.away.slot[9];
    clearPitchBut(striker, null);
    // The striker is about 151 pitch units from the goal at -528, within the shooting range of
    // 240.
    giveBall(striker, -380, 30, 6);
    for (int i = 0; i < 17; i++) {
      game.update();
    }
    assertSame(striker, Unit.lastKicker);
    assertEquals(2, Actor.state);
  }

  @Test
  public void ballBouncesOffTheWallBeyondEitherTouchline() {
    for (int side = -1; side <= 1; side += 2) {
      // The ball starts just inside the wall at ±101376 and is aimed beyond it, so its first step
      // hits the wall.
      Actor.placeBall(100000, side * 101000);
      Actor.startMotion(0, 100000, side * 200000, 0, -1, 0);
      ball.updateTrail();
      assertEquals("bounced, side " + side, 3, Actor.state);
      assertTrue("back into the pitch, side " + side, ball.velY * side < 0);
    }
  }

  @Test
  public void mathsThePhysicsRestsOn() {
    // sqrt is in 8.8 fixed point: the root of n / 256, times 256, with no overflow for large n.
    assertEquals(4096, Game.sqrt(65536));
    // 2^30 is 2^22 in 8.8 fixed point. Its root, 2^11, is 2^19 in 8.8.
    assertEquals(1 << 19, Game.sqrt(1 << 30));
    assertEquals(0, Game.sqrt(-5));
    // This is a 3-4-5 triangle whose squares overflow an int.
    assertEquals(500000, Game.magnitude(300000, -400000));

    // Near the segment, and near its line but beyond its end.
    assertTrue(Game.segmentNear(50, 8, 0, 0, 100, 0, 10));
    assertFalse(Game.segmentNear(50, 12, 0, 0, 100, 0, 10));
    assertFalse(Game.segmentNear(115, 0, 0, 0, 100, 0, 10));
    // The point is beyond the segment's end but within 10 of it, an offset of (5, 5).
    assertTrue(Game.segmentNear(105, 5, 0, 0, 100, 0, 10));

    // A step from (0, 0) to (10, 0) passes (5, 3) and (10, 0), not (12, 0).
    assertTrue(Game.passedPoint(5, 3, 10, 0, 0, 0));
    assertTrue(Game.passedPoint(10, 0, 10, 0, 0, 0));
    assertFalse(Game.passedPoint(12, 0, 10, 0, 0, 0));

    boolean low = false;
    boolean high = false;
    for (int i = 0; i < 400; i++) {
      // The bounds are reversed here. 400 draws make missing either end very unlikely.
      int value = Game.random(5, 2);
      assertTrue(value >= 2 && value <= 5);
      low |= value == 2;
      high |= value == 5;
    }
    assertTrue(low && high);
  }
}
