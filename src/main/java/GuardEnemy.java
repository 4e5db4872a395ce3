/**
 * Stationary sprite, with no collision or falling, that scans every sprite of the current level on
 * each on-screen update. A sprite with positive reserved standing in a narrow box just above gets
 * onStep called. One within 28 px sideways and 2 to 64 px above moves it from state 0 to 1. Once
 * state 1's animation ends with nobody there it goes to 2, then back to 0.
 */
class GuardEnemy extends Sprite {
	GuardEnemy(boolean isVisual) {
		if (isVisual) {
			loadAnimations();
		} else {
			copyFrom(Game.guardSet);
		}
		setState(0, 0);
		collides = false;
		falling = false;
	}

	void update() {
		if (isOffScreen())
			return;

		super.update();
		if (state == 2 && isAnimationDone()) {
			setState(0, 0);
			return;
		}

		Sprite[] sprites = Game.currentLevel.sprites;
		boolean hasPlayer = false;
		for (int i = 0; i < sprites.length; i++) {

			Sprite m = sprites[i];

			if (m.reserved > 0) {

				// The sprite at index 0 is spared while in state 0, 1 or 5 or playing animation
				// 13.
				if (i != 0 || (m.state != 1 && m.currentAnimation != m.animations[13] && m.state != 0 && m.state != 5))
					tryStomp(m);

				if (m.posX > posX - 28 && m.posX < posX + 28 && m.posY > posY - 64 && m.posY < posY - 2) {
					if (state == 0) {
						setState(1, 1);
						return;
					}
					hasPlayer = true;
				}
			}
		}

		if (state == 1 && isAnimationDone() && !hasPlayer) {
			setState(2, 2);
			return;
		}
	}

	boolean tryStomp(Sprite m) {

		// A player in state 4 without jumpHeld is exempt; otherwise the sprite must stand in a
		// narrow box just above.
		if ((m == Game.player && m.state == 4 && !((Player) m).jumpHeld)
				|| m.posX <= posX - 12 || m.posX >= posX + 8 || m.posY <= posY - 8 || m.posY >= posY - 2)
			return false;

		m.onStep();
		return true;
	}

	void trigger() {
		setState(0, 0);
	}
}
