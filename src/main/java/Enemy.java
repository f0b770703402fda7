import javax.microedition.lcdui.Graphics;

/**
 * Behaves as a pickup: frame holds the type and damage the amount it grants. Positions are in
 * hundredths of a pixel, so draw divides by 100.
 */
public final class Enemy extends Sprite {

   int exitEdges, damage;
   byte hits = 0;
   
   public Enemy( int centerX, int centerY, int type, int power ){
      x = centerX;
      y = centerY;
      exitEdges = 15;
      state = 1;
      // 8800 is half of the 17600 screen width used in update, so the item starts moving toward
      // the middle.
      velX = (short)(x > 8800 ? -300 : 300);
      velY = (short)(GameCanvas.nextRandom() %2 == 0 ? -300 : 300);
      hits = 6;
      damage = power;
      
      frame = (byte)type;
      
      // Types 3 to 5 drift left without bouncing, since hits is 0. The other types may bounce off
      // edges up to six times.
      switch ( type ){
         case 3:
         case 4:
         case 5:
            halfWidth = 400;
            halfHeight = 800;
            velX = -200;
            velY = 0;
            hits = 0;
            exitEdges = 1;
            break;
         case 0:
            halfWidth = 700;
            halfHeight = 900;
            break;
         case 1:
            halfWidth = 600;
            halfHeight = 800;
            break;
         case 2:
            halfWidth = 800;
            halfHeight = 800;
            break;
      }
   }//end public Enemy( ... )
   
   public final void draw( Graphics g, AnimatedImage reward ){
      // state 2: the collected value is shown as blinking text
      if ( state == 2 ){
         // The clip is a 32x16 box at the top of the item, so only the value text shows.
         g.setClip( x/100, (y-halfHeight)/100 +2, 32, 16 );
         g.setColor( GameCanvas.frameCount %2 == 0 ? 0xff0000 : 0xffff00 );
         g.drawString( damage + "", x/100, (y-halfHeight)/100, Graphics.TOP|Graphics.LEFT );
      } else {
         reward.drawAt( g, x/100, y/100 );
      }
   }//end public final void draw( ... )

   private boolean collidePlayer(){
      if( GameCanvas.player.state == 0 || GameCanvas.player.state == 6 )
         return false;
      // collision between Bonus and player
      if( super.overlaps(GameCanvas.player) ){
         switch ( frame ){
            case 1 :
               // The cap is checked before adding, so bombCount can end above 100. For example, 99
               // plus 5 gives 104.
               if ( GameCanvas.bombCount < 100 )
                  GameCanvas.bombCount +=damage;
               break;
            case 0 :
               GameCanvas.player.pointCount +=damage;
               if( GameCanvas.player.pointCount > 20 )
                  GameCanvas.player.pointCount = 20;
               // hpBarWidth follows pointCount only after pointCount is clamped to 20.
               GameCanvas.hpBarWidth = (byte) GameCanvas.player.pointCount;
               break;
            case 3 :
            case 4 :
            case 5 :
               GameCanvas.score += damage;
               break;
            case 2 :
               GameCanvas.player.raiseShotLevel();
               break;
         }
         return true;
      }
      return false;
   }//end private boolean collidePlayer()

   public final void update()
   {
      if( state == 2 ){
         // After a pickup, hits counts down display frames instead of bounces. Starting from 10
         // gives ten updates of blinking text.
         if ( -- hits == 0 )
            state = 0; 
         return;
      }
      
      x += velX;
      y += velY;

      // bounce off the screen edges while bounces remain
      if ( hits > 0 ){
         // Each edge touched costs one bounce, so a corner costs two. hits can then fall below
         // zero, which also ends bouncing.
         if (x - halfWidth <= 0 ) {
           velX = (short)Math.abs(velX);
           hits --;
         }
         if (x + halfWidth >= 176 * 100) {
           velX = (short)-Math.abs(velX);
           hits --;
         }
         if (y - 20 *100 <= 0 ) {
           velY = (short)Math.abs(velY);
           hits --;
         }
         // The bottom limit uses a fixed 1000 (10 pixels) rather than halfHeight.
         if (y + 1000 >= 208 * 100) {
           velY = (short)-Math.abs(velY);
           hits --;
         }
      }
      
      if ( collidePlayer() ){
         // Types 3 and above stay on screen in state 2 to show their value. The other types
         // disappear at once.
         if ( frame >= 3 ){
            state = 2;
            hits = 10;
         } else 
            state = 0;
      }
      
      if (isOutsideEdges(exitEdges))
         state = 0;
   }//end public final void update()
}//end public final class Enemy extends Sprite
