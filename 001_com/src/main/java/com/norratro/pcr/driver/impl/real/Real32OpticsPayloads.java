package com.norratro.pcr.driver.impl.real;

import com.norratro.communications.Payload;

import java.util.List;

/**
 * Program for all the optics acquisitions in a run
 */
public class Real32OpticsPayloads
{

   /**
    * The list is kept as given, not copied, so the caller must not change it afterwards.
    */
   private final List<Payload> payloads;

   private final double singleAcquisitionSeconds;

   public Real32OpticsPayloads(List<Payload> opticsPayloads,
            double singleAcquisitionSeconds)
   {
      this.payloads = opticsPayloads;
      this.singleAcquisitionSeconds = singleAcquisitionSeconds;
   }

   /**
    * @return the optics payloads
    */
   public List<Payload> getPayloads()
   {
      return payloads;
   }

   /**
    * @return the singleAcquisitionSeconds
    */
   public double getSingleAcquisitionSeconds()
   {
      return singleAcquisitionSeconds;
   }

}
