/*
 * Stand-in for AChartEngine's XYMultipleSeriesRenderer, which no registry here serves: the titles,
 * axis ranges, colours and label counts of one chart, and a renderer for each series.
 */
package org.achartengine.renderer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer implements Serializable {
	public final List<XYSeriesRenderer> seriesRenderers = new ArrayList<XYSeriesRenderer>();
	public String chartTitle = "", xTitle = "", yTitle = "";
	public double xMin, xMax, yMin, yMax;
	/**
	 * Left unset, 0 gives transparent axes and labels, where AChartEngine defaults both to light
	 * grey.
	 */
	public int axesColor, labelsColor, xLabels, yLabels;

	public void addSeriesRenderer(XYSeriesRenderer renderer) {
		seriesRenderers.add(renderer);
	}

	public void setChartTitle(String title) {
		chartTitle = title;
	}

	public void setXTitle(String title) {
		xTitle = title;
	}

	public void setYTitle(String title) {
		yTitle = title;
	}

	public void setXAxisMin(double min) {
		xMin = min;
	}

	public void setXAxisMax(double max) {
		xMax = max;
	}

	public void setYAxisMin(double min) {
		yMin = min;
	}

	public void setYAxisMax(double max) {
		yMax = max;
	}

	public void setAxesColor(int color) {
		axesColor = color;
	}

	public void setLabelsColor(int color) {
		labelsColor = color;
	}

	public void setXLabels(int count) {
		xLabels = count;
	}

	public void setYLabels(int count) {
		yLabels = count;
	}

	/** Values written beside the points; the line chart here draws none. */
	public void setDisplayChartValues(boolean display) {
	}
}
