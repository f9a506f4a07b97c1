package net.calrelor.wifiangels.landscape;

import net.calrelor.wifiangels.analysis.Settings;

/**
 * A region of the networks and intensity variation plane with its FMOD event. The type is one of
 * the kLandscape ids.
 */
public class Landscape 
{  
  private int		_type;
  private Range		_numberOfNetworks;
  private Range 	_intensityVariation;
  private String	_identifier;
  
  private String	_fmodEvent; 
  
  public Landscape(int type, Range	numberOfNetworks, Range intensityVariation, String identifier, String fmodEvent)
  {
    _type = type;
    _numberOfNetworks = numberOfNetworks;
    _intensityVariation = intensityVariation;
    _identifier = identifier;
    
    _fmodEvent = fmodEvent;
  }
  
  /**
   * Both ranges stay null until setNonRange and setIvRange are called. determineLandscape and
   * getRelative* dereference them, so set them first.
   */
  public Landscape(int type, String identifier, String fmodEvent)
  {
    _type = type;
    _numberOfNetworks = null;
    _intensityVariation = null;
    _identifier = identifier;
    
    _fmodEvent = fmodEvent;
  }
  
  public void setNonRange(Range range)
  {
    _numberOfNetworks = range;
  }
  
  public void setIvRange(Range range)
  {
    _intensityVariation = range;
  }
  
  public Range getNonRange() 
  {
    return _numberOfNetworks;
  }
  
  public Range getIvRange()
  {
    return _intensityVariation;
  }
  
  public String getIdentifier()
  {
    return _identifier;
  }
  
  public String getFmodEvent()
  {
    return _fmodEvent;
  }
  
  public int getType()
  {
    return _type;
  }

  // everything below the min value is 0.0
  // everything above the max value is 1.0
  // everything between min and max is in range 0..1
  public float getRelativeNon(int abs)
  {
    // Max is capped at the 30-network scale. Range 10..40 with abs 20 gives (20-10)/(30-10) = 0.5.
    float max = Math.min(Settings.MAX_NUMBER_OF_NETWORKS, _numberOfNetworks.max);
    float min = _numberOfNetworks.min;
    
    float val = (abs - min) / (max - min);
    val = Math.min( 1.0f, Math.max( 0.0f, val));
    
    return val;
  }
  
  // everything below the min value is 0.0
  // everything above the max value is 1.0
  // everything between min and max is in range 0..1
  public float getRelativeIv(int abs)
  {
    // Max is capped at 210. Range 0..420 with abs 105 gives 105/210 = 0.5.
    float max = Math.min(Settings.MAX_INTENSITY_VARIATION, _intensityVariation.max);
    float min = _intensityVariation.min;
    
    float val = (abs - min) / (max - min);
    val = Math.min( 1.0f, Math.max( 0.0f, val));
    
    return val;
  }
}
