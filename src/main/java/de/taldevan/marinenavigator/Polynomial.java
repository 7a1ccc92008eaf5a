/*
 * Holds a polynomial b = f(x, y) in two variables of degree 1, 2 or 3, and fits it to sample
 * points by least squares. Coefficients follow the order 1, x, y, x², xy, y², x³, x²y, xy², y³,
 * cut to 3, 6 or 10 terms by degree. setCoefficients loads them from text, calculateCoefficients
 * fits them, and getValue evaluates them. error holds the largest absolute residual of the last
 * accepted fit, or the value passed in with loaded coefficients.
 */
package de.taldevan.marinenavigator;

import android.util.Log;

import java.io.Serializable;

public class Polynomial implements Serializable
{
    private static final long serialVersionUID = 1L;
    private final static String TAG = Polynomial.class.getName();
    private int degree;
    public double co[];   
    public double error; // maximum error

    /**
     * Any degree other than 1 to 3 stores degree 0 and leaves co null, so the other methods need a
     * degree from 1 to 3.
     */
    Polynomial(int degree)
    {
        this.degree = degree; 
        switch( degree )
        {
        case 1:
            co = new double[3];
            break;
        case 2:
            co = new double[6];
            break;
        case 3:
            co = new double[10];
            break;
        default:
            this.degree = 0;
            break;
        }
    }
    
    /**
     * Expects a leading field in data[0], which is skipped, and exactly co.length numbers after
     * it. Returns false on a count mismatch or a bad number; numbers parsed before a bad one stay
     * in co, while error keeps its old value.
     */
    public boolean setCoefficients(String[] data, double err)
    {
        boolean result = false;
        if( data.length == co.length+1 )
        {
            try
            { 
                for( int i=1;i<data.length;i++ )
                {
                    co[i-1] = Double.parseDouble(data[i].trim());
                }
                error = err;
                result = true;
            }
            catch( NumberFormatException ex)
            {
                Log.w(TAG, ex);
            }
        }
        return result;
    }

    public boolean calculateCoefficients(double[] x, double[] y, double[] b)
    {
        boolean result;
        if( x.length < 3 || x.length != y.length || x.length != b.length )
            result = false;
        else
        {
            int l = x.length;
            error = Double.MAX_VALUE;
            // Fits that use the first k terms, for k from 3 to co.length, are tried in turn. The
            // fit with the smallest maximum error is kept; terms above k are set to zero.
            for( int k=3;k<=co.length;k++ )
            {
                // a holds the design matrix by term, then by point. The try fills term rows until
                // c reaches k, and the caught out-of-bounds error stops the rest, so only the
                // first k terms get values.
                double[][] a = new double[k][l];
                for( int i=0;i<l;i++ ) 
                {
                    try
                    {
                        int c=0;
                        a[c++][i] = 1.0;
                        a[c++][i] = x[i];
                        a[c++][i] = y[i];
                        a[c++][i] = x[i]*x[i];
                        a[c++][i] = x[i]*y[i];
                        a[c++][i] = y[i]*y[i];
                        a[c++][i] = x[i]*x[i]*x[i];
                        a[c++][i] = x[i]*x[i]*y[i];
                        a[c++][i] = x[i]*y[i]*y[i];
                        a[c++][i] = y[i]*y[i]*y[i];
                        
                    } catch (IndexOutOfBoundsException ex) {}
                } 
                // Builds the normal equations: m = AᵀA (k×k) and v = Aᵀb.
                double[][] m = new double[k][k];
                for( int i=0;i<k;i++ )
                {
                    for( int j=0;j<k;j++ )
                    {
                        m[i][j] = 0.0;
                        for( int n=0;n<l;n++ )
                        {
                            m[i][j] += a[j][n]*a[i][n];
                        }
                    }
                }
                // v has ten entries, so the terms above k stay zero and the copy into co works for
                // every degree. calculateError chooses terms by array length, so it evaluates all
                // ten, with the unused ones at zero.
                double[] v = new double[10];
                for( int i=0;i<k;i++ )
                {
                    v[i] = 0.0;
                    for( int n=0;n<l;n++ )
                    {
                        v[i] += a[i][n]*b[n];
                    }
                }
                int[] ipvt = new int[k];
                // dgefa factors m in place and returns 0 on success; dgesl then overwrites the
                // first k entries of v with the solution.
                switch( Linpack.dgefa( m, ipvt ) )
                {
                case 0:
                    Linpack.dgesl( m, ipvt, v, 0 );
                    double err = calculateError(v, x, y, b);
                    if( err < error )
                    {
                        error = err;
                        System.arraycopy(v, 0, co, 0, co.length);
                        Log.d(TAG, "error=" + err +" at dim=" +k +" (used)");
                    }
                    else
                        Log.d(TAG, "error=" + err +" at dim=" +k);
                    break;
                default:    // singular
                    Log.d(TAG, "singular matrix at dim=" +k);
                    break;
                }
            }
            // False when every normal matrix was singular and no fit was made.
            result = error < Double.MAX_VALUE;
        }
        return result;
    }
    
    public int getDegree()
    {
        return degree;
    }
    
    public double getValue(double x, double y)
    {
        return getValue( co, x, y );
    }
    
    /**
     * Chooses terms by array length, and the cases fall through: 10 adds the cubic terms, then the
     * quadratic ones, then the linear ones. Any other length gives 0.
     */
    private double getValue(double[] coefficients, double x, double y)
    {
        double val = 0.0;
        switch( coefficients.length )
        {
        case 10:
            val +=  coefficients[6]*x*x*x + coefficients[7]*x*x*y + 
                    coefficients[8]*x*y*y + coefficients[9]*y*y*y; 
        case 6:
            val +=  coefficients[3]*x*x + coefficients[4]*x*y + 
                    coefficients[5]*y*y;
        case 3:
            val +=  coefficients[0] + coefficients[1]*x + coefficients[2]*y; 
        }
        return val;
    }

    public double calculateError(double[] x, double[] y, double[] b)
    {
        return calculateError( co, x, y, b );
    }
    
    /**
     * Returns the largest absolute difference between the polynomial and b over all points; with
     * no points it is 0.
     */
    private double calculateError(double[] coefficients, double[] x, double[] y, double[] b)
    {
        double err = 0.0;
        for( int i=0;i<x.length;i++ )
        {
            double errtmp= Math.abs( getValue(coefficients, x[i], y[i]) - b[i]);
            if( errtmp > err )
                err = errtmp;
        }
        return err;
    }
}
