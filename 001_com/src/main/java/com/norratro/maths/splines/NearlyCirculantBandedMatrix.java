/*
 * Represents an n-by-n matrix by its 2m+1 diagonals. Each diagonal stores a few explicit entries
 * at its start, a few at its end, and one repeated value in between, so storage grows with the
 * boundary rather than with n. Entries are read through get, which maps a row and column to a
 * diagonal and a position along it. The vector products and the matrix product are built on get;
 * scaling, addition and transposition work band by band. Diagonal d is kept at list index d+m. The
 * arithmetic methods return new matrices, and the DualNumber variants return
 * DualNearlyCirculantBandedMatrix or DualMatrix results.
 */
package com.norratro.maths.splines;

import Jama.Matrix;

import java.util.ArrayList;
import java.util.List;

public class NearlyCirculantBandedMatrix implements BandedMatrix
{
    /**
     * Diagonals run from -m to m in list order, so diagonal d sits at index d+m; the list size
     * 2m+1 is the only record of m.
     */
    final List<NearlyCirculantBand> bands;
    final int n;

    /**
     * Starts as the zero matrix: every diagonal is an empty band with value 0, and setBand later
     * replaces bands in place without changing the list size.
     */
    public NearlyCirculantBandedMatrix(int n, int m)
    {
        this.n = n;
        bands = new ArrayList<NearlyCirculantBand>(2*m+1);
        for(int i=-m; i<=m; i++)
        {
            bands.add(new NearlyCirculantBand());
        }
    }

    /**
     * Builds a copy whose diagonal -i is set to the same band object as diagonal i, so the lower
     * triangle is replaced by a mirror of the upper one. The band objects are shared with this
     * matrix, not copied.
     */
    public NearlyCirculantBandedMatrix makeExactlySymmetric()
    {
        NearlyCirculantBandedMatrix A = new NearlyCirculantBandedMatrix(n, m());
        A.setBand(0, getBand(0));
        for(int i=1; i<=m(); i++)
        {
            A.setBand(i, getBand(i));
            A.setBand(-i, getBand(i));
        }

        return A;
    }

    /**
     * Compares the stored form of each diagonal pair i and -i: begin and end lengths, entries with
     * ==, and the constant. Two diagonals holding identical entries but split differently between
     * begin, end and value therefore give false.
     */
    public boolean isSymmetric()
    {
        for(int i=1; i<=m(); i++)
        {
            NearlyCirculantBand bplus = getBand(i);
            NearlyCirculantBand bminus = getBand(-i);

            if(bplus.begin.length != bminus.begin.length)
                return false;
            if(bplus.end.length != bminus.end.length)
                return false;

            for(int j=0; j<bplus.begin.length; j++)
            {
                if(bplus.begin[j] != bminus.begin[j])
                    return false;
            }

            for(int j=0; j<bplus.end.length; j++)
            {
                if(bplus.end[j] != bminus.end[j])
                    return false;
            }

            if(bplus.value != bminus.value)
                return false;
        }

        return true;
    }



    /**
     * Integer division of 2m+1 by 2 gives back m.
     */
    public int m()
    {
        return bands.size()/2;
    }

    @Override
    public int getBandwidth()
    {
        return bands.size();
    }

    public int n()
    {
        return n;
    }

    @Override
    public int getRowDimension()
    {
        return n;
    }

    @Override
    public int getColumnDimension()
    {
        return n;
    }

    /**
     * Prints the dense form row by row, reading every entry through get, so the output has n lines
     * of n separated values.
     */
    public void print()
    {
        for(int i=0; i <n(); i++)
        {
            for(int j=0; j<n(); j++)
            {
                System.out.print(get(i, j) + " , ");
            }
            System.out.println();
        }
    }

    /**
     * Here n is the diagonal index from -m to m and shadows the size field; the band constructor
     * copies both arrays, so the caller may reuse them afterwards.
     */
    public void setBand(int n, double[] begin, double[] end, double val)
    {
        setBand(n, new NearlyCirculantBand(begin, end, val));
    }

    /**
     * Stores the band object itself at list index n+m without copying; an index outside -m..m
     * makes List.set throw IndexOutOfBoundsException.
     */
    protected void setBand(int n, NearlyCirculantBand band)
    {
        bands.set(n+this.m(), band);
    }

    /**
     * One diagonal of some length L: the first begin.length positions read from begin, the last
     * end.length positions read from end in reverse (end[0] is the final position), and all other
     * positions equal value.
     */
    static class NearlyCirculantBand
    {
        public NearlyCirculantBand()
        {
            this(new double[0], new double[0], 0);
        }

        /**
         * Lists begin in order, then the constant, then end reversed so entries appear in band
         * order; begin {1,2}, value 0 and end {3,4} give [1.0 2.0 |0.0|4.0 3.0 ].
         */
        @Override
        public String toString()
        {
            String mbegin = "";
            for(int i=0; i<begin.length; i++)
            {
                mbegin += begin[i] + " ";
            }
            mbegin += "|";

            String mend = "";
            for(int i=0; i<end.length; i++)
            {
                // Prepending reverses end, since end[0] belongs to the last position of the band.
                mend = end[i] + " " + mend;
            }
            mend = "|" + mend;

            return "[" + mbegin + value + mend + "]";
        }

        /**
         * Both arrays are copied, so later changes by the caller do not reach this band.
         */
        public NearlyCirculantBand(double[] begin, double[] end, double val)
        {
            this.begin = new double[begin.length];
            System.arraycopy(begin, 0, this.begin, 0, begin.length);

            this.end = new double[end.length];
            System.arraycopy(end, 0, this.end, 0, end.length);


            this.value = val;
        }

        double[] begin;
        double[] end;
        double value;

        /**
         * Here n is the band length, not the matrix size. begin is checked first, so on a band
         * shorter than begin.length+end.length the overlapping positions come from begin. For
         * length 5 with begin {a} and end {b}: position 0 gives a, position 4 gives end[0] = b,
         * positions 1 to 3 give value.
         */
        public double get(int i, int n)
        {
            if(i < begin.length)
                return begin[i];

            int i_ = n-1-i;
            if(i_ < end.length)
                return end[i_];

            return value;
        }

        public int nSpecialCasesBegin()
        {
            return begin.length;
        }

        public int nSpecialCasesEnd()
        {
            return end.length;
        }

        /**
         * Scales every stored entry and the constant, keeping the begin and end lengths.
         */
        public NearlyCirculantBand times(double s)
        {
            double[] b2 = new double[begin.length];
            for(int i=0; i<b2.length; i++)
                b2[i] = begin[i]*s;

            double[] e2 = new double[end.length];
            for(int i=0; i<e2.length; i++)
                e2[i] = end[i]*s;

            return new NearlyCirculantBand(b2, e2, value*s);
        }

        /**
         * Same scaling into a dual band, each entry produced by s.times on the plain entry.
         */
        public DualNearlyCirculantBandedMatrix.DualNearlyCirculantBand times(DualNumber s)
        {
            DualNumber[] b2 = new DualNumber[begin.length];
            for(int i=0; i<b2.length; i++)
                b2[i] = s.times(begin[i]);

            DualNumber[] e2 = new DualNumber[end.length];
            for(int i=0; i<e2.length; i++)
                e2[i] = s.times(end[i]);

            return new DualNearlyCirculantBandedMatrix.DualNearlyCirculantBand(b2, e2, s.times(value));
        }

        /**
         * Adds position by position without knowing the band length. The result keeps the longer
         * begin and the longer end; where one band's own list is shorter, that band's constant
         * fills the missing positions. For begin {1} value 5 plus begin {2,3} value 7: newBegin
         * starts {1,0}, becomes {3,3}, then gains 5 at index 1 for {3,8}, and the constant is 12.
         */
        public NearlyCirculantBand plus(NearlyCirculantBand other)
        {
            double[] newBegin = new double[Math.max(this.nSpecialCasesBegin(), other.nSpecialCasesBegin())];
            double[] newEnd = new double[Math.max(this.nSpecialCasesEnd(), other.nSpecialCasesEnd())];
            for(int i=0; i<begin.length; i++)
                newBegin[i] = begin[i];
            for(int i=0; i<end.length; i++)
                newEnd[i] = end[i];

            for(int i=0; i<other.begin.length; i++)
                newBegin[i] += other.begin[i];
            for(int i=0; i<other.end.length; i++)
                newEnd[i] += other.end[i];



            if(begin.length < newBegin.length)
                for(int i=begin.length; i<newBegin.length; i++)
                    newBegin[i] += value;

            if(other.begin.length < newBegin.length)
                for(int i=other.begin.length; i<newBegin.length; i++)
                    newBegin[i] += other.value;

            if(end.length < newEnd.length)
                for(int i=end.length; i<newEnd.length; i++)
                    newEnd[i] += value;

            if(other.end.length < newEnd.length)
                for(int i=other.end.length; i<newEnd.length; i++)
                    newEnd[i] += other.value;

            return new NearlyCirculantBand(newBegin, newEnd, value+other.value);
        }

        public DualNearlyCirculantBandedMatrix.DualNearlyCirculantBand plus(DualNearlyCirculantBandedMatrix.DualNearlyCirculantBand other)
        {
            DualNumber[] newBegin = new DualNumber[Math.max(this.nSpecialCasesBegin(), other.nSpecialCasesBegin())];
            DualNumber[] newEnd = new DualNumber[Math.max(this.nSpecialCasesEnd(), other.nSpecialCasesEnd())];

            // Object arrays start out null, so every slot is set to ZERO before the plus calls
            // below read it.
            for(int i=0; i<newBegin.length; i++)
                newBegin[i] = DualNumber.ZERO;
            for(int i=0; i<newEnd.length; i++)
                newEnd[i] = DualNumber.ZERO;

            for(int i=0; i<begin.length; i++)
                newBegin[i] = new DualNumber(begin[i]);
            for(int i=0; i<end.length; i++)
                newEnd[i] = new DualNumber(end[i]);

            for(int i=0; i<other.begin.length; i++)
                newBegin[i] = newBegin[i].plus(other.begin[i]);
            for(int i=0; i<other.end.length; i++)
                newEnd[i] = newEnd[i].plus(other.end[i]);

            if(begin.length < newBegin.length)
                for(int i=begin.length; i<newBegin.length; i++)
                    newBegin[i] = newBegin[i].plus(value);

            if(other.begin.length < newBegin.length)
                for(int i=other.begin.length; i<newBegin.length; i++)
                    newBegin[i] = newBegin[i].plus(other.value);

            if(end.length < newEnd.length)
                for(int i=end.length; i<newEnd.length; i++)
                    newEnd[i] = newEnd[i].plus(value);

            if(other.end.length < newEnd.length)
                for(int i=other.end.length; i<newEnd.length; i++)
                    newEnd[i] = newEnd[i].plus(other.value);

            return new DualNearlyCirculantBandedMatrix.DualNearlyCirculantBand(newBegin, newEnd, other.value.plus(value));
        }
    }


    /**
     * Maps (i, j) to diagonal d = j-i and returns 0 when |d| > m. The position along that diagonal
     * is min(i, j) and its length is n-|d|; for n = 5, entry (3, 1) reads diagonal -2 at position
     * 1 of a band of length 3.
     */
    public double get(int i, int j)
    {
        // Shifting by m first lets one range test against the list cover both sides of the band.
        int diff = j-i + bands.size()/2;
        if(diff < 0 || diff >= bands.size())
            return 0;

        diff = j-i;
        if(diff >= 0)
        {
            return bands.get(diff+m()).get(i, n-diff);
        }
        else
        {
            return bands.get(diff+m()).get(j, n+diff);
        }
    }






    /**
     * Row i only meets columns i-m..i+m, clamped to the matrix, so each row costs at most 2m+1
     * products instead of n. Jama's Matrix(double[], int) packs the array by columns, which yields
     * the n-by-1 result.
     */
    public Matrix matrixVectorMult(Matrix x)
    {
        if(x.getRowDimension() != this.n() || x.getColumnDimension() != 1)
            throw new IllegalArgumentException("Vector must have dimensions n x 1");

        double[] result = new double[this.n()];
        for(int i=0; i<result.length; i++)
        {
            for(int k=Math.max(0, i-m()); k<=Math.min(n()-1, i+m()); k++)
            {
                result[i] += this.get(i, k)*x.get(k, 0);
            }
        }
        return new Matrix(result, n());
    }

    /**
     * Same banded loop over DualNumber entries; each row starts at ZERO because the array slots
     * begin as null.
     */
    public DualMatrix matrixVectorMult(DualMatrix x)
    {
        if(x.getRowDimension() != this.n() || x.getColumnDimension() != 1)
            throw new IllegalArgumentException("Vector must have dimensions n x 1");

        DualNumber[][] result = new DualNumber[this.n()][1];
        for(int i=0; i<result.length; i++)
        {
            result[i][0] = DualNumber.ZERO;
            for(int k=Math.max(0, i-m()); k<=Math.min(n()-1, i+m()); k++)
            {
                result[i][0] = result[i][0].plus(x.get(k, 0).times(this.get(i, k)));
            }
        }
        return new DualMatrix(result, n(), 1);
    }

    /**
     * Entry (i, j) on diagonal d sits at position min(i, j), and its transpose (j, i) sits at the
     * same position on diagonal -d, so each band's arrays move unchanged. The list is walked from
     * diagonal -m upward while the target index counts down from m, and the public setBand copies
     * the arrays.
     */
    public NearlyCirculantBandedMatrix transpose()
    {
        NearlyCirculantBandedMatrix t = new NearlyCirculantBandedMatrix(n(), m());

        int nb = m();
        for(NearlyCirculantBand band : bands)
        {
            t.setBand(nb, band.begin, band.end, band.value);
            nb--;
        }

        return t;
    }

    /**
     * nb runs from -m in step with the list order, so each scaled band returns to its own
     * diagonal.
     */
    public NearlyCirculantBandedMatrix times(double s)
    {
        NearlyCirculantBandedMatrix t = new NearlyCirculantBandedMatrix(n(), m());

        int nb = -m();
        for(NearlyCirculantBand band : bands)
        {
            t.setBand(nb, band.times(s));
            nb++;
        }

        return t;
    }

    public DualNearlyCirculantBandedMatrix times(DualNumber s)
    {
        DualNearlyCirculantBandedMatrix t = new DualNearlyCirculantBandedMatrix(n(), m());

        int nb = -m();
        for(NearlyCirculantBand band : bands)
        {
            t.setBand(nb, band.times(s));
            nb++;
        }

        return t;
    }

    /**
     * The result half-width is the larger of the two; getBand supplies an empty zero band for
     * diagonals outside the narrower matrix, so those add nothing.
     */
    public NearlyCirculantBandedMatrix plus(NearlyCirculantBandedMatrix other)
    {
        if(other.n() != this.n())
            throw new IllegalArgumentException("Can only add matrices of the same size");

        NearlyCirculantBandedMatrix m = new NearlyCirculantBandedMatrix(n(), Math.max(this.m(), other.m()));
        for(int i=-m.m(); i<=m.m(); i++)
        {
            m.setBand(i, getBand(i).plus(other.getBand(i)));
        }
        return m;
    }

    /**
     * Same as the plain sum, producing dual bands through NearlyCirculantBand.plus with a dual
     * band.
     */
    public DualNearlyCirculantBandedMatrix plus(DualNearlyCirculantBandedMatrix other)
    {
        if(other.n() != this.n())
            throw new IllegalArgumentException("Can only add matrices of the same size");

        DualNearlyCirculantBandedMatrix m = new DualNearlyCirculantBandedMatrix(n(), Math.max(this.m(), other.m()));
        for(int i=-m.m(); i<=m.m(); i++)
        {
            m.setBand(i, getBand(i).plus(other.getBand(i)));
        }
        return m;
    }


    /**
     * Entry (i, j) of a times b, summing k only over a's band in row i; b.get returns 0 for any k
     * outside b's band, so no further range check is needed.
     */
    private static double mult(NearlyCirculantBandedMatrix a, NearlyCirculantBandedMatrix b, int i, int j)
    {
        double sum = 0;

        for(int k=Math.max(0, i-a.m()); k<=Math.min(a.n()-1, i+a.m()); k++)
        {
            sum += a.get(i, k)*b.get(k, j);
        }

        return sum;
    }

    /**
     * The product of two band matrices has half-width this.m()+b.m(). Each diagonal is built from
     * computed entries. The leading ones, up to the first entry whose row and column are past both
     * matrices' special starts, become begin. That entry becomes the constant. The trailing ones
     * whose row or column falls in a special end region become end.
     */
    public NearlyCirculantBandedMatrix times(NearlyCirculantBandedMatrix b)
    {
        if(b.n() != this.n())
            throw new IllegalArgumentException("Can only multiply matrices of the same size");

        NearlyCirculantBandedMatrix m = new NearlyCirculantBandedMatrix(n(), this.m()+b.m());

        // Scratch buffer reused for every diagonal; no diagonal has more than n entries, so n
        // slots suffice.
        double[] tmp = new double[n()];

        for(int n=-m.m(); n<=m.m(); n++)
        {
            // These bounds do not depend on the diagonal, so they hold the same values on every
            // pass.
            int thisSp = this.getSpecialBegin();
            int bSp = b.getSpecialBegin();

            int thisSpEnd = this.getSpecialEnd();
            int bSpEnd = b.getSpecialEnd();

            // Collect the special entries at the start of the band until the regular (circulant) part is reached,
            // then the special entries at the end of the band, walking backwards.
            if(n <= 0)
            {
                double val = 0;
                int cnt = 0;
                // On or below the main diagonal the position along the band is the column j, so
                // the walk starts at row -n, column 0. If no entry reaches the regular region, the
                // whole diagonal lands in begin and val stays 0, which get still reads correctly
                // because begin is checked first.
                for(int i=-n; i<n(); i++)
                {
                    int j = i+n;

                    // With n = 6 and both factors tridiagonal with empty bands, both special
                    // starts are 1, so on the main diagonal (0, 0) goes to begin and (1, 1) gives
                    // the constant.
                    if(i >= thisSp && j >= bSp)
                    {
                        val = mult(this, b, i, j);

                        break;
                    }

                    tmp[cnt] = mult(this, b, i, j);
                    cnt++;
                }

                double[] boundary = new double[cnt];
                System.arraycopy(tmp, 0, boundary, 0, cnt);

                cnt = 0;
                // Walks back from the last row, filling end so that end[0] is the final position,
                // as get expects. In the same example only (5, 5) lies in the end region, since 5
                // >= 6-1, and the walk stops at (4, 4).
                for(int i=n()-1; i>=-n; i--)
                {
                    int j = i+n;

                    if(i >= n()-thisSpEnd || j >= n()-bSpEnd)
                    {
                        tmp[cnt] = mult(this, b, i, j);
                        cnt++;
                    }
                    else
                    {
                        break;
                    }
                }

                double[] ending = new double[cnt];
                System.arraycopy(tmp, 0, ending, 0, cnt);

                m.setBand(n, new NearlyCirculantBandedMatrix.NearlyCirculantBand(boundary, ending, val));
            }
            else
            {
                double val = 0;

                int cnt = 0;
                // Above the main diagonal the position is the row i, so the walk starts at row 0,
                // column n; otherwise the steps mirror the branch above.
                for(int j=n; j<n(); j++)
                {
                    int i = j-n;

                    if(i >= thisSp && j >= bSp)
                    {
                        val = mult(this, b, i, j);
                        break;
                    }

                    tmp[cnt] = mult(this, b, i, j);
                    cnt++;
                }

                double[] boundary = new double[cnt];
                System.arraycopy(tmp, 0, boundary, 0, cnt);

                cnt = 0;
                for(int j=n()-1; j>=n; j--)
                {
                    int i = j-n;

                    if(i >= n()-thisSpEnd || j >= n()-bSpEnd)
                    {
                        tmp[cnt] = mult(this, b, i, j);
                        cnt++;
                    }
                    else
                    {
                        break;
                    }
                }

                double[] ending = new double[cnt];
                System.arraycopy(tmp, 0, ending, 0, cnt);

                m.setBand(n, new NearlyCirculantBandedMatrix.NearlyCirculantBand(boundary, ending, val));
            }
        }

        return m;
    }


    /**
     * Returns a row index, at least m, from which no row reads a begin entry on any diagonal. For
     * d >= 0 the position is i, and for d < 0 it is i+d, which is at least the begin length once i
     * >= begin length + |d|. The floor of m also keeps the whole band of such rows inside the
     * matrix on the left.
     */
    protected int getSpecialBegin()
    {
        int max = m();
        for(int i=-m(); i<=m(); i++)
        {
            max = Math.max(max, getBand(i).nSpecialCasesBegin() + Math.abs(i));
        }

        return max;
    }

    /**
     * Mirror bound for the trailing side: rows below n minus this value read no end entry on any
     * diagonal, and their band reaches column i+m still inside the matrix.
     */
    protected int getSpecialEnd()
    {
        int max = m();
        for(int i=-m(); i<=m(); i++)
        {
            max = Math.max(max, getBand(i).nSpecialCasesEnd() + Math.abs(i));
        }

        return max;
    }

    /**
     * Outside -m..m a fresh empty band with value 0 is returned, matching the zeros get gives
     * there and letting sums of matrices with different widths index past m.
     */
    protected NearlyCirculantBand getBand(int n)
    {
        if(n >= -m() && n <= m())
            return bands.get(n+m());
        else
            return new NearlyCirculantBand();
    }



}
