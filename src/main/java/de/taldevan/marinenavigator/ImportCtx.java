/*
 * Holds the mutable state of a chart import in public fields, with no methods: the selected file,
 * the remaining chart names and counts, the progress dialog with its ticks, and the reading
 * thread.
 */
package de.taldevan.marinenavigator;

import android.app.ProgressDialog;

import java.io.File;
import java.util.Iterator;

public class ImportCtx {
    public String activeZipEntryName;
    public Iterator<String> chartsToImport;
    public int numberOfCharts;
    public int activeChartNumber = 0;
    public MarineNavigator.ReadRasterDataThread readRasterDataThread;
    public File selectedFileToImport;
    public ProgressDialog progressDialog;
    public int numberOfProgressTicks;
    public boolean resendFinalProgressMessage = false;
    public String chartName;
    public Boolean isArchive = false;
}
