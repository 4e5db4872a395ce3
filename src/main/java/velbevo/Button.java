/*
 * Fires the linked door once each time the hanging prince enters a small box just above the
 * button, and stays pressed until he hangs outside it. Level links each button to its door, calls
 * update every frame, draws it only while unpressed and clears it through release on a level
 * reset.
 */
package velbevo;

public class Button extends Actor {

    boolean pressed;
    Actor door;
    int index;

    public Button(boolean useScaling) {
        if (useScaling) {
            load("s", false, false);
        } else {
            copyFrom(GameScreen.optionsSprite);
        }
        pressed = false;
        collidable = false;
        falling = false;
    }

    void update() {
        int playerX = GameScreen.prince.posX;
        int playerY = GameScreen.prince.posY;

        if (GameScreen.prince.hanging) {
            // Every bound is exclusive, so the prince's y must lie from posY-5 to posY-1 and his x
            // from posX-13 to posX+9. Both branches run only while he hangs, so a press is not
            // cleared when he stops hanging.
            if (playerY < posY && playerY > posY - 6 &&
                playerX > posX - 14 && playerX < posX + 10) {
                if (!pressed) {
                    pressed = true;
                    door.onStep();
                }
            } else if (pressed) {
                pressed = false;
            }
        }
    }

    void drawWhenUnpressed() {
        if (!pressed) {
            super.draw(0);
        }
    }

    void release() {
        pressed = false;
    }
}
