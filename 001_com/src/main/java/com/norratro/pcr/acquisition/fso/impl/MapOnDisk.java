/*
 * Implements a Map from AcquisitionIndex to queues of FSOAcquisition, storing the values in a
 * table of its own inside an H2 database file that every instance in the process shares. put only
 * records the key and buffers the value in memory; endRawChange serializes each buffered queue to
 * a blob, merges it into the table, then empties the buffer. get returns a buffered value first
 * and otherwise reads and deserializes the stored row. Keys are kept in memory, so size, isEmpty,
 * containsKey and keySet never query the database. After close or closeQuickly sets the closing
 * flag, get and put return null and endRawChange does nothing.
 */
package com.norratro.pcr.acquisition.fso.impl;

import com.norratro.pcr.acquisition.AcquisitionIndex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class MapOnDisk implements Map<AcquisitionIndex, ConcurrentLinkedQueue<FSOAcquisition>> {
  /**
   * Opened by the constructor through openConnection and set to null by closeConnection.
   */
  private Connection conn;
  private String spectraTable;
  /**
   * Generated key from the shared indices table; it names this instance's table, so instances
   * sharing the one file each write to a different table.
   */
  private long uniqueID;
  /**
   * Only ever set to true; once set, this map stays closed for get, put and endRawChange.
   */
  private final AtomicBoolean closing = new AtomicBoolean(false);
  /**
   * Every key ever put. remove and clear are unsupported, so this set only grows and can be larger
   * than the set of rows already flushed.
   */
  final Set<AcquisitionIndex> keySet = new TreeSet<AcquisitionIndex>();
  /**
   * Values put since the last endRawChange. get looks here before the database, so an unflushed
   * value hides the stored row for the same key.
   */
  final Map<AcquisitionIndex, ConcurrentLinkedQueue<FSOAcquisition>> contentsInMemory = new TreeMap<AcquisitionIndex, ConcurrentLinkedQueue<FSOAcquisition>>();
  
  /**
   * Static lock so that concurrent instances create the shared temporary file only once.
   */
  private static final Object dbFileLock = new Object();
  private static File dbFile = null;
  
  /**
   * Holds both the instance lock and the class-wide file lock; the first call in the process
   * creates the file, later calls connect to that same file.
   */
  public synchronized void openConnection() throws MapOnDiskException {
    synchronized(dbFileLock) {
      try {
        Class.forName("org.h2.Driver");
        if(dbFile == null ) {
          dbFile = File.createTempFile("PecanData", ".db");
          dbFile.deleteOnExit();
        }
        // Each instance gets its own connection to the shared file.
        conn = DriverManager.getConnection("jdbc:h2:" + dbFile.getCanonicalPath());
      } catch (ClassNotFoundException e) {
        throw new MapOnDiskException("Cannot find H2 driver", e);
      } catch (SQLException e) {
        throw new MapOnDiskException("Cannot connect to database in file "+dbFile,e);
      } catch (IOException e) {
        throw new MapOnDiskException("Cannot create temporary file for database", e);
      }
    }
  }
  
  /**
   * A failure while closing is only printed; conn is still set to null, so a second call does
   * nothing.
   */
  public synchronized void closeConnection() {
    if(conn != null) {
      try {
        conn.close();
      } catch (SQLException e) {
        e.printStackTrace();
      }
      conn = null;
    }
  }

  /**
   * IF NOT EXISTS is needed because the file is shared and an earlier instance may already have
   * created this table.
   */
  private void createIndicesTableIfNotExists() throws MapOnDiskException {
    try {
      Statement stmt = null;
      try {
        stmt = conn.createStatement();
        stmt.execute("CREATE TABLE IF NOT EXISTS indices( \n" +
            " index BIGINT NOT NULL PRIMARY KEY AUTO_INCREMENT" +
            " \n);");
      }
      finally {
        if(stmt != null) stmt.close();
      }
    } catch (SQLException e) {
      throw new MapOnDiskException("Can't create indices table.", e);
    }
  }
  
  /**
   * Inserts an empty row so the auto-increment column supplies the value, then reads it back as a
   * generated key; a returned 3, for example, gives this instance the table spectra3.
   */
  private long nextUniqueId() throws MapOnDiskException {
    try {
      PreparedStatement p = conn.prepareStatement("insert into indices values(default)", Statement.RETURN_GENERATED_KEYS);
      try {
        p.executeUpdate();
        ResultSet rs = p.getGeneratedKeys();
        if(rs.next()) {
          return rs.getLong(1);
        } else {
          throw new MapOnDiskException("Can't retrieve index after inserting");
        }
      }
      finally {
        p.close();
      }
    } catch (SQLException e) {
      throw new MapOnDiskException("Can't create new index.", e);
    }
  }
  
  /**
   * Has no IF NOT EXISTS, so it fails with a MapOnDiskException if the name is already taken.
   */
  private void createSpectraTable(String tableName) throws MapOnDiskException {
    try {
      Statement stmt = null;
      try {
        stmt = conn.createStatement();
        // The primary key covers all four key fields, so each key has at most one row.
        stmt.execute("CREATE TABLE "+ tableName +"( \n" +
            " wellIndex INTEGER, \n"+
            " phaseIndex INTEGER, \n" +
            " stageIndex INTEGER, \n" +
            " state INTEGER, \n" +
            " data BLOB, \n" +
            " PRIMARY KEY (wellIndex, phaseIndex, stageIndex, state)\n" +
            ");");
      }
      finally  {
        if(stmt != null) stmt.close();
      }
    } catch (SQLException e) {
      throw new MapOnDiskException("Can't create spectra table "+tableName+".", e);
    }
  }
  
  /**
   * The order matters: the connection must exist before any table, and the indices table before
   * the id that names the spectra table.
   */
  public MapOnDisk() throws MapOnDiskException {
    openConnection();
    createIndicesTableIfNotExists();
    uniqueID = nextUniqueId();
    spectraTable = "spectra"+uniqueID;
    createSpectraTable(spectraTable);
  }
  
  /**
   * Leaves this instance's table in the file; the file itself is marked for deletion when the JVM
   * exits.
   */
  public synchronized void closeQuickly() {
    closing.set(true);
    closeConnection();
  }
  
  /**
   * Drops the table before closing the connection. If the DROP fails, the error is printed and
   * closeConnection is skipped, so the connection stays open; if conn is already null, nothing
   * happens.
   */
  public synchronized void close() {
    try {
      closing.set(true);
      if(conn != null) {
        Statement stmt = conn.createStatement();
        stmt.execute("DROP TABLE "+spectraTable+";");
        stmt.close();
        closeConnection();
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Layout is an int count followed by each acquisition's own output; fromInputStream reads this
   * same layout back. An IOException is printed and the bytes written so far are returned.
   */
  static private byte[] toByteArray(ConcurrentLinkedQueue<FSOAcquisition> value) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try {
      try {
        out.writeInt(value.size());
        for(FSOAcquisition f : value) {
          f.output(out);
        }
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        try {
          out.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    catch(RuntimeException e) {
      throw e;
    }
    return bytes.toByteArray();
  }
  
  /**
   * Reads the count, then that many acquisitions, and closes the stream either way. Returns null
   * if an IOException occurs, for example when the data ends early.
   */
  static private ConcurrentLinkedQueue<FSOAcquisition> fromInputStream(InputStream input) {
    DataInputStream in = new DataInputStream(input);
    try {
      try {
        int size = in.readInt();
        ConcurrentLinkedQueue<FSOAcquisition> val = new ConcurrentLinkedQueue<FSOAcquisition>();
        for(int i=0; i < size; i ++) {
          val.add(FSOAcquisition.input(in));
        }
        return val;
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        try {
          in.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    catch(RuntimeException e) {
      throw e;
    }
    return null;
  }
  
  /**
   * Writes each buffered entry as a row, replacing any row of that key, then empties the buffer. A
   * failure on one entry is printed, the loop continues, and the buffer is cleared either way.
   */
  synchronized void endRawChange() {
    // While closing, the buffer is kept and nothing is written.
    if(closing.get()) return;
    for(Map.Entry<AcquisitionIndex, ConcurrentLinkedQueue<FSOAcquisition>> entry : contentsInMemory.entrySet()) {
      AcquisitionIndex key = entry.getKey();
      ConcurrentLinkedQueue<FSOAcquisition> value = entry.getValue();
      
      try {
        // merge replaces any row with the same four-part primary key, so flushing a key again
        // overwrites its earlier queue.
        PreparedStatement p = conn.prepareStatement("merge into "+spectraTable+" values(?, ?, ?, ?, ?)");
        p.setInt(1, key.getWellIndex());
        p.setInt(2, key.getPhaseIndex());
        p.setInt(3, key.getStageIndex());
        // The state is stored in its integer form, and get looks it up in that same form.
        p.setInt(4, key.getState().toInt());
        
        byte[] bytes = toByteArray(value);
        
        p.setBinaryStream(5, new ByteArrayInputStream(bytes), bytes.length);
        p.execute();
        p.close();
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }
    contentsInMemory.clear();
  }
  /**
   * Does nothing; only endRawChange moves buffered values to the database.
   */
  synchronized void startRawChange() {}

  @Override
  public synchronized ConcurrentLinkedQueue<FSOAcquisition> get(Object m_key) {
    if(closing.get()) return null;
    // A buffered value is returned as the same object that was put. A queue read from the database
    // is a freshly deserialized copy, so changes to it are not stored unless it is put again.
    if(contentsInMemory.containsKey(m_key)) return contentsInMemory.get(m_key);
    if(!(m_key instanceof AcquisitionIndex)) return null;
    AcquisitionIndex key = (AcquisitionIndex)m_key;
    
    ConcurrentLinkedQueue<FSOAcquisition> value = null;
    try {
      // The key's four values are written into the SQL text. The primary key allows at most one
      // row, so the loop assigns value at most once; value stays null when there is no row or when
      // an SQLException is printed.
      PreparedStatement p = conn.prepareStatement("SELECT data FROM "+spectraTable+" WHERE wellIndex = "+key.getWellIndex()+
          " AND phaseIndex = " +key.getPhaseIndex()+
          " AND stageIndex = " +key.getStageIndex()+
          " AND state = "+key.getState().toInt());
      ResultSet results = p.executeQuery();
      while(results.next()) {
        value = fromInputStream(results.getBinaryStream(1));
      }
      p.close();
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return value;
  }


  @Override
  public synchronized ConcurrentLinkedQueue<FSOAcquisition> put(AcquisitionIndex key,
      ConcurrentLinkedQueue<FSOAcquisition> value) {
    if(closing.get()) return null;
    // The returned previous value comes only from the buffer, so after a flush it is null even
    // when the key already has a stored row.
    keySet.add(key);
    return contentsInMemory.put(key, value);
  }

  @Override
  public synchronized int size() {
    // Counts flushed and unflushed keys alike.
    return keySet.size();
  }

  @Override
  public synchronized boolean isEmpty() {
    return keySet.isEmpty();
  }

  @Override
  public synchronized boolean containsKey(Object key) {
    return keySet.contains(key);
  }

  /**
   * Answering this would mean reading and deserializing every row, which is not supported.
   */
  @Override
  public synchronized boolean containsValue(Object value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public synchronized Set<AcquisitionIndex> keySet() {
    // Read-only view of the live key set, so it shows keys added by later puts.
    return Collections.unmodifiableSet(keySet);
  }
  
  @Override
  public synchronized Set<java.util.Map.Entry<AcquisitionIndex, ConcurrentLinkedQueue<FSOAcquisition>>> entrySet() {
    // Keys are copied when entrySet is called. Values are fetched through get only as next()
    // reaches each key, so every step may query the database and returns null once the map is
    // closing.
    final TreeSet<AcquisitionIndex> ksCopy = new TreeSet<AcquisitionIndex>(keySet);
    // Only size, isEmpty and iterator work; every other method throws
    // UnsupportedOperationException.
    return new Set<Map.Entry<AcquisitionIndex,ConcurrentLinkedQueue<FSOAcquisition>>>() {

      @Override
      public int size() {
        return ksCopy.size();
      }

      @Override
      public boolean isEmpty() {
        return ksCopy.isEmpty();
      }

      @Override
      public Iterator<java.util.Map.Entry<AcquisitionIndex, ConcurrentLinkedQueue<FSOAcquisition>>> iterator() {
        final Iterator<AcquisitionIndex> kIt = ksCopy.iterator();
        return new Iterator<Map.Entry<AcquisitionIndex,ConcurrentLinkedQueue<FSOAcquisition>>>() {

          @Override
          public boolean hasNext() {
            return kIt.hasNext();
          }

          @Override
          public java.util.Map.Entry<AcquisitionIndex, ConcurrentLinkedQueue<FSOAcquisition>> next() {
            final AcquisitionIndex key = kIt.next();
            final ConcurrentLinkedQueue<FSOAcquisition> value = get(key);
            // The entry keeps the value that was fetched in next(), and setValue is unsupported.
            return new java.util.Map.Entry<AcquisitionIndex, ConcurrentLinkedQueue<FSOAcquisition>>() {
              @Override
              public AcquisitionIndex getKey() {
                return key;
              }
              
              @Override
              public ConcurrentLinkedQueue<FSOAcquisition> getValue() {
                return value;
              }
              
              @Override
              public ConcurrentLinkedQueue<FSOAcquisition> setValue(
                  ConcurrentLinkedQueue<FSOAcquisition> object) {
                throw new UnsupportedOperationException();
              }
              
            };
          }

          @Override
          public void remove() {
            throw new UnsupportedOperationException();
          }
          
        };
      }

      @Override
      public boolean contains(Object object) {
        throw new UnsupportedOperationException();
      }

      @Override
      public Object[] toArray() {
        throw new UnsupportedOperationException();
      }

      @Override
      public <T> T[] toArray(T[] array) {
        throw new UnsupportedOperationException();
      }

      @Override
      public boolean add(
          java.util.Map.Entry<AcquisitionIndex, ConcurrentLinkedQueue<FSOAcquisition>> object) {
        throw new UnsupportedOperationException();
      }

      @Override
      public boolean remove(Object object) {
        throw new UnsupportedOperationException();
      }

      @Override
      public boolean containsAll(Collection<?> collection) {
        throw new UnsupportedOperationException();
      }

      @Override
      public boolean addAll(
          Collection<? extends java.util.Map.Entry<AcquisitionIndex, ConcurrentLinkedQueue<FSOAcquisition>>> collection) {
        throw new UnsupportedOperationException();
      }

      @Override
      public boolean retainAll(Collection<?> collection) {
        throw new UnsupportedOperationException();
      }

      @Override
      public boolean removeAll(Collection<?> collection) {
        throw new UnsupportedOperationException();
      }

      @Override
      public void clear() {
        throw new UnsupportedOperationException();
      }
    };
  }

  /**
   * Unsupported, as are values, remove and clear below, so entries can only be added one at a time
   * through put.
   */
  @Override
  public synchronized void putAll(
      Map<? extends AcquisitionIndex, ? extends ConcurrentLinkedQueue<FSOAcquisition>> map) {
    throw new UnsupportedOperationException();
  }

  @Override
  public synchronized Collection<ConcurrentLinkedQueue<FSOAcquisition>> values() {
    throw new UnsupportedOperationException();
  }

  @Override
  public synchronized ConcurrentLinkedQueue<FSOAcquisition> remove(
      Object key) {
    throw new UnsupportedOperationException();
  }

  @Override
  public synchronized void clear() {
    throw new UnsupportedOperationException();
  }

}
