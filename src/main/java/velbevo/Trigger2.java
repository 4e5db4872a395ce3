/*
 * Ends the level when the player reaches the exit. It starts in state 2, which update ignores. In
 * state 0 the prince, unless dying, must stand within 7 px of (torchCount, swordCount). It then
 * gets state 40, elapsed time is recorded, and gameState becomes 5 once this animation ends.
 */
package velbevo;

public class Trigger2 extends Actor {
	public Trigger2(boolean sprite0) {
		if (sprite0) // fromFile
			load("d", false, false);
		else
			copyFrom(GameScreen.resumeSprite);
		setState(2, 0);
	}

	void update() {
		if (state == 0 && GameScreen.prince.state != 11
				&& GameScreen.prince.posX > GameScreen.level.torchCount - 8
				&& GameScreen.prince.posX < GameScreen.level.torchCount + 8
				&& GameScreen.prince.posY > GameScreen.level.swordCount - 8
				&& GameScreen.prince.posY < GameScreen.level.swordCount + 8) {
			GameScreen.prince.setState(40, -1);
			setState(1, 1);
			GameScreen.levelElapsed = (System.currentTimeMillis() - Level.startTime);
			return;
		} else if (state == 1) {
			super.update();
			if (!isAnimationEnd())
				return;
			GameScreen.gameState = 5;
		}
	}
}
