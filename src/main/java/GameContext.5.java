import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

final class GameContext extends Canvas implements Runnable, PlayerListener {
   static SpriteSheet mainFont;
   static SpriteSheet bodyFont;
   static SpriteSheet bannerPainter = null;
   static SpriteSheet overlaySprite = null;
   static SpriteSheet altSheet = null;
   private static Image backgroundImage;
   private static Graphics graphics;
   static int phase = 2;
   public static int frameCounter2 = 0;
   public static int lastPaintFrame = 0;
   public static int screenId;
   public static long lastFrameTime;
   public static long elapsedTime;
   public static boolean paused;
   public static int cameraX2;
   public static int cameraY2;
   public static int desiredCameraX;
   public static int desiredCameraY;
   public static int cameraVelX;
   public static int cameraVelY;
   public static int loadStep;
   public static int loadFlags;
   public static int bgStep;
   public static int lastSelection;
   public static int dialogLevel;
   public static int centerY;
   public static int cameraX;
   public static int fixedBias = -2048;
   public static boolean busy;
   public static int[] cameraBounds = new int[4];
   static int hoverIndex = -1;
   static int shakeAmount;
   static boolean dirty;
   static final int[] keyRowOffsets = new int[]{0, 0, 4, 0, 1, 2, 1, 4, 2, 3, 3};
   public static int currentLevel;
   public static boolean gameOver;
   public static byte flashTimer;
   public static int activeCount2;
   public static int[] stats = new int[5];
   static int cursorY = 0;
   public static int difficulty = 0;
   static boolean soundOn = true;
   public static int fadeLevel;
   public static GameObject firstEntity;
   public static GameObject companion;
   public static int levelWidth;
   private static int levelHeight;
   public static byte[][][] scriptData;
   public static short[] scriptIds;
   public static short[] scriptState;
   public static int[][] scriptOffsets;
   public static boolean noScripts;
   public static boolean pendingReset;
   public static int currentScript;
   public static int pendingKey;
   static final int[] opcodeSizes = new int[]{6, 2, 2, 0, 2, 6, 2, 2};
   static byte[] saveData = new byte[512];
   static int prevKeys;
   static int keysDown;
   static int keysStale;
   static int keysHeld;
   static int keysSeen;
   static int holdCount;
   static int keysReleasedPrev;
   static int keysReleased;
   static int pressFrames;
   static int[] comboHistory;
   static final int[][] comboPatterns = new int[][]{{'\u0002', 1, 1, 64}, {128, 16, 1, 512}, {64, 128, 8, 2048}};
   static int[][] widgetX = new int[3][25];
   static int[][] widgetY = new int[3][25];
   static byte[][] widgetData = new byte[3][125];
   private static int scrollOffset;

   public static final void clearScript(int scriptIndex) {
      if(gameOver) {
         busy = true;
         fadeLevel = 35;
         clearInput();
         firstEntity.velocityX = 0;
         firstEntity.accelX = 0;
         firstEntity.velocityY = 0;
         firstEntity.accelY = 0;
         companion.velocityX = 0;
         companion.accelX = 0;
         companion.velocityY = 0;
         companion.accelY = 0;
      }

      scriptState[scriptIndex] = 0;
      if(currentScript >= 0 && scriptIndex != currentScript) {
         currentScript = -2;
      }

      GameObject.actionCounter = 0;
   }

   public static final void finishScript(int scriptIndex) {
      boolean allFinished = true;
      scriptState[scriptIndex] = -2;

      for(int i = 0; i < scriptState.length; ++i) {
         if(scriptState[i] >= 0) {
            allFinished = false;
         }
      }

      if(allFinished) {
         busy = false;
         fadeLevel = 0;
      }

      clearKeys();
      if(pendingKey == 308) {
         pendingKey = -1;
         changeState(15);
      }

   }

   public static final int findScriptIndex(int scriptId) {
      for(int i = 0; i < scriptIds.length; ++i) {
         if(scriptIds[i] == scriptId) {
            return i;
         }
      }

      return -1;
   }

   public static final boolean hasRunningScripts() {
      if(noScripts) {
         gameOver = false;
         return false;
      } else {
         if(scriptState != null) {
            for(int i = 0; i < scriptState.length; ++i) {
               if(scriptState[i] >= 0) {
                  return true;
               }
            }
         }

         gameOver = false;
         return false;
      }
   }

   // Advances every running script by one tick; each block drives the camera or one object.
   public static final void runScripts() {
      if(!noScripts) {
         cameraVelX = 0;
         cameraVelY = 0;
         GameObject pendingObj = null;
         if(wasKeyPressed(131072)) {
            pendingReset = true;
         }

         for(int idx = 0; idx < scriptIds.length; ++idx) {
            if(scriptState[idx] >= 0) {
               int allDone = 1;
               byte[][] scriptBlocks = scriptData[idx];
               short tick = scriptState[idx]++;

               for(int blockIdx = 0; blockIdx < scriptBlocks.length; ++blockIdx) {
                  GameObject target = null;
                  int blockBase = 0;
                  byte[] block = scriptBlocks[blockIdx];
                  if(scriptOffsets[idx][blockIdx] < block.length - 2) {
                     byte op = block[0];
                     int blockId = 0;
                     switch(op) {
                     case 2:
                        blockId = (block[2] & 255) + ((block[3] & 255) << 8);
                        target = findObjectById(blockId);
                        break;
                     case 3:
                        blockId = (short)((block[2] & 255) + ((block[3] & 255) << 8));
                        int entId = (blockId << 16) + (idx << 8) + blockIdx;
                        target = findEntityById(entId);
                        if(target == null) {
                           firstEntity.spawn(0, blockId, 0, 200);
                           target = GameObject.lastSpawned;
                           GameObject.lastSpawned = null;
                           target.spawnKey = entId;
                           target.enabled = false;
                           queueEntity(target);
                        }
                        break;
                     default:
                        break;
                     }

                     if(target != null) {
                        target.scripted = true;
                     }

                     int pos = scriptOffsets[idx][blockIdx];
                     int targetX = 0;
                     int targetY = 0;
                     short targetU = 0;
                     short endTick = -1;
                     short endTickU = -1;
                     short startTick = (short)((block[pos] & 255) + ((block[pos + 1] & 255) << 8));
                     pos += 2;
                     byte count = block[pos++];

                     for(int i = 0; i < count; ++i) {
                        byte cmd;
                        if((cmd = block[pos++]) >= 100) {
                           pos += executeOpcode(cmd, block, pos, tick, startTick);
                        } else {
                           switch(cmd) {
                           case 11:
                           case 12:
                           case 21:
                           case 31:
                           case 41:
                              short arg1 = (short)((block[pos] & 255) + ((block[pos + 1] & 255) << 8));
                              pos += 2;
                              short arg2 = (short)((block[pos] & 255) + ((block[pos + 1] & 255) << 8));
                              pos += 2;
                              if(tick <= startTick) {
                                 targetX = arg1;
                                 targetY = arg2;
                                 if(cmd == 21) {
                                    if(arg1 < 0) {
                                       targetX = target.posX;
                                    }

                                    if(arg2 < 0) {
                                       targetY = target.posY;
                                    }
                                 }

                                 if(cmd == 12) {
                                    targetX -= 120;
                                    targetY -= 160;
                                 }

                                 if(cmd == 11 || cmd == 12) {
                                    if(targetX < 0) {
                                       targetX = 0;
                                    } else if(targetX > levelWidth - 240) {
                                       targetX = levelWidth - 240;
                                    }

                                    if(targetY < 0) {
                                       targetY = 0;
                                    } else if(targetY > levelHeight - 320) {
                                       targetY = levelHeight - 320;
                                    }
                                 }

                                 endTick = startTick;
                              }

                              if(op == 3 && tick == 0 && startTick == 0) {
                                 target.posX = arg1;
                                 target.posY = arg2;
                              }
                              break;
                           case 22:
                           case 32:
                           case 42:
                              if(startTick <= tick) {
                                 int value = block[pos];
                                 if(cmd == 22) {
                                    value = (short)((block[pos] & 255) + ((block[pos + 1] & 255) << 8));
                                 }

                                 if(value < 0) {
                                    value += 256;
                                 }

                                 target.setAnimation(value);
                              }

                              if(cmd == 22) {
                                 pos += 2;
                              } else {
                                 ++pos;
                              }
                              break;
                           case 23:
                           case 43:
                              if(startTick <= tick) {
                                 int setBits = (block[pos] & 255) + ((block[pos + 1] & 255) << 8) + ((block[pos + 2] & 255) << 16) + ((block[pos + 3] & 255) << 24);
                                 target.flags |= setBits >> 16;
                                 target.enabled = (target.flags & 1) != 0;
                              }

                              pos += 4;
                              break;
                           case 24:
                           case 44:
                              if(startTick <= tick) {
                                 int clearBits = (block[pos] & 255) + ((block[pos + 1] & 255) << 8) + ((block[pos + 2] & 255) << 16) + ((block[pos + 3] & 255) << 24);
                                 target.flags &= ~(clearBits >> 16);
                                 target.enabled = (target.flags & 1) != 0;
                              }

                              pos += 4;
                              break;
                           case 25:
                              short newScale = (short)((block[pos] & 255) + ((block[pos + 1] & 255) << 8));
                              pos += 2;
                              if(tick <= startTick) {
                                 targetU = newScale;
                                 endTickU = startTick;
                              }
                              break;
                           case 34:
                           case 35:
                           case 36:
                              int objectId = (block[pos] & 255) + ((block[pos + 1] & 255) << 8);
                              pos += 2;
                              pendingObj = findObjectById(objectId);
                           case 37:
                           case 38:
                           case 39:
                              // Opcodes 34..39 carry one to three further 16-bit arguments
                              int argCount = (cmd - 34) % 3 + 1;
                              int opArg3 = -1;
                              int opArg2 = -1;
                              int opArg1 = -1;
                              if(argCount >= 1) {
                                 opArg1 = (block[pos] & 255) + ((block[pos + 1] & 255) << 8);
                                 pos += 2;
                              }

                              if(argCount >= 2) {
                                 opArg2 = (block[pos] & 255) + ((block[pos + 1] & 255) << 8);
                                 pos += 2;
                              }

                              if(argCount >= 3) {
                                 opArg3 = (block[pos] & 255) + ((block[pos + 1] & 255) << 8);
                                 pos += 2;
                              }

                              if(pendingObj != null) {
                                 pendingObj = null;
                              } else if(startTick == tick) {
                                 handleSpecialOp(opArg1, opArg2, opArg3, argCount);
                              }
                              break;
                           default:
                              break;
                           }
                        }
                     }

                     if(startTick == tick) {
                        scriptOffsets[idx][blockIdx] = pos;
                     } else if(startTick < tick) {
                        scriptOffsets[idx][blockIdx] = pos;
                     }

                     if(scriptOffsets[idx][blockIdx] < block.length - 2) {
                        allDone = 0;
                     } else if(op == 3) {
                        removeObject(target);
                     }

                     if(endTick >= 0) {
                        if(op == 1) {
                           cameraVelX = (targetX - cameraX2) / (endTick - tick + 1);
                           cameraX2 += cameraVelX;
                           cameraVelY = (targetY - cameraY2) / (endTick - tick + 1);
                           cameraY2 += cameraVelY;
                        } else if(target != null) {
                           target.posX += (targetX - target.posX) / (endTick - tick + 1);
                           target.posY += (targetY - target.posY) / (endTick - tick + 1);
                           target.updatePosition();
                        }
                     }

                     if(endTickU >= 0 && target != null) {
                        target.scale += (targetU - target.scale) / (endTickU - tick + 1);
                        SpriteSheet sprite = target.sprite;
                        SpriteSheet spriteRef = target.sprite;
                        int scaleValue = target.scale;
                        target.scaleX = scaleValue;
                        spriteRef.scaleY = scaleValue;
                        sprite.scaleX = scaleValue;
                        target.scaleY = scaleValue;
                        target.updatePosition();
                     }
                  }
               }

               if(allDone != 0) {
                  finishScript(idx);
                  if(currentScript >= 0 && !pendingReset) {
                     clearScript(currentScript);
                     byte[][] restoreBlocks = scriptData[currentScript];

                     // The last two bytes of a block hold its restart offset
                     for(int blockIdx = 0; blockIdx < restoreBlocks.length; ++blockIdx) {
                        byte[] restoreBlock = restoreBlocks[blockIdx];
                        scriptOffsets[currentScript][blockIdx] = (restoreBlock[restoreBlock.length - 2] & 255) + ((restoreBlock[restoreBlock.length - 1] & 255) << 8);
                     }
                  }
               }
            }
         }

      }
   }

   static final void handleSpecialOp(int action, int param1, int param2, int argCount) {
      if(argCount != 1) {
         if(argCount == 2) {
            switch(action) {
            case 0:
               fadeLevel = 160;
               break;
            case 1:
               fadeLevel = 35;
               break;
            case 2:
               fadeLevel = 0;
               break;
            case 3:
               changeState(15);
            }

         }
      }
   }

   static final int opcodeSize(int opcode) {
      return opcodeSizes[opcode - 100];
   }

   // Runs an extended opcode (100 and up) when its tick is reached; returns the size of its arguments.
   static final int executeOpcode(int opcode, byte[] data, int pos, int tick, int startTick) {
      int size = opcodeSize(opcode);
      if(tick == startTick) {
         switch(opcode) {
         case 100:
            short objectId = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
            pos += 2;
            short newX = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
            pos += 2;
            short newY = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
            GameObject obj;
            (obj = findObjectById(objectId)).setPosition(newX, newY);
            break;
         case 101:
            short scriptId = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
            if(currentScript != -2) {
               currentScript = findScriptIndex(scriptId);
            } else {
               currentScript = -1;
            }
            break;
         case 102:
            short screen;
            if((screen = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8))) < 0) {
               clearScreenState();
            } else if(screen < 18) {
               openScreen(screen);
            } else {
               playSfx(screen);
            }
            break;
         case 103:
            clearScreenState();
            break;
         case 104:
            short shake;
            setShake(shake = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8)), true);
            break;
         case 105:
            short dialogType = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
            pos += 2;
            short dialogArg1 = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
            pos += 2;
            short dialogArg2 = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
            if(dialogType == 1) {
               if(setDialog(8, 3, dialogArg1, dialogArg2)) {
                  pendingReset = false;
                  changeState(21);
               }
            } else if(setDialog(2, 4 + currentLevel, dialogArg1, dialogArg2)) {
               pendingReset = false;
               changeState(21);
            }
         }
      }

      return size;
   }

   public static final void resetSaveData() {
      byte first = readByte(saveData, 0);
      byte second = readByte(saveData, 1);
      saveData = new byte[512];
      writeByte(saveData, 0, first);
      writeByte(saveData, 1, second);
      persistSave(true);
      soundOn = true;
   }

   public static final void persistSave(boolean write) {
      try {
         RecordStore store;
         if((store = RecordStore.openRecordStore("/pop.sav", true)).getNumRecords() <= 0) {
            if(!write) {
               store.closeRecordStore();
               return;
            }
            store.addRecord(saveData, 0, 512);
         } else if(write) {
            store.setRecord(1, saveData, 0, 512);
         } else {
            store.getRecord(1, saveData, 0);
         }

         store.closeRecordStore();
      } catch (Exception ignored) {
         ;
      }
   }

   public static final boolean isSlotEmpty(int slot) {
      return readByte(saveData, slot) == 0;
   }

   public static final void markSlotSaved(int slot) {
      writeByte(saveData, slot, 1);
      persistSave(true);
   }

   // Maps a key code to its input bit.
   private static int keyToBit(int keyCode) {
      switch(keyCode) {
      case -7:
         return 131072;
      case -6:
         return 262144;
      case -5:
         return 65536;
      case -4:
         return 8192;
      case -3:
         return 4096;
      case -2:
         return 32768;
      case -1:
         return 16384;
      case 35:
         return 1024;
      case 42:
         return 2048;
      case 48:
         return 1;
      case 49:
         return 2;
      case 50:
         return 4;
      case 51:
         return 8;
      case 52:
         return 16;
      case 53:
         return 32;
      case 54:
         return 64;
      case 55:
         return 128;
      case 56:
         return 256;
      case 57:
         return 512;
      default:
         return 0;
      }
   }

   // Returns the index of the key sequence just completed, or -1.
   private static int detectCombo() {
      if(comboHistory == null) {
         comboHistory = new int[comboPatterns[0].length];
      }

      if(anyKeyPressed()) {
         for(int i = 0; i < comboHistory.length - 1; ++i) {
            comboHistory[i] = comboHistory[i + 1];
         }

         comboHistory[comboHistory.length - 1] = prevKeys;

         for(int pattern = 0; pattern < comboPatterns.length; ++pattern) {
            boolean matches = true;

            for(int i = 0; i < comboPatterns[pattern].length; ++i) {
               if(comboHistory[i] != comboPatterns[pattern][i]) {
                  matches = false;
                  break;
               }
            }

            if(matches) {
               comboHistory = null;
               return pattern;
            }
         }
      }

      return -1;
   }

   public static final void updateInput() {
      if(prevKeys != 0) {
         pressFrames = 0;
      }

      ++pressFrames;
      if(keysSeen != keysHeld) {
         holdCount = -1;
      }

      if(keysSeen != 0) {
         ++holdCount;
      }

      keysSeen = keysHeld;
      prevKeys = keysDown;
      keysReleasedPrev = keysReleased;
      keysDown = 0;
      keysReleased = 0;
   }

   protected final void keyPressed(int keyCode) {
      keysDown |= keyToBit(keyCode);
      if((screenId != 8 || firstEntity == null || firstEntity.stateId != 177) && (screenId != 8 || activeCount2 < 1)) {
         keysSeen |= keysDown;
         keysHeld |= keysDown;
      } else {
         clearKeys(-131073);
      }

   }

   protected final void keyReleased(int keyCode) {
      keysReleased |= keyToBit(keyCode);
      keysHeld &= ~keysReleased;
   }

   public static final boolean isKeyHeld(int mask) {
      return (keysSeen & mask) != 0;
   }

   public static final boolean wasKeyPressed(int mask) {
      boolean pressed;
      if((pressed = (prevKeys & mask) != 0) && (mask & 262144) != 0) {
         lastPaintFrame = frameCounter2;
      }

      return pressed;
   }

   public static final boolean wasKeyReleased(int mask) {
      return (keysReleasedPrev & mask) != 0;
   }

   public static final boolean anyKeyPressed() {
      return prevKeys != 0;
   }

   public static final void clearInput() {
      keysHeld = 0;
      keysSeen = 0;
      prevKeys = 0;
      keysReleasedPrev = 0;
      keysDown = 0;
      keysReleased = 0;
      keysStale = 0;
      GameObject.resetInput();
   }

   public static final void clearKeys(int mask) {
      keysHeld &= ~mask;
      keysSeen &= ~mask;
      prevKeys &= ~mask;
      keysReleasedPrev &= ~mask;
      keysDown &= ~mask;
      keysReleased &= ~mask;
      keysStale &= ~mask;
   }

   private static void initWidgetGrid(SpriteSheet sheet) {
      int sheetIndex = 0;
      if(sheet == overlaySprite) {
         sheetIndex = 1;
      } else if(sheet == altSheet) {
         sheetIndex = 2;
      }

      int rows = sheet == overlaySprite?3:5;
      int cols = sheet == overlaySprite?4:5;

      for(int row = 0; row < rows; ++row) {
         for(int col = 0; col < cols; ++col) {
            widgetX[sheetIndex][row * cols + col] = row * 240 / rows + randomRange(0, 240 / rows);
            widgetY[sheetIndex][row * cols + col] = col * 320 / cols + randomRange(0, 320 / cols);
            widgetData[sheetIndex][row * cols + col] = (byte)randomRange(0, 7);
            widgetData[sheetIndex][row * cols + col + rows * cols] = 0;
            widgetData[sheetIndex][row * cols + col + rows * cols * 2] = (byte)sheet.getFrameCount(widgetData[sheetIndex][row * cols + col]);
            widgetData[sheetIndex][row * cols + col + rows * cols * 3] = 0;
            widgetData[sheetIndex][row * cols + col + rows * cols * 4] = (byte)sheet.getFrameDuration(widgetData[sheetIndex][row * cols + col], widgetData[sheetIndex][row * cols + col + rows * cols]);
         }
      }

   }

   private static void updateWidgetGrid(SpriteSheet sheet) {
      int sheetIndex = 0;
      if(sheet == overlaySprite) {
         sheetIndex = 1;
      } else if(sheet == altSheet) {
         sheetIndex = 2;
      }

      int rows = sheet == overlaySprite?3:5;
      int cols = sheet == overlaySprite?4:5;

      for(int row = 0; row < rows; ++row) {
         for(int col = 0; col < cols; ++col) {
            widgetX[sheetIndex][row * cols + col] -= cameraVelX * 7 / 10;
            widgetY[sheetIndex][row * cols + col] -= cameraVelY * 7 / 10;
            --widgetY[sheetIndex][row * cols + col];
            widgetX[sheetIndex][row * cols + col] %= 240;
            widgetY[sheetIndex][row * cols + col] %= 320;
            ++widgetData[sheetIndex][row * cols + col + rows * cols * 3];
            if(widgetData[sheetIndex][row * cols + col + rows * cols * 3] >= widgetData[sheetIndex][row * cols + col + rows * cols * 4]) {
               widgetData[sheetIndex][row * cols + col + rows * cols * 3] = 0;
               ++widgetData[sheetIndex][row * cols + col + rows * cols];
            }

            if(widgetData[sheetIndex][row * cols + col + rows * cols] >= widgetData[sheetIndex][row * cols + col + rows * cols * 2]) {
               widgetData[sheetIndex][row * cols + col + rows * cols] = 0;
            }
         }
      }

      drawWidgets(sheet);
   }

   private static void drawWidgets(SpriteSheet sheet) {
      graphics.setClip(0, 0, 240, 320);
      int sheetIndex = 0;
      if(sheet == overlaySprite) {
         sheetIndex = 1;
      } else if(sheet == altSheet) {
         sheetIndex = 2;
      }

      int rows = sheet == overlaySprite?3:5;
      int cols = sheet == overlaySprite?4:5;

      for(int ox = 0; ox < 2; ++ox) {
         for(int oy = 0; oy < 2; ++oy) {
            for(int k = 0; k < rows * cols; ++k) {
               sheet.drawFrame(graphics, widgetData[sheetIndex][k], widgetData[sheetIndex][k + rows * cols], widgetX[sheetIndex][k] + ox * 240, widgetY[sheetIndex][k] + oy * 320, 0, 0, 0);
            }
         }
      }

   }

   private static void drawScreen() {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      if(screenId == 6 && backgroundImage != null) {
         graphics.drawImage(backgroundImage, 0, 0, 0);
         fillBackground(graphics, 0, 0, 240, 320, -1342177280);
      }

      graphics.setClip(0, 0, 240, 280);
      String text = "222";
      if(screenId == 6) {
         text = getString(1, 0);
      }

      if(screenId == 24) {
         bodyFont.drawString(graphics, text, 120, 160, 3);
      } else {
         bodyFont.drawString(graphics, text, 120, scrollOffset, 17);
         scrollOffset -= 3;
         if(bodyFont.getTextHeight(text, 240) + scrollOffset < -6) {
            scrollOffset = 280;
         }
      }

      graphics.setClip(0, 0, 240, 320);
      showMessage(screenId == 24?"":getString(0, 18), screenId == 6?"":getString(0, 17));
      if(wasKeyPressed(262144) && screenId == 20) {
         changeState(9);
      } else if(wasKeyPressed(327712) && screenId == 24) {
         changeState(27);
      } else if(isKeyHeld(65568)) {
         ;
      } else if(isKeyHeld(16388)) {
         ;
      } else if(isKeyHeld(33024)) {
         scrollOffset -= 5;
      } else {
         if(wasKeyPressed(131072) && screenId != 24) {
            restoreState();
         }

      }
   }
}
