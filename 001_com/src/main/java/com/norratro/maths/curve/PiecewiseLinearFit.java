package com.norratro.maths.curve;

import java.io.FileWriter;
import java.util.LinkedList;
import java.util.List;

import org.tornetro.vector.Vec;

public class PiecewiseLinearFit implements PieceWiseFit {

	@Override
	public int nPoints() {
		return partsum_x.length - 1;
	}
	
	private double[] partsum_x;
	private double[] partsum_y;
	private double[] partsum_x2;
	private double[] partsum_y2;
	private double[] partsum_xy;
	private double[][] bestCost;
	private boolean[][] isCalculated;
	private int[][] bestPrev;
	private int step;
	
	public PiecewiseLinearFit(List<Vec> points, int npieces, int step) {
		this(points, npieces, step, 0, 0);
	}

	public PiecewiseLinearFit(List<Vec> points, int npieces, int step, double yhigh, double ylow) {
		this.step = step;
		partsum_x = new double[points.size() + 1];
		partsum_y = new double[points.size() + 1];
		partsum_x2 = new double[points.size() + 1];
		partsum_y2 = new double[points.size() + 1];
		partsum_xy = new double[points.size() + 1];

		double factor = 1.;
		double shift = 0;
		// when yhigh differs from ylow, the y values are rescaled to [0,1] using the observed range
		if (yhigh != ylow) {
			double ymin = +Double.POSITIVE_INFINITY;
			double ymax = -Double.POSITIVE_INFINITY;
			for (Vec p : points) {
				ymin = Math.min(p.y(), ymin);
				ymax = Math.max(p.y(), ymax);
			}
			shift = -ymin;
			// With all y values equal, ymax-ymin is 0 and factor stays 1. The yhigh and
			// ylow values are only compared, never used as the target range.
			if (ymax > ymin)
				factor = 1. / (ymax - ymin);
		}

		int i = 0;
		partsum_x[i] = 0;
		partsum_y[i] = 0;
		partsum_x2[i] = 0;
		partsum_y2[i] = 0;
		partsum_xy[i] = 0;
		i++;
		for (Vec p : points) {
			// Adding shift before scaling maps ymin to 0 and ymax to 1; with ymin=2 and ymax=6,
			// y=4 becomes 0.5.
			double y = factor * (p.y() + shift);
			double x = p.x();
			// Index i holds the sum over the first i points, so sum[b]-sum[a] gives any range in
			// constant time.
			partsum_x[i] = partsum_x[i - 1] + x;
			partsum_y[i] = partsum_y[i - 1] + y;
			partsum_x2[i] = partsum_x2[i - 1] + x * x;
			partsum_y2[i] = partsum_y2[i - 1] + y * y;
			partsum_xy[i] = partsum_xy[i - 1] + x * y;
			i++;
		}

		if (step == 1) {
			bestCost = new double[points.size() + 1][npieces];
			bestPrev = new int[points.size() + 1][npieces];

			for (int p = 0; p < bestCost.length; p++) {
				bestCost[p][0] = cost(0, p);
			}

			// Layer npieces-1 is skipped here and filled only for the final index below, since
			// only that cell is traced back.
			for (int k = 1; k < npieces - 1; k++) {
				for (int p = 1; p < bestCost.length; p++) {
					double best = Double.POSITIVE_INFINITY;
					int prev = -1;
					for (int q = 0; q < p; q++) {
						double r = bestCost[q][k - 1] + cost(q, p);
						if (r < best) {
							best = r;
							prev = q;
						}
					}

					bestCost[p][k] = best;
					bestPrev[p][k] = prev;
				}
			}

			if (npieces > 1) {
				int p = npieces - 1;
				int q = bestCost.length - 1;
				double best = Double.POSITIVE_INFINITY;
				int prev = -1;
				for (int r = 0; r < q; r++) {
					double s = bestCost[r][p - 1] + cost(r, q);
					if (s < best) {
						best = s;
						prev = r;
					}
				}

				bestCost[q][p] = best;
				bestPrev[q][p] = prev;
			}
		} else {
			// The coarse search only visits every step-th end index, and bestPrev is only
			// approximate where the fine search skipped a start.
			if (step > points.size())
				throw new IllegalArgumentException("step>points.size()");
			bestCost = new double[points.size() + 1][npieces];
			bestPrev = new int[points.size() + 1][npieces];
			isCalculated = new boolean[points.size() + 1][npieces];
			//initialise bestcosts

			for (int p = 0; p < bestCost.length; p++) {
				bestCost[p][0] = cost(0, p);
				isCalculated[p][0] = true;
			}

			for (int pieces = 1; pieces < npieces - 1; pieces++) {
				for (int p = 0; p < bestCost.length; p += step) {
					calculateBestCost(p, pieces);
				}
			}
			//we want to be able to get bestCost[bestCost.length-1][npieces-1]

			calculateBestCost(bestCost.length - 1, npieces - 1);
		}
	}

	//	bestCost[p][k]=min(q=0:p-1){cost(q,p)+bestCost[q][k-1]} 
	private double calculateBestCost(int end, int r) {
		if (isCalculated[end][r])
			return bestCost[end][r];

		// With 2*r or fewer points before end, r earlier pieces cannot each hold the 3 points cost
		// needs to be nonzero, so the cost is taken as 0 and bestPrev as 0.
		if (end <= 2 * r) {
			bestCost[end][r] = 0;
			bestPrev[end][r] = 0;
			isCalculated[end][r] = true;
			return bestCost[end][r];
		} else {
			double minvalfound = Double.POSITIVE_INFINITY;
			// This pass only bounds the optimum: each start is paired with the state at
			// start+step, clamped to the last index, and the smallest sum becomes the threshold
			// for the next pass.
			for (int start = 0; start < end; start += step) {
				//the +step is because we application starts with the start point being the previous end point. So if the previous calculation
				//involved the piece (start,end) and the previous end was bigger than this then we would automatically have to use this piece.
				//its messy. we have to check points on the margin and incorporate the best cost for that.
				int running_start = Math.min(start + step, bestCost.length - 1);
				double val = calculateBestCost(running_start, r - 1) + cost(start, end);
				if (val < minvalfound) {
					minvalfound = val;
				}
			}

			List<Integer> aggregatePoints = new LinkedList<Integer>();

			for (int start = 0; start < end; start += step) {
				//because of the structuring of the search algorithm the end of the interval tried has to be the smallest that it could possibly be.
				//here we check points on the margin of alternain pointss of start with the running start and add aggregate them as points to check
				//the running start
				int running_start = Math.min(start + step, bestCost.length - 1);
				double v = calculateBestCost(start, r - 1) + cost(running_start, end);
				// A coarse start whose sum reaches the threshold may have an exact optimum within
				// one step after it, so it is kept for the fine search below.
				if (v <= minvalfound) {
					aggregatePoints.add(start);
				}
			}

			int earlieststart = 0;
			double minval = Double.POSITIVE_INFINITY;
			int bestq = -1;

			for (Integer start : aggregatePoints) {
				int runmax = Math.max(earlieststart, start);
				int runmin = Math.min(start + step, end - 1);
				int a;
				// Every index from the candidate up to min(start+step, end-1) is tried exactly;
				// when candidates overlap, earlieststart keeps an index from being searched twice.
				for (a = runmax; a <= runmin; a++) {
					double val = calculateBestCost(a, r - 1) + cost(a, end);
					if (val < minval) {
						minval = val;
						bestq = a;
					}
				}
				// later candidates resume after the points already checked
				earlieststart = a;
			}

			bestCost[end][r] = minval;
			bestPrev[end][r] = bestq;
			isCalculated[end][r] = true;
			return bestCost[end][r];
		}
	}

	public void writeF(String f) {
		try {
			FileWriter fw = new FileWriter(f);
			for (int i = 0; i < bestCost.length; i++) {
				for (int k = 0; k < bestCost[i].length - 1; k++) {
					fw.append(bestCost[i][k] + " , ");
				}
				fw.append(bestCost[i][bestCost[i].length - 1] + "\n");
			}
			fw.flush();
			fw.close();
		} catch (Exception err) {
			err.printStackTrace();
		}
	}
	
	public int nSegments() {
		if (bestCost.length > 0) {
			return bestCost[0].length;
		}
		return 0;
	}
	
	@Override
	public int nCutPoints() {
		return Math.max(nSegments() - 1, 0);
	}

	@Override
	public int[] getCutPoints() {
		int[] cutPoints = new int[nCutPoints()];

		if (cutPoints.length == 0)
			return cutPoints;

		int p = bestPrev.length - 1;
		for (int i = cutPoints.length; i > 0; i--) {
			// Walks back from the last index; row i gives where the piece ending at p begins,
			// producing cut points in ascending order.
			int q = bestPrev[p][i];
			cutPoints[i - 1] = q;
			p = q;
		}
		return cutPoints;
	}

	/**
	 * n must be below the piece count, or bestPrev[p][n] is out of range.
	 */
	public int[] getCutPoints(int n) {
		int[] cutPoints = new int[n];

		if (cutPoints.length == 0)
			return cutPoints;

		int p = bestPrev.length - 1;
		for (int i = n; i > 0; i--) {
			int q = bestPrev[p][i];
			cutPoints[i - 1] = q;
			p = q;
		}
		return cutPoints;
	}

	//if the cutpoints are known (eg if the cutpoints are found with a differnt number of pieces)
	public double totalError(int[] cutPoints) {
		if (cutPoints == null || cutPoints.length == 0) {
			return cost(0, bestPrev.length - 1);
		}
		double ans = 0;
		for (int i = -1; i < cutPoints.length; i++) {
			// Pieces run from 0 to the first cut, between consecutive cuts, and from the last cut
			// to the end.
			ans += cost(i < 0 ? 0 : cutPoints[i], i + 1 < cutPoints.length ? cutPoints[i + 1] : bestPrev.length - 1);
		}
		return ans;
	}

	@Override
	public double[] getSegmentParameters(int ind) {
		int[] cutPoints = getCutPoints();
		return getSegmentParameters(ind==0 ? 0 : cutPoints[ind-1], ind==cutPoints.length ? bestPrev.length-1 : cutPoints[ind]);
	}
	
	@Override
	public double[] getSegmentParameters(int a, int b) {
		double[] parameters = new double[2];

		// Indices are prefix-sum positions, so the segment covers points a through b-1; for a=2,
		// b=5 that is points 2, 3 and 4.
		double na = b - a;
		double sx = partsum_x[b] - partsum_x[a];
		double sy = partsum_y[b] - partsum_y[a];
		double s2 = partsum_x2[b] - partsum_x2[a];
		double sxy = partsum_xy[b] - partsum_xy[a];

		// Closed-form least-squares slope; it divides by zero when every x in [a,b) is equal or
		// the range is empty.
		double beta = (sxy * na - sx * sy) / (s2 * na - sx * sx);
		double alpha = (sy - beta * sx) / na;

		parameters[0] = alpha;
		parameters[1] = beta;
		return parameters;

	}

	private double cost(int a, int b) {
		double ans = 0;
		double na = b - a;

		// Segments of fewer than 3 points cost 0, which also skips the slope division when fewer
		// than two x values would make its denominator zero.
		if (na < 3)
			return 0;

		double sx = partsum_x[b] - partsum_x[a];
		double sy = partsum_y[b] - partsum_y[a];
		double s2 = partsum_x2[b] - partsum_x2[a];
		double syy = partsum_y2[b] - partsum_y2[a];
		double sxy = partsum_xy[b] - partsum_xy[a];

		double beta = (sxy * na - sx * sy) / (s2 * na - sx * sx);
		double alpha = (sy - beta * sx) / na;

		// sum of squared residuals of the least-squares line y = alpha + beta*x over the points
		ans = beta * (beta * s2 + 2 * alpha * sx - 2 * sxy) + alpha * (na * alpha - 2 * sy) + syy;
		return ans;
	}
}
