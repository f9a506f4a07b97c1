/*
 * Ten distinct int landscape types, 0 to 9; none is -1, the value FmodAudioManager starts its last
 * type at.
 */
package net.calrelor.wifiangels.landscape;

public class kLandscape {
  public static final int QuietSea 		= 0;
  public static final int Tundra 		= 1;
  public static final int Savanna 		= 2;
  public static final int Vulcano 		= 3;
  public static final int Desert 		= 4;
  public static final int Highlands 	= 5;
  public static final int StoneForest 	= 6;
  public static final int PineForest 	= 7;
  public static final int Canyon 		= 8;
  public static final int Himalaya 		= 9;
}
