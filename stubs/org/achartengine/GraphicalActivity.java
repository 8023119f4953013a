/*
 * Stand-in for AChartEngine's GraphicalActivity, which no registry here serves: draws each series
 * of the Intent's dataset as a line in its renderer's colour, scaled to the renderer's axis ranges,
 * with the chart title, the axis titles and a legend.
 */
package org.achartengine;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Shows the dataset and renderer that ChartFactory put in the Intent: ChartView scales the
 * renderer's axis ranges onto the view, then draws the axes, labels, titles, series lines and a
 * legend.
 */
public class GraphicalActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// This stub reads a separate dataset and renderer, where AChartEngine's GraphicalActivity
		// reads one serialized chart object from the Intent.
		setTitle(extras.getString(ChartFactory.TITLE));
		setContentView(new ChartView(this,
				(XYMultipleSeriesDataset) extras.getSerializable(ChartFactory.DATASET),
				(XYMultipleSeriesRenderer) extras.getSerializable(ChartFactory.RENDERER)));
	}

	static class ChartView extends View {
		private final XYMultipleSeriesDataset dataset;
		private final XYMultipleSeriesRenderer renderer;
		private final Paint paint = new Paint();

		ChartView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
			super(context);
			this.dataset = dataset;
			this.renderer = renderer;
			paint.setAntiAlias(true);
			paint.setTextSize(12);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			XYMultipleSeriesRenderer r = renderer;
			canvas.drawColor(Color.BLACK);
			float left = 40, top = 30, right = getWidth() - 10, bottom = getHeight() - 50;
			float xFac = (right - left) / (float) (r.xMax - r.xMin);
			float yFac = (bottom - top) / (float) (r.yMax - r.yMin);

			paint.setColor(r.axesColor);
			canvas.drawLine(left, bottom, right, bottom, paint);
			canvas.drawLine(left, top, left, bottom, paint);

			paint.setColor(r.labelsColor);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(r.chartTitle, getWidth() / 2f, 18, paint);
			canvas.drawText(r.xTitle, (left + right) / 2, bottom + 28, paint);
			for (int i = 0; i <= r.xLabels; i++) {
				double x = r.xMin + (r.xMax - r.xMin) * i / Math.max(1, r.xLabels);
				canvas.drawText(String.valueOf(Math.round(x)), left + (float) (x - r.xMin) * xFac, bottom + 14, paint);
			}
			paint.setTextAlign(Paint.Align.RIGHT);
			for (int i = 0; i <= r.yLabels; i++) {
				double y = r.yMin + (r.yMax - r.yMin) * i / Math.max(1, r.yLabels);
				canvas.drawText(String.valueOf(Math.round(y)), left - 4, bottom - (float) (y - r.yMin) * yFac + 4, paint);
			}
			canvas.save();
			canvas.rotate(-90, 12, (top + bottom) / 2);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(r.yTitle, 12, (top + bottom) / 2, paint);
			canvas.restore();

			paint.setTextAlign(Paint.Align.LEFT);
			float legendX = left;
			for (int s = 0; s < dataset.series.size(); s++) {
				XYSeries series = dataset.series.get(s);
				paint.setColor(r.seriesRenderers.get(s).color);
				canvas.save();
				canvas.clipRect(left, top, right, bottom);
				for (int i = 1; i < series.getItemCount(); i++) {
					canvas.drawLine(left + (float) (series.getX(i - 1) - r.xMin) * xFac,
							bottom - (float) (series.getY(i - 1) - r.yMin) * yFac,
							left + (float) (series.getX(i) - r.xMin) * xFac,
							bottom - (float) (series.getY(i) - r.yMin) * yFac, paint);
				}
				canvas.restore();
				canvas.drawText(series.title, legendX, getHeight() - 6, paint);
				legendX += paint.measureText(series.title) + 16;
			}
		}
	}
}
