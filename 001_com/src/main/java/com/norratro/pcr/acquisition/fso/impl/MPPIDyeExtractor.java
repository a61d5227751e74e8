package com.norratro.pcr.acquisition.fso.impl;

import Jama.Matrix;

import com.norratro.pcr.PCR;

import java.util.List;
import java.util.Random;

/**
 * Dye extractor class using the Moore-Penrose pseudo inverse.
 */
public class MPPIDyeExtractor implements IndexedDyeExtractor {
  /**
   * Counts extractors whose matrix inversion succeeded. It is used only in the log line below.
   */
  static int nInstances = 0;
  int channelCount;
  int dyeCount;
  /**
   * D has channelCount rows and dyeCount columns. Column i holds the spectrum of dye i, so the
   * list order fixes the index that extract() takes.
   */
  Matrix D;
  Matrix ATA_inv;
  Matrix AT;
  
  /**
   * Create an DyeExtractor using MPPI.
   * The order of dyes in dyeSpectra is of critical importance.
   * It will define the indices of the dyes used to index into dyeResults when calling extract().
   * @param dyeSpectra A list of dye spectra - each entry is an array of reference values
   */
  public MPPIDyeExtractor(final List<double[]> dyeSpectra) throws DyeExtractionException {
    // Validation runs first so every spectrum is known to have channelCount entries before the
    // copy loop reads dye[j].
    channelCount = validateSpectra(dyeSpectra);
    dyeCount = dyeSpectra.size();
    
    D = new Matrix(channelCount, dyeCount);
    for(int i=0; i<dyeCount; i++) {
      double[] dye = dyeSpectra.get(i);
      for(int j=0; j<channelCount; j++) {
        // Dye i becomes column i. For example, two dyes over three channels give a 3x2 matrix.
        D.set(j, i, dye[j]);
      }
    }
    
    try {
      // Construct the Moore-Penrose pseudoinverse. Note that depending on the
      // matrix orientation, we must pre- or post- multiply D to leave us with
      // a DyeCount*DyeCount matrix.
        AT = D.transpose();
        // D^T*D is dyeCount x dyeCount, e.g. 2x2 for two dyes over four channels. It is singular
        // when the dye spectra are linearly dependent, and Jama's inverse then throws a
        // RuntimeException.
        ATA_inv = AT.times(D)
          .inverse();
        System.out.println("Inverted matrix size "+ ATA_inv.getRowDimension()+"x"+ATA_inv.getColumnDimension()+"\t"+nInstances);
      // Incremented only after the inverse has succeeded.
      nInstances++;
        
    } catch(RuntimeException e) {
      e.printStackTrace();
      // A failed inversion is reported as dyes from the same group.
      throw new DyeExtractionException(PCR.dyesFromSameGroupError() + " (MPPI)");
    }
  }
  
  /**
   * Forms a column vector representing the results of the MPPI deconvolution algorithm:
   * x = (D^T * D)^-1 * D^T * y.
   * @throws DyeExtractionException if the channelCount does not match that passed to constructor.
   */
  private Matrix deconvolute(final double[] dyeResults) throws DyeExtractionException {
    // Each reading must have exactly as many channels as the spectra, or the matrix product below
    // cannot be formed.
    if (dyeResults.length != channelCount)
      throw new DyeExtractionException("Expected channel count of " + channelCount +
      		" but received reading with " + dyeResults.length + " channels.");
    Matrix img = new Matrix(dyeResults, dyeResults.length);
    // AT*img yields a dyeCount x 1 vector, and the cached dyeCount x dyeCount inverse maps it to
    // one value per dye.
    return ATA_inv.times(AT.times(img));
  }

  /**
   * Extracts the reading for a specific dye, filtering out all others.
   * @param dyeIndex The index into the @dyeResults which matches up with the dye in @D above.
   * @param dyeResults the reading for each channel
   * @return The extracted value for the dye
   */
  @Override
  public double extract(int dyeIndex, final double[] dyeResults) throws DyeExtractionException {
    // The full dye vector is computed on every call, and only the requested entry is returned.
    if(dyeIndex>=0 && dyeIndex<dyeCount) {
      return deconvolute(dyeResults).get(dyeIndex, 0);
    } else {
      throw new IndexOutOfBoundsException("Dye index "+dyeIndex+" out of bounds.");
    }
  }
  
  @Override
  public int getChannelCount() {
    return channelCount;
  }
  
  @Override
  public int getDyeCount() {
    return dyeCount;
  }
  
  /** Utility method which works backwards - given a list of dye values,
   * does a forward transform from DyeCount to Channel. 
   */
  public double[] makeNoisyCombination(final double[] dyeValues, double noisePercentage, long randomSeed) throws DyeExtractionException {
    // One level per dye is needed so that D (channels x dyes) can multiply it.
    if(dyeValues.length != dyeCount) {
      throw new DyeExtractionException("Require same number of dye levels as dyes - we have "+dyeCount+
          " dyes, and received "+dyeValues.length + " levels.");
    }
    Matrix x = new Matrix(dyeValues, dyeCount);
    Matrix y = D.times(x);
    double[] ret = new double[channelCount];
    Random rand = new Random(randomSeed);
    for(int i=0; i<channelCount; i++) {
      // The noise is uniform in [0, noisePercentage) and only ever added, so no output falls below
      // its noiseless value. The same seed always gives the same output.
      ret[i] = (y.get(i, 0)) + rand.nextDouble()*noisePercentage;
    }

    return ret;
  }

  /**
   * Check the dye spectra for consistency and return the channel count.
   * @throws IllegalArgumentException if the list is empty, has an empty dye spectrum,
   * or if the elements in the list are not all arrays of the identical, nonzero size.
   */
  private int validateSpectra(final List<double[]> dyeSpectra) {
    if(dyeSpectra.size() < 1) {
      throw new IllegalArgumentException("Must specify at least one dye spectrum");
    }
    final int channelCount = dyeSpectra.get(0).length;
    if(channelCount < 1) {
      throw new IllegalArgumentException("Dye spectra must have at least one channel");
    }
    for(int i=1; i<dyeSpectra.size(); i++) {
      int count = dyeSpectra.get(i).length;
      if(count != channelCount) {
        throw new IllegalArgumentException("All dye spectra must have same channel count. First " +
        		"spectrum has channel count " + channelCount + " but spectrum " + i +
        		" has channel count " + count);
      }
    }
    // With more dyes than channels, D^T*D is rank-deficient and cannot be inverted.
    if(dyeSpectra.size() > channelCount) {
      throw new IllegalArgumentException("Cannot accept more dyes than channels - received " +
      		dyeSpectra.size() + " dyes and only " + channelCount + " channels");
    }
    return channelCount;
  }
  

}
