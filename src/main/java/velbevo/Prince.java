/*
 * Drives the player character as a state machine. update advances the animation, alerts nearby
 * guards, turns toward the partner while holding, and then dispatches on state to one handler.
 * Each handler reads the static input flags in GameScreen, the animation frame and tiles from
 * GameScreen.level to pick the next state. setState applies falling, collision, holding and
 * levelStarted side effects before delegating to Actor. GameScreen.releaseFlag is set whenever a
 * held key is acted on, so one press is not handled twice. Positions are pixels, with tiles 8 px
 * wide, hence the >> 3 and & ~7 arithmetic.
 */
package velbevo;

import com.nokia.mid.ui.DirectGraphics;

public class Prince extends Actor {
	boolean hanging;
	boolean holding;
	boolean pressed;
	/**
	 * Counts falling updates since onFall reset it; handleFall turns it into landing damage.
	 */
	int idleTicks;
	boolean landed;
	/**
	 * Opponent used by the sword states. Each use checks it for null except handleFollowPartner,
	 * which state 21 reaches only after such a check.
	 */
	Guard partner;
	/**
	 * Actor halted at frame 3 of states 24, 25 and 26. It must be set before those states run,
	 * because it is used without a null check.
	 */
	Actor companion;
	boolean busy;

	/**
	 * Returns hanging, which decideIdle sets and handleAir clears during jump frames 1 to 3.
	 */
	boolean canMove() {
		return hanging;
	}

	public Prince(boolean fromFile) {
		if (fromFile) // fromFile
			load("p", false, false);
		health = 3;
		direction = DIRECTION_RIGHT;
		collidable = true;
		falling = true;
		holding = false;
		landed = false;
		dead = false;
	}

	void respawn() {
		// Needs switchCount of at least 1. The spawn point is (linkType, exitRow) only when the
		// last switch is variant 3, that switch is halted and the prince died; otherwise it is
		// (ropeCount, potionCount). Health is tested before it is reset to 3.
		if (GameScreen.level.switches[GameScreen.level.switchCount - 1].variant == 3
				&& GameScreen.level.switches[GameScreen.level.switchCount - 1].halted
				&& health == 0) {
			posX = GameScreen.level.linkType;
			posY = GameScreen.level.exitRow;
		} else {
			posX = GameScreen.level.ropeCount;
			posY = GameScreen.level.potionCount;
		}
		pressed = false;
		health = 3;
		direction = DIRECTION_RIGHT;
		GameScreen.levelStarted = true;
		GameScreen.level.resetLevel();
		setState(0, 0);
		busy = false;
	}

	/**
	 * Side effects run before the Actor transition. States without a case pass straight through.
	 * levelStarted is cleared by states 11, 14, 15, 19 and 20 and set by 0 and 16.
	 */
	void setState(int newState, int frame) {
		switch (newState) {
		case 0:
			startFalling();
			enableCollision();
			GameScreen.levelStarted = true;
			holding = false;
			busy = false;
			landed = false;
			break;
		// Entering states 1, 2 or 3 marks the prince as landed.
		case 1:
			landed = true;
			break;
		case 2:
			startFalling();
			enableCollision();
			landed = true;
			break;
		case 3:
			landed = true;
			break;
		case 4:
			stopFalling();
			break;
		case 6:
			stopFalling();
			disableCollision();
			break;
		case 9:
			stopFalling();
			disableCollision();
			break;
		case 11:
			stopFalling();
			disableCollision();
			GameScreen.levelStarted = false;
			break;
		case 14:
			startFalling();
			GameScreen.levelStarted = false;
			holding = true;
			busy = false;
			break;
		case 15:
			GameScreen.levelStarted = false;
			busy = false;
			holding = false;
			break;
		case 16:
			GameScreen.levelStarted = true;
			startFalling();
			enableCollision();
			break;
		case 19:
			GameScreen.levelStarted = false;
			break;
		case 20:
			GameScreen.levelStarted = false;
			break;
		}
		super.setState(newState, frame);
	}

	void move() {
		// Draws the sprite and does not move it. For state 9 facing left, frames 4 and later are
		// drawn 4 px further left, and posX is restored afterwards, so the logical position is
		// unchanged.
		if (state == 9) {
			if (direction != DIRECTION_RIGHT) {
				// shift the sprite left while drawing the later crouch frames
				if (frameIndex >= 4)
					posX -= 4;
				super.draw(0);
				if (frameIndex >= 4)
					posX += 4;
			} else
				super.draw(0);
		} else
			super.draw(0);
	}

	void update() {
		super.update();
		// Runs on every update, so guards in range are alerted whatever the state; the return
		// value is ignored here.
		checkOpponentContact();
		if (holding) {
			if (partner != null)
				adjustFacing();
		}
		// States with no case, such as 12 or 40, only advance the animation through super.update.
		switch (state) {
		case -1:
			handleFall();
			break;
		case 0:
			decideIdle();
			break;
		case 1:
			handleStartRun();
			break;
		case 2:
			checkDrop();
			break;
		case 3:
			handleGrab();
			break;
		case 4:
			handleAir();
			break;
		case 5:
			flipFacing();
			break;
		case 6:
			handleBackstep();
			break;
		case 10:
			handleReverse();
			break;
		case 13:
			handleLand();
			break;
		case 8:
			handleIdleHang();
			break;
		case 9:
			handleCrouch();
			break;
		case 7:
			handleDropDown();
			break;
		case 11:
			handleRespawn();
			break;
		case 14:
			handleHold();
			break;
		case 15:
			handleIdle();
			break;
		case 16:
			handleEnemyApproach();
			break;
		case 17:
			handleRecover();
			break;
		case 18:
			handleWait();
			break;
		case 19:
			handleLeap();
			break;
		case 20:
			handleRelease();
			break;
		case 21:
			handleFollowPartner();
			break;
		case 22:
			handleCrawl();
			break;
		case 23:
			handleTurn();
			break;
		case 24:
			handleRecoverHealth();
			break;
		case 25:
			handleFullHealth();
			break;
		case 26:
			handleHealPartner();
			break;
		}
	}

	/**
	 * Input is checked in a fixed order, so only the first held key acts: left, right, up, down,
	 * then sword or the queued action. Pressing the key opposite the facing starts turn state 5;
	 * pressing the facing key runs (state 1) only if 4 px ahead are clear.
	 */
	void decideIdle() {
		hanging = true;
		if (GameScreen.leftHeld) {
			if (direction == DIRECTION_RIGHT)
				setState(5, 5);
			else if (isClear(4, 0))
				setState(1, 1);
		} else if (GameScreen.rightHeld) {
			if (direction != DIRECTION_RIGHT)
				setState(5, 5);
			else if (isClear(4, 0))
				setState(1, 1);
		} else if (GameScreen.upHeld)
			checkLedge();
		else if (GameScreen.downHeld) {
			if (isPathClear()) {
				if (direction == DIRECTION_RIGHT)
					posX = (posX & ~7) + 4;
				else
					posX = (posX & ~7) + 3;
				setState(9, 10);
			} else {
				// Tests the edge behind by flipping facing, calling isPathClear, and flipping back
				// on both branches. A clear edge behind starts state 10, which turns round at its
				// end.
				direction ^= 0x2000;
				if (isPathClear()) {
					setState(10, 5);
					direction ^= 0x2000;
				} else
					direction ^= 0x2000;
			}
		} else if (GameScreen.swordHeld || GameScreen.actionQueued) {
			// Steps 5 px back when less than 8 px are free ahead, then raises the weapon in state
			// 14, which sets holding.
			if (!isClear(8, 0)) {
				if (direction == DIRECTION_RIGHT)
					posX -= 5;
				else
					posX += 5;
			}
			setState(14, 14);
		}
	}

	/**
	 * Looks for a ledge tile six tile rows above the feet. Tile 14 is searched when facing left
	 * and tile 15 when facing right. The current column is tried first, then one column ahead and
	 * one behind, and posX moves 8 px only when the wanted tile is found there.
	 */
	void checkLedge() {
		short tile;
		if (direction != DIRECTION_RIGHT) {
			tile = GameScreen.level.tileAt(posX >> 3, (posY >> 3) - 6);
			if (tile != 14) {
				tile = GameScreen.level.tileAt((posX - 8) >> 3, (posY >> 3) - 6);
				if (tile == 14)
					posX -= 8;
				else {
					tile = GameScreen.level.tileAt((posX + 8) >> 3, (posY >> 3) - 6);
					if (tile == 14)
						posX += 8;
				}
			}
		} else {
			tile = GameScreen.level.tileAt(posX >> 3, (posY >> 3) - 6);
			if (tile != 15) {
				tile = GameScreen.level.tileAt((posX + 8) >> 3, (posY >> 3) - 6);
				if (tile == 15)
					posX += 8;
				else {
					tile = GameScreen.level.tileAt((posX - 8) >> 3, (posY >> 3) - 6);
					if (tile == 15)
						posX -= 8;
				}
			}
		}
		if (tile == 14 || tile == 15) {
			// A tile of the other kind cannot be climbed from this side, so the prince only jumps
			// in place (state 4), and only if 16 px are clear.
			if (direction != DIRECTION_RIGHT && tile == 15 || direction == DIRECTION_RIGHT && tile == 14) {
				if (isClear(16, 0))
					setState(4, 4);
				return;
			}
			// Any spike that covers the point one column behind at posY - 44 cancels the climb and
			// turns it into a jump.
			for (int i = 0, count = GameScreen.level.spikeCount; i < count; i++) {
				int dx = direction == DIRECTION_RIGHT ? -8 : 8;
				if (GameScreen.level.spikes[i].canSee(posX + dx, posY - 44)) {
					setState(4, 4);
					return;
				}
			}
			// Snaps to the column edge (facing left) or its centre (facing right) before climb
			// state 6, which leads into state 13.
			if (direction != DIRECTION_RIGHT)
				posX = posX & ~7;
			else
				posX = (posX & ~7) + 4;
			setState(6, 6);
		} else if (isClear(16, 0))
			setState(4, 4);
	}

	/**
	 * Same probe as checkLedge, but with posY + 16, for catching a ledge while falling with up
	 * held. Returns true only when it has switched to state 13.
	 */
	boolean tryEnterLedge() {
		short tile;
		if (direction != DIRECTION_RIGHT) {
			tile = GameScreen.level.tileAt(posX >> 3, ((posY + 16) >> 3) - 6);
			if (tile != 14) {
				tile = GameScreen.level.tileAt((posX - 8) >> 3, ((posY + 16) >> 3) - 6);
				if (tile == 14)
					posX -= 8;
				else {
					tile = GameScreen.level.tileAt((posX + 8) >> 3,
							((posY + 16) >> 3) - 6);
					if (tile == 14)
						posX += 8;
				}
			}
		} else {
			tile = GameScreen.level.tileAt(posX >> 3, ((posY + 16) >> 3) - 6);
			if (tile != 15) {
				tile = GameScreen.level.tileAt((posX + 8) >> 3,
						((posY + 16) >> 3) - 6);
				if (tile == 15)
					posX += 8;
				else {
					tile = GameScreen.level.tileAt((posX - 8) >> 3,
							((posY + 16) >> 3) - 6);
					if (tile == 15)
						posX -= 8;
				}
			}
		}
		if (tile == 14 || tile == 15) {
			if (direction != DIRECTION_RIGHT && tile == 15 || direction == DIRECTION_RIGHT && tile == 14) {
				return false;
			}
			if (direction != DIRECTION_RIGHT)
				posX = posX & ~7;
			else
				posX = (posX & ~7) + 4;
			// Snaps y to the last pixel of its 8-px row. For example, posY 101 becomes 96 + 7 =
			// 103.
			posY = (posY & ~7) + 7;
			setState(13, 9);
			return true;
		}
		return false;
	}

	void handleStartRun() {
		if (!isAnimationEnd())
			return;
		// At the end of the run-start animation, keep running if the facing key is still held;
		// otherwise stop in state 3.
		if (direction != DIRECTION_RIGHT) {
			if (GameScreen.leftHeld) {
				GameScreen.releaseFlag = true;
				setState(2, 2);
				return;
			}
		} else if (GameScreen.rightHeld) {
			GameScreen.releaseFlag = true;
			setState(2, 2);
			return;
		}
		setState(3, 13);
	}

	/**
	 * Runs each update of state 2. Up with 16 px clear starts a running jump on sequence 22. The
	 * frame 3, tick 1 checkpoint is where the run either loops or ends.
	 */
	void checkDrop() {
		if (GameScreen.upHeld && isClear(16, 0)) {
			setState(4, 22);
			return;
		}
		// Without releaseFlag, the run ends at the checkpoint: holding the opposite key turns
		// while running (state 23), anything else stops (state 3).
		if (!GameScreen.releaseFlag) {
			if (frameIndex == 3 && frameTick == 1) {
				if ((direction == DIRECTION_RIGHT && GameScreen.leftHeld)
						|| (direction != DIRECTION_RIGHT && GameScreen.rightHeld))
					setState(23, 23);
				else
					setState(3, 3);
			}
		} else {
			// With releaseFlag, running into anything within 8 px stops at once. Otherwise the run
			// restarts at the checkpoint, alternating between sequences 2 and 24.
			if (!isClear(8, 0))
				setState(3, 3);
			else if (frameIndex == 3 && frameTick == 1) {
				if (currentSequence == sequences[2])
					setState(2, 24);
				else
					setState(2, 2);
			}
		}
	}

	void handleTurn() {
		if (!isAnimationEnd())
			return;
		// Turns at the end of the animation. The prince keeps running in the new direction only if
		// its key is held and 8 px are clear; otherwise he stops.
		direction ^= 0x2000;
		if ((direction != DIRECTION_RIGHT && GameScreen.leftHeld) || (direction == DIRECTION_RIGHT && GameScreen.rightHeld)) {
			if (isClear(8, 0)) {
				GameScreen.releaseFlag = true;
				setState(2, 2);
				return;
			}
		}
		setState(3, 3);
	}

	void handleGrab() {
		// Up can still turn a stop into a jump until the stop animation ends.
		if (GameScreen.upHeld && isClear(16, 0)) {
			setState(4, 22);
			return;
		}
		if (!isAnimationEnd())
			return;
		// Centres the prince in its 8-px column before idling.
		posX = (posX & ~7) + 4;
		setState(0, 0);
	}

	void handleAir() {
		if (frameIndex >= 1 && frameIndex <= 3)
			hanging = false;
		else
			hanging = true;
		// After frame 4, losing the floor 8 px below starts falling and sets landed, which makes
		// handleFall call move(2, 0).
		if (frameIndex > 4) {
			if (GameScreen.level.collisionAt(posX, posY + 8, false) == -1) {
				startFalling();
				landed = true;
			}
		}
		// From frame 7 onward, the facing key cuts the jump short into a run.
		if (frameIndex >= 7)
			if (direction != DIRECTION_RIGHT) {
				if (GameScreen.leftHeld) {
					GameScreen.releaseFlag = true;
					setState(2, 2);
				}
			} else {
				if (GameScreen.rightHeld) {
					GameScreen.releaseFlag = true;
					setState(2, 2);
				}
			}
		if (!isAnimationEnd())
			return;
		// Returns to the sword stance (16) instead of idle while holding.
		if (!holding)
			setState(0, 0);
		else
			setState(16, 16);
	}

	void flipFacing() {
		if (!isAnimationEnd())
			return;
		direction ^= 0x2000;
		setState(0, 0);
	}

	void handleBackstep() {
		if (!isAnimationEnd())
			return;
		setState(13, 9);
	}

	void handleLand() {
		if (!isAnimationEnd())
			return;
		posX = (posX & ~7) + 4;
		setState(0, 0);
	}

	void handleIdleHang() {
		if (!isAnimationEnd())
			return;
		if (!holding)
			setState(0, 0);
		else
			setState(16, 16);
	}

	void handleCrouch() {
		if (!isAnimationEnd())
			return;
		// Facing left, x shifts 4 px left before the hang, which matches the 4-px offset move()
		// draws during crouch frames 4 and later.
		if (direction != DIRECTION_RIGHT)
			posX -= 4;
		setState(7, 7);
	}

	void handleDropDown() {
		// While hanging, up climbs back (posY - 1, state 13) and down lets go into a fall.
		// downHeld is cleared so the same press does not act again.
		if (GameScreen.upHeld) {
			posY--;
			setState(13, 9);
		} else if (GameScreen.downHeld) {
			if (direction != DIRECTION_RIGHT)
				posX++;
			onFall();
			GameScreen.downHeld = false;
		}
	}

	void handleReverse() {
		if (!isAnimationEnd())
			return;
		direction ^= 0x2000;
		if (direction == DIRECTION_RIGHT)
			posX = (posX & ~7) + 4;
		else
			posX = (posX & ~7) + 3;
		setState(9, 10);
	}

	/**
	 * Looks for an edge tile at foot level to climb down. Facing left it probes posX + 2 and then
	 * posX + 10 for tile 14; facing right it probes posX and then posX - 8 for tile 15. posX
	 * shifts only when the wanted tile is found. Returns true only if that tile is found and no
	 * spike covers the spot.
	 */
	boolean isPathClear() {
		int x = posX;
		short tile;
		if (direction != DIRECTION_RIGHT) {
			tile = GameScreen.level.tileAt((posX + 2) >> 3, posY >> 3);
			if (tile != 14) {
				tile = GameScreen.level.tileAt((posX + 10) >> 3, posY >> 3);
				if (tile == 14)
					posX += 10;
			} else if (GameScreen.level.tileAt(posX >> 3, posY >> 3) != 14)
				posX += 2;
		} else {
			tile = GameScreen.level.tileAt(posX >> 3, posY >> 3);
			if (tile != 15) {
				tile = GameScreen.level.tileAt((posX - 8) >> 3, posY >> 3);
				if (tile == 15)
					posX -= 8;
			}
		}
		if (tile == 14 || tile == 15) {
			if (direction == DIRECTION_RIGHT && tile == 14)
				return false;
			else if (direction != DIRECTION_RIGHT && tile == 15)
				return false;
			// A spike covering the point one column behind at posY + 2 rejects the edge, and posX
			// is reset to where the call started.
			for (int i = 0, count = GameScreen.level.spikeCount; i < count; i++) {
				int dx = direction == DIRECTION_RIGHT ? -8 : 8;
				if (GameScreen.level.spikes[i].canSee(posX + dx, posY + 2)) {
					posX = x;
					return false;
				}
			}
			return true;
		}
		return false;
	}

	void handleFall() {
		// Falls at most 6 px per update and stops just before a collision.
		for (int i = 0; i < 6; i++) {
			if (GameScreen.level.collisionAt(posX, posY + 1, true) != -1)
				break;
			posY++;
		}
		if (landed)
			move(2, 0);
		if (GameScreen.upHeld) {
			if (tryEnterLedge())
				return;
		}
		if (GameScreen.level.collisionAt(posX, posY + 1, true) != -1) {
			landed = false;
			// Lifts the prince out of any collision he has sunk into before landing.
			while (GameScreen.level.collisionAt(posX, posY, true) != -1)
				posY--;
			// Fall damage depends on airborne updates: 11 to 19 cost 1 health and 20 or more cost
			// 5. For example, 15 ticks costs 1, so health 3 becomes 2. If he dies, die() has
			// already switched to state 11, so state 8 must not override it.
			if (idleTicks >= 11) {
				if (idleTicks >= 20)
					loseHealth(5);
				else
					loseHealth(1);
				if (health <= 0)
					return;
			}
			setState(8, 8);
		} else
			idleTicks++;
	}

	void handleRespawn() {
		if (!isAnimationEnd())
			return;
		respawn();
	}

	void handleHold() {
		if (!isAnimationEnd())
			return;
		setState(16, 16);
	}

	void handleIdle() {
		if (!isAnimationEnd())
			return;
		setState(0, 0);
	}

	void handleEnemyApproach() {
		if (!isAnimationEnd())
			return;
		// In the stance, each input is used once. Pressing toward the facing steps forward (17),
		// and pressing away steps back (18).
		if (GameScreen.leftHeld && !GameScreen.releaseFlag) {
			GameScreen.releaseFlag = true;
			if (direction == DIRECTION_RIGHT)
				setState(18, 18);
			else
				setState(17, 17);
		} else if (GameScreen.rightHeld && !GameScreen.releaseFlag) {
			GameScreen.releaseFlag = true;
			if (direction != DIRECTION_RIGHT)
				setState(18, 18);
			else
				setState(17, 17);
		} else {
			// Sword or a pending busy flag sheathes (state 15, which clears holding).
			if (GameScreen.swordHeld || busy) {
				setState(15, 15);
				busy = false;
			} else if (GameScreen.attackHeld && !GameScreen.releaseFlag) {
				GameScreen.releaseFlag = true;
				// Attack sheathes instead of striking when an action is queued and no guard is in
				// range; otherwise it strikes (19).
				if (GameScreen.actionQueued && !checkOpponentContact()) {
					setState(15, 15);
					busy = false;
				} else
					setState(19, 19);
			} else if ((GameScreen.upPressed || GameScreen.upHeld) && !GameScreen.releaseFlag) {
				GameScreen.releaseFlag = true;
				// Up strikes (20) unless the partner is in the first three frames of state 6. In
				// that case it counters (21) only within 36 px on the side the prince faces;
				// otherwise nothing happens, though the key is still used up.
				if (partner != null) {
					if (partner.state != 6 || partner.frameIndex >= 3) {
						setState(20, 20);
					} else if ((direction != DIRECTION_RIGHT && posX < partner.posX + 36)
							|| (direction == DIRECTION_RIGHT && posX > partner.posX - 36)) {
						setState(21, -1);
					}
				} else
					setState(20, 20);
			}
		}
	}

	void handleRecover() {
		if (!isAnimationEnd())
			return;
		setState(16, 16);
	}

	void handleWait() {
		if (!isAnimationEnd())
			return;
		setState(16, 16);
	}

	void handleLeap() {
		// At frame 4 the strike lands only when the partner is at least 20 px away and at most 36
		// px ahead. For example, prince at 100 facing right and partner at 130: the distance is
		// 30, and 130 is within 136, so the partner loses health.
		if (frameIndex == 4 && partner != null
				&& partner.state != 8) {
			int dist = posX - partner.posX;
			if (dist < 0)
				dist = -dist;
			if (dist < 20)
				return;
			if (direction == DIRECTION_RIGHT) {
				if (partner.posX <= posX + 36 && partner.posX > posX)
					partner.loseHealth();
			} else if (partner.posX >= posX - 36 && partner.posX < posX)
				partner.loseHealth();
		}
		if (!isAnimationEnd())
			return;
		GameScreen.levelStarted = true;
		setState(17, 17);
	}

	void loseHealth(int amount) {
		if (dead)
			return;
		health -= amount;
		if (health <= 0)
			die();
	}

	void die() {
		health = 0;
		GameScreen.playSound(0);
		setState(11, 12);
	}

	void onFall() {
		GameScreen.levelStarted = true;
		setState(-1, 11);
		idleTicks = 0;
		stopFalling();
	}

	void handleRelease() {
		// When coming from the counter state 21, calls move(-1, 0) while within 32 px of the
		// partner on the facing side.
		if (previousState == 21 && partner != null) {
			if (direction == DIRECTION_RIGHT) {
				if (posX > partner.posX - 32)
					move(-1, 0);
			} else {
				if (posX < partner.posX + 32)
					move(-1, 0);
			}
		}
		// Attack at frame 2 chains straight into another strike.
		if (frameIndex == 2 && GameScreen.attackHeld && !GameScreen.releaseFlag) {
			GameScreen.releaseFlag = true;
			setState(19, 19);
			return;
		} else {
			if (!isAnimationEnd())
				return;
		}
		setState(16, 16);
	}

	void handleFollowPartner() {
		// Waits for the partner to reach frame 2, then forces it into state 7, stamps its
		// lastActionTick with its tickCount, and follows up with state 20.
		if (partner.frameIndex >= 2) {
			partner.setState(7, 8);
			partner.lastActionTick = partner.tickCount;
			setState(20, 20);
		}
	}

	void handleHit() {
		loseHealth(1);
		// A hit that kills stops here, because die() has already chosen the death state.
		if (health <= 0)
			return;
		GameScreen.playSound(5);
		holding = true;
		startFalling();
		setState(22, 21);
	}

	void handleCrawl() {
		if (!isAnimationEnd())
			return;
		setState(16, 16);
	}

	void drawHealth() {
		// Draws one pip per health point; with health 5 the last pip's clip starts at x = 51.
		for (int i = 0; i < health; i++) {
			// Pips are 9 px apart. Each draw offsets the image so its region from (115, 149) lands
			// in the clip; 20 is TOP|LEFT.
			GameScreen.graphics.setClip(15 + 9 * i, 8, 42, 6);
			GameScreen.graphics.drawImage(GameScreen.images[0], -115 + 9 * i + 15, -141,
					20);
		}
	}

	void adjustFacing() {
		int dist = posX - partner.posX;
		if (dist < 0)
			dist = -dist;
		// Keeps the facing unchanged while within 15 px of the partner, and otherwise turns toward
		// it.
		if (dist < 16)
			return;
		if (direction == DIRECTION_RIGHT) {
			if (posX > partner.posX)
				direction = DirectGraphics.FLIP_HORIZONTAL;
		} else {
			if (posX <= partner.posX)
				direction = DIRECTION_RIGHT;
		}
	}

	void restorePosition() {
		posX = GameScreen.level.torchCount;
		posY = GameScreen.level.swordCount;
	}

	boolean checkOpponentContact() {
		for (int i = 0, count = GameScreen.level.guardCount; i < count; i++) {
			// A guard counts as in range within 119 px horizontally and 2 px vertically. The first
			// guard in range is alerted and ends the scan, so later guards are not visited in that
			// call.
			if (posX < GameScreen.level.guards[i].posX + 120
					&& posX > GameScreen.level.guards[i].posX - 120
					&& posY < GameScreen.level.guards[i].posY + 3
					&& posY > GameScreen.level.guards[i].posY - 3) {
				GameScreen.level.guards[i].startAlert();
				return true;
			}
			// A guard out of range that still owns the overlay is reset to alert phase 0, and the
			// overlay is cleared.
			if (GameScreen.overlay == GameScreen.level.guards[i]) {
				GameScreen.level.guards[i].alertPhase = 0;
				GameScreen.overlay = null;
			}
		}
		return false;
	}

	void handleRecoverHealth() {
		// The effect runs on every update while frame 3 shows, and the actor is halted at the same
		// time.
		if (frameIndex == 3) {
			companion.halted = true;
			health++;
		}
		if (!isAnimationEnd())
			return;
		setState(0, 0);
	}

	void handleFullHealth() {
		if (frameIndex == 3) {
			companion.halted = true;
			// Sets health to 5, above the 3 that respawn and the constructor give.
			health = 5;
		}
		if (!isAnimationEnd())
			return;
		setState(0, 0);
	}

	void handleSleep() {
		startFalling();
		setState(20, 20);
	}

	void handleHealPartner() {
		if (frameIndex == 3) {
			companion.halted = true;
			// This state costs health instead of restoring it; if that kills, die() has switched
			// to state 11, so idle is skipped.
			loseHealth(1);
		}
		if (!isAnimationEnd())
			return;
		if (health > 0)
			setState(0, 0);
	}
}
