/*
 * Holds the state of every drawable game object and the ball's flight model. initSprites builds
 * the fixed sprite table and both teams' slots. Each frame, updatePhysics moves actors, with the
 * ball replaying pathX/pathY/pathZ, and updateTrail keeps the ball on that path and resolves
 * goal-frame and board hits. placeShadow projects world positions to screen coordinates and
 * shading values, and draw reads them to render with palette fills and markers. Ball flight lives
 * in static shared fields (state, dirX/dirY, frictions, grounded, collidedFlag, path arrays):
 * startMotion, setKick or deflectOff set velocities, and simulatePath then refills the 100-step
 * path and restores the ball's own position and velocity.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {
  //
  // Base class for drawable entities in the game.
  //
  // Responsibilities covered here include:
  // - sprite/frame state
  // - world position, screen projection and shadow placement
  // - ball trajectory precomputation and persistence
  // - frame animation advancement
  //

  public static int[] boxSmall, boxMedium, boxWide, boxTall, boxStripA, boxStripB, boxStripC, boxStripD, boxLarge;
  /**
   * Five kind-4 sprites made with frames 0 to 4 by initSprites. secondSprite is the only actor
   * that keeps animating in advanceFrame while Game.mode is 2 and Game.stage is 3.
   */
  public static Actor pilotSprite, playerSprite, secondSprite, thirdSprite, fifthSprite;
  /**
   * Number of entries initSprites filled; ids run from 0 to spriteCount-1 with no gaps, and the
   * order shown gives exactly 48.
   */
  public static int spriteCount;
  /**
   * Indexed by spriteId. createSprite stores each actor at its id, so the 48-slot size caps the
   * number of ids initSprites may hand out.
   */
  public static Actor[] spriteTable;
  public static int tableLimit;
  /**
   * Allocated by initSprites with the same length as spriteTable.
   */
  public static Actor[] spriteTableAlt;
  /**
   * The single kind-2 actor; every static flight method reads and writes the ball through this
   * reference.
   */
  public static Actor ball;
  /**
   * shadowSprite is drawn by draw under the ball, with frame 21 or 22 picked from the ball's
   * height.
   */
  public static Actor markerSprite, hudIconB, shadowSprite, hudIconD, radarSprite;
  /**
   * cameraMain is the 21st unit of initSprites' loop, made with frame 90. All five start at
   * 38400000 on both axes, and draw gives the four side ones fixed palette fills.
   */
  public static Unit cameraMain, cameraLeft, cameraRight, cameraBack, cameraFront;
  public static Actor mapSprite, minimapSprite, goalSprite, exitSprite, alarmSprite, doorSprite, lampSprite, gateSprite;
  /**
   * Unit made with frame 315 and placed at 40960000 on both axes by initSprites.
   */
  public static Unit cameraPoint;
  /**
   * Kind-10 actor created last but four by initSprites and placed at 40960000 on both axes.
   */
  public static Actor bossSprite = null;

  public int spriteId, kind;
  public SpriteSheet sprite;
  /**
   * frameIndex picks an animation through sprite.frameStarts and frameSizes, frameNumber is the
   * step inside it, frameTick counts calls spent on that step, and frameCode caches the step's
   * 10-bit part code (see setFrame).
   */
  public int frameIndex, frameNumber, frameCode, frameTick;
  /**
   * loops decides whether advanceFrame wraps to step 0 or holds the last step. flipX, or mirrored
   * on the heading path of draw, gives mirror value 1, and flipY adds 2.
   */
  public boolean loops = true, flipX, flipY, mirrored;
  /**
   * Projected screen point, written by placeShadow for frameType 0 actors or set directly by
   * chaseTarget.
   */
  public int screenX, screenY;
  /**
   * shadowSize is byte 3 of the current part record. shadowY is the screen distance between the
   * actor and a point raised by a scaled shadowSize. draw passes both to SpriteSheet.scaleNum and
   * scaleDen.
   */
  public int shadowY, shadowSize;
  /**
   * visibleFlag is set by placeShadow when shading values are ready and cleared by draw after use.
   * onScreen is placeShadow's box test, forced true by chaseTarget.
   */
  public boolean visibleFlag, onScreen;
  /**
   * Top edge and centre X of the frame last drawn, copied from SpriteSheet at the end of draw;
   * chaseTarget places pointers from a target's values.
   */
  public int lastDrawTop, lastDrawCentreX;
  /**
   * Screen point below the ball at height 0, filled by placeShadow for kind 2 and used by draw to
   * place shadowSprite.
   */
  public static int shadowAnchorX, shadowAnchorY;
  public int tempX, tempY, tempZ;
  public boolean hidden = false;
  /**
   * World position in fixed point: updatePhysics compares it with Game.fieldHalfWidth and
   * fieldHalfHeight shifted left by 8, so 256 position units make one of those field units.
   */
  public int posX, posY, posZ;
  /**
   * Position at the start of updatePhysics. It is used to undo a move and to spread trail segments
   * between the old and new points.
   */
  public int prevX, prevY, prevZ;
  public int velX, velY, velZ;
  /**
   * Counts grounded ticks in ball state 0; updateTrail checks the predicted landing point when the
   * count reaches 5 and then resets it.
   */
  public static int idleTicks;
  /**
   * Outside the special stages of mode 2, any of these three hides the ball in draw. suppressDraw
   * also stops kind-1 units from getting the 0x80 fill bit.
   */
  public static boolean suppressDraw;
  public static boolean suppressHud;
  public static boolean suppressInput;
  /**
   * Set by updateTrail; false only when all three ball velocity components are zero.
   */
  public static boolean moving;
  /**
   * Game.tick at which a launchTo move ends; until then launchFrom keeps re-aiming instead of
   * copying the unit's velocity.
   */
  public static long endTime;

  /**
   * Rescales each box array in place as x,y pairs. Even indices go through Game.scale with
   * screenWidth and 176, odd ones with screenHeight and 220, and the extra hbi++ in the body makes
   * each pair one iteration. Arrays need an even length or hbi+1 runs past the end, and a second
   * call scales the values again.
   */
  public static final void decodeBoxes() {
    for (int hbi = 0; hbi < boxSmall.length; hbi++) { boxSmall[hbi] = Game.scale(boxSmall[hbi], Game.screenWidth, 176); boxSmall[hbi+1] = Game.scale(boxSmall[hbi+1], Game.screenHeight, 220); hbi++; }
    for (int hbi = 0; hbi < boxMedium.length; hbi++) { boxMedium[hbi] = Game.scale(boxMedium[hbi], Game.screenWidth, 176); boxMedium[hbi+1] = Game.scale(boxMedium[hbi+1], Game.screenHeight, 220); hbi++; }
    for (int hbi = 0; hbi < boxWide.length; hbi++) { boxWide[hbi] = Game.scale(boxWide[hbi], Game.screenWidth, 176); boxWide[hbi+1] = Game.scale(boxWide[hbi+1], Game.screenHeight, 220); hbi++; }
    for (int hbi = 0; hbi < boxTall.length; hbi++) { boxTall[hbi] = Game.scale(boxTall[hbi], Game.screenWidth, 176); boxTall[hbi+1] = Game.scale(boxTall[hbi+1], Game.screenHeight, 220); hbi++; }
    for (int hbi = 0; hbi < boxStripA.length; hbi++) { boxStripA[hbi] = Game.scale(boxStripA[hbi], Game.screenWidth, 176); boxStripA[hbi+1] = Game.scale(boxStripA[hbi+1], Game.screenHeight, 220); hbi++; }
    for (int hbi = 0; hbi < boxStripB.length; hbi++) { boxStripB[hbi] = Game.scale(boxStripB[hbi], Game.screenWidth, 176); boxStripB[hbi+1] = Game.scale(boxStripB[hbi+1], Game.screenHeight, 220); hbi++; }
    for (int hbi = 0; hbi < boxStripC.length; hbi++) { boxStripC[hbi] = Game.scale(boxStripC[hbi], Game.screenWidth, 176); boxStripC[hbi+1] = Game.scale(boxStripC[hbi+1], Game.screenHeight, 220); hbi++; }
    for (int hbi = 0; hbi < boxStripD.length; hbi++) { boxStripD[hbi] = Game.scale(boxStripD[hbi], Game.screenWidth, 176); boxStripD[hbi+1] = Game.scale(boxStripD[hbi+1], Game.screenHeight, 220); hbi++; }
    for (int hbi = 0; hbi < boxLarge.length; hbi++) { boxLarge[hbi] = Game.scale(boxLarge[hbi], Game.screenWidth, 176); boxLarge[hbi+1] = Game.scale(boxLarge[hbi+1], Game.screenHeight, 220); hbi++; }
  }

  static {
    // Each box is {x1, y1, x2, y2} offsets around the actor's screen point, copied into
    // boxX1..boxY2 and tested in placeShadow. boxSmall and boxMedium hold equal values but are
    // separate arrays, so decodeBoxes scales each one once.
    boxSmall = new int[]{-10, -28, 10, 4};
    boxMedium = new int[]{-10, -28, 10, 4};
    boxWide = new int[]{5, -5, 5, -5};
    boxTall = new int[]{-130, -76, 3, 14};
    boxStripA = new int[]{5, -5, 5, -5};
    boxStripB = new int[]{5, -5, 5, -5};
    boxStripC = new int[]{5, -5, 5, -5};
    boxStripD = new int[]{5, -5, 5, -5};
    boxLarge = new int[]{-150, -28, 150, 4};
  }

  /**
   * Builds a Unit when isUnit is true, otherwise a plain Actor. It copies the ids, frame, frame
   * type and the four box values, then registers the actor at spriteTable[spriteId]. The box
   * values are copied, so box scaling only reaches actors created after decodeBoxes, and a reused
   * id replaces the earlier table entry.
   */
  public static final Actor createSprite(boolean isUnit, int spriteId, int kind, int frameIndex, int frameType, int[] box) {
    Actor actor;
    if (isUnit) {
      actor = new Unit();
    } else {
      actor = new Actor();
    }
    actor.spriteId = spriteId;
    actor.kind = kind;
    actor.frameIndex = frameIndex;
    actor.frameType = frameType;
    actor.boxX1 = box[0];
    actor.boxY1 = box[1];
    actor.boxX2 = box[2];
    actor.boxY2 = box[3];
    spriteTable[spriteId] = actor;
    return actor;
  }

  /**
   * Resets both teams and fills spriteTable in a fixed order, so ids are stable. Id 0 is the ball,
   * ids 1 and 2 the slot-0 units, ids 3 to 12 home slots 1-10, ids 13 to 22 away slots 1-10 and id
   * 23 cameraMain. The rest follow up to 48 entries, which exactly fills the 48-length tables.
   */
  public static final void initSprites() {
    Match.teams = new Match[2];
    Match.home = new Match();
    Match.away = new Match();
    Match.teams[0] = Match.home;
    Match.teams[1] = Match.away;

    spriteTable = new Actor[48];
    spriteTableAlt = new Actor[48];
    int id = 0;
    ball = createSprite(false, id++, 2, 2, 0, boxWide);

    // Slot 0 of each team gets a kind-1 unit with boxMedium.
    for (int i = 0; i < 2; i++) {
      Actor actor = createSprite(true, id++, 1, 0, 0, boxMedium);
      Match.teams[i].slot[0] = (Unit) actor;
    }

    // The first 20 units fill home slots 1-10 and away slots 1-10, where i-9 maps i = 10 to slot
    // 1. The 21st unit becomes cameraMain.
    for (int i = 0; i < 21; i++) {
      Actor actor;
      if (i < 20) {
        actor = createSprite(true, id++, 0, 0, 0, boxSmall);
      } else {
        actor = createSprite(true, id++, 0, 90, 0, boxSmall);
      }

      if (i < 10) {
        Match.home.slot[i + 1] = (Unit) actor;
      } else if (i < 20) {
        Match.away.slot[i - 9] = (Unit) actor;
      } else {
        cameraMain = (Unit) actor;
      }
    }
    cameraMain.posY = 38400000;
    cameraMain.posX = 38400000;

    // Four kind-3 sprites sharing boxStripA, differing only in frame and frame type.
    markerSprite = createSprite(false, id++, 3, 11, 3, boxStripA);
    markerSprite.loops = true;
    hudIconB = createSprite(false, id++, 3, 13, 3, boxStripA);
    hudIconB.loops = true;
    shadowSprite = createSprite(false, id++, 3, 22, 3, boxStripA);
    shadowSprite.loops = true;
    hudIconD = createSprite(false, id++, 3, 38, 1, boxStripA);
    hudIconD.loops = true;

    for (int i = 0; i < 5; i++) {
      Actor actor = createSprite(false, id++, 4, i, 3, boxStripA);
      if (i == 0) {
        pilotSprite = actor;
      } else if (i == 1) {
        secondSprite = actor;
      } else if (i == 2) {
        thirdSprite = actor;
      } else if (i == 3) {
        playerSprite = actor;
        actor.loops = true;
      } else if (i == 4) {
        fifthSprite = actor;
      }
    }

    radarSprite = createSprite(false, id++, 5, 0, 3, boxStripB);
    mapSprite = createSprite(false, id++, 7, 0, 3, boxStripC);
    minimapSprite = createSprite(false, id++, 6, 0, 3, boxStripD);
    exitSprite = createSprite(false, id++, 11, 3, 0, boxSmall);
    goalSprite = createSprite(false, id++, 12, 9, 0, boxLarge);
    // The kind-12 goal sprite gets a fixed world position; its siblings below start at the default
    // position.
    goalSprite.posX = -6144;
    goalSprite.posY = -89856;

    alarmSprite = createSprite(false, id++, 12, 7, 0, boxLarge);
    doorSprite = createSprite(false, id++, 12, 0, 0, boxLarge);
    lampSprite = createSprite(false, id++, 12, 7, 0, boxLarge);
    gateSprite = createSprite(false, id++, 12, 0, 0, boxLarge);
    // The casts to Unit hold only because isUnit is true for these calls.
    cameraPoint = (Unit) createSprite(true, id++, 0, 315, 0, boxSmall);
    cameraPoint.posX = 40960000;
    cameraPoint.posY = 40960000;

    bossSprite = createSprite(false, id++, 10, 0, 0, boxSmall);
    bossSprite.posX = 40960000;
    bossSprite.posY = 40960000;

    cameraLeft = (Unit) createSprite(true, id++, 0, 261, 0, boxSmall);
    cameraRight = (Unit) createSprite(true, id++, 0, 168, 0, boxSmall);
    cameraBack = (Unit) createSprite(true, id++, 0, 261, 0, boxSmall);
    cameraFront = (Unit) createSprite(true, id++, 0, 168, 0, boxSmall);

    cameraFront.posY = 38400000;
    cameraBack.posY = 38400000;
    cameraRight.posY = 38400000;
    cameraLeft.posY = 38400000;

    cameraFront.posX = 38400000;
    cameraBack.posX = 38400000;
    cameraRight.posX = 38400000;
    cameraLeft.posX = 38400000;
    // 48 after the sequence above; Match.clear runs only after every slot is filled.
    spriteCount = id;
    Match.home.clear(0);
    Match.away.clear(1);
  }

  /**
   * Switches to animation frame only when it differs or force is set, restarting at step 0 and
   * clearing animDone. Each step is a 5-byte record at (frameStarts[frame] + step) * 5. The part
   * code is byte 0 plus the top two bits of byte 4 moved to bits 8-9: byte 0 = 0x12 and byte 4 =
   * 0x80 give 0x12 | 0x200 = 0x212.
   */
  public final void setFrame(int frame, boolean force) {
    if (force || frameIndex != frame) {
      frameIndex = frame;
      frameNumber = 0;

      int dataOffset = sprite.frameStarts[frameIndex] * 5;
      frameCode = sprite.frameParts[dataOffset] & 0xFF;
      frameCode |= (sprite.frameParts[dataOffset+4] & 0xC0) << 2;
      frameTick = 0;
      animDone = false;
    }
  }

  /**
   * Counts calls on the current step and moves on once frameTick reaches byte 1 of the step's
   * record. A duration of 3 shows the step for 3 calls, and 0 or 1 advances on every call. Past
   * the last step (frameSizes[frameIndex]) it sets animDone and either wraps to 0 when loops is
   * set or stays on the last step.
   */
  public final void advanceFrame() {
    // In mode 2 stage 3, every actor but secondSprite freezes on its current step.
    if (Game.mode == 2 && Game.stage == 3 && this != secondSprite) {
      return;
    }

    frameTick++;
    int dataOffset = (sprite.frameStarts[frameIndex] + frameNumber) * 5;
    if (frameTick < (sprite.frameParts[dataOffset+1] & 0xFF)) {
      return;
    }

    frameNumber++;
    if (frameNumber >= sprite.frameSizes[frameIndex]) {
      animDone = true;
      if (loops) {
        frameNumber = 0;
      } else {
        frameNumber--;
      }
    }

    // frameCode must follow the step because placeShadow reads shading size from it.
    dataOffset = (sprite.frameStarts[frameIndex] + frameNumber) * 5;
    frameCode = sprite.frameParts[dataOffset] & 0xFF;
    frameCode |= (sprite.frameParts[dataOffset+4] & 0xC0) << 2;
    frameTick = 0;
  }

  /**
   * Only frameType 0 actors are projected here; others keep the screenX/screenY already set, as
   * chaseTarget does. For the ball it also projects the point under it at height 0 into
   * shadowAnchorX/Y. The box offsets then decide onScreen against 0..screenWidth and the band from
   * viewTop to viewTop + viewHeight.
   */
  public final void placeShadow(int x, int y) {
    if (Game.skipProjection) {
      return;
    }

    if (frameType == 0) {
      Game.transform(posX, posY, posZ);
      tempX = Game.viewX;
      tempY = Game.viewY;
      tempZ = Game.viewZ;
      Game.project(tempX, tempY, tempZ, Game.viewMatrix);
      screenX = Game.projX;
      screenY = Game.projY;

      if (kind == 2) {
        Game.transform(posX, posY, 0);
        Game.project(Game.viewX, Game.viewY, Game.viewZ, Game.viewMatrix);
        shadowAnchorX = Game.projX;
        shadowAnchorY = Game.projY;
      }
    }

    onScreen = screenX + boxX2 >= 0 && screenX + boxX1 <= Game.screenWidth && screenY + boxY2 >= Game.viewTop && screenY + boxY1 <= Game.viewTop + Game.viewHeight;
    // With height shading on, kinds 0, 1, 10, 11 and 12 take shadowSize from byte 3 of the part's
    // 4-byte record. shadowY becomes screenY minus the projected Y of a point raised by a scaled
    // size.
    if (Game.heightShading && onScreen) {
      if (kind == 0 || kind == 1 || kind == 12 || kind == 11 || kind == 10) {
        visibleFlag = true;
        shadowSize = sprite.partData[(frameCode * 4) + 3] & 0xFF;

        // Kind 0 in frames 296 or 297, and kind 1 in those or 44, raise by shadowSize*4*10/8/11,
        // so 22 gives 10. The rest use 6/8 of the size, with an extra 10/11 first on screen
        // profile 3: 22 gives 15, or 16 on other profiles.
        if (kind != 12 && kind != 11 && kind != 10 && (kind != 0 || frameIndex == 297 || frameIndex == 296) && (kind != 1 || frameIndex == 297 || frameIndex == 296 || frameIndex == 44)) {
          Game.project(Game.viewX, Game.viewY, Game.viewZ + (shadowSize * 4)*10/8/11, Game.viewMatrix);
        } else if (Game.screenProfile == 3) {
          Game.project(Game.viewX, Game.viewY, Game.viewZ + shadowSize * 10 / 11 * 6 / 8, Game.viewMatrix);
        } else {
          Game.project(Game.viewX, Game.viewY, Game.viewZ + shadowSize * 6 / 8, Game.viewMatrix);
        }
        shadowY = screenY - Game.projY;
      }
    }
  }

  /**
   * Returns 1 for dirs 3, 4 and 5 when posX is negative and for dirs 0, 1 and 7 otherwise, else 0.
   * draw uses it as the mirror value for kind-12 frames 1-5.
   */
  public final int facingOf(int dir) {
    int value = 0;
    if (posX < 0) {
      if (dir == 3 || dir == 4 || dir == 5) {
        value = 1;
      }
    } else if (dir == 0 || dir == 1 || dir == 7) {
      value = 1;
    }
    return value;
  }

  /**
   * Maps dir to 0-4. For negative posX, dir 2 gives 0 and the value grows one per step away from
   * 2, reaching 4 at dir 6. For non-negative posX it mirrors that, with dir 6 giving 0 and dir 2
   * giving 4. Values outside 0-7 give 2. draw adds 1 to pick kind-12 frames 1-5.
   */
  public final int turnIndex(int dir) {
    int offset = 2;
    if (posX < 0) {
      switch (dir) {
        case 0: offset = 2; break;
        case 1: offset = 1; break;
        case 2: offset = 0; break;
        case 3: offset = 1; break;
        case 4: offset = 2; break;
        case 5: offset = 3; break;
        case 6: offset = 4; break;
        case 7: offset = 3; break;
        default: break;
      }
    } else {
      switch (dir) {
        case 0: offset = 2; break;
        case 1: offset = 3; break;
        case 2: offset = 4; break;
        case 3: offset = 3; break;
        case 4: offset = 2; break;
        case 5: offset = 1; break;
        case 6: offset = 0; break;
        case 7: offset = 1; break;
        default: break;
      }
    }
    return offset;
  }

  /**
   * Renders the actor at screenX/screenY. The ball first draws its shadow and trail, and units
   * pick a palette fill and draw a marker. A frame is then chosen from the input heading for
   * units, or from frameIndex with kind-specific remapping, and passed to drawPaletteFrame. The
   * shading values are pushed into the global SpriteSheet.scaleNum/scaleDen and left there.
   */
  public final void draw(Graphics graphics) {
    if (kind == 2) {
      // In mode 2 stages 50, 52 and 53 only Game.ballHiddenInStage hides the ball; elsewhere any
      // listed flag or match condition does.
      if (Game.mode == 2 && (Game.stage == 50 || Game.stage == 52 || Game.stage == 53)) {
        if (Game.ballHiddenInStage) {
          return;
        }
      } else if (Game.ballHidden || suppressDraw || suppressHud || suppressInput || Unit.isBallHidden() || (Match.phase == 9 && Match.phaseTimer > 40) || (Match.phase == 8 && (Match.setPiece == 0 || Match.setPiece == 3) && Match.setPieceStep == 0 && Game.matchType == 99)) {
        return;
      }

      // The frame is set on every call, but the shadow is drawn only while the ball is above
      // height 0.
      shadowSprite.setFrame(ball.posZ < 3840 ? 21 : 22, false);
      shadowSprite.screenX = shadowAnchorX;
      shadowSprite.screenY = shadowAnchorY;
      if (ball.posZ > 0) {
        shadowSprite.draw(graphics);
      }
    }

    int drawX = screenX;
    int drawY = screenY;
    // fillColor goes to drawPaletteFrame; the ball gets 1 on pitch type 1 and 0 otherwise.
    int fillColor = (kind == 2 && Game.pitchType == 1) ? 1 : 0;

    if (kind == 0) {
      Unit unit = (Unit)this;
      if (unit == cameraLeft || unit == cameraRight) {
        fillColor = Game.palette[21];
      } else if (unit == cameraFront || unit == cameraBack) {
        fillColor = Game.palette[213];
      } else if (unit == cameraMain && Match.setPiece == 12) {
        // Reads a kit flag at selectedTeam*6 + 5 - kitSlot. Zero gives fill 2 + team, otherwise
        // entry 21 of the team's 192-entry palette block.
        if (Game.kitTable[(Game.selectedTeam * 6) + 5 - Game.kitSlot[Game.selectedTeam]] == 0) {
          fillColor = 2 + Game.selectedTeam;
        } else {
          fillColor = Game.palette[(Game.selectedTeam * 192) + 12 + 9];
        }
      } else {
        // Units with a non-zero dead value are not drawn at all, marker included.
        if (unit.dead != 0) {
          return;
        }
        if (Game.colorMode == 2) {
          fillColor = unit.team != null ? unit.team.index : 0;
        } else if (this == cameraMain) {
          fillColor = Game.palette[9];
        } else {
          // Each team owns 192 palette entries and each slot 12, of which entry 9 is used; team 1
          // slot 3 reads palette[192 + 36 + 9] = palette[237].
          fillColor = Game.palette[(unit.team.index * 192) + (unit.slot * 12) + 9];
        }
      }
    } else if (kind == 1) {
      Unit unit = (Unit)this;
      if (unit.dead != 0) {
        return;
      }
      // Kind-1 fill is 2 plus the team index, with bit 0x80 added unless suppressDraw, the unit's
      // hidden flag or Unit.isBallHidden applies.
      fillColor = 2 + unit.team.index;
      if (!suppressDraw && !Unit.isBallHidden() && !hidden) {
        fillColor |= 0x80;
      }
    }

    if (kind == 0 || kind == 1) {
      Unit unit = (Unit)this;
      // The marker is drawn before the body, so the body covers it where they overlap.
      unit.drawMarker(graphics, drawX, drawY);
    }

    // On pitch type 2 the ball draws up to four trail stamps from trailBuf as (x, y, age) triples.
    // A stamp is drawn while its age is below 3 and the draw call increments the age, so a stamp
    // recorded with age 0 shows on three frames.
    if (Game.pitchType == 2) {
      SpriteSheet trailSheet = SpriteSheet.sprites[9];
      if (kind == 2) {
        for (int i = 0; i < 4; i++) {
          if (trailBuf[2 + (i * 3)] < 3) {
            // scaleNum/scaleDen are global, so they are saved and restored around each stamp to
            // leave the values from before untouched.
            int oldScaleDen = SpriteSheet.scaleDen;
            int oldScaleNum = SpriteSheet.scaleNum;

            Game.transform(trailBuf[i * 3], trailBuf[1 + i * 3], 0);
            Game.project(Game.viewX, Game.viewY, Game.viewZ, Game.viewMatrix);

            int savedX = Game.projX;
            int savedY = Game.projY;

            // Part code of the stamp's step in animation 5 of sheet 9, decoded as in setFrame;
            // byte 3 of its part record becomes the shading denominator.
            int trailFrame = trailSheet.frameParts[((trailSheet.frameStarts[5] + trailBuf[2 + i * 3]) * 5)] & 0xFF;
                trailFrame |= (trailSheet.frameParts[(trailSheet.frameStarts[5] + trailBuf[2 + (i * 3)]) * 5 + 4] & 0xC0) << 2;
            SpriteSheet.scaleDen = trailSheet.partData[(trailFrame * 4) + 3] & 0xFF;

            if (Game.screenProfile == 3) {
              Game.project(Game.viewX, Game.viewY, Game.viewZ + SpriteSheet.scaleDen * 10 / 11 * 6 / 8, Game.viewMatrix);
            } else {
              Game.project(Game.viewX, Game.viewY, Game.viewZ + SpriteSheet.scaleDen * 6 / 8, Game.viewMatrix);
            }

            SpriteSheet.scaleNum = savedY - Game.projY;
            trailSheet.draw(graphics, 5, trailBuf[i * 3 + 2]++, savedX, savedY, 0, 0, 0);

            SpriteSheet.scaleDen = oldScaleDen;
            SpriteSheet.scaleNum = oldScaleNum;
          }
        }
      }
    }

    if (Game.heightShading && visibleFlag) {
      SpriteSheet.scaleNum = shadowY;
      SpriteSheet.scaleDen = shadowSize;
    }

    // The input heading drives unit frames. It is zeroed in mode 2 outside stages 50, 52 and 53
    // while input is disabled, and in match phases 2 and 101.
    int heading = Game.inputDirection();
    if (Game.mode == 2 && Game.stage != 50 && Game.stage != 52 && Game.stage != 53 && !Game.inputEnabled) {
      heading = 0;
    }
    if (Match.phase == 2 || Match.phase == 101) {
      heading = 0;
    }

    if (heading != 0 && (kind == 0 || kind == 1)) {
      Unit unit = (Unit)this;
      int outFrame = unit.directionalFrame(frameIndex, flipX, heading, sprite.type == 1);
      int outMirror = mirrored ? 1 : 0;
      if (flipY) {
        outMirror |= 2;
      }

      // On flip mode 2, frame 269 is never mirrored and frame 270 always is, whatever mirrored or
      // flipY say.
      if (Game.flipMode == 2 && outFrame == 269) {
        outMirror = 0;
      } else if (Game.flipMode == 2 && outFrame == 270) {
        outMirror = 1;
      }

      sprite.drawPaletteFrame(graphics, outFrame, frameNumber, drawX, drawY, outMirror, fillColor);
    } else {
      int outMirror = flipX ? 1 : 0;
      if (flipY) {
        outMirror |= 2;
      }

      // On flip mode 2, kind-12 frames 11-20 except 16 and kind-11 frames 2-6 are always mirrored.
      if ((kind == 12 && (frameIndex >= 11 && frameIndex <= 20 && frameIndex != 16)) || (kind == 11 && ((frameIndex >= 2 && frameIndex <= 6 && frameIndex != 4) || frameIndex == 4))) {
        if (Game.flipMode == 2) {
          outMirror = 1;
        }
      }

      // The ball ignores placeShadow's shading. shadowSize is fixed at 5 and shadowY is 8 on
      // profile 3, measured and clamped to 3-10 on profile 6, 4 on flip mode 2 and 5 otherwise.
      // Profile 4 then forces 4.
      if (kind == 2) {
        shadowSize = 5;
        if (Game.screenProfile == 3) {
          shadowY = 8;
        } else if (Game.screenProfile == 6) {
          Game.transform(posX, posY, 0);
          Game.project(Game.viewX, Game.viewY, Game.viewZ + 5, Game.viewMatrix);
          shadowY = screenY - Game.projY;
          if (shadowY > 10) shadowY = 10;
          if (shadowY < 3) shadowY = 3;
        } else if (Game.flipMode == 2) {
          shadowY = 4;
        } else {
          shadowY = 5;
        }

        if (Game.screenProfile == 4) shadowY = 4;

        // The ball frame is picked from its height above the shadow.
        if (frameIndex >= 0 && frameIndex <= 7) {
          // With shadowSize 5 the frame is shadowY - 3, shifted by -1 on 128-wide screens and +2
          // above 220; shadowY 5 gives 2, 1 or 4. The result is written back to frameIndex, and
          // for shadowY 3-10 the clamps keep it in 0-7, so this branch keeps running.
          if (Game.screenWidth == 128) {
            frameIndex = 2 + shadowY - shadowSize - 1;
            if (frameIndex < 0) frameIndex = 0;
          } else if (Game.screenWidth > 220) {
            frameIndex = 2 + shadowY - shadowSize + 2;
            if (frameIndex > 7) frameIndex = 7;
          } else {
            frameIndex = 2 + shadowY - shadowSize;
          }
        }
      }
      
      // Kind-12 frames 1-5 are replaced by 1 + turnIndex(heading) with facingOf's mirror, so they
      // follow the input heading.
      if (kind == 12 && frameIndex >= 1 && frameIndex <= 5) {
        int outFrame = 1 + turnIndex(heading);
        outMirror = facingOf(heading);
        sprite.drawPaletteFrame(graphics, outFrame, frameNumber, drawX, drawY, outMirror, fillColor);
      } else if ((kind == 0 || kind == 1) && frameIndex >= 159 && frameIndex <= 163) {
        if (((Unit)this).frameVariant >= 8) {
          sprite.drawPaletteFrame(graphics, frameIndex, frameNumber, drawX, drawY, outMirror, fillColor);
        } else {
          int outFrame = frameIndex + 81 - 159;
          sprite.drawPaletteFrame(graphics, outFrame, frameNumber, drawX, drawY, outMirror, fillColor);
        }
      } else {
        sprite.drawPaletteFrame(graphics, frameIndex, frameNumber, drawX, drawY, outMirror, fillColor);
      }
    }

    lastDrawTop = SpriteSheet.lastTop;
    lastDrawCentreX = SpriteSheet.lastCentreX;
    // Cleared so a later draw without a fresh placeShadow does not reuse old shading values.
    if (Game.heightShading && visibleFlag) {
      visibleFlag = false;
    }
  }

  /**
   * Places this actor as a pointer to target and draws it, only for targets whose team controller
   * is 0. Off screen it is pinned to the nearest view edge, with the frame chosen from the marked,
   * carrier and receiver states and Match.alertLevel. Edge placements use odd frames 11-19 for
   * top/bottom and even frames 10-18 for sides. onScreen is forced before draw, so draw uses the
   * position set here.
   */
  public final void chaseTarget(Graphics graphics, int originX, int originY, Unit target) {
    if (target != null && target.team.controller == 0) {
      // When the target is on screen, the marker sits centred just above its last drawn top. If
      // that would be above the view, the marker flips below the target.
      if (target.onScreen && target.screenX >= originX && target.screenX <= originX + Game.screenWidth) {
        screenX = target.lastDrawCentreX;
        screenY = target.lastDrawTop - 2;
        flipX = false;
        flipY = false;

        if (screenY < originY) {
          screenY = target.screenY + 8;
          flipY = true;
        }

        if (target.marked) {
          if (target == Unit.carrier || target == Unit.partner) {
            // While a highlight is active the carrier or partner pointer runs frame 37; setFrame
            // without force keeps its step going once switched.
            if (Game.highlightActive) {
              advanceFrame();
              setFrame(37, false);
            } else {
              setFrame(11, true);
            }
          } else {
            setFrame(13, true);
          }
        } else {
          if (Unit.receiver != null && Unit.receiver != Unit.carrier && Unit.receiver != Unit.partner) {
            setFrame(15, true);
          } else {
            switch (Match.alertLevel) {
              case 1:
                // Alert level 1 animates frame 17: the first call switches to it with loops on,
                // and later calls advance it.
                if (frameIndex == 17) {
                  advanceFrame();
                } else {
                  loops = true;
                  setFrame(17, false);
                }
                break;
              case 2:
                setFrame(15, true);
                break;
              case 3:
                setFrame(19, true);
                break;
              default:
                setFrame(13, true);
                break;
            }
          }
        }
      } else if (Math.abs(target.screenY - originY - Game.viewTop - Game.viewHeight / 2) >= Math.abs(target.screenX - originX - Game.screenWidth / 2)) {
        // Kept 4 px inside the horizontal edges.
        screenX = Game.clamp(target.screenX, originX + 4, originX + Game.screenWidth - 4);
        flipX = false;

        // An offset from the centre below Game.viewTop places the pointer 7 px below the view top
        // with flipY set; otherwise it sits 7 px above the view bottom.
        if (target.screenY - originY - Game.viewTop - Game.viewHeight / 2 < Game.viewTop) {
          screenY = originY + 7 + Game.viewTop;
          flipY = true;
        } else {
          screenY = originY + Game.viewTop + Game.viewHeight - 7;
          flipY = false;
        }

        if (target.marked) {
          if (target == Unit.carrier || target == Unit.partner) {
            setFrame(11, true);
          } else {
            setFrame(13, true);
          }
        } else {
          if (Unit.receiver != null && Unit.receiver != Unit.carrier && Unit.receiver != Unit.partner) {
            setFrame(15, true);
          } else {
            switch (Match.alertLevel) {
              case 1:
                advanceFrame();
                setFrame(17, false);
                break;
              case 2:
                setFrame(15, true);
                break;
              case 3:
                setFrame(19, true);
                break;
              default:
                setFrame(13, true);
                break;
            }
          }
        }
      } else {
        // Clamped 6 px inside the vertical range, then pinned 7 px inside the left edge with flipX
        // set or inside the right edge.
        screenY = Game.clamp(target.screenY, originY + 6, originY + Game.viewTop + Game.viewHeight - 6);
        flipY = false;

        if (target.screenX - originX - Game.screenWidth / 2 < 0) {
          screenX = originX + 7;
          flipX = true;
        } else {
          screenX = originX + Game.screenWidth - 7;
          flipX = false;
        }

        if (target.marked) {
          if (target == Unit.carrier || target == Unit.partner) {
            setFrame(10, true);
          } else {
            setFrame(12, true);
          }
        } else {
          if (Unit.receiver != null && Unit.receiver != Unit.carrier && Unit.receiver != Unit.partner) {
            setFrame(14, true);
          } else {
            switch (Match.alertLevel) {
              case 1:
                if (frameIndex == 16) {
                  advanceFrame();
                } else {
                  loops = true;
                  setFrame(16, false);
                }
                break;
              case 2:
                setFrame(14, true);
                break;
              case 3:
                setFrame(18, true);
                break;
              default:
                setFrame(12, true);
                break;
            }
          }
        }
      }

      // Forced true because every branch above puts the pointer inside the view, whatever
      // placeShadow last computed.
      onScreen = true;
      draw(graphics);
    }
  }

  public final void updatePhysics() {
    //
    // Moves the actor for the current frame.
    //
    // The ball either steps through its precomputed path or, when kicked freely,
    // integrates its velocity; it also detects goals and balls leaving the pitch.
    // Other actors integrate plain velocity and are kept inside the play bounds.
    //

    prevX = posX;
    prevY = posY;
    prevZ = posZ;

    // For the ball, states 6 and 7 integrate velocity; every other state replays the point at
    // pathIndex that simulatePath filled.
    if (kind == 2) {
      if (state != 7 && state != 6) {
        posX = pathX[pathIndex];
        posY = pathY[pathIndex];
        posZ = pathZ[pathIndex];

        // Crossing a touchline or end line from inside during a path step sets resetPending. From
        // then on, X and Y stay at the previous frame's value until the free-motion branch below
        // clears it.
        if ((prevY <= Game.fieldHalfHeight << 8 && posY > Game.fieldHalfHeight << 8) || (prevY >= -Game.fieldHalfHeight << 8 && posY < -Game.fieldHalfHeight << 8) || (prevX >= -Game.fieldHalfWidth << 8 && posX < -Game.fieldHalfWidth << 8) || (prevX <= Game.fieldHalfWidth << 8 && posX > Game.fieldHalfWidth << 8)) {
          resetPending = true;
        }

        if (resetPending) {
          posX = prevX;
          posY = prevY;
        }

        if (posX >= Game.fieldHalfWidth << 8) {
          posX = Game.fieldHalfWidth << 8;
        }

        if (posX <= -(Game.fieldHalfWidth << 8)) {
          posX = -(Game.fieldHalfWidth << 8);
        }

        if (posY <= -(Game.fieldHalfHeight << 8)) {
          posY = -(Game.fieldHalfHeight << 8);
        }

        if (posY >= Game.fieldHalfHeight << 8) {
          posY = Game.fieldHalfHeight << 8;
        }

        // pathIndex stops at 94, so the pathIndex + 4 lookups in simulateSlide and updateTrail
        // reach at most entry 98.
        if (pathIndex < 94) {
          pathIndex++;
        }
      } else {
        resetPending = false;
        posX += velX;
        posY += velY;
        // In match phase 3 a freely moving ball keeps its height.
        if (Match.phase != 3) {
          posZ += velZ;
        }
      }

      if (posZ < 0) {
        posZ = 0;
      }

      // Only in phase 0, and only once the ball is past ±135680 in X, above 86016 or below -85248
      // in Y, is it checked for a goal or out of play.
      if (Match.phase == 0 && (posX > 135680 || posX < -135680 || posY > 86016 || posY < -85248)) {
        Unit lastUnit = Unit.carrier != null ? Unit.carrier : Unit.lastKicker;

        // The ball must stay in or out of the goal for two frames before it counts.
        if (isInGoalMouth()) {
          // wallHitCount runs positive for consecutive frames inside the goal mouth and negative
          // outside, dropping to 0 on a switch. In, in gives 1 then 2 and scores; out, out gives
          // -1 then -2 and triggers a restart.
          wallHitCount++;
          if (wallHitCount < 0) {
            wallHitCount = 0;
          }
        } else {
          wallHitCount--;
          if (wallHitCount > 0) {
            wallHitCount = 0;
          }
        }

        // A goal past positive X is credited to Match.leftTeam and past negative X to the other
        // team, and the other team restarts with type 1. Training (matchType 99) only sets
        // Match.trainingGoal.
        if (wallHitCount >= 2) {
          if (Game.matchType == 99) {
            Match.trainingGoal = true;
          } else {
            int teamIdx;
            if (posX > 0) {
              teamIdx = Match.leftTeam;
            } else {
              teamIdx = 1 - Match.leftTeam;
            }
            Match.restart(1, 1 - teamIdx, 0, 0);
            Match.teams[teamIdx].score++;
            Game.goalScored();
            Game.awardGoal(teamIdx);
            Match.teams[teamIdx].reactPositive(20);
            Match.teams[1 - teamIdx].reactNegative(30);
          }
        } else if (Game.matchType != 99 && wallHitCount <= -2) {
          // Judged from the last toucher's side, the carrier or else lastKicker. Past one end line
          // (left side with x below -135168, or right side above 135168) gives restart 5 at a
          // fixed spot. Past the other gives restart 4 with Y ±10240, and crossing the sides gives
          // restart 3 at the crossing X.
          if (lastUnit.team.leftSide ? posX < -135168 : posX > 135168) {
            Match.restart(5, 1 - lastUnit.team.index, lastUnit.team.leftSide ? -134656 : 134400, posY <= 0 ? -84736 : 85504);
          } else if (lastUnit.team.leftSide ? posX > 135168 : posX < -135168) {
            // Shots in states 2, 9 or 3 that go out within Y ±23296 set Game.closeMiss.
            if ((state == 2 || state == 9 || state == 3) && ball.posY > -23296 && ball.posY < 23296) {
              Game.closeMiss = true;
            }
            Match.restart(4, 1 - lastUnit.team.index, lastUnit.team.leftSide ? 121088 : -121088, ball.posY > 0 ? 10240 : -10240);
          } else if (posY > 86016 || posY < -85248) {
            Match.restart(3, 1 - lastUnit.team.index, posX, posY <= 0 ? -87040 : 87552);
          }
        }
      } else {
        // Reset whenever the ball is back inside or play is not in phase 0, so counts never carry
        // over.
        wallHitCount = 0;
      }

      // In state 0, passing the predicted landing point (lastGroundX/Y) marks the ball grounded
      // and collided and ends the step. On pitch type 2, reaching the ground while falling also
      // grounds it.
      if (state == 0 && !grounded) {
        if (Game.passedPoint(lastGroundX, lastGroundY, posX, posY, prevX, prevY)) {
          grounded = true;
          collidedFlag = true;
          return;
        }

        if (Game.pitchType == 2 && velZ <= 0 && posZ <= 0) {
          grounded = true;
          return;
        }
      }
    } else if (kind != 11 && kind != 12 && kind != 10) {
      posX += velX;
      posY += velY;
      posZ += velZ;

      if (posZ < 0) {
        posZ = 0;
      }

      // The cast needs a Unit, which initSprites creates for kinds 0 and 1.
      Unit unit = (Unit)this;
      // While keepDistance is on, a marked kind-0 unit that comes within 30720 of the ball has its
      // whole step undone.
      if (Match.keepDistance && kind == 0 && unit.marked && Game.distance(ball.posX - posX, ball.posY - posY) < 30720) {
        posX = prevX;
        posY = prevY;
        posZ = prevZ;
      }

      // A unit stepping from inside ±135168 by ±86016 to outside is moved back. If it holds the
      // ball, it releases it and a type-0 motion sends the ball to the offset Unit.offsetFor gives
      // for 5120 along the blocked direction; then the unit halts.
      if ((Match.phase == 0 || Match.setPiece == 3) && (!unit.marked || unit == Unit.carrier || unit == Unit.partner)) {
        if ((posX > 135168 || posX < -135168 || posY > 86016 || posY < -86016) && prevX <= 135168 && prevX >= -135168 && prevY <= 86016 && prevY >= -86016) {
          int boundaryDir = Unit.directionOf(posX - prevX, posY - prevY);
          posX = prevX;
          posY = prevY;

          if (unit.holdingBall) {
            unit.releaseBall();
            Unit.offsetFor(5120, boundaryDir);
            startMotion(0, ball.posX + Unit.offsetX, ball.posY + Unit.offsetY, 0, -1, -1);
          }

          unit.halt();
        }
      }
    }
  }

  /**
   * Passes Game.segmentNear the from/to pair and the stretch of ball path from the ball's position
   * to the point offset steps ahead, with 2048. Free states 6 and 7 always give false, and
   * pathIndex + offset must stay below 100.
   */
  public static final boolean canSeeNext(int from, int to, int offset) {
    if (state != 7 && state != 6) {
      return Game.segmentNear(from, to, ball.posX, ball.posY, pathX[offset + pathIndex], pathY[offset + pathIndex], 2048);
    }
    return false;
  }

  /**
   * Like canSeeNext but for one path step: offset 0 uses the ball's position to pathX[pathIndex],
   * otherwise the step from pathIndex + offset - 1 to pathIndex + offset.
   */
  public static final boolean canSeeSegment(int from, int to, int offset) {
    if (state != 7 && state != 6) {
      return offset == 0 ? Game.segmentNear(from, to, ball.posX, ball.posY, pathX[pathIndex], pathY[pathIndex], 2048) : Game.segmentNear(from, to, pathX[pathIndex + offset - 1], pathY[pathIndex + offset - 1], pathX[pathIndex + offset], pathY[pathIndex + offset], 2048);
    }
    return false;
  }

  /**
   * True when |x| is strictly between 135168 and 144128, y strictly within ±14080 and height below
   * 8960; the abs on X covers both ends.
   */
  public static final boolean isInGoalMouth() {
    return Math.abs(ball.posX) > 135168 && Math.abs(ball.posX) < 144128 && ball.posY > -14080 && ball.posY < 14080 && ball.posZ < 8960;
  }

  public static final void simulatePath(int stepSize, int bounceDir) {
    //
    // Precomputes the ball path into pathX/pathY/pathZ. A positive stepSize bends the
    // flight up to the first landing sideways; bounceDir picks the side (0 = automatic).
    //
    int savedX = ball.posX;
    // The real ball is stepped through stepVelocity and restored at the end. Left changed are the
    // path arrays, pathIndex (reset to 0), hitFlag, ball.lastGroundX/Y in the cases below and,
    // after a curve, dirX/dirY and both frictions.
    int savedY = ball.posY;
    int savedZ = ball.posZ;
    int savedVelX = ball.velX;
    int savedVelY = ball.velY;
    int savedVelZ = ball.velZ;
    int savedFricX = ball.frictionX;
    int savedFricY = ball.frictionY;
    int savedGravity = ball.gravity;
    boolean savedCollided = collidedFlag;
    boolean savedGrounded = grounded;
    int bounceStep = -1;
    int i;
    // First pass: up to 100 steps until the height drops below 0 (clamped to 0), or for a curved
    // state-2 shot until the ball reaches targetZ beyond lastGroundX. bounceStep records that
    // step, or stays -1 if neither happens.
    for (i = 0; i < 100; i++) {
      grounded = false;
      collidedFlag = false;
      ball.stepVelocity();
      ball.posX += ball.velX;
      ball.posY += ball.velY;
      ball.posZ += ball.velZ;
      if (state == 2 && stepSize > 0 && ball.posZ >= ball.targetZ && (savedX > 0 ? ball.posX >= ball.lastGroundX : ball.posX <= ball.lastGroundX)) {
        bounceStep = i;
        pathX[i] = ball.posX;
        pathY[i] = ball.posY;
        pathZ[i] = ball.posZ;
        pathGrounded[i] = grounded;
        pathCollided[i] = collidedFlag;
        break;
      }

      if (ball.posZ < 0) {
        ball.posZ = 0;
        bounceStep = i;
        pathX[i] = ball.posX;
        pathY[i] = ball.posY;
        pathZ[i] = ball.posZ;
        pathGrounded[i] = grounded;
        pathCollided[i] = collidedFlag;
        // States 1 and 10 take the first landing point as the new lastGroundX/Y.
        if (state == 10 || state == 1) {
          ball.lastGroundX = ball.posX;
          ball.lastGroundY = ball.posY;
        }
        break;
      }

      pathX[i] = ball.posX;
      pathY[i] = ball.posY;
      pathZ[i] = ball.posZ;
      pathGrounded[i] = grounded;
      pathCollided[i] = collidedFlag;
    }

    // Bends steps 0..bounceStep onto a circular arc. travelDelta is the along-dirX/dirY distance
    // to bounceStep, and wrapOffset = travelDelta*stepSize/100 sets the radius. bounceLength
    // centres the chord, so the sideways term stepDelta - sideLength is about zero at both ends
    // and largest halfway. With stepSize 100, wrapOffset equals travelDelta.
    if (stepSize > 0 && bounceStep != -1) {
      int adjustedX = 0;
      int adjustedY = 0;
      int travelDelta = 0;
      // bounceDir 0 chooses the side: state 2 uses which half of the aim range Game.aimPos is in,
      // and other states use the start point's quadrant, reversed beyond 131328 and 82176.
      if (bounceDir == 0) {
        if (state == 2) {
          if (Game.aimPos > Game.aimStart + Game.aimRange / 2) {
            bounceDir = 1;
          } else {
            bounceDir = -1;
          }
        } else if (savedX > 0) {
          if (savedY > 0) {
            if (savedX > 131328 && savedY > 82176) {
              bounceDir = -1;
            } else {
              bounceDir = 1;
            }
          } else if (savedX > 131328 && savedY < -82176) {
            bounceDir = 1;
          } else {
            bounceDir = -1;
          }
        } else if (savedY > 0) {
          if (savedX < -131328 && savedY > 82176) {
            bounceDir = 1;
          } else {
            bounceDir = -1;
          }
        } else if (savedX < -131328 && savedY < -82176) {
          bounceDir = -1;
        } else {
          bounceDir = 1;
        }
      }

      int dotDir = (pathX[bounceStep] - savedX) * Actor.dirX >> 8;
      dotDir += (pathY[bounceStep] - savedY) * Actor.dirY >> 8;
      travelDelta = Math.abs(dotDir);
      int wrapOffset = travelDelta * stepSize / 100;
      int bounceLength = wrapOffset - travelDelta / 2;
      int sideLength = Game.sqrt((wrapOffset >> 8) * wrapOffset - (travelDelta >> 8) * travelDelta / 4);
      for (int wrap = 0; wrap <= bounceStep; wrap++) {
        adjustedX = pathX[wrap];
        adjustedY = pathY[wrap];
        dotDir = ((adjustedX - savedX) * Actor.dirX >> 8) + ((adjustedY - savedY) * Actor.dirY >> 8) + bounceLength;
        int stepDelta = 2 * (dotDir >> 8) * wrapOffset - (dotDir >> 8) * dotDir;
        stepDelta = Game.sqrt(stepDelta);
        // The sideways term is applied along (-dirY, dirX). bounceDir multiplies dirY and then the
        // final Y, which flips only the sideways part while the along-track part and savedY stay
        // as they are.
        adjustedX = ((dotDir - bounceLength) * Actor.dirX >> 8) - ((stepDelta - sideLength) * (bounceDir * Actor.dirY) >> 8);
        adjustedX += savedX;
        adjustedY = ((dotDir - bounceLength) * (bounceDir * Actor.dirY) >> 8) + ((stepDelta - sideLength) * Actor.dirX >> 8);
        adjustedY += bounceDir * savedY;

        pathX[wrap] = adjustedX;
        pathY[wrap] = bounceDir * adjustedY;
      }

      // The second pass continues along the last bent step's direction at the same horizontal
      // speed, and scaleSpeed rescales the frictions by that direction's length. A curve ending at
      // step 0 stops the ball.
      if (bounceStep > 0) {
        adjustedX = pathX[bounceStep] - pathX[bounceStep - 1];
        adjustedY = pathY[bounceStep] - pathY[bounceStep - 1];
        int length = Game.magnitude(adjustedX, adjustedY);
        Actor.dirX = (adjustedX << 8) / length;
        Actor.dirY = (adjustedY << 8) / length;
        scaleSpeed(256, Actor.dirX, Actor.dirY);

        int speed = Game.magnitude(ball.velX, ball.velY);
        ball.velX = Actor.dirX * speed >> 8;
        ball.velY = Actor.dirY * speed >> 8;
      } else {
        Actor.dirX = 0;
        Actor.dirY = 0;
        ball.velX = 0;
        ball.velY = 0;
      }
    }

    // Second pass: fills the remaining entries up to 100, with bounces, rolling and friction
    // coming from stepVelocity.
    if (bounceStep != -1) {
      i = bounceStep + 1;
      while (i < 100) {
        // In state 0 with hitFlag, once horizontal speed is 1024 or less the current point becomes
        // the landing point, once.
        if (state == 0 && hitFlag && Game.magnitude(ball.velX, ball.velY) <= 1024) {
          ball.lastGroundX = ball.posX;
          ball.lastGroundY = ball.posY;
          hitFlag = false;
        }

        // Once the ball has stopped, the last point is copied into the remaining slots and the
        // loop ends. This lets pathIndex + 4 lookups, and readers of the whole path, read a settled
        // position rather than values from earlier paths.
        if (ball.velX == 0 && ball.velY == 0 && ball.velZ == 0) {
          int start = i;
          while (i < 100) {
            pathX[i] = pathX[start - 1];
            pathY[i] = pathY[start - 1];
            pathZ[i] = pathZ[start - 1];
            pathGrounded[i] = grounded;
            pathCollided[i] = collidedFlag;
            i++;
          }
          break;
        }

        grounded = false;
        collidedFlag = false;
        ball.stepVelocity();
        ball.posX += ball.velX;
        ball.posY += ball.velY;
        ball.posZ += ball.velZ;
        if (ball.posZ < 0) {
          ball.posZ = 0;
        }

        pathX[i] = ball.posX;
        pathY[i] = ball.posY;
        pathZ[i] = ball.posZ;
        pathGrounded[i] = grounded;
        pathCollided[i] = collidedFlag;
        i++;
      }
    }

    // With pathIndex at 0, updatePhysics replays from the first simulated step.
    ball.posX = savedX;
    ball.posY = savedY;
    ball.posZ = savedZ;
    ball.velX = savedVelX;
    ball.velY = savedVelY;
    ball.velZ = savedVelZ;
    ball.frictionX = savedFricX;
    ball.frictionY = savedFricY;
    ball.gravity = savedGravity;
    collidedFlag = savedCollided;
    grounded = savedGrounded;
    pathIndex = 0;
  }

  /**
   * Inclusive rectangle test. The parameter order is uMin, uMax, vMax, vMin, and clipAgainstPlane
   * callers pass bounds in that order.
   */
  public static final boolean inRange(int u, int v, int uMin, int uMax, int vMax, int vMin) {
    if (u >= uMin && u <= uMax && v <= vMax && v >= vMin) {
      return true;
    }
    return false;
  }

  public final boolean clipAgainstPlane(int axis, int plane, int uMin, int uMax, int vMax, int vMin) {
    //
    // Checks whether this frame's movement crosses the plane at the given coordinate on
    // the chosen axis (1 = height, 2 = y, 3 = x) inside the given rectangle, and if so
    // moves the ball next to the crossing point.
    //
    int startX, startZ, startY, nextX, nextZ, nextY;
    // The axes are rearranged so startY/nextY is always the coordinate tested against the plane
    // and startX/startZ the two in-plane ones. Axis 1 tests posZ with (x, y), axis 2 posY with (x,
    // z), and axis 3 posX with (y, z); the next-step height is floored at 0.
    if (axis == 1) {
      startX = posX;
      startZ = posY;
      startY = posZ;
      nextX = posX + velX;
      nextZ = posY + velY;
      nextY = posZ + velZ;
      if (nextY < 0) {
        nextY = 0;
      }
    } else if (axis == 2) {
      startX = posX;
      startZ = posZ;
      startY = posY;
      nextX = posX + velX;
      nextZ = posZ + velZ;
      nextY = posY + velY;
      if (nextZ < 0) {
        nextZ = 0;
      }
    } else {
      startX = posY;
      startZ = posZ;
      startY = posX;
      nextX = posY + velY;
      nextZ = posZ + velZ;
      nextY = posX + velX;
      if (nextZ < 0) {
        nextZ = 0;
      }
    }

    // Gives false unless the step goes from below the plane to at or above it, or from above to at
    // or below. A step that starts on the plane fails both, so the division below never sees nextY
    // == startY.
    if (startY >= plane || nextY < plane) {
      if (startY <= plane || nextY > plane) {
        return false;
      }
    }

    // Linear interpolation at the crossing, shifting coordinates down by 8 before multiplying to
    // keep products in int range. With start 0, next 2560 and plane 1280, the hit lies halfway
    // between the start and next in-plane values.
    int hitX = ((startX >> 8) * (nextY - plane) + (nextX >> 8) * (plane - startY)) / (nextY - startY) << 8;
    int hitZ = ((startZ >> 8) * (nextY - plane) + (nextZ >> 8) * (plane - startY)) / (nextY - startY) << 8;

    if (inRange(hitX, hitZ, uMin, uMax, vMax, vMin)) {
      if (axis == 1) {
        // Each coordinate is set one unit from the hit point on the side of its pre-step value,
        // and the tested one one unit off the plane, so the next step starts clear of the surface.
        if (posX < hitX) {
          posX = hitX - 1;
        } else {
          posX = hitX + 1;
        }

        if (posY < hitZ) {
          posY = hitZ - 1;
        } else {
          posY = hitZ + 1;
        }

        if (posZ < plane) {
          posZ = plane - 1;
        } else {
          posZ = plane + 1;
        }
      } else if (axis == 2) {
        if (posX < hitX) {
          posX = hitX - 1;
        } else {
          posX = hitX + 1;
        }

        if (posZ < hitZ) {
          posZ = hitZ - 1;
        } else {
          posZ = hitZ + 1;
        }

        if (posY < plane) {
          ball.posY = plane - 1;
        } else {
          ball.posY = plane + 1;
        }
      } else {
        if (posY < hitX) {
          posY = hitX - 1;
        } else {
          posY = hitX + 1;
        }

        if (posZ < hitZ) {
          posZ = hitZ - 1;
        } else {
          posZ = hitZ + 1;
        }

        if (posX < plane) {
          ball.posX = plane - 1;
        } else {
          ball.posX = plane + 1;
        }
      }
      return true;
    }
    return false;
  }

  private void bounceWalls() {
    //
    // Bounce Walls
    //
    // Mirrors the point across X=0 so the goal frame checks can always be written
    // against the positive side in the same way.
    //
    boolean mirrored = false;
    boolean didBounce = false;
    int maxX = 144128;

    if (posX < 0) {
      mirrored = true;
    }

    if (mirrored) {
      velX = -velX;
      posX = -posX;
      dirX = -dirX;
      pathX[pathIndex] = -pathX[pathIndex];
    }

    // initFlag latches true the first time this runs with the ball in the goal mouth.
    if (!initFlag) {
      if (isInGoalMouth()) {
        initFlag = true;
        maxX = 144128;
      } else {
        maxX = 144128;
      }
    }
    // Runs while the ball is beyond 123136 in X and either past 135168 or moving outward. Each hit
    // reflects the velocity and retests, so several surfaces can be hit in one frame. The loop
    // ends on a pass with no hit, or after a falling ball hits the top plane.
    while (posX > 123136 && (posX >= 135168 || velX >= 0)) {
      // Side planes at y = ±14080 over x 136192 to maxX and height 0-8960; reflected in Y with
      // power 16, keeping 16/256 of the speed.
      if (clipAgainstPlane(2, -14080, 136192, maxX, 8960, 0)) {
        setKick(2, -55, 16);
        didBounce = true;
        continue;
      }

      if (clipAgainstPlane(2, 14080, 136192, maxX, 8960, 0)) {
        setKick(2, 55, 16);
        didBounce = true;
        continue;
      }

      // Top plane at height 8960 over |y| up to 16128. A rising ball is reflected at 16/256 and
      // retested; a falling one has velZ flipped at full power and the loop stops.
      if (clipAgainstPlane(1, 8960, 136192, maxX, 16128, -16128)) {
        if (velZ > 0) {
          setKick(1, 35, 16);
          didBounce = true;
          continue;
        }

        setKick(1, 35, 256);
        didBounce = true;
        break;
      }

      // Back plane at x = maxX across the mouth width.
      if (clipAgainstPlane(3, maxX, -14080, 14080, 8960, 0)) {
        setKick(3, maxX, 16);
        didBounce = true;
        continue;
      }

      // A band at x = 135168, height 7936-9984 across the mouth, hit only while moving outward.
      // After half damping, X speed is re-rolled and the rest of the X-Z speed goes into velZ with
      // random sign.
      if (velX > 0 && clipAgainstPlane(3, 135168, -14080, 14080, 9984, 7936)) {
        setKick(3, 528, 128);
        didBounce = true;
        int speed = Game.magnitude(velX, velZ);
        
        // Go to +x or -x sides
        if ((Game.random(0, 1)) == 0) {
          velX = Game.random(velX, velX >> 1);
        } else {
          velX = Game.random(-velX, velX >> 1);
        }

        velZ = speed - Math.abs(velX);

        if ((Game.random(0, 1)) == 0) {
          velZ = -velZ;
        }

        Unit.normalize(256, ball.velX, ball.velY);
        dirX = Unit.offsetX;
        dirY = Unit.offsetY;

        // If the next step would still end below 135424 (529 << 8), the ball is set to 135424.
        if (velX > 0 && posX + ball.velX >> 8 <= 528) {
          posX = 135424;
        }

        Game.playEffect(1);
        continue;
      }

      // Bands at x = 135168 with y 13056 to 15104 on either side below 8960, handled like the one
      // above but with the leftover speed put into velY.
      if (velX > 0 && (clipAgainstPlane(3, 135168, -15104, -13056, 8960, 0) || clipAgainstPlane(3, 135168, 13056, 15104, 8960, 0))) {
        setKick(3, 528, 128);
        didBounce = true;
        int speed = Game.magnitude(velX, velY);
        
        if ((Game.random(0, 1)) == 0) {
          velX = Game.random(velX, velX >> 1);
        } else {
          velX = Game.random(-velX, velX >> 1);
        }

        velY = speed - Math.abs(velX);
        if ((Game.random(0, 1)) == 0) {
          velY = -velY;
        }

        Unit.normalize(256, ball.velX, ball.velY);
        dirX = Unit.offsetX;
        dirY = Unit.offsetY;

        if (velX > 0 && posX + ball.velX >> 8 <= 528) {
          posX = 135424;
        }

        Game.playEffect(1);
        continue;
      }

      break;
    }

    // Unmirror
    if (mirrored) {
      velX = -velX;
      posX = -posX;
      dirX = -dirX;
      pathX[pathIndex] = -pathX[pathIndex];
    }

    // Any bounce makes the stored path stale, so it is rebuilt from the new velocity without
    // curve.
    if (didBounce) {
      simulatePath(-1, 0);
    }
  }

  /**
   * Reflects the ball at half speed (128) off vertical planes below height 7680. These are y =
   * -101376 over |x| up to 135168, y = +101376 only over 67584-135168 on each side, and x =
   * ±150528 over |y| up to 67584. Only the first hit per frame is handled, and the path is not
   * rebuilt here.
   */
  private void bounceBoundaries() {
    //
    // Bounce Boundaries
    //
    if (velY < 0 && posY < -86016 && clipAgainstPlane(2, -101376, -135168, 135168, 7680, 0)) {
      setKick(2, -101376, 128);
      return;
    }

    if (velY > 0 && posY > 86016 && clipAgainstPlane(2, 101376, -135168, -67584, 7680, 0)) {
      setKick(2, -101376, 128);
      return;
    }

    if (velY > 0 && posY > 86016 && clipAgainstPlane(2, 101376, 67584, 135168, 7680, 0)) {
      setKick(2, -101376, 128);
      return;
    }

    if (velX > 0 && posX > 135168 && clipAgainstPlane(3, 150528, -67584, 67584, 7680, 0)) {
      setKick(3, 150528, 128);
      return;
    }

    if (velX < 0 && posX < -86016 && clipAgainstPlane(3, -150528, -67584, 67584, 7680, 0)) {
      setKick(3, -150528, 128);
      return;
    }
  }

  private void resolveWalls() {
    // Goal frame first, then the outer planes.
    bounceWalls();
    bounceBoundaries();
  }

  /**
   * Picks a per-step deceleration and splits it along dirX/dirY in 1/256ths. Speeds above 1024,
   * states 1/10 in the air, and state 5 use airFriction when airborne and groundFriction on the
   * ground. Slower balls use 24 in state 4 and 32 otherwise. With dirX 181 and groundFriction 64,
   * frictionX is 181*64 >> 8 = 45.
   */
  private void computeFriction() {
    //
    // Compute actor velocity friction
    //
    int speed = Game.magnitude(velX, velY);
    int frictionSource = 32;
    if (speed > 1024 || (state == 1 || state == 10) && !grounded || state == 5) {
      if (posZ > 0) {
        frictionSource = airFriction;
      } else {
        frictionSource = groundFriction;
      }
      // States 2 and 9 with hitFlag set, once past the landing X, get 60% friction.
      if ((state == 2 || state == 9) && hitFlag && Math.abs(posX) > Math.abs(lastGroundX)) {
        frictionSource = frictionSource * 6 / 10;
      }
    } else if (state == 4) {
      frictionSource = 24;
    } else {
      frictionSource = 32;
    }

    frictionX = clampMin(dirX * frictionSource >> 8);
    frictionY = clampMin(dirY * frictionSource >> 8);

    // Pitch type 2 raises friction by 7/5 and type 1 lowers it to 3/4; both come after clampMin,
    // so the floor is scaled too.
    if (Game.pitchType == 2) {
      frictionX = frictionX * 7 / 5;
      frictionY = frictionY * 7 / 5;
      return;
    }

    if (Game.pitchType == 1) {
      frictionX = frictionX * 3 / 4;
      frictionY = frictionY * 3 / 4;
    }
  }

  private static int clampMin(int value) {
    //
    // Keeps very small non-zero friction from stalling the simulation forever.
    //
    if (grounded || state != 1 && state != 10 && state != 0) {
      // The floor is 12 in state 4 and 16 otherwise, keeping the sign. It applies only when
      // grounded or outside states 0, 1 and 10: 5 becomes 16, -3 becomes -16, and 0 becomes 16.
      if (state == 4) {
        if (value >= 0 && value < 12) {
          return 12;
        }

        if (value < 0 && value > -12) {
          return -12;
        }
      } else {
        if (value >= 0 && value < 16) {
          return 16;
        }

        if (value < 0 && value > -16) {
          return -16;
        }
      }
    }
    return value;
  }

  private void applyFriction() {
    //
    // Applies friction, stopping each axis once it would reverse direction.
    //
    if (dirX >= 0 && velX <= frictionX || dirX <= 0 && velX >= frictionX) {
      velX = 0;
    } else {
      velX -= frictionX;
    }

    if (dirY >= 0 && velY <= frictionY || dirY <= 0 && velY >= frictionY) {
      velY = 0;
      return;
    }

    velY -= frictionY;
  }

  private void simulateSlide() {
    //
    // Predicts where the ball next touches the ground and stores it in lastGroundX/Y.
    //
    if (state != 0 && (posZ > 0 || velZ != 0)) {
      // Airborne balls outside state 0 fly forward on the real fields until height reaches 0.
      // Position and velocity are then restored, but frictionX/Y keep the last simulated step's
      // values.
      int simX = posX;
      int simY = posY;
      int simZ = posZ;
      int simVelX = velX;
      int simVelY = velY;
      int simVelZ = velZ;

      posX = posX + velX;
      posY = posY + velY;
      posZ = posZ + velZ;
      frictionX = dirX * airFriction >> 8;
      frictionY = dirY * airFriction >> 8;
      
      while (posZ > 0) {
        velZ -= gravity;
        computeFriction();
        applyFriction();
        posX = posX + velX;
        posY = posY + velY;
        posZ = posZ + velZ;
      }

      lastGroundX = posX;
      lastGroundY = posY;
      posX = simX;
      posY = simY;
      posZ = simZ;
      velX = simVelX;
      velY = simVelY;
      velZ = simVelZ;

    } else {
      // On the ground or in state 0 the landing point is the path entry 4 steps ahead, which needs
      // pathIndex at most 95.
      lastGroundX = pathX[pathIndex + 5 - 1];
      lastGroundY = pathY[pathIndex + 5 - 1];
    }
    // Cleared so updateTrail does not run the prediction again until a new contact.
    collidedFlag = false;
  }

  private void stepVelocity() {
    //
    // Step velocity: ground bounce, gravity and friction for one frame.
    //
    if (velZ < 0 && posZ <= 0) {
      // A downward speed no faster than -512 in state 0 (-768 otherwise) stops vertical motion. A
      // faster one bounces back with 1/4 of it on non-zero pitch types, 1/3 in states 2 and 9,
      // else 1/2: -2048 becomes 512, 682 or 1024.
      if (state == 0 ? velZ >= -512 : velZ >= -768) {
        posZ = 0;
        velZ = 0;
        if (state != 0 && state != 5) {
          collidedFlag = true;
        }
      } else {
        if (Game.pitchType != 0) {
          velZ = -(velZ >> 2);
        } else if (state == 2 || state == 9) {
          velZ = -(velZ / 3);
        } else {
          velZ = -(velZ >> 1);
        }

        // Outside states 0 and 5, a bounce adds a quarter of the new vertical speed to horizontal
        // speed along dirX/dirY and marks the contact.
        if (state != 0 && state != 5) {
          velX += dirX * (velZ >> 2) >> 8;
          velY += dirY * (velZ >> 2) >> 8;

          grounded = true;
          collidedFlag = true;
        }
      }
    } else if (posZ != 0 || velZ != 0) {
      // State 9 with hitFlag, falling past its landing X, gets 60% gravity.
      if (state == 9 && hitFlag && velZ < 0 && Math.abs(posX) > Math.abs(lastGroundX)) {
        velZ = velZ - (gravity * 6 / 10);
      } else {
        velZ -= gravity;
      }
    }

    computeFriction();
    applyFriction();
  }

  public final void updateTrail() {
    //
    // Per-frame ball maintenance: follows the precomputed path, resolves goal frame and
    // boundary hits, and refreshes the motion-trail segments.
    //
    if (Game.pitchType == 2 && (velX != 0 || velY != 0) && posZ == 0) {
      // Stamps go into a ring of four (x, y, age) triples while the ball rolls on pitch type 2;
      // age 0 makes draw show them.
      trailBuf[(trailIndex * 3) + 0] = posX;
      trailBuf[(trailIndex * 3) + 1] = posY;
      trailBuf[(trailIndex * 3) + 2] = 0;
      trailIndex = (trailIndex + 1) % 4;
    }

    // The labelled block lets states 6, 7 and unknown states skip path following while still
    // refreshing the segment buffer below.
    followPath: {
      switch (state) {
        case 0:
          if (grounded) {
            idleTicks++;
            // When the count reaches 5 without a contact, a predicted landing point more than 2048
            // from the path 4 steps ahead raises collidedFlag, so simulateSlide re-predicts it
            // below.
            if (!collidedFlag && idleTicks == 5) {
              if (Game.magnitude(lastGroundX - pathX[pathIndex + 5 - 1], lastGroundY - pathY[pathIndex + 5 - 1]) > 2048) {
                collidedFlag = true;
              }
              idleTicks = 0;
            }
          }
          break;
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 9:
        case 10:
          break;
        case 6:
          lastGroundX = posX;
          lastGroundY = posY;
          break followPath;
        case 7:
          // State 7 reduces each axis by its friction until it would change sign, applies gravity
          // while airborne, and moves to state 6 when all speeds are zero. (v - f) * f >= 0 tests
          // that v - f keeps f's sign: velX 300 with friction 100 gives 200, and velX 50 gives 0.
          if ((velX - frictionX) * frictionX >= 0) {
            velX = (velX - frictionX);
          } else {
            velX = 0;
          }
          if ((velY - frictionY) * frictionY >= 0) {
            velY = (velY - frictionY);
          } else {
            velY = 0;
          }
          if (posZ > 0) {
            velZ = (velZ - gravity);
          } else {
            velZ = 0;
          }
          if (velX == 0 && velY == 0 && velZ == 0) {
            posZ = 0;
            state = 6;
          }
          break followPath;
        default:
          break followPath;
      }

      // Unless Unit.freePhysics is set, velocity becomes the difference to the next path point and
      // the path's grounded and collided flags are OR-ed in.
      if (!Unit.freePhysics) {
        velX = pathX[pathIndex] - posX;
        velY = pathY[pathIndex] - posY;
        velZ = pathZ[pathIndex] - posZ;
        grounded |= pathGrounded[pathIndex];
        collidedFlag |= pathCollided[pathIndex];
      }

      // The goal frame and outer planes are tested only once |x| exceeds 92160.
      if (posX > 92160 || posX < -92160) {
        resolveWalls();
      }

      if (collidedFlag) {
        simulateSlide();
      }

      if (velX == 0 && velY == 0 && velZ == 0) {
        posZ = 0;
        state = 6;
      }
    }

    // segmentBuf holds segmentCount (x, y, z) points stepping back from the current position
    // toward the previous one. States 2 and 9 double or triple the divisor, packing them nearer
    // the ball. posX 1000, prevX 0 and spacing 4 give 1000/5 = 200, so points fall at 800, 600,
    // 400 and 200.
    if (velX == 0 && velY == 0 && velZ == 0) {
      moving = false;
    } else {
      moving = true;
      int spacing = segmentCount;

      if (state == 2) {
        spacing = segmentCount * 2;
      }

      if (state == 9) {
        spacing = segmentCount * 3;
      }

      for (int i = 0; i < segmentCount; i++) {
        segmentBuf[(i * segmentStride) + 0] = posX - ((posX - prevX) / (spacing + 1) * (i + 1));
        segmentBuf[(i * segmentStride) + 1] = posY - ((posY - prevY) / (spacing + 1) * (i + 1));
        segmentBuf[(i * segmentStride) + 2] = posZ - ((posZ - prevZ) / (spacing + 1) * (i + 1));
      }
    }
  }

  /**
   * Leaves the ball at rest on the ground at (x, y) in state 6; the path arrays are not touched.
   */
  public static final void placeBall(int x, int y) {
    ball.posX = x;
    ball.posY = y;
    ball.posZ = 0;
    ball.velX = 0;
    ball.velY = 0;
    ball.velZ = 0;
    state = 6;
  }

  public static final void launchFrom(Unit unit) {
    //
    // Ball launch helpers derive initial velocity from the acting unit or from a fixed target.
    //
    if (Game.tick < endTime) {
      // While an earlier launchTo is still running, the ball is re-aimed for the remaining ticks
      // at the unit's position plus the Unit.offsetFor offset for 2048 along its facing, plus the
      // unit's velocity.
      int time = (int)(endTime - Game.tick);
      Unit.offsetFor(2048, unit.facing);
      launchTo(unit.posX + Unit.offsetX + unit.velX, unit.posY + Unit.offsetY + unit.velY, time);
      return;
    }

    // Otherwise the ball copies the unit's horizontal velocity, turns any upward speed downward,
    // drops friction and, in phase 0, sits at the offset in front of the unit; state 7 then moves
    // it.
    ball.velX = unit.velX;
    ball.velY = unit.velY;

    if (ball.velZ > 0) {
      ball.velZ = -ball.velZ;
    }

    ball.frictionX = 0;
    ball.frictionY = 0;
    Unit.offsetFor(2048, unit.facing);

    if (Match.phase == 0) {
      ball.posX = unit.posX + Unit.offsetX;
      ball.posY = unit.posY + Unit.offsetY;
    }

    state = 7;
  }

  public static final void boostFrom(Unit kicker) {
    //
    // Starts a ground kick in the direction the unit is moving.
    //
    int base = 1544 + Game.shotPower + Game.shotBonus;
    // base is shifted left by base >> 9 and taken at 3/4: base 1544 gives 1544 << 3 = 12352, then
    // 9264. Unless the kicker is dashing with holdTime at most 60, it drops to 3/16: 1158 + 579 =
    // 1737.
    int speed = (base << (base >> 9)) * 3 / 4;
    if (!kicker.dashing || kicker.holdTime > 60) {
      speed = (speed >> 3) + (speed >> 4);
    }
    
    Unit.scaleVector(speed, kicker.velX, kicker.velY, 0);
    // Dashing halves the offset when toggleFlag is set, clearing it, and otherwise doubles it
    // after rounding down to a multiple of 4.
    if (kicker.dashing) {
      if (Actor.toggleFlag) {
        Unit.offsetX >>= 1;
        Unit.offsetY >>= 1;
        Actor.toggleFlag = false;
      } else {
        Unit.offsetX = Unit.offsetX / 4 * 8;
        Unit.offsetY = Unit.offsetY / 4 * 8;
      }
    }

    Actor.startMotion(0, Actor.ball.posX + Unit.offsetX, Actor.ball.posY + Unit.offsetY, 0, -1, -1);
  }

  public static final void launchTo(int x, int y, int ticks) {
    //
    // launchTo ( x, y, ticks ): moves the ball to (x, y) within the given number of ticks.
    //
    endTime = Game.tick + ticks;

    int dx = x - ball.posX;
    int dy = y - ball.posY;

    // Integer division means the ball may stop short by up to ticks-1 units per axis: dx 1000 over
    // 3 ticks gives 333, covering 999. ticks must be non-zero, and velZ is left as it is.
    ball.velX = dx / ticks;
    ball.velY = dy / ticks;
    ball.gravity = 512;
    ball.frictionX = 0;
    ball.frictionY = 0;
    state = 7;
  }

  /**
   * Scales both frictions by factor*speedScale/256 over Game.distance(dirX, dirY): factor 256,
   * speedScale 256 and a distance of 256 leave them unchanged.
   */
  private static void scaleSpeed(int factor, int dirX, int dirY) {
    groundFriction = groundFriction * (factor * Game.speedScale >> 8) / Game.distance(dirX, dirY);
    airFriction = airFriction * (factor * Game.speedScale >> 8) / Game.distance(dirX, dirY);
  }

  /**
   * Starts a ball motion of the given type toward (targetX, targetY, targetHeight). It stores the
   * target as the landing point, sets dirX/dirY to the 1/256 direction, picks gravity and
   * frictions per type, and derives launch speeds from the distance. It then rebuilds the path
   * with simulatePath(curve, curveSide). The distance is at least 1 so the divisions stay defined.
   */
  public static final void startMotion(int type, int targetX, int targetY, int targetHeight, int curve, int curveSide) {
    int deltaX = targetX - ball.posX;
    int deltaY = targetY - ball.posY;
    int dist = 0;

    if (type == 2) {
      Game.onShot();
    }

    if (type == 0 || type == 1 || type == 10) {
      dist = Game.roughMagnitude(deltaX, deltaY);
    } else {
      dist = Game.magnitude(deltaX, deltaY);
    }

    if (dist <= 0) {
      dist = 1;
    }

    // bonusCarry keeps the raw distance of the latest motion.
    bonusCarry = dist;
    ball.lastGroundX = targetX;
    ball.lastGroundY = targetY;
    ball.targetZ = targetHeight;
    Actor.dirX = (deltaX << 8) / dist;
    Actor.dirY = (deltaY << 8) / dist;
    collidedFlag = false;
    grounded = false;
    state = type;
    hitFlag = false;

    switch (type) {
      case 0:
      // Types 0 and 5 add bonusPending once to gravity and both frictions, then clear it. Type 0
      // pads the distance by 8192 and clamps it to 6144-131072, and hitFlag records a clamp: 2000
      // stays 10192, while 130000 becomes 131072 with hitFlag. A fifth of the speed goes upward.
      case 5: {
        ball.gravity = 208 + bonusPending;
        groundFriction = 64 + bonusPending;
        airFriction = 154 + bonusPending;
        bonusPending = 0;

        if (type == 0) {
          int padded = dist + 8192;
          dist = Game.clamp(padded, 6144, 131072);
          if (dist != padded) {
            hitFlag = true;
          }
        }

        dist = Game.sqrt(dist * airFriction >> 7);
        ball.velX = dist * Actor.dirX >> 8;
        ball.velY = dist * Actor.dirY >> 8;
        ball.velZ = dist / 5;

        if (ball.posZ < 1024) {
          ball.posZ = 1;
        }

        // Only type 5 starts grounded.
        grounded = (type == 5);
        break;
      }
      case 1:
      case 10: {
        // Types 1 and 10 set gravity linearly from the clamped range, 256 at 30720 down to 128 at
        // 122880: 76800 gives 256 - 128*46080/92160 = 192, and shorter ranges give more than 256.
        // Type 10 uses air friction 128 less 16 per bonusPending without clearing it; type 1 uses
        // 64.
        int range = Game.clamp(dist, 6144, 131072);

        if (state == 10) {
          ball.gravity = 256 - 128 * (range - 30720) / 92160;
          groundFriction = 64;
          airFriction = 128;
          airFriction -= bonusPending * 16;
        } else {
          ball.gravity = 256 - 128 * (range - 30720) / 92160;
          groundFriction = 64;
          airFriction = 64;
        }

        dist = Game.sqrt(8 * range * airFriction / 3 >> 8);

        ball.velX = dist * Actor.dirX >> 8;
        ball.velY = dist * Actor.dirY >> 8;

        int speedSq = dist * dist >> 8;
        int denom = airFriction * dist >> 8;

        // Vertical speed combines the height still to climb (in 256ths) with gravity times the
        // squared horizontal speed, over 4*airFriction*speed/256. A ball at height 0 is lifted to
        // 1; one already above keeps only 7/8 of it.
        ball.velZ = (8 * airFriction * airFriction * (targetHeight - ball.posZ >> 8) + ball.gravity * speedSq) / (4 * denom);

        if (ball.posZ == 0) {
          ball.posZ = 1;
          break;
        }

        ball.velZ -= ball.velZ >> 3;
        break;
      }
      case 2:
      case 9: {
        // A target within y ±14080 and below 8960 makes the last kicker's team react positively;
        // Unit.lastKicker must be set.
        if (targetY >= -14080 && targetY <= 14080 && targetHeight <= 8960) {
          Unit.lastKicker.team.reactPositive(20);
        }

        if (state == 9) {
          ball.gravity = 256;
          groundFriction = 128;
          airFriction = 320;
        } else {
          ball.gravity = 256;
          groundFriction = 128;
          airFriction = 320;
        }

        // From beyond |x| 92928, a target inside y ±14080 above 8960 lowers gravity by a quarter
        // and sets hitFlag, which later softens friction and gravity past the landing X.
        if (Math.abs(ball.posX) > 92928 && -14080 <= targetY && targetY <= 14080 && targetHeight > 8960) {
          ball.gravity = ball.gravity - (ball.gravity >> 2);
          hitFlag = true;
        }

        // Distances over 40960 lose a quarter before the speed is computed, and the speed is
        // capped at 8704.
        if (dist > 40960) {
          dist = dist - (dist >> 2);
        }

        dist = Game.sqrt(32 * dist * airFriction / 7 >> 8);

        if (dist > 8704) {
          dist = 8704;
        }

        ball.velX = dist * Actor.dirX >> 8;
        ball.velY = dist * Actor.dirY >> 8;

        if (ball.posZ == targetHeight) {
          ball.velZ = ball.gravity * dist / airFriction >> 3;
        } else {
          int speedSq = dist * dist >> 8;
          int denom = airFriction * dist >> 8;
          ball.velZ = (8 * airFriction * airFriction * (ball.posZ - targetHeight >> 8) - ball.gravity * speedSq) / (4 * denom);

          if (ball.posZ < targetHeight) {
            ball.velZ = -ball.velZ;
          }
        }

        // In phase 8 or training, a Game.random(1, 12) roll taken on shot turn 1 stays in
        // Unit.shotRoll, and values above 9 add 1024 upward speed.
        if (Match.phase == 8 || Game.matchType == 99) {
          if (Match.shotTurn == 1) {
            Unit.shotRoll = Game.random(1, 12);
          }
          if (Unit.shotRoll > 9) {
            ball.velZ = ball.velZ + 1024;
          }
        }

        if (ball.posZ == 0) {
          ball.posZ = 1;
        }

        grounded = true;
        break;
      }
      case 4: {
        ball.gravity = 256;
        groundFriction = 64;
        airFriction = 80;

        // x is 2048/256 = 8 steps. dist 20480 gives horizontal speed (80*64 + 40960)/16 = 2880
        // with a fixed upward speed of 1024.
        int x = 2048 / ball.gravity;
        int y = (airFriction * x * x + 2 * dist) / (2 * x);

        ball.velX = y * Actor.dirX >> 8;
        ball.velY = y * Actor.dirY >> 8;
        ball.velZ = 1024;
        grounded = true;
        break;
      }
      default:
        break;
    }

    // The path is rebuilt for every type. For types 1 and 10, sideHit[1] marks a path point at x
    // >= 135168 and sideHit[0] one at x <= -135168.
    simulatePath(curve, curveSide);
    sideHit[0] = false;
    sideHit[1] = false;

    if (type == 10 || type == 1) {
      for (int i = 0; i < 100; i++) {
        if (Actor.pathX[i] >= 135168) {
          sideHit[1] = true;
        } else if (Actor.pathX[i] <= -135168) {
          sideHit[0] = true;
        }
      }
    }
  }

  public static final void deflectOff(Unit targetUnit) {
    //
    // deflectOff ( targetUnit )
    //
    // Deflects the ball off the given unit.
    //
    int speed;
    boolean setVelY = false;

    // Slot-0 units deflect with a Game.random(32, 80) power and others with 96, in 256ths.
    if (targetUnit.slot == 0) {
      speed = Game.random(32, 80);
    } else {
      speed = 96;
    }

    // Facing 0 or 4 reflects in Y. A slot-0 unit in role 7 outside action 102 reflects in Z when
    // upward and falling, otherwise in X and then reverses X again, so X only keeps its damping.
    // Any other unit reflects in X.
    if (targetUnit.facing == 0 || targetUnit.facing == 4) {
      setKick(2, targetUnit.posY >> 8, speed);
    } else if (targetUnit.slot == 0 && targetUnit.role == 7 && targetUnit.action != 102) {
      boolean upward = targetUnit.action != 104 && targetUnit.action != 103;

      if (upward && ball.velZ < 0) {
        setKick(1, targetUnit.posX >> 8, speed);
      } else {
        setKick(3, targetUnit.posX >> 8, speed);
        ball.velX = -ball.velX;
      }

      // With the landing point near y 0 (lastGroundY >> 8 from -28 to 27), an upward deflection
      // sends X doubled or reversed and quadrupled, with velZ 6-8 << 8. Otherwise velY is set to
      // 8-10 << 8 toward the unit's side of y = 0.
      if (ball.lastGroundY >> 8 <= 27 && ball.lastGroundY >> 8 >= -28) {
        if (upward) {
          ball.velX = Game.random(0, 1) == 0 ? ball.velX * 2 : -ball.velX * 4;
          ball.velZ = Game.random(6, 8) << 8;
          setVelY = true;
        } else {
          ball.velX = -ball.velX;
        }
      } else {
        ball.velY = Game.random(8, 10) << 8;
        if (targetUnit.posY < 0) {
          ball.velY = -ball.velY;
        }
        setVelY = true;
      }
    } else {
      setKick(3, targetUnit.posX >> 8, speed);
    }

    // When velY was not set above, it is redrawn from Game.random(-velY, velY); the upward speed
    // is then drawn between half and full horizontal speed.
    if (!setVelY) {
      ball.velY = Game.random(-ball.velY, ball.velY);
    }

    // Each axis is clamped to ±2560, and dirX/dirY stay 0 when no horizontal speed is left.
    ball.velX = Game.clamp(ball.velX, -2560, 2560);
    ball.velY = Game.clamp(ball.velY, -2560, 2560);

    int sign = Game.magnitude(ball.velX, ball.velY);

    Actor.dirX = 0;
    Actor.dirY = 0;

    if (sign != 0) {
      Actor.dirX = (ball.velX << 8) / sign;
      Actor.dirY = (ball.velY << 8) / sign;
    }

    if (!setVelY) {
      ball.velZ = Game.random(sign >> 1, sign);
    }

    // The ball restarts from the unit's position and the path is rebuilt without curve.
    ball.posX = targetUnit.posX;
    ball.posY = targetUnit.posY;

    simulatePath(-1, 0);
  }

  private static void setKick(int mode, int plane, int power) {
    // Reflects the ball velocity on the given axis and damps it by power / 256.
    ball.gravity = 192;
    groundFriction = 64;
    airFriction = 80;

    if (mode == 1) {
      ball.velZ = -ball.velZ;
    } else if (mode == 2) {
      ball.velY = -ball.velY;
    } else if (mode == 3) {
      ball.velX = -ball.velX;
    }

    if (state == 9) {
      power >>= 1;
    }

    ball.velX = ball.velX * power >> 8;
    ball.velY = ball.velY * power >> 8;
    ball.velZ = ball.velZ * power >> 8;

    int sign = Game.magnitude(ball.velX, ball.velY);

    if (sign != 0) {
      Actor.dirX = (ball.velX << 8) / sign;
      Actor.dirY = (ball.velY << 8) / sign;
    } else {
      Actor.dirX = 16;
      Actor.dirY = 16;
    }

    state = 3;
    collidedFlag = true;
    grounded = true;
  }

  /**
   * Ball flight state: 6 at rest, 7 for free motion from launchFrom or launchTo, 3 after a setKick
   * rebound, otherwise the type given to startMotion.
   */
  public static int state = 6;
  /**
   * Set on ground contact or rebound; updateTrail then calls simulateSlide, which clears it.
   */
  public static boolean collidedFlag = false;
  /**
   * Horizontal travel direction in 1/256ths, used to split friction and bounce energy across X and
   * Y.
   */
  public static int dirX = 0;
  public static int dirY = 0;
  /**
   * Friction magnitudes chosen by computeFriction for the ground and the air.
   */
  public static int groundFriction = 0;
  public static int airFriction = 0;
  /**
   * True once the ball has touched down; it keeps clampMin's floor active and stops startMotion's
   * type-0 landing check.
   */
  public static boolean grounded = true;
  /**
   * Next path entry to replay; simulatePath resets it to 0 and updatePhysics advances it to at
   * most 94.
   */
  public static int pathIndex = 0;
  /**
   * While set, path replay keeps X and Y at the previous frame's values; free motion clears it.
   */
  public static boolean resetPending = false;
  /**
   * One entry per simulated step; simulatePath fills all 100 whenever the ball touches down within
   * them.
   */
  public static int[] pathX = new int[100];
  public static int[] pathY = new int[100];
  public static int[] pathZ = new int[100];
  public static boolean[] pathCollided = new boolean[100];
  public static boolean[] pathGrounded = new boolean[100];
  public static boolean initFlag = false;
  /**
   * Set by startMotion when a type-0 distance was clamped or a high type-2/9 target was taken from
   * far out; it softens friction and gravity past lastGroundX.
   */
  private static boolean hitFlag;
  /**
   * Signed run length of frames inside (positive) or outside (negative) the goal mouth.
   */
  private static int wallHitCount;
  /**
   * Index 0 for a path reaching x <= -135168, index 1 for x >= 135168; set only for types 1 and
   * 10.
   */
  public static boolean[] sideHit = new boolean[2];
  public static int bonusCarry = 0;
  /**
   * Added to type 0/5 gravity and frictions and then cleared; type 10 also subtracts 16 per unit
   * from air friction without clearing it.
   */
  public static int bonusPending = 0;
  /**
   * Chooses halving over doubling of a dashing kick in boostFrom, and is cleared when used.
   */
  public static boolean toggleFlag = false;
  public int frictionX;
  public int frictionY;
  public int gravity;
  public int lastGroundX;
  public int lastGroundY;
  /**
   * placeShadow projects only frameType 0 actors; createSprite replaces this default.
   */
  public int frameType = 3;
  public boolean animDone;
  /**
   * Height the ball must reach before a curved state-2 path stops its first pass.
   */
  public int targetZ;

  /**
   * segmentBuf holds segmentCount points of segmentStride ints each, as x, y, z.
   */
  public static int segmentCount = 4;
  public static int segmentStride = 3;
  public static int[] segmentBuf = new int[segmentCount * segmentStride];
  /**
   * Four (x, y, age) trail stamps written round-robin through trailIndex.
   */
  public static int[] trailBuf = new int[12];
  public static int trailIndex = 0;
  /**
   * Box offsets around screenX/screenY used by placeShadow's onScreen test.
   */
  public int boxX1;
  public int boxY1;
  public int boxX2;
  public int boxY2;
}
