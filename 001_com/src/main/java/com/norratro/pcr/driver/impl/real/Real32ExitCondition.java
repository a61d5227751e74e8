/*
 * Decides, packet by packet, whether an exchange with the instrument should stop. An
 * abort-complete packet ends it as aborted, and a progress packet of type End ends it as complete.
 * A string message beginning OUT_FIFO_OVERFLOW, in any letter case, asks for an abort, and every
 * other packet continues.
 */
package com.norratro.pcr.driver.impl.real;

import com.norratro.communications.ExitCondition;
import com.norratro.communications.Packet;

class Real32ExitCondition implements ExitCondition
{

   public Real32ExitCondition()
   {
   }

   @Override
   public ExitType exitOn(Packet p)
   {
      if (p.type() == Real32Headers.ABORT_COMPLETE)
      {
         return ExitType.ABORTED;
      }
      else if (p.type() == Real32Headers.STR_MSG)
      {
         // String returned as error
         String message = StringMessagePacket.unmarshal(p.data());
         // Upper-casing first makes the prefix match case-insensitive.
         if (message.toUpperCase().startsWith("OUT_FIFO_OVERFLOW"))
         {
            return ExitType.SHOULD_BE_ABORTED;
         }
         else
         {
            return ExitType.CONTINUE;
         }
      }
      else if (p.type() == Real32Headers.PROGRESS)
      {
         ProgressPacket packet = ProgressPacket.unmarshal(p.data());
         if (packet.type == ProgressPacket.ProgressType.End)
         {
            return ExitType.COMPLETE;
         }
      }
      // Progress packets of any type other than End also fall through to here.
      return ExitType.CONTINUE;
   }
}
