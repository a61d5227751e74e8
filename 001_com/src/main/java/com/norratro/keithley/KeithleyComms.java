package com.norratro.keithley;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Communications with a Keithley DVM
 */
public class KeithleyComms implements KeithleyCommsProtocol{
    /**
     * Suffix the instrument appends to each timestamp token, e.g. "+22447.121928SECS" parses to
     * 22447.121928.
     */
    private static final String TIME_SPECIFIER = "SECS";
    private static final String INDEX_SPECIFIER = "RDNG#";
    /**
     * Token the instrument sends in place of a value on overflow; it carries no unit name, so it
     * is matched whole before the unit suffix search.
     */
    private static final String OVERFLOW_VALUE = "+9.9E37";
    private final KeithleyCommsProtocol protocol;
    /**
     * Shared across threads; NumberFormat is not thread-safe, so concurrent calls to parseReadings
     * can corrupt parsing.
     */
    private static NumberFormat intFormat = NumberFormat.getIntegerInstance();
    
    /**
     * Create from TCP/IP address
     * @param address
     * @param timeout
     * @throws IOException 
     */
    public KeithleyComms(InetSocketAddress address, long timeout) throws IOException {
        this(new KeithleyTCPIPComms(address, timeout));
    }
    
    /**
     * Create from serial port ID of any serial comms attached
     * @param id
     * @param timeout
     * @throws IOException 
     */
    public KeithleyComms(String id, long timeout) throws IOException {
        // The timeout is narrowed to int here; values above Integer.MAX_VALUE wrap.
        this(new KeithleySerialComms(id, (int) timeout));
    }
    
    /**
     * Create from serial port ID of any serial comms attached, from given data rate
     * @param id
     * @param timeout
     * @param dataRate
     * @throws IOException 
     */
    public KeithleyComms(String id, long timeout, int dataRate) throws IOException {
        this(new KeithleySerialComms(id, (int) timeout, dataRate));
    }
    
    /**
     * Create with protocol specified
     * @param protocol
     * @throws IOException 
     */
    public KeithleyComms(KeithleyCommsProtocol protocol) throws IOException {
        this.protocol = protocol;
    }
    
    /**
     * Send a command
     * @param commandString 
     */
    @Override
    public void command(String commandString) throws IOException {
        protocol.command(commandString);
    }
    
    /**
     * Read a response
     * @return
     * @throws IOException 
     */
    @Override
    public String response() throws IOException {
        return protocol.response();
    }
        
    /**
     * Send a single reading request and return result
     * @return
     * @throws IOException 
     */
    public Reading reading() throws IOException {
        // Fails rather than returning null so callers never see a missing reading.
        List<Reading> readings = readings(1);
        if (readings.size() != 1) throw new IOException("No readings retrieved");
        return readings.get(0);
    }

    /**
     * Parse a reading
     * @param response
     * @return
     * @throws IOException 
     */
    public static List<Reading> parseReadings(String response, int numReadings) throws IOException {
        //Extract values by token
        List<Reading> out = new ArrayList<>(numReadings);
        // Each reading is three comma-separated tokens (value, time, index); a response holding N
        // readings has 3N tokens, and extra trailing tokens are ignored.
        StringTokenizer tokenizer = new StringTokenizer(response, ",");
        try {
            for (int i=0; i<numReadings; i++) {
                //These should always come in the same order
                String valueS = tokenizer.nextToken();
                String timeS = tokenizer.nextToken();
                String indexS = tokenizer.nextToken();

                //Extract value and type
                Reading.Type type = null;
                double value = Double.NaN;
                if (valueS.equals(OVERFLOW_VALUE)) {
                    type = Reading.Type.OVERFLOW;
                } else {
                    // No break: the last enum constant whose name ends the token wins, so OHM4W is
                    // chosen over OHM only because OHM4W is declared later.
                    for (Reading.Type t : Reading.Type.values()) {
                        if (valueS.endsWith(t.name())) type = t;
                    }
                    if (type == null) throw new IOException("Response '" + response + "' has no type name");
                    // indexOf finds the first occurrence of the unit name, e.g.
                    // "+2.34373444E+02OHM4W" gives 234.373444.
                    value = Double.parseDouble(valueS.substring(0, valueS.indexOf(type.name())));
                }

                //Extract time
                double time;
                if (!timeS.endsWith(KeithleyComms.TIME_SPECIFIER)) {
                    throw new IOException("Response '" + response + "' has invalid time value");
                }
                time = Double.parseDouble(timeS.substring(0, timeS.length()-TIME_SPECIFIER.length()));

                //Extract index
                int index;
                if (!indexS.endsWith(KeithleyComms.INDEX_SPECIFIER)) {
                    throw new IOException("Response '" + response + "' has invalid reading index value '" + indexS + "'");
                }
                String indexNS = indexS.substring(0, indexS.length()-KeithleyComms.INDEX_SPECIFIER.length());
                // The leading plus sign is stripped because the integer NumberFormat does not
                // accept it; "+99170RDNG#" gives 99170.
                if (indexNS.startsWith("+")) indexNS = indexNS.substring(1);
                // NumberFormat.parse stops at the first invalid character rather than failing, so
                // trailing junk after digits is silently dropped.
                index = intFormat.parse(indexNS).intValue();

                //All done
                out.add(new Reading(type, value, time, index));
            }
            return out;
        } catch (NumberFormatException ex) {
            throw new IOException("Response '" + response + "' was not a reading (number format): " + ex.getMessage());
        } catch (NoSuchElementException ex) {
            throw new IOException("Response '" + response + "' was not a reading (tokens)");
        } catch (ParseException ex) {
            throw new IOException("Response '" + response + "' was not a reading (int parse)");
        }
    }
    
    /**
     * Get a number of readings in response to a previous command
     * @param numReadings
     * @return
     * @throws IOException 
     */
    public List<Reading> readings(int numReadings) throws IOException {
        // Reads one response line; all requested readings must arrive in that single line.
        return parseReadings(response(), numReadings);
    }
    
    /**
     * Read one reading
     * @throws IOException 
     */
    public Reading dataReading() throws IOException {
        command("DATA?");
        return reading();
    }
    
    /**
     * Read one reading
     * @throws IOException 
     */
    public Reading dataFreshReading() throws IOException {
        command("DATA:FRESh?");
        return reading();
    }
    
    /**
     * Prepare front panel thermistor (what?) measurement
     * @param nplc
     * @param lineSync
     * @param range
     * @throws IOException 
     */
    public void prepareFrontPanelThermistorContinuous(int nplc, boolean lineSync, double range) throws IOException {
        // Reset first so settings left over from earlier sessions do not affect the measurement.
        command("*RST");
        command("SENSe:FUNCtion 'FRESistance'");
        // Line sync is only switched on; when false, the state after *RST is kept.
        if (lineSync) command("SYSTem:LSYNc:STATe 1");
        command("SENSe:FRESistance:NPLC " + nplc);
        command("SENSe:FRESistance:RANGe " + range);
        // Requests extra elements (UNIT, CHAN) beyond the three tokens parseReadings consumes per
        // reading; the token layout must still match value, time, index in that order.
        command("FORMat:ELEMents READ,UNIT,TST,RNUM,CHAN");
        command("INITiate:CONTinuous 1");
    }

    @Override
    public void close() throws IOException {
        protocol.close();
    }
    
    public static void main(String[] args) {        
        try {
            System.out.println(parseReadings(
                "+2.34373444E+02OHM4W,+22447.121928SECS,+99170RDNG#",
                1));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
