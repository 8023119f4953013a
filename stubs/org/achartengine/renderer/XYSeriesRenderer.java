/*
 * Stand-in for AChartEngine's XYSeriesRenderer, which no registry here serves: how one series is
 * drawn.
 */
package org.achartengine.renderer;

import java.io.Serializable;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer implements Serializable {
	/**
	 * Left unset, 0 is transparent, where AChartEngine defaults to blue.
	 */
	public int color;

	public void setColor(int color) {
		this.color = color;
	}

	/** The line chart here draws lines only, with no marks at the points. */
	public void setPointStyle(PointStyle style) {
	}
}
