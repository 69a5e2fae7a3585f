public class Match {
  //
  // A team (its eleven units, side, controller and score) and, in statics, the state of the
  // match: the phase, the restarts and the kick-off.
  //

  public static Match[] teams;
  public static Match home, away;
  // Index of the team that defends the negative-x goal and attacks +x.
  public static int leftTeam;
  // 0 play, 8 set piece, 9 goal celebration; phaseTimer counts the ticks of the phase.
  public static int phase, phaseTimer;
  // The restart type (1 kick-off, 3 throw-in, 4 goal kick, 5 corner) and its step.
  public static int setPiece, setPieceStep;
  // True at the other team's set pieces: the controlled unit keeps clear of the ball.
  public static boolean keepDistance;
  public static int alertLevel, gameState, shotTurn;
  public static boolean trainingGoal;
  // The team that kicks off once the celebration is over.
  private static int kickOffTeam;

  // The formation in pitch units for the team defending the negative-x goal; slot 0 the goalkeeper.
  private static final int[] FORMATION_X = {-500, -360, -360, -360, -360, -200, -200, -200, -200, -40, -60};
  private static final int[] FORMATION_Y = {0, -200, -70, 70, 200, -220, -75, 75, 220, 0, 90};

  public Unit[] slot = new Unit[11];
  public int index;
  public int controller;
  public boolean leftSide;
  public int score;

  public final void clear(int index) {
    this.index = index;
    // leftTeam must be set before clear() is called.
    leftSide = index == leftTeam;
    // The home team is the player's; the other plays itself.
    controller = index;
    score = 0;
    for (int i = 0; i < slot.length; i++) {
      slot[i].team = this;
      slot[i].slot = i;
    }
    formation();
  }

  private void formation() {
    for (int i = 0; i < slot.length; i++) {
      Unit unit = slot[i];
      unit.halt();
      unit.posX = (leftSide ? FORMATION_X[i] : -FORMATION_X[i]) << 8;
      unit.posY = FORMATION_Y[i] << 8;
      unit.posZ = 0;
      unit.facing = forward();
    }
  }

  /**
   * For a goal (type 1), x and y are not used.
   */
  public static final void restart(int type, int team, int x, int y) {
    setPiece = type;
    setPieceStep = 0;
    phaseTimer = 0;
    if (type == 1) {
      // A goal: the celebration runs first, then update() kicks off.
      kickOffTeam = team;
      phase = 9;
      return;
    }
    phase = 8;
    place(team, x, y);
  }

  static final void kickOff(int team) {
    // Both teams return to formation before the ball is placed, so nearest() picks from the
    // formation spots.
    home.formation();
    away.formation();
    setPiece = 1;
    setPieceStep = 0;
    phaseTimer = 0;
    phase = 8;
    place(team, 0, 0);
  }

  /** The ball is put at (x, y) and the team's nearest unit takes it there, facing into the pitch. */
  private static void place(int team, int x, int y) {
    // Any carrier lets go first, so only the taker ends up holding the ball.
    if (Unit.carrier != null) {
      Unit.carrier.releaseBall();
    }
    Unit.receiver = null;
    Actor.placeBall(x, y);
    Match side = teams[team];
    Unit taker = side.nearest(x, y);
    taker.take();
    taker.halt();
    // take() has already turned the taker upfield. Off the centre spot, it faces the centre
    // instead and stands 2048 behind the ball; facing 2, for example, puts it at x - 2048.
    taker.facing = x == 0 && y == 0 ? side.forward() : Unit.directionOf(-x, -y);
    Unit.offsetFor(2048, taker.facing);
    taker.posX = x - Unit.offsetX;
    taker.posY = y - Unit.offsetY;
    // This is set when the restart belongs to the other team. The player's nearest unit is then
    // marked so it can keep clear.
    keepDistance = side.controller != 0;
    if (keepDistance) {
      Match other = teams[1 - team];
      other.mark(other.nearest(x, y));
    }
  }

  public final void reactPositive(int ticks) {
    for (int i = 0; i < slot.length; i++) {
      slot[i].react(Unit.CHEER, ticks);
    }
  }

  public final void reactNegative(int ticks) {
    for (int i = 0; i < slot.length; i++) {
      slot[i].react(Unit.DEJECTED, ticks);
    }
  }

  final Unit nearest(int x, int y) {
    Unit best = null;
    int bestDistance = Integer.MAX_VALUE;
    for (int i = 0; i < slot.length; i++) {
      int distance = Game.distance(slot[i].posX - x, slot[i].posY - y);
      // The comparison is strict, so on a tie the lower slot wins.
      if (distance < bestDistance) {
        best = slot[i];
        bestDistance = distance;
      }
    }
    return best;
  }

  /** The direction code toward the goal the team attacks. */
  final int forward() {
    // Direction code 2 is +x and 6 is -x.
    return leftSide ? 2 : 6;
  }

  final void mark(Unit unit) {
    for (int i = 0; i < slot.length; i++) {
      slot[i].marked = slot[i] == unit;
    }
  }

  final Unit marked() {
    for (int i = 0; i < slot.length; i++) {
      if (slot[i].marked) {
        return slot[i];
      }
    }
    return null;
  }

  /**
   * One tick of the match: the celebration and kick-off, then each team's play, then the carrier
   * keeps the ball. kick is the kick key the player released this tick, or 0.
   */
  static final void update(int kick) {
    phaseTimer++;
    if (phase == 9) {
      // phaseTimer is counted up before this test, so kick-off comes on the 61st tick of the
      // celebration.
      if (phaseTimer > 60) {
        kickOff(kickOffTeam);
      } else {
        home.halt();
        away.halt();
      }
      return;
    }
    home.play(kick);
    away.play(kick);
    // This is checked after both teams play, so a unit that kicked this tick no longer carries and
    // its ball is left in flight.
    if (Unit.carrier != null) {
      Unit.carrier.keepBall();
    }
  }

  private void halt() {
    for (int i = 0; i < slot.length; i++) {
      slot[i].halt();
    }
  }

  private void play(int kick) {
    Actor ball = Actor.ball;
    Unit carrier = Unit.carrier;
    if (controller == 0) {
      // Control moves to the unit nearest a loose ball; the others hold their places.
      if (carrier == null) {
        mark(nearest(ball.posX, ball.posY));
      }
      Unit unit = marked();
      // Every unit is halted first, then only the marked one moves by input.
      halt();
      if (unit == null) {
        return;
      }
      int heading = Game.inputDirection();
      if (unit == carrier && phase == 8) {
        // The set piece taker turns on the spot to aim.
        if (heading != 0) {
          unit.facing = heading - 1;
        }
      } else if (heading != 0) {
        unit.run(heading - 1);
      }
      if (unit == carrier && kick != 0) {
        if (kick == Game.FIRE) {
          unit.pass(unit.mate(true));
        } else if (kick == Game.GAME_A) {
          unit.shoot();
        } else {
          unit.lob();
        }
      }
      return;
    }
    // The other team plays only as far as the match needs: its receiver or nearest unit goes to a
    // loose ball, and its carrier, after a short hold, shoots in range of goal or passes ahead;
    // with nobody ahead it carries the ball on toward the goal (a set piece is passed all the same).
    halt();
    // While the player's team has the ball, this team stands still.
    if (carrier == null) {
      Unit chaser = Unit.receiver != null && Unit.receiver.team == this ? Unit.receiver : nearest(ball.posX, ball.posY);
      chaser.runTo(ball.posX, ball.posY);
    } else if (carrier.team == this && carrier.holdTime > 15) {
      int goalX = leftSide ? 135168 : -135168;
      carrier.facing = forward();
      Unit mate = carrier.mate(phase == 8);
      // Shooting is tried before passing, so within 61440 of the goal centre the carrier shoots
      // even with a mate ahead.
      if (Game.distance(goalX - carrier.posX, carrier.posY) < 61440) {
        carrier.shoot();
      } else if (mate != null) {
        carrier.pass(mate);
      } else {
        carrier.runTo(goalX, 0);
      }
    }
  }
}
