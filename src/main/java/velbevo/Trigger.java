/*
 * Actor that the prince activates while hanging beside it. Once activated it sets itself as the
 * prince's companion and stops updating until reset. variant selects the condition and the prince
 * state to enter. Variant 3 only halts instead, and draws with images[15].
 */
package velbevo;

import javax.microedition.lcdui.Image;

public class Trigger extends Actor
{
	final static int ACTIVATE_RANGE = 13;

	final static int CELL_HEALTH_THRESHOLD = 3;

    boolean triggered;
    int variant;

    public Trigger(boolean loadFromResource)
    {
        if (loadFromResource) {
            load("i", false, false);
        }
        else {
            copyFrom(GameScreen.sultanSprite);
        }
    }

    void update()
    {
        // Once triggered or halted, the trigger neither animates nor checks again until reset
        // clears both flags.
        if ((this.halted == true) || (this.triggered == true)) {return;}
        super.update();
        int px = GameScreen.prince.posX;
        int py = GameScreen.prince.posY;
        // Activation needs the prince hanging in state 0, within ±13 px in x and between posY-1
        // and posY+2 in y.
        if ((GameScreen.prince.hanging) && (GameScreen.prince.state != 11))
        {
            if (GameScreen.prince.state == 0) {
                if ((px >= this.posX - ACTIVATE_RANGE) && (px <= this.posX + ACTIVATE_RANGE) && (py <= this.posY + 2) && (py >= this.posY - 1)) {
                    // Each activating variant also needs GameScreen.downHeld. Variant 0 refuses at
                    // health 5, variant 2 needs health below 3, and variant 1 has no health test.
                    switch (this.variant) {
						case 0: {
							if ((GameScreen.prince.health != 5) && (GameScreen.downHeld)) {
								GameScreen.prince.setState(25, 25);
								GameScreen.prince.companion = this;
								this.triggered = true;
							}
							break;
						}
						case 1: {
							if (GameScreen.downHeld) {
								GameScreen.prince.setState(26, 25);
								GameScreen.prince.companion = this;
								this.triggered = true;
							}
							break;
						}
						case 2: {
							if ((GameScreen.prince.health < CELL_HEALTH_THRESHOLD) && (GameScreen.downHeld)) {
								GameScreen.prince.setState(24, 25);
								GameScreen.prince.companion = this;
								this.triggered = true;
							}
							break;
						}
						case 3: {
							this.halted = true;
							break;
						}
						default:
							break;
					}
                }
            }
        }
        // Variant 3 also halts when the prince is within ±5 px in x and ±16 px in y of the level
        // respawn point, which respawn reads from the same fields.
        if ((px >= GameScreen.level.linkType - 5) && (px <= GameScreen.level.linkType + 5) && (py <= GameScreen.level.exitRow + 16) && (py >= GameScreen.level.exitRow - 16) && this.variant == 3) {
            this.halted = true;
        }
    }

    void reset()
    {
        this.halted = false;
        this.triggered = false;
    }

    /**
     * Ignores its argument and draws with filter 0, so it shows only while its side is 0. Variant
     * 3 swaps images[15] in for the call and then puts its own image back.
     */
    void draw(int side)
    {
        if (this.variant == 3)
        {
            Image temp = this.image;
            this.image = GameScreen.images[15];
            super.draw(0);
            this.image = temp;
        }
        else
        {
            super.draw(0);
        }
    }
}
