/*
 * Holds one level's data, parsed from GameScreen's level byte stream by loadLevel. loadLevel
 * builds the tile grid, palette image, props and every kind of interactive object, each read as a
 * count followed by its records. update ticks the prince and all objects in a fixed order and
 * picks a hint hotspot. draw and drawFront paint the back and front layers, and drawHud paints the
 * timer and hint. tileAt, collisionAt and spikeAt answer collision queries against 8-pixel cells
 * and a per-pixel mask of the tile sheet. resetLevel returns the objects to their start without
 * re-reading the stream.
 */
package velbevo;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class Level {

    /**
     * Row-major grid of tile-sheet indexes, read as unsigned: entry tx + ty * tilesWide.
     */
    byte[] tiles;
    int tilesWide;
    int tilesHigh;
    /**
     * Template actors, copied from menuItems, that links reference by index.
     */
    Actor[] props;
    int propCount;
    /**
     * Placed scenery instances, each copied from a prop template.
     */
    Actor[] links;
    int linkCount;
    Hazard[] gates;
    int gateCount;
    Plate[] plates;
    int plateCount;
    Button[] buttons;
    int buttonCount;
    Door[] doors;
    int doorCount;
    Trigger[] switches;
    int switchCount;
    Guard2[] spikes;
    int spikeCount;
    /**
     * Always exactly two entries once a level is loaded.
     */
    Trigger2[] mirrors;
    int lightLevel;
    boolean soundEnabled;
    int pixelWidth;
    int pixelHeight;
    int scrollX;
    int scrollY;
    int maxScrollX;
    int maxScrollY;
    int ropeCount;
    int potionCount;
    int torchCount;
    int swordCount;
    int linkType;
    int exitRow;
    /**
     * The prince at index 0, then every guard; Plate and Door scan this table.
     */
    Actor[] actors;
    int actorCount;
    Guard[] guards;
    int guardCount;

    /**
     * Set when loadLevel finishes and read by drawHud for the elapsed time.
     */
    static long startTime;
    String message;
    boolean showMessage;
    short messageX;

    public Level() {
        tiles = null;
        props = null;
        links = null;
        gates = null;
        plates = null;
        buttons = null;
        doors = null;
        switches = null;
        spikes = null;
        mirrors = null;
        guards = null;
        showMessage = false;
    }

    /**
     * Drops every array but leaves the counts, so loadLevel must run again before update, draw or
     * resetLevel.
     */
    void unload() {
        tiles = null;
        props = null;
        links = null;
        mirrors = null;
        plates = null;
        gates = null;
        doors = null;
        buttons = null;
        switches = null;
        spikes = null;
        guards = null;
        actors = null;
        System.gc();
    }

    void update() {
        // Respawns the prince when his health reaches zero, except while he is in state 11.
        if (GameScreen.prince.health == 0 && GameScreen.prince.state != 11) {
            GameScreen.prince.respawn();
        }

        // Switches update before the prince and the prince before the guards and objects. Buttons
        // run before doors, so a press made this frame starts the door's animation in the same
        // frame.
        for (int i = 0; i < switchCount; i++) {
            switches[i].update();
        }

        GameScreen.prince.update();

        for (int i = 0; i < guardCount; i++) {
            guards[i].update();
        }

        for (int i = 0; i < linkCount; i++) {
            links[i].update();
        }

        // only 2 mirrors
        mirrors[0].update();
        // Arrays for absent kinds stay null, and these loops skip them only because their counts
        // are zero; the mirrors have no count.
        mirrors[1].update();

        for (int i = 0; i < plateCount; i++) {
            plates[i].update();
        }

        for (int i = 0; i < gateCount; i++) {
            gates[i].update();
        }

        for (int i = 0; i < buttonCount; i++) {
            buttons[i].update();
        }

        for (int i = 0; i < doorCount; i++) {
            doors[i].update();
        }

        for (int i = 0; i < spikeCount; i++) {
            spikes[i].update();
        }

        // Cleared every frame, so a hint shows only while the prince stays in a hotspot box. If
        // boxes overlap, the last matching one wins.
        showMessage = false;
        int variation = GameScreen.currentLevel;
        for (int i = 0; i < GameScreen.hotspotCounts[variation]; i++) {
            // The box is 25 pixels either side in x and 10 in y, exclusive. For a hotspot at (100,
            // 50), x 76 to 124 and y 41 to 59 match.
            if (GameScreen.prince.posX > GameScreen.hotspotX[variation][i] - 25
             && GameScreen.prince.posX < GameScreen.hotspotX[variation][i] + 25
             && GameScreen.prince.posY > GameScreen.hotspotY[variation][i] - 10
             && GameScreen.prince.posY < GameScreen.hotspotY[variation][i] + 10) {
                message = GameScreen.hotspotHints[variation][i];
                messageX = GameScreen.hotspotSize[variation][i];
                showMessage = true;
            }
        }
    }

    void draw() {
        // Painted back to front, with the guards last; drawFront later paints the depth-1 layers
        // over the actors.
        drawTiles();

        // only 2 mirrors
        mirrors[0].draw(0);
        mirrors[1].draw(0);

        for (int i = 0; i < linkCount; i++) {
            links[i].draw(0);
        }

        for (int i = 0; i < spikeCount; i++) {
            spikes[i].draw(0);
        }
        for (int i = 0; i < gateCount; i++) {
            gates[i].draw(0);
        }
        for (int i = 0; i < plateCount; i++) {
            plates[i].draw(0);
        }
        for (int i = 0; i < buttonCount; i++) {
            buttons[i].drawWhenUnpressed();
        }
        for (int i = 0; i < doorCount; i++) {
            doors[i].draw(0);
        }
        for (int i = 0; i < switchCount; i++) {
            switches[i].draw(0);
        }

        for (int i = 0; i < guardCount; i++) {
            guards[i].drawIfVisible();
        }
    }

    void drawFront() {
        for (int i = 0; i < spikeCount; i++) {
            spikes[i].draw(1);
        }
        for (int i = 0; i < gateCount; i++) {
            gates[i].draw(1);
        }
        for (int i = 0; i < doorCount; i++) {
            doors[i].draw(1);
        }
        for (int i = 0; i < linkCount; i++) {
            links[i].draw(1);
        }
    }

    boolean loadLevel(int attr) {
        // Each level's data follows the previous ones, so the start is the sum of the earlier
        // sizes. For attr 2 it is levelSizes[0] + levelSizes[1], and attr 0 starts at 0.
        GameScreen.readPosition = 0;
        for (int i = 0; i < attr; i++) {
            GameScreen.readPosition += GameScreen.levelSizes[i];
        }

        tilesWide = GameScreen.readLevelByte();
        tilesHigh = GameScreen.readLevelByte();

        tiles = new byte[tilesWide * tilesHigh];

        for (int i = 0; i < tilesWide * tilesHigh; i++) {
            tiles[i] = (byte) GameScreen.readLevelByte();
        }

        // pixel dimensions (tile = 16x24)
        pixelWidth = tilesWide << 4;
        // Tiles are 16 by 24 pixels. The maximum scroll subtracts the 176 by 208 screen that
        // drawTiles fills, so a level 20 tiles wide can scroll to x 144, and a level smaller than
        // the screen gives a negative limit.
        pixelHeight = tilesHigh * 24;
        maxScrollX = tilesWide * 16 - 176;
        maxScrollY = tilesHigh * 24 - 208;

        // Each colour entry is four bytes. After all entries the palette image is built from
        // GameScreen.palette, and every guard later draws with it.
        int colorAttr = GameScreen.readLevelShort();

        for (int i = 0; i < colorAttr; i++) {
            GameScreen.setColorEntry(GameScreen.readLevelByte(), GameScreen.readLevelByte(),
                                     GameScreen.readLevelByte(), GameScreen.readLevelByte());
        }
        GameScreen.images[20] = Image.createImage(GameScreen.palette, 0, GameScreen.paletteSize);

        // Read and discarded so that the following fields are taken from the right bytes.
        GameScreen.readLevelShort();

        // Props must come before links in the stream, because each link copies a prop by index.
        propCount = GameScreen.readLevelShort();

        if (propCount > 0) {
            props = new Actor[propCount];

            for (int i = 0; i < propCount; i++) {
                props[i] = new Actor();
                Actor a = props[i];
                int id = GameScreen.readDigit(0);
                a.copyFrom(GameScreen.menuItems[id]);
            }

        }

        linkCount = GameScreen.readLevelShort();

        if (linkCount > 0) {
            links = new Actor[linkCount];

            for (int i = 0; i < linkCount; i++) {
                links[i] = new Actor();
                Actor a = links[i];
                a.posX = GameScreen.readLevelShort();
                a.posY = GameScreen.readLevelShort();
                int id = GameScreen.readLevelShort();
                a.copyFrom(props[id]);
                a.frameIndex = GameScreen.readLevelByte();
            }

        }

        ropeCount = GameScreen.readLevelShort();
        potionCount = GameScreen.readLevelShort();
        torchCount = GameScreen.readLevelShort();
        swordCount = GameScreen.readLevelShort();
        linkType = GameScreen.readLevelShort();
        exitRow = GameScreen.readLevelShort();

        // fixed size 2
        mirrors = new Trigger2[2];
        mirrors[0] = new Trigger2(false);
        mirrors[1] = new Trigger2(false);

        mirrors[0].posX = GameScreen.readLevelShort();
        mirrors[0].posY = GameScreen.readLevelShort();
        mirrors[1].posX = GameScreen.readLevelShort();
        mirrors[1].posY = GameScreen.readLevelShort();
        mirrors[1].setState(0, 0);

        gateCount = GameScreen.readLevelShort();

        if (gateCount != 0) {
            gates = new Hazard[gateCount];

            for (int i = 0; i < gateCount; i++) {
                gates[i] = new Hazard(false);
                Hazard h = gates[i];
                h.posX = GameScreen.readLevelShort();
                h.posY = GameScreen.readLevelShort();
                // Read as a signed byte, so a gate can start with a negative frameTick.
                h.frameTick = GameScreen.readLevelSignedByte();
            }

        }

        plateCount = GameScreen.readLevelShort();

        if (plateCount != 0) {
            plates = new Plate[plateCount];

            for (int i = 0; i < plateCount; i++) {
                plates[i] = new Plate(false);
                Plate p = plates[i];
                p.posX = GameScreen.readLevelShort();
                p.posY = GameScreen.readLevelShort();
                // Each plate uses three consecutive sequences, the base of which is the byte times
                // 3; Plate adds 0, 1 or 2 for its states. A byte of 2 selects sequences 6, 7 and
                // 8.
                p.restartOffset = GameScreen.readLevelByte() * 3;
            }

        }

        doorCount = GameScreen.readLevelShort();

        if (doorCount != 0) {
            doors = new Door[doorCount];

            for (int i = 0; i < doorCount; i++) {
                doors[i] = new Door(false);
                Door d = doors[i];
                d.posX = GameScreen.readLevelShort();
                d.posY = GameScreen.readLevelShort();
                // Counted in update ticks, since Door's timer rises by one per update.
                d.duration = GameScreen.readLevelShort();
            }

        }

        buttonCount = GameScreen.readLevelShort();

        if (buttonCount != 0) {
            buttons = new Button[buttonCount];

            for (int i = 0; i < buttonCount; i++) {
                buttons[i] = new Button(false);
                // The door index must be below doorCount. Doors are read before buttons, so the
                // door already exists when the button is linked.
                Door door = doors[GameScreen.readLevelShort()];
                Button button = buttons[i];
                button.door = door;
                button.posX = GameScreen.readLevelShort();
                button.posY = GameScreen.readLevelShort();
                door.addButton(button);
            }

        }

        guardCount = GameScreen.readLevelShort();

        if (guardCount != 0) {
            guards = new Guard[guardCount];

            for (int i = 0; i < guardCount; i++) {
                guards[i] = new Guard(false);
                Guard g = guards[i];
                g.startX = GameScreen.readLevelShort();
                g.startY = GameScreen.readLevelShort();
                // A nonzero byte gives direction 0; zero gives 0x2000.
                if (GameScreen.readLevelByte() != 0) {
                    g.startDirection = 0;
                } else {
                    g.startDirection = 0x2000;
                }
                g.startHealth = GameScreen.readLevelByte();
                g.attackDelay = GameScreen.readLevelShort();
                g.cooldown = GameScreen.readLevelShort();
                g.specialDelay = GameScreen.readLevelShort();
                // All guards share the palette image built above this point.
                g.image = GameScreen.images[20];
                g.width = 290;
            }

        }

        switchCount = GameScreen.readLevelShort();

        if (switchCount != 0) {
            switches = new Trigger[switchCount];

            for (int i = 0; i < switchCount; i++) {
                switches[i] = new Trigger(false);
                Trigger s = switches[i];
                s.variant = GameScreen.readLevelByte();
                s.posX = GameScreen.readLevelShort();
                s.posY = GameScreen.readLevelShort();
                // Variant 0 starts on sequence 2, 1 on sequence 1, 2 on sequence 0 and 3 on
                // sequence 3. Any other variant gets no setState call here.
                switch (s.variant) {
                    case 0:
                        s.setState(0, 2);
                        break;
                    case 1:
                        s.setState(0, 1);
                        break;
                    case 2:
                        s.setState(0, 0);
                        break;
                    case 3:
                        s.setState(0, 3);
                }
            }

        }

        spikeCount = GameScreen.readLevelShort();

        if (spikeCount != 0) {
            spikes = new Guard2[spikeCount];

            for (int i = 0; i < spikeCount; i++) {
                spikes[i] = new Guard2(false);
                Guard2 gp = spikes[i];
                gp.startX = GameScreen.readLevelShort();
                gp.startY = GameScreen.readLevelShort();
                // Stored divided by 4, so byte 5 gives sequence offset 20.
                gp.seqOffset = GameScreen.readLevelByte() * 4;
            }

        }

        // Another discarded short, then the level text. linkActors must run before respawn and the
        // first update, since Plate and Door read the actors table.
        GameScreen.readLevelShort();
        GameScreen.messageTextField = GameScreen.readString(GameScreen.messageTextField);
        linkActors();
        GameScreen.prince.respawn();
        startTime = System.currentTimeMillis();
        return true;
    }

    void linkActors() {
        // One slot for the prince plus one for each guard; the prince always takes index 0.
        actorCount = guardCount + 1;
        actors = new Actor[actorCount];
        actors[0] = GameScreen.prince;

        for (int i = 0; i < guardCount; i++) {
            actors[i + 1] = guards[i];
        }

    }

    /**
     * Puts every object back to its loaded start and re-centres the camera, leaving the parsed
     * data untouched.
     */
    void resetLevel() {
        GameScreen.updateCamera();
        GameScreen.overlay = null;
        GameScreen.prince.partner = null;

        for (int i = 0; i < plateCount; i++) {
            plates[i].restart();
        }
        for (int i = 0; i < doorCount; i++) {
            doors[i].deactivate();
        }
        for (int i = 0; i < buttonCount; i++) {
            buttons[i].release();
        }
        for (int i = 0; i < guardCount; i++) {
            guards[i].respawn();
        }
        for (int i = 0; i < switchCount; i++) {
            switches[i].reset();
        }
        for (int i = 0; i < spikeCount; i++) {
            spikes[i].resetToStart();
        }

        // Only the second mirror is reset; the first keeps its state.
        mirrors[1].setState(0, 0);
        GameScreen.curtainHeight = 0;
    }

    short tileAt(int tx, int ty) {
        // Cells are 8 pixels, so each tile is 2 cells wide and 3 cells high. Column 0 and anything
        // off the grid return 3, which collisionAt passes straight back.
        if (tx < 1 || tx >= tilesWide * 2 || ty < 0 || ty >= tilesHigh * 3) {
            return 3;
        }
        // The sheet is 14 tiles wide, so its cell table has 28 columns. For example, with
        // tilesWide 10, cell (5, 4) lies in tile (2, 1), which is entry 12. If that entry holds
        // 17, the cell read is (7, 4), which is uiData[119].
        int tileValue = tiles[tx / 2 + ty / 3 * tilesWide] & 255;
        int tx2 = (tileValue % 14) * 2 + tx % 2;
        int ty2 = tileValue / 14 * 3 + ty % 3;
        return (short) GameScreen.uiData[tx2 + ty2 * 28];
    }

    int collisionAt(int px, int py, boolean flag) {
        short tileValue = tileAt(px >> 3, py >> 3);
        int origX = px;
        int origY = py;

        // 3 is returned before any map read, so out-of-grid points never reach the tile array.
        if (tileValue == 3) {
            return 3;
        }

        // A cell value of -1 skips the pixel test; with flag set it is then checked for spikes.
        if (tileValue == -1) {
            if (flag) return spikeAt(origX, origY);
            return -1;
        }

        int mapIndex = tiles[(px >> 4) + (py / 24) * tilesWide] & 255;
        // pixel position inside the tile sheet
        int x = (mapIndex % 14) * 16 + (px & 15);
        // Pixel position in the sheet: 14 tiles across of 16 by 24 pixels each. For tile 17 and
        // pixel (37, 30), this gives sheet pixel (53, 30).
        int y = (mapIndex / 14) * 24 + py % 24;

        // The mask holds one bit per sheet pixel, low bit first, in 28 bytes per row (224 pixels).
        // A set bit returns the cell value; a clear one falls through to the spike check or -1.
        if ((GameScreen.spriteData[x / 8 + y * 28] & 1 << x % 8) != 0) {
            return tileValue;
        }

        if (flag) return spikeAt(origX, origY);

        return -1;

    }

    /**
     * Returns 28 if any spike reports the point through canSee, otherwise -1.
     */
    int spikeAt(int x, int y) {
        for (int i = 0; i < spikeCount; i++) {
            if (spikes[i].canSee(x, y)) {
                return 28;
            }
        }
        return -1;
    }

    void drawTiles() {
        GameScreen.graphics.setClip(0, 0, 176, 208);
        GameScreen.graphics.setColor(0, 0, 0);
        GameScreen.graphics.fillRect(0, 0, 176, 208);
        // Starts at the partial offset of the first visible row; scrollY 30 starts tile row 1 at y
        // -6.
        int tileY = -(scrollY % 24);

        for (int ty = scrollY / 24; ty < tilesHigh && tileY <= 184; tileY += 24) {
            int tileIndex = -(scrollX & 15);
            // Draws columns until a tile would start past x 176 or the row ends. scrollX 37 starts
            // column 2 at x -5.
            for (int tx = scrollX >> 4; tx < tilesWide && tileIndex <= 176; tileIndex += 16) {
                int mapVal = tiles[tx + ty * tilesWide] & 255;
                int col = mapVal % 14;
                int row = mapVal / 14;
                GameScreen.graphics.setClip(tileIndex, tileY, 16, 24);
                // The clip exposes one 16 by 24 cell, and the sheet is shifted so the wanted tile
                // lands in it.
                GameScreen.graphics.drawImage(GameScreen.images[1], tileIndex - col * 16, tileY - row * 24, 20);
                tx++;
            }
            ty++;
        }

    }

    void drawHud() {
        GameScreen.graphics.setClip(0, 0, 176, 24);
        GameScreen.graphics.drawImage(GameScreen.images[2], 0, 0, 20);

        // The cast applies before the division, so the difference in milliseconds becomes an int
        // first.
        int timeSeconds = (int) (System.currentTimeMillis() - startTime) / 1000;
        // Each digit is a 5-pixel cell in the images[11] strip, and the strip is shifted so that
        // the digit's cell falls in the clip. The first value counts tens of minutes. For 725
        // seconds it gives 1, then 2, 0 and 5, shown as 12:05, and it is drawn only when nonzero.
        int hours = timeSeconds / 600;
        int leftoverHours = timeSeconds - hours * 600;
        int minutes = leftoverHours / 60;
        int tensSec = leftoverHours % 60 / 10;
        int onesSec = leftoverHours % 60 % 10;

        if (hours > 0) {
            GameScreen.graphics.setClip(76, 7, 5, 11);
            GameScreen.graphics.drawImage(GameScreen.images[11], 76 - hours * 5, 7, 20);
        }

        GameScreen.graphics.setClip(81, 7, 5, 11);
        GameScreen.graphics.drawImage(GameScreen.images[11], 81 - minutes * 5, 7, 20);
        GameScreen.graphics.setClip(90, 7, 5, 11);
        GameScreen.graphics.drawImage(GameScreen.images[11], 90 - tensSec * 5, 7, 20);
        GameScreen.graphics.setClip(95, 7, 5, 11);
        GameScreen.graphics.drawImage(GameScreen.images[11], 95 - onesSec * 5, 7, 20);
        GameScreen.graphics.setClip(0, 184, 176, 24);
        // The same image drawn 160 pixels down shows its rows 24 to 47 in the bottom bar.
        GameScreen.graphics.drawImage(GameScreen.images[2], 0, 160, 20);

        // The hint appears only when update found a hotspot this frame and tips are on. The clip
        // is widened to the full screen so the text may extend past the backing image.
        if (showMessage && GameScreen.tipsOn) {
            GameScreen.graphics.setClip(44, 184, 96, 208);
            GameScreen.graphics.drawImage(GameScreen.images[21], 44, 184, 20);
            GameScreen.graphics.setFont(Font.getFont(64, 0, 8));
            GameScreen.graphics.setColor(255, 255, 255);
            GameScreen.graphics.setClip(0, 0, 176, 208);
            GameScreen.graphics.drawString(message, messageX, 190, 20);
        }
    }
}
