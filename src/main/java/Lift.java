/**
 * A player-triggered object. Mode 0, 1 or 2 fires when the player stands in state 0 near it,
 * holding jump and down and facing it; it becomes the player's grabber and the player enters state
 * 25, 26 or 24. Mode 3 waits for the player to reach the level goal point. Once triggered or dead
 * it does nothing until reset.
 */
class Lift extends Sprite {

	int mode;
	boolean triggered;

	Lift(boolean setup) {
		if (setup) {
			this.loadAnimations();
		} else {
			this.copyFrom(Game.effects);
		}
	}

	@Override
	void update() {
		if (this.dead || this.triggered) {
			return;
		}
		super.update();

		int x = Game.player.posX;
		int y = Game.player.posY;

		if (Game.player.state == 11) {
			return;
		}

		if (Game.player.jumpHeld && this.mode != 3 && Game.downHeld
				&& x >= this.posX - 13 && x <= this.posX + 13
				&& y <= this.posY + 2 && y >= this.posY - 1
				&& Game.player.state == 0) {

			// When more than 2 px off centre the player must face the lift. Right of it needs a
			// nonzero direction, left of it needs direction 0.
			if (x > this.posX + 2) {
				if (Game.player.direction == 0) {
					return;
				}
			} else if (x < this.posX - 2) {
				if (Game.player.direction != 0) {
					return;
				}
			}

			switch (this.mode) {
			case 0 :
				if (((Player)Game.player).reserved == 5) {
					break;
				}
				this.triggered = true;
				Game.playSound(8);
				Game.player.grabber = this;
				Game.player.setState(25, 25);
				return;
			case 1 :
				this.triggered = true;
				Game.player.grabber = this;
				Game.player.setState(26, 25);
				return;
			case 2 :
				if (((Player)Game.player).reserved >= 3) {
					break;
				}
				this.triggered = true;
				Game.playSound(7);
				Game.player.grabber = this;
				Game.player.setState(24, 25);
				return;
			}
		} else if (this.mode == 3) {

			// These are the same two level fields that Player.respawn uses as the restart point
			// when active.
			int goalX = Game.currentLevel.reserveCount;
			int goalY = Game.currentLevel.stageIndex;

			if (x >= goalX - 5 && x <= goalX + 5 && y <= goalY + 16
					&& y >= goalY - 16) {
				Game.player.active = true;
				this.dead = true;
				return;
			}
		}
	}

	void reset() {
		this.dead = false;
		this.triggered = false;
	}
}
