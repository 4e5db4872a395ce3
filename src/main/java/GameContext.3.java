/*
 * Holds the game's shared static state and loads a level in numbered steps. A caller passes rising
 * step ids to loadStage, which opens resource packs, reads map records, string tables, tiles and
 * sprite sheets, and ends by calling loadLevel to build GameObjects from the map records. Each
 * object's state is copied into entityData, so reloadLevel(true) can restore objects after a
 * checkpoint restart, while reloadLevel(false) rewrites that copy. Tile queries go through getTile
 * and setTile on the loaded tile map. The sine helpers need loadTrigTable to have run first, and
 * randomRange needs random to be set.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Every member here is static, so level data, loaded sheets and object snapshots are shared
 * program-wide, not held per canvas instance.
 */
final class GameContext extends Canvas implements Runnable, PlayerListener
{
	static SpriteSheet                                  mainFont;
	static SpriteSheet                                  bodyFont;
	static SpriteSheet                                  bannerPainter          = null;
	static SpriteSheet                                  overlaySprite          = null;
	static SpriteSheet                                  altSheet               = null;
	/**
	 * Both entries are cleared by resetAll.
	 */
	private static SpriteSheet                          sheetCache[]           = new SpriteSheet[2];
	/**
	 * Indexed by sprite slot 0..60. Slots 0 and 9 survive resetAll, and loadStage does not reload
	 * them once they are present.
	 */
	public static SpriteSheet                           sprites[];
	public static FontPack                              chineseFont            = new FontPack("ChineseFont.pak");
	private static Random                               random;
	static int                                          phase                  = 2;
	public static int                                   frame                  = 0;
	public static int                                   lastPaintFrame         = 0;
	public static int                                   viewWidth;
	public static int                                   viewHeight;
	public static long                                  lastFrameTime;
	public static long                                  frameStartTime;
	public static boolean                               paused;
	public static int                                   selection;
	public static int                                   cameraVelX;
	public static int                                   cameraVelY;
	public static int                                   cameraY;
	public static int                                   lastSelection;
	public static int                                   levelScore;
	public static int                                   levelKills;
	public static int                                   levelItems;
	public static int                                   levelSecrets;
	public static int                                   pointerX;
	public static int                                   pointerY;
	public static int                                   scrollLimit            = -2048;
	public static int                                   bonusPoints;
	public static int                                   paddingX               = 2;
	public static int                                   paddingY               = 4;
	public static boolean                               soundEnabled           = false;
	public static GameObject                            currentSprite;
	public static int                                   score;
	public static GameObject                            targetObject;
	static int                                          eventQueue[]           = new int[500];
	static int                                          hoverIndex             = -1;
	static int                                          stateTimer;
	// level type of each level; type 4 uses a repeating tile map
	static final int                                    keyRowOffsets[]        = {0, 0, 4, 0, 1, 2, 1, 4, 2, 3, 3};
	public static int                                   currentLevel;
	public static byte                                  dialogState;
	public static int                                   messageId;
	public static int                                   isPlayerBusy;
	public static int                                   stepCounter;
	public static GameObject                            actors[];
	/**
	 * resetAll and reloadLevel both put these back to 36 and 24.
	 */
	public static int                                   tileSize               = 36;
	public static int                                   tileSize2              = 24;
	public static int                                   stats[]                = new int[5];
	static int                                          selectedIndex          = -1;
	public static int                                   difficulty             = 0;
	static boolean                                      levelLoaded            = false;
	static int                                          m_Mode                 = 0;
	public static int                                   fadeLevel;
	public static GameObject                            bossEntity;
	public static byte                                  heroFrame              = 52;
	public static int                                   offsetY;
	public static int                                   offsetX;
	public static int                                   cameraX2;
	public static int                                   fadeTimer;
	public static GameObject                            buttonSprite;
	public static int                                   angleOffset;
	public static GameObject                            aimEndSprite;
	private static int                                  tileLookup[][];
	public static GameObject                            firstEntity;
	public static GameObject                            companion;
	public static GameObject                            cursor;
	public static GameObject                            nearbyObject;
	/**
	 * Sizes entities, drawList and entityUsed, and entityData at 14 bytes per object.
	 */
	public static int                                   maxObjects             = 600;
	public static GameObject                            entities[]             = new GameObject[maxObjects];
	public static int                                   objectCount;
	public static int                                   activeCount;
	public static GameObject                            drawList[]             = new GameObject[maxObjects];
	public static int                                   drawCount              = 0;
	/**
	 * queueEntity silently drops objects once this many are queued.
	 */
	public static int                                   maxQueued              = 10;
	public static GameObject                            queuedObjects[]        = new GameObject[maxQueued];
	public static int                                   queuedCount;
	// 14 bytes per object: state, state frame, x, y, status, flags
	public static byte                                  entityData[]           = new byte[maxObjects * 14];
	/**
	 * Cleared only when loadLevel runs without checkSave.
	 */
	public static byte                                  entityUsed[]           = new byte[maxObjects];
	public static GameObject                            bubbles[];

	/**
	 * Records, each a length byte followed by that many little-endian 16-bit words; the first word
	 * is the record type.
	 */
	private static byte mapData[];
	private static byte levelSheetIndex;
	static SpriteSheet backdrop;

	/**
	 * Indexed by level number for loadDataBlock and loadTiles; level 0 opens "/5" and level 10
	 * opens "/15".
	 */
	private static String packNames[] = new String[]
	{
		"/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13", "/14", "/15"
	};
	/**
	 * One flag per sprite slot; markUsedEntities sets a slot to 1 when some map record needs it.
	 */
	private static int usedFlags[] = new int[61];

	/**
	 * Chosen in loadLevel. initLevelState splits extraA into heroFrame 52 + 12 * (extraA / 3) and
	 * angleOffset extraA % 3; extraA = 4 gives 64 and 1.
	 */
	public static int extraA = 0;
	public static int extraB = 0;

	/**
	 * Every readBlockWithHeader call overwrites these, so the values that remain are the ones
	 * stored after entry 7.
	 */
	private static int mapWidth;
	private static int mapHeight;
	public static int levelWidth;
	private static int levelHeight;

	private static byte tileBlocks[][] = new byte[2][];
	private static byte tileFlagMaps[][] = new byte[2][];

	/**
	 * Tile map, one byte per cell in row-major order (x + y * mapWidth); loadTiles turns -1 bytes
	 * into 0.
	 */
	private static byte pixelBuffer[];

	static int sinTable[];

	/**
	 * Ids 4..14 hold level scripts (loadScript uses 4 + currentLevel), and resetAll releases them.
	 */
	private static String stringTable[][] = new String[15][];

	/**
	 * -1 means no key is pending.
	 */
	public static int pendingKey;

	/**
	 * loadLevel reads extraA from byte 12 + difficulty and extraB from byte 15 + difficulty * 11 +
	 * currentLevel; for difficulty 1 and level 2 that is byte 28.
	 */
	static byte saveData[] = new byte[512];

	/**
	 * Does no duplicate check, so the same object can be queued twice.
	 */
	public static final void queueEntity(GameObject obj)
	{
		if (queuedCount >= maxQueued)
			return;

		queuedObjects[queuedCount++] = obj;
	}

	public static final void clearQueue()
	{
		// Nulls the used entries so the queue holds no references after clearing.
		for (int i = 0; i < queuedCount; i++)
			queuedObjects[i] = null;

		queuedCount = 0;
	}

	/**
	 * Returns the first queued object with a matching id, or null.
	 */
	public static final GameObject findQueued(int id)
	{
		for (int i = 0; i < queuedCount; i++)
		{
			if (queuedObjects[i] != null && queuedObjects[i].id == id)
				return queuedObjects[i];
		}
		return null;
	}

	/**
	 * Writes a 14-byte record at idx * 14: positions are cut to shorts, and status and flags take
	 * four bytes each. Index 3 fills bytes 42..55.
	 */
	public static final void saveEntity(GameObject obj, int idx)
	{
		// This changes the live object as well as the saved copy.
		if (obj.type == 42 && obj.state == 19)
		{
			obj.setState(20);
		}
		entityData[idx * 14] = (byte)obj.state;
		entityData[idx * 14 + 1] = (byte)obj.stateFrame;
		writeShort(entityData, idx * 14 + 2, (short)obj.posX);
		writeShort(entityData, idx * 14 + 4, (short)obj.posY);
		// Type 66 objects with status 5 in state 0 are saved as status 6 with flag 0x10 set, so a
		// restore brings them back changed.
		if (obj.type == 66 && obj.status == 5 && obj.state == 0)
		{
			writeInt(entityData, idx * 14 + 6, 6);
			writeInt(entityData, idx * 14 + 10, obj.flags | 0x10);
		}
		else
		{
			writeInt(entityData, idx * 14 + 6, obj.status);
			writeInt(entityData, idx * 14 + 10, obj.flags);
		}
	}

	/**
	 * Reads back a record written by saveEntity at the same index.
	 */
	public static final void loadEntity(GameObject obj, int idx)
	{
		obj.posX = readShort(entityData, idx * 14 + 2);
		obj.posY = readShort(entityData, idx * 14 + 4);
		obj.status = readInt2(entityData, idx * 14 + 6);
		obj.flags = readInt2(entityData, idx * 14 + 10);
		// A type 56 object saved with status 4 does not get its stored state and frame. It returns
		// with status 1, behavior 1 and flag 0x10, and its behavior is reset.
		if (obj.type == 56 && obj.status == 4)
		{
			obj.status = 1;
			obj.behavior = 1;
			obj.flags |= 0x10;
			obj.resetBehavior();
		}
		else
		{
			obj.state = entityData[idx * 14];
			obj.stateFrame = entityData[idx * 14 + 1];
		}
	}

	/**
	 * extraA and extraB come from one of three sources: fixed values in modes 1 and 2, the
	 * checkpoint bytes 16 and 17 when checkpointData's first short is nonzero, or else the
	 * saveData slots for this difficulty and level.
	 */
	private static void loadLevel(boolean checkSave)
	{
		GameObject.spawnCount = 0;
		if (m_Mode == 1 || m_Mode == 2)
		{
			extraA = 0;
			extraB = 0xff;
		}
		else if (checkSave && readShort(GameObject.checkpointData, 0) != 0)
		{
			extraA = readByte(GameObject.checkpointData, 16);
			extraB = readByte(GameObject.checkpointData, 17);
		}
		else
		{
			extraA = readByte(saveData, 12 + difficulty);
			extraB = readByte(saveData, 15 + difficulty * 11 + currentLevel);
		}

		GameObject.pendingEvent = null;

		// Holds one record's words; records are expected to have at most 20 words.
		short temp[] = new short[20];

		GameObject.resetGlobals();

		if (!checkSave)
		{
			for (int i = 0; i < maxObjects; i++)
				entityUsed[i] = 0;
		}

		// Counts only objects whose type is nonzero, in map order. Because map order is the same
		// on every load, each object gets the same entityData slot when it is restored.
		int saveIdx = 0;
		GameObject.triggerCount = 0;

		GameObject.initPool(50);

		for (int i = 0; i < mapData.length;)
		{
			byte len = mapData[i++];
			// Peeks at the type only when at least two bytes remain after the length byte.
			if (i < mapData.length - 1)
			{
				int type;
				// record types 77 and 80 are not objects
				if ((type = (short)((mapData[i] & 0xff) + (mapData[i + 1] << 8))) == 77)
				{
					// A type-77 record with len 5 is skipped as 2 + (5 - 1) * 2 = 10 bytes, that
					// is, its 5 words.
					i += 2;
					GameObject.loadWaypoints(mapData, i, len);
					i += (len - 1) << 1;
					continue;
				}
				else if (type == 80)
				{
					i += len << 1;
					continue;
				}
			}
			for (int j = 0; j < len;)
			{
				// Java evaluates the operands left to right, so the low byte is read first. The
				// high byte keeps its sign, which makes each word signed.
				temp[j++] = (short)((mapData[i++] & 0xff) + (mapData[i++] << 8));
			}
			GameObject obj = null;
			int type;
			// In mode 2, type-0 records whose word 4 is 0 are dropped, along with every type other
			// than 0 and 57. In other modes, type-0 records whose word 4 is 1 are dropped.
			if (((type = temp[0]) == 0 && ((m_Mode == 2) ? (temp[4] == 0) : (temp[4] == 1)))
				|| (m_Mode == 2 && type != 0 && type != 57))
				continue;
			try
			{
				obj = new GameObject(temp);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			if (obj.type != 0)
			{
				obj.saveIndex = saveIdx++;

				if (!checkSave)
					saveEntity(obj, saveIdx - 1);
				else
				{
					// A stored state byte of -99 makes the restore skip this object, so it is
					// never added.
					if (entityData[(saveIdx - 1) * 14] == -99)
						continue;

					// A type 65 object whose new state is 0 keeps its map values and is not
					// restored from the snapshot.
					if (!(obj.type == 65 && obj.state == 0))
						loadEntity(obj, saveIdx - 1);
				}
			}
			// Types 0 and 37 are kept out of entities. The first one becomes firstEntity, which
			// reloadLevel and initLevelState use as the player. The first type-13 object becomes
			// companion.
			if (! (obj.type == 0 || obj.type == 37))
			{
				if (obj.type == 13 && companion == null)
				{
					companion = obj;
				}

				addObject(obj);
				// Relies on addObject having just put obj at entities[objectCount - 1].
				entities[objectCount - 1].saveIndex = saveIdx - 1;
			}
			else
			{
				if (firstEntity == null)
				{
					firstEntity = obj;
				}
			}
		}

		GameObject.finishLoading();

		initSlotTable();
		releaseObjects();
	}

	/**
	 * Releases and nulls only the first objectCount entries, then clears the references that point
	 * into them.
	 */
	public static final void unloadLevel()
	{
		for (int i = 0; i < objectCount; i++)
		{
			if (entities[i] != null)
			{
				entities[i].release();
				entities[i] = null;
			}
		}
		objectCount = 0;
		drawCount = 0;
		firstEntity = null;
		companion = null;
		targetObject = null;
		restorePixels();
	}

	/**
	 * Builds three image sets for each frame of sheet 0 in "/1": the decoded colour, a
	 * channel-swapped tint, and a greyscale copy.
	 */
	private static void loadMainSprites() throws Exception
	{
		openResource("/1");
		mainFont = loadSheet(0);
		mainFont.selectedFrame = 0;
		// Each frame's width times height must be at most 1000 pixels to fit these buffers.
		int[] transparency = new int[1000];
		int[] palette = new int[1000];
		mainFont.images = new Image[3][mainFont.frameCount];

		for (int i = 0; i < mainFont.frameCount; i++)
		{
			int w = mainFont.frameWidth[i];
			int h = mainFont.frameHeight[i];
			int[] pixels = mainFont.decodePixels(i, 0);

			int alpha;
			int r,
			g,
			b;
			for (int j = 0; j < w * h; j++)
			{
				r = (pixels[j] >> 0x10) & 0xff;
				g = (pixels[j] >> 0x08) & 0xff;
				b = (pixels[j]) & 0xff;
				// Blue holds coverage, so alpha is 255 - b. The colour channels are then
				// un-blended from white. Source (0,0,0) gives alpha 255 and r = 255 - 0 = 255,
				// which is opaque white. Source (200,200,200) gives alpha 55 and r = 255, which is
				// white at alpha 55.
				alpha = 255 - b;
				int div = alpha == 0 ? 1 : alpha;

				r = 255 - ((r + alpha - 255) * 255) / div;
				g = 255 - ((g + alpha - 255) * 255) / div;
				b = 255 - ((b + alpha - 255) * 255) / div;

				if (r < 0) r = 0;
				else if (r > 255) r = 255;
				if (g < 0) g = 0;
				else if (g > 255) g = 255;
				if (b < 0) b = 0;
				else if (b > 255) b = 255;

				pixels[j] = (alpha << 0x18) | (r << 0x10) | (g << 0x08) | b;
				// The second variant puts blue in the red position and red in the blue position,
				// and cuts green to three quarters when it is below 208. Green 200 becomes 150.
				int nb = b;
				int ng = g;
				if (ng < 208)
					ng = (ng * 3) >> 2;
				transparency[j] = (alpha << 0x18) | (nb << 0x10) | (ng << 0x08) | r;

				// The third variant is the plain average of the three channels, keeping the same
				// alpha.
				int bg = (r + g + b) / 3;
				palette[j] = (alpha << 0x18) | (bg << 0x10) | (bg << 0x08) | bg;
			}
			mainFont.images[0][i] = Image.createRGBImage(pixels, w, h, true);
			mainFont.images[1][i] = Image.createRGBImage(transparency, w, h, true);
			mainFont.images[2][i] = Image.createRGBImage(palette, w, h, true);
		}

		// Builds palettes 0 and 1 of sheet 1 and then frees the decode buffers.
		bodyFont = loadSheet(1);
		bodyFont.buildImages(0, 0, -1, -1);
		bodyFont.buildImages(1, 0, -1, -1);
		bodyFont.releaseBuffers();
		bodyFont.selectedFrame = -1;

		closeResource();
	}


	private static void loadDataBlock(int i) throws Exception
	{
		openResource(packNames[i]);

		// Entry 0 holds the map records and entry 10 the string data.
		byte chunk1[] = readEntry(0);
		byte chunk2[] = readEntry(10);

		closeResource();

		mapData = chunk1;

		loadStringTable(chunk2);
	}

	/**
	 * Walks every record as plain words, with no special case for types 77 and 80. It maps each
	 * type through GameObject.spriteSlots to a sprite slot. Types past the end of that array, or
	 * mapped to -1, mark nothing. It reads mapData, so it must come after step 18.
	 */
	private static void markUsedEntities()
	{
		for (int i = 0; i < 61; i++)
			usedFlags[i] = 0;
		short temp[] = new short[20];
		for (int i = 0; i < mapData.length;)
		{
			int len = mapData[i++];
			for (int j = 0; j < len;)
			{
				temp[j++] = (short)((mapData[i++] & 0xff) + (mapData[i++] << 8));
			}
			if (temp[0] < GameObject.spriteSlots.length)
			{
				if (GameObject.spriteSlots[temp[0]] == -1)
					continue;
				usedFlags[GameObject.spriteSlots[temp[0]]] = 1;
			}
		}

	}

	// Runs one step of level loading; returns true once stageId is past the last step.
	private static boolean loadStage(int stageId)
	{
		try
		{
			if (stageId == 11)
			{
				loadScript(4 + currentLevel);
				return false;
			}
			else if (stageId == 12)
			{
				return false;
			}
			else if (stageId == 13)
			{
				loadTiles(currentLevel);
				return false;
			}
			else if (stageId < 18)
			{
				// Steps 14..17 load level parts 0..3.
				int subId;
				loadLevelPart(subId = stageId - 14);
				return false;
			}
			else if (stageId == 18)
			{
				loadDataBlock(currentLevel);
				return false;
			}
			else if (stageId == 19)
			{
				// "/3" stays open for steps 20..87, because loadSheet reads from the open
				// resource; step 88 closes it.
				openResource("/3");
				markUsedEntities();
				return false;
			}
			else if (stageId < 81)
			{
				// steps 20..80 load sprite sheet slots 0..60
				int subId = stageId - 20;

				// Slot 40 does not come from this pack; loadSharedSprites fills it instead.
				if (subId == 40)
				{
					GameObject.loadSharedSprites();
					return false;
				}

				// Mode 2 loads its fixed slot list whether or not the map uses those slots.
				if (usedFlags[subId] == 1 || m_Mode == 2)
				{
					if (m_Mode == 2)
					{
						if (!(subId == 0 || subId == 21
							|| subId == 16 || subId == 39
							|| subId == 25 || subId == 44
							|| subId == 29 || subId == 6))
							return false;
					}
					// Slots 0 and 9 survive resetAll, so they are loaded only once.
					if ((subId == 0 || subId == 9) && sprites[subId] != null)
						return false;

					sprites[subId] = loadSheet(subId);
					if (subId == 0)
					{
						sprites[subId].buildImagesRange(0, 0, 36);
						sprites[subId].buildImages(0, 36, -1, -1);
						sprites[subId].releaseBuffers();
						return false;
					}
					if (subId == 46 || subId == 50)
					{
						sprites[subId].buildImagesRange(0, 0, -1);
						sprites[subId].releaseBuffers();
						return false;
					}
					// These sheets are loaded without building images. Slots 17, 7 and 29 are
					// built in steps 89, 90 and 92. Slots 3, 57 and 27 are loaded again in steps
					// 83 and 84, and slot 30 in step 85.
					if (subId == 29 || subId == 7
						|| subId == 17 || subId == 30
						|| subId == 27 || subId == 3
						|| subId == 57)
						return false;
					if (subId == 60)
					{
						return false;
					}
					if (subId == 39)
					{
						sprites[subId].buildImages(0, 0, -1, -1);
					}
					else
						for (int i1 = 0; i1 < sprites[subId].paletteCount; i1++)
						{
							sprites[subId].buildImages(i1, 0, -1, -1);
						}
					sprites[subId].releaseBuffers();

					return false;
				}
				return false;
			}
			else if (stageId == 81 || stageId == 82)
			{
				return false;
			}
			else if (stageId == 83)
			{
				sprites[3] = loadSheet(3);
				sprites[57] = loadSheet(57);
				sprites[3].buildImagesRange(0, 0, -1);
				sprites[57].buildImagesRange(0, 0, 27);
				sprites[57].buildImages(0, 27, -1, -1);
				sprites[3].releaseBuffers();
				sprites[57].releaseBuffers();
				return false;
			}
			else if (stageId == 84)
			{
				sprites[27] = loadSheet(27);
				sprites[27].buildImages(0, 0, -1, -1);
				sprites[27].releaseBuffers();
				return false;
			}
			else if (stageId == 85)
			{
				// Only levels of type 4 load slot 30.
				if (keyRowOffsets[currentLevel] == 4)
				{
					sprites[30] = loadSheet(30);
					sprites[30].buildImages(0, 0, -1, -1);
					sprites[30].releaseBuffers();
				}
				return false;
			}
			else if (stageId == 86 || stageId == 87)
			{
				return false;
			}
			else if (stageId == 88)
			{
				closeResource();
				return false;
			}
			else if (stageId == 89)
			{
				openResource("/4");
				// Level types 1, 2 and 3 pick backdrop sheets 1, 2 and 3; type 0 picks sheet 0.
				// Level 3 uses palette 1, and slot 17 is rebuilt in the same palette. For level 5,
				// of type 2, this loads sheet 2 with palette 0.
				if (keyRowOffsets[currentLevel] != 4)
				{
					if (keyRowOffsets[currentLevel] == 1)
						levelSheetIndex = 1;
					else if (keyRowOffsets[currentLevel] == 2)
						levelSheetIndex = 2;
					else if (keyRowOffsets[currentLevel] == 3)
						levelSheetIndex = 3;
					else
						levelSheetIndex = 0;

					backdrop = loadSheet(levelSheetIndex);
					if (backdrop != null)
					{
						int pal = currentLevel == 3 ? 1 : 0;
						backdrop.buildImages(pal, 0, -1, -1);
						backdrop.releaseBuffers();
						backdrop.setPalette(pal);
						if (sprites[17] != null)
						{
							sprites[17].setPalette(pal);
							sprites[17].buildImages(pal, 0, -1, -1);
							sprites[17].releaseBuffers();
						}
					}
				}
				closeResource();
				return false;
			}
			else if (stageId == 90)
			{
				if (sprites[7] != null)
				{
					sprites[7].buildImages(0, 0, -1, -1);
					sprites[7].releaseBuffers();
				}
				return false;
			}
			else if (stageId == 91)
			{
				return false;
			}
			else if (stageId == 92)
			{
				if (sprites[29] != null)
				{
					sprites[29].buildImages(0, 0, -1, -1);
					sprites[29].releaseBuffers();
				}
				return false;
			}
			else if (stageId == 93)
			{
				// Type 3 levels use altSheet, types 0..2 use bannerPainter, and type 4 sets
				// neither.
				if (keyRowOffsets[currentLevel] != 4)
				{
					if (keyRowOffsets[currentLevel] == 3)
					{
						setLevelSheet(altSheet);
						return false;
					}
					setLevelSheet(bannerPainter);
				}
				return false;
			}
			else if (stageId == 94)
			{
				if (keyRowOffsets[currentLevel] == 4)
					initParticles();
				return false;
			}
			else if (stageId == 95)
			{
				// Objects are built last, after the map, tiles and sprites are all in place.
				loadLevel(false);
				return false;
			}
			else if (stageId <= 95)
			{
				return false;
			}
			// Only ids from 96 up report that loading is done.
			return true;

		}
		catch (Exception e)
		{
			// A failing step is printed and reported as not done, so the caller keeps going
			// through the steps.
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Tears down all level state. Sprite slots 0 and 9 and sheets loaded outside the level steps
	 * are kept.
	 */
	private static void resetAll()
	{
		GameObject.stopAll();
		unloadLevel();
		mapData = null;

		GameObject.resetGlobals();
		clearScripts();
		clearTileData();
		dialogState = 0;
		stateTimer = 0;
		GameObject.activeDialog = null;

		activeCount = 0;
		targetObject = null;
		lastSelection = 0;
		cameraY = 0;
		cameraX2 = 0;
		GameObject.dialogOpen = false;
		pendingKey = -1;
		levelScore = 0;
		levelKills = 0;
		levelItems = 0;
		levelSecrets = 0;
		GameObject.shaking = false;
		GameObject.shakeX = 0;
		GameObject.shakeY = 0;
		GameObject.shakeTime = 0;
		GameObject.shakePower = 0;
		if (backdrop != null)
		{
			backdrop = null;
		}

		stopShake();
		sheetCache[0] = null;
		sheetCache[1] = null;
		if (bossEntity != null)
		{
			bossEntity.linked = null;
			bossEntity = null;
		}
		for (int i = 0; i < 61; i++)
		{
			if (i != 0 && i != 9)
			{
				if (sprites[i] != null)
				{
					sprites[i] = null;
				}
			}
		}
		cameraVelX = 0;
		cameraVelY = 0;
		for (int i = 0; i < maxObjects; i++)
		{
			if (drawList[i] != null)
			{
				drawList[i].linked = null;
				drawList[i] = null;
			}
		}
		// Frees the level script tables that loadScript filled at 4 + currentLevel.
		for (int i = 4; i < 15; i++)
			releaseStrings(i);
		if (currentSprite != null)
		{
			currentSprite.linked = null;
		}
		currentSprite = null;
		buttonSprite = null;
		if (actors != null)
		{
			for (int i = 0; i < actors.length; i++)
			{
				actors[i] = null;
			}
			actors = null;
		}
		GameObject.heldItem = null;
		aimEndSprite = null;
		tileSize = 36;
		tileSize2 = 24;
		if (bubbles != null)
		{
			for (int i = 0; i < bubbles.length; i++)
			{
				bubbles[i] = null;
			}
			bubbles = null;
		}
		GameObject.bossActive = false;
		fadeTimer = 0;
		stepCounter = 0;
		isPlayerBusy = 0;
		cursor = null;
		GameObject.lockedIndex = -1;
		nearbyObject = null;
	}

	/**
	 * With checkSave true, it restarts from the entityData snapshot and, when one is stored, from
	 * the checkpoint. With false, it rebuilds the snapshot, reloads the tiles and clears the
	 * checkpoint.
	 */
	private static void reloadLevel(boolean checkSave)
	{
		// Phase goes back to 2 only on a fresh restart of a level that is not type 4.
		if (!checkSave && keyRowOffsets[currentLevel] != 4)
			phase = 2;
		GameObject.bossActive = false;
		clearScreenState();
		unloadLevel();
		loadLevel(checkSave);
		if (!checkSave)
		{
			clearTileData();

			try
			{
				// Errors are ignored here, which leaves the tile data cleared.
				loadTiles(currentLevel);
			}
			catch (Exception e)
			{
			}
		}
		if (checkSave)
		{
			incrementStat(1);
			short cnt;
			// Checkpoint shorts: 2 x, 4 y, 6 facing, 8 carrying flag, 10 stats[0], 12 stats[3], 14
			// stats[2] in thousands. A stored 7 at offset 14 gives stats[2] = 7000.
			if ((cnt = readShort(GameObject.checkpointData, 0)) != 0)
			{
				firstEntity.posX = readShort(GameObject.checkpointData, 2);
				firstEntity.posY = readShort(GameObject.checkpointData, 4);
				firstEntity.facing = readShort(GameObject.checkpointData, 6);
				firstEntity.syncPosition();
				firstEntity.setState(0);
				firstEntity.carrying = readShort(GameObject.checkpointData, 8) == 1;
				stats[0] = readShort(GameObject.checkpointData, 10);
				stats[3] = readShort(GameObject.checkpointData, 12);
				stats[2] = (readShort(GameObject.checkpointData, 14) * 1000);
			}
			else
			{
				releaseImages();
				firstEntity.carrying = false;
			}

		}
		else
		{
			releaseImages();
			// A zero first short means no checkpoint, so the next loadLevel(true) takes its values
			// from saveData.
			writeShort(GameObject.checkpointData, 0, (short)0);
		}
		initLevelState();
		GameObject.shaking = false;
		GameObject.shakeX = 0;
		GameObject.shakeY = 0;
		GameObject.shakeTime = 0;
		GameObject.shakePower = 0;
		levelScore = 0;
		levelKills = 0;
		levelItems = 0;
		levelSecrets = 0;
		resetCamera();
		releaseActive();
		createViews();
		initEffects();
		dialogState = 0;
		stateTimer = 0;
		GameObject.activeDialog = null;
		activeCount = 0;
		targetObject = null;
		lastSelection = 0;
		cameraY = 0;
		cameraX2 = 0;
		GameObject.dialogOpen = false;

		pendingKey = -1;
		if (actors != null)
		{
			for (int i = 0; i < actors.length; i++)
			{
				actors[i] = null;
			}
			actors = null;
		}
		GameObject.heldItem = null;
		aimEndSprite = null;
		tileSize = 36;
		tileSize2 = 24;
		if (bubbles != null)
		{
			for (int i = 0; i < bubbles.length; i++)
			{
				bubbles[i] = null;
			}
			bubbles = null;
		}

		GameObject.resetEffects();
		fadeTimer = 0;
		stepCounter = 0;
		fadeLevel = 0;
		isPlayerBusy = 0;
		cursor = null;
		GameObject.lockedIndex = -1;
		nearbyObject = null;
		// Ends in state 8 with the level menu open.
		changeState(8);
		openLevelMenu();
	}

	/**
	 * firstEntity must be set, which loadLevel does when the map has a type 0 or 37 object.
	 */
	static final void initLevelState()
	{
		if (m_Mode == 2)
			heroFrame = 88;
		else
			heroFrame = (byte)(52 + 12 * (extraA / 3));
		angleOffset = extraA % 3;
		firstEntity.bodyFrame = heroFrame;
		offsetY = 0;
		offsetX = 0;
		GameObject.cutsceneActive = false;
		GameObject.cutsceneTarget = null;
		GameObject.cutsceneX = 0;
		GameObject.cutsceneY = 0;
		GameObject.cutsceneTimer = 0;
		GameObject.cutsceneDone = false;
		GameObject.inputLocked = false;
	}

	/**
	 * The width and height stored in entry id + 1 go into mapWidth and mapHeight.
	 */
	private static byte[] readBlockWithHeader(int id) throws Exception
	{
		byte data[] = readEntry(id);
		seekEntry(id + 1);
		mapWidth = readUnsignedShort();
		mapHeight = readUnsignedShort();
		return data;
	}

	private static byte[] readBlock(int id) throws Exception
	{
		byte data[];
		data = readEntry(id);
		return data;
	}

	private static void loadTiles(int i) throws Exception
	{
		openResource(packNames[i]);
		pixelBuffer = readBlockWithHeader(1);
		tileBlocks[0] = readBlockWithHeader(4);
		tileFlagMaps[0] = readBlock(6);
		tileBlocks[1] = readBlockWithHeader(7);
		tileFlagMaps[1] = readBlock(9);
		// Width and height are in pixels at 24 per cell. Type 4 levels have a fixed width of 12
		// cells, which is 288.
		levelWidth = mapWidth * 24;
		if (keyRowOffsets[i] == 4)
		{
			levelWidth = 24 * 12;
		}

		levelHeight = mapHeight * 24;
		closeResource();
		for (int i1 = 0; i1 < pixelBuffer.length; i1++)
			if (pixelBuffer[i1] == -1)
				pixelBuffer[i1] = 0;
		hoverIndex = -1;

	}

	private static void clearTileData()
	{
		tileBlocks[0] = null;
		tileBlocks[1] = null;
		tileFlagMaps[0] = null;
		tileFlagMaps[1] = null;
		pixelBuffer = null;
	}

	/**
	 * Cells outside the map return 20. On type 4 levels, rows above the map return 0, and the map
	 * repeats through tileLookup as an 11 by 15 pattern. For example, (25, 40) reads
	 * tileLookup[3][10]. tileLookup must be filled before getTile is used on such levels.
	 */
	public static final int getTile(int x, int y)
	{
		if (x < 0 || x >= mapWidth || y >= mapHeight)
			return 20;

		if (keyRowOffsets[currentLevel] == 4)
		{
			if (y < 0)
				return 0;
		}

		else if (y < 0)
			return 20;

		if (keyRowOffsets[currentLevel] == 4)
		{
			int cx = x % 11;
			int cy = y % 15;
			return pixelBuffer[tileLookup[cx][cy]];
		}
		return pixelBuffer[x + y * mapWidth];

	}

	/**
	 * Out-of-range writes are ignored. The write always uses row-major indexing, even on type 4
	 * levels.
	 */
	public final static void setTile(int x, int y, int t)
	{
		if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight)
			return;
		pixelBuffer[x + y * mapWidth] = (byte)t;
	}


	private static void loadTrigTable() throws Exception
	{
		// Reads 256 unsigned ints from entry 0 of "/18".
		openResource("/18");
		seekEntry(0);
		sinTable = new int[256];
		for (int i = 0; i < 256; i++)
			sinTable[i] = readUnsignedInt();

		closeResource();
	}

	// angle in degrees
	public final static int sin(int angle)
	{

		// Negative angles are raised by 360 until they are not negative. (angle % 360) * 256 / 360
		// then picks the table index, so 45 becomes 32 and 90 becomes 64.
		while (angle < 0)
			angle += 360;
		return sinTable[(angle % 360) * 256 / 360];
	}

	/**
	 * Returns -1 for input outside 0..256 or when no pair matches. Otherwise index i + 1 of a
	 * 64-step quarter turn is turned to degrees, so i = 31 gives 45.
	 */
	public final static int arcSin(int pos)
	{
		if (pos > 256 || pos < 0)
			return -1;
		for (int i = 0; i < 64; i++)
			if (sinTable[i] <= pos && sinTable[i + 1] >= pos)
			{
				return (i + 1) * 90 / 64;
			}
		return -1;
	}

	/**
	 * Uses the identity cos(a) = sin(90 - a), so it shares sin's table and rounding.
	 */
	public final static int cos(int angle)
	{
		return sin(90 - angle);
	}

	/**
	 * r is made non-negative, so the result is from plus r % (to - from). randomRange(3, 8)
	 * returns 3..7. With to < from the remainder still follows r's sign, so (10, 4) gives 10..15.
	 */
	public final static int randomRange(int from, int to)
	{
		if (to != from)
		{
			int r;
			if ((r = random.nextInt()) < 0)
				r *= -1;
			return from + r % (to - from);
		}
		else
			return to;
	}

	/**
	 * Estimates the hypotenuse as a + b minus 3/8 of the smaller value plus 1/8 of it, with each
	 * part shifted separately. (3, 4) gives 7 - 1 = 6, and (100, 100) gives 200 - 50 - 25 + 12 =
	 * 137, against about 141.
	 */
	public final static int approxDistance(int a, int b)
	{
		int t;
		if (a == 0 && b == 0)
			return 0;
		if (a < 0)
			a = -a;
		if (b < 0)
			b = -b;
		t = a > b ? b : a;
		return a + b - (t >> 1) - (t >> 2) + (t >> 3);
	}

	/**
	 * Reads from whatever resource is open, so openResource must come first.
	 */
	static final SpriteSheet loadSheet(int i) throws Exception
	{
		SpriteSheet s = new SpriteSheet();
		s.loadData(readEntry(i), 0);
		return s;
	}

	public final static SpriteSheet getSprite(int i)
	{
		return sprites[i];
	}


	/**
	 * The string table id is the same as the script entry id.
	 */
	private static void loadScript(int id) throws Exception
	{
		openResource("/16");
		byte data[] = readEntry(id);
		closeResource();
		parseStringTable(id, data);
	}

	private static void releaseStrings(int id)
	{
		clearStringTable(id);
	}

	/**
	 * The format is a 4-byte little-endian count, then that many 2-byte little-endian lengths,
	 * then the string bodies. Any exception is swallowed, which can leave the table partly filled.
	 */
	static final void parseStringTable(int id, byte data[])
	{
		if (data == null)
			return;
		try
		{
			InputStream is = new ByteArrayInputStream(data);
			DataInputStream fl = new DataInputStream(is);
			DataInputStream dis = null;
			int count;
			short len[] = new short[count = (fl.read() & 0xff) | ((fl.read() & 0xff) << 8) | ((fl.read() & 0xff) << 16) | ((fl.read() & 0xff) << 24)];
			for (int i = 0; i < count; i++)
			{
				len[i] = (short)(fl.read() & 0xff | (fl.read() & 0xff) << 8);
			}
			stringTable[id] = new String[count];
			for (int i = 0; i < count; i++)
			{
				// prefix each entry with its length so readUTF can decode it
				byte data2[] = new byte[len[i]];
				byte data3[] = new byte[len[i] + 2];
				fl.read(data2, 0, len[i]);
				data3[0] = (byte)(data2.length >> 8);
				data3[1] = (byte)(data2.length);
				System.arraycopy(data2, 0, data3, 2, data2.length);
				is = new ByteArrayInputStream(data3);
				dis = new DataInputStream(is);
				stringTable[id][i] = dis.readUTF();
			}
			data = null;
			fl.close();
			is.close();
			dis.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Drops the table so it can be collected; getting a string from it later would find null.
	 */
	static final void clearStringTable(int id)
	{
		stringTable[id] = null;
	}
}
