/**
 * Keeps one actor's position, velocity, animation state and ground and wall probe values, and runs
 * its per-tick logic: player input for the primary actor and a chase state machine for followers.
 * handleInput turns held inputs into facing changes, turns and runs, and hands off to startRun or
 * updateIdle. updateAi compares this actor with Battle.primaryActor and moves it through walking,
 * jumping, climbing and carrying states. isTargetInRange, checkGrabTarget and checkStompTarget
 * test the shared cachedActor and report through static flags. The static probe and input fields
 * are shared by every Actor, so each value only holds for the actor that last wrote it.
 */
public final class Actor {
	public int subX;
	public int subY;
	public int flags;
	/**
	 * prevState, queuedState and state start at -1 until a state is assigned; updateAi clamps any
	 * state of zero or below to 0.
	 */
	public int prevState = -1;
	public int queuedState = -1;
	public int state = -1;
	public int stepCount;
	public int frameTick;
	public int phase2;
	public int[] bounds;
	public int[] boundsEdge;
	public AnimationSet animations;
	public Actor partner;
	public int velocityX;
	public int velocityY;
	public int accelX;
	public int accelY;
	public int posX;
	public int posY;
	public boolean facingLeft;
	public int counter;
	public int mode2;
	public static boolean godMode;
	public static boolean paused;
	public static int frameCounter;
	public Actor platform;
	/**
	 * Shared target read by isTargetInRange, checkGrabTarget and checkStompTarget; each returns
	 * early or reports false when it is null.
	 */
	public static Actor cachedActor;

	private int airTime;
	private int tileAbove;
	private int groundDistA;
	private int groundDistB;
	private int frontTileL;
	private int frontTileR;
	private int leftSpan;
	private int rightSpan;

	public boolean active2;
	/**
	 * These probes are static, so updateAi reads them straight after its own updatePosition call,
	 * before another actor can change them.
	 */
	private static int sideHitL;
	private static int sideHitR;
	private static int cornerL;
	private static int cornerR;
	private static int edgeL;
	private static int edgeR;
	private static int ledgeL;
	private static int ledgeR;
	private static int fallStartY;
	private static int noGroundTicks;
	/**
	 * handleInput sets both to true every tick; updateIdle and startRun clear them when the actor
	 * has neither active2 nor a platform.
	 */
	private static boolean canPressLeft;
	private static boolean canPressRight;
	private static boolean attackReady;
	static boolean armed;
	static boolean canBeat;
	public static int difficulty2;
	static int lastStateId;
	public static boolean inVehicle;
	static boolean animLocked;
	static int angle;
	static int playerActor;
	static int altPlayerSlot;
	static int activeActor;
	static int flagW;
	public static byte[] packetBuffer;

	/**
	 * Advances states that end by moving the actor or by handing control elsewhere once
	 * checkFinished reports completion.
	 */
	private void applyStateEffects() {
		switch (state) {
			case 24 :
				updatePosition(true);
				// The first clause is already covered by groundDistA >= 12, so in effect the actor
				// falls when either ground probe is 12 or more; otherwise vertical acceleration
				// stays at 1536.
				if (groundDistA >= 12 && tileAbove >= 12 && tileAbove != 23
						|| groundDistA >= 12 || groundDistB >= 12) {
					fallStartY = posY;
					applyFallState(false);
				} else {
					accelY = 1536;
				}
				break;
			case 26 :
				if (checkFinished()) {
					setState(0);
					Battle.introTicks = 27;
					inVehicle = false;
					Battle.inBattle = true;
				}
				break;
			case 71 :
				if (checkFinished()) {
					// Shifts 70 pixels in the facing direction, then flips facing; facing right at
					// posX 100 ends at 170, facing left.
					posX += facingLeft ? -70 : 70;
					setState(0);
					facingLeft = !facingLeft;
				}
				break;
			case 85 :
				// Waits until Battle.secondaryActor leaves state 28, then drops 63 pixels and
				// re-enters state 24.
				if (Battle.secondaryActor.state != 28) {
					posY += 63;
					setState(24);
				}
				break;
			case 107 :
				velocityY = 0;
				velocityX = 0;
				break;
		}
	}

	/**
	 * Returns false only when the actor has no support (neither active2 nor platform) and is about
	 * to be launched.
	 */
	private boolean handleInput() {
		counter = 0;
		getScreenBounds();
		canPressLeft = true;
		canPressRight = true;
		// In state 11, holding the key for the current facing enters state 12 and moves, faster
		// once keyRepeatCount reaches 4; holding the opposite key only turns the actor.
		if (state == 11) {
			canPressLeft = false;
			if (Battle.heldInput(4112)) {
				if (facingLeft) {
					setState(12);
					if (!isFacingWall() && !canClimb())
						velocityX = Battle.keyRepeatCount < 4 ? -1280
								: -2304;
					else
						velocityX = 0;
				} else
					facingLeft = true;
			} else if (Battle.heldInput(8256))
				if (!facingLeft) {
					setState(12);
					if (!isFacingWall() && !canClimb())
						velocityX = Battle.keyRepeatCount < 4 ? 1280 : 2304;
					else
						velocityX = 0;
				} else
					facingLeft = false;
			// Unless 16388 is held, state 11 ends here; holding it falls through to the general
			// handling below.
			if (!Battle.heldInput(16388)) {
				if (!active2 && platform == null)
					return false;
				return true;
			}
		}
		// State 2 holds still until the animation ends, then flips facing and starts running; it
		// returns true even if startRun fails.
		if (state == 2) {
			velocityX = 0;
			if (checkFinished()) {
				facingLeft = !facingLeft;
				startRun();
			}
			return true;
		}
		if (Battle.heldInput(33024)) {
			if (velocityX != 0 && platform == null) {
				setState(12);
				return true;
			}
		} else {
			// Input 1 needs support; with it, both velocities are cleared before entering state
			// 69.
			if (Battle.heldInput(1) && (active2 || platform != null)) {
				velocityX = 0;
				velocityY = 0;
				setState(69);
				return true;
			}
			// The key for the current facing runs; the opposite key while running (state 1) enters
			// turn state 2; otherwise it only flips facing and continues to updateIdle.
			if (Battle.heldInput(8256)) {
				if (!facingLeft)
					return startRun();
				if (state == 1) {
					velocityX = 0;
					setState(2);
					return true;
				}
				facingLeft = false;
			} else if (Battle.heldInput(4112)) {
				if (facingLeft)
					return startRun();
				if (state == 1) {
					velocityX = 0;
					setState(2);
					return true;
				}
				facingLeft = true;
			} else if (state == 1 && noGroundTicks >= 8 && !checkFinished()) {
				setState(0);
				velocityX = 0;
				return true;
			}
		}
		return updateIdle();
	}

	/**
	 * Stops all motion; an unsupported actor is launched, both presses are blocked and false is
	 * returned.
	 */
	private boolean updateIdle() {
		velocityX = 0;
		velocityY = 0;
		if (!active2 && platform == null) {
			launch(0);
			canPressLeft = false;
			canPressRight = false;
			return false;
		}
		if (airTime > 12)
			setState(11);
		if (state == 11) {
			// Tiles are 24 pixels: posX 100 and a bounds top of 50 read column 4, row 1, the row
			// above the actor's top edge.
			if (Battle.getTile(posX / 24, bounds[1] / 24 - 1) <= 12)
				if (Battle.heldInput(16388)) {
					setState(13);
					Battle.clearInput();
				}
		} else if (Battle.heldInput(33024))
			setState(10);
		else if (checkFinished())
			setState(0);
		return true;
	}

	/**
	 * Sets run speed from the ground and front tile probes, then derives vertical speed from the
	 * slope; false means the run could not start.
	 */
	private boolean startRun() {
		velocityY = 0;
		if (!active2 && platform == null) {
			launch(0);
			canPressLeft = false;
			canPressRight = false;
			return false;
		}
		// A tile value of 10 or more at the actor's top edge enters state 10 instead of running.
		if (Battle.getTile(posX / 24, bounds[1] / 24) >= 10) {
			setState(10);
			return false;
		}
		// A front tile of 8 with groundDistA from 19 to 23 stops the actor rather than running
		// into it.
		if (groundDistA > 18 && groundDistA <= 23
				&& (facingLeft && frontTileL == 8 || !facingLeft
						&& frontTileR == 8)) {
			setState(0);
			velocityX = 0;
		} else if (state != 11 && state != 12) {
			// noGroundTicks resets only when entering state 1 from another state, so it keeps
			// counting through one continuous run.
			if (state != 1)
				noGroundTicks = 0;
			setState(1);
			// On ground values 24 to 27 speed depends on direction: facing left, 24 or 25 gives
			// -512 and 26 or 27 gives -3072; facing right, the pairings are mirrored.
			if (groundDistA == 25 || groundDistA == 24
					|| groundDistA == 26 || groundDistA == 27) {
				if (facingLeft) {
					if (groundDistA == 25 || groundDistA == 24)
						velocityX = -512;
					else
						velocityX = -3072;
				} else if (groundDistA == 26 || groundDistA == 27)
					velocityX = 512;
				else
					velocityX = 3072;
			} else if (facingLeft) {
				// Front tiles 18 to 23 slow the run from 2560 to 1024.
				if (frontTileL >= 18 && frontTileL <= 23)
					velocityX = -1024;
				else
					velocityX = -2560;
			} else if (frontTileR >= 18 && frontTileR <= 23)
				velocityX = 1024;
			else
				velocityX = 2560;
		}
		// Vertical speed follows the slope of the ground tile.
		if (groundDistA == 14 || groundDistA == 15 || groundDistA == 24
				|| groundDistA == 25)
			velocityY = velocityX >> 1;
		else if (groundDistA == 17 || groundDistA == 16 || groundDistA == 27
				|| groundDistA == 26)
			velocityY = -velocityX >> 1;
		else if (groundDistA == 12)
			velocityY = velocityX;
		else if (groundDistA == 13)
			velocityY = -velocityX;
		else if (groundDistA == 28 || groundDistA == 29 || groundDistA == 30)
			velocityY = velocityX / 3;
		else if (groundDistA == 33 || groundDistA == 32 || groundDistA == 31)
			velocityY = -velocityX / 3;
		// Upward slope speed is clamped to zero; facing right on value 13 at 2560 gives -2560,
		// which becomes 0.
		if (velocityY < 0)
			velocityY = 0;
		return true;
	}

	/**
	 * True only for a type 26 target with positive cooldown, in front, outside states 19, 12 and
	 * 9, under 40 away and within 11 pixels vertically of the primary actor.
	 */
	private static boolean isTargetInRange() {
		if (cachedActor != null && cachedActor.cooldown > 0
				&& cachedActor.isTargetInFront() && cachedActor.type == 26
				&& cachedActor.state != 19 && cachedActor.state != 12
				&& cachedActor.state != 9) {
			cachedActor.updateDistance();
			if (cachedActor.distance < 40) {
				int dy = Math.abs(cachedActor.posY - Battle.primaryActor.posY);
				if (dy < 12)
					return true;
			}
		}
		return false;
	}

	private void checkGrabTarget() {
		// Cleared first, so armed only reflects a match found on this call.
		armed = false;
		if (state == 108 || state == 109)
			return;
		if (cachedActor != null
				&& (cachedActor.type == 18 || cachedActor.type == 26)
				&& cachedActor.cooldown > 0) {
			getScreenBounds();
			// Horizontal centre and bottom edge of this actor's bounds; for a target at posX 200
			// the centre must lie between 169 and 231.
			int vx = (bounds[0] + bounds[2]) / 2;
			int vy = bounds[3];
			cachedActor.updateDistance();
			if (cachedActor.posX < vx + 32 && cachedActor.posX > vx - 32
					&& vy > cachedActor.posY - 65 && velocityY > 0
					&& isSolidKind(Battle.primaryActor.state)
					&& !isHazardKind(Battle.primaryActor.state)) {
				// Snaps onto the target 20 pixels above its position, with horizontal motion
				// stopped.
				accelX = 0;
				velocityX = 0;
				posX = cachedActor.posX;
				posY = cachedActor.posY - 20;
				armed = true;
			}
		}
	}

	private void checkStompTarget() {
		// Cleared first; canBeat is set only by an input press in this call while canPressRight is
		// still allowed.
		canBeat = false;
		if (state == 108 || state == 109)
			return;
		if (cachedActor != null
				&& (cachedActor.type == 18 || cachedActor.type == 26)
				&& cachedActor.cooldown > 0) {
			cachedActor.updateDistance();
			if (cachedActor.distance < 45 && cachedActor.isTargetInFront()) {
				if (cachedActor.isTargetAtBack())
					return;
				if (Battle.pressedInput(65568) && canPressRight)
					canBeat = true;
			}
		}
	}

	/**
	 * True if any bit of i is set in difficulty2.
	 */
	public static final boolean hasFlag(int i) {
		if ((difficulty2 & i) != 0)
			return true;
		return false;
	}

	/**
	 * Bits accumulate whether pressed or held and stay set until clearFlags.
	 */
	public static final void updateFlags() {
		if (Battle.pressedInput(16388) || Battle.heldInput(16388))
			difficulty2 |= 16388;
		if (Battle.pressedInput(8) || Battle.heldInput(8))
			difficulty2 |= 8;
		if (Battle.pressedInput(2) || Battle.heldInput(2))
			difficulty2 |= 2;
	}

	public static final void clearFlags() {
		difficulty2 = 0;
	}

	/**
	 * Only state 13 counts.
	 */
	private static boolean isWallState(int i) {
		switch (i) {
			default :
				return false;
			case 13 :
				return true;
		}
	}

	private void updateAi() {
		if (state <= 0)
			state = 0;
		int flag1 = 0;

		int flag3 = 0;

		int flag5 = 0;

		int flag6 = 0;
		// Horizontal distance and vertical alignment to the primary actor.
		int flag2;
		// flag2 means this actor is more than 60 pixels right of the primary actor, flag4 more
		// than 60 left, flag7 within 12 vertically, and flag8 within 120 vertically but not
		// aligned.
		if (posX - Battle.primaryActor.posX > 60)
			flag2 = 1;
		else
			flag2 = 0;
		int flag4;
		if (Battle.primaryActor.posX - posX > 60)
			flag4 = 1;
		else
			flag4 = 0;
		int flag7;
		if (Math.abs(posY - Battle.primaryActor.posY) <= 12)
			flag7 = 1;
		else
			flag7 = 0;
		int flag8;
		if (Battle.primaryActor.posY - posY < 120
				&& posY - Battle.primaryActor.posY < 120) {
			if (flag7 != 0)
				flag8 = 0;
			else
				flag8 = 1;
		} else
			flag8 = 0;
		// Any of these probe values disables chasing by clearing flag7, flag8 and flag4.
		if (groundDistA == 19 || airTime == 9 || sideHitR == 2
				|| cornerR == 2 || edgeR == 2 || ledgeR == 2) {
			flag7 = 0;
			flag8 = 0;
			flag4 = 0;
		}
		if (lastStateId != state) {
			lastStateId = state;
		}
		updatePosition(state <= 17);
		// When none of the front probes in the facing direction reaches 12, flag8 is cleared.
		if (facingLeft && sideHitL < 12 && cornerL < 12 && edgeL < 12
				&& ledgeL < 12 || !facingLeft && sideHitR < 12 && cornerR < 12
				&& edgeR < 12 && ledgeR < 12)
			flag8 = 0;
		switch (state) {
			case 6 :
				if (stepCount >= 3)
					velocityX = 0;
				// On the last frame this actor takes the primary actor's position and both switch
				// state together.
				if (stepCount >= animations.getAnimFrameCount(state) - 1) {
					velocityX = 0;
					posX = Battle.primaryActor.posX;
					posY = Battle.primaryActor.posY;
					Battle.primaryActor.setState(60);
					setState(9);
				}
				break;
			case 7 :
				if (checkFinished())
					return;
				break;
			case 8 :
				if (checkFinished())
					setState(18);
				break;
			case 9 :
				if (checkFinished()) {
					if (partner != null) {
						posX += facingLeft ? -90 : 90;
						posY += 52;
						// Shift binds after subtraction, so a partner 100 pixels ahead gives 25600
						// / 8 = 3200.
						velocityX = partner.posX - posX << 8;
						velocityX /= 8;
						velocityY = 0;
					} else {
						posX += facingLeft ? -90 : 90;
						posY += 52;
						velocityX = facingLeft ? -1024 : 1024;
						velocityY = -1280;
					}
					setState(13);
				}
				break;
			case 10 :
				velocityY = 0;
				velocityX = 0;
				if (Battle.primaryActor.posX <= posX)
					facingLeft = true;
				else
					facingLeft = false;
				// Starts a chase in state 12 only when more than 20 pixels away horizontally.
				if ((flag8 != 0 || (flag2 != 0 || flag4 != 0) && flag7 != 0)
						&& Math.abs(posX - Battle.primaryActor.posX) > 20) {
					setState(12);
					if (facingLeft)
						velocityX = -2560;
					else
						velocityX = 2560;
				}
				break;
			case 11 :
				velocityX = 0;
				velocityY = 0;
				accelY = 0;
				if (checkFinished())
					setState(10);
				break;
			case 12 :
				if (Battle.primaryActor.posX <= posX)
					facingLeft = true;
				else
					facingLeft = false;
				if (facingLeft)
					velocityX = -2560;
				else
					velocityX = 2560;
				// Beyond 120 pixels the chase speed doubles to 5120.
				if (Math.abs(posX - Battle.primaryActor.posX) > 120)
					velocityX *= 2;
				if (active2 || platform != null) {
					if (velocityX != 0) {
						int span = facingLeft ? leftSpan : rightSpan;
						int frontTile = facingLeft ? frontTileL : frontTileR;
						// A front tile of 19 or more picks a climb by span: spans 1 to 3 map to
						// states 23 to 25, span 4 to state 14, only when no platform is under the
						// actor.
						if (frontTile >= 19) {
							if (span == 1 && platform == null) {
								velocityX = 0;
								velocityY = 0;
								setState(23);
								return;
							}
							if (span == 2 && platform == null) {
								velocityX = 0;
								velocityY = 0;
								setState(24);
								return;
							}
							if (span == 3 && platform == null) {
								velocityX = 0;
								velocityY = 0;
								setState(25);
								return;
							}
							if (span == 4 && platform == null) {
								setState(14);
								return;
							}
						}
					}
					if (flag8 != 0 || (flag2 != 0 || flag4 != 0) && flag7 != 0) {
						setState(12);
						if (Math.abs(posX - Battle.primaryActor.posX) > 20)
							break;
						velocityX = 0;
						setState(10);
					} else if (flag8 == 0
							|| flag7 != 0
							&& !(Math.abs(posX - Battle.primaryActor.posX) > 20)) {
						velocityX = 0;
						setState(10);
					}
				} else {
					// Without support, a blocked front probe halves the speed before launching;
					// otherwise a jump starts through state 14.
					if (facingLeft) {
						if (sideHitL >= 12 || cornerL >= 12 || edgeL >= 12
								|| ledgeL >= 12) {
							velocityX /= 2;
							launch(0);
							return;
						}
					} else if (sideHitR >= 12 || cornerR >= 12 || edgeR >= 12
							|| ledgeR >= 12) {
						velocityX /= 2;
						launch(0);
						return;
					}
					setState(14);
				}
				break;
			case 13 :
				if (checkFinished())
					if (partner == null) {
						launch(0);
						return;
					} else {
						posX = partner.posX;
						posY = partner.posY;
						velocityX = 0;
						setState(7);
						Battle.primaryActor.setState(51);
						fallStartY = Battle.primaryActor.posY;
						Battle.primaryActor.spawnEffect(32, posX,
								Battle.primaryActor.posY - 30);
						attackReady = false;
						// Aims the primary actor 41 pixels short of this actor; posX 300, primary
						// 200, facing right: 59 << 8 = 15104, divided by 14 gives 1078.
						Battle.primaryActor.velocityX = posX
								- Battle.primaryActor.posX
								- (facingLeft ? -41 : 41) << 8;
						Battle.primaryActor.velocityX /= 14;
						return;
					}
				break;
			case 14 :
				velocityY = 0;
				velocityX = 0;
				if (checkFinished()) {
					setState(15);
					velocityX = facingLeft ? -2304 : 2304;
					velocityY = -3840;
				}
				break;
			case 15 :
				accelY = 1536;
				// The jump velocity is applied again on the first tick of step 1.
				if (stepCount == 1 && frameTick == 0 && state != 13) {
					velocityX = facingLeft ? -2304 : 2304;
					velocityY = -3840;
				}
				if (isFacingWall()) {
					if (state == 20 || state == 13)
						if (velocityX > 0)
							velocityX = 1024;
						else
							velocityX = -1024;
				}
				// Launch after 20 airborne ticks while still rising.
				if (airTime >= 20 && velocityY < 0)
					launch(0);
				if (velocityY > 0)
					if (groundDistA >= 12 && tileAbove >= 12
							&& tileAbove != 23 || groundDistA >= 12
							|| groundDistB >= 12)
						applyFallState(false);
				if (checkFinished()) {
					alignPosition(17, 36);
					updatePosition(true);
				}
				break;
			case 16 :
			case 17 :
				if (groundDistA >= 12 || groundDistB >= 12) {
					applyFallState(false);
					return;
				}
				accelY = 1536;
				if (checkHoldWallEdge(0)) {
					accelY = 0;
					velocityY = 0;
					velocityX = 0;
				}
				if (state != 16)
					if (checkFinished())
						setState(16);
				break;
			case 18 :
				if (checkFinished())
					return;
				break;
			case 19 :
				if (prevState == 21)
					return;
				setState(20);
				break;
			case 20 :
				if (checkFinished()) {
					posX += facingLeft ? -12 : 12;
					if (airTime > 12)
						alignPosition(2, 9);
					else
						alignPosition(10, 9);
				}
				break;
			case 21 :
			case 22 :
			default :
				if (checkFinished())
					setState(10);
				break;
			case 23 :
			case 24 :
			case 25 :
				// Climb height is (state - 22) * 24, so 24, 48 or 72 pixels, or the platform top
				// plus one; the actor then moves half its width forward.
				if (checkFinished()) {
					if (platform == null)
						posY -= (state - 23 + 1) * 24;
					else
						posY = platform.bounds[1] + 1;
					posX += !facingLeft
							? (bounds[2] - bounds[0]) / 2
							: -(bounds[2] - bounds[0]) / 2;
					alignPosition(10, 9);
					return;
				}
				break;
			case 26 :
			case 27 :
				velocityY = 0;
				velocityX = 0;
				break;
			case 28 :
				// Following needs Battle.partnerActor present, visible and in mode2 1.
				if (Battle.partnerActor == null
						|| Battle.partnerActor.mode2 != 1
						|| !Battle.partnerActor.isVisible())
					return;
				// Outside the 370 pixel band below camY, the actor reappears 5 pixels above it.
				if (posY < Battle.camY || posY > Battle.camY + 320 + 50)
					posY = Battle.camY - 5;
				int targetX = Battle.primaryActor.posX;
				int targetY = Battle.primaryActor.posY;
				// The target is 15 pixels behind the primary actor's facing and 50 above it; each
				// axis moves at 1365 until within 10 pixels.
				targetX += Battle.primaryActor.facingLeft ? 15 : -15;
				targetY -= 50;
				velocityY = 0;
				velocityX = 0;
				if (Math.abs(posX - targetX) > 10)
					if (posX > targetX)
						velocityX = -1365;
					else
						velocityX = 1365;
				if (Math.abs(posY - targetY) > 10)
					if (posY > targetY)
						velocityY = -1365;
					else
						velocityY = 1365;
				break;
		}
	}
}
