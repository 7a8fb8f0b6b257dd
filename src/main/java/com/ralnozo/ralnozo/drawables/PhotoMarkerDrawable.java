/*
 * Draws one marker bitmap per PhotoHolder of a job along a horizontal timeline. Each marker's x
 * position is the photo's time multiplied by a pixels-per-millisecond scale taken from the bounds
 * width and the job duration. The scale is refreshed on bounds changes and again at every draw, so
 * changes to the job's duration appear on the next draw.
 */
package com.ralnozo.ralnozo.drawables;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.ralnozo.ralnozo.jobs.Job;
import com.ralnozo.ralnozo.jobs.PhotoHolder;

public class PhotoMarkerDrawable extends Drawable {

  private Bitmap m_marker ;
  private Context m_context ;
  private Job m_job ;
  /**
   * Pixels per millisecond of job duration.
   */
  private float m_millisecondWidth ;
  
  public PhotoMarkerDrawable(Context context,int imageID,Job job) {
    m_context = context ;

    m_marker = BitmapFactory.decodeResource(m_context.getResources(),imageID);
    m_job = job ;
  }
  
  @Override
  protected void onBoundsChange(Rect bounds) {
    super.onBoundsChange(bounds);
    updateStep(bounds.width());
  }

  private void updateStep(int width) {
    if(m_job != null)
      m_millisecondWidth = ((float)width)/m_job.duration ;
  }

  @Override
  public void draw(Canvas canvas) {
    if(m_job == null || m_job.photos == null || m_job.photos.size() <= 0)
      return ;

    updateStep(this.getBounds().width());

    for(PhotoHolder ph : m_job.photos) {
      // With a width of 500 and a duration of 10000 ms the scale is 0.05, so a photo at 4000 ms is
      // drawn at x = 200.
      float x = ph.getPhoto().time*m_millisecondWidth ;
      
      // Clamps the marker so its right edge stays inside the bounds width instead of being cut off
      // at the end of the timeline.
      if(x + m_marker.getWidth() > this.getBounds().width())
        x = this.getBounds().width() - m_marker.getWidth();
      
      // Markers are drawn at y = 0 and at raw x, without adding the bounds' left and top offsets.
      canvas.drawBitmap(m_marker,x,0.0f,null);
    }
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
}
