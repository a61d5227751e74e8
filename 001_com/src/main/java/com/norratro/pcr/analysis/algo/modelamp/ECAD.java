package com.norratro.pcr.analysis.algo.modelamp;

import static com.norratro.pcr.analysis.algo.modelamp.CQUsingModelAmp.AMPLIFICATION;
import static com.norratro.pcr.analysis.algo.modelamp.CQUsingModelAmp.EFFICIENCY;
import static com.norratro.pcr.analysis.algo.modelamp.CQUsingModelAmp.OFFSET;
import static com.norratro.pcr.analysis.algo.modelamp.CQUsingModelAmp.SLOPE;
import static org.tornetro.vector.Vecs.xy;

import Jama.Matrix;

import com.norratro.pcr.analysis.cq.CQCall;

import java.util.LinkedList;
import java.util.List;

import org.tornetro.collection.CMap;
import org.tornetro.vector.Vec;

/**
 * Scores a CQ call by comparing its fit parameters with a least-squares
 * fit of running integrals of the raw curve over the fit curve's x range.
 */
public class ECAD {
	/**
	 * Fit curves shorter than this score as positive infinity, which is the worst score.
	 */
	public static final int MIN_FITCURVE_LENGTH = 10;
	public static double evalFit(CMap<String, Double> cParms, double x)
	{
		return cParms.get(SLOPE) * x + cParms.get(OFFSET);
	}
	
	public static double score(
			CQCall cqCall,
			List<Vec> list)
	{
		double score = Double.POSITIVE_INFINITY;
		if (cqCall == null) return score;
		// Identify the x range of the fit curve
		List <Vec> fitCurve = cqCall.fitCurve().get();
		int cnt;
		// cnt is assigned only when fitCurve is non-null, so it is set before use below.
		if (
			( fitCurve == null) ||
			((cnt = fitCurve.size()) < MIN_FITCURVE_LENGTH)
			) return score;
		

	CMap<String, Double> cParms = cqCall.parameters().get();
	double slope = cParms.get(SLOPE);
	double offset = cParms.get(OFFSET);
	double xUpstart = fitCurve.get(0).x();
	double xUpend = fitCurve.get(cnt - 1).x();
	double yw;
	// start begins past the end and end at 0. If no point lies in range, the subList call below
	// can throw.
	int start = list.size();
	int end = 0;
	// Find the index range of list covered by the fit curve
	for (int i=0; i < list.size(); ++i)
	{
		Vec proto = list.get(i);
		if ((proto.x() >= xUpstart) && (i < start)) start = i;
		if ((proto.x() <= xUpend) && (i > end)) end = i;		
	}
	List<Vec> yDiffCurve = list.subList(start, end + 1);
	
	// XDiffCurve's members have the fitted slope term subtracted from their y coordinate
	List<Vec> XDiffCurve = new LinkedList<Vec>();
	for (int i = 0; i < yDiffCurve.size(); ++i) 
	{
		Vec proto = yDiffCurve.get(i);
		xUpstart = proto.x();
		yw = proto.y();
		// Removes only the fitted slope term; the offset is left in and is instead cancelled by
		// the relative coordinates below.
		XDiffCurve.add(xy(xUpstart, yw - 
				slope * xUpstart));
	}
	// Form the matrices: A holds y and x relative to the first point and the
	// running integral of y; H holds the running integral of y squared
	Matrix A = new Matrix(XDiffCurve.size(),3);
	Matrix H = new Matrix(XDiffCurve.size(),1);
	double hsum = 0;
	Vec basis = XDiffCurve.get(0);
	for (int i=0; i < XDiffCurve.size(); ++i) 
		{
			Vec eval = XDiffCurve.get(i);
			yw = eval.y() - basis.y();
			A.set(i,0,yw);
			xUpstart = eval.x() - basis.x();
			A.set(i, 1, xUpstart);
			if (i == 0) {
				A.set(i, 2, 0.0);
				H.set(i, 0, 0.0);
			}
			else {
				Vec previous = XDiffCurve.get(i - 1);
				// Trapezoid rule: points (0,2) and (1,4) add an area of 3 to the running integral
				// in column 2.
				double area = (eval.y() + previous.y()) * 
							(eval.x() - previous.x()) / 2;
				xUpend = A.get(i - 1, 2) + area;
				A.set(i, 2, xUpend);
				hsum += (Math.pow(eval.y(), 2.0) + 
						Math.pow(previous.y(), 2.0))
				* (eval.x() - previous.x())/2;
				H.set(i, 0, hsum);
			}
		}
// Least-squares solve for the three coefficients
		Matrix F;
		try 
		{
			// For a non-square A, Jama solves by least squares; a rank-deficient A throws and
			// scores as infinity.
			F = A.solve(H);
			Matrix S = A.times(F).minus(H);
			// The residual norm is divided by the fit-curve length, not by the number of rows
			// used.
			score = S.normF()/fitCurve.size();
		}
		catch (Exception e)
		{
			return Double.POSITIVE_INFINITY;
		}
// Extract the coefficients
		double C0 = F.get(0,0);
		double C1 = F.get(1,0);
		double C2 = F.get(2,0);
// Roots of x^2 - C2 * x - C1
		double preSquare = C2 * C2 + 4 * C1;
		
		// Complex roots give no comparable parameters, so the worst score is returned.
		if (preSquare < 0) return Double.POSITIVE_INFINITY;
		double root = Math.sqrt(preSquare);
		
		double qRoot = 0.5 * (C2 - root);
		double pQ = root;
		double pqi = root / C0;
		double Amp = ((Double) cqCall.parameters().get().get(AMPLIFICATION)).
				doubleValue();
		// An efficiency of exactly 1 gives lnEff 0, so the last relative term divides by zero.
		double lnEff = (Math.log((Double) cqCall.parameters().get().get(EFFICIENCY))); 
		
		yw = list.get(0).y();
		int ix = list.size() - 1;
		// Only falling curves, where the first y is above the last, have the relative distance
		// multiplied by the residual score.
		if (yw > list.get(ix).y())

		{
			
			return Math.sqrt(Math.pow((qRoot-offset)/offset, 2.0) + 
					Math.pow((pQ-Amp)/Amp, 2.0) + 
					Math.pow((-pqi-lnEff)/lnEff, 2.0)) * score;
		}
		else
		{
			return Math.sqrt(Math.pow((qRoot-offset)/offset, 2.0) + 
					Math.pow((pQ-Amp)/Amp, 2.0) + 
					Math.pow((-pqi-lnEff)/lnEff, 2.0));
			
		}
	}
}
