/**
 * Runs the per-frame behaviour of several level objects: a carrier that the crouching alternate
 * player grabs with a key press and that then flies beside them and drops onto a platform or the
 * ground; platforms that sink under a rider and break when the boss touches them; objects that
 * change state when touched; a dropper that lowers the boss's airTime; and objects that travel
 * along waypoint routes. Routes are kept in the shared static waypointTable, five shorts per
 * entry. AddTarget, then AddRoute for each entry, then remapRouteTable must run in that order
 * before any route is used. Instances copy one entry into waypointData before reading it. Route
 * motion uses velocities in 1/256-pixel units, set by setVelocityTowards and clamped by stepTo.
 */
public final class Monster extends Actor {

	static Monster instance = null;

	/**
	 * Settings of the move under way, in the order of the comment in startMove; finishMove sets it
	 * back to null, so it is non-null only while a move is in progress.
	 */
	short frameData[];

	/**
	 * phase gives the carrier's step (0 waits, 1 flies to the player, 2 carries, 3 drops, 4
	 * follows, 5 has landed), while state selects the case in the switch below.
	 */
	private void updateCarrier() {
		// the landing target was released: close the floor below it
		if (phase == 6 && state == 0) {
			updateBounds();
			// Tiles are 24 pixels wide, so the bounds map to tile columns, e.g. left 50 and right
			// 100 give columns 2 to 4, and every tile below 12 in the bottom row becomes 20;
			// beginDrop treats values of 12 and above as ground.
			int left = bounds[0] / 24;
			int right = bounds[2] / 24;
			int bottom = bounds[3] / 24;
			for (int x = left; x <= right; x++) {
				if (Game.getTile(x, bottom) < 12) {
					Game.setTile(x, bottom, 20);
				}
			}
			phase = 5;
			// Clears bit 4, which is set when the player grabs the carrier.
			stateFlags &= ~(1 << 4);
			return;
		}

		switch (state) {
		case 0:
		case 3:

			// waiting for the player
			if (phase == 0) {
				if (isClosestToPlayer()) {
					setState(2);
					return;
				}
				break;
			}

			// moving up to the player
			if (phase == 1) {
				if (timer > 0) {
					// The carrier goes to a spot 85 pixels behind the way the player faces and 75
					// pixels above them.
					int tx = Game.altPlayer.posX + (85 * (Game.altPlayer.facingRight ? -1 : +1));
					int ty = Game.altPlayer.posY - 75;
					// Dividing the gap by the frames left makes it arrive when timer runs out: a
					// gap of 90 with timer 3 moves 30, then 60/2=30, then 30/1=30.
					posX += (tx - posX) / timer;
					posY += (ty - posY) / timer;
					timer--;
					return;
				}
				phase = 2;
				return;
			}

			// carrying the player
			if (phase == 2) {
				posX = Game.altPlayer.posX + (85 * (Game.altPlayer.facingRight ? -1 : +1));
				posY = Game.altPlayer.posY - 75;
				return;
			}

			// dropping to the target
			if (phase == 3) {
				// Arrival needs an exact match; if timer runs out first, the snap at the end of
				// this phase makes the match happen on the next frame.
				if (posX == targetX && posY == targetY) {
					if (landingTarget == null) {
						// With no landing target the carrier goes back to phase 0 and can be
						// grabbed again; with one, both objects stay in phase 5.
						phase = 0;
					} else {
						phase = 5;
						landingTarget.phase = 5;

						updateBounds();
						int left = bounds[0] / 24;
						int right = bounds[2] / 24;
						int bottom = bounds[3] / 24;
						for (int x = left; x <= right; x++) {
							if (Game.getTile(x, bottom) < 12) {
								Game.setTile(x, bottom, 20);
							}
						}
					}

					setState(0);
					stateFlags &= ~(1 << 4);
					return;
				}

				if (timer > 0) {
					posX += (targetX - posX) / timer;
					posY += (targetY - posY) / timer;
					timer--;
					return;
				}

				posX = targetX;
				posY = targetY;
				return;
			}

			// following the player horizontally
			if (phase == 4) {
				// Only x is eased here, and y stays as it is until phase 2 pins both coordinates
				// to the player again.
				if (timer > 0) {
					int px = Game.altPlayer.posX;
					int dir = Game.altPlayer.facingRight ? -1 : 1;
					posX += (px + 85 * dir - posX) / timer;
					timer--;
					return;
				}

				phase = 2;
				return;
			}

			break;

		case 1:
			return;

		case 2:

			// player hangs on
			if (isClosestToPlayer()) {

				// press jump
				if (Game.keyPressed(65568)) {
					phase = 1;

					stateFlags |= (1 << 4);

					this.setState(3);

					if (Game.altPlayer.posX < posX) {
						Game.altPlayer.facingRight = false;
					} else {
						Game.altPlayer.facingRight = true;
					}

					// The flight lasts as many frames as the player's animation 56, so the carrier
					// reaches the player as that animation ends.
					timer = Game.altPlayer.animation.frameCount(56);

					Actor.playEffect(1);

					Game.altPlayer.setState(56);

					// While grabbedTarget is set, isClosestToPlayer returns false for every
					// carrier, so there is only one grab at a time.
					Actor.grabbedTarget = this;

					Game.playSound(34);
					return;
				}

				break;
			}

			this.setState(0);

			break;

		default:
			break;
		}
	}

	final void beginDrop() {

		phase = 3;

		updateBounds();

		// With a target, the carrier drops onto its position; without one, it drops onto the first
		// ground below.
		landingTarget = findLandingTarget();
		if (landingTarget != null) {
			targetX = landingTarget.posX;
			targetY = landingTarget.posY;
		} else {
			targetX = posX;

			int aleft = bounds[0];
			int aright = bounds[2];
			int abottom = bounds[3];

			// look for solid ground below, at most 240 pixels down
			boolean hitDone = false;
			while (hitDone == false) {

				// Samples the bottom edge every 24 pixels, and the last sample is clamped to the
				// right edge, so the right corner is always tested.
				for (int hitX = aleft; hitX < aright + 24; hitX += 24) {
					if (hitX > aright) {
						hitX = aright;
					}

					if (Game.getTile(hitX / 24, abottom / 24) >= 12) {
						hitDone = true;
						break;
					}
				}

				// Goes down one tile row per pass. The last row tested is 240 pixels below the
				// start: from a bottom of 100, the row at 340 is tested and the search then stops
				// at 364.
				if (hitDone == false) {
					abottom += 24;
					if (abottom - bounds[3] > 240) {
						hitDone = true;
					}
				}
			}

			// snap
			targetY = abottom - abottom % 24;
		}

		// Gives about 6 pixels per frame, e.g. (360 - 100) / 6 = 43 frames. If the target is not
		// below, timer is 0 or less and phase 3 snaps to it at once.
		timer = (targetY - bounds[3]) / 6;
	}

	private Monster findLandingTarget() {

		int[] hitBox = new int[4];
		// A box 96 pixels wide and 120 tall that hangs below the carrier; each candidate is tested
		// using the bounds it already holds.
		hitBox[0] = posX - 48;
		hitBox[2] = posX + 48;
		hitBox[1] = posY + 0;
		hitBox[3] = posY + 120;

		for (int i = 0; i < Game.monsterCount; i++) {
			if (Game.monsters[i] != null && Game.monsters[i].kind == 66 && Game.monsters[i].state == 1) {
				if (Game.monsters[i].phase != 5) {
					if (Actor.overlaps(hitBox, Game.monsters[i].bounds)) {
						return Game.monsters[i];
					}
				}
			}
		}

		return null;
	}

	private boolean isClosestToPlayer() {

		if (!Actor.isEnemyTurn || Actor.effectOn || Actor.grabbedTarget != null
				|| !Actor.isCrouchState(Game.altPlayer.state)) {
			return false;
		}

		Monster closestActor = null;

		// the last overlapping one wins
		for (int j = 0; j < Game.monsterCount; j++) {
			if (Game.monsters[j] != null && Game.monsters[j].kind == 66
					&& (Game.monsters[j].state == 0 || Game.monsters[j].state == 2)) {
				if (Game.monsters[j].phase == 0) {
					if (Actor.overlaps(Game.monsters[j].hitBox, Game.altPlayer.bounds)) {
						closestActor = Game.monsters[j];
					}
				}
			}
		}

		// Several carriers can overlap the player, but only the one with the highest index answers
		// true.
		if (closestActor == this) {
			return true;
		}

		return false;
	}

	private void updateIdleAnimation() {

		switch (phase) {
		case 0:
			// setState is called only when the state has to change.
			if (state != 4) {
				setState(4);
			}
			break;

		case 1:
			if (state != 5) {
				setState(5);
			}

			break;
		}

	}

	private void updatePlatform() {

		Actor actor = Game.player;
		if (Actor.isEnemyTurn) {
			actor = Game.altPlayer;
		}

		// hit by the boss
		if (Game.boss != null) {
			if (Actor.overlaps(Game.boss.bounds, bounds)) {
				// Only states 3 and 4 break when the boss touches them; the rider, if any, is
				// kicked off.
				if (state == 3 || state == 4) {

					setState(5);

					updateRider(this);

					if (playerOnTop) {
						actor.kick(0);
						actor.attached = null;
					}

					return;
				}
			}
		}

		switch (state) {
		case 0:
		case 1:
		case 2:

		case 8 + 0:
		case 8 + 1:
		case 8 + 2:

			// sink while stood on, rise back otherwise
			if (playerOnTop) {
				// At rest with a rider, the platform waits timer frames, then sinks one pixel per
				// frame and carries the rider down with it.
				if (posY == subState) {
					if (timer > 0) {
						timer--;
					} else {
						posY++;
						actor.posY++;
					}
				} else {
					posY++;
					actor.posY++;
				}
			} else {
				if (posY < subState) {
				} else {
					// Without a rider, smax limits the rise to the gap left, so the platform rises
					// one pixel per frame and stops exactly at rest; once at rest, the sink delay
					// is reset.
					int smax = 1;
					if (smax > (posY - subState)) {
						smax = (posY - subState);
					}

					posY -= smax;

					if (smax == 0) {
						timer = targetX;
					}
				}
			}

			// Switches between state n and n+8 as the platform reaches or leaves its resting
			// height.
			if (posY == subState && state <= 2) {
				setState(state + 8);
			} else {
				if (posY != subState && state >= 8) {
					setState(state - 8);
				}
			}

			updateRider(this);

			break;

		case 3:

			updateRider(this);

			if (playerOnTop) {
				setState(4);
			}
			break;

		case 4:

			updateRider(this);

			// When the countdown ends the platform breaks and throws off its rider.
			timer--;
			if (timer <= 0) {

				setState(5);

				if (playerOnTop) {
					actor.kick(0);
					actor.attached = null;
				}
			}
			break;

		case 5:
		case 11:

			if (checkFinished()) {
				Game.removeMonster(this);
			}

			break;

		case 6:
		case 7:

			// The player is let go once they no longer overlap.
			if (Game.player.parent == this) {
				if (!Actor.overlaps(bounds, Game.player.bounds)) {
					Game.player.setParent((Monster) null);

					return;
				}
			}

			if (Game.keyHeld(16388) || Actor.isInteractiveCode(Game.player.state)) {
				if (Actor.overlaps(bounds, Game.player.bounds)) {

					if (Game.player.parent == this) {
						return;
					}

					// Tries the grab pose (state 164, frame 0) to get its bounds. If that pose
					// would not overlap, the old state and frame are put back and nothing happens.
					int ostate = Game.player.state;
					int animFrame2 = Game.player.animFrame2;

					// test the grab pose against the bounds
					Game.player.state = 164;
					Game.player.animFrame2 = 0;
					Game.player.updateBounds();

					if (!Actor.overlaps(bounds, Game.player.bounds)) {
						Game.player.state = ostate;
						Game.player.animFrame2 = animFrame2;
						Game.player.updateBounds();

						return;
					}

					Game.player.setState(164);
					Game.player.setParent(this);

					// Puts the player 8 pixels to one side of the centre, facing away from it, and
					// clears all motion.
					int center = (bounds[0] + bounds[2]) / 2;
					if (center < Game.player.posX) {
						Game.player.facingRight = true;
						Game.player.posX = center + 8;
					} else {
						Game.player.facingRight = false;
						Game.player.posX = center - 8;
					}

					Game.player.velX = 0;
					Game.player.accel = 0;
					Game.player.velY = 0;
					Game.player.accel2 = 0;
				}
			}
			break;

		case 12:

			updateRider(this);

			// timer counts up from the first boss contact; when it passes 3, three frames later,
			// the platform switches to state 11.
			if (timer > 0) {
				timer++;
				if (timer > 3) {
					setState(11);

					if (playerOnTop) {
						actor.kick(0);
						actor.attached = null;
					}
				}
			} else {
				if (Game.boss != null) {
					if (Game.boss.state == 1 || Game.boss.state == 11) {
						if (Actor.overlaps(Game.boss.bounds, bounds)) {

							timer++;

							Game.boss.setState(11);
						}
					}
				}
			}

			break;
		}
	}

	private void updatePickup() {

		Actor actor = Game.player;
		if (Actor.isEnemyTurn) {
			actor = Game.altPlayer;
		}

		// Each touch state moves on when the actor overlaps (1, 3, 7), and the following state
		// moves on when checkFinished returns true (2 is removed, 4 goes to 5, 8 goes to 9).
		switch (state) {
		case 1:
			if (Actor.overlaps(bounds, actor.bounds)) {
				setState(2);
			}
			break;

		case 2:
			if (checkFinished()) {
				Game.removeMonster(this);
			}
			break;

		case 3:
			if (Actor.overlaps(bounds, actor.bounds)) {
				setState(4);
			}
			break;

		case 4:
			if (checkFinished()) {
				setState(5);
			}
			break;

		case 7:
			if (Actor.overlaps(bounds, actor.bounds)) {
				setState(8);
			}
			break;

		case 8:
			if (checkFinished()) {
				setState(9);
			}
			break;
		}
	}

	private void updateDropper() {

		switch (state) {
		case 0:

			// boss right below
			if (Game.boss != null) {
				if (Game.boss.variant == 1) {
					if (Game.boss.posY > posY) {
						// Boss of variant 1 below and within 40 pixels horizontally.
						if (Game.boss.posX < posX + 40 && Game.boss.posX > posX - 40) {
							Actor.isLeaving = true;
						}
					}
				}
			}

			if (Actor.carriedObj != null) {
				// The carried object is used up once its position lies inside the bounds.
				if (Actor.isInsideBox(Actor.carriedObj.posX, Actor.carriedObj.posY, bounds)) {

					stateFlags |= (1 << 4);

					Actor.carriedObj = null;

					setState(1);

					return;
				}
			}

			break;

		case 1:
			if (checkFinished()) {
				setState(2);

				spawn(74, 47, 3, cameraOffset);

				// Hands the camera over as a moving actor, then clears the static camera
				// reference.
				Actor.camera.posY += 65;
				Actor.camera.velY = 1536;
				Actor.camera.stateFlags |= (1 << 4);

				Game.addActor(Actor.camera);
				Actor.camera = null;
			}

			break;

		case 2:
			if (checkFinished()) {
				setState(0);
			}
			break;

		case 3:

			// Falls under accel2 until it is grounded or touching the boss.
			accel2 = 1536;

			applyPhysics();

			if (!grounded && (Game.boss == null || !Actor.overlaps(Game.boss.bounds, bounds))) {
				break;
			}

			velY = 0;

			setState(4);

			break;

		case 4:
			if (!checkFinished()) {
				break;
			}

			if (Game.boss != null) {
				if (Game.boss.variant == 1) {
					if (Game.boss.posY > posY) {
						if (Game.boss.posX < posX + 45 && Game.boss.posX > posX - 45) {

							// Damage is damageTable[level] / 3 + 1, e.g. 10 gives 4. The boss must
							// be below and within 45 pixels horizontally.
							Game.boss.airTime -= Actor.damageTable[Game.level] / 3 + 1;
							if (Game.boss.airTime <= 0) {
								Game.boss.setState(10);
								Game.bossTimer = 0;
							} else {
								Game.boss.setState(11);
							}

							Game.player.setState(101);

							Game.removeMonster(this);
						}
					}
				}
			}
			break;
		}

	}

	private void updateRoute() {
		// updateMove handles the moving and waiting subStates; the switch below only runs when it
		// returns false.
		if (updateMove()) {
			return;
		}

		switch (this.subState) {
		case 0:
			// routeIndex starts as a waypoint id and is replaced here by its table index.
			routeIndex = findWaypoint(routeIndex);
			resetToRouteStart();
			return;

		case 19:
			if (Actor.overlaps(Game.player.bounds, this.bounds)) {
				setSubState(20);
				return;
			}

			break;

		case 20:

			// There is no move under way and no next waypoint, so there is nothing to start.
			if (frameData == null && nextWaypoint() == -1) {
				return;
			}

			if (checkFinished()) {

				loadWaypoint(nextWaypoint());

				if (this.waypointData[1] != posX) {
					if (this.waypointData[1] < posX) {
						facingRight = false;
					} else {
						facingRight = true;
					}
				}

				// Speed 7 with no acceleration; state 0 while moving, 1 while waiting and at the
				// end; ends in subState 21, which puts the object back at its route start.
				startMove(this.waypoint, 0, 7, 0, 1, 1, 21);
				return;
			}

			break;
		case 21:

			if (checkFinished()) {

				resetToRouteStart();

			}

			break;
		}

	}

	private void resetToRouteStart() {
		int lx = routeIndex;

		placeAtWaypoint(lx);

		this.waypoint = lx;

		// targetX picks the route mode: 0 waits for the player to touch it (19), 1 parks in
		// subState 4, which updateMove keeps idle, and 2 starts moving at once (20).
		switch (this.targetX) {
		case 0:

			setState(0);

			this.setSubState(19);

			break;

		case 1:

			this.setSubState(4);

			return;
		case 2:

			setState(0);

			setSubState(20);

			return;
		}

	}

	private void startMove(int lx, int v1, int v2, int v3, int v4, int v5, int v6) {

		if (frameData == null) {
			frameData = new short[6];
		}

		// accel, speed, moving state, waiting state, final state, final sub state
		frameData[0] = (short) v1;
		frameData[1] = (short) v2;
		frameData[2] = (short) v3;
		frameData[3] = (short) v4;
		frameData[4] = (short) v5;
		frameData[5] = (short) v6;

		moveToWaypoint(lx);

	}

	private void finishMove() {

		short v1 = frameData[4];
		short v2 = frameData[5];

		setState(v1);

		setSubState(v2);

		frameData = null;
	}

	private void onWaypointReached(int lx) {

		loadWaypoint(lx);

		int type = waypointData[4];
		switch (type) {
		case 1:

			// wait here
			setState(frameData[3]);

			timer = 10;

			this.setSubState(9);

			return;

		default:

			moveToWaypoint(nextWaypoint());

			return;
		}

	}

	private void moveToWaypoint(int lx) {

		// A negative index means there is no next waypoint, so the move ends and applies its final
		// state and subState.
		if (lx >= 0) {
			this.waypoint = lx;

			setState(frameData[2]);

			headToWaypoint(this.waypoint, frameData[0], frameData[1]);

			this.setSubState(8);
		} else {
			finishMove();
		}

	}

	private void placeAtWaypoint(int lx) {

		loadWaypoint(lx);

		int lx0 = waypointData[1];
		int ly = waypointData[2];

		posX = lx0;
		posY = ly;

	}

	private void headToWaypoint(int lx, int v1, int v2) {

		loadWaypoint(lx);

		int lx0 = waypointData[1];
		int ly = waypointData[2];

		if (waypointData[1] != posX) {
			if (waypointData[1] < posX) {
				facingRight = false;
			} else {
				facingRight = true;
			}
		}

		setVelocityTowards(lx0, ly, v1, v2);

	}

	private boolean stepToWaypoint(int lx) {

		loadWaypoint(lx);

		// waypoint: 0 id, 1 x, 2 y, 3 next, 4 type
		int lx0 = waypointData[1];
		int ly = waypointData[2];

		// reached
		if (stepTo(lx0 << 8, ly << 8)) {
			return true;
		}

		return false;
	}

	private boolean stepTo(int lx0, int ly) {

		// Position plus velocity in 1/256-pixel units predicts where the object will be next
		// frame.
		int ox = (posX << 8) + velX;
		int oy = (posY << 8) + velY;

		int dx = lx0 - ox;
		int dy = ly - oy;

		// the next step would overshoot the target
		boolean next = false;

		// Overshoot is judged on the axis with the larger gap. If the velocity points away from
		// the remaining gap, it is set to the exact gap minus accel. E.g. at x 107, moving to 110
		// with velX 1792: the prediction is 29184, the gap is -1024, and velX becomes 28160 -
		// 27392 = 768.
		if (Math.abs(dx) >= Math.abs(dy)) {
			if ((velX > 0 && dx < 0) || (velX < 0 && dx > 0)) {
				next = true;
			}
		} else {
			if ((velY > 0 && dy < 0) || (velY < 0 && dy > 0)) {
				next = true;
			}
		}

		if (next) {
			velX = lx0 - (posX << 8) - (accel);
			velY = ly - (posY << 8) - (accel2);
		}

		// Only an exact match of the whole-pixel position counts as reached.
		if (posX << 8 == lx0 && posY << 8 == ly) {
			return true;
		}

		return false;

	}

	static void AddTarget(int size) {
		// Makes room for size entries and restarts the fill count.
		Actor.waypointTable = new short[5 * size];
		Actor.waypointCount = 0;
	}

	// reads one waypoint of five little-endian shorts
	static int AddRoute(byte[] src, int offset) {
		int at = Actor.waypointCount * 5;
		for (int i = 0; i < 5; i++) {
			// Bytes 0x34, 0x12 give 0x1234; the function returns the index of the new entry.
			int byte0 = (int) (src[offset + (i << 1)] & 0xff);
			int byte1 = (int) (src[offset + (i << 1) + 1] & 0xff);
			int bytes = byte0 | (byte1 << 8);

			Actor.waypointTable[at + i] = (short) (bytes & 0xffff);
		}

		Actor.waypointCount++;

		return Actor.waypointCount - 1;
	}

	private void loadWaypoint(int index) {

		int i = index * 5;

		for (int j = 0; j < 5; j++) {
			waypointData[j] = Actor.waypointTable[i + j];
		}

	}

	// index of the waypoint with the given id
	private static int findWaypoint(int id) {
		// An id of 0 or less means none; otherwise the table is scanned in order and the first
		// entry with that id wins.
		if (id <= 0) {
			return -1;
		}

		int index = 0;
		for (int i = 0; i < Actor.waypointCount * 5; i += 5) {

			if (Actor.waypointTable[i] == id) {
				return index;
			}

			index++;
		}

		return -1;
	}

	// turns the "next" ids into table indices
	public static void remapRouteTable() {
		int sum = Actor.waypointCount * 5;
		// Must run once, after every AddRoute; running it again would read the indices as ids.
		for (int i = 3; i < sum; i += 5) {
			Actor.waypointTable[i] = (short) findWaypoint(Actor.waypointTable[i]);
		}
	}

	private int nextWaypoint() {
		return waypointData[3];
	}

	private void setSubState(int v) {
		subState = v;
	}

	private boolean updateMove() {
		switch (subState) {

		case 3:
		case 4:
			return true;

		case 5:
			checkFinished();

			return true;

		case 8:
			if (stepToWaypoint(waypoint)) {
				onWaypointReached(waypoint);
			}

			return true;

		case 9:

			loadWaypoint(waypoint);

			int type = waypointData[4];
			switch (type) {
			case 1:
				timer--;
				if (timer <= 0) {
					moveToWaypoint(nextWaypoint());
				}

				break;
			}

			return true;
		}

		return false;

	}

	private void setVelocityTowards(int dx, int dy, int v1, int v2) {

		dx -= posX;
		dy -= posY;

		// For dx 30 and dy 40, r = 2500 and distance = 50, so kx = 7680/50 = 153 and ky = 204;
		// with speed 7 this gives velX 1071 and velY 1428. A zero distance leaves all motion at
		// zero.
		int ao = dx * dx;
		int r = (dy * dy) + ao;

		this.accel2 = 0;
		this.accel = 0;
		this.velY = 0;
		this.velX = 0;

		if (r == 0) {
			return;
		}

		int distance = isqrt(r);

		int kx = (dx << 8) / distance;
		int ky = (dy << 8) / distance;

		int mx = v1 * kx;
		int my = v1 * ky;

		this.accel = mx;
		this.accel2 = my;

		mx = v2 * kx;
		my = v2 * ky;

		this.velX = mx;
		this.velY = my;

	}

	// integer square root
	private static int isqrt(int value) {
		// Works out the root one bit at a time, giving the floor for inputs below 2^30, e.g. 2500
		// gives 50.
		int t = 0;
		int bit = 1 << 28;

		while (bit != 0) {
			int trial = t + bit;
			t >>= 1;

			if (trial <= value) {
				value -= trial;
				t += bit;
			}
			bit >>= 2;

		}
		return t;
	}
}
