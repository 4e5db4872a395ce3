/*
 * Runs a falling-block enemy as a four-state machine. In state 0 it waits until a collidable actor
 * stands just under it, then plays state 1's animation. State 2 drops it pixel by pixel and kills
 * any actor it passes over. State 3 rests it on the floor, and if that floor tile has code 28 it
 * falls again once support vanishes. canSee gives other code a hit test that depends on the state,
 * and resetToStart restores the start position and state 0.
 */
package velbevo;

public class Guard2 extends Actor {
	int startX;
	int startY;
	/**
	 * Added to each sequence index passed to setState, so states 0 to 3 play sequences seqOffset
	 * to seqOffset + 3.
	 */
	int seqOffset;
	/**
	 * True only when the last landing hit collision code 28; state 3 watches for support to
	 * disappear only in that case.
	 */
	boolean atEdge;

	public Guard2(boolean sprite0) {
		if (sprite0) // fromFile
			load("f", false, false);
		else
			copyFrom(GameScreen.guard2Sprite);
		direction = DIRECTION_RIGHT;
		side = 0;
	}

	void update() {
		if (halted)
			return;
		if (state == 3) {
			if (atEdge) {
				if (GameScreen.level.collisionAt(posX, posY - 4, true) == -1)
					setState(2, -1);
			}
			return;
		}
		int actorCount;
		// Trigger animation: once it ends, switch to falling.
		if (state == 1) {
			super.update();
			if (isAnimationEnd())
				setState(2, 2 + seqOffset);
			return;
		} else
			actorCount = GameScreen.level.actorCount;
		if (state == 2) {
			int i;
			// Moves down at most 20 px per update, testing the point 4 px above posY before each
			// 1-px step.
			for (i = 0; i < 20; i++) {
				int wall = GameScreen.level.collisionAt(posX, posY - 4, true);
				if (wall != -1) {
					atEdge = (wall == 28);
					break;
				}
				posY++;
				// Starts at index 1, so actors[0] is never crushed. Skips actors in state 12 and
				// halted ones, and kills any actor from 9 px left to 9 px right whose y lies
				// strictly between the new posY and posY + 18.
				for (int j = 1; j < actorCount; j++) {
					int p_x = GameScreen.level.actors[j].posX;
					int p_y = GameScreen.level.actors[j].posY;
					if (GameScreen.level.actors[j].state != 12
							&& !GameScreen.level.actors[j].halted) {
						if (p_x >= posX - 9 && p_x <= posX + 9 && p_y > posY
								&& p_y < posY + 18) {
							GameScreen.level.actors[j].die();
							halted = true;
						}
					}
				}
				// A kill halts the guard on the spot for the rest of the level, until
				// resetToStart.
				if (halted)
					return;
			}
			// If i is below 20 the loop broke on a collision, so the guard lands. After 20 free
			// steps it stays in state 2 and keeps falling next update.
			if (i < 20)
				setState(3, 3 + seqOffset);
			return;
		} else if (isOutOfView())
			return;

		// Triggers when a collidable actor is within 9 px horizontally and 0 to 6 px above the
		// guard's posY.
		for (int i = 0; i < actorCount; i++) {
			if (GameScreen.level.actors[i].collidable) {
				int p_x = GameScreen.level.actors[i].posX;
				int p_y = GameScreen.level.actors[i].posY;
				if (p_x >= posX - 9 && p_x <= posX + 9 && p_y <= posY
						&& p_y >= posY - 6) {
					setState(1, 1 + seqOffset);
					return;
				}
			}
		}
	}

	boolean canSee(int p_checkX, int p_checkY) {
		if (halted)
			return false;
		if (state == 2 || state == 3)
			return false;
		// The vertical window is 10 px in state 1 and 5 px otherwise. With posY = 100 and checkY =
		// 93, state 1 returns true and state 0 returns false.
		if (p_checkX < posX - 9 || p_checkX > posX + 9)
			return false;
		else if (state == 1) {
			if (p_checkY > posY || p_checkY < posY - 10)
				return false;
		} else if (p_checkY > posY || p_checkY < posY - 5)
			return false;
		return true;
	}

	void resetToStart() {
		halted = false;
		posX = startX;
		posY = startY;
		atEdge = false;
		setState(0, 0 + seqOffset);
	}
}
