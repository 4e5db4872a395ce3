class Sprite {

   Animation[] animations; // collection of animations
   Animation currentAnimation; // current displayed animation
   int frameIndex; // index of current frame in animation
   int frameTimer; // animation delay timer
   int direction; // direction of sprite
   boolean enabled = false;
   /**
    * loadAnimations sets this to true and copyFrom sets it to false. Copies share the same
    * animation arrays.
    */
   boolean loaded; // loaded from resource
   boolean dead; // not updated or drawn
   int posX; // X position (by center-foot)
   int posY; // Y position (by center-foot)
   boolean collides; // collision is checked
   boolean falling; // gravitation pulls down
   int state; // inner state machine
   int previousState; // inner state recall
   int kind;
   int reserved;
   boolean moved;
   boolean compact = false; // draw with a fixed width of 20

   // read animation collection from resource
   void loadAnimations() {
      loaded = true;

      // skipped byte
      Game.readByte();

      // draw layer
      kind = Game.readByte();

      // animation count
      byte count = Game.readByte();
      animations = new Animation[count];

      // read frames
      for (int i = 0; i < count; i++) {
         animations[i] = new Animation();

         // looping
         animations[i].looping = Game.readByte() == 1;

         // frame count
         byte frames = Game.readByte();
         animations[i].pixelOffset = new short[frames];
         animations[i].pixelCount = new int[frames];
         animations[i].width = new short[frames];
         animations[i].height = new short[frames];
         animations[i].frameDuration = new short[frames];
         animations[i].stepX = new short[frames];
         animations[i].stepY = new short[frames];
         animations[i].anchorX = new short[frames];
         for (int j = 0; j < frames; j++) {

            // size and duration per frame
            animations[i].pixelOffset[j] = Game.readShort();
            animations[i].width[j] = Game.readByte();
            animations[i].height[j] = Game.readByte();
            animations[i].frameDuration[j] = Game.readByte();
            animations[i].stepX[j] = Game.readByte();
            animations[i].stepY[j] = Game.readByte();
            animations[i].anchorX[j] = Game.readByte();

            // three pixels are packed into one value
            animations[i].pixelCount[j] = animations[i].width[j] * animations[i].height[j];
            // Frame pixels are packed three to a value, so the count is rounded up to a multiple
            // of 3. For example, 5x5 gives 25, rounded to 27, which is 9 values.
            if (animations[i].pixelCount[j] % 3 != 0) {
               animations[i].pixelCount[j] += 3 - animations[i].pixelCount[j] % 3;
            }
            animations[i].pixelCount[j] /= 3;
         }
      }
   }

   // move safely by velocity
   void move(int moveX, int moveY) {
      // flip for west direction
      if (direction != 0) {
         // moveX is given in facing space. It is flipped to world space when the sprite faces
         // west.
         moveX = -moveX;
      }
      // requested horizontal move
      int moveStartX = moveX;

      // anchor position
      int tx = posX;
      if (direction == 0) {
         tx -= currentAnimation.anchorX[frameIndex];
      } else {
         tx += currentAnimation.anchorX[frameIndex];
      }

      // do check collision
      if (collides) {
         // point ahead of moving facing
         int dx;
         // The probe is the leading edge, which is the anchor side plus the frame width when
         // moving forward.
         if (direction == 0) {
            if (moveX > 0)
               dx = tx + currentAnimation.width[frameIndex];
            else
               dx = tx;
         } else {
            if (moveX < 0)
               dx = tx - currentAnimation.width[frameIndex];
            else
               dx = tx;
         }

         // When a wall is ahead, the step shrinks one pixel at a time until the target pixel is
         // free, and can reach 0.
         if (Game.currentLevel.getCollision(dx + moveX, posY) != -1) {
            if (moveX > 0) {
               while (moveX > 0) {
                  if (Game.currentLevel.getCollision(dx + moveX, posY) == -1) {
                     break;
                  }
                  moveX--;
               }
            } else {
               while (moveX < 0) {
                  if (Game.currentLevel.getCollision(dx + moveX, posY) == -1) {
                     break;
                  }
                  moveX++;
               }
            }
         } else {
            // check rails in the way

            // all active current map rails
            Rail[] rails = Game.currentLevel.rails;

            // loop rails
            for (int i = 0; i < rails.length; i++) {
               Rail rail = rails[i];

               // on the same Y level over
               if (posY > rail.posY - 8 && posY < rail.posY + 3
                     && (rail.currentAnimation.pixelOffset[rail.frameIndex] <= 6500)) {
                  boolean hit = false;
                  int cdx = 0;
                  int range;
                  if (moveX > 0) {
                     range = 1;
                  } else {
                     range = -1;
                  }
                  // With moveX 0 the loop never runs, so no rail blocks the move.
                  for (cdx = dx; cdx != dx + moveX; cdx += range) {
                     if (cdx >= rail.posX - 4 && cdx < rail.posX + 8) {
                        hit = true;
                        break;
                     }
                  }
                  if (hit) {
                     // stop just before the first blocking rail
                     moveX = (cdx - range) - dx;
                     break;
                  }
               }
            }
         }
      }

      // apply movement
      posX += moveX;
      posY += moveY;

      // true if the movement was cut short by collision
      moved = (moveStartX != moveX);
   }

   // change to single frame
   void setFrame(int index) {
      frameIndex = index;

      // step this frame
      move(currentAnimation.stepX[frameIndex], currentAnimation.stepY[frameIndex]);
   }

   // set sprite state
   void setState(int state, int animation) {
      previousState = this.state;
      this.state = state;
      // switch animation if given
      if (animation != -1) {
         setAnimation(animation);
      }
   }

   // can move to distance without collision
   boolean canMove(int moveX, int moveY) {

      // flip move X by direction
      if (direction != 0) {
         moveX = -moveX;
      }

      // anchor position
      int tx = posX;
      if (direction == 0) {
         tx -= currentAnimation.anchorX[frameIndex];
      } else {
         tx += currentAnimation.anchorX[frameIndex];
      }

      // used control collision
      if (collides) {
         // test terrain collision in front of sprite
         int dx;
         if (direction == 0) {
            if (moveX > 0) {
               dx = tx + currentAnimation.width[frameIndex];
            } else {
               dx = tx;
            }
         } else {
            if (moveX < 0) {
               dx = tx - currentAnimation.width[frameIndex];
            } else {
               dx = tx;
            }
         }

         // wall hit
         if (Game.currentLevel.getCollision(dx + moveX, posY) != -1) {
            return false;
         }

         // all active current map rails
         Rail[] rails = Game.currentLevel.rails;

         // loop rails
         for (int i = 0; i < rails.length; i++) {
            Rail rail = Game.currentLevel.rails[i];

            // on the same Y level over
            if (posY > rail.posY - 8 && posY < rail.posY + 3
                  && (rail.currentAnimation.pixelOffset[rail.frameIndex] <= 6500)) {
               int cdx = 0;
               int range;
               if (moveX > 0) {
                  range = 1;
               } else {
                  range = -1;
               }
               for (cdx = dx; cdx != dx + moveX; cdx += range) {

                  // rail hit
                  if (cdx >= rail.posX - 3 && cdx < rail.posX + 7) {
                     return false;
                  }
               }
            }
         }
      }

      return true;
   }

   // check offscreen
   boolean isOffScreen() {
      int sx = this.posX - Game.currentLevel.scrollX;
      int sy = this.posY - Game.currentLevel.scrollY;

      int left;
      if (direction == 0) {
         left = sx - currentAnimation.anchorX[frameIndex];
      } else {
         // A mirrored frame is anchored from its right edge.
         left = sx - ((currentAnimation.width[frameIndex] - 1) - currentAnimation.anchorX[frameIndex]);
      }
      int top = sy - currentAnimation.height[frameIndex];

      return (left >= 128 || top >= 128 || left + currentAnimation.width[frameIndex] < 0
            || top + currentAnimation.height[frameIndex] < 0);
   }

   // update sprite
   void update() {
      // inactive
      if (dead) {
         return;
      }

      // fall down
      if (falling && Game.currentLevel.getCollision(posX, posY + 1) == -1) {
         onFall();
      }

      // no animation
      if (currentAnimation == null) {
         return;
      }

      // static frame
      if (currentAnimation.frameDuration[frameIndex] == 0) {
         return;
      }

      // increase counter
      frameTimer++;
      if (frameTimer < currentAnimation.frameDuration[frameIndex]) {
         // still on this frame: apply its step
         move(currentAnimation.stepX[frameIndex], currentAnimation.stepY[frameIndex]);
         return;
      }

      // next frame
      if (frameIndex < currentAnimation.stepY.length - 1) {
         // next step
         frameTimer = 0;
         frameIndex++;
         setFrame(frameIndex);
      } else if (currentAnimation.looping) {
         // restart looping animation
         frameTimer = 0;
         frameIndex = 0;
         setFrame(frameIndex);
      }
   }

   // adapt from existing object
   void copyFrom(Sprite other) {
      kind = other.kind;
      animations = other.animations;

      // set to unloaded
      loaded = false;

      // with primary
      setAnimation(0);
   }

   // draw on display
   void draw(int kind, int sprite) {

      if (dead) {
         return;
      }

      if (this.kind != kind) {
         // not on this layer
         return;
      }

      // check spritesheet is in memory
      if (sprite <= 2 && Game.pixelSets[sprite] == null) {
         return;
      }

      int x = posX - Game.currentLevel.scrollX;
      int y = posY - Game.currentLevel.scrollY;

      int i = 0, _i = 0;

      if (direction == 0) {
         x -= currentAnimation.anchorX[frameIndex];
      } else {
         x -= (currentAnimation.width[frameIndex] - 1) - currentAnimation.anchorX[frameIndex];
      }

      y -= currentAnimation.height[frameIndex];

      if (x + currentAnimation.width[frameIndex] < 0 || x >= 128
            || y + currentAnimation.height[frameIndex] < 0 || y >= 128) {
         return;
      }

      if (sprite == 3) {
         // check target width
         short width = currentAnimation.width[frameIndex];
         if (compact) {
            // A compact sprite draws 20 columns but still uses the frame width as the scan length.
            width = 20;
         }
         // copy raw pixels
         System.arraycopy(Game.pixelSets[1], currentAnimation.pixelOffset[frameIndex], Game.pixelBuffer, 0,
               currentAnimation.height[frameIndex] * currentAnimation.width[frameIndex]);

         // draw frame
         Game.directGraphics.drawPixels(Game.pixelBuffer, true, 0, currentAnimation.width[frameIndex], x, y, width,
               currentAnimation.height[frameIndex], direction == 0 ? 0 : 8192, 4444);
         return;
      } else {
         // got spritesheet
         int dataIndex = currentAnimation.pixelOffset[frameIndex];

         // unpack three palette indices per value
         for (i = 0; i < currentAnimation.pixelCount[frameIndex]; i++) {
            int pos = dataIndex + i;

            // Each value holds three 5-bit palette indices, the highest first. The indices point
            // into the start of the same array.
            Game.pixelBuffer[_i++] = Game.pixelSets[sprite][(Game.pixelSets[sprite][pos] & 31744) >> 10];
            Game.pixelBuffer[_i++] = Game.pixelSets[sprite][(Game.pixelSets[sprite][pos] & 992) >> 5];
            Game.pixelBuffer[_i++] = Game.pixelSets[sprite][Game.pixelSets[sprite][pos] & 31];
         }

         // with semi-transparency
         Game.directGraphics.drawPixels(Game.pixelBuffer, true, 0, currentAnimation.width[frameIndex], x, y,
               currentAnimation.width[frameIndex], currentAnimation.height[frameIndex],
               direction == 0 ? 0 : 8192, 4444);
      }
   }

   // draw a given frame at a screen position
   void drawAt(int x, int y, int frame) {

      // copy raw pixels
      System.arraycopy(Game.pixelSets[1], currentAnimation.pixelOffset[frame], Game.pixelBuffer, 0,
            currentAnimation.height[frame] * currentAnimation.width[frame]);

      // draw frame
      Game.directGraphics.drawPixels(Game.pixelBuffer, true, 0, currentAnimation.width[frame], x, y, currentAnimation.width[frame],
            currentAnimation.height[frame], direction == 0 ? 0 : 8192, 4444);
   }

   // change to separate animation
   void setAnimation(int index) {
      // old against new
      Animation next = animations[index];
      // Setting the same animation again does not restart it.
      if (currentAnimation == next) {
         // animation state did not change
         return;
      }

      // sprite size can change per animation
      currentAnimation = next;

      // forward animation
      setFrame(0);

      // The timer is reset after setFrame, so the step from setFrame has already been applied.
      frameTimer = 0;
   }

   // check animation loop
   boolean isAnimationDone() {
      if (currentAnimation == null) {
         return false;
      }
      // delay not reached
      if (frameTimer <= currentAnimation.frameDuration[frameIndex] - 1) {
         return false;
      }
      // end not reached
      if (frameIndex < currentAnimation.frameDuration.length - 1) {
         return false;
      }
      return true;
   }

   // check spring traps collision
   boolean touchesSpring() {

      // active traps
      GuardEnemy[] hurtset = Game.currentLevel.springs;

      // loop hurt collision
      for (int i = 0; i < hurtset.length; i++) {
         // let trap check collision
         if (hurtset[i].tryStomp(this)) {
            return true;
         }
      }

      return false;
   }

   // called when there is no ground below
   void onFall() {
   }

   // hook for subclasses
   void onStep() {
   }

   void disableCollision() {
      collides = false;
   }

   void stopFalling() {
      falling = false;
   }

   void enableCollision() {
      collides = true;
   }

   void startFalling() {
      falling = true;
   }
}
