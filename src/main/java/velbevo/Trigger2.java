package velbevo;

public class Trigger2 extends Actor {
	public Trigger2(boolean sprite0) {
		if (sprite0) // fromFile
			load("d", false, false);
		else
			setSequence(Game.resumeSprite);
		setState(2, 0);
	}

	void update() {
		// Fires once when the prince, not in state 11, comes within 8 px both ways of (torchCount,
		// swordCount); it stores elapsed time, then sets gameState 5 after its animation.
		if (state == 0 && Game.prince.state != 11
				&& Game.prince.posX > Game.level.torchCount - 8
				&& Game.prince.posX < Game.level.torchCount + 8
				&& Game.prince.posY > Game.level.swordCount - 8
				&& Game.prince.posY < Game.level.swordCount + 8) {
			Game.prince.setState(40, -1);
			setState(1, 1);
			Game.levelElapsed = (System.currentTimeMillis() - Level.startTime);
			return;
		} else if (state == 1) {
			super.update();
			if (!isAnimationEnd())
				return;
			Game.gameState = 5;
		}
	}
}
