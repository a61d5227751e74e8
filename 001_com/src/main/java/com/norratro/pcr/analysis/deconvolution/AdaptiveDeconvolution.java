package com.norratro.pcr.analysis.deconvolution;

import Jama.Matrix;

import com.norratro.pcr.analysis.DetailedAnalysisProgressListener;
import com.norratro.pcr.dye.Dye;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CMap;
import org.tornetro.properties.change.Immutable;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * Immutable {@link CMap} holding the data relating to the adaptive
 * deconvolution of a set of optical readings. Each dye spectrum is fitted
 * with a cubic spline and shifted so as to minimise the total
 * deconvolution error.
 * </p>
 * 
 * Contained keys and values are:
 * <ul>
 *   <li><u>Key</u> - "Shift" (per dye) - <u>Value</u> - Double(shift of the dye spectrum)
 *   <li><u>Key</u> - "Modified spectrum" (per dye) - <u>Value</u> - curve(shifted spline spectrum)
 *   <li><u>Key</u> - "Unmodified spectrum" (per dye) - <u>Value</u> - curve(unshifted spline spectrum)
 *   <li><u>Key</u> - "Initial Residual" - <u>Value</u> - Double(Err without adaptive deconvolution)
 *   <li><u>Key</u> - "Shifted Residual" - <u>Value</u> - Double(Err with adaptive deconvolution)
 *   <li><u>Key</u> - "Improvement (%)" - <u>Value</u> - Double(Improvement)
 *   <li><u>Key</u> - "Unmodified Residual spectrum" - <u>Value</u> - curve(last unmodified residual spectrum)
 * 	 <li><u>Key</u> - "Modified Residual spectrum" - <u>Value</u> - curve(last modified residual spectrum)
 * </ul>
 * </p>
 */
public class AdaptiveDeconvolution extends BeanDefault implements Immutable, CMap<DeconvolutionDataKey, DeconvolutionDataValue>
{
	/**
	 * Per-dye spline values at the n+1 knots, in the same order as the dye curve supplied; ai[j]
	 * is the curve value at knot j.
	 */
	private final Map<Dye, double[]> ai;
	/**
	 * Per-dye spline first derivatives at the n+1 knots, solved from the tridiagonal system in the
	 * constructor.
	 */
	private final Map<Dye, double[]> bi;
	/**
	 * Index of the last knot; every dye curve must have n+1 points, taken from the first curve
	 * only.
	 */
	private final int n;
	private final double beta;
	private final double theta;
	/**
	 * Zero means use plain least squares; any positive value switches to weighted least squares
	 * with zero weight below it.
	 */
	private final int ignoreWavelengthsBelow;
	/** dye -> shift */
	private final Map<Dye, Double> shifts;
	/*
	 * residual spectra of the last reading (modified and unmodified)
	 * note: useful for diagnostics
	 */
	private final Matrix unmodifiedResidualSpectra; 
	private final Matrix modifiedResidualSpectra;
	private final LinearDeconvolutionOperator result;
	private final Double finalResidual;
	private final Double initialResidual;
	private final Matrix background;
	/*
	 * Exclusive defined keys
	 */
	private final String INITIAL_RESIDUAL = "Initial Residual";
	private final String FINAL_RESIDUAL = "Shifted Residual";
	private final String IMPROVEMENT = "Improvement (%)";
	private final String UNMODIFIED_SPECTRUM = "Unmodified spectrum";
	private final String MODIFIED_SPECTRUM = "Modified spectrum";
	private final String UNMODIFIED_RESIDUAL_SPECTRUM = "Unmodified Residual spectrum";
	private final String MODIFIED_RESIDUAL_SPECTRUM = "Modified Residual spectrum";	
	private final String SHIFT = "Shift";
	/**
	 * Construct an empty #AdaptiveDeconvolution to represent
	 * the fact no adaptive deconvolution has happened. #keySet() will
	 * return an empty set.
	 */
	public AdaptiveDeconvolution() {
		this.unmodifiedResidualSpectra = null;
		this.modifiedResidualSpectra = null;
		this.background = null;
		this.theta = 0;
		this.shifts = null;
		this.result = null;
		this.n = 0;
		this.initialResidual = new Double(0);
		this.finalResidual = new Double(0);
		this.ignoreWavelengthsBelow = 0;
		this.bi = null;
		this.ai = null;
		this.beta = 1;
	}
	/**
	 * Construct data entry set for a given total optical reading. The
	 * signal is automatically background subtracted.
	 *
	 * @param readings list of readings (list of points (Vec) per well)
	 * @param backgrounds background spectrum (Vec - intensity vs wavelength)
	 * @param dyeCurves map of spline intervals (n+1 pts)
	 * @param beta Weight to associate with large shifts
	 * @param theta weight of the penalty for negative deconvolved values
	 * @param maxIterations maximum number of iterations to perform in the minimizer
	 * @param ignoreWavelengthsBelow wavelength indices less than this value are ignored.
	 * @param tolerance tolerance of the final result (minimizer terminates at this)
	 * @param listener may be null or a listener to listen to progress of analysis
	 */
	public AdaptiveDeconvolution(List<List<Vec>> readings, List<Vec> backgrounds, 
		Map<Dye, List<Double>> dyeCurves, double beta, double theta, int maxIterations, 
			int ignoreWavelengthsBelow, double tolerance, DetailedAnalysisProgressListener listener) {
		// Fitting cubic splines to the dye curves
		if (dyeCurves.isEmpty()) throw new IllegalArgumentException("Dye list is empty");
		this.beta = beta;
		this.theta = theta;
		this.ignoreWavelengthsBelow = ignoreWavelengthsBelow;
		// The rest assumes every dye curve has this same length; a shorter curve fails with an
		// index exception in row.get.
		n = dyeCurves.values().iterator().next().size() - 1;
		// System matrix for finding spline coefficients
		Matrix A = new Matrix(n+1, n+1);
		// [2 1]
		A.set(0,0,2);
		// First row of the end condition; needs n >= 1 (at least two points), or the A.set calls
		// go out of bounds.
		A.set(0,1,1);
		// [1 4 1]
		for (int i = 1; i < n; i++) {
			A.set(i, i, 4);
			A.set(i, i-1, 1);
			A.set(i, i+1, 1);
		}
		// [1 2]
		A.set(n,n,2);
		A.set(n,n-1,1);
		// Solve for the spline coefficients
		ai = new HashMap<Dye, double[]>();
		bi = new HashMap<Dye, double[]>();
		for (Map.Entry<Dye, List<Double>> e : dyeCurves.entrySet()) {
			Matrix b = new Matrix(n+1,1);
			List<Double> row = e.getValue();
			double[] rowk = new double[n+1];
			for (int i = 0; i < n+1; i++) rowk[i] = row.get(i);
			ai.put(e.getKey(), rowk);
			// Right-hand side of the derivative system: 3*(y1-y0) at the ends and
			// 3*(y[i+1]-y[i-1]) inside, e.g. y = 0,1,4 gives 3, 12, 9.
			b.set(0,0, 3*(row.get(1)-row.get(0)));
			for (int i = 1; i < n; i++)
				b.set(i, 0, 3*(row.get(i+1)-row.get(i-1)));
			b.set(n,0,3*(row.get(n)-row.get(n-1)));
			// A depends only on n, so one matrix serves every dye; only the right-hand side
			// changes.
			bi.put(e.getKey(), A.solve(b).getColumnPackedCopy());
		}
		// The iteration order of this map fixes which shift-vector component belongs to which dye,
		// and the same order must hold in deconvolutionOperator, deconvolve and the copy-back
		// loop; ai and shifts must iterate in step.
		shifts = new HashMap<Dye, Double>();
		for (Dye d : dyeCurves.keySet()) {
			shifts.put(d, Double.valueOf(0));
		}
		// Now perform the deconvolution (first save background)
		background = toMatrix(backgrounds);
		// and subtract the background from the readings
		final List<Matrix> readingsBgSubtracted = subtractBG(readings, backgrounds);
		// First perform the non-adaptive deconvolution
		final LinearDeconvolutionOperator noShiftsResult = deconvolutionOperator(Vecs.vec(new double[shifts.size()]));
		// Residual of only the last reading, kept for diagnostics; throws if readings is empty.
		unmodifiedResidualSpectra = noShiftsResult.reconstructedSignal(noShiftsResult.solve(readingsBgSubtracted.get(readingsBgSubtracted.size()-1))).minus(readingsBgSubtracted.get(readingsBgSubtracted.size()-1));
		initialResidual = totalDeconvolutionError(noShiftsResult, readingsBgSubtracted);
		// The minimiser searches one shift per dye; its cost includes the beta penalty, while the
		// stored residuals do not.
		Vec minVec = NelderMeadMinimizer.minimize(new Minimizable() {
			@Override
			public double cost(Vec x) {
				return AdaptiveDeconvolution.this.weightedTotalDeconvolutionError(x, readingsBgSubtracted);
			}
			@Override
			public int dimension() {
				return shifts.size();
			}
		}, maxIterations, tolerance, listener);
		// Actually assign shift values from minimum
		int i = 0;
		// Copies the minimum into shifts by map iteration order, assuming the same order as ai
		// used inside the cost function.
		for (Map.Entry<Dye, Double> e : shifts.entrySet()) {
			e.setValue(Double.valueOf(minVec.val(i)));
			i++;
		}
		result = deconvolutionOperator(minVec);
		modifiedResidualSpectra = result.reconstructedSignal(result.solve(readingsBgSubtracted.get(readingsBgSubtracted.size()-1))).minus(readingsBgSubtracted.get(readingsBgSubtracted.size()-1));
		finalResidual = totalDeconvolutionError(result, readingsBgSubtracted);
	}
	/**
	 * Produce a matrix from a list of 2D vectors
	 *
	 * @param data source vector array
	 * @return matrix of intensity
	 */
	private Matrix toMatrix(List<Vec> data) {
		Matrix ret = new Matrix(data.size(),1);
		int i = 0;
		for (Vec v : data) {
			ret.set(i, 0, v.y());
			i++;
		}
		return ret;
	}
	/**
	 * Evaluate the residual of this adaptive deconvolution
	 * for a reading <code>observed</code>. Convenience method.
	 *
	 * @param observed observed data points
	 * @return modified residual error for this
	 */
	public double residual(List<Vec> observed) {
		Matrix observedMatrix = toMatrix(observed);
		observedMatrix = observedMatrix.minus(background);
		// Background is subtracted here before solving, unlike deconvolve, which solves on the raw
		// points.
		return observedMatrix.minus(result.reconstructedSignal(result.solve(observedMatrix))).normF();
	}
	/**
	 * Produce the deconvolution for a given points 
	 * list and dye
	 *
	 * @param points observed data points
	 * @param d dye to get data for
	 * @return intensity from dye d
	 */
	public double deconvolve(List<Vec> points, Dye d) {
		Matrix v = toMatrix(points);
		// Solves on the raw points with no background subtraction.
		Matrix theta = result.solve(v);
		int i = 0;
		// The solution row index follows shifts iteration order, which must match the column order
		// built from ai.
		for (Dye dd : shifts.keySet()) {
			if (dd.compareTo(d)==0) {
				return theta.get(i,0);
			}			
			i++;
		}
		throw new IllegalArgumentException("Dye "+d+" not in set "+shifts.keySet());
	}
	/**
	 * Utility method to subtract background from data
	 */
	private List<Matrix> subtractBG(List<List<Vec>> vectors, List<Vec> background) {
		List<Matrix> vectorsMatrix = new LinkedList<Matrix>();
		for (List<Vec> row : vectors) {
			Matrix r = new Matrix(row.size(), 1);
			int i = 0;
			for (Vec v : row) {
				// Readings and background are paired by position, so each reading must have no
				// more points than the background list.
				r.set(i, 0, v.y()-background.get(i).y());
				i++;
			}
			vectorsMatrix.add(r);
		}
		return vectorsMatrix;
	}
	/**
	 * Evaluate a modified cubic spline at a given x value
	 * in 0 <= x <= n (note: can be used for values outside
	 * this range). For x < 0 a tangent with slope
	 * given by the spline's first derivative extends the
	 * spline. Similarly for x > n. Form of spline used
	 * Hermite.
	 *
	 * @param ai c0 coefficients
	 * @param bi c1 coefficients
	 * @param x value to evaluate at
	 * @return y value of spline at x
	 */
	private double evaluateSpline(double[] ai, double[] bi, double x) {
		// Knot index and fraction within the interval, e.g. x = 2.25 gives i = 2, t = 0.25.
		int i = (int)Math.floor(x);
		double t = x - Math.floor(x);
		// first modified interval
		if (i < 0) return ai[0]+x*bi[0];
		// last modified interval
		else if (i > n) return ai[n]+(x-n)*bi[n];
		else if (i == n && t == 0) return ai[n];
		else if (i == n && t > 0) return ai[n]+(x-n)*bi[n];
		else {
			// Hermite cubic coefficients from the values and slopes at knots i and i+1.
			double c2 = 3*(ai[i+1]-ai[i])-2*bi[i]-bi[i+1];
			double c3 = 2*(ai[i]-ai[i+1])+bi[i]+bi[i+1];
			return ai[i]+t*(bi[i]+t*(c2+c3*t));
		}
	}
	/**
	 * Compute an error metric for a given shifts vector.
	 * The shifts vector has dimension = no of dyes.
	 *
	 * @param shifts vector of shifts
	 * @param spectra background subtracted spectra
	 * @return total deconvolution error for a collection of spectra
	 */
	private double weightedTotalDeconvolutionError(Vec shifts, List<Matrix> spectra) {
		// Add in weight computations
		double w = 0;
		for (int i = 0; i < shifts.size(); i++) {
			// Penalty grows with the squared shifts: beta = 1 and shifts (1, -1) give w = 2/2 = 1,
			// doubling the error.
			w += beta*shifts.val(i)*shifts.val(i);
		}
		w = w / shifts.size();
		return (w + 1)*totalDeconvolutionError(deconvolutionOperator(shifts), spectra);
	}
	/**
	 * Compute the error of a shifted deconvolution process. The error
	 * is summed over a number of different input spectra.
	 *
	 * @param linearDeconvolutionOperator spectral linear recovery operator
	 * @param inputs spectra data vectors (observation vectors)
	 * @return sum of deconvolution errors in all the input spectra
	 */
	private double totalDeconvolutionError(LinearDeconvolutionOperator linearDeconvolutionOperator, List<Matrix> inputs) {
		double totalError = 0;
		for (Matrix spectrum : inputs) {
			totalError += deconvolutionError(linearDeconvolutionOperator, spectrum);
		}
		return totalError;
	}
	/**
	 * Get the deconvolution error for a spectrum recovered
	 * under the given linear deconvolution operator.
	 *
	 * @param linearDeconvolutionOperator spectral linear recovery operator
	 * @param vector spectrum data vector (observation vector)
	 * @return deconvolution error for spectrum
	 */
	private double deconvolutionError(LinearDeconvolutionOperator linearDeconvolutionOperator, Matrix vector) {
		double t = 0;
		// Adds theta times the total magnitude of the negative dye amounts, e.g. amounts (2, -0.5)
		// add 0.5*theta.
		if (theta != 0) {
			Matrix result = linearDeconvolutionOperator.solve(vector);
			for (int i = 0; i < result.getRowDimension(); i++)
				if (result.get(i,0) < 0)
					t -= result.get(i,0);
		}
		return linearDeconvolutionOperator.errorMetric(vector)+theta*t;
	}
	/**
	 * Get the deconvolution operator for a given shifts vector.
	 * For shifts vector of zeros, this returns the non-adaptive
	 * deconvolution operator.
	 *
	 * @param shiftsVec vector of shifts
	 * @return linear deconvolution operator for shifts
	 */
	private LinearDeconvolutionOperator deconvolutionOperator(Vec shiftsVec) {
		// First build the deconvolution matrix
		Matrix X = new Matrix(n+1, ai.size());
		int i = 0;
		for (Dye k : ai.keySet()) {
			double[] aik = ai.get(k);
			double[] bik = bi.get(k);
			double s = shiftsVec.val(i);
			for (int j = 0; j < n+1; j++) {
				// Column i holds dye i's spline sampled at knots shifted by s, so a positive s
				// reads the curve further right.
				X.set(j,i,evaluateSpline(aik, bik, j+s));
			}
			i++;
		}
		// Return the full LeastSquares operator if we don't need to
		// ignore certain wavelengths.
		if (ignoreWavelengthsBelow == 0) {
			return new LeastSquares(X);
		}
		else {
			// WeightedLeastSquares needed for ignoring certain
			// wavlengths
			double[] weights = new double[n+1];
			for (int j = 0; j < n+1; j++) {
				// Zero weight drops wavelengths below the cutoff from the fit.
				weights[j] = (j < ignoreWavelengthsBelow) ? 0 : 1;
			}
			return new WeightedLeastSquares(X, weights);
		}
	}
	/* 
	 * CMap<DeconvolutionDataKey, DeconvolutionDataValue> Implementation
	 * NOTE: This is a read-only implementation
	 */
	@Override
	public void clear() {
		throw new UnsupportedOperationException("Immutable Map");
	}
	@Override
	public boolean containsKey(Object key) {
		return keySet().contains(key);
	}
	@Override
	public boolean containsValue(Object value) {
		return values().contains(value);
	}
	@Override
	public Set<Entry<DeconvolutionDataKey, DeconvolutionDataValue>> entrySet() {
		Set<Entry<DeconvolutionDataKey, DeconvolutionDataValue>> entries = new TreeSet<Entry<DeconvolutionDataKey, DeconvolutionDataValue>>(new Comparator<Entry<DeconvolutionDataKey, DeconvolutionDataValue>>() {
			
			/* (non-Javadoc)
			 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
			 */
			@Override
			public int compare(Entry<DeconvolutionDataKey, DeconvolutionDataValue> arg0, Entry<DeconvolutionDataKey, DeconvolutionDataValue> arg1)
			{
				return arg0.getKey().compareTo(arg1.getKey());
			}
		});
		for (final DeconvolutionDataKey key : keySet()) {
			entries.add(new Entry<DeconvolutionDataKey, DeconvolutionDataValue>() {

				/* (non-Javadoc)
				 * @see java.util.Map.Entry#getKey()
				 */
				@Override
				public DeconvolutionDataKey getKey() {
					return key;
				}

				/* (non-Javadoc)
				 * @see java.util.Map.Entry#getValue()
				 */
				@Override
				public DeconvolutionDataValue getValue() {
					return get(key);
				}

				/* (non-Javadoc)
				 * @see java.util.Map.Entry#setValue(java.lang.Object)
				 */
				@Override
				public DeconvolutionDataValue setValue(DeconvolutionDataValue value) {
					throw new UnsupportedOperationException("Immutable Map");
				}	
			});
		}
		return entries;
	}
	@Override
	public DeconvolutionDataValue get(Object keyObject) {
		DeconvolutionDataKey key = (DeconvolutionDataKey)keyObject;
		
		/*
		 * Defined key-dependent values
		 */
		if (FINAL_RESIDUAL.equals(key.getName())) {
			return new DeconvolutionDataValue(finalResidual);
		}
		else if (INITIAL_RESIDUAL.equals(key.getName())) {
			return new DeconvolutionDataValue(initialResidual);
		}
		else if (IMPROVEMENT.equals(key.getName())) {
			// Percent reduction of the residual, e.g. 10 to 8 gives 20; it is NaN or infinite when
			// the initial residual is 0.
			return new DeconvolutionDataValue(-(finalResidual-initialResidual)/initialResidual*100);
		}
		else if (SHIFT.equals(key.getName())) {
			/*
			 * Shift values depend on a specific dye
			 */
			for (Entry<Dye, Double> e : shifts.entrySet()) {
				// Returns null when no dye matches the key.
				if (key.dependsOnDye() && e.getKey().compareTo(key.getDye())==0) {
					return new DeconvolutionDataValue(e.getValue());
				}	
			}
		}
		else if (MODIFIED_SPECTRUM.equals(key.getName())) {
			// A key without a matching dye makes shifts.get return null, and unboxing it throws.
			double[] ai = this.ai.get(key.getDye());
			double[] bi = this.bi.get(key.getDye());
			double shift = shifts.get(key.getDye());
			List<Vec> ret = new LinkedList<Vec>();
			for (int i = 0; i < n+1; i++) ret.add(Vecs.xy(i, evaluateSpline(ai, bi, i+shift)));
			return new DeconvolutionDataValue(ret);
		}
		else if (UNMODIFIED_SPECTRUM.equals(key.getName())) {
			double[] ai = this.ai.get(key.getDye());
			double[] bi = this.bi.get(key.getDye());
			List<Vec> ret = new LinkedList<Vec>();
			for (int i = 0; i < n+1; i++) ret.add(Vecs.xy(i, evaluateSpline(ai, bi, i)));
			return new DeconvolutionDataValue(ret);
		}
		else if (MODIFIED_RESIDUAL_SPECTRUM.equals(key.getName())) {
			List<Vec> ret = new LinkedList<Vec>();
			for (int i = 0; i < this.modifiedResidualSpectra.getRowDimension(); i++) ret.add(Vecs.xy(i, this.modifiedResidualSpectra.get(i, 0)));
			return new DeconvolutionDataValue(ret);
		}
		else if (UNMODIFIED_RESIDUAL_SPECTRUM.equals(key.getName())) {
			List<Vec> ret = new LinkedList<Vec>();
			for (int i = 0; i < this.unmodifiedResidualSpectra.getRowDimension(); i++) ret.add(Vecs.xy(i, this.unmodifiedResidualSpectra.get(i, 0)));
			return new DeconvolutionDataValue(ret);
		}
		// Unknown key names, and unmatched shift keys, give null.
		return null;
	}
	@Override
	public boolean isEmpty() {
		// Always false, even for the empty instance whose keySet is empty.
		return false; // not necessarily
	}
	@Override
	public Set<DeconvolutionDataKey> keySet() {
		// Build a set of key objects with the dye contained in the map
		//  and get plots of their performance
		Set<DeconvolutionDataKey> dataKeys = new TreeSet<DeconvolutionDataKey>();
		// The empty instance has no keys.
		if (shifts == null) return dataKeys;
		for (Dye specificDye : shifts.keySet()) {
			dataKeys.add(new DeconvolutionDataKey(specificDye, SHIFT));
			dataKeys.add(new DeconvolutionDataKey(specificDye, UNMODIFIED_SPECTRUM));
			dataKeys.add(new DeconvolutionDataKey(specificDye, MODIFIED_SPECTRUM));
		}
		// Add in dye-independent values
		dataKeys.add(new DeconvolutionDataKey(INITIAL_RESIDUAL));
		dataKeys.add(new DeconvolutionDataKey(FINAL_RESIDUAL));
		dataKeys.add(new DeconvolutionDataKey(IMPROVEMENT));
		dataKeys.add(new DeconvolutionDataKey(UNMODIFIED_RESIDUAL_SPECTRUM));
		dataKeys.add(new DeconvolutionDataKey(MODIFIED_RESIDUAL_SPECTRUM));
		return dataKeys;
	}
	@Override
	public DeconvolutionDataValue put(DeconvolutionDataKey key, DeconvolutionDataValue data) {
		throw new UnsupportedOperationException("Immutable Map");
	}
	@Override
	public void putAll(Map<? extends DeconvolutionDataKey, ? extends DeconvolutionDataValue> arg0) {
		throw new UnsupportedOperationException("Immutable Map");
	}
	@Override
	public DeconvolutionDataValue remove(Object key) {
		throw new UnsupportedOperationException("Immutable Map");
	}
	@Override
	public int size() {
		return keySet().size();
	}
	@Override
	public Collection<DeconvolutionDataValue> values() {
		List<DeconvolutionDataValue> values = new LinkedList<DeconvolutionDataValue>();
		for (DeconvolutionDataKey key : keySet()) {
			values.add(get(key));
		}
		return values;
	}

	/* (non-Javadoc)
	 * @see org.tornetro.collection.CMap#replace(java.util.Map)
	 */
	@Override
	public void replace(
			Map<? extends DeconvolutionDataKey, ? extends DeconvolutionDataValue> arg0) {
		throw new UnsupportedOperationException("Immutable Map");
	}
}
