/*
 * Holds static game data and helpers: a quarter-wave sine table behind integer-degree sin and cos
 * scaled by 10000, menu text lookup, per-level map arrays, and a persistence helper over
 * RecordStore. All members are static, so no instance is needed. Level maps are built as new
 * arrays on each call. The record helper keeps its data in record id 1 of a store named by the
 * caller.
 */
import javax.microedition.rms.RecordStore;

public final class GameData {
   /* level informattion */
   public static byte     levelCount = 3;
   /**
    * Starts at 1, matching the ids 1 to 3 that getLevelMap accepts.
    */
   public static byte     currentLevel = 1;
   /**
    * Entry i is sin(i degrees) times 10000 for i from 0 to 90, so index 30 holds 5000 and index 90
    * holds 10000.
    */
   final private static short[] sinTable = {
      0,  175,  349,  524,  698,  872, 1045, 1219, 1392, 1564, 1736, 1908,
      2079, 2249, 2419, 2588, 2756, 2924, 3090, 3255, 3420, 3584, 3746,
      3907, 4067, 4226, 4384, 4540, 4695, 4848, 5000, 5150, 5299, 5446,
      5592, 5736, 5878, 6018, 6156, 6293, 6428, 6561, 6691, 6820, 6947,
      7071, 7193, 7314, 7431, 7547, 7660, 7771, 7880, 7986, 8090, 8192,
      8290, 8387, 8480, 8572, 8660, 8746, 8829, 8910, 8988, 9063, 9135,
      9205, 9272, 9336, 9397, 9455, 9511, 9563, 9612, 9659, 9703, 9744,
      9781, 9816, 9848, 9877, 9902, 9925, 9945, 9962, 9976, 9986, 9994,
      9998, 10000
   };/* 0~90degree sin table */
   public final static byte[] menuIds = { 0,1,2,3,4 };
   /* game text resource infomation */
   private static final String[] texts = {
      "New Game",/* 0 */
      "Continue",/* 1 */
      "Rank",/* 2 */
      "Help",/* 3 */
      "Exit",/* 4 */
      "",/* 5 */
      "EgyptStorm",/* 6 */
      "Game instruction:\nIn a drowsy night, the Pharaoh Cheops is woken. But " +
      "he found himself was not in his pyramid, but in an ancient castle. So he was" +
      " angry and make a conjuration on his carpet. So the carpet carried the" +
      " angry Cheops flying out of the castle.\n\n" +
      "Rule of game:\n"+
      "The player " +
      "control the Pharaoh on the carpet flying in the sky, fight the enemy, " +
      "avoid the tight encirclement, and untie the riddles at last. The game " +
      "has 3 levels, and each of them has Boss. The difficulty increase gradually. " +
      "Pass all the levels, and you will win.\n\n" +
      "manipulation instruction:\n" +
      "Key2: up\n" +
      "Key8: down\n" +
      "Key4: left\n" +
      "Key6: right\n" +
      "key9: bomb\n\n" +
      "Pocketplay is a professional company which deals in mobile games and other " +
      "mobile products, you can find the best and cheapest games here which can " +
      "make your game experience much more wonderful, each game is selected " +
      "carefully by our professional staffs in order to make you satisfied. If you " +
      "have any questions or suggestions, please login our website " +
      "www.pocketplay.example to find the answers or email us at support@pocketplay.example, " +
      "we will be always there and waiting for you!",/* 7 */
      "",/* 8 */
      "",/* 9 */
      "",/* 10 */
      "Press any key to continue",/* 11 */
      "",/* 12 */
      "",/* 13 */
      "",/* 14 */
      "Pass Stage",/* 15 */
      "Return",/* 16 */
      "Sound",/* 17 */
      "Loading...",/* 18 */
      "OK",/* 19 */
      "Victory",/* 20 */
      "Input Name:",/* 21 */
      "",/* 22 */
      "",/* 23 */
      "",/* 24 */
      "ON",/* 25 */
      "OFF",/* 26 */
      "",/* 27 */
      ""/* 28 */
   };//end private static final String[] texts
   private static final short[][] buttonsInMenu = {
      { 1,0,1,140,2},
      { 0,0,1,14,2 },
      { 0,23,1,0,2 },
   
   };

   /**
    * Folds the angle into one quadrant and reads the sine table at the complementary index; for
    * example -30 becomes 330, takes the last branch and returns sinTable[60] = 8660.
    */
   public static final short cos( int dgree ){
      // An angle of exactly 360 is left as is and lands in the last branch, giving sinTable[90] =
      // 10000.
      if( dgree > 360 )
         dgree = dgree %360;
      // A negative angle is mirrored into 1 to 360; -450 gives 360 - 90 = 270, and -360 gives 360.
      if( dgree < 0 )
         dgree=360-( -dgree )%360;
      if( dgree<180 ){
         if( dgree<90 )
            return sinTable[90-dgree];
         else
            return (short)(-sinTable[dgree-90]);
      } else {
         // Between 180 and 269 the cosine is negative: 200 degrees returns -sinTable[70] = -9397.
         if( dgree<270 )
            return (short)(-sinTable[270-dgree]);
         else
            return sinTable[dgree-270];
      }
   }//end public final static short cos( int dgree )

   /**
    * The id indexes the array directly, so ids outside 0 to 28 throw
    * ArrayIndexOutOfBoundsException, and several ids give empty strings.
    */
   public static final String getText (int id)
   {
      return texts[id];
   }//end public static final String getText (int id)

   /**
    * Angles are normalised the same way as in cos, so every branch indexes the table within 0..90.
    */
   public final static short sin( int dgree ){
      if( dgree > 360 )
         dgree = dgree % 360;
      if ( dgree < 0 )
         dgree = 360-( -dgree )%360;
      // Angles from 90 to 179 mirror about 90, so 150 reads sinTable[30] = 5000.
      if( dgree<180 ){
         if( dgree<90 )
            return sinTable[dgree];
         else
            return sinTable[180-dgree];
      } else {
         // From 180 on the sign flips: 210 returns -sinTable[30] = -5000.
         if( dgree<270 )
            return(short)(-sinTable[dgree-180]);
         else
            return(short)(-sinTable[360-dgree]);
      }
   }//end public final static short sin( int dgree )
   
   /**
    * Returns null for any id other than 1, 2 or 3. Each row pairs a one-element array with a
    * three-element array, and the three levels differ only in the last value of their final row
    * (8, 9 and 10).
    */
   public static byte[][][] getLevelMap( int levelId ){
      byte[][][] map = null;

      switch ( levelId ){
         case 1:
         {
            map = new byte[][][]{
                                  {{20},{ -1,8,0}},
                                  {{10},{10,1,7}},
                                  {{10},{ -1,8,0}},
                                  {{10},{10,1,6}},
                                  {{10},{ -1,8,0}},
                                  {{10},{10,1,7}},
                                  {{20},{22,1,8}},
                                 };
            break;
         }
         case 2:
         {
            map = new byte[][][]{
                                   {{20},{ -1,8,0}},
                                   {{10},{10,1,7}},
                                   {{10},{ -1,8,0}},
                                   {{10},{10,1,6}},
                                   {{10},{ -1,8,0}},
                                   {{10},{10,1,7}},
                                   {{20},{22,1,9}},
                                 };
            break;
         }
         case 3:
         {   
            map = new byte[][][]{
                                    {{20},{ -1,8,0}},
                                    {{10},{10,1,7}},
                                    {{10},{ -1,8,0}},
                                    {{10},{10,1,6}},
                                    {{10},{ -1,8,0}},
                                    {{10},{10,1,7}},
                                    {{20},{22,1,10}},
                                 };
            break;
         }                                 
      }//end switch( levelId )
      return map;
   }//end public static byte[][][] getLevelMap( int levelId )

   /**
    * Reads or replaces one byte array stored under recordName. A read returns record 1, or null
    * when the store is empty or an exception occurs; a write always returns null, since _data is
    * only set on the read path.
    */
   public static final byte[] recordStore( boolean isReading, byte[] data, String recordName ){
      byte[] _data = null;

      // A write of null data returns at once, leaving any existing store untouched.
      if ( !isReading && ( data == null) )
         return null;
      if( !isReading ){
         try{
            // A write removes the whole store first so it reopens empty; a failure here, such as
            // no store existing yet, is ignored.
            RecordStore.deleteRecordStore( recordName ); 
         }catch( Exception e ){
         }
      }//end if( !isReading )
      RecordStore rs = null;
      try{         
         //open the database
         // createIfNecessary is true even when reading, so a read of a missing name creates an
         // empty store and returns null.
         rs = RecordStore.openRecordStore( recordName, true );
         // After a successful delete a write always finds zero records and adds the data as record
         // 1; the setRecord branch is reached on a write only if the delete did not remove the
         // store.
         if( rs.getNumRecords() == 0 ){
            if( !isReading ){
              rs.addRecord( data, 0, data.length );
            } else {
               _data = null;
            }
         } else {
            if( isReading ){
               _data = rs.getRecord( 1 );
            } else {
               rs.setRecord( 1, data, 0, data.length );
            }
         }//end if( rs.getNumRecords() == 0 )
         rs.closeRecordStore();
         rs = null;
      } catch ( Exception e ){
         // Closing here keeps the store from staying open after a failed read or write, and the
         // nested catch hides errors from the close itself.
         try{ if( rs != null ) rs.closeRecordStore(); }catch( Exception ce ){}
      }//end try{....}catch( Exception e )
     
        return _data;
   }//end public static final byte[] recordStore( boolean isReading, byte[] data, String recordName )
}//end public final class GameData
