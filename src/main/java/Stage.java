import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Stage {
   byte[] mapTiles; // level map (tiles)
   int mapWidth; // width of level map
   int mapHeight; // height of level map |__ measured in 16x24 tiles
   int maxScrollX; // maximum X camera scrolling
   int maxScrollY; // maximum Y camera scrolling
   int scrollX; // camera X offset
   int scrollY; // camera Y offset
   short[] itemX; // item X
   short[] itemY; // item Y
   byte[] itemFlags; // selects the item's middle graphic
   int bonusCount;
   int timerLimit;
   int targetX; // level exit X center
   int targetY; // level exit Y center
   int reserveCount;
   int stageIndex;
   Sprite[] sprites; // player followed by all enemies
   Rail[] rails; // moving rails
   Lift[] platforms; // moving lifts
   ChaserEnemy[] enemies; // all enemies
   GuardEnemy[] springs; // all spring enemies
   Switch[] switches; // switches for rails
   Sprite[] players; // two figures placed in the level
   Coin[] doors;
   static long startTimeMillis; // milliseconds at begin of level
   String currentLabel; // currently displayed text
   boolean labelHovered; // currently displaying text
   String[] labels; // text sprite collection
   short[] labelX;
   short[] labelY;

   static Image spriteSheet;
   static Graphics graphics;

   // pixel offsets of the 56 tiles in the tile sheet
   static int[] tileOffsets = new int[56];

   // update level frame
   void update() {
      // update lifts
      for (int i = 0; i < platforms.length; i++) {
         platforms[i].update();
      }

      // playable character movement
      Game.player.update();

      // enemy movement
      for (int i = 0; i < enemies.length; i++) {
         enemies[i].update();
      }

      // update doors
      for (int i = 0; i < doors.length; i++) {
         doors[i].update();
      }

      // update spring traps
      for (int i = 0; i < springs.length; i++) {
         springs[i].update();
      }

      // update rails
      for (int i = 0; i < rails.length; i++) {
         rails[i].update();
      }

      // update switches
      for (int i = 0; i < switches.length; i++) {
         switches[i].update();
      }

      // if the player touches the center of the level exit
      if ((Game.player.state != 11)
            && (Game.player.posX > targetX - 8) && (Game.player.posX < targetX + 8)
            && (Game.player.posY > targetY - 8) && (Game.player.posY < targetY + 8)) {
         Game.player.setState(40, -1);

         // win level
         long currentTimeMillis = System.currentTimeMillis();
         // The elapsed time is taken before the state change, so the recorded level time stops at
         // the frame the exit was reached.
         Game.levelTime = currentTimeMillis - startTimeMillis;
         Game.state = 7;
         // The return skips the label check on the winning frame.
         return;
      }

      // check hover info-labels
      labelHovered = false;
      for (int i = 0; i < labels.length; i++) {
         if ((Game.player.posX > labelX[i] - 25) && (Game.player.posX < labelX[i] + 25)
               && (Game.player.posY > labelY[i] - 10) && (Game.player.posY < labelY[i] + 10)) {
            labelHovered = true;
            // The check compares references, so the text is redrawn only when a different label
            // string from the labels array becomes current.
            if (currentLabel != labels[i]) {
               currentLabel = labels[i];
               int y = 0;
               int start = 0;
               // Glyphs are 4 pixels wide and the strip is 128 wide, so this centers the first
               // row. For example, a 10 character label starts at (128 - 40) / 2 = 44.
               int rowEnd = currentLabel.indexOf('\\');
               int width = (128 - (rowEnd < 0 ? currentLabel.length() : rowEnd) * 4) / 2;

               // clear area
               graphics.setColor(0, 0, 0);
               graphics.setClip(0, 0, 128, 5);
               graphics.fillRect(0, 0, 128, 5);
               graphics.setColor(255, 255, 255);

               // draw text
               for (int j = 0; j < currentLabel.length(); j++) {
                  // A backslash starts a new row 6 pixels lower. Following rows start at x 0 and
                  // are not centered.
                  if (currentLabel.charAt(j) == '\\') {
                     // next row
                     y += 6;
                     start = j + 1;
                     width = 0;
                  } else {
                     // draw glyph
                     graphics.setClip(width + (j - start) * 4, y, 4, 5);
                     // The font image is one strip of glyphs starting at character 32. Shifting it
                     // left by (char - 32) * 4 places the wanted glyph inside the 4x5 clip.
                     graphics.drawImage(Game.fontImage, width + (j - start) * 4 - (currentLabel.charAt(j) - 32) * 4, y, 20);
                  }
               }
            } else {
               // label already shown
               return;
            }
         }
      }
   }

   // render tiles and layer 0 sprites
   void render() {

      // draw visible tiles to canvas
      Game.graphics.setClip(0, 0, 128, 128);
      // Tiles are 16x24. The remainder of the scroll gives the partial offset of the first row,
      // for example scrollY 50 starts drawing at y -2 from row 2.
      int y = -(scrollY % 24);
      for (int i = (scrollY / 24); i < mapHeight; i++) {
         if (y >= 128) {
            break;
         }
         // Tile width is 16, a power of two, so a mask and a shift replace the remainder and the
         // division.
         int x = -(scrollX & 15);
         for (int j = (scrollX >> 4); j < mapWidth; j++) {
            if (x >= 128) {
               break;
            }
            // The screen buffer is read as a sheet 224 pixels wide, which is 14 tiles of 16. Tile
            // bytes are masked to 0..255 before indexing the offset table of 56 entries.
            Game.directGraphics.drawPixels(Game.screenBuffer, false, tileOffsets[mapTiles[j + i * mapWidth] & 255], 224, x, y, 16, 24, 0, 444);
            x += 16;
         }
         y += 24;
      }

      // draw players
      players[0].draw(0, 1);
      players[1].draw(0, 1);

      // draw doors
      for (int i = 0; i < doors.length; i++) {
         doors[i].draw(0, 3);
      }

      // draw rails
      for (int i = 0; i < rails.length; i++) {
         rails[i].draw(0, 3);
      }

      // draw switches
      for (int i = 0; i < switches.length; i++) {
         switches[i].draw(0, 3);
      }

      // draw spring traps
      for (int i = 0; i < springs.length; i++) {
         springs[i].draw(0, 3);
      }

      // draw lifts
      for (int i = 0; i < platforms.length; i++) {
         platforms[i].draw(0, 3);
      }

      // draw enemies
      for (int i = 0; i < enemies.length; i++) {
         enemies[i].draw(0, 2);
      }
   }

   // render layer 1 elements and items
   void renderItems() {

      // draw doors
      for (int i = 0; i < doors.length; i++) {
         doors[i].draw(1, 3);
      }

      // draw rails
      for (int i = 0; i < rails.length; i++) {
         rails[i].draw(1, 3);
      }

      // draw items
      for (int i = 0; i < itemX.length; i++) {
         // The 3 and 5 pixel shifts place the item's top-left corner. The visibility test below
         // uses the full item size of 20 by 49.
         int x = itemX[i] - scrollX - 3;
         int y = itemY[i] - scrollY - 5;
         if (x < 128 && y < 128 && x + 20 >= 0 && y + 49 >= 0) {
            // draw item
            drawClipped(128, 46, 6, 5, x, y);
            // An item flag of 0 selects the first middle graphic. Any other value selects the
            // alternate one at x 130 of the sheet.
            if (itemFlags[i] == 0) {
               drawClipped(18, 51, 14, 21, x + 2, y + 5);
            } else {
               drawClipped(130, 51, 14, 21, x + 2, y + 5);
            }
            drawClipped(18, 72, 17, 20, x + 2, y + 26);

            // draw yellow top line
            Game.graphics.setColor(255, 255, 0);
            Game.graphics.drawLine(x, y, x + 5, y);
         }
      }

      // draw enemies
      for (int i = 0; i < enemies.length; i++) {
         enemies[i].draw(1, 2);
      }
   }

   // draw a region of the tile sheet, clipped to the screen
   void drawClipped(int sx, int sy, int width, int height, int dx, int dy) {

      // calculate topleft clip
      int idx = dx;
      int idy = dy;
      int icx = width;
      int iwx = height;

      // clip horizontal
      if (dx < 0) {
         // A negative dx shortens the width and moves the source start right by the same amount,
         // for example dx -4 with width 14 draws 10 columns from sx + 4.
         icx = width + dx;
         if (icx <= 0) {
            // nothing will be drawn
            return;
         }
         idx = 0;
      }

      // clip vertical
      if (dy < 0) {
         iwx = height + dy;
         if (iwx <= 0) {
            // nothing will be drawn
            return;
         }
         idy = 0;
      }

      // out of screen
      if (dx >= 128) {
         return;
      }
      if (dy >= 128) {
         return;
      }

      // draw clip region
      Game.directGraphics.drawPixels(Game.screenBuffer, false, sx + (width - icx) + 224 * (sy + (height - iwx)), 224, idx, idy, icx, iwx,
            0, 444);
   }

   // skip bytes of the stage resource until all are skipped or the stream ends
   private static void skipFully(long n) throws java.io.IOException {
      while (n > 0) {
         long s = Game.resourceStream.skip(n);
         if (s <= 0) {
            if (Game.resourceStream.read() < 0) {
               return;
            }
            s = 1;
         }
         n -= s;
      }
   }

   // load stage
   void loadLevel(int num) {

      // clean memory before loading
      System.gc();

      // point of stage offset
      try {
         // open stage resource
         Game.resourceStream = "a".getClass().getResourceAsStream("/l");

         // skip header with level sizes
         skipFully(1 + 2 * Game.levelTable.length);

         // skip preceding levels
         for (int i = 0; i < num; i++) {
            skipFully(Game.levelTable[i]);
         }
      } catch (Exception e) {
      }

      // read size map
      mapWidth = Game.readByte();
      mapHeight = Game.readByte();

      // load map tiles
      mapTiles = new byte[mapWidth * mapHeight];
      Game.readBytes(mapTiles);

      // scroll limits
      maxScrollX = 16 * mapWidth - 128;
      maxScrollY = 24 * mapHeight - 128;

      // load items
      short gc = Game.readShort();
      itemX = new short[gc];
      itemY = new short[gc];
      itemFlags = new byte[gc];
      for (int i = 0; i < gc; i++) {
         itemX[i] = Game.readShort();
         itemY[i] = Game.readShort();
         itemFlags[i] = Game.readByte();
      }

      // read level predefinitions
      bonusCount = Game.readShort();
      timerLimit = Game.readShort();
      targetX = Game.readShort();
      targetY = Game.readShort();
      reserveCount = Game.readShort();
      stageIndex = Game.readShort();

      // load players
      players = new Sprite[2];
      players[0] = new Sprite();
      players[0].copyFrom(Game.stageData);
      players[0].posX = Game.readShort();
      players[0].posY = Game.readShort();
      players[1] = new Sprite();
      players[1].copyFrom(Game.stageData);
      players[1].posX = Game.readShort();
      players[1].posY = Game.readShort();

      // load doors
      doors = new Coin[Game.readShort()];
      for (int i = 0; i < doors.length; i++) {
         Coin door = new Coin(false);
         door.posX = Game.readShort();
         door.posY = Game.readShort();
         door.value = Game.readByte();
         doors[i] = door;
      }

      // load spring traps
      springs = new GuardEnemy[Game.readShort()];
      for (int i = 0; i < springs.length; i++) {
         GuardEnemy trap = new GuardEnemy(false);
         trap.posX = Game.readShort();
         trap.posY = Game.readShort();
         trap.compact = Game.readByte() == 1;
         springs[i] = trap;
      }

      // load rails
      rails = new Rail[Game.readShort()];
      for (int i = 0; i < rails.length; i++) {
         Rail rail = new Rail(false);
         rail.posX = Game.readShort();
         rail.posY = Game.readShort();
         rail.limit = Game.readShort();
         rails[i] = rail;
      }

      // load switches
      switches = new Switch[Game.readShort()];
      for (int i = 0; i < switches.length; i++) {
         Switch swch = new Switch(false);
         // A switch names its rail by index, so rails must be loaded before switches.
         swch.link = rails[Game.readShort()];
         swch.posX = Game.readShort();
         swch.posY = Game.readShort();
         switches[i] = swch;
      }

      // load enemies
      enemies = new ChaserEnemy[Game.readShort()];
      for (int i = 0; i < enemies.length; i++) {
         ChaserEnemy enemy = new ChaserEnemy(false);
         enemy.spawnX = Game.readShort();
         int y = Game.readShort();

         // move spawn point down onto the floor
         while (getCollision(enemy.spawnX, y + 1) == -1) {
            y++;
         }
         enemy.spawnY = y;

         // facing direction
         if (Game.readByte() == 1) {
            enemy.spawnDir = 0;
         } else {
            // 8192 is the value used as the mirrored direction, and the same value is passed as
            // the flip to drawPixels.
            enemy.spawnDir = 8192;
         }
         enemy.spawnHealth = Game.readByte();
         enemy.idleDelay = Game.readShort();
         enemy.cooldownB = Game.readShort();
         enemy.cooldownA = Game.readShort();
         enemies[i] = enemy;
      }

      // load platforms
      platforms = new Lift[Game.readShort()];
      for (int i = 0; i < platforms.length; i++) {
         Lift lift = new Lift(false);
         lift.mode = Game.readByte();
         lift.posX = Game.readShort();
         lift.posY = Game.readShort();
         lift.setState(0, 0 + lift.mode);
         platforms[i] = lift;
      }

      // load labels
      Game.readShort();
      short lc = Game.readShort();
      labels = new String[lc];
      labelX = new short[lc];
      labelY = new short[lc];
      for (int i = 0; i < lc; i++) {
         labelX[i] = Game.readShort();
         labelY[i] = Game.readShort();
         short length = Game.readShort();
         byte[] labalchar = new byte[length];
         Game.readBytes(labalchar);
         // Label bytes become a string with the platform default encoding.
         labels[i] = new String(labalchar, 0, length);
      }

      // load story
      short storyLength = Game.readShort();
      byte[] senc = new byte[storyLength];
      Game.readBytes(senc);
      Game.storyText = new String(senc, 0, storyLength);

      // init enemies and player
      sprites = new Sprite[enemies.length + 1];
      sprites[0] = Game.player;
      for (int i = 0; i < enemies.length; i++) {
         sprites[i + 1] = enemies[i];
      }
      Game.player.respawn();

      // close level stream
      try {
         Game.resourceStream.close();
      } catch (Exception e) {
      }
   }

   // reset current level
   void reset() {

      // Resets the runtime state of objects. Positions loaded by loadLevel are kept.
      Game.updateCamera();

      Game.overlay = null;

      // calm down traps
      for (int i = 0; i < springs.length; i++) {
         springs[i].trigger();
      }

      // reset rails
      for (int i = 0; i < rails.length; i++) {
         rails[i].reset();
      }

      // reset switches
      for (int i = 0; i < switches.length; i++) {
         switches[i].reset();
      }

      // calm down enemies
      for (int i = 0; i < enemies.length; i++) {
         enemies[i].reset();
      }

      // reset lifts
      for (int i = 0; i < platforms.length; i++) {
         platforms[i].reset();
      }

      // reset counters
      Game.hintTicks = 0;
      Game.resetKeys();
   }

   // tile attribute of an 8x8 cell
   int getTile(int x, int y) {
      // out of level-space
      if (x < 1 || x >= mapWidth * 2 || y < 0 || y >= mapHeight * 3) {
         return 3;
      }

      // get tile character
      byte tile = mapTiles[(x / 2) + (y / 3) * mapWidth];

      // get cell position inside the tile sheet
      int sx = tile % 14 * 2 + x % 2;
      int sy = tile / 14 * 3 + y % 3;

      return Game.paletteData[sx + 28 * sy];
   }

   // detect pixel collision
   int getCollision(int x, int y) {

      // cell attribute check
      int edge = getTile(x >> 3, y >> 3);
      int temp2 = x;
      int temp3 = y;

      // base blocking or passage
      if (edge == 3) {
         // hard wall
         return 3;
      } else if (edge == -1) {
         // free cell
         return -1;
      }

      // read map tile
      byte tile = mapTiles[(temp2 / 16) + (temp3 / 24) * mapWidth];

      // pixel position inside the tile sheet
      temp2 = tile % 14 * 16 + temp2 % 16;
      temp3 = tile / 14 * 24 + temp3 % 24;

      // bit collision mask at point
      byte maskRow = Game.tileData[temp2 / 8 + temp3 * 28];
      int bitMask = 1 << (temp2 % 8);
      if ((maskRow & bitMask) == 0) {
         // free space
         return -1;
      }

      // solid tile
      return edge;
   }

   // create tile offsets
   static {
      for (int offset = 0; offset < 56; offset++) {
         // Each tile row in the sheet spans 24 lines of 224 pixels. Tile 15, for example, starts
         // at 16 + 5376 = 5392.
         tileOffsets[offset] = 16 * (offset % 14) + 16 * 14 * 24 * (offset / 14);
      }
   }
}
