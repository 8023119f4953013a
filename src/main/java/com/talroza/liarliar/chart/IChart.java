/*
 * Contract for a chart that takes stress and voice arrays through setData and returns an Intent
 * from execute that shows them.
 */
package com.talroza.liarliar.chart;

import android.content.Context;
import android.content.Intent;

public interface IChart {
	
  public static final String NAME = "name";
  public static final String DESC = "desc";

  public String getName();

  public String getDesc();
  
  public void setData(float[]stress, float[] data);

  public Intent execute(Context context);

}
