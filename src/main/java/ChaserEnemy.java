// Enemy that walks up to the player and attacks at close range.
class ChaserEnemy extends Sprite {
	Player player = Game.player;
	long now;
	/**
	 * In state 4 a new attack waits until more than cooldownA ms have passed since lastAttackTime
	 * and more than cooldownB ms since lastStateTime.
	 */
	long cooldownA, cooldownB;
	long idleDelay;
	long lastAttackTime;
	long lastStateTime;
	int distanceToPlayer;
	int tickCount;
	/**
	 * An attack or grab starts only once tickCount exceeds anchorTick + 6; with anchorTick 0 that
	 * is from the eighth counted update on.
	 */
	int anchorTick;
	/**
	 * 0 means idle, 1 blinking health, 2 steady health; only reset returns it to 0.
	 */
	int countdownPhase;
	long countdownStart;
	boolean pendingDeath;
	/**
	 * reset restores these; spawnHealth goes back into reserved, which holds the remaining hits.
	 */
	int spawnX, spawnY, spawnDir, spawnHealth;

	ChaserEnemy(boolean isVisual) {
		if (isVisual) {
			loadAnimations();
		} else {
			copyFrom(Game.audio);
		}
		tickCount = anchorTick = 0;
		collides = true;
		falling = true;
		dead = false;
		now = System.currentTimeMillis();
		// Both timers start at construction, so the cooldowns and idleDelay count from spawn.
		lastAttackTime = lastStateTime = now;
	}

	void update() {
		if (dead)
			return;

		now = System.currentTimeMillis();
		distanceToPlayer = posX - player.posX;
		if (distanceToPlayer < 0)
			distanceToPlayer = -distanceToPlayer;

		// States 10 and 12 are the finishing states entered by onStep, so facing is no longer
		// changed here.
		if (state != 10 && state != 12)
			turnTowardPlayer(false);
		super.update();

		switch (state) {
		case 0:
			if (isPlayerInRange()) {
				if (isPlayerAdjacent())
					setState(4, 5);
				else
					setState(1, 0);
			}
			break;

		case 1:
			if (!isPlayerInRange()) {
				setState(3, 2);
			} else if (isPlayerAdjacent() && distanceToPlayer >= 24) {
				setState(3, 2);
			} else
				setState(2, 1);
			break;

		case 2:
			if (moved) {
				setState(13, 12);
				return;
			}
			if (!isPlayerInRange()) {
				setState(3, 2);
				return;
			}
			if (isPlayerAdjacent() && distanceToPlayer >= 24)
				setState(3, 2);
			break;

		case 3:
			if (!isPlayerAdjacent()) {
				setState(0, 5);
				return;
			}
			setState(4, 5);
			break;

		case 4:
			if (!isPlayerInRange())
				return;

			if (!isPlayerAdjacent() && player.state != 19) {
				setState(5, 6);
				return;
			}
			if (player.state == 19 && isPlayerAdjacent() && tickCount % 4 == 0)
				setState(13, 12);

			// Setting state here does not return, so a later branch in this case can replace it.
			// At distance 3 the enemy checks canMove(8, 0); at distance 10 it checks canMove(-4,
			// 0).
			if (distanceToPlayer < 20) {
				if (distanceToPlayer <= 4) {
					if (!canMove(8, 0))
						setState(13, 12);
					else
						setState(1, 0);
				} else if (canMove(-4, 0))
					setState(13, 12);
				else
					setState(1, 0);
			}

			// After idleDelay with the player in state 19, state 8 begins only if the player is
			// within 38 px on the facing side. With direction 0 and posX 100 that means
			// player.posX < 138. lastStateTime restarts either way.
			if (player.state == 19 && now - lastStateTime > idleDelay) {
				if (distanceToPlayer < 17)
					return;
				turnTowardPlayer(true);
				if (tickCount > anchorTick + 6) {
						if ((direction == 0 && player.posX < posX + 38)
								|| (direction != 0 && player.posX > posX - 38))
							setState(8, -1);
					lastStateTime = now;
				}
				return;
			}

			if (player.state == 20 || now - lastAttackTime <= cooldownA || now - lastStateTime <= cooldownB)
				break;

			if (distanceToPlayer < 16)
				return;

			turnTowardPlayer(true);
			if (tickCount > anchorTick + 6) {
				setState(6, 7);
				lastAttackTime = now;
			}
			break;

		case 5:
			if (!isAnimationDone())
				return;

			setState(4, 5);
			break;

		case 6:
			// the blow lands on frame 8 if the player is within reach
			if (frameIndex == 8 && player.state != 22 && player.state != 11 && player.state != 21) {
				if (direction != 0) {
					if (player.posX >= posX - 36 && player.posY < posY + 12 && player.posY > posY - 12)
						player.stomp();
				} else if (player.posX <= posX + 36 && player.posY < posY + 12 && player.posY > posY - 12)
					player.stomp();
			}
			if (!isAnimationDone())
				return;

			setState(4, 5);
			break;

		case 7:
			// Only right after state 8, each update calls move(-1, 0) while the enemy stays within
			// 32 px of the player's position.
			if (previousState == 8) {
				if (direction == 0) {
					if (posX < player.posX + 32)
						move(-1, 0);
				} else if (posX > player.posX - 32)
					move(-1, 0);
			}

			if (!isAnimationDone())
				return;

			setState(4, 5);
			break;

		case 8:
			if (player.state != 19) {
				setState(4, 5);
				return;
			}
			// The player's grab animation passing frame 3 ends the hold: the enemy plays state 7
			// and the player is grounded.
			if (player.frameIndex > 3) {
				setState(7, 8);
				player.onGrounded();
			}

			break;

		case 9:
			if (!isAnimationDone())
				return;
			setState(4, 5);
			break;

		case 10:
			direction = player.direction;
			if (!isAnimationDone())
				return;
			dead = true;
			break;

		case 12:
			if (!isAnimationDone())
				return;
			// After the animation the enemy sinks 10 px per update, dying once it is more than 148
			// below scrollY. From 140 it moves to 150, then dies on the next update.
			if (posY - Game.currentLevel.scrollY > 148)
				dead = true;
			else
				posY += 10;
			break;

		case 13:
			if (!isAnimationDone())
				return;
			setState(4, 5);
			break;

		default:
			break;
		}
		// Early returns skip this, so updates spent waiting on animations are not counted.
		tickCount++;
	}

	void setState(int s, int n) {
		// State 0 restores the falling and collision that onStep turned off.
		switch (s) {
		case 0:
			startFalling();
			enableCollision();
			break;
		case 7:
			Game.playSound(13);
			break;
		default:
			break;
		}
		super.setState(s, n);
	}

	void draw(int x, int y) {
		if (dead)
			return;
		if (this.state == 10) {
			super.draw(x, 0);
		} else {
			super.draw(x, y);
		}
	}

	// also registers this enemy as the player's current attacker while in range
	boolean isPlayerInRange() {

		// Both bounds are exclusive: within 72 px sideways and 12 px vertically.
		if (player.posX < posX + 72 && player.posX > posX - 72 && player.posY < posY + 12
				&& player.posY > posY - 12) {
			player.target = this;
			return true;
		}

		// The target is cleared only if this enemy holds it, so another enemy's claim stays.
		if (player.target == this)
			player.target = null;

		return false;
	}

	boolean isPlayerAdjacent() {
		// The 36 px bound is inclusive; being adjacent always also satisfies the 72 px range box.
		if (player.posX <= posX + 36 && player.posX >= posX - 36 && player.posY < posY + 12
				&& player.posY > posY - 12) {
			return true;
		}
		return false;
	}

	void turnTowardPlayer(boolean ignoreGate) {
		if(!isPlayerInRange()) return;
		// Within 26 px facing is kept unless forced, so the enemy does not flip while overlapping
		// the player.
		if (!ignoreGate && distanceToPlayer <= 26)
			return;

		if (player.posX < posX)
			direction = 8192;
		else
			direction = 0;
	}

	void reset() {
		setState(0, 5);
		posX = spawnX;
		posY = spawnY;
		direction = spawnDir;
		reserved = spawnHealth;
		dead = false;
		countdownPhase = 0;
		enabled = true;
		pendingDeath = false;
	}

	void takeHit() {
		if (state == 9 || state == 10 || state == 12)
			return;

		reserved--;
		// The last hit sets state 9 directly, so onStep takes its state-12 branch. For example,
		// reserved 1 drops to 0 here.
		if (reserved <= 0) {
			state = 9;
			onStep();
			return;
		}
		setState(9, 9);
		Game.playSound(11);
		frameTimer = -1;
	}

	void onStep() {
		Game.playSound(11);
		stopFalling();
		disableCollision();
		reserved = 0;
		// State 9 sinks via state 12, shifted by move(12, 0) after a fall. Any other state, as
		// after a stomp, plays state 10 facing the player's way.
		if (state != 9) {
			direction = player.direction;
			setState(10, 11);
		} else {
			kind = 1;
			setState(12, 10);
			if (pendingDeath)
				move(12, 0);
		}
		if (player.enabled) {
			player.blocked = true;
		}
		player.target = null;
		// Clearing overlay stops updateCountdown's health display for this enemy.
		Game.overlay = null;
	}

	void drawHealth() {
		for (int i = 0; i < reserved; i++) {
			// Pips run leftward 11 px apart from x 117: reserved 3 draws at 117, 106 and 95.
			Game.menuSprite.drawAt(117 - (i * 11), 2, 0);
		}
	}

	void onFall() {
		// A fall reuses the state 9 route through onStep, with pendingDeath adding the sideways
		// shift.
		pendingDeath = true;
		frameTimer = -1;
		state = 9;
		onStep();
	}

	void trigger() {
		// The countdown starts once; further calls do nothing until reset.
		if (countdownPhase != 0)
			return;
		countdownPhase = 1;
		Game.overlay = this;
		countdownStart = System.currentTimeMillis();
	}

	// health blinks for the first second, then stays visible
	void updateCountdown() {
		if (countdownPhase == 1) {
			if (System.currentTimeMillis() - countdownStart < 1000) {
				// During the first second health shows only on even frames, giving the blink.
				if (Game.frameCount % 2 == 0)
					drawHealth();
				return;
			}
			countdownPhase = 2;
		}
		if (countdownPhase == 2)
			drawHealth();
	}

}
