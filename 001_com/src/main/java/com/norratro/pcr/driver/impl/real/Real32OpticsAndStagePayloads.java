package com.norratro.pcr.driver.impl.real;

import com.norratro.communications.Payload;

import java.util.List;

/**
 * A load of {@link Payload}s which execute acquisitions/scans and the 
 * {@link StagePayload}s to move the various dye filters into position
 */
public class Real32OpticsAndStagePayloads
{

   /**
    * Both lists are kept as given, not copied, so changes by the caller show through.
    */
   private final List<Payload> opticsPayloads;

   private final List<StagePayload> stagePayloads;

   public Real32OpticsAndStagePayloads(List<Payload> opticsPayloads,
            List<StagePayload> stagePayloads)
   {
      this.opticsPayloads = opticsPayloads;
      this.stagePayloads = stagePayloads;
   }

   /**
    * @return the optics payloads
    */
   public List<Payload> getOpticsPayloads()
   {
      return opticsPayloads;
   }

   /**
    * @return the stagePayloads
    */
   public List<StagePayload> getStagePayloads()
   {
      return stagePayloads;
   }
}
