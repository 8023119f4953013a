/*
 * Stand-in for AChartEngine's XYSeriesRenderer, which no registry here serves: how one series is
 * drawn.
 */
package org.achartengine.renderer;

import java.io.Serializable;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer implements Serializable {
	public int color;
	public PointStyle pointStyle;

	public void setColor(int color) {
		this.color = color;
	}

	public void setPointStyle(PointStyle style) {
		pointStyle = style;
	}
}
