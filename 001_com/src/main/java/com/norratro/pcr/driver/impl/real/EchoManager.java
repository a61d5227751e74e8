/*
 * Tracks diagnostic echo requests sent to a Real32 instrument and matches incoming reply packets
 * to them by id. request sends the echo over the connection and registers an Echo. put releases
 * that Echo's latch when a reply with the same id arrives, recording the instrument time in
 * seconds. Callers block on waitFor until the reply comes or a timeout ends. The methods that
 * touch the id map are synchronized on the manager.
 */
package com.norratro.pcr.driver.impl.real;

import com.norratro.communications.Packet;
import com.norratro.real32driver.Real32InstrumentConnection;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.tornetro.util.Target;

public class EchoManager implements Target<Packet>
  {
    /**
     * A one-shot handle: time() returns null until a reply arrives. Only the first recorded time
     * is kept.
     */
    public static class Echo 
      {
        private final int id;
        private final AtomicReference<Double> time;
        private final CountDownLatch latch;
        
        private Echo(int id)
          {
            this.id = id;
            time = new AtomicReference<Double>(null);
            latch = new CountDownLatch(1);
          }
        
        public int id()
          {
            return id;
          }
        
        public Double time() 
          {
            return time.get();
          }
        
        private void responded(double time)
          {
            this.time.compareAndSet(null, time);
            latch.countDown();
          }
        
        public void waitFor() throws InterruptedException
          {
            latch.await();
          }
        
        /**
         * A negative timeout waits without limit and returns true. Otherwise it returns false if
         * the reply did not arrive in time.
         */
        public boolean waitFor(long millis) throws InterruptedException
          {
            if (millis < 0)
              {
                latch.await();
                return true;
              }
            else
              {
                return latch.await(millis, TimeUnit.MILLISECONDS);
              }
          }
      }

    private final Map<Integer, Echo> echosById;
    /**
     * Automatic ids start at 1 and count up, so they stay apart from the non-positive ids used by
     * requestRandom.
     */
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final Real32InstrumentConnection connection;
    private final Random random;
    
    public EchoManager(Real32InstrumentConnection connection)
      {
        echosById = new HashMap<Integer,Echo>();
        this.connection = connection;
        this.random = new Random();
      }
    
    public synchronized Echo request()
      {
        return request(nextId.getAndIncrement());
      }
    
    public synchronized Echo request(int id)
      {
        Echo echo = new Echo(id);
        // The request goes out before registration, but put needs this same monitor, so a reply
        // cannot be handled in between. Reusing an id replaces the earlier Echo in the map, and
        // put can then no longer release the earlier one.
        connection.diagnosticsEchoRequest(echo.id());
        echosById.put(echo.id(), echo);
        return echo;
      }
    
    public synchronized Echo requestRandom()
      {
        // Choose a non-positive number so it can't clash with ids from nextId
        int restricted = -Math.abs(random.nextInt());
        return request(restricted);
      }

    /**
     * Reads the id and then the raw instrument time as two ints from the buffer's current
     * position. A reply whose id has no registered Echo is ignored.
     */
    public synchronized void put(Packet target)
      {
        if (target.type() != 321)
          throw new IllegalArgumentException("Incorrect type - got "
              + target.type() + " but expected " + 321);

        ByteBuffer data = target.data();
        int id = data.getInt();
        
        double time = Real32Driver.instrumentTimeToSeconds(data.getInt());
        
        Echo echo = echosById.get(id);
        if (echo != null)
          {
            echo.responded(time);
          }
      }
    
    /**
     * Builds an already-answered Echo without touching the registry. It returns null, rather than
     * throwing, when the packet type does not match.
     */
    public static Echo fromPacket(Packet target)
      {
        if (target.type() != 321)
          {
            return null;
          }

        ByteBuffer data = target.data();
        int id = data.getInt();
        
        double time = Real32Driver.instrumentTimeToSeconds(data.getInt());
        
        Echo echo = new Echo(id);
        echo.responded(time);
        return echo;
      }
  }
