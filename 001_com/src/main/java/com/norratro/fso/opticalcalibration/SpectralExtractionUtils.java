package com.norratro.fso.opticalcalibration;

import com.norratro.fso.mask.RegionMask;
import com.norratro.imaging.image.BinaryImage;
import com.norratro.imaging.image.ImageStream;
import com.norratro.maths.curve.CurveUtils;
import com.norratro.maths.curve.SavitskyGolayFilter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.graph.scatter.ScatterData;
import org.tornetro.graph.scatter.ScatterDataDefault;
import org.tornetro.graph.view.Colors;
import org.tornetro.properties.Prop;
import org.tornetro.system.Props;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * Utility methods for calculating spectral data from images
 */
public class SpectralExtractionUtils {

	/**
	 * @param position The position to collect the spectrum from (top of calibration region).
	 * @param channelsStart Number of channels (rows) to acquire.
	 * @param wavelengthResolution Number of columns to sum for each channel.
	 * @param stream Image stream
	 * @param darkStream May be null - dark stream subtracted from the image.
	 * @return The spectrum from this region.
	 * @throws ExtractException If the region is (at least partially) outside the image
	 */
	public static double[] extract(Vec position, int channelsStart,
			int wavelengthResolution, ImageStream stream,
			ImageStream darkStream) throws ExtractException {
		
		return extract(position, channelsStart, wavelengthResolution, stream, darkStream, null);
	}
	
	/**
	 * @param position The position to collect the spectrum from (top of calibration region).
	 * @param channelsStart Number of channels (rows) to acquire.
	 * @param wavelengthResolution Number of columns to sum for each channel.
	 * @param stream Image stream
	 * @param darkStream May be null - dark stream subtracted from the image.
	 * @param filter May be null - weight for each column (same filter used for all emission points).
	 * @return The spectrum from this region.
	 * @throws ExtractException If the region is (at least partially) outside the image
	 */
	public static double[] extract(Vec position, int channelsStart,
			int wavelengthResolution, ImageStream stream,
			ImageStream darkStream, List<Integer> filter) throws ExtractException {
		// The cast truncates toward zero, so x = -0.5 becomes 0 and passes the bounds check.
		int px = (int)position.x();
		int py = (int)position.y();
		
		double out[] = new double[channelsStart];
		
		int width = stream.getWidth();
		int height = stream.getHeight();
		
		// The region covers columns px to px+wavelengthResolution-1 and rows py to
		// py+channelsStart-1. For example, with width 100 and px 95, a resolution of 5 fits and 6
		// throws.
		if(px < 0 || px + wavelengthResolution > width || py < 0 || py + channelsStart > height) {
			throw new ExtractException("Region (at least partially) outside image.");
		}
		
		// Each row is one channel; the columns of that row are summed into it.
		for(int job = 0; job < channelsStart; job++) {
			long count = 0;

			// The first pixel
			count += stream.moveToPixel(px, py + job) * (filter == null ? 1 : filter.get(0))
					- (darkStream == null ? 0 : 
						darkStream.moveToPixel(px, py + job) * (filter == null ? 1 : filter.get(0)));
			
			// Sweep along the x direction
			for(int i = 1; i < wavelengthResolution; i++) {
				count += stream.nextWord() * (filter == null ? 1 : filter.get(i)) - 
						(darkStream == null ? 0 : 
							darkStream.nextWord()  * (filter == null ? 1 : filter.get(i)));
			}
			
			// The row sum is accumulated as a long before being stored as a double.
			out[job] = count;
		}
		
		return out;
	}
	
	/**
	 * Correlates a model spectrum with the corresponding area of the image, then returns the corellation value.
	 * @param position The xy position of the measured (average) x position, and corresponding beginning of the y extract
	 * @param ySpectralOffset
	 * @param channelsStart
	 * @param wavelengthResolution
	 * @param stream
	 * @param darkStream
	 * @return The weighted correlation value
	 * @throws ExtractException 
	 */
	public static double correlationWithYShift(double[] modelSpectrum, Vec position, int ySpectralOffset,
			int channelsStart, 
			int wavelengthResolution, ImageStream stream,
			ImageStream darkStream, List<Integer> filter, double[] weights) throws ExtractException {
		
		// The model must have exactly one value per channel. weights must be at least that long as
		// well.
		if(modelSpectrum.length != channelsStart) {
			throw new IllegalArgumentException("modelSpectrum length " + modelSpectrum.length +
					" doesn't match channels " + channelsStart);
		}
		
		double[] measured = extract(Vecs.xy(position.x(), position.y() + ySpectralOffset), 
				channelsStart, wavelengthResolution, stream,
				darkStream, filter);
		
		double out = 0;
		for(int i = 0; i < channelsStart; i++) {
			out += modelSpectrum[i] * measured[i] * weights[i];
		}
		
		return out;
	}
	
	/**
	 *  @param start The measured (average x) position estimate, with y at the beginning of the y extract
	 */
	public static int findBestYShift(double[] modelSpectrum, Vec start,
			int channelsStart, int wavelengthResolution, ImageStream stream, 
			ImageStream darkStream, int maxOffset, List<Integer> filter, double[] weights) {
		
		double bestCorr = Double.NEGATIVE_INFINITY;
		int bestOffset = 0;
		// Tries 2*maxOffset+1 offsets. On a tie the first offset tried, the most negative, is
		// kept. If no offset fits inside the image, the result is 0.
		for(int off = -maxOffset; off <= maxOffset; off++) {
			try {
				double corr = correlationWithYShift(modelSpectrum, start, off, channelsStart, wavelengthResolution, stream,
						darkStream, filter, weights);
				
				if(corr > bestCorr) {
					bestCorr = corr;
					bestOffset = off;
				}
				
			} catch(ExtractException e) {
				// Ignore - just don't consider positions that are (at least partially) 
				// outside image bounds
			}
		}
		
		return bestOffset;
	}
	
	/**
	 *  @param modelPos The x, y position of the model spectrum
	 */
	public static Vec findBestYPosition(double[] modelSpectrum, Vec modelPos,
			int channelsStart, int wavelengthResolution, ImageStream stream, 
			ImageStream darkStream, int maxOffset, List<Integer> filter, double[] weights) {
		
		int bestOffset = findBestYShift(modelSpectrum, modelPos, channelsStart, wavelengthResolution, stream, darkStream, maxOffset, filter, weights);
		// Both coordinates are truncated to whole pixels.
		return Vecs.xy((int)modelPos.x(), (int)modelPos.y() + bestOffset);
	}
	
	/**
	 *  @param modelPos The x, y position of the model spectrum
	 */
	public static Vec findBestXPosition(Vec modelPos,
			int channelsStart, int wavelengthResolution, ImageStream stream, 
			ImageStream darkStream, int maxOffset, List<Integer> filter) {
		
		double bestVal = Double.NEGATIVE_INFINITY;
		int bestOffset = 0;
		// Each x offset is scored by the total intensity of the extracted spectrum.
		for(int off = -maxOffset; off <= maxOffset; off++) {
			Vec pos = Vecs.xy(modelPos.x() + off, modelPos.y());
			
			try {
				double[] s = extract(pos, channelsStart, wavelengthResolution, stream, darkStream, filter);
			
				double val = 0;
				for(double d : s) {
					val += d;
				}
				
				if(val > bestVal) {
					bestVal = val;
					bestOffset = off;
				}
				
			} catch(ExtractException e) {
				// Ignore - just don't consider positions that are (at least partially) 
				// outside image bounds
			}
		}
		
		return Vecs.xy((int)modelPos.x() + bestOffset, (int)modelPos.y());
	}
	
	/**
	 * Refine the y position of each emission point by correlation with a model region
	 * @param m The region mask.
	 * @param input Image stream
	 * @param darkInput May be null - dark stream subtracted from the image.
	 * @param range range to search on each side for similar y-position.
	 * @param modelRegionIndex the index of the model region  
	 */
	public static void optimiseMaskY(RegionMask m, ImageStream input, ImageStream darkInput,
			int range, int modelRegionIndex, double[] weights) throws ExtractException {
		
		int cs = m.channels().get();
		int wr = m.width().get();
		
		CList<Vec> ep = m.emissionPositions().get();
		
		// The spectrum of the model region is the reference for all others
		Vec s = ep.get(modelRegionIndex);
		double[] model = null;
		
		try {
			// The model region must lie fully inside the image. Its failure is rethrown with the
			// model index.
			model = SpectralExtractionUtils.extract(s, cs, wr, input, darkInput);
		} catch(ExtractException e) {
			throw new ExtractException("Cannot optimise mask y - model region (at index "
					+ modelRegionIndex + ") is not completely inside image.");
		}
		
		List<Integer> filter = m.filter().get();
		
		List<Vec> newPositions = new ArrayList<>(ep.size());
		// The model region's own position is searched too. All new positions are computed first
		// and applied in one replace.
		for(Vec e : ep) {
			Vec vv = SpectralExtractionUtils.findBestYPosition(model, e, cs, wr, input, darkInput, range, filter, weights);
			newPositions.add(vv);
		}
		
		ep.replace(newPositions);
	}
	
	/**
	 * Refine the x position of each emission point
	 * @param m The region mask.
	 * @param input Image stream
	 * @param darkInput May be null - dark stream subtracted from the image.
	 * @param range range to search on each side for a better x-position.
	 */
	public static void optimiseMaskX(RegionMask m, ImageStream input, ImageStream darkInput,
			int range) {
		
		int cs = m.channels().get();
		int wr = m.width().get();
		
		List<Integer> filter = m.filter().get();
		
		CList<Vec> ep = m.emissionPositions().get();
		
		List<Vec> newPositions = new ArrayList<>(ep.size());
		for(Vec e : ep) {
			Vec vv = SpectralExtractionUtils.findBestXPosition(e, cs, wr, input, darkInput, range, filter);
			newPositions.add(vv);
		}
		
		ep.replace(newPositions);
	}

    /**
     * Refine the x position of each emission point using a circular window filter
     * instead of the mask's own filter.
     *
     * @param m The region mask.
     * @param input Image stream
     * @param darkInput May be null - dark stream subtracted from the image.
     * @param range range to search on each side for a better x-position.
     * @param maxRadiusFrac radius of the window; columns further from the centre get zero weight.
     */
	public static void optimiseMaskX(RegionMask m, ImageStream input, ImageStream darkInput, int range, double maxRadiusFrac) {
        int cs = m.channels().get();
        int wr = m.width().get();

        List<Integer> filter = new ArrayList<>(wr);
        // Example: wr = 10 and maxRadiusFrac = 4 give center 5. Column 5 gets 1024, column 3
        // (distance 2) gets (int)(1024 * sqrt(0.75)) = 886, and column 1 (distance 4) gets 0.
        double center = wr / 2.;
        double weight;
        for (int t = 0; t < wr; t++) {
            double dist = Math.abs(center - t);
            weight = 0;
            if (dist < maxRadiusFrac)
                weight = Math.sqrt(1 - (dist/maxRadiusFrac)*(dist/maxRadiusFrac));

            // Weights are scaled by 1024 and truncated, because extract multiplies them as
            // integers.
            filter.add((int)(1024*weight));
        }

        CList<Vec> vs = m.emissionPositions().get();
        List<Vec> adjusted = new ArrayList<Vec>(vs.size());

        for(Vec v : vs) {
            Vec moved = findBestXPosition(v, cs, wr, input, darkInput, range, filter);
            adjusted.add(moved);
        }
        vs.replace(adjusted);
    }
	
	/**
	 * Obtain a calculation returning the list of spectra for the image region and mask
	 * @param source
	 * @param darkSource - may be null
	 * @param mask
	 * @return The calculation
	 */
	public static Calculation<List<CList<Vec>>> allSpectraCalculation(
			final Prop<BinaryImage> source,
			final Prop<BinaryImage> darkSource,
			final Prop<RegionMask> mask) {
		// The result is recalculated when source or mask changes. darkSource is read each time but
		// is not a dependency.
		return Props.calculationOn(source, mask).returning(new Source<List<CList<Vec>>>() {

			@Override
			public List<CList<Vec>> get() throws NoInstanceAvailableException {
				
				int cs = mask.get().channels().get();
				int wr = mask.get().width().get();
				int numCurves = mask.get().emissionPositions().get().size();
				
				BinaryImage img = source.get();
				if(img == null) {
					return new ArrayList<>();
				}
				ImageStream stream = img.createStream();
				ImageStream darkStream = null;
				if(darkSource.get() != null) {
					darkStream = darkSource.get().createStream();
				}
				
				List<CList<Vec>> out = new ArrayList<>(numCurves);
				for(int job = 0; job < numCurves; job++) {
					
					Vec s = mask.get().emissionPositions().get().get(job);
					double[] spectrum = null;
					try {
						spectrum = extract(s, cs, wr, stream, darkStream);
					} catch(ExtractException e) {
						// A region outside the image still yields a curve, all zeros, so list
						// indexes stay aligned with the emission positions.
						spectrum = new double[cs]; // Just empty intensities
					}
					
					CList<Vec> scatterData = CListDefault.create
							(Vecs.toCurve(spectrum, 0));
					
					out.add(scatterData);
				}
				
				return out;
			}
			
		});
	}
	
	/**
	 * Collects a list of scatter data for each spectrum in the image mask
	 * 
	 * @param source
	 * @param darkSource
	 * @param mask
	 * @return The calculation
	 */
	public static Calculation<List<ScatterData>> allSpectraScatterData(
			final Prop<BinaryImage> source,
			final Prop<BinaryImage> darkSource,
			final Prop<RegionMask> mask) {
		return Props.calculationOn(source, mask).returning(new Source<List<ScatterData>>() {

			@Override
			public List<ScatterData> get() throws NoInstanceAvailableException {
				BinaryImage s = source.get();
				if(s == null) {
					// With no image there are no curves at all, rather than zero-filled ones.
					return new LinkedList<>();
				}
				
				List<Vec> list = mask.get().emissionPositions().get();
				int number = list.size();
				
				SavitskyGolayFilter filter = new SavitskyGolayFilter(7, 2, 1.0);
				
				// Create the colors
				Colors colors = new Colors();
				
				int cs = mask.get().channels().get();
				int wr = mask.get().width().get();
				ArrayList<ScatterData> out = new ArrayList<>(number);
				
				ImageStream stream = s.createStream();
				ImageStream darkStream = null;
				if(darkSource.get() != null) {
					darkStream = darkSource.get().createStream();
				}
				
				for(int job = 0; job < number; job++) {
					
					Vec l = list.get(job);
					double[] spectrum = null;
					try {
						spectrum = extract(l, cs, wr, stream, darkStream);
					} catch(ExtractException e) {
						spectrum = new double[cs]; // Just empty intensities
					}
					
					// Each curve is normalised and then smoothed. A zero-filled spectrum still
					// yields an entry, so job keeps matching the emission position index.
					List<Vec> scatterData = filter.filterCurve(CurveUtils.normalise(
							Vecs.toCurve(spectrum, 0)));
					
					ScatterData d = ScatterDataDefault.line(
							job,
							scatterData,
							colors.next());
					out.add(d);
				}
				
				return out;
			}
			
		});
	}

	
}
