/*
 * Stationary hazard that reads resource "b" or shares GameScreen.restartSprite's frames, and
 * ignores walls and gravity. On each tick spent on frame 0 it kills living actors inside a small
 * box at its base.
 */
package velbevo;

public class Hazard extends Actor
{
    final static int COLLISION_RANGE = 8;

    int lastTick;

    public Hazard(boolean loadFromResource)
    {
        if (loadFromResource) {
            load("b", false, false);
        }
        else {
            copyFrom(GameScreen.restartSprite);
        }
        this.collidable = false;
        this.falling = false;
    }

    void update()
    {
        super.update();
        if (isOutOfView()) {return;}
        // side is 0 when the prince is in state 11 or to the right, else 1.
        if (GameScreen.prince.state == 11) {
            this.side = 0;
        }
        else if (GameScreen.prince.posX > this.posX) {
            this.side = 0;
        }
        else {
            this.side = 1;
        }
        int actorCount = GameScreen.level.actorCount;
        if (this.frameIndex != 0) {return;}
        for (int i = 0; i < actorCount; i++)
        {
            Actor other = GameScreen.level.actors[i];
            int px = other.posX;
            int py = other.posY;
            // The kill box is x in (posX - 8, posX + 2) and y in (posY - 8, posY + 3). The first
            // actor in the box already flagged dead ends the whole scan.
            if ((other.health > 0) && (px > this.posX - COLLISION_RANGE) && (px < this.posX + COLLISION_RANGE / 4) && (py > this.posY - COLLISION_RANGE) && (py < this.posY + 3))
            {
                if (GameScreen.level.actors[i].dead) {return;}
                other.die();
            }
        }
    }
}
