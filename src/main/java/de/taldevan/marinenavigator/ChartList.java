/*
 * A full-screen list activity for picking a chart. collectCharts copies every known chart and tags
 * each as active, in view, out of view or without location data, based on the location under the
 * middle of the chart view. The list is then sorted by ChartComparator and shown by ChartAdapter,
 * which picks an icon per tag. Tapping a row returns the chart's file name, or the base-chart name
 * for a chart without an info file, as the activity result. The context menu deletes a chart's
 * files and removes it from the shared chart map.
 */
package de.taldevan.marinenavigator;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class ChartList extends ListActivity
{

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.chart_list_activity);

        ArrayList<BSBChart> chartlist = collectCharts();
        if (chartlist != null) {
            // With one chart or none, the hint stays visible and the list is not sorted.
            if (chartlist.size() > 1) {
                // hide the hint
                findViewById(R.id.showHintEmptyChartList).setVisibility(View.GONE);
                // sort the chartlist
                Collections.sort(chartlist, new ChartComparator());
            } else {
                // show the hint
                findViewById(R.id.showHintEmptyChartList).setVisibility(View.VISIBLE);
            }

            setListAdapter(new ChartAdapter(this, R.layout.list_chart, chartlist));

            ListView lv = getListView();
            lv.setTextFilterEnabled(true);
            registerForContextMenu(lv);

            lv.setOnItemClickListener(new OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // get the selected chart
                    Bundle bundle = new Bundle();
                    // A null chartInfoFile marks the built-in base chart, which is returned by its
                    // constant name.
                    File file = ((BSBChart) parent.getItemAtPosition(position)).chartInfoFile;
                    if (file != null)
                        bundle.putString("chart_name", file.getName());
                    else
                        bundle.putString("chart_name", Constants.NAVIGATOR_BASE_CHART_NAME);

                    Intent mIntent = new Intent();
                    mIntent.putExtras(bundle);
                    // The caller reads "chart_name" from the result intent; finish closes the list
                    // right after a pick.
                    setResult(RESULT_OK, mIntent);
                    finish();
                }
            });
        } else {
            // Without a chart map there is nothing to show, so the activity ends without setting a
            // result.
            finish();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
    {
        ChartAdapter adapter = (ChartAdapter) getListAdapter();
        // The menu is inflated only for charts backed by a file, so the base chart gets no delete
        // entry.
        if (adapter.charts.get(((AdapterContextMenuInfo) menuInfo).position).chartInfoFile != null) {
            super.onCreateContextMenu(menu, v, menuInfo);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.context_menu, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
        case R.id.delete_chart:
            // delete a chart
            ChartAdapter adapter = (ChartAdapter) getListAdapter();
            BSBChart bSBChart = adapter.charts.get(info.position);
            if (bSBChart.chartInfoFile != null) {
                // delete chart
                bSBChart.chartInfoFile.delete();
                Helper.deleteDirectory(bSBChart.rasterDataDir);
                // delete from table
                MarineNavigator.getBSBChartList().remove(bSBChart.chartInfoFile.getName());
                adapter.remove(bSBChart);
                // notifyDataSetChanged redraws the rows after the removal.
                adapter.notifyDataSetChanged();
            }
            return true;
        default:
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Returns a new list holding the same chart objects as the shared map, so the attributes set
     * here are the ones getView shows. Returns null when there is no map.
     */
    protected ArrayList<BSBChart> collectCharts() {
        ArrayList<BSBChart> chartlist;
        if (MarineNavigator.getBSBChartList() != null) {
            // copy all known charts into a new list
            chartlist = new ArrayList<>(MarineNavigator.getBSBChartList().values());

            // update inView attribute for all charts
            BSBChart c = MarineNavigator.getChartView().bSBChart;
            ChartPosition cp = MarineNavigator.getChartView().getmidScreenPosition();
            // Needs a chart view with a current chart. Its mid-screen position is converted to a
            // location once and reused for every chart.
            MarineLocation ml = c.getLocation(cp);

            for (BSBChart chart: MarineNavigator.getBSBChartList().values()) {
                if (chart.hasLocationData) {
                    // A chart counts as in view when that location lies inside its outline polygon
                    // by the winding-number test, which is told whether the chart crosses the date
                    // line.
                    if (Helper.windingNumberPolygon(ml, chart.polygon.toArray(new MarineLocation[chart.polygon.size()]), chart.isDateLineCrossing)) {
                        chart.attribute = BSBChart.Attribute.IN_VIEW;
                    } else {
                        chart.attribute = BSBChart.Attribute.OUT_OF_VIEW;
                    }
                } else {
                    chart.attribute = BSBChart.Attribute.NO_CHART;
                }
            }

            // current chart gets active attribute
            c.attribute = BSBChart.Attribute.ACTIVE;
        } else {
            chartlist = null;
        }
        return chartlist;
    }

    /**
     * Keeps its own reference to the list it was built with, so the context menu can look up the
     * chart at a row position.
     */
    private class ChartAdapter extends ArrayAdapter<BSBChart> {
        public ArrayList<BSBChart> charts;

        public ChartAdapter(Context context, int myViewResourceId,  ArrayList<BSBChart> charts)
        {
            super(context, myViewResourceId, charts);
            this.charts = charts;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Reuses a recycled row when given one and inflates list_chart otherwise.
            View v = convertView;
            if (v == null)
            {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_chart, null);
            }
            BSBChart c = charts.get(position);
            if (c != null)
            {
                ImageView ic = (ImageView) v.findViewById(R.id.icon);
                TextView fn = (TextView) v.findViewById(R.id.chart_filename);
                TextView na = (TextView) v.findViewById(R.id.chart_name);
                TextView da = (TextView) v.findViewById(R.id.chart_data);

                if(ic != null)
                {
                    // Each attribute maps to one icon.
                    switch(c.attribute) {
                    case ACTIVE:
                        ic.setImageResource(R.drawable.ic_list_chart_ok);
                        break;
                    case IN_VIEW:
                        ic.setImageResource(R.drawable.ic_list_chart_update);
                        break;
                    case OUT_OF_VIEW:
                        ic.setImageResource(R.drawable.ic_list_chart);
                        break;
                    case NO_CHART:
                        ic.setImageResource(R.drawable.ic_list_document);
                        break;
                    }
                }
                if (fn != null) {
                    // Chart file names are shown in bold via HTML; the base chart gets a fixed
                    // label.
                    if (c.chartInfoFile == null)
                        fn.setText(Html.fromHtml("<b>Navigator Base Chart</b>"));
                    else
                        fn.setText(Html.fromHtml("<b>" + c.chartInfoFile.getName() + "</b>"));
                }
                if(na != null)
                    na.setText(c.name);
                if(da != null)
                    da.setText("1:" + ((c.scale != (long) c.scale)?String.format("%.2f", c.scale):Long.toString((long)c.scale)) + " (" + Integer.toString(c.size.x) + "x" + Integer.toString(c.size.y) + ")");
            }
            return v;
        }
    }
}
