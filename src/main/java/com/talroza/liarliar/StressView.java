/*
 * Draws a gauge with two needles rotating about a common pivot. One shows the current stress and
 * the other holds the peak reached since the last reset. The handler receives stress values in
 * msg.arg1 and turns them into angles through setStress. init must run after layout and before the
 * first draw, because it creates the paths and paints that onDraw uses.
 */
package com.talroza.liarliar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

public class StressView extends View {
	private short _width = 320;
	private short _height = 200;
	private int mStress = 0;
	private Paint handPaint;
	private Paint maxPaint;
	private Path handPath;
	private Path maxPath;
	private float width2;
	private float bottom;
	private static final float MIN_ANGLE = -55.0f;
	private float stressAngle = MIN_ANGLE;
	private float maxAngle = MIN_ANGLE;
	
	public StressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.save();
		// Each needle is drawn by rotating the canvas about the pivot. save and restore keep each
		// rotation from affecting the other needle.
		canvas.rotate(stressAngle, width2, bottom);
		canvas.drawPath(handPath, handPaint);
		canvas.restore();
		canvas.save();
		canvas.rotate(maxAngle, width2, bottom);
		canvas.drawPath(maxPath, maxPaint);
		canvas.restore();
		
	}
	
	public void setStress(int value){
		// Maps the value linearly to degrees. 0 gives -55, 50 gives 0 (upright), and 100 gives 55.
		// It does not redraw; callers call invalidate.
		stressAngle = MIN_ANGLE + 1.1f*value;
		// The peak needle only moves up, until resetStress.
		if(maxAngle < stressAngle) maxAngle=stressAngle;
	}
	
	public void resetStress(){
		stressAngle = MIN_ANGLE;
		maxAngle = MIN_ANGLE;
		invalidate();
	}
	
	 Handler handler = new Handler() {
		    @Override
		    public void handleMessage(Message msg){  
		    	mStress = msg.arg1;
		    	setStress(mStress);
		    	invalidate();
		    }
	 };

	 public void init(){
		_width = (short)getWidth();
		_height = (short)getHeight();
		// The pivot sits at 80% of the height, horizontally centered.
		bottom = 0.8f*_height;
		width2 = _width*0.5f;
		
		handPath = new Path();
		handPath.moveTo(width2, bottom);
		// The needle is a thin kite shape. With a 320×200 view, its shoulders are at y=138.6,
		// x=160±3.2, and its tip is at y=44, x=160±0.64.
		handPath.lineTo(width2-_width*0.01f, _height*0.5f + 0.2f*_height-_height*0.007f);
		handPath.lineTo(width2-_width*0.002f, _height*0.5f-0.28f*_height);
		handPath.lineTo(width2+_width*0.002f, _height*0.5f-0.28f*_height);
		handPath.lineTo(width2+_width*0.01f, _height*0.5f + 0.2f*_height-_height*0.007f);
		handPath.lineTo(width2, bottom);
		
		// The peak needle uses the same shape and differs only in paint.
		maxPath = new Path();
		maxPath.moveTo(width2, bottom);
		maxPath.lineTo(width2-_width*0.01f, _height*0.5f + 0.2f*_height-_height*0.007f);
		maxPath.lineTo(width2-_width*0.002f, _height*0.5f-0.28f*_height);
		maxPath.lineTo(width2+_width*0.002f, _height*0.5f-0.28f*_height);
		maxPath.lineTo(width2+_width*0.01f, _height*0.5f + 0.2f*_height-_height*0.007f);
		maxPath.lineTo(width2, bottom);
		
		handPaint = new Paint();	
		handPaint.setAntiAlias(true);
		handPaint.setColor(Color.DKGRAY);
		handPaint.setShadowLayer(_height*0.01f, _height*-0.005f, _height*-0.005f, 0x7f000000);
		handPaint.setStyle(Paint.Style.FILL);

		maxPaint = new Paint();	
		maxPaint.setAntiAlias(true);
		maxPaint.setColor(0xFFFF2F2C);
		maxPaint.setShadowLayer(_height*0.01f, _height*-0.005f, _height*-0.005f, 0x7f000000);
		maxPaint.setStyle(Paint.Style.FILL);
	}
}
