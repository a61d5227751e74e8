package com.norratro.maths.util;

import java.util.Iterator;
import java.util.List;

import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

public class MathsUtils {
  
  /**
   * Converts a List<Double> to a double[] 
   * 
   * @param list
   * @return 
   */
  public static double[] toArray(List<Double> list) {
    // Unboxing throws NullPointerException if the list holds a null.
    double[] ret = new double[list.size()];
    int i = 0;
    for(Double e : list) {
      ret[i] = e;
      i++;
    }
    return ret;
  }
  
  /**
   * Finds mean and standard deviation in one pass.
   * If the iterable contains no elements, zero is returned for both mean and SD.
   * x gives the mean, y the SD.
   * @param values
   * @return 
   */
  public static Vec meanAndSD(Iterable<Double> values) {
    double sumV = 0.0;
    double sumV2 = 0.0;
    int n = 0;
    for (double v : values) {
      sumV += v;
      sumV2 += v*v;
      n++;
    }
    if (n == 0) return Vecs.xy(0.0, 0.0);
    double mean = sumV/(double) n;
    // Population variance as E[v^2] - mean^2, dividing by n not n-1; e.g. values 1, 3 give 5 - 4 =
    // 1, SD 1. Rounding can make this slightly negative for near-equal values, giving NaN from
    // sqrt.
    return Vecs.xy(mean, Math.sqrt(sumV2/n - mean*mean));
  }
  
  /**
   * Finds mean and standard deviation in one pass for a given 
   * component of a list of vectors
   * If the iterable contains no elements, zero is returned for both mean and SD.
   * x gives the mean, y the SD.
   * @param values
   * @param component, 0 is x, 1 is y
   * @return 
   */
  public static Vec meanAndSD(Iterable<Vec> values, int component) {
    double sumV = 0.0;
    double sumV2 = 0.0;
    int n = 0;
    for (Vec vec : values) {
      double v = vec.val(component);
      sumV += v;
      sumV2 += v*v;
      n++;
    }
    if (n == 0) return Vecs.xy(0.0, 0.0);
    double mean = sumV/(double) n;
    // Same population formula as the Double overload, applied to the chosen component only.
    return Vecs.xy(mean, Math.sqrt(sumV2/n - mean*mean));
  }
  
  /**
   * Finds the min and max of a list of values.
   * x is min, y is max.
   * If there are no values the min is +Inf and the max -Inf
   * @param values
   * @return 
   */
  public static Vec minAndMax(Iterable<Double> values) {
    double min = Double.POSITIVE_INFINITY;
    double max = Double.NEGATIVE_INFINITY;
    for (double v : values) {
      // Independent ifs, not else-if, so a single value sets both min and max.
      if (v < min) min = v;
      if (v > max) max = v;
    }
    return Vecs.xy(min, max);
  }
  /**
   * Finds mean of a list of values.
   * If there are no values zero is returned.
   * @param values
   * @return 
   */
  public static double mean(Iterable<Double> values) {
    double sumV = 0.0;
    int n = 0;
    for (double v : values) {
      sumV += v;
      n++;
    }
    if (n == 0) return 0.0;
    return sumV/n;
  }
  
  /**
   * Finds the weighted mean of paired lists of values.
   * If there are no values, or the weights sum to zero, zero is returned.
   * @param values
   * @param weights
   * @return 
   */
  public static double weightedMean(Iterable<Double> values, Iterable<Double> weights) {
    double sumV = 0.0;
    Iterator<Double> vs = values.iterator();
    Iterator<Double> ws = weights.iterator();
    double sumW = 0.0;
    // Iteration is driven by values alone; weights must have at least as many elements or
    // ws.next() throws, and extra weights are ignored.
    while (vs.hasNext()) {
      double w = ws.next();
      sumV += vs.next() * w;
      sumW += w;
    }
    // Exact zero check only; weights that cancel (e.g. 1 and -1) also return zero.
    if (sumW == 0.0) return 0.0;
    return sumV/sumW;
  }
  
  /**
   * Finds geometric mean of list of values.
   * If there are no values zero is returned.
   * @param values
   * @return 
   */
  public static double geometricMean(Iterable<Double> values) {
    double sumLogV = 0.0;
    int n = 0;
    for (double v : values) {
      // Any zero value makes the log -Infinity and the result 0; negative values give NaN.
      sumLogV += Math.log(v);
      n++;
    }
    if (n == 0) return 0.0;
    return Math.exp(sumLogV/n);
  }
  
  /**
   * Finds standard deviation of a list of values.
   * If there are no values zero is returned
   * @param values
   * @return 
   */
  public static double stdev(Iterable<Double> values) {
    return Math.sqrt(variance(values));
  }
  
  /**
   * Finds variance of a list of values
   * If there are no values zero is returned
   * @param values
   * @return 
   */
  public static double variance(Iterable<Double> values) {
    double sumV = 0.0;
    double sumV2 = 0.0;
    int n = 0;
    for (double v : values) {
      sumV += v;
      sumV2 += v*v;
      n++;
    }
    if (n == 0) return 0.0;
    double mean = sumV/(double) n;
    // Population variance, not sample variance; rounding can leave a tiny negative result for
    // near-constant input, which stdev turns into NaN.
    return sumV2/n - mean*mean;
  }
  
  /**
   * Finds geometric mean of the x values, and the combined error of the y values.
   * The mean is in x, the error in y.
   * If there are no values zero is returned for both
   * @param values
   * @return 
   */
  public static Vec geometricMeanWithErrors(Iterable<Vec> values) {
    double sumLogX = 0.0;
    int n = 0;
    double sumSqLogY = 0.0;
    for (Vec vec : values) {
      double x = vec.x();
      double y = vec.y();
      sumLogX += Math.log(x);
      sumSqLogY += y*y;
      n++;
    }
    if (n == 0) return Vecs.xy(0.0, 0.0);
    double geometricMeanX = Math.exp(sumLogX/n);
    // Errors combine in quadrature and are divided by n, since (double) n*n is n squared; e.g. two
    // errors of 3 and 4 give sqrt(25/4) = 2.5.
    double geometicSDY = Math.sqrt(sumSqLogY/((double) n*n));
    return Vecs.xy(geometricMeanX, geometicSDY);
  }
  
  /**
   * Finds mean of a list of values and an error representing the uncertainty in the mean.
   * The mean is in x, the error in y.
   * If there are no values zero is returned for both
   * @param values
   * @return 
   */
  public static Vec meanWithErrors(Iterable<Vec> values) {
    double sumX = 0.0;
    int n = 0;
    double sumSqY = 0.0;
    for (Vec vec : values) {
      double x = vec.x();
      double y = vec.y();
      sumX += x;
      sumSqY += y*y;
      n++;
    }
    if (n == 0) return Vecs.xy(0.0, 0.0);
    double meanX = sumX/n;
    // Error of the mean: sqrt(sum of squared errors)/n; e.g. errors 3 and 4 over two values give
    // 2.5.
    double errorY = Math.sqrt(sumSqY/((double) n*n));
    return Vecs.xy(meanX, errorY);
  }
  
  /**
   * Incorporates errors in a sum of values.
   * The value is in x, the error in y.
   * @param v1
   * @param v2
   * @return 
   */
  public static Vec addErrors(Vec v1, Vec v2) {
    // Independent errors add in quadrature; e.g. errors 3 and 4 give 5.
    return Vecs.xy(v1.x() + v2.x(), Math.sqrt(v1.y()*v1.y() + v2.y()*v2.y()));
  }
  
  /**
   * Incorporates errors in a difference between values.
   * The value is in x, the error in y.
   * @param v1
   * @param v2
   * @return 
   */
  public static Vec subtractErrors(Vec v1, Vec v2) {
    // Note: we assume errors accumulate
    return Vecs.xy(v1.x() - v2.x(), Math.sqrt(v1.y()*v1.y() + v2.y()*v2.y()));
  }
  
  /**
   * Incorporates errors in a product of values
   * The value is in x, the error in y.
   * @param v1
   * @param v2
   * @return 
   */
  public static Vec multiplyErrors(Vec v1, Vec v2) {
    // Relative errors divide by the value, so a zero x gives Infinity or NaN.
    double relErr1 = v1.y()/v1.x();
    double relErr2 = v2.y()/v2.x();
    double newRelErr = Math.sqrt(relErr1*relErr1 + relErr2*relErr2);
    double product = v1.x()*v2.x();
    // Combined relative error scaled back to absolute; e.g. 10±1 times 20±2 gives 200 with
    // relative error sqrt(0.02), about 28.3.
    double absErr = product*newRelErr;
    return Vecs.xy(product, absErr);
  }
  
  /**
   * Cached so log2 costs one division per call; log2(8) = 3.
   */
  private static final double LN_2 = Math.log(2.0);
  public static double log2(double v) {
    return Math.log(v)/LN_2;
  }
  
  /**
   * Finds the index with the highest value.
   * If there are no elements, zero is given.
   * @param values
   * @return 
   */
  public static int maxIndex(Iterable<Double> values) {
    double maxV = Double.NEGATIVE_INFINITY;
    // Stays zero for empty input, so an empty input and a maximum at index 0 look the same.
    int maxIDx = 0;
    int i = 0;
    for (double v : values) {
      // Strict comparison keeps the first index on ties; NaN values never win.
      if (v > maxV) {
        maxV = v;
        maxIDx = i;
      }
      i++;
    }
    return maxIDx;
  }
  
  
}
