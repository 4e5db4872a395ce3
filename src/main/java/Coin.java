/**
 * Runs the base Sprite update, then, while the coin is on screen, sets kind from the player's side
 * of it. On animation frame 0 it calls onStep on each level sprite with positive reserved that
 * sits in a small box around the coin.
 */
class Coin extends Sprite {
	int value;
	
	 Coin(boolean loadFrames) {
	super();
	if (loadFrames) {
	this.loadAnimations();
	} else {
	this.copyFrom(Game.tileSet);
	}
	this.collides = false;
	this.falling = false;
	}
	
	@Override
	void update() {
	Sprite[] sprites;
	Sprite sprite;
	int i;
	int horizontalOffset;
	int distance;
	super.update();
	
	if (this.isOffScreen()) {
	return;
	}
	
	if (Game.player.state == 11) {
	this.kind = 0;
	} else if (Game.player.posX > this.posX) {
	this.kind = 0;
	} else {
	this.kind = 1;
	}
	
	if (this.frameIndex == 0) {
	sprites = Game.currentLevel.sprites;

	for (i = 0; i < sprites.length; ++i) {
	if (sprites[i].reserved <= 0) {
	continue;
	}
	sprite = sprites[i];
	// The box spans 8 px left and 2 px right by default. An enabled sprite widens it: to 16 px
	// left when its direction is 0, otherwise to 12 px right.
	horizontalOffset = 8;
	distance = 2;
	if (sprite.enabled) {
	if (sprite.direction == 0) {
	horizontalOffset = 16;
	} else {
	distance = 12;
	}
	}
	if (sprite.posX > this.posX - horizontalOffset && sprite.posX < this.posX + distance 
	&& sprite.posY > this.posY - 8 && sprite.posY < this.posY + 3) {
	sprite.onStep();
	}      
	}
	}
	}
}
