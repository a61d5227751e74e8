/*
 * Represents a + bε + cε² with ε³ = 0, held as three doubles, and each arithmetic method returns a
 * new instance by truncated polynomial rules, so the second and third parts carry first- and
 * second-order terms through a calculation.
 */
package com.norratro.maths.splines;

public class DualNumber {
  public static final DualNumber ZERO = new DualNumber();
  public static final DualNumber ONE  = new DualNumber(1);

  /**
   * Index 0 is the real part; the array is never written after construction, so shared constants
   * such as ZERO stay fixed.
   */
  private final double[] values;

  public DualNumber() {
    values = new double[3];
  }

  public DualNumber(double value) {
    values = new double[3];
    values[0] = value;
  }

  public boolean isPositive() {
    return real() > 0;
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof DualNumber) {
      DualNumber n = (DualNumber)o;
      return values[0] == n.values[0] &&  values[1] == n.values[1] && values[2] == n.values[2];
    }
    return false;
  }

  public DualNumber(double v0, double v1, double v2) {
    this.values = new double[] {
        v0,
        v1,
        v2,
    };
  }

  public double get(int index) {
    return values[index];
  }

  public DualNumber plus(DualNumber that) {
    return new DualNumber(this.get(0) + that.get(0),
        this.get(1) + that.get(1),
        this.get(2) + that.get(2));
  }

  /**
   * Adding or subtracting a plain double moves only the real part.
   */
  public DualNumber minus(double that) {return new DualNumber(this.get(0) - that, this.get(1), this.get(2));}
  public DualNumber minus(DualNumber that) {
    return new DualNumber(this.get(0) - that.get(0),
        this.get(1) - that.get(1),
        this.get(2) - that.get(2));
  }
  public DualNumber plus(double that) {
    return new DualNumber(this.get(0) + that, this.get(1), this.get(2));
  }
  public DualNumber times(double that) {
    return new DualNumber(this.get(0) * that,
        this.get(1) * that,
        this.get(2) * that);
  }

  /**
   * Product of the truncated polynomials with the ε³ and ε⁴ terms dropped; e.g. (1, 1, 0) squared
   * gives (1, 2, 1).
   */
  public DualNumber times(DualNumber that) {
    return new DualNumber(
        this.get(0) * that.get(0),
        this.get(1) * that.get(0) + this.get(0) * that.get(1),
        this.get(2) * that.get(0) + this.get(0) * that.get(2) + this.get(1) * that.get(1));
  }

  /**
   * The quotient's series expanded to ε²; the divisor's real part must be non-zero.
   */
  public DualNumber divide(DualNumber that) {
    double b1 = that.get(0);
    double b2 = that.get(1);
    double b3 = that.get(2);
    double a1 = this.get(0);
    double a2 = this.get(1);
    double a3 = this.get(2);

    return new DualNumber(
        a1 / b1,
        -(b2 * a1 / (b1 * b1)) + a2 / b1,
        a3 / b1
        + (b2 * b2 - b1 * b3) * a1 / (b1 * b1 * b1)
        - b2 * a2 / (b1 * b1));
  }

  /**
   * exp(a)·(1 + bε + (c + b²/2)ε²), the expansion of e^(bε + cε²) to ε².
   */
  public DualNumber exp() {
    double a = this.get(0);
    double b = this.get(1);
    double c = this.get(2);
    return new DualNumber(1, b, b * b / 2 + c).times(Math.exp(a));
  }

  /**
   * Needs a positive real part, since the ε and ε² parts divide by the root and by a.
   */
  public DualNumber sqrt() {
    double a = this.get(0);
    double b = this.get(1);
    double c = this.get(2);
    double sqrta = Math.sqrt(this.get(0));
    return new DualNumber(
        sqrta,
        b / (2 * sqrta),
        (c-b*b/(4*a)) / (2 * sqrta)
    );
  }
  public double real() {
    return values[0];
  }
}
