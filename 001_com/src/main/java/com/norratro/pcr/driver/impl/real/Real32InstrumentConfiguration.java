package com.norratro.pcr.driver.impl.real;

import com.norratro.pcr.PCR;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;
import org.tornetro.util.FileUtils;

/**
 * This defines the configuration of the instrument.
 */
public class Real32InstrumentConfiguration extends BeanDefault
{

   private final Prop<Real32OpticsHardwareVariant> opticsHardwareVariant = editableEnum(Real32OpticsHardwareVariant.class,
            "opticsHardwareVariant", Real32OpticsHardwareVariant.DICHROIC_REV_0);

   /**
    * Written first and checked first when reading, to reject data of another section.
    */
   public static final int SECTION_ID = 3284652;
   // Data with any other version is rejected when reading
   private static final int VERSION = 0;

   /**
    * The limit is checked both on write and on read, so anything written can be read back.
    */
   private static final int MAX_XML_SIZE = 500 * 1024;

   public Prop<Real32OpticsHardwareVariant> opticsHardwareVariant()
   {
      return opticsHardwareVariant;
   }

   /**
    * Read an instrument configuration from the stream, assuming that it has
    * already been well-ordered
    * 
    * @param dis stream to read from
    * @return the configuration read
    * @throws IOException if the data is not a valid configuration
    */
   public static Real32InstrumentConfiguration loadFromStreamAfterWellOrdering(DataInputStream dis)
            throws IOException
   {
      // Layout: section ID, length, version, XML bytes. The length counts the version int plus the
      // XML, e.g. 1000 bytes of XML stores 1004.
      int sectionId = dis.readInt();
      if (sectionId != SECTION_ID)
      {
         throw new IOException("Expected section ID " + SECTION_ID
                  + "for Real32InstrumentConfiguration, got " + sectionId + " - incorrect file type");
      }
      // A length below 4 gives a negative size and the array allocation below throws
      // NegativeArraySizeException rather than IOException.
      int length = dis.readInt();

      int version = dis.readInt();
      if (version != VERSION)
      {
         throw new IOException("Expected version " + VERSION + ", got " + version
                  + " - incorrect file type");
      }

      // -4 for the version
      int xmlSize = length - 4;
      if (xmlSize > MAX_XML_SIZE)
      {
         throw new IOException("Real32InstrumentConfiguration data is too large - " + xmlSize
                  + " bytes, limit is " + MAX_XML_SIZE);
      }
      // Read output file as byte array
      byte[] xml = new byte[xmlSize];
      // readFully throws EOFException if the stream holds fewer bytes than the length claims.
      dis.readFully(xml);
      // Read XML as object
      Object xmlO = PCR.getIOSystem().readFromXMLStream(new ByteArrayInputStream(xml));
      // Any XML object type can be decoded here, so the result is checked before casting.
      if (Real32InstrumentConfiguration.class.isAssignableFrom(xmlO.getClass()))
      {
         Real32InstrumentConfiguration runDetails = (Real32InstrumentConfiguration)xmlO;
         return runDetails;
      }
      else
      {
         throw new IOException("Object read from file is not a Real32InstrumentConfiguration");
      }
   }

   /**
    * Write the InstrumentConfiguration to the out stream
    * 
    * @param dos stream to write to
    * @throws IOException if the data is too large or cannot be written
    */
   public void writeToStreamAfterWellOrdering(DataOutputStream dos) throws IOException
   {
      // Encoded into memory first so the size is known and checked before anything reaches dos; an
      // oversized configuration writes nothing.
      ByteArrayOutputStream bais = new ByteArrayOutputStream();

      // XML will have been well ordered before coming here
      PCR.getIOSystem().writeToXMLStream(this, bais);
      bais.flush();

      byte[] xmlData = bais.toByteArray();
      if (xmlData.length > MAX_XML_SIZE)
      {
         throw new IOException("Real32InstrumentConfiguration data is too large - "
                  + xmlData.length + " bytes, limit is " + MAX_XML_SIZE);
      }

      dos.writeInt(SECTION_ID);

      // +4 for the version
      dos.writeInt(xmlData.length + 4);

      dos.writeInt(VERSION);

      dos.write(xmlData);
   }

   @Override
   public String toString()
   {
      return "Real32InstrumentConfiguration(opticsHardwareVariant = " + opticsHardwareVariant.get()
               + ")";
   }

   /**
    * Simple little tester
    * 
    * @param args ignored
    */
   public static void main(String[] args)
   {
      Real32InstrumentConfiguration rsoRev0 = new Real32InstrumentConfiguration();
      rsoRev0.opticsHardwareVariant().set(Real32OpticsHardwareVariant.RSO_REV_0);

      try
      {
         // Writes a file named configtest.xml to the home directory, replacing any file already
         // there.
         File outFile = new File(FileUtils.homeDir(), "configtest.xml");
         FileOutputStream fos = new FileOutputStream(outFile);
         PCR.getIOSystem().writeToXMLStream(rsoRev0, fos);
         fos.close();
         FileInputStream fis = new FileInputStream(outFile);
         Object o = PCR.getIOSystem().readFromXMLStream(fis);
         fis.close();
         System.out.println(o);
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }

   }

   public static Real32InstrumentConfiguration rsoRev0()
   {
      Real32InstrumentConfiguration ret = new Real32InstrumentConfiguration();
      ret.opticsHardwareVariant.set(Real32OpticsHardwareVariant.RSO_REV_0);
      return ret;
   }

   public static Real32InstrumentConfiguration rsoRev1()
   {
      Real32InstrumentConfiguration ret = new Real32InstrumentConfiguration();
      ret.opticsHardwareVariant.set(Real32OpticsHardwareVariant.RSO_REV_1);
      return ret;
   }

}
