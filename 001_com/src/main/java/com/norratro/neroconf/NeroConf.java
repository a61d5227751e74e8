package com.norratro.neroconf;

import javax.jmdns.ServiceInfo;
import javax.jmdns.impl.DNSIncoming;
import javax.jmdns.impl.DNSOutgoing;
import javax.jmdns.impl.DNSQuestion;
import javax.jmdns.impl.DNSRecord;
import javax.jmdns.impl.constants.DNSConstants;
import javax.jmdns.impl.constants.DNSRecordClass;
import javax.jmdns.impl.constants.DNSRecordType;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This class can be used to scan the network for services using multicast DNS. You specify a class 
 * of services you are interested in with addServiceType(). This is the same string that the server 
 * uses when announcing itself, such as _my_server_type_._tcp.local or something similar - the "local" 
 * has to be there to make it multicast dns! 
 * Discovery runs on a daemon thread started by start(); shared state is guarded by an internal lock.
 */
public class NeroConf implements Runnable {
  
  public static enum State {
    IDLE,
    STARTING,
    RUNNING,
    STOPPING,
    STOPPED
  }
  
  public static final String MDNS_GROUP = "224.0.0.251";
  public static final String MDNS_GROUP_IPV6 = "FF02::FB";
  public static final int MDNS_PORT = DNSConstants.MDNS_PORT;
  /**
   * Receive buffer size; longer datagrams are truncated by receive.
   */
  public static final int MAX_MSG_ABSOLUTE = 8972;
  public static final int TICK_INTERVAL = 500; // only used for timeouts


  /*
   * The following are all final after the constructor has been called.
   */
  private final InetAddress group;
  private final MulticastSocket socket;
  private final AtomicReference<State> state = new AtomicReference<State>(State.IDLE);
  private final Thread thread;
  
  /*
   * The following are accessed under lock.
   */
  private final Set<String> serviceTypes = new HashSet<String>();
  private final Map<String, List<NeroDevice>> devices = new HashMap<String, List<NeroDevice>>(); // keys are service types
  private final Object lock = new Object();
  private long refreshInterval = 1 * 60 * 1000; // we recollect ALL devices every minute
  private long lastRefresh = 0;
  private long refreshIfaceInterval = 5*1000;
  private long lastIfaceRefresh = 0;
  private final List<NetworkInterface> ifaces = new ArrayList<NetworkInterface>(); // used iff multihome is true
  private boolean multihome = false;
  
  /**
   * Creates a new NeroConf, joining the multicast group on every
   * suitable network interface, or on the default interface
   * if there are none
   * @throws IOException
   */
  public NeroConf() throws IOException {
    group = InetAddress.getByName(MDNS_GROUP);
    socket = new MulticastSocket(MDNS_PORT);
    // Multicast TTL set to the largest value, 255.
    socket.setTimeToLive(255);
    // Bounds each receive to half a second so run() can do periodic work and notice STOPPING.
    socket.setSoTimeout(TICK_INTERVAL);
    multihome = true;
    if (multihome) {
      refreshInterfaces();
    }
    // The default-interface join is used only when no suitable interface was found; otherwise
    // joins are done per interface.
    if (ifaces.isEmpty()) {
      socket.joinGroup(group);
    }
    thread = new Thread(this);
    // Daemon thread so the discovery loop never keeps the JVM alive.
    thread.setDaemon(true);
  }
  
  private void refreshInterfaces() throws IOException {
    synchronized (lock) {
      Set<NetworkInterface> newIfaces = new HashSet<NetworkInterface>();
      InetSocketAddress socketGroup = new InetSocketAddress(MDNS_GROUP, MDNS_PORT);
      Enumeration<NetworkInterface> netIfs = NetworkInterface.getNetworkInterfaces();
      while (netIfs.hasMoreElements()) {
        NetworkInterface netIf = netIfs.nextElement();
        try {
          // Only up, multicast-capable, non-loopback, non-point-to-point interfaces are used,
          // excluding names starting vmnet, vnic or ppp.
          if (netIf.isUp() && 
            !netIf.isLoopback() && 
            !netIf.isPointToPoint() && 
            netIf.supportsMulticast() &&
            !netIf.getName().toLowerCase().startsWith("vmnet") &&
            !netIf.getName().toLowerCase().startsWith("vnic") &&
            !netIf.getName().toLowerCase().startsWith("ppp")
            ) {
            newIfaces.add(netIf);
          }
        } catch (SocketException e) {
          e.printStackTrace();
        }
      }
      // OK, now we can find the interfaces that are new and join on them.
      // Note that if there are no interfaces, we only join on the default interface, so none at all
      // does NOT mean that we need to do anything about it!
      Set<NetworkInterface> extraIfaces = new HashSet<NetworkInterface>(newIfaces);
      // Only interfaces not already joined get a join, so repeated refreshes do not join twice.
      extraIfaces.removeAll(ifaces);
      for (NetworkInterface iface : extraIfaces) {
        // purely a logging step!
        Enumeration<InetAddress> ifaceAddrs = iface.getInetAddresses();
        String ifaceName = iface.getName();
        System.out.println("ZeroConf: New interface " + ifaceName);
        while (ifaceAddrs.hasMoreElements()) {
          InetAddress ifaceAddr = ifaceAddrs.nextElement();
          System.out.println(" ... has addr " + ifaceAddr);
        }
        // do the join here
        try {
          socket.joinGroup(socketGroup, iface);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      // Interfaces that disappeared are dropped from the list but no leaveGroup is issued for
      // them.
      ifaces.clear();
      ifaces.addAll(newIfaces);
      // if there were interfaces added, probe for new data
      if (!extraIfaces.isEmpty()) probeAll();
    }
  }
  
  private void sendToAllIfaces(DNSOutgoing out) throws IOException {
    synchronized (lock) {
      byte[] data = out.data();
      if (ifaces.isEmpty()) {
        
        DatagramPacket packet = new DatagramPacket(data, data.length, group, MDNS_PORT);
        socket.send(packet);
      } else {
        for (NetworkInterface iface : ifaces) {
          DatagramPacket packet = new DatagramPacket(data, data.length, group, MDNS_PORT);
          // Sends the same packet out of each joined interface in turn; the socket's outgoing
          // interface stays set to the last one.
          socket.setNetworkInterface(iface);
          socket.send(packet);
        }
      }
    }
  }
  
  /**
   * Starts the thread that processes new devices, services and ip addresses.
   * The thread is daemonized.
   */
  public void start() {
    // we can only go from state IDLE to STARTING
    if (state.compareAndSet(State.IDLE, State.STARTING)) {
      // Only the first start() starts the thread; later calls do nothing, and a stopped instance
      // cannot be restarted.
      thread.start();
    }
  }
  
  /**
   * Stops the thread that processes new devices & service types etc. 
   */
  public void stop() {
    // we can only go from RUNNING to STOPPING
    state.compareAndSet(State.RUNNING, State.STOPPING);
  }
  
  /**
   * The state of the NeroConf
   * @return 
   */
  public AtomicReference<State> getState() {
    return state;
  }
  
  @Override
  public void run() {
    byte []readBuffer = new byte[MAX_MSG_ABSOLUTE];
    DatagramPacket packet = new DatagramPacket(readBuffer, readBuffer.length);
    // Unconditional set, so a stop() made between start() and this point cannot take effect.
    state.set(State.RUNNING);
    // socket timeout means that we get to run this a couple of times a second
    while (state.get() != State.STOPPING) {
      // Resets the length, since each receive shrinks it to the size of the last datagram.
      packet.setLength(readBuffer.length);
      try {
        try {
          socket.receive(packet);
          try {
            // Packets that fail to parse are dropped silently.
            use(new DNSIncoming(packet));
          } catch (IOException e) {
          }
        } catch (SocketTimeoutException e) {
          // no packet this tick, carry on with the periodic work
        }
        // retries done by progress 
        synchronized (lock) {
          progress();
          if (refreshInterval > 0) {
            // lastRefresh starts at 0, so the first tick probes all service types at once.
            if (System.currentTimeMillis()-lastRefresh > refreshInterval) {
              lastRefresh = System.currentTimeMillis();
              probeAll();
            }
          }
          if (refreshIfaceInterval > 0) {
            if (System.currentTimeMillis()-lastIfaceRefresh > refreshIfaceInterval) {
              lastIfaceRefresh = System.currentTimeMillis();
              refreshInterfaces();
            }
          }
        }
      } catch (Exception e) {
        // catch all exceptions so that this still fails quietly
        try {
          Thread.sleep(TICK_INTERVAL);
        } catch (InterruptedException e2) {
        }
      }
    }
    state.compareAndSet(State.STOPPING, State.STOPPED);
  }
  
  /**
   * Probe for DeviceInfos 
   */
  public void probeAll() {
    // Callers outside the loop must hold lock, since serviceTypes is a plain HashSet.
    for (String serviceType : serviceTypes) {
      probe(serviceType);
    }
  }
  
  /**
   * Probe for DeviceInfos of a given service type
   */
  public void probe(String serviceType) {
    try {
      queryPTR(serviceType);
    } catch (IOException e) {
    }
  }
  
  
  /**
   * Advances each device one step per tick: alias known leads to SRV/TXT queries, server known
   * leads to an A query. canQuery limits the rate per device.
   */
  private void progress() {
    for (List<NeroDevice> sevs : devices.values()) {
      for (NeroDevice sd : sevs) {
        String alias = sd.getAlias();
        String server = sd.getServer();
        String address = sd.getAddress();
        if (alias != null && server == null) {
          // this is the first step of finding a server, so get SRV and TXT data
          if (sd.canQuery()) {
            try {
              querySRVTXT(alias);
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        } else if (server != null && address == null) {
          if (sd.canQuery()) {
            try {
              queryAddress(server);
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
      }
    }
  }
  
  /**
   * Creates and stores an empty list on first use, so the map gains an entry per service type
   * seen.
   */
  private List<NeroDevice> listForServiceType(String stype) {
    List<NeroDevice> ret = devices.get(stype);
    if (ret == null) {
      ret = new LinkedList<NeroDevice>();
      devices.put(stype, ret);
    }
    return ret;
  }
  
  /**
   * Returns the new device only when the alias is new for that service type; duplicates and
   * untracked types return null.
   */
  private NeroDevice alias(String stype, String alias) {
    // only service types we are listening for are tracked
    if (!serviceTypes.contains(stype)) return null;
    // collect devices using this
    List<NeroDevice> services = listForServiceType(stype);
    boolean exists = false;
    for (NeroDevice sd : services) {
      if (alias.equals(sd.getAlias())) {
        exists = true;
      }
    }
    if (!exists) {
      NeroDevice sd = new NeroDevice(alias);
      services.add(sd);
      return sd;
    } else {
      return null;
    }
  }
  
  private NeroDevice setServer(String alias, String server, int port) {
    for (List<NeroDevice> sevs : devices.values()) {
      for (NeroDevice sd : sevs) {
        // Aliases are matched across all service types and only the first match is updated.
        if (alias.equals(sd.getAlias())) {
          sd.setServer(server);
          sd.setPort(port);
          return sd;
        }        
      }
    }
    return null;
  }
  
  private NeroDevice setText(String alias, SortedMap<String, String> map) {
    for (List<NeroDevice> sevs : devices.values()) {
      for (NeroDevice sd : sevs) {
        if (alias.equals(sd.getAlias())) {
          sd.setTextMap(map);
          return sd;
        }        
      }
    }
    return null;
  }
  
  /**
   * Every device sharing a server gets the address; the first match is returned.
   */
  private NeroDevice setAddress(String server, String address) {
    NeroDevice ret = null;
    for (List<NeroDevice> sevs : devices.values()) {
      for (NeroDevice sd : sevs) {
        if (server.equals(sd.getServer())) {
          sd.setAddress(address);
          if (ret == null) ret = sd;
        }
      }
    }
    return ret;
  }
  
  /**
   * The passes run in order PTR, SRV, TXT, A, so records arriving together in one packet can fill
   * in a device that the earlier pass just created.
   */
  public void use(DNSIncoming ready) {
      // deal with everything under synchro
      synchronized (lock) {
        // scan for PTRs
        for (DNSRecord ans : ready.getAllAnswers()) {
          if (ans instanceof DNSRecord.Pointer) {
            DNSRecord.Pointer ptr = (DNSRecord.Pointer) ans;
            // this step finds out it exists
            alias(ans.getName(), ptr.getServiceInfo(false).getQualifiedName());
          }
        }
        for (DNSRecord ans : ready.getAllAnswers()) {
          if (ans instanceof DNSRecord.Service) {
            DNSRecord.Service srv = (DNSRecord.Service) ans;
            setServer(ans.getName(), srv.getServiceInfo(false).getServer(), srv.getPort());
          }
        }
        for (DNSRecord ans : ready.getAllAnswers()) {
          if (ans instanceof DNSRecord.Text) {
            DNSRecord.Text txt = (DNSRecord.Text) ans;
            setText(txt.getName(), textMap(txt.getServiceInfo(false)));
          }
        }
        for (DNSRecord ans : ready.getAllAnswers()) {
          if (ans instanceof DNSRecord.IPv4Address) {
            DNSRecord.IPv4Address a = (DNSRecord.IPv4Address) ans;
            String server = a.getName();
            // A records without an address are skipped.
            InetAddress[] addresses = a.getServiceInfo(false).getInet4Addresses();
            if (addresses.length > 0) {
              setAddress(server, addresses[0].getHostAddress());
            }
          }
        }
      }
  }
  
  /** The key/value pairs of a TXT record, sorted by key */
  private static SortedMap<String, String> textMap(ServiceInfo info) {
    SortedMap<String, String> map = new TreeMap<String, String>();
    for (Enumeration<String> names = info.getPropertyNames(); names.hasMoreElements();) {
      String name = names.nextElement();
      map.put(name, info.getPropertyString(name));
    }
    return map;
  }

  /**
   * Asks for the aliases (PTR records) of a given service type.
   */
  public void queryPTR(String stype) throws IOException {
      DNSOutgoing out = new DNSOutgoing(0);
      out.addQuestion(DNSQuestion.newQuestion(stype,
          DNSRecordType.TYPE_PTR, DNSRecordClass.CLASS_IN, false));
      sendToAllIfaces(out);
  }
  
  /**
   * Asks for the SRV and TXT records on how to access an alias.
   */
  public void querySRVTXT(String alias) throws IOException {
      DNSOutgoing out = new DNSOutgoing(0);
      out.addQuestion(DNSQuestion.newQuestion(
          alias, DNSRecordType.TYPE_SRV, DNSRecordClass.CLASS_IN, false));
      out.addQuestion(DNSQuestion.newQuestion(
          alias, DNSRecordType.TYPE_TXT, DNSRecordClass.CLASS_IN, false));
      sendToAllIfaces(out);
  }
  
  /**
   * Ask for address data
   */
  public void queryAddress(String server) throws IOException {
      DNSOutgoing out = new DNSOutgoing(0);
      out.addQuestion(DNSQuestion.newQuestion(
          server, DNSRecordType.TYPE_A, DNSRecordClass.CLASS_IN, false));
      sendToAllIfaces(out);
  }
  
  public void addServiceType(String serviceType) {
    synchronized(lock) {
      serviceTypes.add(serviceType);
    }
  }
  
  public void removeServiceType(String serviceType) {
    synchronized(lock) {
      serviceTypes.remove(serviceType);
      // Removing the type also discards every device found under it.
      devices.remove(serviceType);
    }
  }
  
  /**
   * Gets the refresh interval
   * @return the refresh interval, in ms, or 0 if not done
   */
  public long getRefreshInterval() {
    synchronized(lock) {
      return refreshInterval;
    }
  }
  
  /**
   * Sets the refresh interval
   * @param refreshInterval the interval, in ms, or zero if no recollection 
   * of devices is needed
   */
  public void setRefreshInterval(long refreshInterval) {
    synchronized(lock) {
      this.refreshInterval = refreshInterval;
    }
  }

  /**
   * Gives a list of the complete devices that are known at a given service type.
   * @param serviceType
   * @return Device Infos of the complete devices, empty if none are known
   */
  public List<DeviceInfo> getDeviceInfos(String serviceType) {
    synchronized (lock) {
      // Only complete devices are returned; incomplete ones are skipped.
      List<NeroDevice> knownDevices = devices.get(serviceType);
      if (knownDevices == null) {
        return new LinkedList<DeviceInfo>();
      } else {
        List<DeviceInfo> ret = new ArrayList<DeviceInfo>(knownDevices.size());
        for (NeroDevice sd : knownDevices) {
          DeviceInfo si = sd.asDeviceInfo();
          if (si != null) {
            ret.add(si);
          }
        }
        return ret;
      }
    }
  }
  
  
  
  public static class DeviceInfo {
    private final String alias;
    private final String server;
    private final String address;
    private final int port;
    private final SortedMap<String, String> textMap;
    public DeviceInfo(String alias, String server, String address, int port, SortedMap<String, String> textMap) {
      this.alias = alias;
      this.server = server;
      this.address = address;
      this.port = port;
      // Copies the map into a read-only TreeMap, so later changes to the source are not seen; a
      // null map throws here.
      this.textMap = Collections.unmodifiableSortedMap(new TreeMap<String, String>(textMap));
    }
    public String getAlias() {
      return alias;
    }
    public String getServer() {
      return server;
    }
    public String getAddress() {
      return address;
    }
    public int getPort() {
      return port;
    }
    public SortedMap<String, String> getTextMap() {
      return textMap;
    }
    
    @Override
    public String toString() {
      String ret = alias + ", " + server + ", " + address + ":" + port;
      if (textMap != null) {
        ret += ", TEXT[ ";
        for (Map.Entry<String, String> ent : textMap.entrySet()) {
          ret += "'" + ent.getKey() + "'='" + ent.getValue() + "' ";
        }
        ret += "]";
      }
      return ret;
    }
  }
  
  
  
}
