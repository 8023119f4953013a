/*
 * Draws a waveform as a polyline of colored segments, plus an optional vertical cursor line.
 * Another thread sends messages to handler. DATAMSG carries a "data" float array of samples and a
 * "stress" array. handleMessage turns the samples into segment endpoints in total_data and swaps
 * in the stress array. onDraw then colors each segment against the stress thresholds in LiarLiar.
 * CURSORMSG only moves the cursor. onSizeChanged and init must set the scale factors before the
 * samples can be mapped.
 */
package com.talroza.liarliar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

public class Scope extends View {
	private short _width = 320;
	private short _height = 100;
	/**
	 * Four floats per segment, as x1, y1, x2, y2, sized to four times the view width.
	 */
	private float[] total_data = null;
	private float[] stress_data = null;
	private int curPos = 0;
	private Paint dataPaint;
	private Paint linePaint;
	private float w_fac;
	private float h_fac;
	private float h_half;
	private float line_fac;
	private float real_height;
	/**
	 * Values of msg.what that handleMessage dispatches on.
	 */
	private static final int DATAMSG = 51;
	private static final int CURSORMSG = 52;
	/**
	 * Pixel margins: FRAMESIZE insets the cursor line, and FRAMESIZE2 sets the waveform's left
	 * edge and vertical padding.
	 */
	private static final short FRAMESIZE = 10;
	private static final short FRAMESIZE2 = 20;


	public Scope(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		total_data = new float[_width*4];
		stress_data = new float[_width];

		dataPaint = new Paint();
		linePaint = new Paint();
        
		dataPaint.setColor(Color.GREEN);
		linePaint.setColor(Color.WHITE);
	}
	
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int totcnt = 0;
        
        for(int x=1;x<_width;x++){
        	if(stress_data[x]<LiarLiar.green_stress_ceiling){
        		dataPaint.setColor(Color.GREEN);
        	}else if(stress_data[x]>LiarLiar.yellow_stress_floor && stress_data[x]<LiarLiar.yellow_stress_ceiling){
        		dataPaint.setColor(Color.YELLOW);
        	}else{
        		dataPaint.setColor(Color.RED);
        	}
        	// Segment x runs from sample x-1 to sample x, as laid out in handleMessage.
        	canvas.drawLine(total_data[totcnt], total_data[totcnt+1], total_data[totcnt+2], total_data[totcnt+3], dataPaint);
        	if(curPos>0){
        		// Cursor x is curPos*line_fac+10. For example, with a 320-pixel width, curPos 100
        		// gives 100*0.9375+10 = 103.75.
        		canvas.drawLine(curPos*line_fac+FRAMESIZE, FRAMESIZE, curPos*line_fac+FRAMESIZE, real_height, linePaint);
        	}
        	totcnt+=4;
        }	
	}
	
	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh){	
		// The arrays are reallocated, and so zeroed, only when the width changes.
		if(total_data.length != w*4){
			total_data = new float[w*4];
			stress_data = new float[w];
		}
		
		// Horizontal step per sample, leaving a 20-pixel margin on each side: a 320-pixel view
		// gives 280/320 = 0.875.
		w_fac = (float)(w-FRAMESIZE2*2)/w;
		// Half the usable height, so that a sample of ±1 spans the view minus 20 pixels. For
		// example, h=100 gives 40.
		h_fac = (float)(h-FRAMESIZE2)/2;
		
		h_half = (float)(h/2.0);
		
		line_fac = (float)(w-FRAMESIZE2)/w;
		
		real_height = h-FRAMESIZE;
        
        _width = (short)w;
        _height = (short)h;
	}
	
	/**
	 * Repeats onSizeChanged using the current getWidth and getHeight, so it gives usable factors
	 * only after the view has been laid out.
	 */
	public void init(){
		_width = (short)getWidth();
		_height = (short)getHeight();
		if(total_data.length != _width*4){
			total_data = new float[_width*4];
			stress_data = new float[_width];
		}
		
		w_fac = (float)(_width-FRAMESIZE2*2)/_width;
		h_fac = (float)(_height-FRAMESIZE2)/2;
		
		h_half = (float)(_height/2.0);
		line_fac = (float)(_width-FRAMESIZE2)/_width;
		real_height = _height-FRAMESIZE;
	}
	    
	 Handler handler = new Handler() {
		    @Override
		    public void handleMessage(Message msg){  
		    	float j = FRAMESIZE2;
		    	int datacnt=1;

	    		  switch(msg.what){
	    		  	case DATAMSG:
	    		  		float[] data = msg.getData().getFloatArray("data");

	    		  		stress_data = msg.getData().getFloatArray("stress");
	    		  		// A stress array shorter than the width is replaced with zeros, so that
	    		  		// onDraw's indexing up to _width-1 stays in range.
	    		  		if(stress_data.length < _width) stress_data = new float[_width];
	    		  		
	    		  		curPos = 0;
	    		  		
			    		// This loop writes _width-1 segments and reads data[0] through
			    		// data[_width-1], so data must hold at least _width samples.
			    		for(int x=0;x<_width*4-4;x+=4){
			    			total_data[x]=j;
			    			// y = h_half - sample*h_fac. With h=100, a sample of 1.0 maps to y=10
			    			// and -1.0 maps to y=90.
			    			total_data[x+1]=-(data[datacnt-1]*h_fac)+h_half;
			    			total_data[x+2]=w_fac+j;
			    			total_data[x+3]=-(data[datacnt]*h_fac)+h_half;
			    			j+=w_fac;
			    			datacnt++;
			    		}
	
				        invalidate();
	    		  		break;
	    		  	case CURSORMSG:
	    		  		curPos = msg.arg1;
	    		  		invalidate();
	    		  		break;
	    		  }
		    }
	 };
}
