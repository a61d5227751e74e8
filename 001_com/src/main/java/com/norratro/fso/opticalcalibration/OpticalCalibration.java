package com.norratro.fso.opticalcalibration;

import com.norratro.fso.impl.LinearSpectralWavelengths;
import com.norratro.fso.mask.RegionMask;
import com.norratro.imaging.image.BinaryImage;
import com.norratro.imaging.image.ImageStream;
import com.norratro.imaging.image.impl.BinaryImageFileLoader;
import com.norratro.maths.curve.CurveUtils;
import com.norratro.maths.curve.SavitskyGolayFilter;
import com.norratro.maths.function.NormalPeak;
import com.norratro.maths.function.NormalPeakIntegral;
import com.norratro.maths.function.Polynomial;
import com.norratro.maths.interval.Interval;
import com.norratro.maths.interval.IntervalDefault;
import com.norratro.pcr.PCR;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.tornetro.bean.Bean;
import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.concurrency.CancellableResponse;
import org.tornetro.io.filetypes.FileLoader;
import org.tornetro.io.filetypes.FileSaver;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.io.filetypes.impl.FileTypeDefault;
import org.tornetro.io.filetypes.impl.IOFileLoader;
import org.tornetro.io.filetypes.impl.IOFileSaver;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Immutable;
import org.tornetro.task.Task;
import org.tornetro.task.impl.BuildTask;
import org.tornetro.task.impl.TaskExecutor;
import org.tornetro.transformer.PathStep;
import org.tornetro.util.GeneralUtils;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/** Holds all information necessary to perform
 * optical calibrations in PCR.
 *
 */
public class OpticalCalibration extends BeanDefault
{
    private final static Logger logger = GeneralUtils.logger(OpticalCalibration.class);
  
  private static final double FILTER_SD = 0.5;
  private static final int FILTER_RADIUS = 10;
  private static final int SAVITSKY_POINTS = 11;
  
  private static final boolean useNormalFilter = true;

  private static final NormalPeak normalFilter = new NormalPeak(10);
  
  private final Prop<BinaryImage> image;
  private final Prop<BinaryImage> darkImage;
  private final Prop<BinaryImage> flatImage;
  private final Prop<BinaryImage> whiteLightImage;
  private final Prop<RegionMask> mask;
  private final Prop<Double> droop;

  private final Prop<BinaryImage> correctionImage;
  private final Prop<BinaryImage> correctionDarkImage;
  private final Prop<RegionMask> correctionMask;
  
  private final Prop<Double> scale;
  
  private final Prop<CList<OpticalCalibrationResult>> results;
  
  private final Prop<CList<OpticalCalibrationFrame>> frames;
  private final Prop<CList<OpticalCalibrationFrameResult>> frameResults;
    
    private final Prop<Double> lowerWavelength;
    private final Prop<Double> upperWavelength;
    private final Prop<Double> lowerWavelengthSpread;
    private final Prop<Double> upperWavelengthSpread;
    private final Prop<Double> maxExcitationWavelength;
  
  private final Prop<WhiteLightCurves> whiteLightCurves;
  private final Prop<WhiteLightCurves> calculatedWhiteLightCurves;
  private final Prop<Double> progress;
  private final double whiteLightWavelengthInterval = 2;
  private final double whiteLightFilterSD = 2;
  
  private TaskExecutor taskExe;
  
  private static final FileType FILE_TYPE = new FileTypeDefault(FileTypeDefault.ext("Optical Calibration", ".ocf"));
  private static final FileLoader<OpticalCalibration> FILE_LOADER =
      new IOFileLoader<OpticalCalibration>(PCR.getIOSystem(), OpticalCalibration.class, FILE_TYPE);
  private static final FileSaver<OpticalCalibration> FILE_SAVER =
      new IOFileSaver<OpticalCalibration>(PCR.getIOSystem(), FILE_TYPE);
  
  public static final FileLoader<OpticalCalibration> fileLoader()
  {
    return FILE_LOADER;
  }
  
  public static final FileSaver<OpticalCalibration> fileSaver()
  {
    return FILE_SAVER;
  }
  
  public OpticalCalibration()
  {
    image = editable(BinaryImage.class, "image", (Immutable) null);
    flatImage = editable(BinaryImage.class, "flatImage", (Immutable) null);
    whiteLightImage = editable(BinaryImage.class, "whiteLightImage", (Immutable) null);
    correctionImage = editable(BinaryImage.class, "correctionImage", (Immutable) null);
    correctionDarkImage = editable(BinaryImage.class, "correctionDarkImage", (Immutable) null);
    darkImage = editable(BinaryImage.class, "darkImage", (Immutable) null);
    mask = editable(RegionMask.class, "mask", (Bean) null);
    correctionMask = editable(RegionMask.class, "correctionMask", (Bean) null);
    scale = ranged("scale", 0.5, 0.1, 10.0);
    droop = editable("droop", 0.0);
    progress = editable("progress", 0.0);
    
    lowerWavelength = editable("lowerWavelength", 520.0);
    upperWavelength = editable("upperWavelength", 540.0);
    lowerWavelengthSpread = editable("lowerWavelengthSpread", 5.0); // TODO Set appropriate defaults
    upperWavelengthSpread = editable("upperWavelengthSpread", 5.0); // TODO Set appropriate defaults
    maxExcitationWavelength = editable("maxExcitationWavelength", 535.0);
    
    // Results and frame results are replaced as a whole by the analysis, so undo on them is
    // switched off.
    results = createList(OpticalCalibrationResult.class, "results");
    // Don't allow undo
    results.features().putMetadata("Do not undo");
    
    // Note that the results list is never editable directly
    frameResults = createList(OpticalCalibrationFrameResult.class, "frameResults");
    // Don't allow undo (frame results list is only even modified by the analysis task, which runs as a whole, therefore having an undo feature would cause complications)
    frameResults.features().putMetadata("Do not undo");
    
    frames = editableList(OpticalCalibrationFrame.class, "frames");
    
    whiteLightCurves = editable(WhiteLightCurves.class, "whiteLightCurves", (Bean) null);
    calculatedWhiteLightCurves = editable(WhiteLightCurves.class, "calculatedWhiteLightCurves", (Bean) null);
    
    // Any change to these inputs reruns the whole analysis on the executor; scale and droop are
    // not listed, so changing them does not trigger a rerun.
    Task task = BuildTask
        .on(mask, image, frames, darkImage, correctionDarkImage, correctionImage, correctionMask,
            lowerWavelength, lowerWavelengthSpread, upperWavelength, upperWavelengthSpread,
            flatImage, whiteLightImage,
            maxExcitationWavelength,
            whiteLightCurves)
        .withResponse(new CancellableResponse()
        {
          public void respond(AtomicBoolean cancel)
          {
            runAnalysis(cancel);
          }
        });
    
    taskExe = new TaskExecutor(task);
  }
  
  
  
  /** Analyses a single frame and returns the result
   * 
   * @param frame
   * @param channels
   * @param width
   * @param wellCount
   * @return a result for the given calibration frame, or a result with an empty list of well results if the frame has no image
   */
  private static OpticalCalibrationFrameResult analyseFrame(final OpticalCalibrationFrame frame,
      final int channels, final int width, final int wellCount, RegionMask maskToUse,
      final Map<OpticalCalibrationFrameWellResult, double[]> spectraOut,
      final ImageStream bgStream)
  {
    
    // Just return a result with no wells if this calibration frame has no image
    if (frame.image().get() == null)
    {
      // A frame with no image still gets a result, but with no wells, so later per-well loops skip
      // it through their size check.
      return new OpticalCalibrationFrameResult(frame.useForCorrection().get());
    }
    
    List<SpectralCalibrationThreshold> thresholds = new ArrayList<>(frame.thresholds().get());
    
    // Create a list of well results we will assign to the frame later
    List<OpticalCalibrationFrameWellResult> wellResults = new ArrayList<>(wellCount);
    
    final ImageStream imStream = frame.image().get().createStream();
    
        for (int well = 0; well < wellCount; well++)
        {
          // The mask must hold at least wellCount emission positions, and wellCount is taken from
          // that same mask in runAnalysis, so a correction mask with fewer positions than the main
          // mask fails here.
          Vec pos = maskToUse.emissionPositions().get().get(well);

          double[] spectrum = null;
          try
          {
            spectrum = SpectralExtractionUtils.extract(pos, channels, width, imStream, bgStream);             
          }
          catch (ExtractException e1)
          {
            // No extraction
            spectrum = new double[channels];
          }
          
          // TODO: Implement smoothing parameters as Precompile beans
          SavitskyGolayFilter sg = new SavitskyGolayFilter(SAVITSKY_POINTS, 2, 1);
          List<Vec> rawCurve = Vecs.toCurve(spectrum, 0);
          
          // yScale normalises the curve so that its highest y value becomes 1 before filtering; an
          // all-zero spectrum, such as one that failed extraction, gives an infinite scale.
          double yScale = 1.0 / rawCurve.get(CurveUtils.findBoundIndex(rawCurve, true, 1)).y();
          
          List<Vec> filteredCurve = CurveUtils.filterUsingDistributionFunction(CurveUtils.scale(rawCurve,
              Vecs.xy(1, yScale)), normalFilter);
          
          List<Vec> peakChannelLocations = new ArrayList<>(thresholds.size());
          List<Vec> channelToWavelength = new ArrayList<>(thresholds.size());
          List<Vec> wavelengthToIntensity = new ArrayList<>(thresholds.size());
          
          // TODO Set max wavelength as appropriate
          for (SpectralCalibrationThreshold threshold : thresholds)
          {
            // Find the maximum between the threshold min and max threshold values
            Vec peakPos = findMaxAndQuadraticInterpolate(filteredCurve, new IntervalDefault(threshold.minX().get(), threshold.maxX().get()));
            
            // Only accept peaks whose filtered height is above threshold
            if (peakPos != null && peakPos.y() > threshold.y().get())
            {
              peakChannelLocations.add(peakPos);
              channelToWavelength.add(Vecs.xy(peakPos.x(), threshold.wavelength().get()));
              
              // Dividing by yScale undoes the normalisation, so norm is the peak height in raw
              // units. The correction factor is the expected intensity over that raw height: for
              // an expected 1.0 and a raw height of 250 it is 0.004.
              double norm = peakPos.y() / yScale;
              wavelengthToIntensity.add(Vecs.xy(threshold.wavelength().get(), threshold.intensity().get() / norm));
            }         
          }

          OpticalCalibrationFrameWellResult res = new OpticalCalibrationFrameWellResult(rawCurve, filteredCurve,
              peakChannelLocations, channelToWavelength, wavelengthToIntensity);

          // Update the well result
          wellResults.add(res);
          
          // Put the spectrum in an output map for now -- the results will be updated later so that nanometre
          // calculations can make use of the intensity correction factor from all wells in all frames being used for calibration (and the channel-to-wavelength calibration from the well being considered)
       spectraOut.put(res, spectrum);
        }
        
    // Create a frame result with the well results
    OpticalCalibrationFrameResult fRes = new OpticalCalibrationFrameResult(frame.useForCorrection().get());
    fRes.results().get().replace(wellResults);
    return fRes;
    
  }
  
  /** Given a curve, finds the maximum Y-value between the thresholds xMin and xMax
   Then, does a quadratic interpolation between that maximum, the point before, and the point after
   This returns the interpolated peak X and Y values
   *
   * @param curve
   * @param interval
   * @return the interpolated peak, or null if no point lies in the interval
   */
  private static Vec findMaxAndQuadraticInterpolate(List<Vec> curve, Interval interval)
  {
    int i = CurveUtils.findBoundIndexInComponentInterval(curve, true, 1, interval, 0);
      if (i == -1)
  {
    return null;
  }
  
    // If it is at the ends, leave it
    if (i == 0 || i == curve.size() - 1)
    {
      return curve.get(i);
    }
    
    // Otherwise, check the previous and next y-vals
    
    if (!interval.containsValue(curve.get(i - 1).x())
        || !interval.containsValue(curve.get(i + 1).x()))
    {
      return curve.get(i);
    }
    else
    {
      // If all fine, interpolate a quadratic between the three highest points
    Polynomial quad =
        Polynomial.quadraticFromThreePoints(curve.get(i - 1), curve.get(i), curve.get(i + 1));
    
    // The max of ax^2 + bx + c is where 2ax + b = 0 => x = -b/2a
      double x = -quad.parameter(1) / (2 * quad.parameter(2));
    
      // But we have to limit the interpolated position to the given interval
      x = interval.limitValue(x, Interval.LimitMethod.CLIP_LIMIT);
    
      // Now return this highest point
      return Vecs.xy(x, quad.applyPrimitive(x));
    }
  }
  
  /** Maps the given frame results into a nanometre position.
   * <p>Iterates through the wells, and calculates the nanometre spectrum for any well where
   * there is a well result with a calibration result
   * 
   * @param frame
   * @param list
   * @param wavelengths 
   * @param spectra 
   */
  private static void calculateNanometre(
      final OpticalCalibrationFrameResult frame, final List<OpticalCalibrationResult> list,
      LinearSpectralWavelengths wavelengths, final Map<OpticalCalibrationFrameWellResult, double[]> spectra)
  {
    
    final boolean correct = frame.useForCorrection().get();
    
    int well = 0;
    // Well results are matched to calibration results by position, so list must have at least as
    // many entries as the frame has well results.
    for (final OpticalCalibrationFrameWellResult wellRes : frame.results().get())
    {
          
          double[] data = spectra.get(wellRes);
      double[] corr;
      
      ChannelToWavelengthSpectrumConverter conv;
      
      if (correct)
      {
        conv = list.get(well).converterCorrected().get();
      }
      else
      {
        conv = list.get(well).converter().get();
      }
      
      System.out.println("Well " + well + " ICF at 500 = "
          + conv.getWavelengthToIntensityCorrectionFactorFunction().applyPrimitive(500));
      System.out.println("Well " + well + " ICF at 600 = "
          + conv.getWavelengthToIntensityCorrectionFactorFunction().applyPrimitive(600));
      
          // Spectra are converted with unity intensity correction, so the nanometre spectrum
          // reflects only the wavelength mapping of the chosen converter.
          corr = conv.withUnityIntensityCorrection().convert(data);
          
          // Record the corrected data after re-calibration as points in nanometre value
          List<Vec> nm = new ArrayList<>(corr.length);
          
          for (int ch = 0; ch < corr.length; ch++)
          {
            nm.add(Vecs.xy(wavelengths.indexToWavelength(ch), corr[ch]));
          }
          
      wellRes.nanometreSpectrum().get().replace(nm);
      
      well++;
    }
  }
  
  // TODO background images etc
  private void runAnalysis(AtomicBoolean b)
  {   
// TODO: Make the progress split up properly (frame bar has changed size, well bar unchanged)
    final double frameBarOffset = 0;
    final double frameBarProportion = 0.5;
    final double wellBarOffset = 0.5;
    final double wellBarProportion = 0.5;
    
    
    // Without a mask or main image, no analysis happens and the earlier results and progress stay
    // as they were.
    if (mask.get() == null || image.get() == null) return;
    
    int channels = mask.get().channels().get();
    int width = mask.get().width().get();
    int wellCount = mask.get().emissionPositions().get().size();
    
    RegionMask maskUncorrected = mask.get();
    RegionMask maskCorrected = correctionMask.get();
    
    // Create a map of well results to spectra for deferred processing
    final Map<OpticalCalibrationFrameWellResult, double[]> spectra = new HashMap<>();
    
    ImageStream darkStream = null;
    if (darkImage.get() != null)
    {
      darkStream = darkImage.get().createStream();
    }
    
    ImageStream flatStream = null;
    if (flatImage.get() != null)
    {
      flatStream = flatImage.get().createStream();
    }
    
    ImageStream whiteLightStream = null;
    if (whiteLightImage.get() != null)
    {
      whiteLightStream = whiteLightImage.get().createStream();
    }
    
    ImageStream correctionDarkStream = null;
    if (correctionDarkImage.get() != null)
    {
      correctionDarkStream = correctionDarkImage.get().createStream();
    }
    
    boolean flatData = (flatImage().get() == null || correctionMask().get() == null) ? false : true;
    
    
    boolean usesCorrection = false;
    
    // Iterate through all frames, generating the data for their results
    
    List<OpticalCalibrationFrame> frameListSnapshot = new ArrayList<>(frames.get());
    
    List<OpticalCalibrationFrameResult> newFrameResults = new ArrayList<>();
    double total = frameListSnapshot.size();
    double c = 0.0;
    for (OpticalCalibrationFrame frame : frameListSnapshot)
    {
      // Correction frames are analysed with the correction mask and the correction dark stream,
      // and all other frames with the main mask and dark stream. A correction frame with no
      // correction mask set cannot be analysed.
      newFrameResults.add(analyseFrame(frame, channels, width, wellCount,
          frame.useForCorrection().get() ? maskCorrected : maskUncorrected, spectra, 
              frame.useForCorrection().get() ? correctionDarkStream : darkStream
              ));
      
      if (frame.useForCorrection().get())
      {
        usesCorrection = true;
      }
      
      progress.set(frameBarOffset + c / total * frameBarProportion);
      c++;
    }
    
    // Now we have calculated all frames, set the frame results prop
    frameResults.get().replace(newFrameResults);
    
    
    List<OpticalCalibrationResult> newResults = new ArrayList<>(wellCount);
    List<WhiteLightCurve> allWhiteLightCurves = new ArrayList<>(wellCount);
    
    // The wavelength grid is fixed by this factory rather than by the mask's channel count.
    LinearSpectralWavelengths wavelengths = LinearSpectralWavelengths.createForStantz();
    
    // Iterate through all wells
    
    List<List<Vec>> channelsPerWellSplit = new ArrayList<>(wellCount);
    List<List<Vec>> correctionFactorsPerWellSplit = new ArrayList<>(wellCount);
    
    
    for (int well = 0; well < wellCount; well++)
    {
      List<Vec> channelsToWavelength = new ArrayList<>(32); // Arbitrary initial capacity
      List<Vec> wavelengthToCorrectionFactor = new ArrayList<>(32); // Arbitrary initial capacity
      for (OpticalCalibrationFrameResult res : newFrameResults)
      {
                // Correction frames are left out of the base calibration here; they only
                // contribute the offset and the correction lists in the next loop.
                if (res.useForCorrection().get()) continue;
                
        // In each frame, iterate through all the peaks and add them all together
        
        // If there are fewer wells in this calibration frame than the number of wells, do
        // nothing.
        
        CList<OpticalCalibrationFrameWellResult> wellResultList = res.results().get();
        
        if (wellResultList.size() > well)
        {
          OpticalCalibrationFrameWellResult eachResult = wellResultList.get(well);
          
          // Channel to wavelength
          channelsToWavelength.addAll(eachResult.channelToWavelength().get());
          
          // Wavelength to correction factor
          wavelengthToCorrectionFactor.addAll(eachResult.wavelengthToIntensityCorrectionFactor()
              .get());
        }
      }
      channelsPerWellSplit.add(channelsToWavelength);
      correctionFactorsPerWellSplit.add(wavelengthToCorrectionFactor);
    }
    
    // Calculate mean channels
    final boolean middleout = true;
    
    if (middleout)
    {
      // Wells 0 to 16 and 17 to 33, as far as the mask has them, each get their mean curve.
      // Wells from 34 upward keep their own curves.
      calculateMeanChannelToWavelength(channelsPerWellSplit, 0, Math.min(17, wellCount));
      calculateMeanChannelToWavelength(channelsPerWellSplit, 17, Math.min(34, wellCount));
    }
    
    for (int well = 0; well < wellCount; well++)
    {
      
      List<Vec> channelsToWavelength = channelsPerWellSplit.get(well);
      List<Vec> wavelengthToCorrectionFactor = correctionFactorsPerWellSplit.get(well);
      
      List<Vec> channelsToWavelengthCorrected = new ArrayList<>(32); // Arbitrary initial capacity
      List<Vec> wavelengthToCorrectionFactorCorrection = new ArrayList<>(32); // Arbitrary initial capacity
      
      for (OpticalCalibrationFrameResult res : newFrameResults)
      {
        if (!res.useForCorrection().get()) continue;
        
        // In each frame, iterate through all the peaks and add them all together
        
        // If there are fewer wells in this calibration frame than the number of wells, do
        // nothing.
        
        CList<OpticalCalibrationFrameWellResult> wellResultList = res.results().get();
        
        if (wellResultList.size() > well)
        {
          OpticalCalibrationFrameWellResult eachResult = wellResultList.get(well);
          
          // Channel to wavelength
          channelsToWavelengthCorrected.addAll(eachResult.channelToWavelength().get());
          
          // Wavelength to correction factor
          wavelengthToCorrectionFactorCorrection.addAll(eachResult
              .wavelengthToIntensityCorrectionFactor().get());
        }
      }
      
      double zero1 = 0.5;
      double zero2 = 0.5;
      
      ChannelToWavelengthSpectrumConverter conv = new ChannelToWavelengthSpectrumConverter(
          channelsToWavelength, wavelengthToCorrectionFactor, wavelengths, zero1, channels,
          10);
      ChannelToWavelengthSpectrumConverter oldConv = conv;
      
      ChannelToWavelengthSpectrumConverter convCorrected = oldConv;
      
      // The offset is the channel difference at the first correction point only: if that point is
      // at channel 100.0 for 530 nm, and the uncorrected converter maps 530 nm to channel 98.5,
      // every calibration point shifts by +1.5 channels. Later points from correction frames only
      // feed the result record.
      if (usesCorrection && !channelsToWavelengthCorrected.isEmpty())
      {
        // Select the first correction data point and use it to calculate the wavelength
        // offset
        Vec channelVV = channelsToWavelengthCorrected.get(0);
        
        double channel = channelVV.x();
        double nmCorr = channelVV.y();
        
        // What does this channel mean in terms of the wavelength using the original
        // calibration data? When we subtract that, it will be in offset points
        final double offset =
            channel - conv.getWavelengthToChannelFunction().applyPrimitive(nmCorr);
        
        final double rotation = 0;
        
        // Shift the calibration points by the channel offset
        channelsToWavelength =
            CurveUtils.translate(channelsToWavelength, Vecs.xy(offset, rotation));
        
        // Rebuild the corrected converter from the shifted calibration points
        convCorrected =
            new ChannelToWavelengthSpectrumConverter(channelsToWavelength,
                wavelengthToCorrectionFactor, wavelengths, zero2, channels, 10);
      }
      
      List<Vec> whiteLightCurve = new LinkedList<>();
      
      // THIS USES THE CORRECTION MASK AS THIS IS THE ONE THAT IS RELOCATED TO TAKE INTO ACCOUNT POSITIONING VARIATIONS.
    RegionMask maskForWhiteLight = correctionMask().get();
      
      if (whiteLightStream == null)
      {
        System.out.println("SKIPPING white light calibration - no image");
      }
      else
      {
        // Calculate the white light calibration
        Vec whiteLightPos = maskForWhiteLight.emissionPositions().get().get(well);

        try
        {
          double[] wlData =
              SpectralExtractionUtils.extract(whiteLightPos, channels, width, whiteLightStream, null);

          // The white light data is read through the unity-intensity version of the corrected
          // converter, so only the channel-to-wavelength mapping affects the curve and earlier
          // correction factors do not feed back into it.
          ChannelToWavelengthSpectrumConverter oldConvCorrect = convCorrected.withUnityIntensityCorrection();

          wavelengthToCorrectionFactor = new ArrayList<>();
          
          // Samples run every whiteLightWavelengthInterval (2 nm) from the wavelength of index 0
          // up to, but not including, the wavelength one past the last index.
          for (double nm = wavelengths.indexToWavelength(0); nm < wavelengths.indexToWavelength(wavelengths.size()); nm += this.whiteLightWavelengthInterval)
          {
            double intValue = oldConvCorrect.intensityAtWavelengthWithFilterSD(wlData, nm, this.whiteLightFilterSD);
            whiteLightCurve.add(Vecs.xy(nm, intValue));
            // The correction factor is the reciprocal of the white light intensity, so a channel
            // reading 0.5 is doubled and a zero reading gives an infinite factor.
            wavelengthToCorrectionFactor.add(Vecs.xy(nm, 1.0 / intValue));
          }

            // So that the white light figure can be compared on the graph to the measured values, with IC functions changed:
            convCorrected =
                new ChannelToWavelengthSpectrumConverter(channelsToWavelength,
                    wavelengthToCorrectionFactor, wavelengths, zero2, channels, 10);

        }
        catch (ExtractException e)
        {
          logger.log(Level.WARNING,
              "Couldn't extract region for flat field correction, well " + well, e);
        }
        
      }
      
      // Imported white light curves, if present, replace the calculated ones
      WhiteLightCurves wlcs = whiteLightCurves.get();
      
      if (wlcs == null)
      {
        System.out.println("Skipping imported white light curves correction - no values");
      }
      else
      {
        // Imported curves are looked up by well index, so the imported set must hold at least
        // wellCount curves. When present, they override any calculated white light factors, and
        // the later flat scaling is then applied on top of them.
        WhiteLightCurve wlc = wlcs.whiteLightCurves().get().get(well);
        wavelengthToCorrectionFactor = new ArrayList<>();
        whiteLightCurve = new ArrayList<>();
        
        for (Vec interp : wlc.curve().get())
        {
          whiteLightCurve.add(interp);
          wavelengthToCorrectionFactor.add(Vecs.xy(interp.x(), 1.0/interp.y()));
        }
        convCorrected = new ChannelToWavelengthSpectrumConverter(channelsToWavelength,
            wavelengthToCorrectionFactor, wavelengths, zero2, channels, 10);
      }
      
      
      List<Vec> flatMeasured = new LinkedList<>();
      List<Vec> flatExpected = new LinkedList<>();
      double flatVal = 0;
      
      // flatData also requires correctionMask, because the flat position is read from the
      // correction mask; a flat image without a correction mask skips this block entirely.
      if (!flatData)
      {
            System.out.println("SKIPPING flat field calibration - no image");
      }
         else
         {
         Vec flatPos = maskForWhiteLight.emissionPositions().get().get(well);
        
        try
        {
          // Apply convCorrected to the measured data so that we can detect errors in the flat field etc
          
          // Calculate the spectrum data. When we map the channels to their actual wavelengths, these can't also have adjustments for intensity errors, so just get the measured data
          double[] flatSpectrum =
              SpectralExtractionUtils.extract(flatPos, channels, width, flatStream, null);
          
          // When doing the below, we use convCorrected. We want the measurements to tell us whether the adjustments are accurate, which is done by getting them to alter the spectrum and seeing if the adjusted spectrum looks like what it should look like
          flatSpectrum = convCorrected.convert(flatSpectrum);
          
          
          
          flatMeasured = new ArrayList<>(flatSpectrum.length);
          
          for (int i = 0; i < flatSpectrum.length; i++)
          {
            flatMeasured.add(Vecs.xy(wavelengths.indexToWavelength(i), flatSpectrum[i]));
          }
          
          // Calculate the flat indicator
          
          // We include both measured and expected to allow diagnosis of issues with flatType calibration
          
          // Also check the flatType spectrum
          // We expect the spectrum to match two normal peak integrals between two wavelengths:
        
            NormalPeakIntegral integralLower = NormalPeakIntegral.makeUnitAreaIntegral(lowerWavelength.get(), lowerWavelengthSpread.get());
            // The upper integral is built with a negated spread so that it falls across
            // upperWavelength while the lower one rises across lowerWavelength; their product is
            // the expected band-pass shape between the two wavelengths.
            NormalPeakIntegral integralUpper = NormalPeakIntegral.makeUnitAreaIntegral(upperWavelength.get(), -upperWavelengthSpread.get());
          
          flatExpected = new ArrayList<>(flatSpectrum.length);
          
          for (int i = 0; i < flatSpectrum.length; i++)
          {
            double nm = wavelengths.indexToWavelength(i);
            
            flatExpected.add(Vecs.xy(wavelengths.indexToWavelength(i),
                integralLower.applyPrimitive(nm) * integralUpper.applyPrimitive(nm)));
            
          }
          
          double top = 0;
          double bottom = 0;
          
          // Compare the data by comparing at each point over all wavelengths
          
          // TODO: at the moment it is a regression so we can't assume they are the same area. when sorted can do this.
          
          for (int i = 0; i < flatSpectrum.length; i++)
          {
            double dataValue = flatMeasured.get(i).y();
            double expectedValue = flatExpected.get(i).y();
            
            top += dataValue * expectedValue;
            bottom += expectedValue;
          }
          
          // The top is the sum of all obs * exp values
          // The bottom is the sum of all exp values
          // The correction factor is the top / bottom
          
          flatVal = top / bottom;
          
          // Rescale the converter based on this adjustment
          
          wavelengthToCorrectionFactor = CurveUtils.scale(wavelengthToCorrectionFactor,
              Vecs.xy(1, 1.0/flatVal));
          
          
          
          convCorrected =
              new ChannelToWavelengthSpectrumConverter(channelsToWavelength,
                  wavelengthToCorrectionFactor, wavelengths, zero2, channels, 10);
          
          }
        catch (ExtractException e)
        {
          logger.log(Level.WARNING,
              "Couldn't extract region for flat field correction, well " + well, e);
        }
      
    }
      
      
      // Finds the channel for doing the correction based on the *final* converter (i.e. including white light and laser adjustments)
      final int laserChannel =
          (int) convCorrected.getWavelengthToChannelFunction().applyPrimitive(
              maxExcitationWavelength.get());
      
      System.out.println("Emission channel for \t" + well + "\tis\t" + laserChannel);
      
      OpticalCalibrationResult result =
          new OpticalCalibrationResult(channelsToWavelength, wavelengthToCorrectionFactor, oldConv,
              channelsToWavelengthCorrected, wavelengthToCorrectionFactorCorrection,
              convCorrected, flatMeasured, flatExpected, flatVal, whiteLightCurve, laserChannel,
              1024);
      
      newResults.add(result);
      
      allWhiteLightCurves.add(new WhiteLightCurve(whiteLightCurve));
      
      progress.set(wellBarOffset + ((double) well / wellCount) * wellBarProportion);
    }

    
   // Iterate again through the new results, adjusting them to the corrected nanometre curve
   for (OpticalCalibrationFrameResult rs : newFrameResults)
   {
          calculateNanometre(rs, newResults, wavelengths, spectra);
   }
    
   
   // Update the fixedPointFlat values
   if (flatData)
   {
     // Starting the maximum at zero means that if every flat value is zero or negative, maxFlat
     // stays 0 and every factor becomes 0, or NaN cast to 0 for a zero flat value.
     double maxFlat = 0;
     for (final OpticalCalibrationResult r : newResults)
     {
       double fl = r.flatValue().get();
       
       if (fl > maxFlat) maxFlat = fl;
     }
     
     
     int wellNo = 0;
     for (final OpticalCalibrationResult r : newResults)
     {
       // The fixed-point factor is maxFlat over this well's flat value, scaled by 1024; for
       // example with maxFlat 2.0 and flatValue 1.6 the factor is (int)(1024 * 1.25) = 1280. The
       // brightest well always gets exactly 1024, and the cast truncates toward zero.
       int fixedFactor = (int) (1024.0 * (maxFlat / r.flatValue().get()));
       
       // New factor = e.g. for fl = maxFlat, Fl * futureFactor = maxFl
       // futureFactor = maxFl/Fl
       // but we need futureFactor * 1024
       
       r.fixedPointFlatCorrectionFactor().set(fixedFactor);
       
       System.out.println("Factor for \t" + wellNo + "\tis\t" + fixedFactor);
       wellNo++;
     }
   }
   
    
    results.get().replace(newResults);
    calculatedWhiteLightCurves.set(new WhiteLightCurves(allWhiteLightCurves));
    
    progress.set(1.0);
  }
  
  /**
   * Replaces the channel-to-wavelength curves of wells min (inclusive) to max (exclusive)
   * with their component-wise mean.
   * 
   * @param cpws
   * @param min
   * @param max
   */
  private void calculateMeanChannelToWavelength(List<List<Vec>> cpws,
      final int min, final int max)
  {   
    // Every well in the range receives the same list object, so a later change to one well's list
    // would show in all of them.
    List<List<Vec>> toMean = new ArrayList<>();
    
    for (int i = min; i < max; i++)
    {
      toMean.add(cpws.get(i));
    }
    
    
    List<Vec> mean = CurveUtils.meanByComponent(toMean, 1);
    
    for (int i = min; i < max; i++)
    {
      cpws.set(i, mean);
    }
  }

  public void dispose()
  {
    taskExe.dispose();
  }
  
  public Prop<BinaryImage> image()
  {
    return image;
  }
  
  public Prop<BinaryImage> whiteLightImage()
  {
    return whiteLightImage;
  }
  
  public Prop<BinaryImage> flatImage()
  {
    return flatImage;
  }
  
  /**
   * @return the correctionImage
   */
  public Prop<BinaryImage> correctionImage()
  {
    return correctionImage;
  }
  
  /**
   * @return the correctionDarkImage
   */
  public Prop<BinaryImage> correctionDarkImage()
  {
    return correctionDarkImage;
  }
  
  /**
   * @return the darkImage
   */
  public Prop<BinaryImage> darkImage()
  {
    return darkImage;
  }
  
  public Prop<RegionMask> mask()
  {
    return mask;
  }
  
  public Prop<RegionMask> correctionMask()
  {
    return correctionMask;
  }
  
  /**
   * @return the scale
   */
  public Prop<Double> scale()
  {
    return scale;
  }
  
  /**
   * @return the droop
   */
  public Prop<Double> droop()
  {
    return droop;
  }
  
  public Prop<CList<OpticalCalibrationResult>> results()
  {
    return results;
  }
  
  /**
   * @return the frames
   */
  public Prop<CList<OpticalCalibrationFrame>> frames()
  {
    return frames;
  }
  
  /**
   * 
   * @return the frameResults property
   */
  public Prop<CList<OpticalCalibrationFrameResult>> frameResults()
  {
    return frameResults;
  }
  
  /**
   * @return the lowerWavelength
   */
  public Prop<Double> lowerWavelength()
  {
    return lowerWavelength;
  }
  
  /**
   * @return the upperWavelength
   */
  public Prop<Double> upperWavelength()
  {
    return upperWavelength;
  }
  
  /**
   * @return the lowerWavelengthSpread
   */
  public Prop<Double> lowerWavelengthSpread()
  {
    return lowerWavelengthSpread;
  }
  
  /**
   * @return the upperWavelengthSpread
   */
  public Prop<Double> upperWavelengthSpread()
  {
    return upperWavelengthSpread;
  }
  
  /**
   * @return the results of the imported white light curves
   */
  public Prop<WhiteLightCurves> whiteLightCurves()
  {
    return whiteLightCurves;
  }
  
  /**
   * @return the results of the calculated white light data
   */
  public Prop<WhiteLightCurves> calculatedWhiteLightCurves()
  {
    return calculatedWhiteLightCurves;
  }
  
  /**
   * @return Progress - represented as a double between 0 and 1.
   */
  public Prop<Double> progress()
  {
    return progress;
  }
  
  /**
   * @param listDirectories
   */
  public void openMonochromaticDirectory(File listDirectories)
  {
    if (!listDirectories.isDirectory()) return;
      
    final DecimalFormat format = new DecimalFormat("0.00");
      
    SortedMap<Double, OpticalCalibrationFrame> newFramesOrdered = new TreeMap<Double, OpticalCalibrationFrame>();
    BinaryImageFileLoader imageLoader = new BinaryImageFileLoader();
      
      for (File f : listDirectories.listFiles())
      {
        if (imageLoader.getFileType().accept(f))
        {
          String name = f.getName();
          // The wavelength is the file name up to its last dot, so "532.5.bin" gives 532.5; a name
          // with no dot makes lastIndexOf return -1 and substring throws before the
          // NumberFormatException handler is reached.
          String wavelength = name.substring(0, name.lastIndexOf("."));
          
          try
          {
            double wavelengthDouble = Double.parseDouble(wavelength);
            BinaryImage newImage = imageLoader.load(f);
            
            OpticalCalibrationFrame newFrame = new OpticalCalibrationFrame();
            String chosenWavelengthLabel = format.format(wavelengthDouble);
            
            // Frames are keyed by the wavelength parsed from the file name, so two files that
            // parse to the same value keep only the last one loaded; the sorted map then appends
            // the frames in ascending wavelength order.
            newFrame.image().set(newImage);
            newFrame.name().set(chosenWavelengthLabel);
            
            // TODO Allow user to edit these as they like
            // Add a calibration threshold to this model too
            newFrame.thresholds()
                .get()
                .add(
                    new SpectralCalibrationThreshold("mono " + chosenWavelengthLabel, 0.0, 1000.0,
                        0.5, wavelengthDouble, 1.0));
            
            newFramesOrdered.put(wavelengthDouble, newFrame);
          }
          catch (NumberFormatException e)
          {
            // Not a wavelength-named file, skip it
          }
          catch (IOException e)
          {
            logger.log(Level.WARNING, "Encountered invalid binary image file " + name, e);
          }
        }
      }
      
      // Frames are appended to the existing list rather than replacing it, so opening a directory
      // twice adds duplicate frames; each addition also triggers the analysis task because frames
      // is one of its inputs.
      frames.get().addAll(newFramesOrdered.values());
  }
  
  public static final PathStep<OpticalCalibration, RegionMask> toMask =
      new PathStep<OpticalCalibration, RegionMask>()
      {
        public Prop<RegionMask> transform(OpticalCalibration t)
        {
          return t.mask();
        }
      };
      
  public static final PathStep<OpticalCalibration, RegionMask> toCorrectionMask =
      new PathStep<OpticalCalibration, RegionMask>()
      {
        public Prop<RegionMask> transform(OpticalCalibration t)
        {
          return t.correctionMask();
        }
      };
      
  public static final PathStep<OpticalCalibration, BinaryImage> toImage =
      new PathStep<OpticalCalibration, BinaryImage>()
      {
        public Prop<BinaryImage> transform(OpticalCalibration t)
        {
          return t.image();
        }
      };
      
  public static final PathStep<OpticalCalibration, Double> toProgress =
      new PathStep<OpticalCalibration, Double>()
      {
        public Prop<Double> transform(OpticalCalibration t)
        {
          return t.progress();
        }
      };
      
  public static final PathStep<OpticalCalibration, BinaryImage> toFlatImage =
      new PathStep<OpticalCalibration, BinaryImage>()
      {
        public Prop<BinaryImage> transform(OpticalCalibration t)
        {
          return t.flatImage();
        }
      };
      
  public static final PathStep<OpticalCalibration, BinaryImage> toWhiteLightImage =
      new PathStep<OpticalCalibration, BinaryImage>()
      {
        public Prop<BinaryImage> transform(OpticalCalibration t)
        {
          return t.whiteLightImage();
        }
      };
      
  public static final PathStep<OpticalCalibration, BinaryImage> toDarkImage =
      new PathStep<OpticalCalibration, BinaryImage>()
      {
        public Prop<BinaryImage> transform(OpticalCalibration t)
        {
          return t.darkImage();
        }
      };
      
  public static final PathStep<OpticalCalibration, BinaryImage> toCorrectionImage =
      new PathStep<OpticalCalibration, BinaryImage>()
      {
        public Prop<BinaryImage> transform(OpticalCalibration t)
        {
          return t.correctionImage();
        }
      };
      
  public static final PathStep<OpticalCalibration, BinaryImage> toCorrectionDarkImage =
      new PathStep<OpticalCalibration, BinaryImage>()
      {
        public Prop<BinaryImage> transform(OpticalCalibration t)
        {
          return t.correctionDarkImage();
        }
      };
      
  public static final PathStep<OpticalCalibration, Double> toScale =
      new PathStep<OpticalCalibration, Double>()
      {
        public Prop<Double> transform(OpticalCalibration t)
        {
          return t.scale();
        }
      };
      
  public static final PathStep<OpticalCalibration, Double> toMaxExcitationWavelength =
      new PathStep<OpticalCalibration, Double>()
      {
        public Prop<Double> transform(OpticalCalibration t)
        {
          return t.maxExcitationWavelength();
        }
      };
      
  public static final PathStep<OpticalCalibration, Double> toLowerWavelength =
      new PathStep<OpticalCalibration, Double>()
      {
        public Prop<Double> transform(OpticalCalibration t)
        {
          return t.lowerWavelength();
        }
      };
      
  public static final PathStep<OpticalCalibration, Double> toUpperWavelength =
      new PathStep<OpticalCalibration, Double>()
      {
        public Prop<Double> transform(OpticalCalibration t)
        {
          return t.upperWavelength();
        }
      };
      
  public static final PathStep<OpticalCalibration, Double> toLowerWavelengthSpread =
      new PathStep<OpticalCalibration, Double>()
      {
        public Prop<Double> transform(OpticalCalibration t)
        {
          return t.lowerWavelengthSpread();
        }
      };
      
  public static final PathStep<OpticalCalibration, Double> toUpperWavelengthSpread =
      new PathStep<OpticalCalibration, Double>()
      {
        public Prop<Double> transform(OpticalCalibration t)
        {
          return t.upperWavelengthSpread();
        }
      };
      
  public static final PathStep<OpticalCalibration, Double> toDroop =
      new PathStep<OpticalCalibration, Double>()
      {
        public Prop<Double> transform(OpticalCalibration t)
        {
          return t.droop();
        }
      };
      
  public static final PathStep<OpticalCalibration, CList<OpticalCalibrationResult>> toResults =
      new PathStep<OpticalCalibration, CList<OpticalCalibrationResult>>()
      {
        public Prop<CList<OpticalCalibrationResult>> transform(OpticalCalibration t)
        {
          return t.results();
        }
      };
      
  public static final PathStep<OpticalCalibration, WhiteLightCurves> toWhiteLightCurves =
      new PathStep<OpticalCalibration, WhiteLightCurves>()
      {
        public Prop<WhiteLightCurves> transform(OpticalCalibration t)
        {
          return t.whiteLightCurves();
        }
      };
      
  public static final PathStep<OpticalCalibration, WhiteLightCurves> toCalculatedWhiteLightCurves =
      new PathStep<OpticalCalibration, WhiteLightCurves>()
      {
        public Prop<WhiteLightCurves> transform(OpticalCalibration t)
        {
          return t.calculatedWhiteLightCurves();
        }
      };
      
  public static final PathStep<OpticalCalibration, CList<OpticalCalibrationFrame>> toFrames =
      new PathStep<OpticalCalibration, CList<OpticalCalibrationFrame>>()
      {
        public Prop<CList<OpticalCalibrationFrame>> transform(OpticalCalibration t)
        {
          return t.frames();
        }
      };
      
  public static final PathStep<OpticalCalibration, CList<OpticalCalibrationFrameResult>> toFrameResults =
      new PathStep<OpticalCalibration, CList<OpticalCalibrationFrameResult>>()
      {
        public Prop<CList<OpticalCalibrationFrameResult>> transform(OpticalCalibration t)
        {
          return t.frameResults();
        }
      };
      
  /**
   * @return the maxExcitationWavelength
   */
  public Prop<Double> maxExcitationWavelength()
  {
    return maxExcitationWavelength;
  }
}
