/*
 * Stand-in for AChartEngine's ChartFactory, which no registry here serves: only the line chart
 * that CLineChart asks for.
 */
package org.achartengine;

import android.content.Context;
import android.content.Intent;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {
	public static final String DATASET = "dataset";
	public static final String RENDERER = "renderer";
	public static final String TITLE = "title";

	/** An Intent that opens GraphicalActivity on the dataset, drawn as the renderer says. */
	public static Intent getLineChartIntent(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, String activityTitle) {
		// AChartEngine throws IllegalArgumentException on a null or mismatched dataset and
		// renderer; this checks nothing, so too few renderers fail only when drawn.
		Intent intent = new Intent(context, GraphicalActivity.class);
		intent.putExtra(DATASET, dataset);
		intent.putExtra(RENDERER, renderer);
		intent.putExtra(TITLE, activityTitle);
		return intent;
	}
}
