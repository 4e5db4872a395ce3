/**
 * Builds a Monster from an array of spawn fields, with the kind in the first field deciding how
 * the rest are read. The constructor reads position and flags, replaces the Y cell when the
 * current game mode is 4, and loads a sprite through a per-kind table. A switch on kind then
 * copies spawn fields into shared Actor fields, and sometimes into static Actor or Game state. It
 * then applies the state from field 5 and builds collision rectangles, either by hand or through
 * updateBounds. The static array others collects kind-39 monsters, and adjust lets outside code
 * change the camera offset or flag bits, or pass the monster to Game.handleMonster.
 */
public final class Monster extends Actor
{
    /**
     * Holds kind-39 instances. The constructor creates it with 20 slots the first time it is null,
     * and each new kind-39 monster takes the first null slot. A kind-39 monster built when all 20
     * slots are filled is not recorded.
     */
    public static Monster[] others;
    static Monster current = null;
    short[] spawnData;

    /**
     * Leaves every field at its Java default; none of the spawn setup below runs.
     */
    public Monster()
    {
    }

    /**
     * Resets shared static fields to fixed start values: flags become false, counters zero and
     * references null, except deadCount, which restarts at 1. It also clears Game.keyState, so one
     * call resets that input state together with this class's statics.
     */
    public static void resetStatics()
    {
        fastMode = false;
        deadCount = 1;
        focusSprite = null;
        camera = null;
        cooldown2 = 0;
        Game.keyState = null;
        chaseTimer = 0;
    }

    /**
     * Fixed positions of raw are 0 kind, 1 type, 2 and 3 block X and Y, 5 the starting state and 6
     * the flags, where bit 0 means facing right. Other indices mean different things per kind.
     * Several cases write back into raw at indices 4 and 5, so the caller's array is changed.
     */
    public Monster(short[] raw)
    {
        kind = raw[0];
        type = raw[1];
        blockX = raw[2];
        blockY = raw[3];
        // In mode 4 the spawn Y from raw[3] is kept in originY, and blockY is replaced by a fixed
        // value per kind: 250 for kind 37, 260 for 41, 90 for 61, otherwise 190, to which kinds 38
        // and 29 add raw[7]. Example: kind 29 with raw[7] = 12 ends at blockY 202.
        if(Game.modes[Game.modeIndex] == 4)
        {
            originY = raw[3];
            if(kind == 37)
            {
                blockY = 250;
            } else
            if(kind == 41)
            {
                blockY = 260;
            } else
            if(kind == 61)
            {
                blockY = 90;
            } else
            {
                blockY = 190;
                if(kind == 38 && Game.modes[Game.modeIndex] == 4 || kind == 29)
                    blockY += raw[7];
            }
        }
        // World coordinates are block coordinates shifted left 8 bits, so they carry 8 fractional
        // bits: blockX 10 gives worldX 2560. The shift uses blockY after any mode-4 replacement.
        worldX = blockX << 8;
        worldY = blockY << 8;
        // All of raw[6] is kept as stateFlags. Later cases OR in bits such as 0x10 and 0x80, and
        // the kind-15 box code reads bit 0 again to mirror the box.
        facingRight = (raw[6] & 1) != 0;
        stateFlags = raw[6];
        // A table entry of -1 means sprite is not assigned here. The cases below that write
        // sprite.scaleX rely on the table giving an index for their kind.
        if(Actor.spriteIndexTable[kind] != -1)
            sprite = Game.loadSprite(Actor.spriteIndexTable[kind]);
        switch(kind)
        {
        // Kind 0 copies its own Y into Actor.startY and sets the shared Game.timing to 52 before
        // copying it into airTime. In mode 4 it locks scrolling to 640 either side of blockX and
        // stores originY in 8-bit fixed point as Game.baseWorldY.
        case 0:
            Actor.startY = blockY;
            cameraOffset = 101;
            Game.timing = 52;
            airTime = Game.timing;
            cooldown = 0;
            scaleY = 100;
            scaleX = 100;
            sprite.scaleX = scaleX;
            sprite.scaleY = scaleY;
            initAction();
            if(Game.modes[Game.modeIndex] == 4)
            {
                Actor.scrollLocked = true;
                Actor.scrollMinX = blockX - 640;
                Actor.scrollMaxX = blockX + 640;
                Game.baseWorldY = originY << 8;
            }
            break;

        case 1:
            cameraOffset = 300;
            stateFlags |= 0x80;
            break;

        // The linked monster is looked up through Game.findMonster only for a positive id in
        // raw[14], and target can still be null. Bit 0x10 depends on state 15 or 16 or on the
        // target having kind 65, so target has to be resolved first.
        case 2:
            cameraOffset = 300;
            powerLimit = raw[4];
            airJumps = raw[7];
            attackType = raw[8];
            animHint = raw[9];
            findRight = raw[10];
            adjustValue = raw[11];
            targetId = raw[14];
            if(targetId > 0)
                target = Game.findMonster(targetId);
            stateFlags |= 0x80;
            if(raw[5] == 15 || raw[5] == 16 || target != null && target.kind == 65)
                stateFlags |= 0x10;
            break;

        // findRight is the OR of up to three Actor.flagTable entries chosen by raw[16] to raw[18].
        // An index that is negative or past the table end is skipped instead of throwing. Example:
        // indices 0 and 2 with a third of -1 give flagTable[0] | flagTable[2].
        case 4:
            cameraOffset = 0;
            airJumps = raw[11];
            targetId = raw[12];
            switchVar = raw[13];
            animHint = raw[14];
            findRight = 0;
            if(raw[16] >= 0 && raw[16] < Actor.flagTable.length)
                findRight |= Actor.flagTable[raw[16]];
            if(raw[17] >= 0 && raw[17] < Actor.flagTable.length)
                findRight |= Actor.flagTable[raw[17]];
            if(raw[18] >= 0 && raw[18] < Actor.flagTable.length)
                findRight |= Actor.flagTable[raw[18]];
            stateFlags |= 0x80;
            break;

        // raw[4] packs two digits: a ones digit of 1 sets animHint and a tens digit of 1 sets
        // powerLimit. So 11 sets both and 21 sets only animHint. A zero raw[8] falls back to 80,
        // and raw[10] is a percent scale applied to both axes and to the sprite.
        case 6:
            cameraOffset = 99;
            powerLimit = 0;
            animHint = 0;
            if(raw[4] % 10 == 1)
                animHint = 1;
            if(raw[4] / 10 == 1)
                powerLimit = 1;
            extraValue = raw[7];
            findRight = raw[8];
            if(findRight == 0)
                findRight = 80;
            adjustValue = raw[10];
            scaleX = scaleY = adjustValue;
            sprite.scaleX = scaleX;
            sprite.scaleY = scaleY;
            break;

        case 7:
            cameraOffset = 302;
            findRight = raw[7];
            powerLimit = raw[8];
            targetId = raw[11];
            animHint = raw[12];
            if(animHint == 1)
                stateFlags |= 0x10;
            break;

        // For state 30, adjustValue and attackType are shifted into the same 8-bit fixed point as
        // worldX, so raw[8] = 3 becomes 768.
        case 9:
            findRight = raw[7];
            adjustValue = raw[8];
            airJumps = raw[9];
            attackType = raw[4];
            cameraOffset = 1;
            if(raw[5] == 0 || raw[5] == 1)
                cameraOffset = 100;
            if(raw[5] == 30)
            {
                adjustValue <<= 8;
                attackType <<= 8;
            }
            targetId = raw[10];
            break;

        // Kind 10 is the one kind that skips setState(raw[5]) after the switch. Its hit box is
        // built from raw[11] and raw[12] further down.
        case 10:
            airJumps = raw[13];
            attackType = raw[14];
            stateFlags |= 0x10;
            break;

        case 12:
            cameraOffset = 99;
            animHint = raw[4];
            scaleX = scaleY = raw[7];
            targetId = raw[8];
            airJumps = 100;
            moveMode = 0;
            break;

        // Kind 13 uses a fixed airTime of 150 and, like kind 0, is dropped to the ground after its
        // state is set.
        case 13:
            cameraOffset = 100;
            airTime = 150;
            cooldown = 0;
            stateFlags |= 0x10;
            initAction();
            break;

        case 14:
            cameraOffset = 100;
            extraValue = raw[7];
            findRight = raw[8];
            adjustValue = raw[9];
            targetId = raw[10];
            moveMode = raw[11];
            airJumps = 0;
            powerLimit = -1;
            scaleX = scaleY = adjustValue;
            sprite.scaleX = scaleX;
            sprite.scaleY = scaleY;
            break;

        case 15:
            powerLimit = raw[4];
            scaleX = scaleY = raw[7];
            break;

        // animHint is 0 only for states 0, 3, 9 and 12, and 1 for every other state.
        case 16:
            cameraOffset = 99;
            scaleX = scaleY = raw[7];
            targetId = raw[8];
            airJumps = 50;
            moveMode = 0;
            if(raw[5] != 0 && raw[5] != 3 && raw[5] != 9 && raw[5] != 12)
                animHint = 1;
            else
                animHint = 0;
            break;

        // setState(0) runs here, but setState(raw[5]) runs again after the switch, so the state
        // left at the end comes from raw[5].
        case 17:
            stateFlags |= 0x10;
            cameraOffset = 99;
            scaleX = scaleY = raw[7];
            targetId = raw[8];
            findRight = raw[10];
            adjustValue = raw[11];
            airJumps = raw[9];
            setState(0);
            powerLimit = 0;
            break;

        case 18:
            depth = 3;
            stateFlags |= 0x10;
            cameraOffset = 99;
            animHint = 0;
            if(raw[4] == 1)
                animHint = 1;
            powerLimit = 0;
            findRight = type;
            attackType = -1;
            airJumps = raw[7];
            targetId = raw[8];
            scaleX = scaleY = raw[9];
            break;

        // States pair up: 0 or 1 give findRight 1, and 4 or 5 give 2. States 2 and 3 are rewritten
        // to 4 in raw with findRight 2, so the later setState sees 4. Any other state leaves
        // findRight at 0.
        case 21:
            findRight = 0;
            if(raw[5] == 0 || raw[5] == 1)
                findRight = 1;
            else
            if(raw[5] == 4 || raw[5] == 5)
                findRight = 2;
            else
            if(raw[5] == 2 || raw[5] == 3)
            {
                raw[5] = 4;
                findRight = 2;
            }
            cameraOffset = 100;
            depth = 2;
            break;

        // A raw[4] of 16 or more sets findRight and has 16 taken off before the checks below; for
        // example 17 becomes 1, which gives animHint 1. States from 26 upward also give animHint
        // 1. airTime comes from a per-stage table.
        case 27:
            stateFlags |= 0x10;
            cameraOffset = 100;
            airTime = Actor.animTableA[Game.stageIndex];
            if(raw[4] >= 16)
            {
                findRight = 1;
                raw[4] -= 16;
            }
            if(raw[4] == 1 || raw[5] >= 26)
                animHint = 1;
            else
                animHint = 0;
            if(animHint == 1 && raw[5] < 26)
                raw[5] += 26;
            attackType = 0;
            timer = 50;
            timerLimit = -1;
            findLeft = 150;
            initAction();
            break;

        case 28:
            depth = 2;
            cameraOffset = 0;
            break;

        // States 0 and 1 each add one to the shared Actor.score at construction, so building the
        // same spawn twice counts twice.
        case 29:
            cameraOffset = 103;
            if(raw[5] == 0 || raw[5] == 1)
                Actor.score++;
            if(Game.modes[Game.modeIndex] == 4)
            {
                scaleY = 1;
                scaleX = 1;
                sprite.scaleX = scaleX;
                sprite.scaleY = scaleY;
            }
            break;

        // Camera offset is 20 for states 23 and 43, and bit 0x10 is set for state 50.
        case 30:
            cameraOffset = 0;
            if(raw[5] == 23 || raw[5] == 43)
                cameraOffset = 20;
            if(raw[5] == 50)
                stateFlags |= 0x10;
            findRight = raw[4];
            powerLimit = raw[5];
            airJumps = raw[7];
            attackType = raw[8];
            adjustValue = raw[9];
            switchVar = raw[10];
            // For states 64 to 67 and 69, a non-positive raw[9] defaults to 10, and animHint
            // becomes that value plus 46; raw[9] = 0 gives 56.
            if(raw[5] == 64 || raw[5] == 65 || raw[5] == 67 || raw[5] == 66 || raw[5] == 69)
            {
                cameraOffset = 1;
                if(adjustValue <= 0)
                    adjustValue = 10;
                animHint = adjustValue + 17 + 20 + 9;
            }
            // States 64, 65, 67 and 69, but not 66, are rewritten to 67 in raw, paused and given
            // bit 0x10, so setState applies 67 for them.
            if(raw[5] == 65 || raw[5] == 64 || raw[5] == 65 || raw[5] == 69 || raw[5] == 67)
            {
                raw[5] = 67;
                paused = true;
                stateFlags |= 0x10;
            }
            depth = 2;
            break;

        case 31:
            cameraOffset = 1;
            break;

        // A findRight of -1 becomes 320 when airJumps is 0 or 4, and 180 when it is 3 or 5. Any
        // other airJumps keeps -1.
        case 32:
            stateFlags |= 0x10;
            airJumps = raw[11];
            findRight = raw[12];
            if((airJumps == 0 || airJumps == 4) && findRight == -1)
                findRight = 320;
            if((airJumps == 3 || airJumps == 5) && findRight == -1)
                findRight = 180;
            break;

        // Each kind-33 monster takes the next Actor.itemCounter value as animHint and bumps the
        // counter, so numbering follows construction order. With one player, or when bit animHint
        // of Game.collectedMask is set, the state in raw is forced to 2. For example, counter 3
        // with mask 0b1000 forces it.
        case 33:
            cameraOffset = 2;
            targetId = raw[7];
            animHint = Actor.itemCounter;
            Actor.itemCounter++;
            if(Game.playerCount == 1 || (Game.collectedMask & 1 << animHint) != 0)
                raw[5] = 2;
            break;

        // extraParams holds six ints. For raw[4] == 1, the first three copy raw[10] to raw[12] and
        // the fourth is 1, and the last two always start at 0. airTime comes from per-stage table
        // C or B, but state 23 zeroes it and changes the camera offset afterwards.
        case 34:
            stateFlags |= 0x10;
            cameraOffset = 100;
            extraParams = new int[6];
            if(raw[4] == 1)
            {
                animHint = 1;
                attackType = -1;
                for(int i = 0; i < 3; i++)
                    extraParams[i] = raw[10 + i];

                extraParams[3] = 1;
                targetId = raw[9];
                airTime = Actor.animTableC[Game.stageIndex];
            } else
            {
                animHint = 0;
                airTime = Actor.animTableB[Game.stageIndex];
            }
            extraParams[4] = 0;
            extraParams[5] = 0;
            if(raw[5] == 23)
            {
                cameraOffset = 101;
                airTime = 0;
            }
            timer = 65;
            timerLimit = 9999;
            findLeft = 20;
            // The range is absolute: it runs from blockX + raw[7] to that plus raw[8]. With blockX
            // 100, raw[7] 10 and raw[8] 50, it spans 110 to 160.
            findRight = blockX + raw[7];
            adjustValue = blockX + raw[7] + raw[8];
            powerLimit = 0;
            airJumps = 100;
            initAction();
            break;

        case 35:
            cameraOffset = 0;
            break;

        // The state in raw is forced to 0, whatever the spawn data held.
        case 36:
            cameraOffset = 3;
            raw[5] = 0;
            break;

        // Like kind 0, this sets the shared Game.timing to 52. Game.scrollLimit becomes -(raw[7]
        // << 8), or -2048 when raw[7] is not positive; raw[7] = 20 gives -5120.
        case 37:
            cameraOffset = 101;
            Game.timing = 52;
            airTime = Game.timing;
            cooldown = 0;
            scaleY = 100;
            scaleX = 100;
            sprite.scaleX = scaleX;
            sprite.scaleY = scaleY;
            if(raw[7] <= 0)
                Game.scrollLimit = -2048;
            else
                Game.scrollLimit = -(raw[7] << 8);
            break;

        // In mode 4 the scale is set to 1 and the case returns early, so homeX and homeY are
        // recorded only outside mode 4. In mode 4, animHint 2 forces state 9 and bit 0x80.
        case 38:
            cameraOffset = 100;
            airTime = Actor.animTableA[Game.stageIndex];
            if(Game.modes[Game.modeIndex] == 4)
            {
                scaleY = 1;
                scaleX = 1;
                sprite.scaleX = scaleX;
                sprite.scaleY = scaleY;
                animHint = raw[8];
                if(animHint == 2)
                {
                    raw[5] = 9;
                    stateFlags |= 0x80;
                }
                break;
            }
            homeX = blockX;
            homeY = blockY;
            break;

        case 39:
            cameraOffset = 2;
            subState = 0;
            if(others == null)
                others = new Monster[20];
            for(int i = 0; i < others.length; i++)
            {
                if(others[i] != null)
                    continue;
                others[i] = this;
                break;
            }

            // Bit 0x10 is cleared rather than set here, which drops any such bit that came from
            // raw[6].
            stateFlags &= ~0x10;
            break;

        case 41:
            cameraOffset = 100;
            scaleY = 1;
            scaleX = 1;
            sprite.scaleX = scaleX;
            sprite.scaleY = scaleY;
            break;

        case 42:
            cameraOffset = 102;
            airJumps = raw[7];
            targetId = raw[8];
            // States 19 to 23 and state 29 switch to camera offset 99, bit 0x10 and depth 3.
            if(raw[5] >= 19 && raw[5] <= 23 || raw[5] == 29)
            {
                cameraOffset = 99;
                stateFlags |= 0x10;
                depth = 3;
            }
            animHint = raw[4];
            break;

        case 44:
            cameraOffset = 99;
            break;

        // raw[4] picks the axis. Values other than 0 and 2 move vertically between blockY + raw[8]
        // and that plus raw[10]. Values 0 and 2 move horizontally between blockX + raw[7] and that
        // plus raw[9]. Speed is raw[11] in 8-bit fixed point.
        case 47:
            stateFlags |= 0x10;
            cameraOffset = 99;
            powerLimit = raw[11] << 8;
            airJumps = raw[12];
            attackType = 0;
            animHint = raw[4];
            if(animHint != 0 && animHint != 2)
            {
                findRight = blockY + raw[8];
                adjustValue = blockY + raw[8] + raw[10];
                speedX = 0;
                speedY = powerLimit;
            } else
            {
                findRight = blockX + raw[7];
                adjustValue = blockX + raw[7] + raw[9];
                speedX = powerLimit;
                speedY = 0;
            }
            // A negative extent leaves the range reversed, so the ends are swapped to keep
            // findRight the smaller. Example: blockX 100, raw[7] 20 and raw[9] -50 give 120 and
            // 70, stored as 70 and 120.
            if(findRight > adjustValue)
            {
                int i = findRight;
                findRight = adjustValue;
                adjustValue = i;
            }
            moveMode = 1;
            // State 0 turns off movement by zeroing both speeds and moveMode.
            if(raw[5] == 0)
            {
                moveMode = 0;
                speedX = 0;
                speedY = 0;
            }
            break;

        case 48:
            stateFlags |= 0x10;
            cameraOffset = 98;
            findRight = raw[7];
            adjustValue = raw[8];
            airJumps = 0;
            attackType = 0;
            moveMode = raw[4];
            depth = 2;
            break;

        case 49:
            stateFlags |= 0x10;
            cameraOffset = 99;
            powerLimit = raw[9] << 8;
            findRight = blockY + raw[7];
            adjustValue = blockY + raw[7] + raw[8];
            speedX = 0;
            speedY = powerLimit;
            moveMode = 0;
            break;

        case 50:
            stateFlags |= 0x10;
            cameraOffset = 99;
            powerLimit = raw[7];
            // A negative raw[7] is wrapped by adding 360, so -90 becomes 270; values below -360
            // stay negative.
            if(powerLimit < 0)
                powerLimit = 360 + powerLimit;
            airJumps = 0;
            attackType = raw[8];
            secondaryValue = raw[9];
            findRight = 0;
            moveMode = raw[4];
            break;

        case 51:
            cameraOffset = 99;
            extraParams = new int[8];
            for(int i = 0; i < 8; i++)
                extraParams[i] = raw[7 + i];

            airJumps = raw[15];
            moveMode = 0;
            break;

        case 53:
        {
            // A roll of 1 or 2 is copied into animHint and any other roll gives 0. A raw[4] of 100
            // then overrides the roll with 100.
            int roll = Game.randomInRange(0, 3);
            animHint = 0;
            if(roll == 1)
                animHint = 1;
            else
            if(roll == 2)
                animHint = 2;
            if(raw[4] == 100)
                animHint = 100;
            stateFlags |= 0x10;
            cameraOffset = 100;
            airTime = Actor.animTableE[Game.stageIndex];
            timer = 40;
            timerLimit = -1;
            findLeft = 25;
            initAction();
            break;
        }

        case 54:
            cameraOffset = 0;
            findRight = raw[7];
            adjustValue = raw[8];
            switchVar = raw[9];
            // States up to 4 get powerLimit 0 and higher states get 1.
            if(raw[5] <= 4)
                powerLimit = 0;
            else
                powerLimit = 1;
            // States 1 to 4 and 6 to 9 set animHint to raw[8] + raw[7] + 26. They are collapsed to
            // state 3 or 8, paused and given bit 0x10; states 0 and 5 are left alone.
            if(raw[5] == 1 || raw[5] == 2 || raw[5] == 3 || raw[5] == 4 || raw[5] == 6 || raw[5] == 7 || raw[5] == 8 || raw[5] == 9)
            {
                animHint = adjustValue + 13 + findRight + 13;
                if(raw[5] <= 4)
                    raw[5] = 3;
                else
                    raw[5] = 8;
                paused = true;
                stateFlags |= 0x10;
            }
            depth = 2;
            break;

        case 55:
            cameraOffset = 99;
            attackType = -1;
            airJumps = raw[7];
            findRight = 0;
            adjustValue = 0;
            targetId = raw[8];
            if(raw[5] == 0)
                adjustValue = type;
            moveMode = 0;
            break;

        case 56:
            depth = 2;
            cameraOffset = 99;
            moveMode = 0;
            // A raw[4] of 2 is turned into 0 with powerLimit 1 before animHint reads it.
            if(raw[4] == 2)
            {
                powerLimit = 1;
                raw[4] = 0;
            }
            animHint = raw[4];
            if(animHint == 1)
            {
                stateFlags |= 0x10;
                moveMode = 1;
            }
            airJumps = raw[7];
            attackType = 0;
            // A nonzero raw[8] sets convState directly. Otherwise it is 0 below state 12 and 1
            // from state 12 up, plus 2 when facing right, for a range of 0 to 3; state 14 facing
            // right gives 3. Only convState 2 sets flag bit 2.
            if(raw[8] != 0)
            {
                convState = raw[8];
            } else
            {
                convState = raw[5] < 12 ? 0 : 1;
                convState += facingRight ? 2 : 0;
            }
            if(convState == 2)
                stateFlags |= 2;
            break;

        case 57:
            cameraOffset = 0;
            targetId = raw[7];
            airJumps = raw[8];
            findRight = 1;
            raw[5] = 0;
            moveMode = 0;
            stateFlags |= 0x80;
            stateFlags |= 0x10;
            animHint = raw[4];
            // With two players, a positive raw[4] registers this monster in Actor.slots at index
            // raw[4] - 1, so raw[4] = 1 fills slot 0.
            if(Game.playerCount == 2 && animHint > 0)
                Actor.slots[animHint - 1] = this;
            break;

        case 58:
            cameraOffset = 0;
            break;

        case 60:
            cameraOffset = 99;
            depth = 2;
            break;

        // Mode 4 takes airTime from entry 0 of the table and other modes from entry 1. This kind
        // writes shared patrol limits into Actor statics: walkRight at blockX + raw[7], walkLeft
        // at that plus raw[9], and blockY in lastPatrolDir.
        case 61:
            cameraOffset = 100;
            if(Game.modes[Game.modeIndex] == 4)
                airTime = Actor.animTableD[0];
            else
                airTime = Actor.animTableD[1];
            Actor.lastPatrolDir = blockY;
            Actor.walkRight = raw[7] + blockX;
            Actor.walkLeft = raw[7] + raw[9] + blockX;
            break;

        case 65:
            // States other than 5 and 7 become Actor.leftObject and read raw[7] to raw[10]. States
            // 5 and 7 skip that and choose moveMode 4 with animHint 0 when raw[4] is zero, else
            // moveMode 0 with animHint 1.
            if(raw[5] != 5 && raw[5] != 7)
            {
                cameraOffset = 102;
                moveMode = 0;
                leftObject = this;
                airJumps = raw[7];
                attackType = 0;
                convState = raw[8];
                findRight = raw[9];
                adjustValue = raw[10];
                stateFlags |= 0x10;
                break;
            }
            cameraOffset = 102;
            depth = 2;
            if(raw[4] == 0)
            {
                moveMode = 4;
                animHint = 0;
            } else
            {
                moveMode = 0;
                animHint = 1;
            }
            break;

        case 66:
            cameraOffset = 99;
            moveMode = 0;
            break;

        case 67:
            stateFlags |= 0x10;
            cameraOffset = 98;
            targetId = raw[7];
            moveMode = raw[4];
            depth = 2;
            break;

        case 68:
            cameraOffset = 99;
            // States up to 2 store blockY in powerLimit and read findRight, and states 3 to 5 read
            // convState; both get bit 0x10. From state 11 up only the flag is set, and states 6 to
            // 10 keep just the camera offset.
            if(raw[5] <= 2)
            {
                stateFlags |= 0x10;
                powerLimit = blockY;
                findRight = raw[7];
                break;
            }
            if(raw[5] <= 5)
            {
                stateFlags |= 0x10;
                convState = raw[7];
                break;
            }
            if(raw[5] >= 11)
                stateFlags |= 0x10;
            break;

        case 70:
            cameraOffset = 100;
            break;

        case 72:
            depth = 3;
            cameraOffset = 102;
            airTime = Actor.animTableF[Game.stageIndex];
            animHint = raw[7];
            scaleX = scaleY = raw[8];
            // The range is absolute in X: it runs from blockX + raw[9] to that plus raw[11].
            // airTime comes from a per-stage table.
            findRight = raw[9] + blockX;
            adjustValue = raw[9] + raw[11] + blockX;
            timer = 60;
            timerLimit = 9999;
            findLeft = 10;
            if(animHint == 3)
            {
            }
            break;

        case 74:
            cameraOffset = 101;
            break;

        case 76:
            stateFlags |= 0x10;
            cameraOffset = 300;
            targetId = raw[7];
            findRight = raw[8];
            attackType = -1;
            powerLimit = 0;
            break;

        case 79:
            cameraOffset = 99;
            break;

        case 80:
            depth = 3;
            cameraOffset = 0;
            break;

        default:
            break;
        }
        // Setting the state after the switch means it sees the rewrites that kinds 21, 27, 30, 33,
        // 36, 38, 54 and 57 made to raw[5].
        if(kind != 10)
            setState(raw[5]);
        if(kind == 0 || kind == 13)
        {
            dropToGround();
        } else
        if(kind == 15)
        {
            // box offsets depend on the current state and are scaled by scaleX percent
            int top;
            int left;
            int width;
            int height;
            // States 8 and 7 use larger boxes than other states. At scaleX 100 the default box
            // spans X from -221 to 24 and Y from -19 to 127, relative to the block position.
            if(state == 8)
            {
                top = -17 * scaleX / 100;
                left = -387 * scaleX / 100;
                width = 410 * scaleX / 100;
                height = 231 * scaleX / 100;
            } else
            if(state == 7)
            {
                top = -19 * scaleX / 100;
                left = -433 * scaleX / 100;
                width = 457 * scaleX / 100;
                height = 256 * scaleX / 100;
            } else
            {
                top = -19 * scaleX / 100;
                left = -221 * scaleX / 100;
                width = 245 * scaleX / 100;
                height = 146 * scaleX / 100;
            }
            int bottom = top + height;
            int right = left + width;
            // edge is a 15-unit band scaled the same way; at scale 50 it is 7 after integer
            // division.
            int edge = 15 * scaleX / 100;
            // The arrays are created only when bounds is null, so an existing set is reused.
            if(bounds == null)
            {
                bounds = new int[4];
                hitBox = new int[4];
                corners = new int[4];
            }
            // With flag bit 0 set, the X extent is mirrored around blockX and the hit band sits at
            // the right edge instead of the left. Example: the default box at scale 100 with
            // blockX 500 gives X 476 to 721 mirrored, and 279 to 524 unmirrored.
            if((stateFlags & 1) != 0)
            {
                bounds[0] = -right + blockX;
                bounds[2] = -left + blockX;
                hitBox[0] = bounds[2] - edge;
                hitBox[2] = bounds[2];
            } else
            {
                bounds[0] = left + blockX;
                bounds[2] = right + blockX;
                hitBox[0] = bounds[0];
                hitBox[2] = bounds[0] + edge;
            }
            bounds[1] = top + blockY;
            bounds[3] = bottom + blockY;
            // The hit band covers the bottom edge band of height edge, and corners starts as a
            // copy of bounds.
            hitBox[1] = bounds[3] - edge;
            hitBox[3] = bounds[3];
            corners[0] = bounds[0];
            corners[1] = bounds[1];
            corners[2] = bounds[2];
            corners[3] = bounds[3];
        } else
        if(kind == 7 || kind == 10 || kind == 32 || kind == 4)
        {
            bounds = new int[4];
            hitBox = new int[4];
            corners = new int[4];
            bounds[0] = raw[7] + blockX;
            bounds[1] = raw[8] + blockY;
            bounds[2] = bounds[0] + raw[9];
            bounds[3] = bounds[1] + raw[10];
            if(kind == 10)
            {
                hitBox[0] = blockX;
                hitBox[1] = blockY;
                hitBox[2] = hitBox[0] + raw[11];
                hitBox[3] = hitBox[1] + raw[12];
            }
            if(kind == 7 && animHint == 1)
            {
                bounds[0] = raw[7];
                bounds[1] = raw[8];
                bounds[2] = bounds[0] + raw[9];
                bounds[3] = bounds[1] + raw[10];
            }
        } else
        if(kind == 2)
        {
            // The kind-2 box starts at the block position with size raw[12] by raw[13].
            bounds = new int[4];
            hitBox = new int[4];
            corners = new int[4];
            bounds[0] = blockX;
            bounds[1] = blockY;
            bounds[2] = bounds[0] + raw[12];
            bounds[3] = bounds[1] + raw[13];
        } else
        {
            // Every other kind gets its box from updateBounds, which runs after setState.
            updateBounds();
        }
    }

    /**
     * index selects the action. 2 passes this monster to Game.handleMonster and ignores limit, and
     * 0 adds a nonzero limit to cameraOffset. 1 reads limit as a code for flag bits. Any other
     * index does nothing.
     */
    final void adjust(int index, int limit)
    {
        switch(index)
        {
        case 2:
            Game.handleMonster(this);
            break;

        case 0:
            if(limit != 0)
                cameraOffset += limit;
            break;

        case 1:
            // 0xffffffdf is ~0x20, so a limit of 1 clears only bit 0x20. A limit of 0 sets that
            // bit, 2 sets bit 0x10, and any other limit changes nothing.
            if(limit == 1)
                stateFlags &= 0xffffffdf;
            else
            if(limit == 0)
                stateFlags |= 0x20;
            else
            if(limit == 2)
                stateFlags |= 0x10;
            break;
        }
    }

}
