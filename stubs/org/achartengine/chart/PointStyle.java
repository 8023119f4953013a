/*
 * Stand-in for AChartEngine's PointStyle, which no registry here serves: only the style that
 * CLineChart names.
 */
package org.achartengine.chart;

public enum PointStyle {
	POINT
}
