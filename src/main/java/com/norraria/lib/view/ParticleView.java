/*
 * Animated backdrop of cloud bitmaps drifting horizontally across the view. A self-rescheduling
 * runnable on a Handler adds one cloud every 5 to 9 whole seconds while fewer than 20 exist. A
 * Timer thread requests a redraw every 40 ms. Each onDraw moves every cloud one step and removes
 * those that have left the canvas, so movement speed is tied to the redraw rate. Both schedules
 * are stopped when the view is detached.
 */
package com.norraria.lib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.norraria.lib.R;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class ParticleView
    extends View
{

    /**
     * The TimerTask runs on the timer's own thread, where invalidate is not allowed, so it calls
     * postInvalidate to schedule the redraw on the UI thread.
     */
    Timer redrawTimer = new Timer();

    private Handler spawnHandler;
    private Runnable spawner;
    /**
     * Checked only when the spawner fires; removals in onDraw bring the count back below it.
     */
    private static final int MAX_PARTICLES = 20;

    private List<Particle> particleList;

    private Random random;

    private Paint mPaint;
    private Bitmap cloudBitmap;

    /**
     * Collects clouds to drop during the loop in onDraw, since removing from particleList while
     * iterating it would throw ConcurrentModificationException.
     */
    private ArrayList<Particle> removeBuffer;

    public ParticleView(Context context,
                        AttributeSet attrs,
                        int defStyle)
    {
        super(context, attrs, defStyle);
        // Adds at most one cloud per run and then posts itself again, so spawning continues until
        // removeCallbacks stops it.
        spawner = new Runnable() {

            @Override
            public void run() {
                if(particleList.size() < MAX_PARTICLES) {
                    generateParticle();
                }

                // The cast truncates before multiplying: 8.7 becomes 8, giving an 8000 ms delay.
                spawnHandler.postDelayed(spawner,
                    ((long) randomFloatWithBounds(5, 10)) * 1000);
            }

        };

        spawnHandler = new Handler();
        // Posted rather than run, so on the thread that owns the handler's looper it runs only
        // after this constructor has set particleList, random and cloudBitmap.
        spawnHandler.postDelayed(spawner, 1);

        // Starts right away and repeats every 40 ms, about 25 redraws a second.
        redrawTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                postInvalidate();
            }
        }, 0, 40);

        particleList = new ArrayList<Particle>();
        mPaint = new Paint();
        cloudBitmap = BitmapFactoryInstrumentation.decodeResource(this.getResources(),
            R.drawable.bg_cloud_particle);
        removeBuffer = new ArrayList<Particle>();

        random = new Random();
    }

    public ParticleView(Context context,
                        AttributeSet attrs)
    {
        // Same setup as the three-argument constructor.
        super(context, attrs);
        spawner = new Runnable() {

            @Override
            public void run() {
                if(particleList.size() < MAX_PARTICLES) {
                    generateParticle();
                }

                spawnHandler.postDelayed(spawner,
                    ((long) randomFloatWithBounds(5, 10)) * 1000);
            }

        };

        spawnHandler = new Handler();
        spawnHandler.postDelayed(spawner, 1);

        redrawTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                postInvalidate();
            }
        }, 0, 40);

        particleList = new ArrayList<Particle>();
        mPaint = new Paint();
        cloudBitmap = BitmapFactoryInstrumentation.decodeResource(this.getResources(),
            R.drawable.bg_cloud_particle);
        removeBuffer = new ArrayList<Particle>();

        random = new Random();
    }

    public ParticleView(Context context) {
        super(context);
        spawner = new Runnable() {

            @Override
            public void run() {
                if(particleList.size() < MAX_PARTICLES) {
                    generateParticle();
                }

                spawnHandler.postDelayed(spawner,
                    ((long) randomFloatWithBounds(5, 10)) * 1000);
            }

        };

        spawnHandler = new Handler();
        spawnHandler.postDelayed(spawner, 1);

        redrawTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                postInvalidate();
            }
        }, 0, 40);

        particleList = new ArrayList<Particle>();
        mPaint = new Paint();
        cloudBitmap = BitmapFactoryInstrumentation.decodeResource(this.getResources(),
            R.drawable.bg_cloud_particle);
        removeBuffer = new ArrayList<Particle>();

        random = new Random();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A detached view is done with: its timer thread and the self-rescheduling spawner stop
        // here, so neither keeps the view and its bitmap alive.
        redrawTimer.cancel();
        spawnHandler.removeCallbacks(spawner);
    }

    private void generateParticle() {
        float size;
        float newWidth;
        PointF velocity;
        Point startPos;
        Point dimensions;
        float yPos;
        boolean left = random.nextBoolean();
        size = randomFloatWithBounds(50f, 150f);
        // The width keeps the bitmap's aspect ratio at the chosen height. Example: a 200 by 100
        // bitmap at size 120 gets width 240.
        newWidth = cloudBitmap.getWidth() * (size / cloudBitmap.getHeight());
        // On a view shorter than size, including one not yet laid out with height 0, this range is
        // negative and the cloud starts partly above the top.
        yPos = randomFloatWithBounds(0, this.getHeight() - size);
        float vX = randomFloatWithBounds(1, 3);
        velocity = new PointF(left ? vX : -vX, 0);
        // A left-side cloud starts with all but one pixel column off the left edge and moves
        // right; a right-side one starts at the last column and moves left.
        startPos = new Point((int) (left ? (-newWidth + 1) : this.getWidth() - 1), (int) yPos);
        dimensions = new Point((int) newWidth, (int) size);
        particleList.add(new Particle(dimensions, startPos, velocity));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for(Particle p: particleList) {
            p.update();
            if(p.drawIfValid(canvas) == false) {
                removeBuffer.add(p);
            }
        }

        particleList.removeAll(removeBuffer);
        removeBuffer.clear();
    }

    private float randomFloatWithBounds(float min,
                                        float max) {
        // nextFloat is in [0, 1), so the result lies in [min, max).
        return (random.nextFloat() * (max - min)) + min;
    }

    private class Particle {
        Point dimensions;
        PointF velocity;
        Point location;

        public Particle(Point dimensions,
                        Point startPos,
                        PointF velocity)
        {
            this.dimensions = dimensions;
            this.location = startPos;
            this.velocity = velocity;
        }

        public void update() {
            // location is an int Point, so each step truncates: x of 10 with a velocity of 1.5
            // becomes 11.
            location.x += velocity.x;
            location.y += velocity.y;
        }

        /**
         * Draws the particle, returning true if it's valid and needs to
         * continue rendering or false if it has finished its cycle
         * 
         * @param canvas
         * @return
         */
        public boolean drawIfValid(Canvas canvas) {
            // Keeps a cloud while its rectangle reaches the canvas on both axes. Vertical velocity
            // is always 0, so a cloud ends by passing beyond the side it moves toward, and a false
            // return queues it for removal.
            if(location.x <= canvas.getWidth() && location.y <= canvas.getHeight()
                && location.x > -dimensions.x && location.y > -dimensions.y) {
                // A null source rectangle draws the whole bitmap, scaled into the particle's
                // rectangle.
                canvas.drawBitmap(cloudBitmap,
                    null,
                    new Rect(location.x,
                    location.y,
                    location.x + dimensions.x,
                    location.y + dimensions.y),
                    mPaint);
                return true;
            }
            return false;
        }
    }
}
