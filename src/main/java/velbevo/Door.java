/*
 * Runs a timed door that Level builds from the level stream with a duration, and to which it links
 * up to four buttons. onStep moves it from idle state 0 to state 1, which plays sequence 1. It
 * then waits in state 2 while timer counts up to duration, and plays sequence 3 in state 3 before
 * going back to 0. When it returns to 0 while on screen, it pushes out any actor whose body
 * overlaps the door column.
 */
package velbevo;

public class Door extends Actor {

    int timer;
    int duration;
    Button[] linkedButtons;
    int linkCount;

    public Door(boolean useScaling) {
        if (useScaling) {
            load("g", false, false);
        } else {
            copyFrom(GameScreen.exitSprite);
        }
        timer = 0;
        linkCount = 0;
        collidable = false;
        falling = false;
        linkedButtons = new Button[4];
    }

    void draw(int depth) {
        if (depth == 0) {
            short y = currentSequence.xCoords[frameIndex];
            int drawX = posX - GameScreen.level.scrollX + 7;
            int drawY = posY - GameScreen.level.scrollY - 46;
            // The depth-0 pass draws only a 3 by 34 pixel strip, at 7 pixels right of and 46 above
            // the scrolled position, cut from the image shifted 65 pixels left. The normal sprite
            // is then drawn on top by super.draw.
            GameScreen.graphics.setClip(drawX, drawY, 3, 34);
            GameScreen.directGraphics.drawImage(image, drawX - 65, drawY, 20, 0);
        }
        super.draw(depth);
    }

    void update() {
        super.update();
        // side is 0 only when the prince is to the right of the door and not holding; in every
        // other case it is 1.
        if (GameScreen.prince.posX > posX && !GameScreen.prince.holding) {
            side = 0;
        } else {
            side = 1;
        }

        if (state == 1) {
            // Plays the sound once, on the first tick of frame 1 of the sequence 1 animation.
            if (frameIndex == 1 && frameTick == 0) {
                GameScreen.playSound(1);
            }
            if (isAnimationEnd()) {
                timer = 0;
                setState(2, 2);
                return;
            }
        }

        if (state == 2) {
            timer++;
            // Counting starts after the increment, so a duration of 0 or 1 leaves state 2 after a
            // single tick.
            if (timer >= duration) {
                setState(3, 3);
            }
            return;
        }

        if (state == 3) {
            if (isAnimationEnd()) {
                setState(0, 0);
            }

            // The push runs only on the tick that state 3 becomes 0, and only while the door is on
            // screen.
            if (state != 0 || isOutOfView()) {
                return;
            }

            // push actors standing in the closing door out of it
            for (int i = 0; i < GameScreen.level.actorCount; i++) {
                Actor other = GameScreen.level.actors[i];
                int frameIndex = other.frameIndex;
                int y = other.posY;
                int left;
                int right;
                int px;

                // Only actors whose y lies strictly between posY-8 and posY+3 can be pushed.
                if (y <= posY - 8 || y >= posY + 3) {
                    continue;
                }

                px = other.posX;

                // The body runs from the anchor-adjusted x across widths[0] of the current
                // sequence, toward the facing side. For example, posX 98, anchor 4 and width 10
                // facing right give left 94 and right 104.
                px += other.direction == DIRECTION_RIGHT ? -other.currentSequence.anchors[0]
                                           : other.currentSequence.anchors[0];

                if (other.direction == DIRECTION_RIGHT) {
                    left = px;
                    right = px + other.currentSequence.widths[0];
                } else {
                    left = px - other.currentSequence.widths[0];
                    right = px;
                }

                // An overlap with the door's x plus or minus 2 counts as a hit.
                if (posX + 2 >= left && posX - 2 <= right) {
                    int offset = other.posX - left;
                    int newX;
                    // offset keeps posX at the same place within the body. For example, with a
                    // door at 100 and the body above, offset is 4 and newX is 82, so posX becomes
                    // 86. The body then spans 82 to 92, clear of the door.
                    if (other.posX < posX) {
                        newX = posX - 8 - (right - left);
                    } else {
                        newX = posX + 9;
                    }
                    other.posX = newX + offset;
                }

            }

        }
    }

    void onStep() {
        if (state == 0) {
            setState(1, 1);
        }
    }

    void deactivate() {
        setState(0, 0);
        side = 1;
    }

    void addButton(Button button) {
        // The array holds four entries, so a fifth button linked to one door overflows it.
        linkedButtons[linkCount++] = button;
    }
}
