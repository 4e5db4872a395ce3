/*
 * Enemy that fights the prince through a numbered state machine. Each update measures the
 * horizontal distance to GameScreen.prince, turns toward him, runs the inherited animation and
 * motion, and then dispatches on state to one handler. Handlers change state through setState,
 * which applies state-specific side effects before Actor's version swaps the animation. Attack
 * pacing combines wall-clock timers with tickCount. The guard also writes shared prince fields
 * (partner, busy, handleHit) and GameScreen.overlay, which startAlert sets and die clears.
 */
package velbevo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.nokia.mid.ui.DirectGraphics;

public class Guard extends Actor {

    /**
     * Spawn values that respawn restores.
     */
    int startX;
    int startY;
    int startDirection;

    int tickCount;
    int lastActionTick;

    boolean paused;

    /**
     * Time of the current update in milliseconds. pursue compares it with lastActionTime and
     * lastSpecialTime against attackDelay, cooldown and specialDelay.
     */
    long now;
    long lastActionTime;
    long lastSpecialTime;

    /**
     * Absolute x distance to the prince, refreshed at the start of each update.
     */
    int distanceX;

    long attackDelay;
    long cooldown;
    long specialDelay;

    /**
     * Ticks of the current fall that ended without reaching ground; fallDown turns this into
     * damage on landing.
     */
    int missCount;

    boolean revived;
    int startHealth;

    /**
     * 0 before startAlert, 1 while the health display blinks, 2 once it stays on.
     */
    int alertPhase;
    long alertStartTime;

    /**
     * Set when loseHealth has already played the death sound, so die does not play it again.
     */
    boolean exited;

    /**
     * With flag true the guard reads resource "e" itself; otherwise it shares
     * GameScreen.controlsSprite's frames and image. Both timers start at now, so timed attacks
     * wait out their delays from creation.
     */
    public Guard(boolean flag)
    {
        if (flag == true) {
            load("e", false, false);
        }
        else {
            copyFrom(GameScreen.controlsSprite);
        }
        this.tickCount = 0;
        this.lastActionTick = 0;
        this.collidable = true;
        this.falling = true;
        this.halted = false;
        this.revived = false;
        this.now = System.currentTimeMillis();
        this.lastSpecialTime = this.lastActionTime = this.now;
    }

    void update()
    {
        if (this.halted == true) {return;}

        this.now = System.currentTimeMillis();
        this.distanceX = this.posX - GameScreen.prince.posX;
        if (this.distanceX < 0) {
            this.distanceX = -this.distanceX;
        }
        // States 10 and 12 are entered from die; in them the guard does not turn toward the
        // prince.
        if ((this.state != 10) && (this.state != 12)) {
            faceTowardPlayer(false);
        }
        // Animation and frame displacement run before the state handler, so each handler sees this
        // tick's frame and isAnimationEnd result.
        super.update();
        switch (this.state)
        {
        case 0:
            chase();
            break;
        case 1:
            approach();
            break;
        case 2:
            retreat();
            break;
        case 3:
            waitForPlayer();
            break;
        case 4:
            react();
            break;
        case 5:
            onAnimationEnd();
            break;
        case 6:
            strike();
            break;
        case 7:
            flee();
            break;
        case 8:
            withdraw();
            break;
        case 9:
            hurt();
            break;
        case 10:
            vanish();
            break;
        case 11:
            fallDown();
            break;
        case 12:
            rise();
            break;
        case 13:
            recover();
        }
        // tickCount advances even on ticks where a handler changed state.
        this.tickCount += 1;
    }

    /**
     * Side effects run before Actor.setState swaps the sequence. State 0 turns falling and
     * collision back on, and state 9 at zero health turns them off. State 7 plays sound 6 only
     * when every guard is either out of view or past frame 2.
     */
    void setState(int newState, int newMode)
    {
        switch (newState)
        {
        case 0:
            startFalling();
            enableCollision();
            break;
        case 7: {
            boolean allSpent = true;
            for (int i = 0; i < GameScreen.level.guardCount; i++) {
                if ((GameScreen.level.guards[i].isOutOfView() == false) && (GameScreen.level.guards[i].frameIndex < 3)) {
                    allSpent = false;
                }
            }
            if (allSpent) {
                GameScreen.playSound(6);
            }
            break;
        }
        case 9:
            if (this.health == 0)
            {
                stopFalling();
                disableCollision();
            }
        }
        super.setState(newState, newMode);
    }

    /**
     * In state 10 the frame is cut from the prince's image and mirrored against width 365.
     * Afterwards width is set to 290, and later mirrored draws of this guard use that value.
     */
    void drawIfVisible()
    {
        if (!this.halted) {
            if (this.state == 10) {
                Image temp = this.image;
                this.image = GameScreen.prince.image;
                this.width = 365;
                super.draw(0);
                this.image = temp;
                this.width = 290;
            }
            else
            {
                super.draw(0);
            }
        }
    }

    boolean isTargetingPlayer()
    {
        // Side effect: sets the prince's partner. The range is ±72 px in x and within 2 px in y.
        // The partner is cleared only if it was this guard.
        if ((GameScreen.prince.posX < this.posX + 72) && (GameScreen.prince.posX > this.posX - 72) && (GameScreen.prince.posY < this.posY + 3) && (GameScreen.prince.posY > this.posY - 3))
        {
            GameScreen.prince.partner = this;
            return true;
        }
        if (GameScreen.prince.partner == this) {
            GameScreen.prince.partner = null;
        }
        return false;
    }

    /**
     * Within 36 px on either side, inclusive, and less than 3 px apart vertically.
     */
    boolean isPlayerClose()
    {
        return (GameScreen.prince.posX <= this.posX + 36) && (GameScreen.prince.posX >= this.posX - 36) && (GameScreen.prince.posY < this.posY + 3) && (GameScreen.prince.posY > this.posY - 3);
    }

    boolean isPlayerClimbing()
    {
        return (GameScreen.prince.state == 19) && (GameScreen.prince.frameIndex < 3);
    }

    boolean isPlayerDodging()
    {
        return GameScreen.prince.state == 20;
    }

    void attack()
    {
        setState(4, 5);
    }

    /**
     * State 0 waits until the prince comes within targeting range. It then attacks at once if he
     * is close, or moves to state 1.
     */
    void chase()
    {
        if (isTargetingPlayer())
        {
            if (isPlayerClose()) {
                attack();
            }
            else
            {
                setState(1, 0);
            }
        }
    }

    /**
     * States 1 and 2 both drop to waiting (state 3) when the prince leaves range, or is close but
     * 24 px or more away. Otherwise approach passes on to state 2, and retreat holds there until
     * one of those conditions holds.
     */
    void approach()
    {
        if (!isTargetingPlayer()) {
            setState(3, 2);
        }
        else if ((isPlayerClose()) && (this.distanceX >= 24)) {
            setState(3, 2);
        }
        else
        {
            setState(2, 1);
        }
    }

    void retreat()
    {
        if (!isTargetingPlayer()) {
            setState(3, 2);
        }
        else if ((isPlayerClose()) && (this.distanceX >= 24)) {
            setState(3, 2);
        }
    }

    /**
     * State 3 attacks if the prince is close, or returns to state 0.
     */
    void waitForPlayer()
    {
        if (!isPlayerClose()) {
            setState(0, 5);
        }
        else
        {
            attack();
        }
    }

    /**
     * State 4 is the combat stance; pursue picks the next move on each tick the prince is in
     * range.
     */
    void react()
    {
        if (!isTargetingPlayer()) {return;}
        pursue();
    }

    /**
     * States 5 and 13 (recover) only wait for their animation to end, then return to state 4.
     */
    void onAnimationEnd()
    {
        if (!isAnimationEnd()) {return;}
        setState(4, 5);
    }

    /**
     * When entered from state 8, the guard steps 1 px away from the prince on each tick until 32
     * px separate them. move(-1, 0) is backward in either facing.
     */
    void flee()
    {
        if (this.previousState == 8)
        {
            if (this.direction == DIRECTION_RIGHT)
            {
                if (this.posX > GameScreen.prince.posX - 32) {
                    move(-1, 0);
                }
            }
            else if (this.posX < GameScreen.prince.posX + 32) {
                move(-1, 0);
            }
        }
        if (!isAnimationEnd()) {return;}
        setState(4, 5);
    }

    /**
     * The hit is tested on frame 4 unless the prince is in state 22, 11 or 21, and handleHit runs
     * on every tick spent on that frame. The range test bounds only the facing side: up to 36 px
     * ahead, and any distance behind.
     */
    void strike()
    {
        if (this.frameIndex == 4)
        {
            if ((GameScreen.prince.state != 22) && (GameScreen.prince.state != 11) && (GameScreen.prince.state != 21))
            {
                if (this.direction != DIRECTION_RIGHT)
                {
                    if (GameScreen.prince.posX >= this.posX - 36) {
                        GameScreen.prince.handleHit();
                    }
                }
                else if (GameScreen.prince.posX <= this.posX + 36) {
                    GameScreen.prince.handleHit();
                }
            }
        }
        if (!isAnimationEnd()) {return;}
        setState(4, 5);
    }

    void recover()
    {
        if (!isAnimationEnd()) {return;}
        setState(4, 5);
    }

    /**
     * The checks are not exclusive: each later setState in this call overwrites the state set by
     * an earlier one, so the last matching branch wins. Example: the prince is in state 19,
     * distanceX is 18 and the action timer has expired. State 13 is set first, then the guard
     * turns and, if the prince is within 38 px ahead, state 8 replaces it.
     */
    void pursue()
    {
        // Leaving melee range sends the guard to state 5 unless the prince is in state 19.
        if (!isPlayerClose()) {
            if (GameScreen.prince.state != 19)
            {
                setState(5, 6);
                return;
            }
        }
        if ((GameScreen.prince.state == 19) && (isPlayerClose()) && (this.tickCount % 4 == 0)) {
            setState(13, 12);
        }
        if (this.distanceX < 20)
        {
            if (this.distanceX > 4)
            {
                setState(13, 12);
            }
            else if (isClear(4, 0)) {
                setState(1, 0);
            }
        }
        if ((GameScreen.prince.state == 19) && (this.now - this.lastActionTime > this.attackDelay))
        {
            if (this.distanceX >= 17)
            {
                faceTowardPlayer(true);
                if (this.tickCount > this.lastActionTick + 6)
                {
                    if (((this.direction == DIRECTION_RIGHT) && (GameScreen.prince.posX < this.posX + 38)) || ((this.direction != DIRECTION_RIGHT) && (GameScreen.prince.posX > this.posX - 38))) {
                        setState(8, -1);
                    }
                    this.lastActionTime = this.now;
                }
            }
        }
        else if ((!isPlayerDodging()) && (this.now - this.lastSpecialTime > this.specialDelay) && (this.now - this.lastActionTime > this.cooldown) && (this.distanceX >= 16))
        {
            faceTowardPlayer(true);
            if (this.tickCount > this.lastActionTick + 6)
            {
                setState(6, 7);
                this.lastSpecialTime = now;
            }
        }
    }

    /**
     * State 8 holds until the prince's state 19 passes frame 3 or ends; then the guard flees and
     * the prince's handleSleep runs.
     */
    void withdraw()
    {
        if ((GameScreen.prince.frameIndex > 3) || (GameScreen.prince.state != 19))
        {
            setState(7, 8);
            GameScreen.prince.handleSleep();
        }
    }

    /**
     * Turns only while the prince is within targeting range. Without force, a prince within 26 px
     * does not make the guard turn.
     */
    void faceTowardPlayer(boolean force)
    {
        if (!isTargetingPlayer()) {return;}
        if ((!force) && (this.distanceX <= 26))
        {
            return;
        }
        if (this.direction == DIRECTION_RIGHT)
        {
            if (GameScreen.prince.posX < this.posX) {
                this.direction = DirectGraphics.FLIP_HORIZONTAL;
            }
        }
        else if (GameScreen.prince.posX >= this.posX) {
            this.direction = DIRECTION_RIGHT;
        }
    }

    /**
     * setState(0, 5) runs first, so falling and collision are on again before the position is
     * restored.
     */
    void respawn()
    {
        setState(0, 5);
        this.posX = this.startX;
        this.posY = this.startY;
        this.direction = this.startDirection;
        this.health = this.startHealth;
        this.halted = false;
        this.alertPhase = 0;
    }

    /**
     * Health drops before setState(9, 9), so state 9 sees the new value and turns physics off on
     * the last hit. frameTick is set to -1 last, because setSequence can reset it to 0; this makes
     * the first hurt frame last one tick longer.
     */
    void loseHealth()
    {
        this.health -= 1;
        setState(9, 9);
        if (this.health != 0) {
            GameScreen.playSound(5);
        }
        else
        {
            GameScreen.playSound(4);
            this.exited = true;
        }
        this.frameTick = -1;
    }

    /**
     * A guard in state 9 that has not been revived sinks out of view through state 12. Any other
     * guard has its health zeroed, takes the prince's facing and plays state 10. In both cases
     * physics is switched off, and the prince's partner and the overlay are cleared.
     */
    void die()
    {
        if (!this.exited) {
            GameScreen.playSound(4);
        }
        stopFalling();
        disableCollision();
        if ((!this.revived) && (this.state == 9)) {
            setState(12, 10);
        }
        else
        {
            this.health = 0;
            this.direction = GameScreen.prince.direction;
            setState(10, 11);
        }
        if (GameScreen.prince.holding) {
            GameScreen.prince.busy = true;
        }
        GameScreen.prince.partner = null;
        GameScreen.overlay = null;
    }

    /**
     * At zero health this fires on frame 0, the start of the hurt animation, instead of waiting
     * for its end.
     */
    void hurt()
    {
        if ((isAnimationEnd()) || ((this.health == 0) && (this.frameIndex == 0)))
        {
            if (this.health > 0) {
                setState(4, 5);
            }
            else {
                die();
            }
        }
    }

    /**
     * State 10 copies the prince's facing on every tick, then halts for good when the animation
     * ends.
     */
    void vanish()
    {
        this.direction = GameScreen.prince.direction;
        if (!isAnimationEnd()) {return;}
        this.halted = true;
    }

    /**
     * After its animation ends, the guard moves down 10 px per tick until it is more than 228 px
     * below the scroll origin, 20 past isOutOfView's 208, then halts.
     */
    void rise()
    {
        if (!isAnimationEnd()) {return;}
        if (this.posY - GameScreen.level.scrollY <= 228)
        {
            this.posY += 10;
        }
        else {
            this.halted = true;
        }
    }

    /**
     * Draws one icon per health point, each clip 9 px further right starting from x 116; health of
     * 0 or less draws nothing.
     */
    void drawHealth()
    {
        for (int i = 0; i < this.health; i++)
        {
            GameScreen.graphics.setClip(116 + i * 9, 8, 42, 6);
            GameScreen.graphics.drawImage(GameScreen.images[0], 1 + i * 9 + 116 - 116, 1 - 148, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Clearing falling stops Actor.update from calling onFall again while fallDown handles the
     * descent.
     */
    void onFall()
    {
        setState(11, 4);
        this.missCount = 0;
        stopFalling();
    }

    void fallDown()
    {
        // Descends at most 6 px per tick and tries every plate at each pixel, so a plate that kills it
        // ends the fall at once.
        for (int i = 0; i < 6; i++)
        {
            int slotCount = GameScreen.level.plateCount;
            for (int slot = 0; slot < slotCount; slot++) {
                if (GameScreen.level.plates[slot].tryGrab(this)) {
                    return;
                }
            }
            if (GameScreen.level.collisionAt(this.posX, this.posY + 1, true) != -1) {
                break;
            }
            this.posY += 1;
        }
        // On landing the guard first rises out of any solid pixels. It then takes fall damage by
        // airborne ticks: 11 to 19 cost 1 health, and 20 or more cost 5. Example: a missCount of
        // 12 costs 1, so a guard with 1 health dies.
        if (GameScreen.level.collisionAt(this.posX, this.posY + 1, true) != -1)
        {
            while (GameScreen.level.collisionAt(this.posX, this.posY, true) != -1) {
                this.posY -= 1;
            }
            if (this.missCount >= 11)
            {
                if (this.missCount >= 20) {
                    this.health -= 5;
                }
                else {
                    this.health -= 1;
                }
                if (this.health <= 0) {
                    die();
                    return;
                }
            }
            // setState(0, 5) turns falling back on, so the next gap is noticed; a guard already in
            // state 10 keeps its death animation.
            if (this.state != 10) {
                setState(0, 5);
            }
        }
        else
        {
            this.missCount += 1;
        }
    }

    /**
     * Only the first call since spawn or the last respawn has an effect: it makes this guard
     * GameScreen.overlay and starts the blink timer.
     */
    void startAlert()
    {
        if (this.alertPhase != 0) {return;}
        this.alertPhase = 1;
        GameScreen.overlay = this;
        this.alertStartTime = System.currentTimeMillis();
    }

    /**
     * Shows the health display on even frameCounter values for one second, then phase 2 draws it
     * on every call.
     */
    void drawAlert()
    {
        if (this.alertPhase == 1)
        {
            if (System.currentTimeMillis() - this.alertStartTime < 1000)
            {
                if (GameScreen.frameCounter % 2 == 0) {
                    drawHealth();
                }
            }
            else {
                this.alertPhase = 2;
            }
        }
        if (this.alertPhase == 2) {
            drawHealth();
        }
    }
}
