package com.norratro.pcr.acquisition.fso.impl;

import Jama.Matrix;

import com.norratro.pcr.PCR;

import java.util.List;
import java.util.Random;

/**
 * Unlike the MPPI extractor, this one inverts D itself rather than D^T*D.
 */
public class MatrixDyeExtractor implements IndexedDyeExtractor {
  private static final boolean DEBUG = false;
  int channelCount;
  int dyeCount;
  /**
   * D has channelCount rows and dyeCount columns. Column i holds the spectrum of dye i, so the
   * list order fixes the index that extract() takes.
   */
  Matrix D;
  Matrix Dinv;
  
  /**
   * Create an DyeExtractor using inverse matrix algebra.
   * The order of dyes in dyeSpectra is of critical importance.
   * It will define the indices of the dyes used to index into dyeResults when calling extract().
   * @param dyeSpectra A list of dye spectra - each entry is an array of reference values
   */
  public MatrixDyeExtractor(final List<double[]> dyeSpectra) throws DyeExtractionException {
    // Validation runs first so every spectrum is known to have channelCount entries before the
    // copy loop reads dye[j].
    channelCount = validateSpectra(dyeSpectra);
    dyeCount = dyeSpectra.size();
    
    D = new Matrix(channelCount, dyeCount);
    for(int i=0; i<dyeCount; i++) {
      double[] dye = dyeSpectra.get(i);
      for(int j=0; j<channelCount; j++) {
        // Dye i becomes column i. For example, three dyes over three channels give a 3x3 matrix.
        D.set(j, i, dye[j]);
      }
    }
    
    /* if we are super, normalize a copy of the dyes to the maximum of each dye; D itself is left unchanged */
    if(PCR.godModeEnabled()) {
      if(DEBUG) {
        System.out.println("BEGIN GOD MODE ALGEBRA");
      }
      Matrix D_prime = D.copy();
      for(int i=0; i<dyeCount; i++) {
        double max = D_prime.get(0, i);
        for(int j=0; j<channelCount; j++) {
          if(D_prime.get(j, i) > max) {
            max = D_prime.get(j, i);
          }
        }
        for(int j=0; j<channelCount; j++) {
          D_prime.set(j, i, D_prime.get(j, i) / max);
        }
      }
    }
    
    try {
      // Now take the inverse
      Dinv = D.inverse();
    } catch(RuntimeException e) {
      if (DEBUG) {
        System.err.println("D=");
        D.print(10, 4);
      }
      e.printStackTrace();
      // A failed inversion is reported as dyes from the same group.
      throw new DyeExtractionException(PCR.dyesFromSameGroupError());
    }
  }
  
  /**
   * Deconvolutes a reading into a column vector of per-dye values.
   * @param dyeResults The results for each channel as read by the laser/light detector.
   * @return A column vector of dye values.
   * @throws DyeExtractionException if the channelCount does not match that passed to constructor.
   */
  private Matrix deconvolute(final double[] dyeResults) throws DyeExtractionException {
    // Each reading must have exactly as many channels as the spectra, or the product with Dinv
    // cannot be formed.
    if (dyeResults.length != channelCount)
      throw new DyeExtractionException("Expected channel count of " + channelCount +
          " but received reading with " + dyeResults.length + " channels.");
    Matrix img = new Matrix(dyeResults, dyeResults.length);
    // Dinv has dyeCount rows, so the result is a dyeCount x 1 column with one value per dye.
    return Dinv.times(img);
  }

  /**
   * Extracts the dye count value for a specific dye, filtering out all others.
   * @param dyeIndex The index into the @dyeResults which matches up with the dye in @D above.
   * @param dyeResults the dye results as read by the laser/light detector.
   * @return The dye count
   * @throws IndexOutOfBoundsException if requested dye index exceeds the number of dyes we found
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
      // The noise is uniform in [0, noisePercentage) and only ever added. The same seed always
      // gives the same output.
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
    // More dyes than channels would leave the system underdetermined, so such input is rejected
    // before D is built.
    if(dyeSpectra.size() > channelCount) {
      throw new IllegalArgumentException("Cannot accept more dyes than channels - received " +
          dyeSpectra.size() + " dyes and only " + channelCount + " channels");
    }
    return channelCount;
  }
}
