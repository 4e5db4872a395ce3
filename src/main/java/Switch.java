class Switch extends Sprite {

   boolean pressed;
   Rail link;

   Switch(boolean loadStatic) {

      // load sprite data
      if (loadStatic) {
         loadAnimations();
      } else {
         copyFrom(Game.sprites);
      }

      // assign properties
      pressed = false;
      collides = false;
      falling = false;
   }

   void update() {

      // compare foot of player to switch
      Player player = Game.player;
      int x = player.posX;
      int y = player.posY;

      // only while the player is active
      if (player.active) {
         // The foot must be within 5 pixels above the switch, horizontally between -13 and +9 of
         // its position.
         if (y < posY && y > posY - 6 && x > posX - 14 && x < posX + 10) {
            // The rail fires once per press. Leaving the zone re-arms it, but only while the
            // player is active.
            if (!pressed) {
               pressed = true;

               // activate rail
               Game.playSound(5);
               link.startAttack();
            }
         } else if (pressed) {
            pressed = false;
         }
      }
   }

   void draw(int depth, int mode) {
      // A pressed switch is not drawn.
      if (!pressed) {
         super.draw(depth, mode);
      }
   }

   void reset() {
      pressed = false;
   }
}
