/*
 * Finds peaks in a list of (x, y) points and returns them in a MeltCallAuto result; call expects
 * the points ordered by ascending x. call extends both ends of the data with quadratic fits of its
 * tails and passes it through FFTSmoother's Differentiate1 and Differentiate2 with Gaussian
 * filters of several widths. It then scores the local maxima and minima of the widest-filtered
 * curve by prominence above the midline between two linear envelopes and by width between midline
 * crossings. Extremes are thinned and tested against an RMS noise level, then refined in two
 * passes that use user zones, an R² search over filter widths and a per-peak linear correction.
 * interpolateLinear and extendAndInterpolate build the envelopes and corCoeff rates each fit.
 */
package com.norratro.pcr.analysis.algo.meltdiff;

import Jama.Matrix;

import com.norratro.maths.FFTSmoothing.FFTGaussianFilter;
import com.norratro.maths.FFTSmoothing.FFTSmoother;
import com.norratro.pcr.analysis.melt.impl.MeltCallAuto;
import com.norratro.pcr.analysis.melt.impl.MeltPeakDefault;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.tornetro.graph.threshold.SignedEnum;
import org.tornetro.graph.threshold.SignedHThreshold;
import org.tornetro.problem.Problem;
import org.tornetro.problem.impl.ProblemDefault;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * Has only static members; its one field is the shared empty map, so it holds no other state.
 */
public class MeltDiffLinearFit {
    
    /**
     * Passed as the map argument of every MeltCallAuto built in call.
     */
    private static final Map emptyMap = new HashMap(0);
    
    /**
     * Uses only y() of each Vec and pairs entries by index over listX's length, so listY needs at
     * least that many entries. The division of each sum by n cancels in the ratio. Example: y
     * values 1, 2, 3 against 2, 4, 6 give means 2 and 4, sums 2/3, 4/3 and 8/3 after dividing, and
     * (4/3) / sqrt(16/9) = 1. An empty listX gives NaN, and a constant series makes the
     * denominator zero.
     */
    public static double corCoeff(List listX, List listY) {
        // Pearson correlation coefficient of the y values of both lists.
        double sumX  = 0.0;
        double sumY  = 0.0;
        double sumXY = 0.0;
        double sumX2 = 0.0;
        double sumY2 = 0.0;
        double n = (double) listX.size();
        double x;
        double y;
        for(int i = 0; i < listX.size(); i++) {
            x = ((Vec)listX.get(i)).y();
            y = ((Vec)listY.get(i)).y();
            sumX  += x;
            sumY  += y;
        }
        double meanX = sumX / n;
        double meanY = sumY / n;
        for(int i = 0; i < listX.size(); i++) {
            x = ((Vec)listX.get(i)).y();
            y = ((Vec)listY.get(i)).y();
            sumX2 += ((x - meanX) * (x - meanX));
            sumXY += ((x - meanX) * (y - meanY));
            sumY2 += ((y - meanY) * (y - meanY));
        }
        sumX2 = sumX2 / n;
        sumXY = sumXY / n;
        sumY2 = sumY2 / n;
        return sumXY / Math.sqrt((sumX2 * sumY2));
    }
        
    /**
     * Same two-pass computation as the unmasked overload, but n counts only indices where masking
     * is false; masking must be at least as long as listX. With every point masked n stays 0 and
     * the result is NaN. Example: three pairs with the middle one masked reduce to two points,
     * whose correlation is +1 or -1 unless one series is constant.
     */
    public static double corCoeff(List listX, List listY, boolean[] masking) {
        // Pearson correlation coefficient of the y values of both lists,
        // ignoring all masked points.
        double sumX  = 0.0;
        double sumY  = 0.0;
        double sumXY = 0.0;
        double sumX2 = 0.0;
        double sumY2 = 0.0;
        double n = 0;
        double x;
        double y;
        for(int i = 0; i < listX.size(); i++) {
            if( ! masking[i] ) {
                x = ((Vec)listX.get(i)).y();
                y = ((Vec)listY.get(i)).y();
                sumX  += x;
                sumY  += y;
                n++;
            }
        }
        double meanX = sumX / (double) n;
        double meanY = sumY / (double) n;
        for(int i = 0; i < listX.size(); i++) {
            if( ! masking[i] ) {
                x = ((Vec)listX.get(i)).y();
                y = ((Vec)listY.get(i)).y();
                sumX2 += ((x - meanX) * (x - meanX));
                sumXY += ((x - meanX) * (y - meanY));
                sumY2 += ((y - meanY) * (y - meanY));
            }
        }
        sumX2 = sumX2 / (double) n;
        sumXY = sumXY / (double) n;
        sumY2 = sumY2 / (double) n;
        return sumXY / Math.sqrt((sumX2 * sumY2));
    }

    /**
     * The two added points carry the x and y of the first and last entries of dta, so the envelope
     * runs to the data ends instead of staying flat outside the extremes as interpolateLinear
     * alone would. Because the list passed on is never empty, the chord branch of
     * interpolateLinear is not taken. in must be ordered by ascending x and lie within dta's x
     * range.
     */
    private static List extendAndInterpolate(List in, List dta) {
        // Puts the first and the last data point around the given extremes
        // and interpolates linearly between them.
        List peaks = new ArrayList(in.size()+2);
        peaks.add(new MeltPoint(((Vec) dta.get(0)).x(), ((Vec) dta.get(0)).y(), 0, false));
        peaks.addAll(in);
        peaks.add(new MeltPoint(((Vec) dta.get(dta.size()-1)).x(), ((Vec) dta.get(dta.size()-1)).y(), 0, false));
        return interpolateLinear(peaks, dta);
    }
    
    /**
     * Returns exactly one point per entry of dta, with dta's x values, walking dta once with index
     * i while stepping through consecutive peak pairs. Both lists must be ordered by ascending x
     * and every peak must lie within dta's x range, since the inner loops read dta.get(i) without
     * a bounds check. Example: peaks (2,4) and (6,8) over data x = 0..8 give 4 at x = 0..2, 6 at x
     * = 4 and 8 at x = 6..8.
     */
    private static List interpolateLinear(List peaks, List dta) {
        // Interpolates linearly the lines between peaks; outside the peaks the boundary values are continued.
        List envelope = new ArrayList(dta.size());
        // With no peaks the envelope is the chord from the first to the last data point; equal
        // first and last x would divide by zero.
        if (peaks.size() == 0) {
            double firstX = ((Vec) dta.get(0)).x();
            double lastX = ((Vec) dta.get(dta.size()-1)).x();
            double firstY = ((Vec) dta.get(0)).y();
            double lastY = ((Vec) dta.get(dta.size()-1)).y();
            for (int j = 0; j < dta.size(); j++) {
                envelope.add(Vecs.xy(((Vec) dta.get(j)).x(), firstY + (((Vec) dta.get(j)).x() - firstX) / (lastX - firstX) * (lastY - firstY)));
            }
        }
        else {
            int i = 0;
            double x1 = ((MeltPoint) peaks.get(0)).xCoord;
            double y1 = ((MeltPoint) peaks.get(0)).yCoord;
            // Data left of the first peak take that peak's y value.
            while (((Vec) dta.get(i)).x() < x1) {
                envelope.add(Vecs.xy(((Vec) dta.get(i)).x(), y1));
                i++;
            }
            Iterator iter1 = peaks.iterator();
            Iterator iter2 = peaks.iterator();
            iter2.next();
            while (iter2.hasNext()) {
                MeltPoint h1 = (MeltPoint) iter1.next();
                MeltPoint h2 = (MeltPoint) iter2.next();
                x1 = h1.xCoord;
                double x2 = h2.xCoord;
                y1 = h1.yCoord;
                double y2 = h2.yCoord;
                // A point whose x equals a peak's x is left for the following segment, where it
                // gets exactly that peak's y; the last peak's own point falls to the constant tail
                // below.
                while (((Vec) dta.get(i)).x() < x2) {
                    envelope.add(Vecs.xy(((Vec) dta.get(i)).x(), y1 + (((Vec) dta.get(i)).x() - x1) / (x2 - x1) * (y2 - y1)));
                    i++;
                }
            }
            double lastY = ((MeltPoint) peaks.get(peaks.size()-1)).yCoord;
            while (i < dta.size()) {
                envelope.add(Vecs.xy(((Vec) dta.get(i)).x(), lastY));
                i++;
            }
        }
        return envelope;
    }
    
    /**
     * Evaluates the polyline through h at each x. h must hold at least two MeltPoints ordered by
     * ascending x, and x must be ascending too because the segment only moves forward. Entries
     * left of the first point get 0, and once x passes the last point the loop breaks, leaving the
     * rest at the array default of 0. Example: h = (0,0),(10,5) and x = -1, 4, 12 give 0, 2, 0.
     */
    public static double[] interpolateY(List h, double[] x) {
        double[] yInter = new double[x.length];
        Iterator iter = h.iterator();
        MeltPoint h1 = (MeltPoint) iter.next();
        MeltPoint h2 = (MeltPoint) iter.next();
        int i = 0;
        while (i < x.length) {
            if (x[i] < h1.xCoord) {
                yInter[i] = 0.0;
                i++;
            }
            else if (x[i] > h2.xCoord) {
                if (iter.hasNext()) {
                    h1 = h2;
                    h2 = (MeltPoint) iter.next();
                }
                else break;
            }
            else {
                yInter[i] = (h2.yCoord-h1.yCoord)/(h2.xCoord-h1.xCoord) * (x[i]-h1.xCoord) + h1.yCoord;
                i++;
            }
        }
        return yInter;
    }
    
    /**
     * Keeps both end points plus every strict local maximum, so on a flat top of two or more equal
     * values none of them qualifies. Only the interior maxima get true as the last constructor
     * argument; the ends get false. Needs at least one entry in x and y as long as x. Example: y =
     * 1, 3, 2, 5, 4 keeps indices 0, 1, 3 and 4.
     */
    public static List topCurve(double[] x, double[] y) {
        List h = new LinkedList();
        h.add(new MeltPoint(x[0], y[0], 0, false));
        for (int i = 1; i < x.length-1; i++) {
            double y0 = y[i-1];
            double y1 = y[i];
            double y2 = y[i+1];
            if (y1 > y0 && y1 > y2) h.add(new MeltPoint(x[i], y[i], i, true));
        }
        h.add(new MeltPoint(x[x.length-1], y[x.length-1], x.length-1, false));
        return h;
    }
    
    /**
     * Mirror of topCurve for strict local minima; here every point, ends included, is made with
     * false. Example: y = 4, 1, 3, 0, 2 keeps indices 0, 1, 3 and 4.
     */
    public static List bottomCurve(double[] x, double[] y) {
        List h = new LinkedList();
        h.add(new MeltPoint(x[0], y[0], 0, false));
        for (int i = 1; i < x.length-1; i++) {
            double y0 = y[i-1];
            double y1 = y[i];
            double y2 = y[i+1];
            if (y1 < y0 && y1 < y2) h.add(new MeltPoint(x[i], y[i], i, false));
        }
        h.add(new MeltPoint(x[x.length-1], y[x.length-1], x.length-1, false));
        return h;
    }

    /**
     * Returns its argument unchanged; call wraps each Differentiate2 result in it before storing
     * it in conv.
     */
    private static List identity(List key) {
    	return key;
    }
    
    /**
     * Runs the whole peak search on in, reading each point through Vec x() and y(). Null or fewer
     * than 50 points, or a filtered curve without a strict interior maximum, give a result of
     * empty lists. sigmaFactor scales both noise thresholds, MinCoeffDetermination is the R² a fit
     * must reach against the widest-filtered curve, MaxSmoothingWidth is the widest kernel in x
     * units, and minFP is the lowest fitted value a reported peak may have. slienceZones holds
     * SignedHThreshold ranges: POSITIVE ones propose peaks and NEGATIVE ones remove peaks in the
     * second pass. Problems found are appended to problems.
     */
    public static MeltCallAuto call(List in, boolean fftSmoothingFlag, List slienceZones, double sigmaFactor, double MinCoeffDetermination, double MaxSmoothingWidth, LinkedList problems, double minFP) {
    	long[] tmin = new long[10];
    	tmin[0] = System.currentTimeMillis();
        if ((in == null) || (in.size() < 50)) return new MeltCallAuto(new LinkedList(), new LinkedList(), emptyMap, new LinkedList(), new LinkedList(), new LinkedList(), new LinkedList());
        //
        // Average spacing of the x values.
        double delta = (((Vec) in.get(in.size()-1)).x() - ((Vec) in.get(0)).x()) / (in.size()-1);
        //
        double max = 0.0;
        Iterator iter = in.iterator();
        while (iter.hasNext()) max = Math.max(max, ((Vec) iter.next()).y());
        // The tail fits may stray from the data by at most 1 % of the highest y, for example 0.02
        // when the highest y is 2.0. max starts at 0, so data with no positive y give a deviation
        // of 0.
        double deviation = 0.01 * max;
        //
        // Fit a quadratic to the leading left tail, searching for the largest number
        // of points whose fit stays within the allowed deviation.
        //
        int searchWidth = in.size()/4;
        // The window starts at 10 points and moves by a step that starts at a quarter of the data
        // and halves each round, so the search takes about log2(n/4) rounds. Example with 200
        // points: step 50 grows 10 to 60 if that fit passes, and then step 25 gives 35 or 85, and
        // so on until the step reaches 1.
        int startWindow = 10;
        int stopWindow = startWindow;
        double xLeft1 = 0;
        double xLeft2 = 0;
        double xLeft3 = 0;
        while(searchWidth > 1) {
            Matrix A = new Matrix(startWindow, 3);
            Matrix b = new Matrix(startWindow, 1);
            for (int j = 0; j < startWindow; j++) {
            	Vec h = ((Vec) in.get(j));
            	A.set(j, 0, 1);
            	A.set(j, 1, h.x());
            	A.set(j, 2, h.x()*h.x());
            	b.set(j, 0, h.y());
            }
            // With more rows than columns, Jama's solve returns the least-squares solution, here
            // for y = c0 + c1·x + c2·x².
            Matrix c = A.solve(b);
            double c0 = c.get(0, 0);
            double c1 = c.get(1, 0);
            double c2 = c.get(2, 0);
            // The window and coefficients kept are those of the last fit made, whether or not its
            // largest residual stayed within the deviation.
            stopWindow = startWindow;
            xLeft1 = c0;
            xLeft2 = c1;
            xLeft3 = c2;
            double d = 0.0;
            double t;
            for (int j = 0; j < startWindow; j++) {
            	Vec h = ((Vec) in.get(j));
            	t = h.y()-(c0+c1*h.x()+c2*h.x()*h.x());
            	d = Math.max(d, Math.abs(t));
            }
            if (d > deviation) {
                // A failing window shrinks only while it stays above 10 points, and a passing one
                // grows only while it stays below the data size; otherwise only the step halves.
                if (startWindow-searchWidth > 10) startWindow = startWindow-searchWidth;
                searchWidth = searchWidth / 2;
            } else {
            	if(startWindow+searchWidth < in.size()) startWindow = startWindow+searchWidth;
                searchWidth = searchWidth / 2;
            }
            
        }
        //
        // Fit a quadratic to the trailing right tail in the same way.
        //
        searchWidth = in.size()/4;
        // Same search from the other end: row j holds the point j places before the last, so the
        // window always ends at the last point.
        startWindow = 10;
        int stopWindowRight = startWindow;
        double xRight1 = 0;
        double xRight2 = 0;
        double xRight3 = 0;
        while(searchWidth > 1) {
            Matrix A = new Matrix(startWindow, 3);
            Matrix b = new Matrix(startWindow, 1);
            for (int j = 0; j < startWindow; j++) {
            	Vec h = ((Vec) in.get(in.size()-1-j));
            	A.set(j, 0, 1);
            	A.set(j, 1, h.x());
            	A.set(j, 2, h.x()*h.x());
            	b.set(j, 0, h.y());
            }
            Matrix c = A.solve(b);
            double c0 = c.get(0, 0);
            double c1 = c.get(1, 0);
            double c2 = c.get(2, 0);
            stopWindowRight = startWindow;
            xRight1 = c0;
            xRight2 = c1;
            xRight3 = c2;
            double d = 0.0;
            double t;
            for (int j = 0; j < startWindow; j++) {
            	Vec h = ((Vec) in.get(in.size()-1-j));
            	t = h.y()-(c0+c1*h.x()+c2*h.x()*h.x());
            	d = Math.max(d, Math.abs(t));
            }
            if (d > deviation) {
                if (startWindow-searchWidth > 10) startWindow = startWindow-searchWidth;
                searchWidth = searchWidth / 2;
            } else {
                if (startWindow+searchWidth < in.size()) startWindow = startWindow+searchWidth;
                searchWidth = searchWidth / 2;
            }
            
        }
        //
        // The derivative is smoothed with Gaussian kernels of different widths; the width is chosen
        // so that the coefficient of determination between the smoothed and the original signal
        // reaches the required minimum.
        //
        // Extend the data on both sides with the tail fits before smoothing.
        List inFFT = new ArrayList(in.size() + stopWindow);
        
        // Points left of the data, taken from the fit of the left tail.
        for (int i = 1; i < stopWindow; i++) {
            Vec h = ((Vec) in.get(0));
            // Steps outward by the average spacing, starting one step before the first x, so these
            // points never coincide with the first x.
            double xa = h.x()-i*delta;
            inFFT.add(Vecs.xy(xa, xLeft1+xLeft2*xa+xLeft3*xa*xa));
        }
        // The first points blend smoothly from the left fit into the measured values.
        for (int i = 0; i < stopWindow; i++) {
            Vec h = ((Vec) in.get(0));
            double xa = h.x()+i*delta;
            double ya = (xLeft1+xLeft2*xa+xLeft3*xa*xa);
            double mi = ((Vec) in.get(i)).y();
            // The weight (3 − 2t)t² is the smoothstep curve: 0 at i = 0, so the first point is the
            // fit itself, and 0.5 halfway. Example with stopWindow = 20: i = 10 gives t = 0.5 and
            // the mean of fit and measurement, and i = 15 gives about 0.84 of the measurement. The
            // x values are spaced evenly from the first x, not taken from the measured points.
            double t = ((double) i)/((double) stopWindow);
            inFFT.add(Vecs.xy(xa, ya+(mi-ya)*((3.0-t*2.0)*t*t)));
        }
        // Points right of the data, taken from the fit of the right tail.
        for (int i = 1; i < stopWindowRight; i++) {
            Vec h = ((Vec) in.get(in.size()-1));
            double xa =h.x()+i*delta;
            inFFT.add(Vecs.xy(xa, xRight1+xRight2*xa+xRight3*xa*xa));
        }
        // The last points blend smoothly from the right fit into the measured values.
        for (int i = 0; i < stopWindowRight; i++) {
            Vec h = ((Vec) in.get(in.size()-1));
            double xa = h.x()-i*delta;
            double ya = (xRight1+xRight2*xa+xRight3*xa*xa);
            double mi = ((Vec) in.get(in.size()-1-i)).y();
            // Same blend from the last point inwards, pairing the i-th point from the end with the
            // right-hand fit.
            double t = ((double) i)/((double) stopWindowRight);
            inFFT.add(Vecs.xy(xa, ya+(mi-ya)*((3.0-t*2.0)*t*t)));
        }
        // All original points between the blended tails.
        Iterator it = in.iterator();
        Vec h0 = null;
        int count = 0;
        while(it.hasNext()) {
            h0 = (Vec) it.next();
            // Indices inside either blended window are skipped, because those points were already
            // added with blended values.
            if(count >= stopWindow && count <= in.size()-1-stopWindowRight) inFFT.add(h0);
            count++;
        }
        // Sort the FFT input.
        Collections.sort(inFFT, new VecXComparator());
        // Kernel widths from the narrowest to the widest.
        double[] sd = new double[8];
        // The blocks were appended as left tail, left blend, right tail, right blend and then the
        // middle, so the sort above decides their final order. conv has one slot per width in sd;
        // slots 0 and 7 are filled at once and the others stay null until the R² search needs
        // them.
        List conv = new ArrayList(8);
        // s2 converts x units to sample counts, so s1 is MaxSmoothingWidth in samples and s0 is a
        // thirtieth of it. Example: delta 0.2 and MaxSmoothingWidth 4 give s2 = 5, s1 = 20 and s0
        // ≈ 0.67, and sd then rises in equal steps of about 2.76 up to 20.
        double s2 = 1.0 / delta;
        double s1 = s2 * MaxSmoothingWidth;
        double s0 = s1 * 0.03333333333333333;
        // The Differentiate1 result is computed once and reused by every Differentiate2 call
        // below.
        List resFFT = FFTSmoother.Differentiate1(inFFT);
        double sSqrt2 = Math.sqrt(2.0);
        for(int i = 0; i < 8; i++) {
            sd[i] = s0+(((double) i)/7.0*(s1-s0));
            conv.add(null);
        }
        tmin[1] = System.currentTimeMillis();
    	// Each of these loops runs exactly once, for the narrowest and the widest width; every
    	// width is divided by √2 before it is given to the filter.
    	for(int i = 0; i <= 0; i++) {
            conv.set(i, identity(FFTSmoother.Differentiate2(inFFT, resFFT, new FFTGaussianFilter(sd[i]/sSqrt2), fftSmoothingFlag, 0)));
        }
    	for(int i = 7; i < 8; i++) {
            conv.set(i, identity(FFTSmoother.Differentiate2(inFFT, resFFT, new FFTGaussianFilter(sd[i]/sSqrt2), fftSmoothingFlag, 0)));
        }
        //
        // Local maxima and minima of the most smoothed curve.
        //
        List curve = new ArrayList((Collection) conv.get(conv.size()-1));
        List topCurve = new LinkedList();
        List bottomCurve = new LinkedList();
        // Only strict interior extremes count, so the first and last points and flat runs are
        // never included; maxima are made with true and minima with false.
        for(int i = 1; i < curve.size()-1; i++) {
        	Vec up = (Vec) curve.get(i-1);
        	Vec zp = (Vec) curve.get(i);
        	Vec dn = (Vec) curve.get(i+1);
        	if (up.y() < zp.y() && dn.y() < zp.y()) topCurve.add(new MeltPoint(zp, i, true));
        	if (up.y() > zp.y() && dn.y() > zp.y()) bottomCurve.add(new MeltPoint(zp, i, false));
        }
        //
        // One 'envelope' curve is spanned on the top curve, another on the bottom curve.
        List topEnvelope = interpolateLinear(topCurve, curve);
        List bottomEnvelope = interpolateLinear(bottomCurve, curve);
        //
        // The middle line between both envelopes and the points where the curve crosses it.
        List deadCurve = new ArrayList(curve.size());
        // deadZeroList gets one point each time the curve changes side of the midline. The point
        // is placed halfway between the two samples, at the mean of their midline values.
        List deadZeroList = new ArrayList(curve.size());
        //
        Vec previous = null;
        for(int i = 0; i < curve.size(); i++) {
        	Vec next = Vecs.xy(((Vec) curve.get(i)).x(), (((Vec) topEnvelope.get(i)).y() + ((Vec) bottomEnvelope.get(i)).y()) / 2.0);
        	deadCurve.add(next);
        	if (previous != null) {
        		// The XOR is true when the curve is above the midline at one sample and not at the
        		// next. Example: curve values 1.2 and 0.8 against midline values 1.0 and 1.0 give
        		// true, then false, so a crossing is recorded between them.
        		if ((((Vec) curve.get(i-1)).y() > previous.y()) ^ (((Vec) curve.get(i)).y() > next.y())) {
        			deadZeroList.add(Vecs.xy((((Vec) curve.get(i-1)).x() + ((Vec) curve.get(i)).x()) / 2.0, (previous.y() + next.y()) / 2.0));
        		}
        	}
        	previous = next;
        }
        //
        // Here the peak selection may start!
        if(topCurve.size() > 0) {
        	// Each maximum below gets its prominence above the midline in fitError. In fitValue it
        	// gets the distance between the two consecutive midline crossings around it, or -1
        	// when no pair of crossings brackets it.
        	tmin[2] = System.currentTimeMillis();
            // These start inverted, so the first maximum with a width lowers firstFittedTopPeak
            // and the last one raises lastFittedTopPeak; maxima lying between them stay in the
            // sublist even without a width.
            int firstFittedTopPeak = topCurve.size()-1;
            int lastFittedTopPeak = 0;
            for (int i = 0; i < topCurve.size(); i++) {
                MeltPoint h = (MeltPoint) topCurve.get(i);
                h.fitValue = -1.0; // Peak width
                h.fitError = h.yCoord - ((Vec) deadCurve.get(h.rank)).y(); // Peak-prominence
                for (int j = 0; j < deadZeroList.size()-1; j++) {
                    Vec l = (Vec) deadZeroList.get(j);
                    Vec r = (Vec) deadZeroList.get(j+1);
                    if (l.x() <= h.xCoord && r.x() >= h.xCoord) {
                        h.fitValue = r.x() - l.x();
                        break;
                    }
                }
                if (h.fitValue >= 0.0) {
                    if (i < firstFittedTopPeak) firstFittedTopPeak = i;
                    if (i > lastFittedTopPeak) lastFittedTopPeak = i;
                }
            }
            List fittedTopCurve;
            if(firstFittedTopPeak >= 0 && lastFittedTopPeak+1 <= topCurve.size()) fittedTopCurve = topCurve.subList(firstFittedTopPeak, lastFittedTopPeak + 1);
            else fittedTopCurve = new ArrayList();
            // Takes the middle entry, or the mean of the two middle entries for an even count, of
            // the copy sorted with FitValueComparator; the same is done with fitError below.
            // Example: sorted widths 1, 2, 3 and 5 give 2.5.
            List tempList = new ArrayList(fittedTopCurve);
            Collections.sort(tempList, new FitValueComparator());
            double fitValueMedian;
            if(fittedTopCurve.size()%2 == 0)
                fitValueMedian = (((MeltPoint) tempList.get(fittedTopCurve.size()/2)).fitValue + ((MeltPoint) tempList.get(fittedTopCurve.size()/2-1)).fitValue) / 2.0;
            else
                fitValueMedian = (((MeltPoint) tempList.get(fittedTopCurve.size()/2)).fitValue);
            List fittedPeaks = new ArrayList(fittedTopCurve);
            Collections.sort(fittedPeaks, new FitErrorComparator());
            double fitErrorMedian;
            if(fittedTopCurve.size()%2 == 0)
                fitErrorMedian = (((MeltPoint) fittedPeaks.get(fittedTopCurve.size()/2)).fitError + ((MeltPoint) fittedPeaks.get(fittedTopCurve.size()/2-1)).fitError) / 2.0;
            else
                fitErrorMedian = (((MeltPoint) fittedPeaks.get(fittedTopCurve.size()/2)).fitError);
            // Minima are scored the same way, but prominence is the midline value minus the
            // minimum's y, so a deep minimum gets a large positive value.
            int firstFittedBottomPeak = bottomCurve.size()-1;
            int lastFittedBottomPeak = 0;
            for (int i = 0; i < bottomCurve.size(); i++) {
                MeltPoint l = (MeltPoint) bottomCurve.get(i);
                l.fitValue = -1.0; // Peak width
                l.fitError = ((Vec) deadCurve.get(l.rank)).y() - l.yCoord;
                for (int j = 0; j < deadZeroList.size()-1; j++) {
                    Vec pa = (Vec) deadZeroList.get(j);
                    Vec pb = (Vec) deadZeroList.get(j+1);
                    if (pa.x() <= l.xCoord && pb.x() >= l.xCoord) {
                        l.fitValue = pb.x()-pa.x();
                        break;
                    }
                }
                if (l.fitValue >= 0.0) {
                    if (i < firstFittedBottomPeak) firstFittedBottomPeak = i;
                    if (i > lastFittedBottomPeak) lastFittedBottomPeak = i;
                }
            }
            List fittedBottomCurve;
            if(firstFittedBottomPeak >= 0 && lastFittedBottomPeak+1 <= bottomCurve.size()) fittedBottomCurve = bottomCurve.subList(firstFittedBottomPeak, lastFittedBottomPeak + 1);
            else fittedBottomCurve = new ArrayList();
            tmin[3] = System.currentTimeMillis();
            tempList = new ArrayList(fittedBottomCurve);
            Collections.sort(tempList, new FitValueAltComparator());
            // When no minimum got a width, the bottom list is empty and both bottom medians stay
            // 0.
            double fitValueMedianBottom = 0.0;
            if(fittedBottomCurve.size() > 0) {
                if(fittedBottomCurve.size()%2 == 0)
                    fitValueMedianBottom = (((MeltPoint) tempList.get(fittedBottomCurve.size()/2)).fitValue + ((MeltPoint) tempList.get(fittedBottomCurve.size()/2-1)).fitValue) / 2.0;
                else
                    fitValueMedianBottom = (((MeltPoint) tempList.get(fittedBottomCurve.size()/2)).fitValue);
            }
            fittedPeaks = new ArrayList(fittedBottomCurve);
            Collections.sort(fittedPeaks, new FitErrorAltComparator());
            double fitErrorMedianBottom = 0.0;
            if(fittedBottomCurve.size() > 0) {
                if(fittedBottomCurve.size()%2 == 0)
                    fitErrorMedianBottom = (((MeltPoint) fittedPeaks.get(fittedBottomCurve.size()/2)).fitError + ((MeltPoint) fittedPeaks.get(fittedBottomCurve.size()/2-1)).fitError) / 2.0;
                else
                    fitErrorMedianBottom = (((MeltPoint) fittedPeaks.get(fittedBottomCurve.size()/2)).fitError);
            }
            //
            // Merge the fitted maxima and minima into one ordered list.
            //
            List interlacedCurve = new ArrayList(fittedTopCurve.size() + fittedBottomCurve.size());
            // From here on, maxima and minima are told apart only by the selected flag.
            interlacedCurve.addAll(fittedTopCurve);
            interlacedCurve.addAll(fittedBottomCurve);
            Collections.sort(interlacedCurve, new XCoordDescComparator());
            //
            // An extreme between two extremes of the other kind is dropped if both its prominence
            // and its width are below the respective medians.
            //
            List boilingList = new ArrayList(interlacedCurve.size());
            // boilingList keeps the first and last extreme, plus each interior one whose two
            // neighbours are both of the other kind and which is not below both medians of its own
            // kind. An extreme next to one of its own kind is dropped here. With a single extreme,
            // that extreme is added twice, and the run merge below turns the pair into one point.
            List compressedTopCurve = new ArrayList(interlacedCurve.size());
            List compressedBottomCurve = new ArrayList(interlacedCurve.size());
            // Always put left and right boundaries to the compressed list.
            boilingList.add(interlacedCurve.get(0));
            // Now work the peaks
            for(int i = 1; i < interlacedCurve.size()-1; i++) {
                MeltPoint prev = (MeltPoint) interlacedCurve.get(i-1);
                MeltPoint cur = (MeltPoint) interlacedCurve.get(i);
                MeltPoint next = (MeltPoint) interlacedCurve.get(i+1);
                if (prev.selected == next.selected && prev.selected != cur.selected) {
                	if (cur.selected) {
                        // Example: a maximum with prominence 0.01 and width 0.5 against medians
                        // 0.03 and 1.2 is dropped; being at or above either median keeps it.
                        if ((cur.fitError < fitErrorMedian) && (cur.fitValue < fitValueMedian)) continue;
                        boilingList.add(cur);
                	} else {
                        if ((cur.fitError < fitErrorMedianBottom) && (cur.fitValue < fitValueMedianBottom)) continue;
                        boilingList.add(cur);
                	}
                }
            }
            // Always put left and right boundaries to the compressed list.
            boilingList.add(interlacedCurve.get(interlacedCurve.size()-1));
        	tmin[4] = System.currentTimeMillis();
            // Each run of extremes of the same kind is reduced to its highest maximum or lowest minimum.
            for(int i = 0; i < boilingList.size(); ) {
            	MeltPoint mpi = (MeltPoint) boilingList.get(i);
            	int toLab = i;
            	while(toLab < boilingList.size() && ((MeltPoint) boilingList.get(toLab)).selected == mpi.selected) toLab++;
            	if(mpi.selected) {
            		int idx = 0;
            		double maxY = Double.NEGATIVE_INFINITY;
            		for(int j = i; j < toLab; j++) {
            			if(((MeltPoint) boilingList.get(j)).yCoord > maxY) {
            				maxY = ((MeltPoint) boilingList.get(j)).yCoord;
            				idx = ((MeltPoint) boilingList.get(j)).rank;
            			}
            		}
            		// A new MeltPoint is made with curve's x at the kept rank; its fitValue and
            		// fitError are set again further down.
            		compressedTopCurve.add(new MeltPoint(((Vec) curve.get(idx)).x(), maxY, idx, mpi.selected));
            	} else {
            		int idx = 0;
            		double minY = Double.POSITIVE_INFINITY;
            		for(int j = i; j < toLab; j++) {
            			if(((MeltPoint) boilingList.get(j)).yCoord < minY) {
            				minY = ((MeltPoint) boilingList.get(j)).yCoord;
            				idx = ((MeltPoint) boilingList.get(j)).rank;
            			}
            		}
            		compressedBottomCurve.add(new MeltPoint(((Vec) curve.get(idx)).x(), minY, idx, mpi.selected));
            	}
            	i = toLab;
            }
            //
            interlacedCurve = new ArrayList(compressedTopCurve.size() + compressedBottomCurve.size());
            // interlacedCurve now holds the compressed extremes, sorted with XCoordAscComparator;
            // its ranks later mark the interval bounds of the mask.
            interlacedCurve.addAll(compressedTopCurve);
            interlacedCurve.addAll(compressedBottomCurve);
            Collections.sort(interlacedCurve, new XCoordAscComparator());
            // The midline and its crossings are rebuilt from the compressed extremes, overwriting
            // deadCurve in place and refilling deadZeroList.
            topEnvelope = interpolateLinear(compressedTopCurve, curve);
            bottomEnvelope = interpolateLinear(compressedBottomCurve, curve);
            previous = null;
            deadZeroList.clear();
            //
            for(int i = 0; i < curve.size(); i++) {
            	Vec next = Vecs.xy(((Vec) curve.get(i)).x(), (((Vec) topEnvelope.get(i)).y() + ((Vec) bottomEnvelope.get(i)).y()) / 2.0);
            	deadCurve.set(i, next);
            	if(previous != null) {
            		if((((Vec) curve.get(i-1)).y() > previous.y()) ^ (((Vec) curve.get(i)).y() > next.y()))
            			deadZeroList.add(Vecs.xy((((Vec) curve.get(i-1)).x() + ((Vec) curve.get(i)).x()) / 2.0, (previous.y() + next.y()) / 2.0));
            	}
            	previous = next;
            }
            // Recompute prominence and width of the compressed extremes.
            for(int i = 0; i < compressedTopCurve.size(); i++) {
                // Prominence below the new midline is clamped to 0; fitValue is set only when two
                // crossings bracket the point.
                MeltPoint pot = (MeltPoint) compressedTopCurve.get(i);
                pot.fitError = pot.yCoord - ((Vec) deadCurve.get(pot.rank)).y();
                if(pot.fitError < 0.0) pot.fitError = 0.0;
                for(int j = 0; j < deadZeroList.size()-1; j++) {
                	Vec pa = (Vec) deadZeroList.get(j);
                	Vec pb = (Vec) deadZeroList.get(j+1);
                	if(pa.x() <= pot.xCoord && pb.x() >= pot.xCoord) {
                		pot.fitValue = pb.x() - pa.x();
                		break;
                	}
                }
            }
            for(int i = 0; i < compressedBottomCurve.size(); i++) {
                MeltPoint pot = (MeltPoint) compressedBottomCurve.get(i);
                pot.fitError = ((Vec) deadCurve.get(pot.rank)).y() - pot.yCoord;
                if(pot.fitError < 0.0) pot.fitError = 0.0;
                for(int j = 0; j < deadZeroList.size()-1; j++) {
                	Vec pa = (Vec) deadZeroList.get(j);
                	Vec pb = (Vec) deadZeroList.get(j+1);
                	if(pa.x() <= pot.xCoord && pb.x() >= pot.xCoord) {
                		pot.fitValue = pb.x() - pa.x();
                		break;
                	}
                }
            }
	        // The order produced by FitErrorOrderComparator matters: the loop below treats every
	        // entry before index i as noise and tests entry i against it.
	        Collections.sort(compressedTopCurve, new FitErrorOrderComparator());
        	tmin[5] = System.currentTimeMillis();
            // The first maximum whose prominence exceeds sigmaFactor times the RMS of the
            // prominences before it starts the list of candidates.
            double rmsError = Double.POSITIVE_INFINITY;
            // lastIsOk starts at the list size, so when no entry passes, candidates stays empty
            // and every compressed maximum remains available to the positive zones below.
            int lastIsOk = compressedTopCurve.size();
            List candidates = new ArrayList(fittedTopCurve.size());
            // The test starts at the middle, so at least half the list forms the baseline.
            // Example: prominences 1, 1, 1, 1, 10 with sigmaFactor 3: at i = 2 and 3 the RMS is 1
            // and the test fails; at i = 4 the RMS is 1 and 10 > 3, so candidates holds only the
            // last entry. rmsError keeps the RMS of the last step tried.
            for(int i = compressedTopCurve.size()/2; i < compressedTopCurve.size(); i++) {
                double rms = 0.0;
	            for(int j = 0; j < i; j ++) rms = rms + Math.pow(((MeltPoint) compressedTopCurve.get(j)).fitError, 2.0);
	            rms = Math.sqrt(rms / ((double) i));
	            rmsError = rms;
	            double err;
	            if((err = ((MeltPoint) compressedTopCurve.get(i)).fitError) > sigmaFactor * rms) {
	                lastIsOk = i;
	                candidates.addAll(compressedTopCurve.subList(lastIsOk, compressedTopCurve.size()));
	                break;
	            }
            }
            //
            // Build list from possible peaks from silence zones entered by user
            //
            List submittedPeaks = new ArrayList(slienceZones.size());
            {
            	// Only POSITIVE zones are read here. Each yields at most one peak: the highest
            	// compressed maximum whose x lies in the zone, bounds included, among those not
            	// already in candidates. That peak is added as a new MeltPoint made from it, with
            	// the zone width in fitValue.
            	Iterator scan = slienceZones.iterator();
            	while(scan.hasNext()) {
            		SignedHThreshold flink;
            		if((flink = (SignedHThreshold) scan.next()).sign().get() == SignedEnum.POSITIVE) {
            			double minX = flink.minX().get().doubleValue();
            			double maxX = flink.maxX().get().doubleValue();
            			MeltPoint inside = null;
            			for(int i = 0; i < lastIsOk; i++) {
            				MeltPoint le = (MeltPoint) compressedTopCurve.get(i);
            				if(le.xCoord >= minX && le.xCoord <= maxX) {
            					if(inside == null || le.yCoord > inside.yCoord) inside = le;
            				}
            			}
            			if(inside != null) {
                			inside = new MeltPoint(inside);
                			inside.fitValue = maxX - minX;
                			submittedPeaks.add(inside);
            			}
            		}
            	}
            }
            List firstPass = new ArrayList();
            List output = new ArrayList();
            List secondPass = new ArrayList();
            List secondOutput = new LinkedList();
            List bestFit = null;
            List mlcCurveCopy = new ArrayList(deadCurve.size());
            for(int i = 0; i < deadCurve.size(); i++) mlcCurveCopy.add(deadCurve.get(i));
            //
            boolean[] masking = null;
            // Pass 0 works on the RMS candidates only, pass 1 on the candidates plus the zone
            // peaks. Each pass rebuilds the mask, may refit, and collects maxima of the fit into
            // its own output list.
            for(int tries = 0; tries < 2; tries++) {
                new StringBuilder("Step 19 : ").append(tries);
                //
                List myCurve;
                if(tries == 0) {
                    myCurve = new ArrayList(candidates.size());
                    myCurve.addAll(candidates);
                }
                else {
                    myCurve = new ArrayList(submittedPeaks.size() + candidates.size());
                    myCurve.addAll(candidates);
                    myCurve.addAll(submittedPeaks);
                }
                {
                	// Redo the mask.
	                masking = new boolean[curve.size()];
	                for(int i = 0; i < curve.size(); i++) masking[i] = false;
                    // Each peak in myCurve masks the interval of curve indices, between
                    // consecutive ranks of interlacedCurve, that contains it, with index 0 and
                    // curve.size() as outer bounds. The rank test includes both ends, so a peak
                    // sitting on a boundary masks both neighbouring intervals. Example: ranks 10,
                    // 25 and 40 with a peak at 25 mask indices 10 to 39.
                    Iterator iter1 = myCurve.iterator();
                    while(iter1.hasNext()) {
	                    MeltPoint p1 = (MeltPoint) iter1.next();
	                    for(int i = -1; i < interlacedCurve.size(); i++) {
	                        int left, right;
	                        if(i >= 0) left = ((MeltPoint) interlacedCurve.get(i)).rank;
	                        else left = 0;
	                        if(i+1 < interlacedCurve.size()) right = ((MeltPoint) interlacedCurve.get(i+1)).rank;
	                        else right = curve.size();
	                        if(p1.rank >= left && p1.rank <= right) {
	                            for(int j = left; j < right; j++) masking[j] = true;
	                        }
	                    }
                    }
                }
                //
                // Without submitted peaks the second pass needs no new fit.
                //
                if(tries != 1 || submittedPeaks.size() != 0) {
                    //
                    // Find best fitting curve by binary search
                    //
                    if(MinCoeffDetermination >= 1.0) {
                    	// Keep the fit built from the widest kernel.
                    	if(bestFit == null) {
	                    	// Masked indices take curve and the others take slot 7; since curve
	                    	// was copied from slot 7, the result equals curve point for point. It
	                    	// is built only while bestFit is null, so the second pass keeps the
	                    	// first pass's list.
	                    	bestFit = new ArrayList(curve.size());
	                    	for(int i = 0; i < curve.size(); i++) bestFit.add(masking[i]?(Vec) curve.get(i):(Vec) ((List) conv.get(7)).get(i));
                    	}
                    } else {
	                    // The narrowest kernel is tried first: masked indices keep curve, the rest
	                    // take slot 0, and the squared correlation with curve is the R².
	                    bestFit = new ArrayList(curve.size());
	                    for(int i = 0; i < curve.size(); i++) bestFit.add(masking[i]?(Vec) curve.get(i):(Vec) ((List) conv.get(0)).get(i));
	                    double z;
	                    if((z = Math.pow(corCoeff(bestFit, curve), 2.0)) > MinCoeffDetermination) {
	                    	// The INFO problem is added only when the narrowest kernel already
	                    	// exceeds the target by 0.001 or more.
	                    	if(z-MinCoeffDetermination >= 0.001) {
	                    		DecimalFormat df = new DecimalFormat("##.#");
	                    		problems.add(new ProblemDefault("R\u00B2="+df.format(100.0 * MinCoeffDetermination)+"% not reached. R\u00B2="+df.format(100.0 * z)+"% instead.", "Peak analysis", Problem.ProblemSeverity.INFO));
	                    	}
	                    } else {
		                    // Otherwise the width is searched between sd[0] and sd[7], starting a
		                    // quarter of the way up. After each try the step shrinks to 0.6 of
		                    // itself and the width moves by 0.6 of the new step: down when R² is
		                    // too high, up when it is too low, clamped to the range. Example:
		                    // sd[0] = 1 and sd[7] = 21 start at 6; an R² that is too low moves the
		                    // width to 9.6, then to 11.76.
		                    double swmin = sd[0];
		                    double swmax = sd[7];
		                    double swdelta = (swmax-swmin)/2.0;
		                    double swcur = swmin + swdelta/2.0;
		                    for(int i = 1; i < 7; i++) {
		                    	sd[i] = swcur;
		                    	// Slot i is computed only while it is empty, so a later pass
		                    	// reuses it even when swcur differs then; sd[i] still records the
		                    	// new width.
		                    	if(conv.get(i) == null) conv.set(i, identity(FFTSmoother.Differentiate2(inFFT, resFFT, new FFTGaussianFilter(swcur/sSqrt2), fftSmoothingFlag, 0)));
		                    	bestFit = new ArrayList(curve.size());
		                    	for(int ii = 0; ii < curve.size(); ii++) bestFit.add(masking[ii]?(Vec) curve.get(ii):(Vec) ((List) conv.get(i)).get(ii));
		                    	z = Math.pow(corCoeff(bestFit, curve), 2.0);
		                    	swdelta *= 0.6;
		                    	// A result at most 0.001 above the target ends the search; after
		                    	// six tries bestFit stays with the last width tried.
		                    	if(z >= MinCoeffDetermination && z-MinCoeffDetermination < 0.001) {
		                    		break;
		                    	}
		                    	if(z > MinCoeffDetermination) {
		                    		swcur = swcur - swdelta*0.6;
		                    		if(swcur < swmin) swcur = swmin;
		                    		if(swcur > swmax) swcur = swmax;
		                    	}
		                    	else if(z < MinCoeffDetermination) {
		                    		swcur = swcur + swdelta*0.6;
		                    		if(swcur < swmin) swcur = swmin;
		                    		if(swcur > swmax) swcur = swmax;
		                    	}
		                    }
	                    }
                    }
                }
                //
                // Get potentially bad peaks on fitted curve
                //
                List fittedTopCurve2 = new ArrayList();
                List fittedBottomCurve2 = new ArrayList();
                // Extremes of bestFit are taken only where a point and both its neighbours share
                // one mask state, so no extreme sits on a mask edge.
                for(int i = 1; i < masking.length-1; i++) {
                    Vec up = (Vec) bestFit.get(i-1);
                    Vec zp = (Vec) bestFit.get(i);
                    Vec dn = (Vec) bestFit.get(i+1);
                    if(masking[i-1] == masking[i] && masking[i+1] == masking[i]) {
	                    if (zp.y() > up.y() && zp.y() > dn.y()) fittedTopCurve2.add(new MeltPoint(zp, i, true));
	                    else if (zp.y() < up.y() && zp.y() < dn.y()) fittedBottomCurve2.add(new MeltPoint(zp, i, false));
                    }
                }
                // These envelopes also reach the first and last point of curve, and
                // cleanedZeroList records where bestFit, not curve, crosses their midline.
                topEnvelope = extendAndInterpolate(fittedTopCurve2, curve);
                bottomEnvelope = extendAndInterpolate(fittedBottomCurve2, curve);
                List cleanedCurve = new ArrayList(curve.size());
                List cleanedZeroList = new ArrayList(curve.size());
                Vec previous2 = null;
                for(int i = 0; i < curve.size(); i++) {
                	Vec next = Vecs.xy(((Vec) curve.get(i)).x(), (((Vec) topEnvelope.get(i)).y() + ((Vec) bottomEnvelope.get(i)).y()) / 2.0);
                	cleanedCurve.add(next);
                	if(previous2 != null) {
                		if((((Vec) bestFit.get(i-1)).y() > previous2.y()) ^ (((Vec) bestFit.get(i)).y() > next.y()))
                			cleanedZeroList.add(Vecs.xy((((Vec) bestFit.get(i-1)).x() + ((Vec) bestFit.get(i)).x()) / 2.0, (previous2.y() + next.y()) / 2.0));
                	}
                	previous2 = next;
                }
                // coveredMask marks, for each accepted maximum, the indices between its nearest
                // minima of bestFit.
                boolean[] coveredMask = new boolean[curve.size()];
                for(int i = 0; i < curve.size(); i++) coveredMask[i] = false;
                Iterator iter1 = fittedTopCurve2.iterator();
                while(iter1.hasNext()) {
                    MeltPoint candid = (MeltPoint) iter1.next();
                    // Maxima inside masked intervals are left out, so a pass only adds peaks in
                    // unmasked parts.
                    if(masking[candid.rank]) continue;
                    double fine;
                    fine = candid.yCoord - ((Vec) cleanedCurve.get(candid.rank)).y();
                    candid.fitError = fine;
                    double width = -1;
                    // Bracketing uses strict comparisons here, and a maximum without a bracketing
                    // pair gets width 0.
                    for(int j = 0; j < cleanedZeroList.size()-1; j++) {
                        Vec flk = (Vec) cleanedZeroList.get(j);
                        Vec frk = (Vec) cleanedZeroList.get(j+1);
                        if(flk.x() < candid.xCoord && frk.x() > candid.xCoord) {
                            width = frk.x() - flk.x();
                            break;
                        }
                    }
                    if(width > 0.0) candid.fitValue = width;
                    else candid.fitValue = 0.0;
                    // The threshold uses the larger of the median prominence and the noise RMS.
                    // Example: a median of 0.02, rmsError 0.01 and sigmaFactor 3 need a prominence
                    // above 0.06. If the RMS loop never ran, rmsError is infinite and no maximum
                    // passes.
                    if(fine > sigmaFactor * Math.max(fitErrorMedian, rmsError)) {
                        if(tries == 0) firstPass.add(candid);
                        else secondPass.add(candid);
                        // Find the neighbouring minima
                        int leftBound = 0;
                        // leftBound becomes the rank of the nearest minimum to the left and
                        // rightBound that of the nearest to the right, falling back to 0 and to
                        // the last index.
                        int rightBound = cleanedCurve.size();
                        Iterator iter2 = fittedBottomCurve2.iterator();
                        while(iter2.hasNext()) {
                            MeltPoint p = (MeltPoint) iter2.next();
                            if(p.rank < candid.rank && p.rank > leftBound) leftBound = p.rank;
                            if(p.rank > candid.rank && p.rank < rightBound) rightBound = p.rank;
                        }
                        rightBound = Math.min(rightBound, cleanedCurve.size()-1);
                        for(int j = leftBound; j <= rightBound; j++) coveredMask[j] = true;
                    }
                }
                // Accepted maxima join myCurve, so each output list holds the pass's starting
                // peaks plus the new ones.
                if(tries == 0) {
                    myCurve.addAll(firstPass);
                }
                else {
                    myCurve.addAll(secondPass);
                }
                iter1 = myCurve.iterator();
                while(iter1.hasNext()) {
                    MeltPoint  po = (MeltPoint) iter1.next();
                    boolean inSlienceZone = false;
                    // NEGATIVE zones, bounds included, remove peaks only in pass 1; the pass 0
                    // output keeps them.
                    if(tries == 1) {
	                    Iterator zoner = slienceZones.iterator();
	                    while(zoner.hasNext()) {
	                    	SignedHThreshold zone = (SignedHThreshold) zoner.next();
	                    	if(zone.sign().get() == SignedEnum.NEGATIVE && zone.minX().get().doubleValue() <= po.xCoord && zone.maxX().get().doubleValue() >= po.xCoord) {
	                    		inSlienceZone = true;
	                    		break;
	                    	}
	                    }
                    }
                    if(inSlienceZone) continue;
                    if(tries == 0) output.add(po);
                    else         secondOutput.add(po);
                }
            }
            // Collections.sort is stable, so each first sort only orders the entries that the
            // following sort treats as equal.
            Collections.sort(output, new YCoordComparator());
            Collections.sort(secondOutput,  new YCoordAltComparator());
            Collections.sort(secondOutput,  new XCoordAscComparator());
            Collections.sort(output, new XCoordAscendingComparator());
            // windows gets one {left, right} index pair per secondOutput entry, in the same order;
            // the right index is exclusive in the regression rows below.
            List windows = new ArrayList(secondOutput.size());
            // Build a fitting window around each peak.
            for(int i = 0; i < secondOutput.size(); i++) {
                // The window starts as the run of equal mask state through the peak, with wr on
                // the last index of that run.
                int center = ((MeltPoint) secondOutput.get(i)).rank;
            	int wl = center;
            	int wr = center;
                // Start with the range of equal mask around the peak.
                for(int j = center; j < masking.length && masking[j] == masking[center]; j++) wr = j;
                for(int j = center; j >= 0 && masking[j] == masking[center]; j--) wl = j;
                // Stop each side where the descent away from the peak stops getting steeper.
                double w = Double.NEGATIVE_INFINITY;
	            // Walking left, tmp is the rise from j to j + 1, and the walk stops at the first j
	            // where that rise is smaller than the previous one. Example: bestFit 1, 1.5, 3,
	            // 4.5, 5 ending at the peak gives rises 0.5, 1.5, 1.5, 0.5 from the peak outwards,
	            // so wl lands on the leftmost of those points.
	            for(int j = center-1; j >= wl; j--) {
	                double tmp = ((Vec) bestFit.get(j+1)).y() - ((Vec) bestFit.get(j)).y();
	                if (tmp < w) {
	                    wl = j;
	                    break;
	                }
	                w = tmp;
	            }
                w = Double.NEGATIVE_INFINITY;
                // The right walk mirrors the left one, but j stays below the run end, and wr stays
                // on the run end if the descent never slows.
                for(int j = center+1; j < wr; j++) {
	                double tmp = ((Vec) bestFit.get(j-1)).y() - ((Vec) bestFit.get(j)).y();
	                if (tmp < w) {
	                    wr = j;
	                    break;
	                }
	                w = tmp;
                }
	            // Restrict the window to a third of the distance to any other peak.
	            for(int j = 0; j < secondOutput.size(); j++) {
	            	// Integer division truncates toward zero. Example: with the peak at 30,
	            	// another peak at 45 caps wr at 35, and one at 12 raises wl to at least 24.
	            	int j2;
	            	if((j2 = ((MeltPoint) secondOutput.get(j)).rank) > center) wr = Math.min(wr, center + (j2-center)/3);
	            	else if(j2 < center) wl = Math.max(wl, center + (j2-center)/3);
                }
	            // Move both boundaries inwards while they lie below the higher boundary value.
	            double m0 = Math.max(((Vec) bestFit.get(wl)).y(), ((Vec) bestFit.get(wr-1)).y());
	            while(wl < center && ((Vec) bestFit.get(wl)).y() < m0) wl++;
	            while(wr > center && ((Vec) bestFit.get(wr)).y() < m0) wr--;
                // Before this, both bounds were moved toward the peak while their bestFit value
                // lay below the larger of the two edge values.
                windows.add(new int[]{wl, wr});
            }
            // Windows and peaks are walked in step, so removing one also removes the other.
            ListIterator iw = windows.listIterator();
            ListIterator io = secondOutput.listIterator();
            while(iw.hasNext()) {
                int[] l = (int[]) iw.next();
                MeltPoint p = (MeltPoint) io.next();
                int curWin0 = l[0];
                int curWin1 = l[1];
                // Least squares fit of the original curve against the fitted curve: y = b0 + b1 * fit.
                Matrix xd = new Matrix(curWin1-curWin0,2);
                Matrix y  = new Matrix(curWin1-curWin0,1);
                for(int i = 0; i < xd.getRowDimension(); i++) {
                    xd.set(i, 0, 1.0);
                    xd.set(i, 1, ((Vec) bestFit.get(i+curWin0)).y());
                    y.set(i, 0, ((Vec) curve.get(i+curWin0)).y());
                }
                Matrix b = new Matrix(2,1);
                try {
                    // Normal equations b = (XᵀX)⁻¹Xᵀy, giving the offset b0 in row 0 and the slope
                    // b1 in row 1.
                    b = xd.transpose().times(xd).inverse().times((xd.transpose().times(y)));
                }
                catch(Exception e1) {
	                // A failed fit drops the window, the peak and the first pass-0 peak with the
	                // same rank.
	                iw.remove();
	                io.remove();
	                ListIterator iop = output.listIterator();
	                while(iop.hasNext()) {
	                    MeltPoint tp = (MeltPoint) iop.next();
	                    if(tp.rank == p.rank) {
	                        iop.remove();
	                        break;
	                    }
	                }
	                continue;
                }
                // We don't accept negative slopes
                if(b.get(1, 0) < 0.0) {
	                // A negative slope is handled like a failed fit: the window, the peak and the
	                // matching pass-0 peak are removed.
	                iw.remove();
	                io.remove();
	                ListIterator iop = output.listIterator();
	                while(iop.hasNext()) {
	                    MeltPoint tp = (MeltPoint) iop.next();
	                    if(tp.rank == p.rank) {
	                        iop.remove();
	                        break;
	                    }
	                }
	                continue;
                }
                // Adjust data by corrective linear transformation
                for(int i = 0; i < xd.getRowDimension(); i++) {
                	// bestFit is rescaled in place over the window, so later windows and the final
                	// values read the corrected data. Example: b0 = 0.1 and b1 = 2 turn a fitted
                	// 0.5 into 1.1.
                	Vec pi = (Vec) bestFit.get(i+curWin0);
                    bestFit.set(i+curWin0, Vecs.xy(pi.x(), b.get(0, 0) + pi.y() * b.get(1, 0)));
                }
            }
            // Pass-1 peaks go to the first list and pass-0 peaks to the second. Each keeps its x
            // but takes its value from the adjusted bestFit at its rank, and values below minFP
            // are dropped.
            List finalFirstPass  = new ArrayList(secondOutput.size());
            List finalSeconPass = new ArrayList(output.size());
            for(int i = 0; i < 2; i++) {
            	List outList = (i==0)?secondOutput:output;
            	Iterator iter1 = outList.iterator();
            	while(iter1.hasNext()) {
	            	MeltPoint p = (MeltPoint) iter1.next();
	            	double val = ((Vec) bestFit.get(p.rank)).y();
	            	if(val >= minFP) {
	            		if(i==0) finalFirstPass.add(new MeltPeakDefault(p.xCoord, val));
	            		else finalSeconPass.add(new MeltPeakDefault(p.xCoord, val));
	            	}
            	}
            }
        	tmin[6] = System.currentTimeMillis();
            // The result carries both peak lists, the shared empty map, the adjusted fit, the
            // widest-filtered curve, the input and the windows.
            return new MeltCallAuto(finalFirstPass, finalSeconPass, emptyMap, bestFit, curve, in, windows);
        }
        else {
            // Reached when the widest-filtered curve has no strict interior maximum.
            return new MeltCallAuto(new LinkedList(), new LinkedList(), emptyMap, new LinkedList(), new LinkedList(), new LinkedList(), new LinkedList());
        }
    }

}
