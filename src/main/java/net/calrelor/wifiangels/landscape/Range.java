/*
 * Public min and max pair read by Landscape; the no-argument form sets all three fields to -1.
 */
package net.calrelor.wifiangels.landscape;

public class Range 
{
  public int min;
  public int max;
  public int threshold;
  
  public Range()
  { 
    min = -1;
    max = -1;
    threshold = -1;
  }
  
  public Range(int _min, int _max)
  {
    min = _min;
    max = _max;
  }
}
