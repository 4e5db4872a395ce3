/*
 * Runs an animated trap that kills actors that can move when they stand in a narrow box close to
 * it. It also triggers on any live actor in a wider box above it. States 0, 1 and 2 play sequences
 * restartOffset, restartOffset+1 and restartOffset+2. State 1 holds while an actor remains in the
 * wide box, and state 2 ends back in 0. Level sets restartOffset, updates each plate every frame
 * and calls restart on reset.
 */
package velbevo;

public class Plate extends Actor {

    int restartOffset;

    public Plate(boolean useScaling) {
        if (useScaling) {
            load("s", false, false);
        } else {
            copyFrom(GameScreen.mainMenuSprite);
        }
        collidable = false;
        falling = false;
    }

    void update() {
        // Off-screen plates neither animate nor kill.
        if (isOutOfView()) {
            return;
        }
        super.update();

        if (state == 2 && isAnimationEnd()) {
            setState(0, restartOffset + 0);
            return;
        }

        int scanTop = GameScreen.level.actorCount;
        boolean keepPressed = false;

        for (int i = 0; i < scanTop; i++) {
            Actor target = GameScreen.level.actors[i];
            int targetX = target.posX;
            int targetY = target.posY;

            // Actors with no health are ignored by both checks.
            if (target.health <= 0) continue;

            // Guards are always checked. The prince at index 0 is checked only outside states 0, 1
            // and 5 and when not on sequence 13, and nobody is checked once the prince is dead.
            if (i != 0 || (
                    target.state != 1 &&
                    target.currentSequence != target.sequences[13] &&
                    target.state != 0 &&
                    target.state != 5)) {
                if (!GameScreen.prince.dead) {
                    tryGrab(target);
                }
            }

            // The box spans 27 pixels either side in x, and from 63 to 3 pixels above posY in y.
            // In state 0 the first actor found there starts state 1 and ends the scan, so later
            // actors miss the kill check this frame.
            if (targetX > posX - 28 && targetX < posX + 28 &&
                targetY > posY - 64 && targetY < posY - 2) {
                if (state == 0) {
                    setState(1, restartOffset + 1);
                    return;
                }
                keepPressed = true;
            }
        }

        // State 1 leaves only after its animation ends with no actor in the box.
        if (state == 1 && isAnimationEnd() && !keepPressed) {
            setState(2, restartOffset + 2);
            return;
        }
    }

    void restart() {
        setState(0, restartOffset + 0);
    }

    boolean tryGrab(Actor target) {
        int targetX = target.posX;
        int targetY = target.posY;

        // The kill box is from posX-11 to posX+7 in x and posY-7 to posY-3 in y, and the target
        // must report canMove.
        if (target.canMove() &&
            targetX > posX - 12 && targetX < posX + 8 &&
            targetY > posY - 8 && targetY < posY - 2) {
            target.die();
            return true;
        }
        return false;
    }
}
