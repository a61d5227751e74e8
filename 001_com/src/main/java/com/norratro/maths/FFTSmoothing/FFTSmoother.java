package com.norratro.maths.FFTSmoothing;

import java.util.ArrayList;
import java.util.List;

import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * FFT based smoothing and differentiation of curves.
 */
public class FFTSmoother {

    /**
     * Transforms a curve into the frequency domain and multiplies each value
     * by its frequency, as a step towards differentiating it.
     *
     */
    public static List<Vec> Differentiate1(List<Vec> signal) {
        // make it a power of two
        int exp = (int) Math.ceil(Math.log(signal.size()) / Math.log(2.0));
        // One more than the power of two so makeEven produces exactly 2^exp points, e.g. 100
        // samples give 129, then 256 after mirroring.
        int newSize = (int) Math.pow(2.0, exp) + 1;
        List<Vec> ret = resample(signal, newSize);

        // make signal even
        ret = makeEven(ret);

        // compute the fft
        List<Vec> fftResult = fftReal(ret);

        // multiply by i*omega
        for (int i = 0; i < fftResult.size(); ++i) {
            Vec vec = fftResult.get(i);
            // Uses the frequency already stored as x by fftReal.
            double omega = vec.x(); // correct omega needs to assume that the
            // interval is 2*pi
            vec = Vecs.xy(omega, vec.y() * omega * Math.PI);
            fftResult.set(i, vec);
        }

        return fftResult;
    }

    /**
     * Method to compute the first derivativea function and then transform it
     * back into the time domain.
     *
     * @param rawSignal
     * @param signal
     * @param kSigma
     * @param absoluteAccuracy
     * @param nSubDiv
     * @return
     */
    public static List<Vec> Differentiate2(List<Vec> rawSignal,
            List<Vec> signal, double kSigma,
            boolean absoluteAccuracy, int nSubDiv) {
        List<Vec> newList = new ArrayList<>(signal);

        // create a hold on the original size
        double xStart = rawSignal.get(0).x();
        double xEnd = rawSignal.get(rawSignal.size() - 1).x();

        // first apply the gaussian filter
        for (int i = 0; i < newList.size(); ++i) {
            Vec p = newList.get(i);
            final double x = p.x();
            final double y = p.y();

            // calculate the gaussian weigth
            double expArg = -Math.pow(x / kSigma, 2.0);

            newList.set(i, Vecs.xy(x, y * Math.exp(expArg)));
        }

        // transform the fake image into the frequency domain
        // note: first element is the average ! the laft element is real only
        int nT = (1 << nSubDiv) - 1;
        // The array length must be a power of two or fftImag returns null and the loops below
        // fail.
        double sig[] = new double[(1 + nT) * newList.size()];
        int nSig = 0;
        for (int i = 0; i < newList.size() / 2; ++i) {
            sig[nSig++] = newList.get(i).y();
        }

        if (nT == 0)
        {
            sig[nSig++] = newList.get(newList.size() / 2).y(); // here we could
            // cut it off ?

        } else {
            // The Nyquist term is split between both ends of the zero-padded block so the padded
            // spectrum stays symmetric.
            sig[nSig++] = newList.get(newList.size() / 2).y() / 2.0; // here we
            // could
            // cut it
            // off ?
            nSig += nT * newList.size() - 1;
            sig[nSig++] = newList.get(newList.size() / 2).y() / 2.0; // here we
            // could
            // cut it
            // off ?	
        }

        for (int i = newList.size() / 2 + 1; i < newList.size(); ++i) {
            sig[nSig++] = newList.get(i).y(); // add on number of small frequency
            // set
        }

        // do the forward transform
        double[] fftImag = fftImag(sig);

        // reverse the transform
        List<Vec> ret = new ArrayList<>((nT + 1) * newList.size() / 2);
        // Only the first half of the padded inverse transform is kept, mapped back onto the
        // original x range.
        int normNData = (int) ((nT + 1.0) * newList.size() / 2.0);
        // The flag only selects the sign of the returned derivative.
        if (absoluteAccuracy) {
            for (int i = 0; i < normNData; ++i) // set the imaginary part (1st
            // derv.)
            {
                Vec p = Vecs.xy(xStart + (xEnd - xStart) * i
                        / (double) normNData,
                        fftImag[i]);

                ret.add(p);
            }
        } else {
            for (int i = 0; i < normNData; ++i) // set the imaginary part (1st
            // derv.)
            {
                Vec p = Vecs.xy(xStart + (xEnd - xStart) * i
                        / (double) normNData,
                        -fftImag[i]);

                ret.add(p);
            }
        }

        return ret;
    }

    /**
     * Method to compute the first derivativea function and then transform it
     * back into the time domain.
     *
     * @param rawSignal
     * @param signal
     * @param fftFilter
     * @param absoluteAccuracy
     * @param nSubDiv
     * @return
     */
    public static List<Vec> Differentiate2(List<Vec> rawSignal,
            List<Vec> signal, FFTFilterFunction fftFilter, boolean absoluteAccuracy,
            int nSubDiv) {
        List<Vec> newList = new ArrayList<>(signal);

        // create a hold on the original size
        double xStart = rawSignal.get(0).x();
        double xEnd = rawSignal.get(rawSignal.size() - 1).x();

        // first apply the filter
        for (int i = 0; i < newList.size(); ++i) {
            Vec p = newList.get(i);
            final double x = p.x();
            final double y = p.y();

            newList.set(i, Vecs.xy(x, y * fftFilter.evaluateFilterAt(x)));
        }

        // transform the fake image into the frequency domain
        // note: first element is the average ! the laft element is real only
        int nT = (1 << nSubDiv) - 1;
        // The array length must be a power of two or fftImag returns null and the loops below
        // fail.
        double sig[] = new double[(1 + nT) * newList.size()];
        int nSig = 0;
        for (int i = 0; i < newList.size() / 2; ++i) {
            sig[nSig++] = newList.get(i).y();
        }

        if (nT == 0)
        {
            sig[nSig++] = newList.get(newList.size() / 2).y(); // here we could
            // cut it off ?

        } else {
            // The Nyquist term is split between both ends of the zero-padded block so the padded
            // spectrum stays symmetric.
            sig[nSig++] = newList.get(newList.size() / 2).y() / 2.0; // here we
            // could
            // cut it
            // off ?
            nSig += nT * newList.size() - 1;
            sig[nSig++] = newList.get(newList.size() / 2).y() / 2.0; // here we
            // could
            // cut it
            // off ?	
        }

        for (int i = newList.size() / 2 + 1; i < newList.size(); ++i) {
            sig[nSig++] = newList.get(i).y(); // add on number of small frequency
            // set
        }

        // do the forward transform
        double[] fftImag = fftImag(sig);

        // reverse the transform
        List<Vec> ret = new ArrayList<>((nT + 1) * newList.size() / 2);
        int normNData = (int) ((nT + 1.0) * newList.size() / 2.0);
        if (absoluteAccuracy) {
            for (int i = 0; i < normNData; ++i) // set the imaginary part (1st
            // derv.)
            {
                Vec p = Vecs.xy(xStart + (xEnd - xStart) * i
                        / (double) normNData,
                        fftImag[i]);

                ret.add(p);
            }
        } else {
            for (int i = 0; i < normNData; ++i) // set the imaginary part (1st
            // derv.)
            {
                Vec p = Vecs.xy(xStart + (xEnd - xStart) * i
                        / (double) normNData,
                        -fftImag[i]);

                ret.add(p);
            }
        }

        return ret;
    }

    /**
     * Appends a mirror image without repeating the end points, giving 2n-2 samples, a periodic
     * even signal whose transform has no sine terms.
     */
    private static List<Vec> makeEven(List<Vec> signal) {
        List<Vec> ret = new ArrayList<>(2 * signal.size() - 2);
        double xMax = signal.get(signal.size() - 1).x() - signal.get(0).x();
        for (int i = 0; i < signal.size(); ++i) {
            ret.add(signal.get(i));
        }
        for (int i = signal.size() - 2; i > 0; --i) {
            // Mirrored points take the x of the matching point from the start, shifted by the full
            // span, so x keeps increasing.
            ret.add(Vecs.xy(signal.get(signal.size() - 1 - i).x() + xMax, signal.get(i).y()));
        }
        return ret;
    }

    /**
     * Linear interpolation onto newSize evenly spaced x values between the first and last input x;
     * input must be sorted by ascending x and hold at least two points.
     */
    public static List<Vec> resample(List<Vec> signal, int newSize) {
        List<Vec> ret = new ArrayList<>(newSize);
        double a = signal.get(0).x(); // note that the closure is involved in this
        double b = signal.get(signal.size() - 1).x();

        // interpolate the entire stuff in linear form
        int high = 0;

        for (int i = 0; i < newSize; ++i) {
            double xFraction = (a + (b - a) * i
                    / (newSize - 1.0));

            // The search only moves forward, which relies on both input and output x increasing.
            while (xFraction < signal.get(high).x() || xFraction > signal.get(
                    high + 1).x()) {
                high++;

                if (high >= signal.size() - 2) {
                    break;
                }
            }

            if (high > signal.size() - 2) {
                // Clamps to the last interval so the final output point interpolates within range.
                high = (int) (signal.size() - 2);
            }

            double xLow = signal.get(high).x();
            double xHigh = signal.get(high + 1).x();
            double yLow = signal.get(high).y();
            double h = xHigh - xLow;

            // x low is really in the filter domain which is the same as the argument
            // domain
            xFraction = xFraction - xLow;
            // Divides by zero if two adjacent input points share an x value.
            xFraction = xFraction / h;

            // x fraction runs from [0,1], use it to interpolate
            Vec p = Vecs.xy(a
                    + (b - a) * i / (newSize - 1.0),
                    yLow + xFraction * (signal.get(high
                            + 1).y() - yLow));

            ret.add(p);
        }

        return ret;
    }

    /**
     * Forward FFT of the y values, returning the scaled real part against
     * frequency.
     *
     * @param rawSignal
     * @return the transform, or null if the size is not a power of two
     */
    private static List<Vec> fftReal(List<Vec> rawSignal) {

        int points = rawSignal.size();
        // check that the size is a power of two
        int k, n;

        double expValue = Math.log(points) / Math.log(2.0);
        // Rejects sizes that are not a power of two; callers must guarantee the size.
        if ((int) (expValue) - expValue != 0) {

            return null;// error
        }

        n = 1 << ((int) expValue);
        int n2 = n / 2;
        int m = (int) expValue;
        int shift = m - 1;
        int i = 0;
        int j = 0;
        int l;

        // set up the imaginary and real parts
        double[] imag = new double[n];
        double[] real = new double[n];
        // Negative angle gives the forward transform; fftImag uses the positive one.
        double theta = -2 * Math.PI;

        for (k = 0; k < n; k++) {
            real[k] = rawSignal.get(k).y();
            imag[k] = 0.0;
        }

        for (l = 1; l <= m; l++) {
            while (j < n) {
                for (k = 1; k <= n2; k++) {
                    // Twiddle index derived from the bit-reversed butterfly group position.
                    i = bitreverseReference(j >> shift, m);

                    double arg = (theta * i) / n;
                    double w1 = Math.cos(arg);
                    double w2 = Math.sin(arg);
                    double t1 = w1 * (real[j + n2]) + w2 * (imag[j + n2]);
                    double t2 = w1 * (imag[j + n2]) - w2 * (real[j + n2]);

                    real[j + n2] = real[j] - t1;
                    imag[j + n2] = imag[j] - t2;
                    real[j] = real[j] + t1;
                    imag[j] = imag[j] + t2;
                    j = j + 1;
                } // end for k

                j = j + n2;

            } // end while

            j = 0;
            shift = shift - 1;
            n2 = n2 / 2;
        } // end for l

        // Undoes the bit-reversed output order left by the butterflies.
        for (k = 0; k < (n); k++) {
            i = bitreverseReference(k, m);

            if (i > k) {
                double re = real[k];
                double im = imag[k];
                real[k] = real[i];
                imag[k] = imag[i];
                real[i] = re;
                imag[i] = im;
            }
        } // end for k

        List<Vec> output = new ArrayList<>(real.length);

        // copy over the real part
        double toSc = 1.0 / Math.sqrt(n);
        // Inverse of the sample spacing, used to turn bin numbers into frequencies.
        double dT = 1.0 / (((rawSignal.get(rawSignal.size() - 1).x() - rawSignal.
                get(0)
                .x())) / (rawSignal.size() - 1.0));
        double s;
        for (i = 0; i < rawSignal.size(); i++) {
            // Bins above n/2 map to negative frequencies; the Nyquist bin is set to frequency
            // zero.
            if (i < rawSignal.size() / 2) {
                s = (i);
            } else if (i == rawSignal.size() / 2) {
                s = 0;
            } else {
                s = (i - rawSignal.size());
            }

            output.add(Vecs.xy(s * dT / (rawSignal.size() / 2),
                    real[i] * toSc));
        }

        return output;
    }

    /**
     * Method to compute the fft of a set of double valued data points
     *
     * @param rawSignal
     * @return
     */
    public static double[] fftImag(double[] rawSignal) {

        int points = rawSignal.length;
        // check that the size is a power of two
        int k, n;

        double expValue = Math.log(points) / Math.log(2.0);
        // Returns null instead of throwing when the length is not a power of two.
        if ((int) (expValue) - expValue != 0) {

            return null;// error
        }

        n = 1 << ((int) expValue);
        int n2 = n / 2;
        int m = (int) expValue;
        int shift = m - 1;
        int i = 0;
        int j = 0;
        int l;

        // set up the imaginary and real parts
        double[] imag = new double[n];
        double[] real = new double[n];
        double theta = 2 * Math.PI;

        for (k = 0; k < n; k++) {
            real[k] = rawSignal[k];
            imag[k] = 0.0;
        }

        for (l = 1; l <= m; l++) {
            while (j < n) {
                for (k = 1; k <= n2; k++) {
                    i = bitreverseReference(j >> shift, m);

                    double arg = (theta * i) / n;
                    double w1 = Math.cos(arg);
                    double w2 = Math.sin(arg);
                    // Real and imaginary roles are swapped compared to fftReal, which with the
                    // positive angle yields the inverse-direction transform.
                    double t1 = w1 * (imag[j + n2]) + w2 * (real[j + n2]);
                    double t2 = w1 * (real[j + n2]) - w2 * (imag[j + n2]);

                    imag[j + n2] = imag[j] - t1;
                    real[j + n2] = real[j] - t2;
                    imag[j] = imag[j] + t1;
                    real[j] = real[j] + t2;
                    j = j + 1;
                } // end for k

                j = j + n2;
            } // end while

            j = 0;
            shift = shift - 1;
            n2 = n2 / 2;
        } // end for l

        for (k = 0; k < (n); k++) {
            i = bitreverseReference(k, m);

            if (i > k) {
                double im = imag[k];
                double re = real[k];
                imag[k] = imag[i];
                real[k] = real[i];
                imag[i] = im;
                real[i] = re;
            }
        } // end for k

        // copy over the imaginary part
        double toSc = 1.0 / Math.sqrt(n);
        for (i = 0; i < imag.length; ++i) {
            imag[i] = imag[i] * toSc;
        }

        return imag;
    }

    /**
     * Method to compute the fft of a set of x,y data points
     *
     * @param signal
     * @return
     */
    public static double[] fftImag(List<Vec> signal) {

        int points = signal.size();
        // check that the size is a power of two
        int k, n;

        double expValue = Math.log(points) / Math.log(2.0);
        if ((int) (expValue) - expValue != 0) {

            return null;// error
        }

        n = 1 << ((int) expValue);
        int n2 = n / 2;
        int m = (int) expValue;
        int shift = m - 1;
        int i = 0;
        int j = 0;
        int l;

        // set up the imaginary and real parts
        double[] imag = new double[n];
        double[] real = new double[n];
        double theta = 2 * Math.PI;

        for (k = 0; k < n; k++) {
            real[k] = signal.get(k).y();
            imag[k] = 0.0;
        }

        for (l = 1; l <= m; l++) {
            while (j < n) {
                for (k = 1; k <= n2; k++) {
                    i = bitreverseReference(j >> shift, m);

                    double arg = (theta * i) / n;
                    double w1 = Math.cos(arg);
                    double w2 = Math.sin(arg);
                    double t1 = w1 * (imag[j + n2]) + w2 * (real[j + n2]);
                    double t2 = w1 * (real[j + n2]) - w2 * (imag[j + n2]);

                    imag[j + n2] = imag[j] - t1;
                    real[j + n2] = real[j] - t2;
                    imag[j] = imag[j] + t1;
                    real[j] = real[j] + t2;
                    j = j + 1;
                } // end for k

                j = j + n2;
            } // end while

            j = 0;
            shift = shift - 1;
            n2 = n2 / 2;
        } // end for l

        for (k = 0; k < (n); k++) {
            i = bitreverseReference(k, m);

            if (i > k) {
                double im = imag[k];
                double re = real[k];
                imag[k] = imag[i];
                real[k] = real[i];
                imag[i] = im;
                real[i] = re;
            }
        } // end for k

        // copy over the imaginary part
        double toSc = 1.0 / Math.sqrt(n);
        // Only the first signal.size() entries are scaled, which here is the whole array.
        for (i = 0; i < signal.size(); ++i) {
            imag[i] = imag[i] * toSc;
        }

        return imag;
    }

    /**
     * Reverses the lowest nu bits of j, e.g. j = 1, nu = 3 gives 4.
     */
    private static int bitreverseReference(int j, int nu) {
        int j2;
        int j1 = j;
        int k = 0;
        for (int i = 1; i <= nu; i++) {
            j2 = j1 / 2;
            k = 2 * k + j1 - 2 * j2;
            j1 = j2;
        }
        return k;
    }
}
