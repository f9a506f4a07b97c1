/*
 * Runs tick() on its own thread about 60 times a second until stop() clears the volatile running
 * flag. Subclasses override tick(), which receives elapsed time in 60 Hz frames, so 1.0 means one
 * 16.67 ms frame.
 */
package net.calrelor.wifiangels.base;

public class Updatable implements Runnable {
   private Thread t;
   private volatile boolean _running = false;
   private String threadName;
   
   private long		_lastFpsTime = 0;
   private int		_fps = 0;
   
   public Updatable(String name) {
      threadName = name;
      System.out.println("Creating " +  threadName );
   }
   
   public void start () {
      System.out.println("Starting " +  threadName );
      
      if (t == null) {
         // Set before the thread starts, so a stop() that comes before run() is kept.
         _running = true;
         t = new Thread (this, threadName);
         t.start ();
      }
   }
   
   // target FPS 60
   public void run() 
   {
      long lastLoopTime = System.nanoTime();
      System.out.println("Running " +  threadName );
      
      while( _running) {
        long now = System.nanoTime();
        long updateLength = now - lastLoopTime;
        lastLoopTime = now;
        // For example, a 33.3 ms loop gives delta 2.0.
        double delta = updateLength / 1.6666666E07;
        
        _lastFpsTime += updateLength;
        _fps++;
        
        if( _lastFpsTime >= 1000000000) {
          _lastFpsTime = 0;
          _fps = 0;
        }
        
        tick(delta);
        
        try {
          // Sleeps for the rest of the 16.67 ms frame; after a long tick the value can be
          // negative, Thread.sleep then throws IllegalArgumentException, the empty catch absorbs
          // it and the loop continues at once.
          Thread.sleep( (lastLoopTime-System.nanoTime() + 16666666L)/1000000 );
        } catch (Exception e) {}
      }
      
      _running = false;
      
      System.out.println("Thread " +  threadName + " exiting.");
   }
   
   public void tick(double dt) 
   {
   }

   
   public synchronized boolean isRunning()
   {
     return _running;
   }
   
   public synchronized void stop()
   { 
     _running = false;
   }
}
