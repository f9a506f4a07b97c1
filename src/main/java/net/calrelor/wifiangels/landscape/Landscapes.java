/*
 * Holds the shared list of landscapes and picks the one whose network-count and
 * intensity-variation ranges contain a point. Also gives static conversions between absolute
 * counts and 0..1 values capped at the Settings maxima. setLandscapes must run before
 * determineLandscape, which needs the list.
 */
package net.calrelor.wifiangels.landscape;

import java.util.List;

import net.calrelor.wifiangels.analysis.Settings;

public class Landscapes 
{
  private static Landscapes instance = null;
  
  private List<Landscape>   _landscapes = null;
  /**
   * -1 means no list has been set; setLandscapes resets it to 0, so the first landscape is
   * returned until some landscape matches.
   */
  private int               _iCurLandscape = -1;
  
  private Landscapes()
  {
    
  }
  
  public static Landscapes getInstance()
  {
    if( instance == null) {
      instance = new Landscapes();
      instance.init();
    }
    
    return instance;
  }
  
  private boolean init()
  {
    return true;
  }
  
  public void setLandscapes(List<Landscape> landscapes)
  {
    _iCurLandscape = 0;
    _landscapes = landscapes;
  }
  
  // returns the first landscape whose ranges contain the values,
  // otherwise the previously found one
  public Landscape determineLandscape(int non, int iv)
  {
    for(int i=0; i<_landscapes.size(); i++) {
      Landscape landscape = _landscapes.get(i);
  
      // Both ranges are inclusive, and on overlap the earlier entry wins; with network ranges 0..5
      // and 5..10, a count of 5 matches the first.
      if( landscape.getNonRange().min <= non &&
          landscape.getNonRange().max >= non &&
          landscape.getIvRange().min <= iv &&
          landscape.getIvRange().max >= iv) {

        // check if landscape was changed.
        if( _iCurLandscape != i ) {
          _iCurLandscape = i;
        }
        
        break;
      }
    }
    
    // With no match the index from the last match, or 0, stays, so the result changes only when a
    // new landscape matches.
    return _iCurLandscape == -1 ? null : _landscapes.get(_iCurLandscape);
  }
  
  public static float absToRelNon(int non)
  {
    return (float)Math.min(Settings.MAX_NUMBER_OF_NETWORKS, non) / Settings.MAX_NUMBER_OF_NETWORKS;
  }
  
  public static float absToRelIv(int iv)
  {
    return (float)Math.min(Settings.MAX_INTENSITY_VARIATION, iv) / Settings.MAX_INTENSITY_VARIATION;
  }
  
  public static int relToAbsIv(float relIv)
  {
    return (int)(Settings.MAX_INTENSITY_VARIATION * relIv);
  }
  
  public static int relToAbsNon(float relNon)
  {
    return (int)(Settings.MAX_NUMBER_OF_NETWORKS * relNon);
  }
  public List<Landscape> getLandscapes()
  {
    return _landscapes;
  }
}
