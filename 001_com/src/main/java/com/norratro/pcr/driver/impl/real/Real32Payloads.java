/*
 * Builds the Payload objects that make up commands to the instrument. Each payload pairs an
 * integer type code from type() with a marshal() body that writes its arguments as consecutive
 * putInt calls into the supplied ByteBuffer. Each argument therefore takes four bytes in the
 * buffer's byte order, and the order of the calls fixes the wire layout. The lid and time-reset
 * payloads are shared static instances, and every other factory returns a new instance that holds
 * its arguments in final fields or captured finals. The empty() and single() helpers cover
 * commands with no argument or one int.
 */
package com.norratro.pcr.driver.impl.real;

import com.norratro.communications.Payload;
import com.norratro.communications.PayloadAllVersions;
import com.norratro.pcr.driver.real32.diagnostics.ChannelControlSettings;
import com.norratro.pcr.driver.real32.diagnostics.ChannelIndex;

import java.nio.ByteBuffer;

public class Real32Payloads
{
   /**
    * The maximum number of lines that the hardware supports for integration
    */
   public static final int OPTICS_MAX_LINES_INTEGRATION = 5000;

   /**
    * Shared and stateless, so the same instance can be queued any number of times; it writes the
    * command character and then the power value.
    */
   private static final Payload lockLid = new PayloadAllVersions()
         {
            @Override
            public int type()
            {
               return 1;
            }

            @Override
            public void marshal(ByteBuffer buf)
            {
               // The char literal is widened to its int code, so four bytes are written, not one.
               buf.putInt('W'); // Lock lid
               buf.putInt(255); // Set to full power
            }
         };

   private static final Payload resetTime = new PayloadAllVersions()
         {
            @Override
            public int type()
            {
               return 1;
            }

            @Override
            public void marshal(ByteBuffer buf)
            {
               buf.putInt('_');
               buf.putInt(0);
            }
         };

   private static final Payload unlockLid = new PayloadAllVersions()
         {
            @Override
            public int type()
            {
               return 1;
            }

            @Override
            public void marshal(ByteBuffer buf)
            {
               buf.putInt('W'); // Unlock lid
               buf.putInt(255); // Set to full power
            }
         };

   /**
    * @return the unlockLid
    */
   public static final Payload unlockLid()
   {
      return unlockLid;
   }

   /**
    * @return the lockLid
    */
   public static final Payload lockLid()
   {
      return lockLid;
   }

   /**
    * @return the resetTime
    */
   public static final Payload resetTime()
   {
      return resetTime;
   }

   /**
    * Uses a named class rather than single() because it carries two ints, address first and then
    * value.
    */
   public static final Payload writeFPGAMCURegister(int address, int value)
   {
      return new WriteFPGAMCURegisterPayload(address, value);
   }

   /**
    * Temperature and rate are converted to instrument units by Real32Driver when the payload is
    * marshalled, not when it is created, so each marshal call repeats the conversion on the
    * captured values.
    */
   public static Payload diagnosticsStage(final double endPointTemperatureCelsius,
            final double rampRateCelsiusPerSecond)
   {
      return new PayloadAllVersions()
      {
         @Override
         public int type()
         {
            return 196609;
         }

         @Override
         public void marshal(ByteBuffer buf)
         {
            buf.putInt(Real32Driver.celsiusToBentigrade(endPointTemperatureCelsius));
            buf.putInt(Real32Driver.celsiusPerSecondToInstrumentRate(rampRateCelsiusPerSecond));
         }
      };
   }

   public static Payload diagnosticsLidTemperature(final double lidTemperatureCelsius)
   {
      return new PayloadAllVersions()
      {
         @Override
         public int type()
         {
            return 196614;
         }

         @Override
         public void marshal(ByteBuffer buf)
         {
            buf.putInt(Real32Driver.celsiusToBentigrade(lidTemperatureCelsius));
         }
      };
   }

   public static Payload diagnosticsEchoRequest(final int id)
   {
      return new PayloadAllVersions()
      {
         @Override
         public int type()
         {
            return 196617;
         }

         @Override
         public void marshal(ByteBuffer buf)
         {
            buf.putInt(id);
         }
      };
   }

   /**
    * These commands have no body, and only the type code tells them apart.
    */
   public static Payload abort()
   {
      return empty(131074);
   }

   public static Payload start()
   {
      return empty(131075);
   }

   public static Payload endOfProfile()
   {
      return empty(131073);
   }

   public static Payload disableHotStartPreheatBlock()
   {
      return empty(131081);
   }

   public static Payload normalAcquisitions()
   {
      return empty(65552);
   }

   public static Payload separatePosNegAcquisitions()
   {
      return empty(65553);
   }

   public static Payload fpgaDNA()
   {
      return empty(4);
   }

   public static Payload opticsNormalGain(MT9MGain gain)
   {
      return single(65548, gain.registerValue());
   }

   /**
    * The cast keeps only the low 32 bits of the long, so a value above Integer.MAX_VALUE wraps,
    * for example 2147483648 becomes -2147483648.
    */
   public static Payload opticsUsedExcitationTime(long usedExcitationMS)
   {
      return single(65547, (int)usedExcitationMS);
   }

   /**
    * Same time value as opticsUsedExcitationTime but tied to a layer; the excitation time is
    * written first, then the layer index.
    */
   public static Payload opticsUsedExcitationTimeByLayer(long usedExcitationMS, int atLayerIndex)
   {
      return new OpticsUsedExcitationTimeByLayerPayload((int)usedExcitationMS, atLayerIndex);
   }

   public static Payload setHoldAcquisitionCountByLayer(int count, int atLayerIndex)
   {
      return new SetHoldAcquisitionCountByLayerPayload(count, atLayerIndex);
   }

   /**
    * The same long-to-int narrowing as the excitation time applies here.
    */
   public static Payload opticsLightCount(long lightCount)
   {
      return single(65537, (int)lightCount);
   }

   public static Payload opticsDarkModulo(int darkModulo)
   {
      return single(65555, darkModulo);
   }

   public static Payload opticsContinuousDarkModulo(int modulo)
   {
      return single(65556, modulo);
   }

   public static Payload runLightScanGoal(int goal)
   {
      return single(131079, goal);
   }

   /**
    * Returns a fresh payload on each call, and its marshal writes nothing.
    */
   private static Payload empty(final int type)
   {
      return new PayloadAllVersions()
      {

         @Override
         public int type()
         {
            return type;
         }

         @Override
         public void marshal(ByteBuffer buf)
         {
         }
      };
   }

   /**
    * Public so other code can send any command that carries one int; the value is captured when
    * the payload is created.
    */
   public static Payload single(final int type, final int value)
   {
      return new PayloadAllVersions()
      {
         @Override
         public int type()
         {
            return type;
         }

         @Override
         public void marshal(ByteBuffer buf)
         {
            buf.putInt(value);
         }
      };
   }

   /**
    * Address and then value, each written as a full four-byte int.
    */
   public static Payload opticsI2C(final int address, final int value)
   {
      return new PayloadAllVersions()
      {
         @Override
         public int type()
         {
            return 65538;
         }

         @Override
         public void marshal(ByteBuffer buf)
         {
            buf.putInt(address);
            buf.putInt(value);
         }
      };
   }

   public static Payload opticsLinesIntegration(int lines)
   {
      // Clamps into 1..OPTICS_MAX_LINES_INTEGRATION before sending: 0 or a negative value becomes
      // 1, 7000 becomes 5000, and 300 passes unchanged. The result is an I2C write to address
      // 0x09.
      if (lines < 1)
      {
         lines = 1;
      }
      if (lines > OPTICS_MAX_LINES_INTEGRATION)
      {
         lines = OPTICS_MAX_LINES_INTEGRATION;
      }

      return opticsI2C(0x09, lines);
   }

   public static Payload channelControlSettings(ChannelControlSettings settings)
   {
      // These ten values are read now, so later changes to the settings do not alter this payload.
      // The cast expects channelIndex to hold a ChannelIndex and throws ClassCastException
      // otherwise.
      final int ch = ((ChannelIndex)settings.channelIndex().get()).index();
      final int ti = settings.temperatureI().get();
      final int tp = settings.temperatureP().get();
      final int cp = settings.currentP().get();
      final int limitHi = settings.currentLimitHi().get();
      final int limitLo = settings.currentLimitLo().get();
      final int limitPWMUp = settings.slewHi().get();
      final int limitPWMDown = settings.slewLo().get();
      final int pwmHi = settings.pwmHi().get();
      final int pwmLo = settings.pwmLo().get();

      return new PayloadAllVersions()
      {
         @Override
         public int type()
         {
            return 196613;
         }

         @Override
         public void marshal(ByteBuffer buf)
         {
            // The wire order differs from the read order above, with current P before temperature
            // P and I. Only the marshal order sets the layout, so reordering these lines moves
            // values into different slots.
            buf.putInt(ch);
            buf.putInt(cp);
            buf.putInt(tp);
            buf.putInt(ti);
            buf.putInt(limitHi);
            buf.putInt(limitLo);
            buf.putInt(limitPWMUp);
            buf.putInt(limitPWMDown);
            buf.putInt(pwmHi);
            buf.putInt(pwmLo);
            // Unlike the values captured above, the two iterm values are read from the settings
            // each time marshal runs, so they reflect the settings at that moment.
            buf.putInt(settings.itermHi().get());
            buf.putInt(settings.itermLo().get());
         }
      };
   }

   /**
    * Writes the count first, then the layer index.
    */
   private static final class SetHoldAcquisitionCountByLayerPayload extends PayloadAllVersions
   {
      private final int count;

      private final int layerIndex;

      public SetHoldAcquisitionCountByLayerPayload(int count, int layerIndex)
      {
         this.count = count;
         this.layerIndex = layerIndex;
      }

      @Override
      public int type()
      {
         return 131082;
      }

      @Override
      public void marshal(ByteBuffer buf)
      {
         buf.putInt(count);
         buf.putInt(layerIndex);
      }
   }

   private static final class OpticsUsedExcitationTimeByLayerPayload extends PayloadAllVersions
   {
      private final int excitationTime;

      private final int layerIndex;

      public OpticsUsedExcitationTimeByLayerPayload(int usedExcitationTime, int layerIndex)
      {
         this.excitationTime = usedExcitationTime;
         this.layerIndex = layerIndex;
      }

      @Override
      public int type()
      {
         return 65554;
      }

      @Override
      public void marshal(ByteBuffer buf)
      {
         buf.putInt(excitationTime);
         buf.putInt(layerIndex);
      }
   }

   /**
    * Private constructor, so instances are made only through writeFPGAMCURegister.
    */
   private static final class WriteFPGAMCURegisterPayload extends PayloadAllVersions
   {
      private final int address;

      private final int value;

      private WriteFPGAMCURegisterPayload(int address, int value)
      {
         this.address = address;
         this.value = value;
      }

      @Override
      public int type()
      {
         return 5;
      }

      @Override
      public void marshal(ByteBuffer buf)
      {
         buf.putInt(address);
         buf.putInt(value);
      }
   }

}
