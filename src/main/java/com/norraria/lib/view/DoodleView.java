/*
 * Finger-drawing canvas that keeps the newest strokes as separate path layers for undo and
 * flattens older ones into a backing bitmap. A touch-down starts a new path paired with a copy of
 * the current brush paint. Moves extend it with smoothed curves, and touch-up closes it; once more
 * than three layers exist, touch-up draws the oldest into the bitmap and drops it. onDraw paints
 * white, then the bitmap, then the layers in order, then a brief brush-size circle. The bitmap and
 * its canvas exist only after onSizeChanged has run, which touchUp and clear rely on.
 */
package com.norraria.lib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class DoodleView extends View {
	/**
	 * Counted when a stroke ends: while a fourth stroke is being drawn the list holds four, and
	 * touch-up brings it back to three.
	 */
	private static final int MAX_LAYERS = 3; //Max of 3 layers in the stack, older ones are flattened into the bitmap
	/**
	 * Parallel to mLayerPaints: index i of each list belongs to the same stroke, so every add or
	 * remove must touch both.
	 */
	private ArrayList<Path> mLayers = new ArrayList<Path>();
	private ArrayList<Paint> mLayerPaints = new ArrayList<Paint>();

    private static final int BRUSH_SIZE_DISPLAY_TIME_SEC = 1;
    private int mWidth;
    private int mHeight;
    /**
     * Set by setBrushWidth; onDraw shows the size circle only while less than
     * BRUSH_SIZE_DISPLAY_TIME_SEC has passed since then, and the initial zero keeps it hidden at
     * start.
     */
    private long timeOfLastSizeChange = 0;

    private Bitmap  mBitmap;
    private Canvas  mCanvas;
    private Path    mCurrentPath;
    private Paint   mBitmapPaint;
    private Paint   mPaint;
    private Paint   mBrushIndicatorPaint;

    
    
    public DoodleView(Context context) {
        super(context);

        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        // The default brush is opaque red, 12 px wide, with round joins and caps; the other two
        // constructors repeat this setup.
        mPaint = new Paint();
        
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(0xFFFF0000);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(12);

        mBrushIndicatorPaint = new Paint();
        mBrushIndicatorPaint.setAntiAlias(true);
        mBrushIndicatorPaint.setColor(0x55000000);
        mBrushIndicatorPaint.setStyle(Paint.Style.FILL);
	}
    
    public DoodleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        mPaint = new Paint();
        
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(0xFFFF0000);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(12);

        mBrushIndicatorPaint = new Paint();
        mBrushIndicatorPaint.setAntiAlias(true);
        mBrushIndicatorPaint.setColor(0x55000000);
        mBrushIndicatorPaint.setStyle(Paint.Style.FILL);
	}

    public DoodleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        mPaint = new Paint();
        
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(0xFFFF0000);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(12);

        mBrushIndicatorPaint = new Paint();
        mBrushIndicatorPaint.setAntiAlias(true);
        mBrushIndicatorPaint.setColor(0x55000000);
        mBrushIndicatorPaint.setStyle(Paint.Style.FILL);
	}

    @Override 
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        
        canvas.drawBitmap( mBitmap, 0, 0, mBitmapPaint);
        for(int i=0; i<mLayers.size(); i++){
            canvas.drawPath(mLayers.get(i), mLayerPaints.get(i));
        }
        
        // Example: after setBrushWidth(20), a circle of radius 10 is drawn at the centre in frames
        // within 1000 ms of the change.
        if((System.currentTimeMillis()-timeOfLastSizeChange) < BRUSH_SIZE_DISPLAY_TIME_SEC*1000){
            //When setting the brush size, draw a quick little circle to show how big it is
        	canvas.drawCircle(mWidth/2, mHeight/2, mPaint.getStrokeWidth()/2, this.mBrushIndicatorPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        // Every size change replaces the bitmap with one of the new size; strokes already
        // flattened into the old one are drawn into it, cropped where it is smaller.
        Bitmap oldBitmap = mBitmap;
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        if (oldBitmap != null)
            mCanvas.drawBitmap(oldBitmap, 0, 0, mBitmapPaint);
        
        mWidth = w;
        mHeight = h;
    }

    /**
     * Last accepted touch point; touchMoved advances it only when the finger moves at least
     * TOUCH_TOLERANCE pixels on either axis.
     */
    private float mX, mY;
    private static final float TOUCH_TOLERANCE = 4;

    private void touchDown(float x, float y) {
        mCurrentPath = new Path();
        mCurrentPath.moveTo(x, y);
        mLayers.add(mCurrentPath);
        // A copy, so later setBrushColor or setBrushWidth calls change only strokes begun
        // afterwards.
        mLayerPaints.add(new Paint(mPaint));
        
        mX = x;
        mY = y;
    }


    private void touchMoved(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Uses the previous point as control and the midpoint as end, which smooths the line.
            // Example: from (10,10), a move to (16,10) adds a curve ending at (13,10); a move to
            // (13,10) instead is under 4 px on both axes and is dropped.
            mCurrentPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
            mX = x;
            mY = y;
        }
    }


    private void touchUp() {
        // Extends the path to the last accepted point, closing the gap left by the midpoint curve.
        mCurrentPath.lineTo(mX, mY);
        // Flattening puts the oldest stroke into the bitmap, after which undo can no longer remove
        // it.
        if(mLayers.size() > MAX_LAYERS){
        	mCanvas.drawPath(mLayers.get(0), mLayerPaints.get(0));
        	mLayers.remove(0);
        	mLayerPaints.remove(0);
        }

        mCurrentPath = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDown(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                touchMoved(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touchUp();
                invalidate();
                break;
        }
        // Always claims the event so the view keeps receiving the rest of the gesture; actions
        // other than down, move and up are ignored.
        return true;
    }
    
    /**
     * Removes the newest layer and its paint; with no layers left it does nothing, since flattened
     * strokes live only in the bitmap.
     */
    public void undo(){
    	if(mLayers.size() > 0){
    		mLayerPaints.remove(mLayerPaints.size()-1);
    		mLayers.remove(mLayers.size()-1);
    		invalidate();
    	}
    }
    
    /**
     * 
     * @param brushSize
     * @note It will silently not set the size if it is below 5px
     */
    public void setBrushWidth(int brushSize){
        if(brushSize >= 5){
    		mPaint.setStrokeWidth(brushSize);
    		timeOfLastSizeChange = System.currentTimeMillis();
    		invalidate();//For brush size indicator
    		// A second redraw after twice the display time, so the circle disappears even if
    		// nothing else invalidates the view.
    		postInvalidateDelayed(BRUSH_SIZE_DISPLAY_TIME_SEC*1000*2);//For once it goes away
        }
    }
    
    public int getBrushWidth(){
    	return (int) mPaint.getStrokeWidth();
    }
    
    public void setBrushColor(int color){
    	mPaint.setColor(color);
    }
    
    public void clear(){
    	mLayers.clear();
    	mLayerPaints.clear();
    	// Drops all layers and replaces the bitmap with a blank one of the last size seen in
    	// onSizeChanged.
    	mBitmap.recycle();
    	mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        invalidate();
    }
}
