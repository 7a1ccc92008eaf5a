package de.taldevan.marinenavigator;

/**
 * The LINPACK routines dgefa and dgesl: LU factorisation of an n x n matrix with partial pivoting,
 * and the solve that uses it. a[i][j] is row i, column j; n is a.length.
 */
public class Linpack
{
	/**
	 * Factors a in place. Returns 0 when a is regular, else the 1-based index of a zero pivot.
	 * Row interchanges touch only the columns not yet eliminated, as dgesl replays them.
	 */
	static int dgefa(double[][] a, int[] ipvt)
	{
		int n = a.length;
		int info = 0;
		for (int k = 0; k < n - 1; k++) {
			// find the pivot: the largest magnitude in column k at or below the diagonal
			int l = k;
			for (int i = k + 1; i < n; i++) {
				// Strict greater-than keeps the first row on ties, so equal magnitudes cause no
				// interchange.
				if (Math.abs(a[i][k]) > Math.abs(a[l][k]))
					l = i;
			}
			ipvt[k] = l;
			// A zero pivot column is only recorded in info and skipped; elimination goes on with
			// the next column, and a later zero pivot overwrites info.
			if (a[l][k] == 0.0) {
				info = k + 1;
				continue;
			}
			double t = a[l][k];
			a[l][k] = a[k][k];
			a[k][k] = t;
			// store the negative multipliers below the diagonal
			t = -1.0 / a[k][k];
			for (int i = k + 1; i < n; i++)
				a[i][k] *= t;
			// row elimination with column indexing
			for (int j = k + 1; j < n; j++) {
				t = a[l][j];
				// Rows are swapped only when the pivot row differs; either way t holds the pivot
				// row's value for the update.
				if (l != k) {
					a[l][j] = a[k][j];
					a[k][j] = t;
				}
				for (int i = k + 1; i < n; i++)
					a[i][j] += t * a[i][k];
			}
		}
		// The last column has no elimination step, so its pivot is itself and only a zero diagonal
		// is checked.
		ipvt[n - 1] = n - 1;
		if (a[n - 1][n - 1] == 0.0)
			info = n;
		return info;
	}

	/**
	 * Solves a x = b (job 0) with the factors from dgefa; x overwrites the first n entries of b.
	 */
	static void dgesl(double[][] a, int[] ipvt, double[] b, int job)
	{
		int n = a.length;
		// forward elimination, replaying the interchanges in dgefa's order
		for (int k = 0; k < n - 1; k++) {
			// Interchanges are replayed in the same order dgefa made them.
			int l = ipvt[k];
			double t = b[l];
			if (l != k) {
				b[l] = b[k];
				b[k] = t;
			}
			for (int i = k + 1; i < n; i++)
				b[i] += t * a[i][k];
		}
		// back substitution
		for (int k = n - 1; k >= 0; k--) {
			// Back substitution divides by every diagonal entry, so it expects info 0 from dgefa.
			b[k] /= a[k][k];
			double t = -b[k];
			for (int i = 0; i < k; i++)
				b[i] += t * a[i][k];
		}
	}
}
