/*
 * Implements the behaviour of several kinds of level objects as private routines on one Actor
 * subclass. These are a column drawn upward, a rotating bar the player can ride, an object the
 * player selects to toggle linked actors, a spawner that lays a chain of children and marks tiles,
 * a follower that snaps above a target, a routine that writes to the save buffer, a pushable
 * block, a launcher, a pickup that flies to the HUD, and camera or scroll limit regions. Each
 * routine branches on the inherited state, phase or airJumps fields and reads or writes Game
 * statics and the player actors directly. Inherited fields such as airJumps, attackType, relX and
 * bounceCount serve here as counters, offsets or actor ids.
 */
import javax.microedition.lcdui.Graphics;

public final class Monster extends Actor {

  short[] animInfo = null;

  static Monster instance = null;

  /**
   * Tile size in pixels: world coordinates divided by this give the tile column and row passed to
   * Game.getTile and Game.markTile.
   */
  private static final int GRID = 24;


  private void drawColumn(Graphics g) {
    boolean done;
    done = false;
    int y;
    // Starts at the top edge and converts each world position to screen space by subtracting the
    // camera offset before drawing.
    y = bounds[1];
    // Draws the column upwards until it leaves the screen or hits a solid tile.
    while (!done) {
      SpriteDraw.drawSprite(g, 6, posX - Game.cameraX, y - Game.cameraY, 0, 0,
          0);
      // The sprite is drawn before this test, so the last piece is drawn at the stopping point
      // too; the loop stops once y is above the camera top or the tile there reads 12 or more,
      // e.g. top 100 with cameraY 80 draws at 100, 93, 86 and 79, then stops.
      if (y >= Game.cameraY && Game.getTile(posX / GRID, y / GRID) < 12)
        ;
      else
        done = true;
      y -= 7;
    }
  }

  private void updateSwing2() {
    // While phase is nonzero, airJumps counts frames and attackType is the delay: once the counter
    // exceeds it the bar turns by angleStep and the modulo keeps angle below 360, so attackType 2
    // turns it every third frame. Collision with the player is handled every frame regardless of
    // phase.
    if (phase != 0) {
      airJumps++;
      if (airJumps > attackType) {
        airJumps = 0;
        angle += angleStep;
        angle %= 360;
      }
    }
    swingPlayer();
  }

  // Lets the player land on the rotating bar and carries them along with it.
  private void swingPlayer() {
    int halfSize;
    // Half the bounds width is the bar's half-length; both endpoints are rotated about (posX,
    // posY), and >> 8 undoes the fixed-point scale of Game.cosine and Game.sine.
    halfSize = (bounds[2] - bounds[0]) / 2;
    int y1;
    int x1;
    x1 = posX + ((halfSize * Game.cosine(angle)) >> 8);
    // Sine is subtracted because screen y grows downward, so for angles between 0 and 180 the x1
    // end is the raised one.
    y1 = posY - ((halfSize * Game.sine(angle)) >> 8);
    int y2;
    int x2;
    x2 = posX - ((halfSize * Game.cosine(angle)) >> 8);
    y2 = posY + ((halfSize * Game.sine(angle)) >> 8);
    int[] hitBox;
    hitBox = new int[4];
    hitBox[0] = x1;
    hitBox[1] = y1;
    hitBox[2] = x2;
    hitBox[3] = y2;
    // Endpoints are sorted into left, top, right, bottom order, the form Actor.overlaps compares.
    if (hitBox[0] > hitBox[2]) {
      int temp;
      temp = hitBox[0];
      hitBox[0] = hitBox[2];
      hitBox[2] = temp;
    }
    if (hitBox[1] > hitBox[3]) {
      int temp;
      temp = hitBox[1];
      hitBox[1] = hitBox[3];
      hitBox[3] = temp;
    }
    // A near-horizontal bar gives an almost flat box, so its height is padded to the object's own
    // bounds height to keep a falling player from passing through.
    if (hitBox[3] - hitBox[1] < bounds[3] - bounds[1])
      hitBox[3] = hitBox[1] + (bounds[3] - bounds[1]);
    if (Game.player.attached != this) {
      // Boarding needs a falling player (velY above 0) whose feet are not below the box bottom and
      // whose origin is at most 20 pixels below the pivot, and never while the bar is near
      // vertical.
      if (Actor.overlaps(Game.player.bounds, hitBox)
          && Actor.isPassable(Game.player.state)
          && isAngleClear()) {
        if (Game.player.velY > 0
            && Game.player.bounds[3] <= hitBox[3]
            && Game.player.posY <= posY + 20) {
          Game.player.attached = this;
          Game.player.setState(29);
          // relX is the player's signed distance along the bar, found by scaling the x offset by
          // halfSize over the x1 endpoint's offset, e.g. halfSize 40, endpoint 20 right of the
          // pivot and player 10 right gives relX 20.
          relX = halfSize * (Game.player.posX - posX) / (x1 - posX);
          // An offset beyond the bar end is pulled back to four fifths of halfSize, e.g. 50 with
          // halfSize 40 becomes 32.
          if (relX > 0 && relX > halfSize)
            relX = halfSize * 4 / 5;
          if (relX < 0 && relX < -halfSize)
            relX = -halfSize * 4 / 5;
          // Snaps the player onto the bar at relX along the current angle.
          Game.player.posX = posX + ((relX * Game.cosine(angle)) >> 8);
          Game.player.posY = posY - ((relX * Game.sine(angle)) >> 8);
          if (Game.player.tryGrab(this)) {
            if (Game.player.motionTimer > 0)
              ;
            else
              return;
          }
        }
      }
    } else {
      boolean removeFromPlayer;
      removeFromPlayer = false;
      // A rider is dropped when the bar turns near vertical; otherwise a moving player's place
      // along the bar is recomputed.
      if (!isAngleClear())
        removeFromPlayer = true;
      else if (Game.player.velX != 0)
        relX = halfSize * (Game.player.posX - posX) / (x1 - posX);
      // Outside state 29 the rider slides 3 pixels per frame toward the lower end: at 30 to 150
      // degrees positive relX is the raised side, so relX falls, and at 210 to 330 it rises.
      if (Game.player.state != 29) {
        if (angle > 30 && angle < 150)
          relX -= 3;
        else if (angle > 210 && angle < 330)
          relX += 3;
      }
      // Sliding past either end of the bar also detaches.
      if (Math.abs(relX) > halfSize)
        removeFromPlayer = true;
      // Carrying continues only while the player is not rising and is in an interactive state or
      // 29; detaching calls kick(0) and clears the link.
      if (Game.player.velY >= 0
          && (Actor.isInteractiveCode(Game.player.state)
              || Game.player.state == 29)) {
        if (removeFromPlayer) {
          Game.player.kick(0);
          if (Game.player.attached == this)
            Game.player.attached = null;
          else
            return;
        } else {
          Game.player.posX = posX + ((relX * Game.cosine(angle)) >> 8);
          Game.player.posY = posY - ((relX * Game.sine(angle)) >> 8);
        }
      } else {
        // Rising or any other state releases the link without a kick.
        if (Game.player.attached == this)
          Game.player.attached = null;
        return;
      }
    }
  }

  private boolean isAngleClear() {
    // False within 10 degrees of vertical (exclusive ranges 80 to 100 and 260 to 280), where the
    // bar cannot be boarded and riders are dropped.
    if ((angle > 80 && angle < 100) || (angle > 260 && angle < 280))
      return false;
    return true;
  }

  private void handleStates() {
    // State 0 waits for selection and 5 returns to 0 when its animation ends; 1 and 2 are resting
    // states, and the transitions 4 (from 1) and 3 (from 2) settle into the opposite rest and act
    // on the actors in pathCells.
    switch (state) {
      case 0 :
        if (tryCapture()) {
          // Selection in state 0 takes effect only while the player's airJumps is zero.
          if (Game.player.airJumps == 0) {
            Game.player.setState(149);
            setState(5);
            Game.playSound(32);
          }
        }
        // Only the first 8 pathCells entries are read, -1 marking an empty one; each linked kind
        // 49 actor has phase 0, or 1 while the player is in state 149 targeting this object, so it
        // follows that interaction every frame.
        for (int i = 0; i < 8; i++) {
          if (pathCells != null && pathCells[i] != -1) {
            Actor li;
            li = Game.findActor(pathCells[i]);
            if (li != null && li.kind == 49) {
              li.phase = 0;
              if (Game.player.state == 149
                  && Game.player.target2 == this)
                li.phase = 1;
            }
          }
        }
        break;
      case 1 :
      case 2 :
        if (tryCapture()) {
          // The active player, or player2 on the enemy's turn, gets a state matching the
          // transition so both animate together.
          if (state == 2) {
            setState(3);
            if (Actor.isEnemyTurn)
              Game.player2.setState(44);
            else
              Game.player.setState(150);
          } else {
            setState(4);
            if (Actor.isEnemyTurn)
              Game.player2.setState(45);
            else
              Game.player.setState(151);
          }
          Game.playJingle(32);
          return;
        }
        break;
      case 3 :
      case 4 :
        if (checkFinished()) {
          if (state == 3)
            setState(1);
          else
            setState(2);
          for (int i = 0; i < 8; i++) {
            if (pathCells != null && pathCells[i] != -1) {
              Actor li;
              if ((li = Game.findActor(pathCells[i])) != null) {
                // Kind 42 actors step through state pairs 0 to 1, 9 to 10, 12 to 11 and 33 to 34;
                // any other kind has its phase flipped between 0 and 1.
                switch (li.kind) {
                  case 42 :
                    switch (li.state) {
                      case 0 :
                        li.setState(1);
                        break;
                      case 9 :
                        li.setState(10);
                        break;
                      case 12 :
                        li.setState(11);
                        break;
                      case 33 :
                        li.setState(34);
                        break;
                    }
                    break;
                  default :
                    if (li.phase == 0)
                      li.phase = 1;
                    else
                      li.phase = 0;
                }
              } else if (airJumps >= 0) {
                Actor.applyItem(pathCells[i], airJumps);
                airJumps = -1;
              }
            }
          }
          // Phase 1 makes tryCapture refuse any further selection.
          phase = 1;
          return;
        }
        break;
      case 5 :
        if (checkFinished())
          setState(0);
        break;
    }
  }

  private boolean tryCapture() {
    // Returns true only on the frame the active player, on the ground or attached to something and
    // overlapping this object, presses the key mask given to Game.wasPressed while not already
    // targeting it.
    if (phase == 1)
      return false;
    if (state == 2)
      return false;
    Actor player;
    if (Actor.isEnemyTurn)
      player = Game.player2;
    else
      player = Game.player;
    if (Actor.overlaps(player.bounds, bounds)
        && (player.onGround || player.attached != null)) {
      if (player.target2 == this)
        ;
      else {
        // Set whenever selection is possible, even without a key press.
        Actor.reserved = true;
        if (Game.wasPressed(65568)) {
          player.target2 = this;
          Game.clearSelection();
          // The player is placed on the edge on its own side of posX, right edge when to the
          // right, with facingRight set to match.
          if (player.posX > posX) {
            player.facingRight = true;
            player.posX = bounds[2];
          } else {
            player.facingRight = false;
            player.posX = bounds[0];
          }
          return true;
        }
      }
    } else if (player.target2 == this)
      player.target2 = null;
    return false;
  }

  private void updateTransit() {
    // Lays a chain of airJumps children one after another: createChild leaves the new actor in
    // Actor.camera, which is set up, added to the game and cleared again; the next child spawns
    // when each state 1 animation finishes.
    switch (state) {
      case 0 :
        // attackType -1 means nothing has been spawned yet; afterwards it counts the children
        // spawned.
        if (phase == 1 && attackType == -1) {
          attackType = 0;
          createChild(55, 38, 1, 99);
          Actor.camera.stateFlags |= 0x10;
          Actor.camera.airJumps = airJumps;
          Actor.camera.attackType = attackType;
          Actor.camera.bounceCount = bounceCount;
          // Each child starts at the leading edge and copies airJumps, attackType and bounceCount
          // so it can continue the chain.
          Actor.camera.posX = facingRight ? bounds[0] : bounds[2];
          Actor.camera.facingRight = facingRight;
          Actor.camera.phase = 1;
          Game.addActor(Actor.camera);
          Actor.camera = null;
          // bounceCount holds an actor id; the actor named by that actor's targetId is moved to
          // the same edge.
          Game.findActor(Game.findActor(bounceCount).targetId).posX =
              facingRight ? bounds[0] : bounds[2];
          return;
        }
        break;
      case 1 :
        if (checkFinished()) {
          setState(2);
          getHitBox();
          attackType++;
          if (attackType < airJumps) {
            createChild(55, 38, 1, 99);
            Actor.camera.stateFlags |= 0x10;
            Actor.camera.airJumps = airJumps;
            Actor.camera.attackType = attackType;
            Actor.camera.bounceCount = bounceCount;
            Actor.camera.posX = facingRight ? bounds[0] : bounds[2];
            Actor.camera.facingRight = facingRight;
            Actor.camera.phase = 1;
            Game.addActor(Actor.camera);
            Actor.camera = null;
            return;
          }
        } else {
          getHitBox();
          Game.findActor(Game.findActor(bounceCount).targetId).posX =
              facingRight ? bounds[0] : bounds[2];
          return;
        }
        break;
      case 2 :
        if (phase == 1) {
          // Moving phase to 2 keeps the tile marking to a single pass.
          phase = 2;
          stateFlags &= ~0x10;
          int tx2;
          int tx1;
          int by;
          int ty;
          // Marks code 20 on the top and bottom tile rows, widened one column on the side behind
          // the facing direction; e.g. bounds 48 to 120 facing right marks columns 1 to 4, since
          // the loop excludes tx2.
          tx1 = bounds[0] / GRID;
          ty = bounds[1] / GRID;
          tx2 = bounds[2] / GRID;
          by = bounds[3] / GRID;
          if (facingRight)
            tx1--;
          else
            tx2++;
          for (int i = tx1; i < tx2; i++) {
            Game.markTile(i, ty, 20);
            Game.markTile(i, by, 20);
          }
        }
        break;
    }
  }

  private void followTarget() {
    // Removes itself when its target is a kind 33 actor out of state 0 or a kind 56 actor with
    // nonzero phase. airJumps 1 records that the target has entered the hit box; once it then
    // leaves, the object detaches and is removed unless variant is 2.
    int[] hb;
    if ((hb = getHitBox()) == null)
      return;
    if (target2 == null && targetId != -1)
      target2 = Game.findActor(targetId);
    if (target2 != null && target2.kind == 33
        && target2.state != 0) {
      Game.removeActor(this);
      return;
    }
    if (target2 != null && target2.kind == 56
        && target2.phase != 0) {
      Game.removeActor(this);
      return;
    }
    Actor player;
    player = Actor.isEnemyTurn ? Game.player2 : Game.player;
    // A resolved target replaces the active player as the actor tested against the hit box.
    if (target2 != null)
      player = target2;
    if (Actor.overlaps(player.bounds, hb)) {
      if (target2 != null) {
        // Sits 80 pixels above the target, shifted 30 pixels behind the player's facing when the
        // player is in one of the listed states.
        posX = target2.posX;
        posY = target2.posY - 80;
        if ((target2 == Game.player)
            && (Game.player.state == 68
                || Game.player.state == 118
                || Game.player.state == 119
                || Game.player.state == 120
                || Game.player.state == 121
                || Game.player.state == 122))
          posX += Game.player.facingRight ? -30 : 30;
        if (target2.target != null)
          target2.releaseChild();
      }
      airJumps = 1;
      stateFlags &= ~0x80;
      // Variant 1 adopts the hit box as its bounds once, then drops to 0.
      if (variant == 1) {
        bounds[0] = hb[0];
        bounds[1] = hb[1];
        bounds[2] = hb[2];
        bounds[3] = hb[3];
        variant = 0;
      }
    }
    if (airJumps == 1 && !Actor.overlaps(player.bounds, hb) && variant != 2) {
      setParent((Monster) null);
      Game.removeActor(this);
    }
  }

  // Writes position and score data to the save buffer, then removes itself.
  private void saveToBuffer() {
    // In stage mode 4 it runs only when slot is at least the whole part of threshold (threshold >>
    // 8), e.g. 768 needs slot 3; in other modes only while overlapping the player.
    if (Game.stageModes[Game.stage] == 4) {
      if (slot < Game.threshold >> 8)
        return;
    } else {
      if (Actor.overlaps(bounds, Game.player.bounds))
        ;
      else
        return;
    }
    // Fills shorts at offsets 0 to 14 and bytes at 16 and 17, truncating each value to 16 or 8
    // bits; scores[2] is stored in thousands.
    Game.writeShort(Actor.saveBuffer, 0, ((short) (frame)));
    Game.writeShort(Actor.saveBuffer, 2, ((short) (posX)));
    Game.writeShort(Actor.saveBuffer, 4, ((short) (posY)));
    Game.writeShort(Actor.saveBuffer, 6, ((short) (slot)));
    Game.writeShort(Actor.saveBuffer, 8,
        (short) (Game.player.facingRight ? 1 : 0));
    Game.writeShort(Actor.saveBuffer, 10, ((short) (Game.scores[0])));
    Game.writeShort(Actor.saveBuffer, 12, ((short) (Game.scores[3])));
    Game.writeShort(Actor.saveBuffer, 14,
        ((short) (Game.scores[2] / 1000)));
    Game.writeByte(Actor.saveBuffer, 16,
        ((int) ((byte) (Game.lastSentX))));
    Game.writeByte(Actor.saveBuffer, 17,
        ((int) ((byte) (Game.lastSentY))));
    Game.removeActor(this);
    // Every occupied slot whose extraA is not -98 is sent that value as an event.
    for (int i = 0; i < Game.slotCount; i++)
      if (Game.slots[i] != null) {
        if (Game.slots[i].extraA != -98)
          Game.sendEvent(Game.slots[i], Game.slots[i].extraA);
      }
    // Each flag equal to -99 copies -99 into the first entry of that flag's 14-entry block of
    // slotData.
    for (int i = 0; i < Game.flagCount; i++) {
      if (Game.slotFlags[i] == -99)
        Game.slotData[i * 14] = -99;
    }
  }

  // Pushable block: the player can push it, grab it, or ride on top of it.
  private void collide(Monster monster) {
    // State 4 is the block at rest and 5 the block sliding; a player in state 49 is unparented and
    // the block halted.
    switch (state) {
      case 4 :
      case 5 :
        if (Game.player.state == 49) {
          Game.player.setParent((Monster) null);
          velX = 0;
        } else {
          getHitBox();
          if (state == 4)
            velX = 0;
          else {
            // A sliding block looks for a wall on the side it moves toward; with none, accel of
            // 1024 against velX slows it, and it rests in state 4 once velX is zero.
            if (velX != 0) {
              if (!stopAtWall(velX < 0)) {
                if (velX > 0)
                  accel = -1024;
                else
                  accel = 1024;
              }
            }
            if (velX == 0) {
              setState(4);
              return;
            }
          }
          // Interaction needs the player unattached to the block, within 72 pixels of its centre
          // and not in state 49.
          if (Game.player.attached != this
              && Math.abs(Game.player.posX - posX) < 72
              && Game.player.state != 49) {
            // Running into the block in states 17 to 19 on the same side and vertically within it,
            // with no wall beyond, starts push state 175 with the player at the edge and parented
            // to the block.
            if ((Game.player.state == 17 || Game.player.state == 18
                || Game.player.state == 19)
                && Game.player.velX != 0
                && Game.player.isOnSameSide(this)
                && Game.player.posY > bounds[1] - 10
                && Game.player.posY < bounds[3]
                && !stopAtWall(Game.player.facingRight)) {
              Game.player.setState(175);
              Game.player.posX = Game.player.facingRight
                  ? bounds[2]
                  : bounds[0];
              Game.player.posY = posY;
              Game.player.setParent(this);
              return;
            }
            // A player beside the lower half of the block and within 24 pixels of posY can push by
            // holding the key mask that matches its facing, provided no wall lies beyond.
            if (Actor.isSolidCode(Game.player.state)
                && Game.player.isOnSameSide(this)
                && Game.player.posY > (bounds[1] + bounds[3]) >> 1
                && Math.abs(Game.player.posY - posY) < 24) {
              Actor.reserved = true;
              if (((Game.isHeld(8256)
                  && !Game.player.facingRight)
                  || (Game.isHeld(4112)
                      && Game.player.facingRight))
                  && !stopAtWall(Game.player.facingRight)) {
                Game.player.setState(175);
                Game.player.posX = Game.player.facingRight
                    ? bounds[2]
                    : bounds[0];
                Game.player.setParent(this);
                return;
              }
              if (Actor.overlaps(Game.player.bounds, hitBox))
                Actor.blocked = true;
              // Grabbing needs the block at rest, the player blocked by the hit box, and either
              // the 16388 mask pressed or the player holding or moving against its facing;
              // otherwise an overlapping, targeting or stuck player is stopped flush with the
              // side.
              if (!(Game.wasPressed(16388)
                  || ((Game.isHeld(8256)
                      || Game.player.velX > 0)
                      && !Game.player.facingRight)
                  || ((Game.isHeld(4112)
                      || Game.player.velX < 0)
                      && Game.player.facingRight))
                  || state != 4
                  || !Actor.blocked) {
                if (Actor.overlaps(Game.player.bounds, bounds)
                    || Game.player.target2 == this
                    || Actor.stuckTimer > 0) {
                  Game.player.velX = 0;
                  Game.player.velY = 0;
                  // Flush means half the block width plus the player's extent on that side, e.g.
                  // block width 48 at posX 200 with an extent of 8 puts the player at 168.
                  if (Game.player.posX - posX < 0)
                    Game.player.posX = posX
                        - ((bounds[2] - bounds[0]) >> 1)
                        - (Game.player.bounds[2] - Game.player.posX);
                  else if (Game.player.posX - posX > 0)
                    Game.player.posX = posX
                        + ((bounds[2] - bounds[0]) >> 1)
                        + (Game.player.posX - Game.player.bounds[0]);
                }
              }else {
                Game.clearSelection();
                Game.player.attached = this;
                Game.player.velX = 0;
                // A grabbing player farther than half the width plus 10 is pulled to 10 pixels
                // outside the facing edge before entering state 34.
                if (Math.abs(Game.player.posX - posX)
                    > (bounds[2] - bounds[0]) / 2 + 10) {
                  if (Game.player.facingRight)
                    Game.player.posX = bounds[2] + 10;
                  else
                    Game.player.posX = bounds[0] - 10;
                }
                Game.player.setState(34);
              }
            } else if (Game.player.attached == null
                && Game.player.posY < bounds[3]
                && Actor.overlaps(Game.player.bounds, bounds)) {
              // An unattached player overlapping the block above its bottom either reacts by
              // state, lands on top when falling within its x range, or is pushed back out and
              // kicked.
              Actor.stuckTimer = 0;
              if (!Actor.isPassable(Game.player.state)
                  && Game.player.state != 6) {
                // State 32 is kicked with 2560; state 36 is nudged 12 pixels back, turned round
                // and reset to state 0.
                if (Game.player.state == 32) {
                  Game.player.kick(2560);
                } else if (Game.player.state == 36) {
                  Game.player.posX = Game.player.posX
                      + (Game.player.facingRight ? -12 : 12);
                  Game.player.facingRight = !Game.player.facingRight;
                  Game.player.setState(0);
                }
              } else if (Game.player.velY > 0
                  && Game.player.posX > bounds[0]
                  && Game.player.posX < bounds[2]) {
                // Landing places the player one pixel below the top edge with all motion and
                // fallAccel cleared.
                Game.player.posY = bounds[1] + 1;
                Game.player.velX = 0;
                Game.player.velY = 0;
                Game.player.fallAccel = 0;
                // State 27 following state 55 hands off to onEvent with Game.spawnCode instead of
                // riding.
                if (Game.player.state == 27
                    && Game.player.prevState == 55) {
                  Game.player.onEvent(21,
                      Game.spawnCode, 0, this);
                  return;
                }
                Game.player.attached = this;
                Game.player.setState(29);
                tryGrab(monster);
                // Any of these keys held or pressed on landing switches at once to state 23.
                if (Game.isHeld(16388) || Game.wasPressed(16388)
                    || (Game.player.facingRight
                        && (Game.isHeld(2)
                            || Game.wasPressed(2)))
                    || (!Game.player.facingRight
                        && (Game.isHeld(8)
                            || Game.wasPressed(8)))) {
                  Game.player.setState(23);
                }
              }else {
                // The player is set flush against the side it approached from, with accel and velX
                // zeroed, before the kick of 2560.
                if (Game.player.posX <= posX
                    && Game.player.velX > 0) {
                  Game.player.posX = posX
                      - (Game.player.bounds[2] - Game.player.bounds[0])
                          / 2
                      - (bounds[2] - bounds[0]) / 2;
                  Actor player = Game.player;
                  Game.player.accel = 0;
                  player.velX = 0;
                }else if (Game.player.posX > posX && Game.player.velX < 0) {
                  Game.player.posX = posX
                      + (Game.player.bounds[2] - Game.player.bounds[0])
                          / 2
                      + (bounds[2] - bounds[0]) / 2;
                  Actor player = Game.player;
                  Game.player.accel = 0;
                  player.velX = 0;
                }
                Game.player.kick(2560);
              }
            }
          }else if (Game.player.attached == this
              && (Game.player.state < 33
                  || Game.player.state > 35)) {
            // A rider outside states 33 to 35 is detached once it no longer overlaps the block.
            if (!Actor.overlaps(Game.player.bounds, bounds)) {
              Game.player.attached = null;
            }
          }
          // A state 15 player standing up to 12 pixels outside an edge and facing away from the
          // block, level with it, has velX zeroed.
          if ((Game.player.posX - bounds[2] < 12
              && Game.player.posX - bounds[2] > 0
              && Game.player.facingRight)
              || (bounds[0] - Game.player.posX < 12
                  && bounds[0] - Game.player.posX > 0
                  && !Game.player.facingRight)) {
            if (Game.player.attached == null
                && Game.player.posY >= bounds[1]
                && Game.player.posY <= bounds[3]) {
              if (Game.player.state == 15)
                Game.player.velX = 0;
            }
          }
          if (target2 == null && targetId != -1)
            target2 = Game.findActor(targetId);
        }
        break;
    }
  }

  private boolean stopAtWall(boolean left) {
    // Probes the tile one pixel past the chosen edge and 12 pixels above the bottom; any value
    // above 0 is a wall, so velX is zeroed and a sliding block is snapped to the tile boundary,
    // e.g. left edge 73 probes column 3 and moves that edge to 96. Returns false and changes
    // nothing when no wall is found.
    int x;
    if (left)
      x = bounds[0] - 1;
    else
      x = bounds[2] + 1;
    int y;
    y = bounds[3] - 12;
    if (Game.getTile(x / GRID, y / GRID) <= 0)
      return false;
    velX = 0;
    if (state == 5) {
      if (left)
        posX = (x / GRID + 1) * GRID + (posX - bounds[0]);
      else
        posX = (x / GRID) * GRID + (posX - bounds[2]);
    }
    return true;
  }

  private void launchPlayer() {
    switch (state) {
      case 7 :
      case 8 :
      case 9 :
        // Acts only while a player in one of the listed states overlaps the hit box during states
        // 7 to 9.
        if ((Game.player.state == 68
            || Game.player.state == 118
            || Game.player.state == 119
            || Game.player.state == 120
            || Game.player.state == 121
            || Game.player.state == 122)
            && Actor.overlaps(Game.player.bounds, hitBox)) {
          if (Actor.swingDown) {
            // With no target set (both coordinates 0) the player gets state 21 and speed 2048 in
            // the object's facing direction.
            if (Actor.targetX2 == 0 && Actor.targetY2 == 0) {
              Game.player.setState(21);
              Game.player.velX = facingRight ? 2048 : -2048;
            } else {
              // Velocity is one fourteenth of the offset to the target in 8-bit fixed point, e.g.
              // 140 pixels gives 2560; state 70 or 69 is picked by comparing targetDist with
              // displayPower.
              Game.player.velX = (Actor.targetX2 - Game.player.posX - (
                  facingRight ? 0 : 0) << 8) / 14;
              Game.player.velY = (Actor.targetY2 - Game.player.posY - 0 << 8)
                  / 14;
              Game.player.alpha = Actor.targetDist;
              if (Game.player.alpha < Game.player.displayPower) {
                Game.player.setState(70);
              } else {
                Game.player.setState(69);
              }
            }
          }else {
            // Without swingDown the player is held still in state 180 with timer 0 and airJumps
            // 30.
            Game.player.velX = 0;
            Game.player.velY = 0;
            Game.player.setState(180);
            Game.player.timer = 0;
            Game.player.airJumps = 30;
          }
        }
        break;
    }
  }

  private void updateTravel() {
    Actor player;
    switch (state) {
      // In state 0 a touch stores the screen position in relX and bounceCount and starts the
      // flight to the HUD; in state 1 a touch throws it at the player, and on arrival it adds to
      // the score.
      case 0 :
        player = Actor.isEnemyTurn ? Game.player2 : Game.player;
        if (collidesWith(player)) {
          setState(4);
          stateFlags |= 0x10;
          relX = posX - Game.cameraX;
          bounceCount = posY - Game.cameraY;
          Game.playSound(29);
        }
        break;
      case 1 :
        if (collidesWith(Game.player)) {
          accelX = Game.GRAVITY;
          // Velocity is a quarter of the offset in 8-bit fixed point, e.g. 40 pixels gives 10 <<
          // 8.
          velX = (Game.player.posX - posX) / 4 << 8;
          velY = (Game.player.posY - posY) / 4 << 8;
          setState(2);
          Game.playSound(29);
        }
        break;
      case 2 :
        if (checkFinished()) {
          velX = 0;
          velY = 0;
          posX = Game.player.posX;
          posY = Game.player.posY;
          slot = Game.player.slot + 1;
          setState(3);
          Game.score += 12;
          Game.playTone(3);
          // Score is capped at 100 after the bonus of 12.
          if (Game.score > 100)
            Game.score = 100;
          Game.scoreTimer = 0;
          Game.hud.posX = 21;
          Game.hud.posY = 71;
        }
        break;
      case 3 :
        if (checkFinished())
          Game.removeActor(this);
        break;
      case 4 :
        // Flies towards the HUD at screen position (80, 32).
        int dx;
        int dy;
        dx = 80 - relX;
        dy = 32 - bounceCount;
        int dist;
        if ((dist = Math.abs(dx) + Math.abs(dy)) < 20) {
          setState(5);
        }else {
          // Each frame moves 20 pixels (5120 / 256) split by Manhattan distance, e.g. dx 60 and dy
          // 40 give steps of 12 and 8; stopping within 20 pixels keeps it from overshooting.
          relX += dx * 5120 / dist >> 8;
          bounceCount += dy * 5120 / dist >> 8;
        }
        // Screen position is turned back into world coordinates so the pickup keeps its place on
        // screen while the camera scrolls.
        posX = relX + Game.cameraX;
        posY = bounceCount + Game.cameraY;
        break;
      case 5 :
        posX = Game.cameraX + 80;
        posY = Game.cameraY + 32;
        if (checkFinished()) {
          Game.playTone(3);
          Game.removeActor(this);
        }
        break;
    }
  }

  private void updateCamera() {
    // airJumps selects the mode: 0 sets scrollX from posX minus relX, 3 sets scrollY from posY,
    // and 4 and 5 follow the player, each only while the active player overlaps the region.
    Actor player;
    player = Actor.isEnemyTurn ? Game.player2 : Game.player;
    switch (airJumps) {
      case 0 :
        if (Actor.overlaps(player.bounds, bounds)) {
          if (player == Game.player) {
            // A player in states 64 to 66 leaves scrolling unchanged.
            if (Game.player.state == 64
                || Game.player.state == 65
                || Game.player.state == 66) {
              break;
            }
          }
          Game.scrollX = posX - relX;
        }
        break;
      case 1 :
        // Limits horizontal scrolling and actor movement to the region only when it overlaps
        // lockRect and reaches past it on both sides.
        if (Actor.overlaps(Game.lockRect, bounds) && bounds[0] < Game.lockRect[0]
            && bounds[2] > Game.lockRect[2]) {
          Game.scrollMinX = bounds[0];
          Game.scrollMaxX = bounds[2];
          Actor.clampBounds = true;
          Actor.minX = bounds[0];
          Actor.maxX = bounds[2];
        }
        break;
      case 3 :
        if (Actor.overlaps(player.bounds, bounds)) {
          Game.scrollY = posY - relX;
        }
        break;
      case 4 :
        if (Actor.overlaps(player.bounds, bounds)) {
          Game.scrollX = player.posX - relX;
        }
        break;
      case 5 :
        if (Actor.overlaps(player.bounds, bounds)) {
          Game.scrollY = player.posY - relX;
        }
        break;
      case 6 :
      case 7 :
        // On the enemy's turn entering the region sets mode 7 and limits scrolling and actors on
        // all four sides; once the turn is over mode 7 lifts every limit and becomes -1, so this
        // runs once.
        if (Actor.isEnemyTurn) {
          if (Actor.overlaps(player.bounds, bounds)) {
            airJumps = 7;
            Game.scrollMinX = bounds[0];
            Game.scrollMaxX = bounds[2];
            Game.scrollMinY = bounds[1];
            Game.scrollMaxY = bounds[3];
            // A region under 360 pixels tall is stretched down, e.g. 200 tall gets scrollMaxY at
            // scrollMinY plus 360.
            if (Game.scrollMaxY - Game.scrollMinY < 360)
              Game.scrollMaxY = Game.scrollMinY + 360;
            Actor.clampBounds = true;
            Actor.minX = bounds[0];
            Actor.maxX = bounds[2];
            Actor.minY = bounds[1];
            Actor.maxY = bounds[3];
          }
        }else {
          if (airJumps == 7) {
            stateFlags &= ~0x20;
            stateFlags &= ~0x80;
            Actor.clampBounds = false;
            Game.scrollMinX = 0;
            Game.scrollMaxX = 0;
            Game.scrollMinY = 0;
            Game.scrollMaxY = 0;
            airJumps = -1;
          }
        }
        break;
    }
  }
}
