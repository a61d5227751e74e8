package com.norratro.pcr.driver.impl.real;

import com.norratro.pcr.device.run.RunState;

/**
 * The user settings of a run that are interpreted for the hardware optics
 * settings
 */
public interface Real32OpticsSettings
{
   /**
    * @param runState state of the run
    * @return the expected single acquisition time
    */
   double expectedSingleAcquisitionTime(RunState runState);
   
   /**
    * @param runState state of the run
    * @return the expected interval between continuous fluorescence measurements
    */
   double expectedContinuousAcquisitionInterval(RunState runState);

   /**
    * @return whether to use the full hold acquisitions value
    */
   boolean useFullHoldAcquisitionsValue();

   /**
    * Convert the settings into optics payloads
    * 
    * @param totalAcquisitionCount 
    * @param includeSingle
    * @param singleAcquisitionSeconds
    * @return payloads and single acquisition time
    */
   Real32OpticsPayloads toPayloads(int totalAcquisitionCount, boolean includeSingle,
            double singleAcquisitionSeconds);

   /**
    * Persist the settings to the run
    */
   void storeAsRun();

   /**
    * @return whether the user wants to optimise the melt acquisition step
    * automatically
    */
   boolean toOptimiseMeltAcquisitions();

   /**
    * @param variant with which to calculate the factor
    * @return the single acquisition scaling factor for the variant
    */
   double singleAcquisitionScalingFactor(Real32OpticsHardwareVariant variant);

   /**
    * @param variant with which to calculate the factor
    * @return the continuous acquisition scaling factor for the variant
    */
   double continuousAcquisitionScalingFactor(Real32OpticsHardwareVariant variant);
}
