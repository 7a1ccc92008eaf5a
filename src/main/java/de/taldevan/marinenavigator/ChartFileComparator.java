/*
 * Sorts files so names ending in ".zip", in any case, come before all others, each group in
 * case-insensitive name order. For example, b.kap, A.zip, c.ZIP becomes A.zip, c.ZIP, b.kap.
 */
package de.taldevan.marinenavigator;

import java.io.File;
import java.util.Comparator;

public class ChartFileComparator implements Comparator<File> {
    @Override
    public int compare(File fileA, File fileB) {
        if (fileA.getName().toUpperCase().endsWith(".ZIP")) {
            if (fileB.getName().toUpperCase().endsWith(".ZIP")) {
                    return fileA.getName().compareToIgnoreCase(fileB.getName());
            } else {
                return -1;
            }
        } else {
            if (!fileB.getName().toUpperCase().endsWith(".ZIP")) {
                return fileA.getName().compareToIgnoreCase(fileB.getName());
            } else {
                return 1;
            }
        }
    }
}
