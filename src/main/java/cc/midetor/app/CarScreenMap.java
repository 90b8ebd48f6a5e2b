package cc.midetor.app;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.SurfaceCallback;
import androidx.car.app.SurfaceContainer;
import androidx.core.content.ContextCompat;

/** Stand-in for the map renderer on the car screen: it paints the surface that the car host hands
  * over in one plain colour, the day colour or, at night, R.color.windowDark. It draws no map. */
final class CarScreenMap implements SurfaceCallback {

  private static final int DAY = 0xFFE8EAED;

  private final CarContext ctx;
  private SurfaceContainer surface;
  private boolean dark, released;

  CarScreenMap(CarContext ctx) {
    this.ctx = ctx;
    dark = ctx.isDarkMode();
  }

  /** День или ночь на машине. */
  void dark(boolean on) {
    dark = on;
    draw();
  }

  void release() {
    released = true;
    surface = null;
  }

  @Override public void onSurfaceAvailable(@NonNull SurfaceContainer container) {
    surface = container;
    draw();
  }

  @Override public void onVisibleAreaChanged(@NonNull Rect visibleArea) { draw(); }

  @Override public void onSurfaceDestroyed(@NonNull SurfaceContainer container) {
    if (surface == container) surface = null;
  }

  private void draw() {
    Surface s = surface == null ? null : surface.getSurface();
    if (released || s == null || !s.isValid()) return;
    Canvas c = s.lockCanvas(null);
    try {
      c.drawColor(dark ? ContextCompat.getColor(ctx, R.color.windowDark) : DAY);
    } finally {
      s.unlockCanvasAndPost(c);
    }
  }
}
