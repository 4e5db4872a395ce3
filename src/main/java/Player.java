/**
 * A per-tick state machine. update runs the base Sprite update and attackNearbyEnemy, turns toward
 * target, then dispatches on state using Game's held-input flags and level tiles to pick the next
 * state. setState applies per-state side effects before passing state and animation id to
 * Sprite.setState. Health lives in reserved; a fatal loss enters state 11, whose finished
 * animation calls respawn. Lift objects drive states 24 to 26 through grabber.
 */
class Player extends Sprite {

	/**
	 * Counts ticks spent in state -1. onFall zeroes it, and landing reads it to choose fall
	 * damage.
	 */
	int fallTimer;
	/**
	 * Cleared by respawn; states 16, 19, 20 and 21 read it.
	 */
	ChaserEnemy target = null;
	boolean jumpHeld;
	/**
	 * While falling in state -1, a true value adds move(2, 0) each tick. Landing and state 0 clear
	 * it.
	 */
	boolean stunned;
	boolean blocked;
	boolean active;
	Sprite grabber;
	/**
	 * Set from reserved by onStep. respawn restores it to reserved only when it is above 3.
	 */
	int maxHealth;

	Player() {
		this.loadAnimations();
		this.collides = true;
		this.falling = true;
		this.active = false;
		this.maxHealth = 3;
	}

	/**
	 * reserved always restarts at 3. A death while active restarts at the level's
	 * reserveCount/stageIndex point. Otherwise the player restarts at bonusCount/timerLimit, the
	 * stage timer restarts and active clears.
	 */
	void respawn() {
		this.reserved = 3;
		if (this.state == 11 && this.active) {
			if (this.maxHealth > 3) {
				this.reserved = this.maxHealth;
			}
			this.posX = Game.currentLevel.reserveCount;
			this.posY = Game.currentLevel.stageIndex;
		} else {
			this.posX = Game.currentLevel.bonusCount;
			this.posY = Game.currentLevel.timerLimit;
			Stage.startTimeMillis = System.currentTimeMillis();
			this.active = false;
		}
		this.direction = 0;
		Game.cameraEnabled = true;
		this.target = null;
		// The level is reset before the final setState(0, 0), so state 0 starts on a restored
		// level.
		Game.currentLevel.reset();
		this.setState(0, 0);
	}

	/**
	 * Side effects run first, then the base call records the state and animation. Unlisted states,
	 * such as 5, 7 or 13, only get the base call. For example, state 4 with animation 22 also
	 * clears jumpHeld.
	 */
	void setState(int stateID, int animID) {
		switch (stateID) {
			case 0 :
				this.startFalling();
				this.enableCollision();
				Game.cameraEnabled = true;
				this.enabled = false;
				this.blocked = false;
				this.stunned = false;
				break;
			case 1 :
				this.stunned = true;
				break;
			case 2 :
				this.jumpHeld = true;
				this.startFalling();
				this.enableCollision();
				this.stunned = true;
				break;
			case 3 :
				this.stunned = true;
				break;
			case 4 :
				if (animID == 22) {
					this.jumpHeld = false;
				}
				this.stopFalling();
				break;
			case 6 :
			case 9 :
				this.stopFalling();
				this.disableCollision();
				break;
			case 11 :
				this.stopFalling();
				this.disableCollision();
				Game.cameraEnabled = false;
				break;
			case 14 :
				Game.playSound(9);
				this.startFalling();
				Game.cameraEnabled = false;
				this.enabled = true;
				this.blocked = false;
				break;
			case 15 :
				Game.cameraEnabled = false;
				this.blocked = false;
				this.enabled = false;
				break;
			case 16 :
				Game.cameraEnabled = true;
				this.startFalling();
				this.enableCollision();
				break;
			case 19 :
				Game.cameraEnabled = false;
				break;
			case 20 :
				Game.cameraEnabled = false;
				break;
			default :
				break;
		}
		super.setState(stateID, animID);
	}

	@Override
	void draw(int x, int y) {
		// From frame 4 of state 9 with a nonzero direction, the sprite is drawn 4 px left. posX is
		// then put back, so only the image moves.
		if (this.state == 9 && this.direction != 0) {
			if (this.frameIndex >= 4) {
				this.posX = this.posX - 4;
			}
			super.draw(x, y);
			if (this.frameIndex >= 4) {
				this.posX = this.posX + 4;
			}
		} else {
			super.draw(x, y);
		}
	}

	@Override
	void update() {

		int dx;

		super.update();

		// Runs every tick, so an enemy in range is triggered even in states that ignore the
		// result.
		this.attackNearbyEnemy();

		// Turns only when target is 16 px or more away horizontally. With posX 100 and target at
		// 90, dx is 10 and the direction stays.
		if (this.enabled && this.target != null) {
			dx = this.posX - this.target.posX;
			if (dx < 0)
				dx = -dx;
			if (dx >= 16) {
				if (this.direction == 0) {
					if (this.posX > this.target.posX) {
						this.direction = 8192;
					}
				} else if (this.posX <= this.target.posX) {
					this.direction = 0;
				}
			}
		}

		switch (this.state) {
			// Falling drops up to 6 px a tick while the pixel below has no collision (-1).
			case -1 :
				++this.fallTimer;
				for (int i = 0; i < 6 && Game.currentLevel
						.getCollision(this.posX, this.posY + 1) == -1; i++) {
					++this.posY;
				}
				if (this.stunned) {
					this.move(2, 0);
				}
				// Up probes the tile six rows above (posY+16)>>3, at posX and then 8 px to each
				// side: tile 14 for a nonzero direction, 15 for direction 0. A match snaps posX to
				// the 8 px grid (plus 4 for direction 0) and posY to the grid plus 7. For example,
				// posX 37 becomes 36.
				if (Game.upHeld) {
					int tile;
					if (this.direction != 0) {
						tile = Game.currentLevel.getTile(this.posX >> 3,
								((this.posY + 16) >> 3) - 6);
						if (tile != 14) {
							tile = Game.currentLevel
									.getTile((this.posX - 8) >> 3,
											((this.posY + 16) >> 3) - 6);
							if (tile == 14) {
								this.posX = this.posX - 8;
							} else {
								tile = Game.currentLevel
										.getTile((this.posX + 8) >> 3,
												((this.posY + 16) >> 3) - 6);
								if (tile == 14) {
									this.posX = this.posX + 8;
								}
							}
						}
					} else {
						tile = Game.currentLevel.getTile(this.posX >> 3,
								((this.posY + 16) >> 3) - 6);
						if (tile != 15) {
							tile = Game.currentLevel
									.getTile((this.posX + 8) >> 3,
											((this.posY + 16) >> 3) - 6);
							if (tile == 15) {
								this.posX = this.posX + 8;
							} else {
								tile = Game.currentLevel
										.getTile((this.posX - 8) >> 3,
												((this.posY + 16) >> 3) - 6);
								if (tile == 15) {
									this.posX = this.posX - 8;
								}
							}
						}
					}
					if (tile == 14 && this.direction != 0
							|| tile == 15 && this.direction == 0) {
						if (this.direction != 0) {
							this.posX = this.posX & 0xFFFFFFF8;
						} else {
							this.posX = (this.posX & 0xFFFFFFF8) + 4;
						}
						this.posY = this.posY & 0xFFFFFFF8;
						this.posY = this.posY + 7;
						this.setState(13, 9);
						return;
					}
				}
				// On landing posY rises until it is out of collision. fallTimer 11 to 18 costs 1
				// health, 19 or more costs 8, and below 11 costs nothing. A fatal loss returns at
				// once, because loseHealth has already entered state 11.
				if (Game.currentLevel.getCollision(this.posX, this.posY + 1) != -1) {
					this.stunned = false;
					while (Game.currentLevel.getCollision(this.posX, this.posY) != -1) {
						--this.posY;
					}
					// A true result ends the tick before damage or state 8.
					if (this.touchesSpring()) {
						return;
					}
					if (this.fallTimer >= 11) {
						if (this.fallTimer >= 19) {
							this.loseHealth(8);
						} else {
							this.loseHealth(1);
						}
						if (this.reserved <= 0) {
							return;
						}
						Game.playSound(6);
					} else {
						Game.playSound(10);
					}
					this.setState(8, 8);
				}
				break;
			// The first held input in this order decides: left, right, up, down, then select or
			// interact.
			case 0 :
				this.jumpHeld = true;
				// Left with direction 0 turns through state 5. Otherwise state 1 starts only if
				// canMove(4, 0) passes. Right mirrors this.
				if (Game.leftHeld) {
					if (this.direction == 0) {
						this.setState(5, 5);
					} else if (this.canMove(4, 0)) {
						this.setState(1, 1);
					}
					return;
				}
				if (Game.rightHeld) {
					if (this.direction != 0) {
						this.setState(5, 5);
					} else if (this.canMove(4, 0)) {
						this.setState(1, 1);
					}
					return;
				}
				// Probes the tile six rows above posY>>3 the same way as when falling. With no
				// usable tile, state 4 starts if canMove(16, 0).
				if (Game.upHeld) {
					int tile;
					if (this.direction != 0) {
						tile = Game.currentLevel.getTile(this.posX >> 3,
								(this.posY >> 3) - 6);
						if (tile != 14) {
							tile = Game.currentLevel
									.getTile((this.posX - 8) >> 3,
											(this.posY >> 3) - 6);
							if (tile == 14) {
								this.posX = this.posX - 8;
							} else {
								tile = Game.currentLevel
										.getTile((this.posX + 8) >> 3,
												(this.posY >> 3) - 6);
								if (tile == 14) {
									this.posX = this.posX + 8;
								}
							}
						}
					} else {
						tile = Game.currentLevel.getTile(this.posX >> 3,
								(this.posY >> 3) - 6);
						if (tile != 15) {
							tile = Game.currentLevel
									.getTile((this.posX + 8) >> 3,
											(this.posY >> 3) - 6);
							if (tile == 15) {
								this.posX = this.posX + 8;
							} else {
								tile = Game.currentLevel
										.getTile((this.posX - 8) >> 3,
												(this.posY >> 3) - 6);
								if (tile == 15) {
									this.posX = this.posX - 8;
								}
							}
						}
					}
					if (tile != 14 && tile != 15) {
						if (this.canMove(16, 0)) {
							this.setState(4, 4);
						}
						return;
					}
					// A tile of the kind that does not match the direction also falls back to
					// state 4.
					if (this.direction != 0 && tile == 15
							|| this.direction == 0 && tile == 14) {
						if (this.canMove(16, 0)) {
							this.setState(4, 4);
						}
						return;
					}
					// state is 6 only during the touchesSpring call. If that returns true the
					// player stays in 6 without going through setState.
					this.state = 6;
					if (this.touchesSpring()) {
						return;
					}
					this.state = 0;
					if (this.direction != 0) {
						this.posX = this.posX & 0xFFFFFFF8;
					} else {
						this.posX = (this.posX & 0xFFFFFFF8) + 4;
					}
					this.setState(6, 6);
					return;
				} else {
					// tryClimb is tried with the current direction, then flipped. A flipped
					// success enters state 10 with the direction restored; state 10 later flips it
					// again and enters state 9. A direct success snaps posX to the grid plus 4
					// (direction 0) or plus 3.
					if (Game.downHeld) {
						if (!this.tryClimb()) {
							this.direction ^= 8192;
							if (!this.tryClimb()) {
								this.direction ^= 8192;
								return;
							}
							this.setState(10, 5);
							this.direction ^= 8192;
							return;
						}
						if (this.direction == 0) {
							this.posX = (this.posX & 0xFFFFFFF8) + 4;
						} else {
							this.posX = (this.posX & 0xFFFFFFF8) + 3;
						}
						this.setState(9, 10);
						return;
					}
					// Against a wall, posX shifts 5 px (left for direction 0, right otherwise)
					// before state 14.
					if (Game.selectHeld || Game.interactHeld) {
						if (!this.canMove(8, 0)) {
							if (this.direction == 0) {
								this.posX = this.posX - 5;
							} else {
								this.posX = this.posX + 5;
							}
						}
						this.setState(14, 14);
						return;
					}
				}
				break;
			// After the step animation, holding the key for the current direction continues into
			// state 2 and sets actionHeld. Otherwise the player enters state 3 with animation 13.
			case 1 :
				if (!this.isAnimationDone()) {
					return;
				}
				if (this.direction != 0) {
					if (Game.leftHeld) {
						Game.actionHeld = true;
						this.setState(2, 2);
						return;
					}
				} else if (Game.rightHeld) {
					Game.actionHeld = true;
					this.setState(2, 2);
					return;
				}
				this.setState(3, 13);
				break;
			case 2 :
				if (Game.upHeld && this.canMove(16, 0)) {
					this.setState(4, 22);
					return;
				}
				// With actionHeld clear, the decision waits for frame 3 with frameTimer 1: the
				// opposite key enters 23, otherwise 3. With actionHeld set, a wall stops into 3,
				// and otherwise the loop alternates animations 2 and 24.
				if (!Game.actionHeld) {
					if (this.frameIndex == 3 && this.frameTimer == 1) {
						if (this.direction == 0 && Game.leftHeld
								|| this.direction != 0 && Game.rightHeld) {
							this.setState(23, 23);
						} else {
							this.setState(3, 3);
						}
					}
				} else if (!this.canMove(8, 0)) {
					this.setState(3, 3);
				} else if (this.frameIndex == 3 && this.frameTimer == 1) {
					if (this.currentAnimation == this.animations[2]) {
						this.setState(2, 24);
					} else {
						this.setState(2, 2);
					}
				}
				break;
			case 3 :
				// Without up and room, the player waits for the animation, snaps posX to grid plus
				// 4 and goes idle.
				if (!Game.upHeld || !this.canMove(16, 0)) {
					if (this.isAnimationDone()) {
						this.posX = (this.posX & 0xFFFFFFF8) + 4;
						this.setState(0, 0);
					}
					break;
				}
				this.setState(4, 22);
				return;
			case 4 :
				// On animation 22, jumpHeld becomes true past frame 7. Otherwise it is false only
				// on frames 1 to 3. From frame 5, no collision 8 px below starts a stunned fall.
				// From frame 7, the facing key chains into state 2.
				if (this.currentAnimation == this.animations[22]) {
					if (this.frameIndex > 7) {
						this.jumpHeld = true;
					}
				} else if (this.frameIndex < 1 || this.frameIndex > 3) {
					this.jumpHeld = true;
				} else {
					this.jumpHeld = false;
				}
				if (this.frameIndex > 4 && Game.currentLevel
						.getCollision(this.posX, this.posY + 8) == -1) {
					this.startFalling();
					this.stunned = true;
				}
				if (this.frameIndex >= 7) {
					if (this.direction != 0) {
						if (Game.leftHeld) {
							Game.actionHeld = true;
							this.setState(2, 2);
						}
					} else if (Game.rightHeld) {
						Game.actionHeld = true;
						this.setState(2, 2);
					}
				}
				if (!this.isAnimationDone()) {
					return;
				}
				// When the animation ends, enabled chooses state 16 over 0; state 8 does the same.
				if (!this.enabled)
					this.setState(0, 0);
				else {
					this.setState(16, 16);
				}
				break;
			case 5 :
				if (!this.isAnimationDone()) {
					return;
				}
				this.direction ^= 8192;
				this.setState(0, 0);
				break;
			case 6 :
				if (!this.isAnimationDone()) {
					return;
				}
				this.setState(13, 9);
				break;
			case 7 :
				// Up lifts 1 px into state 13. Down drops through onFall after nudging posX by 1
				// for a nonzero direction.
				if (Game.upHeld) {
					--this.posY;
					this.setState(13, 9);
					return;
				} else if (Game.downHeld) {
					if (this.direction != 0) {
						++this.posX;
					}
					this.onFall();
					return;
				}
				break;
			case 8 :
				if (!this.isAnimationDone()) {
					return;
				}
				if (!this.enabled)
					this.setState(0, 0);
				else {
					this.setState(16, 16);
				}
				break;
			case 9 :
				if (!this.isAnimationDone()) {
					return;
				}
				// The 4 px shift here matches the offset that draw applies in this state.
				if (this.direction != 0) {
					this.posX = this.posX - 4;
				}
				this.setState(7, 7);
				break;
			case 10 :
				if (!this.isAnimationDone()) {
					return;
				}
				this.direction ^= 8192;
				if (this.direction == 0) {
					this.posX = (this.posX & 0xFFFFFFF8) + 4;
				} else {
					this.posX = (this.posX & 0xFFFFFFF8) + 3;
				}
				this.setState(9, 10);
				break;
			// respawn runs once the death animation finishes.
			case 11 :
				if (!this.isAnimationDone()) {
					return;
				}
				this.respawn();
				break;
			case 13 :
				if (!this.isAnimationDone()) {
					return;
				}
				this.posX = (this.posX & 0xFFFFFFF8) + 4;
				this.setState(0, 0);
				break;
			case 14 :
				if (!this.isAnimationDone()) {
					return;
				}
				this.setState(16, 16);
				break;
			case 15 :
				if (!this.isAnimationDone()) {
					return;
				}
				this.setState(0, 0);
				break;
			case 16 :
				if (!this.isAnimationDone()) {
					return;
				}
				// The left and right keys need actionHeld clear. They enter 18 or 17 depending on
				// direction, and both return to 16.
				if (Game.leftHeld && !Game.actionHeld) {
					Game.actionHeld = true;
					if (this.direction == 0) {
						this.setState(18, 18);
					} else {
						this.setState(17, 17);
					}
					return;
				}
				if (Game.rightHeld && !Game.actionHeld) {
					Game.actionHeld = true;
					if (this.direction != 0) {
						this.setState(18, 18);
					} else {
						this.setState(17, 17);
					}
					return;
				}
				// Select or blocked leaves to state 15. Attack or interact with actionHeld clear
				// strikes through 19, unless interact finds no enemy in range, which leaves to 15.
				// Up with actionHeld clear enters 20. If target is in state 6 before frame 6, up
				// enters 21 within 36 px, and otherwise does nothing.
				if (!Game.selectHeld && !this.blocked) {
					if (!Game.attackHeld && !Game.interactHeld
							|| Game.actionHeld) {
						if (Game.upHeld && !Game.actionHeld) {
							Game.actionHeld = true;
							if (this.target != null) {
								if (this.target.state != 6
										|| this.target.frameIndex >= 6) {
									this.setState(20, 20);
									return;
								}
								if (this.direction != 0 && this.posX < this.target.posX + 36
										|| this.direction == 0 && this.posX > this.target.posX - 36) {
									this.setState(21, -1);
									return;
								}
							} else
								this.setState(20, 20);
							return;
						}
						break;
					}
					Game.actionHeld = true;
					if (Game.interactHeld && !this.attackNearbyEnemy()) {
						this.setState(15, 15);
					} else {
						this.setState(19, 19);
					}
					return;
				}
				this.setState(15, 15);
				break;
			case 17 :
				if (!this.isAnimationDone()) {
					return;
				}
				this.setState(16, 16);
				break;
			case 18 :
				if (!this.isAnimationDone()) {
					return;
				}
				this.setState(16, 16);
				break;
			case 19 :
				// On frame 4, a target not in state 8 takes a hit if it lies within 36 px on the
				// facing side. Closer than 20 px, the tick returns early. For example, posX 100,
				// direction 0, target 125: dx is 25 and 125 is in (100, 136], so it is hit.
				if (this.frameIndex == 4 && this.target != null
						&& this.target.state != 8) {
					dx = this.posX - this.target.posX;
					if (dx < 0) {
						dx = -dx;
					}
					if (dx < 20) {
						return;
					}
					if (this.direction == 0) {
						if (this.target.posX <= this.posX + 36
								&& this.target.posX > this.posX) {
							this.target.takeHit();
						}
					} else if (this.target.posX >= this.posX - 36
							&& this.target.posX < this.posX) {
						this.target.takeHit();
					}
				}
				if (!this.isAnimationDone()) {
					return;
				}
				Game.cameraEnabled = true;
				this.setState(17, 17);
				break;
			case 20 :
				// After state 21, the player moves -1 each tick until 32 px from target. Frame 2
				// with attack or interact and actionHeld clear chains into 19.
				if (this.previousState == 21 && this.target != null) {
					if (this.direction == 0) {
						if (this.posX > this.target.posX - 32) {
							this.move(-1, 0);
						}
					} else if (this.posX < this.target.posX + 32) {
						this.move(-1, 0);
					}
				}
				if (this.frameIndex == 2
						&& (Game.attackHeld || Game.interactHeld)
						&& !Game.actionHeld) {
					Game.actionHeld = true;
					this.setState(19, 19);
					return;
				}
				if (!this.isAnimationDone()) {
					return;
				}
				this.setState(16, 16);
				break;
			case 21 :
				// Waits for target's frame 2 in its state 6. Then target enters state 7 with
				// anchorTick set to its tickCount, and the player enters 20.
				if (this.target.state != 6) {
					this.setState(16, 16);
					return;
				}
				if (this.target.frameIndex >= 2) {
					this.target.setState(7, 8);
					this.target.anchorTick = this.target.tickCount;
					this.setState(20, 20);
				}
				break;
			case 22 :
				if (!this.isAnimationDone()) {
					return;
				}
				this.setState(16, 16);
				break;
			case 23 :
				if (!this.isAnimationDone()) {
					return;
				}
				// After the turn animation, the player keeps moving in state 2 if the key for the
				// new direction is held and canMove(8, 0) passes. Otherwise the player enters
				// state 3.
				this.direction ^= 8192;
				if (this.direction != 0 && Game.leftHeld
						|| this.direction == 0 && Game.rightHeld) {
					if (this.canMove(8, 0)) {
						Game.actionHeld = true;
						this.setState(2, 2);
						return;
					}
				}
				this.setState(3, 3);
				break;
			case 24 :
				// At frame 3 of states 24 to 26, grabber is marked dead and its effect applies.
				// State 24 adds one to reserved, 25 sets it to 5, and 26 costs 1 health.
				if (this.frameIndex == 3) {
					this.grabber.dead = true;
					++this.reserved;
				}
				if (!this.isAnimationDone()) {
					return;
				}
				this.setState(0, 0);
				break;
			case 25 :
				if (this.frameIndex == 3) {
					this.grabber.dead = true;
					this.reserved = 5;
				}
				if (!this.isAnimationDone()) {
					return;
				}
				this.setState(0, 0);
				break;
			case 26 :
				if (this.frameIndex == 3) {
					this.grabber.dead = true;
					this.loseHealth(1);
					if (this.reserved <= 0) {
						return;
					}
				}
				if (!this.isAnimationDone()) {
					return;
				}
				this.setState(0, 0);
				break;
		}
	}

	/**
	 * Searches the row posY>>3 for tile 14 at posX+2 or posX+10 (nonzero direction), or tile 15 at
	 * posX or posX-8 (direction 0). posX moves onto the found column only when it returns true.
	 */
	boolean tryClimb() {

		int tile;
		int originX = this.posX;

		if (this.direction != 0) {
			tile = Game.currentLevel.getTile((this.posX + 2) >> 3,
					this.posY >> 3);
			if (tile != 14) {
				tile = Game.currentLevel.getTile((this.posX + 10) >> 3,
						this.posY >> 3);
				if (tile == 14) {
					this.posX += 10;
				}
			} else if (Game.currentLevel.getTile(this.posX >> 3,
					this.posY >> 3) != 14) {
				this.posX += 2;
			}
		} else {
			tile = Game.currentLevel.getTile(this.posX >> 3, this.posY >> 3);
			if (tile != 15) {
				tile = Game.currentLevel.getTile((this.posX - 8) >> 3,
						this.posY >> 3);
				if (tile == 15) {
					this.posX = this.posX - 8;
				}
			}
		}

		if (tile != 14 && tile != 15) {
			return false;
		} else if (this.direction == 0 && tile == 14) {
			return false;
		} else if (this.direction != 0 && tile == 15) {
			return false;
		}
		return true;
	}

	/**
	 * A drop to 0 or below ends in state 11 through onStep. Callers check reserved afterwards to
	 * skip further effects.
	 */
	void loseHealth(int amount) {
		this.reserved = this.reserved - amount;
		if (this.reserved <= 0) {
			this.onStep();
		}
	}

	/**
	 * maxHealth takes reserved before it is zeroed. When called from loseHealth that value is 0 or
	 * less, so respawn then restarts with 3.
	 */
	void onStep() {
		this.maxHealth = this.reserved;
		this.reserved = 0;
		Game.playSound(4);
		this.setState(11, 12);
	}

	/**
	 * stopFalling runs last and state -1 moves posY itself, up to 6 px a tick.
	 */
	void onFall() {
		Game.cameraEnabled = true;
		this.setState(-1, 11);
		this.fallTimer = 0;
		this.stopFalling();
	}

	/**
	 * If the player survives one point of damage, state 22 follows, and its end leads to 16.
	 */
	void stomp() {
		this.loseHealth(1);
		if (this.reserved <= 0) {
			return;
		} else {
			Game.playSound(12);
			this.enabled = true;
			this.startFalling();
			this.enableCollision();
			this.setState(22, 21);
		}
	}

	/**
	 * One icon per point of reserved, 11 px apart from x = 2. For example, 3 points draw at 2, 13
	 * and 24.
	 */
	void drawHealth() {
		int i = 0;
		while (i < this.reserved) {
			Game.menuSprite.drawAt(2 + 11 * i, 2, 1);
			++i;
		}
	}

	void resetPosition() {
		this.posX = Game.currentLevel.targetX;
		this.posY = Game.currentLevel.targetY;
	}

	/**
	 * Triggers only the first live enemy within 120 px horizontally and 3 px vertically, and
	 * returns true. Each enemy passed over before it that is Game.overlay clears overlay and
	 * resets its countdownPhase.
	 */
	boolean attackNearbyEnemy() {
		ChaserEnemy[] enemies = Game.currentLevel.enemies;
		int i = 0;
		while (i < enemies.length) {
			ChaserEnemy enemy = enemies[i];
			if (!enemy.dead && this.posX < enemy.posX + 120
					&& this.posX > enemy.posX - 120 && this.posY < enemy.posY + 3
					&& this.posY > enemy.posY - 3) {
				enemy.trigger();
				return true;
			}
			if (Game.overlay == enemy) {
				enemy.countdownPhase = 0;
				Game.overlay = null;
			}
			++i;
		}
		return false;
	}

	void onGrounded() {
		this.startFalling();
		this.setState(20, 20);
	}

} //end of Player class
