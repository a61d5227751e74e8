/*
 * Predicts the non-light background of one well's signal from per-well calibration tables and
 * returns the signal minus that prediction. loadFromFile fills the tables from a text file and
 * stores a region-to-well map; convert then uses the map to pick a well's rows. Each signal is
 * split in half: the second half is projected onto the well's negative component to get a score
 * b1. Linear fits of b1 then predict the positive background and a row-correction weight.
 */
package com.norratro.pcr.driver.impl.real;

import com.norratro.pcr.acquisition.fso.PerWellSpectralConverter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Predict the non-light signal for a well.
 *
 */
class NLSPredictor implements PerWellSpectralConverter {
    /**
     * Indexed [well][bin]; loadFromFile sizes every table at 32 wells by 400 bins.
     */
    private final double[][] positiveMeanByWell;
    private final double[][] negativeMeanByWell;

    private final double[][] positivePCByWell;
    private final double[][] negativePCByWell;

    /**
     * Each row holds a slope and an offset applied to the score b1.
     */
    private final double[][] negTToPosTPolyByWell;
    private final double[][] corPolyByWell;

    /**
     * Set only by loadFromFile, so a predictor built with the bare constructor has no map and
     * convert cannot be used on it.
     */
    private        int[]     regionToWell;
    /**
     * Defaults to on; the NLS-predicting loader always overwrites it from the user's answer.
     */
    private        boolean   doRowCorrection = true;

    public void setDoRowCorrection(boolean value) {
        this.doRowCorrection = value;
    }

    public NLSPredictor(int wellCount, int binCount) {
        positiveMeanByWell   = new double[wellCount][binCount];
        negativeMeanByWell   = new double[wellCount][binCount];
        positivePCByWell     = new double[wellCount][binCount];
        negativePCByWell     = new double[wellCount][binCount];
        negTToPosTPolyByWell = new double[wellCount][2];
        corPolyByWell        = new double[wellCount][2];
    }

    /**
     * The file has six comma-separated lines per well, in this order: positive mean, negative
     * mean, positive PC, negative PC, the two negT-to-posT coefficients, then the two correction
     * coefficients. Line index i selects the well i / 6 and the table i % 6; for example line
     * index 13 gives well 2 and table 1, the negative mean.
     */
    public static NLSPredictor loadFromFile(File file, int[] regionToWell) throws IOException {
        NLSPredictor nls            = new NLSPredictor(32, 400);
        BufferedReader r            = new BufferedReader(new FileReader(file));
        String line;
        int i                       = 0;
        while((line = r.readLine()) != null) {
            String[] vals = line.split(",");
            switch(i % 6) {
                case 0:
                    // A line with fewer than 400 values leaves the remaining bins at zero; more
                    // than 400 values, or lines past the 32nd well, throw
                    // ArrayIndexOutOfBoundsException.
                    for(int x = 0; x < vals.length; x++) {
                        nls.positiveMeanByWell[i / 6][x]   = Double.parseDouble(vals[x]);
                    }
                    break;
                case 1:
                    for(int x = 0; x < vals.length; x++) {
                        nls.negativeMeanByWell[i / 6][x]   = Double.parseDouble(vals[x]);
                    }
                    break;
                case 2:
                    for(int x = 0; x < vals.length; x++) {
                        nls.positivePCByWell[i / 6][x]     = Double.parseDouble(vals[x]);
                    }
                    break;
                case 3:
                    for(int x = 0; x < vals.length; x++) {
                        nls.negativePCByWell[i / 6][x]     = Double.parseDouble(vals[x]);
                    }
                    break;
                case 4:
                    nls.negTToPosTPolyByWell[i / 6][0] = Double.parseDouble(vals[0]);
                    nls.negTToPosTPolyByWell[i / 6][1] = Double.parseDouble(vals[1]);
                    break;
                case 5:
                    nls.corPolyByWell[i / 6][0]        = Double.parseDouble(vals[0]);
                    nls.corPolyByWell[i / 6][1]        = Double.parseDouble(vals[1]);
                    break;
            }
            i++;
        }

        // The map is cloned, so later changes to the caller's array do not reach this predictor.
        nls.regionToWell = regionToWell.clone();

        r.close();

        return nls;
    }

    /**
     * Returns the correction as signal(x) - expected_signal(x)
     */
    @Override
    public double[] convert(int region, double[] signal) {
        int well = regionToWell[region];
        // Wells past the table count get an all-zero result whose length is the table bin count,
        // not half the signal.
        if (well >= positiveMeanByWell.length) {
            double[] ret = new double[positiveMeanByWell[0].length];
            return ret;
        }
        double[] positiveMean = positiveMeanByWell[well];
        double[] negativeMean = negativeMeanByWell[well];
        double[] positivePC   = positivePCByWell[well];
        double[] negativePC   = negativePCByWell[well];

        // The first half of signal is the positive interval and the second half the negative; with
        // an odd length the last sample falls in neither. Each half must be no longer than the bin
        // count.
        double[] negativeT    = new double[signal.length / 2];
        double[] positiveT    = new double[signal.length / 2];
        System.arraycopy(signal, 0, positiveT, 0, positiveT.length);
        System.arraycopy(signal, positiveT.length, negativeT, 0, negativeT.length);

        double[] bigY         = new double[signal.length / 2];
        for (int i = 0; i < bigY.length; i++)
            bigY[i] = negativeT[i] - negativeMean[i];

        // this is the signal that is added to the negative interval over the negative mean
        double b1 = 0;
        for (int i = 0; i < bigY.length; i++)
            b1 += negativePC[i] * bigY[i];
        // this is the signal that the positive interval is predicted above the positive mean
        double b0 = negTToPosTPolyByWell[well][0] * b1 + negTToPosTPolyByWell[well][1];
        // this is the predicted positive background
        double[] posBG        = new double[signal.length / 2];
        for (int i = 0; i < posBG.length; i++)
            posBG[i] = positivePC[i] * b0 + positiveMean[i];


        // b is another linear fit of b1 and weights the leftover negative residual in the row
        // correction.
        double b      = corPolyByWell[well][0] * b1 + corPolyByWell[well][1];
        double[] bigZ = new double[signal.length / 2];
        // bigZ is the part of the negative deviation that the principal component does not
        // explain.
        for (int i = 0; i < bigZ.length; i++)
            bigZ[i] = bigY[i] - (negativePC[i] * b1);

        // perform interpolated row corrections
        double[] corr = new double[signal.length / 2];
        if (doRowCorrection) {
            for (int i = 0; i < corr.length; i++)
                corr[i] = positiveT[i] - (posBG[i] + bigZ[i] * b);
        } else {
            for (int i = 0; i < corr.length; i++)
                corr[i] = positiveT[i] - (posBG[i]);
        }
        return corr;
    }
}
