/**
 * Cycles from state 0 through 1, 2 and 3 back to 0: startAttack starts it, state 2 waits limit
 * ticks, and the others wait for their animation. Except in state 2, while it is on screen and
 * pixelOffset[0] is at most 6500, it pushes each overlapping level sprite aside.
 */
class Rail extends Sprite {

	int timer;
	int limit;

	Rail(boolean b) {
		if (b) {
			loadAnimations();
		} else {
			this.copyFrom(Game.timerSource);
		}
		this.collides = false;
		this.falling = false;
	}

	@Override
	void update() {

		super.update();

		if (Game.player.posX > this.posX && !Game.player.enabled) {
			this.kind = 0;
		} else {
			this.kind = 1;
		}

		if (this.state == 1) {
			if (this.frameIndex == 1 && this.frameTimer == 0) {
				Game.playSound(14);
			}
			if (this.isAnimationDone()) {
				this.timer = 0;
				this.setState(2, 2);
				return;
			}
		}

		if (this.state == 2) {
			this.timer = this.timer + 1;
			if (this.timer >= this.limit) {
				this.setState(3, 3);
			}
			return;
		}

		if (this.state == 3) {
			if (this.isAnimationDone()) {
				this.setState(0, 0);
			}
		}

		if (this.currentAnimation.pixelOffset[0] > 6500 || this.isOffScreen()) {
			return;
		}

		Sprite[] sprites = Game.currentLevel.sprites;
		for (int i = 0; i < sprites.length; i++) {
			int frame = sprites[i].frameIndex;
			int spriteY = sprites[i].posY;
			// A sprite outside the band from 8 px above to 3 px below is skipped.
			if (spriteY <= this.posY - 8 || spriteY >= this.posY + 3) {
				continue;
			}
			// Extent comes from anchorX[0] and width[0]. Direction 0 at posX 50 with anchor 4 and
			// width 10 gives left 46 and right 56.
			int spriteX = sprites[i].posX
					+ ((sprites[i].direction == 0)
							? (-sprites[i].currentAnimation.anchorX[0])
							: sprites[i].currentAnimation.anchorX[0]);
			int left;
			int right;
			if (sprites[i].direction == 0) {
				left = spriteX;
				right = spriteX + sprites[i].currentAnimation.width[0];
			} else {
				left = spriteX - sprites[i].currentAnimation.width[0];
				right = spriteX;
			}
			if (this.posX + 2 >= left && this.posX - 2 <= right) {
				// The sprite keeps its offset from left. A sprite left of the rail ends with its
				// right edge 8 px left of it; otherwise its left edge lands 9 px right.
				spriteX = sprites[i].posX - left;
				if (sprites[i].posX < this.posX) {
					spriteX = (this.posX - 8 - (right - left)) + spriteX;
				} else {
					spriteX = this.posX + 9 + spriteX;
				}
				sprites[i].posX = spriteX;
			}
		}
	}

	void startAttack() {
		if (this.state == 0) {
			this.setState(1, 1);
		}
	}

	void reset() {
		this.setState(0, 0);
		this.kind = 1;
	}
}
