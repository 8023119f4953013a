/*
 * Stand-in for AChartEngine's XYMultipleSeriesDataset, which no registry here serves: the series
 * of one chart.
 */
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset implements Serializable {
	public final List<XYSeries> series = new ArrayList<XYSeries>();

	public void addSeries(XYSeries s) {
		series.add(s);
	}
}
