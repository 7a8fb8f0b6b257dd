/*
 * Draws a rounded rectangle that fills the drawable's bounds. A full-size path is filled in the
 * border color, then a path inset by one pixel on every side is filled in the background color
 * over it, so only a 1-pixel rim of border color shows. Both paths are built by getSinglePath on
 * first draw and cached until onBoundsChange discards them.
 */
package com.ralnozo.ralnozo.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class HeaderDrawable extends Drawable {

  private int mBackgroundColor;
  private Paint mBackgroundPaint;
  private int mBorderColor;
  private Paint mBorderPaint;
        
  /**
   * Cached outlines; null means the next draw rebuilds them from the current bounds.
   */
  private Path mBorderPath;
  private Path mBackgroundPath;

  /**
   * Each corner oval is 15 px square, so the arcs have a 7.5 px radius, and arcTo joins them to
   * the straight edges with short connecting segments.
   */
  private static final int s_borderRound = 15;
  /**
   * Inset of the background path relative to the border path, which sets the visible rim
   * thickness.
   */
  private static final int s_borderWidth = 1;

  public HeaderDrawable(int borderColor, int backgroundColor) {
    mBorderColor = borderColor;
    mBackgroundColor = backgroundColor;
         
    mBorderPaint = new Paint();
    mBorderPaint.setColor(mBorderColor);
    mBorderPaint.setAntiAlias(true);
         
    mBackgroundPaint = new Paint();
    mBackgroundPaint.setColor(mBackgroundColor);
    mBackgroundPaint.setAntiAlias(true);
  }
  
  @Override
  protected void onBoundsChange(Rect bounds) {
    // Clearing the caches is needed because the paths hold absolute coordinates of the old bounds.
    mBorderPath = null;
    mBackgroundPath = null;

    super.onBoundsChange(bounds);
  }

  @Override
  public void draw(Canvas canvas) {
    // Order matters: the background must be drawn after the border, or the border would cover it
    // completely.
    canvas.drawPath(getBorderPath(),mBorderPaint);
    canvas.drawPath(getBackgroundPath(),mBackgroundPaint);
  }
  
  @Override
  public int getOpacity() {
    return PixelFormat.UNKNOWN;
  }

  @Override
  public void setAlpha(int alpha) {
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
  }
  
  private Path getBorderPath() {
    if (mBorderPath == null) {
      RectF boundRect = new RectF(this.getBounds());
      mBorderPath = getSinglePath(boundRect);          
    }
    return mBorderPath;
  }
  
  private Path getBackgroundPath() {
    if (mBackgroundPath == null) {
      Rect bound = this.getBounds();
      // For bounds (0,0,100,40) the background rectangle is (1,1,99,39).
      RectF boundRect = new RectF(bound.left + s_borderWidth,
                                  bound.top + s_borderWidth,
                                  bound.right - s_borderWidth,
                                  bound.bottom - s_borderWidth);
      mBackgroundPath = getSinglePath(boundRect);
    }
    return mBackgroundPath;
  }

  /**
   * Traces the outline clockwise from the lower-left: up the left edge, top-left arc, along the
   * top, top-right arc, down the right edge, bottom-right arc, along the bottom, bottom-left arc.
   * The path is never closed explicitly; the Paint's default fill style closes it implicitly when
   * filling.
   */
  private Path getSinglePath(RectF rect) {
    Path path = new Path();
    
    path.moveTo(rect.left,rect.bottom - s_borderRound);
    path.lineTo(rect.left,rect.top + s_borderRound);
    
    RectF topLeftOval = new RectF(rect.left,
                              rect.top,
                              rect.left + s_borderRound,
                              rect.top + s_borderRound);
    // Starts at the oval's leftmost point (-180 degrees) and sweeps 90 degrees clockwise to its
    // top.
    path.arcTo(topLeftOval,-180,90);
      
    path.lineTo(rect.left + s_borderRound,rect.top);
    path.lineTo(rect.right - s_borderRound,rect.top);
    
    RectF topRightOval = new RectF(rect.right- s_borderRound,
                              rect.top,
                              rect.right,
                              rect.top + s_borderRound);
    path.arcTo(topRightOval,-90,90);
    
    path.lineTo(rect.right,rect.top + s_borderRound);
    path.lineTo(rect.right,rect.bottom- s_borderRound);

    RectF bottomRightOval = new RectF(rect.right- s_borderRound,
                              rect.bottom- s_borderRound,
                              rect.right,
                              rect.bottom);
    path.arcTo(bottomRightOval,0,90);
      
    path.lineTo(rect.right- s_borderRound,rect.bottom);
    path.lineTo(rect.left + s_borderRound,rect.bottom);
    
    RectF bottomLeftOval = new RectF(rect.left,
                              rect.bottom- s_borderRound,
                              rect.left + s_borderRound,
                              rect.bottom);
    path.arcTo(bottomLeftOval,90,90);


    return path;
  }
}
