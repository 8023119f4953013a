/*
 * Turns a stress series and a voice series into a three-line time chart. setData scales the voice
 * samples and derives a moving average of stress; execute, which must run after setData, plots
 * instantaneous stress, scaled voice and averaged stress against sample index.
 */
package com.talroza.liarliar.chart;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.chart.PointStyle;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class CLineChart extends AbstractChart {
	
	/**
	 * Set by setData and read by execute; pData and pMovAvg take the length of the data argument,
	 * while pStress keeps the caller's array.
	 */
	float[] pData, pMovAvg, pStress;
	
	@Override
	public void setData(float[]stress, float[] data) {
		
		pStress = stress;
		
		int len = data.length;
		pData = new float[len];
		pMovAvg = new float[len];
		
		for( int i = 0; i < len; i++) {
			// Map voice samples from [-2, 2] onto [0, 100]
			pData[i] = (float) ((data[i]/2.0 + 1.0) * 50.0);
			// From index 15 on, the average covers pStress[i-14] through pStress[i] (i=15 sums
			// entries 1 to 15); earlier entries copy the raw stress value, so stress must be at
			// least as long as data.
			if( i >= 15) {
				// 15-sample moving average of the stress values
				for( int j = 0; j < 15; j++) {
					pMovAvg[i] += pStress[i-j];
				}
				pMovAvg[i] = (float) (pMovAvg[i] / 15.0);
			}
			else {
				pMovAvg[i] = pStress[i];
			}
		}
	}

	public String getName() {
		return "Project tickets status";
	}

	public String getDesc() {
		return "The opened tickets and the fixed tickets (time chart)";
	}

	public Intent execute(Context context) {
		String[] titles = new String[] { "Inst. Stress", "Voice", "Avg. Stress"};
		List<float[]> time = new ArrayList<float[]>();
		List<float[]> values = new ArrayList<float[]>();
		
		int length = titles.length;
		// The x axis uses the stress length, each series getting its own indices 0 to tlength-1;
		// an empty stress array throws at tlength-1 below.
		int tlength = pStress.length;
		for (int i = 0; i < length; i++) {
			time.add(new float[tlength]);
			for (int j = 0; j < tlength; j++) {
		        time.get(i)[j] = j;
			}
		}

		values.add(pStress);
		values.add(pData);
		values.add(pMovAvg);
		
		int[] colors = new int[] { Color.GREEN, Color.BLUE, Color.YELLOW};
		PointStyle[] styles = new PointStyle[] { PointStyle.POINT, PointStyle.POINT, PointStyle.POINT};
		XYMultipleSeriesRenderer renderer = buildRenderer(colors, styles);
		// The y axis spans 0 to 110, above the 0-100 voice scale.
		setChartSettings(renderer, "Stress Analysis Results", "Time", "Stress",
				time.get(0)[0], time.get(0)[tlength-1], 0, 110, Color.GRAY, Color.LTGRAY);
		renderer.setXLabels(5);
		renderer.setYLabels(10);
		renderer.setDisplayChartValues(false);
		return ChartFactory.getLineChartIntent(context, buildDataset(titles, time, values), renderer, "Advanced Lie Detector");
	}

}
