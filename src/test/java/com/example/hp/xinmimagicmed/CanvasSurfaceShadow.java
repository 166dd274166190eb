package com.example.hp.xinmimagicmed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The host's part: Robolectric gives a SurfaceView no canvas, so this shadow hands each view a
 * Canvas over a Bitmap and keeps the canvases that were posted.
 */
@Implements(SurfaceView.class)
public class CanvasSurfaceShadow extends ShadowSurfaceView {
    public final List<Canvas> posted = Collections.synchronizedList(new ArrayList<Canvas>());
    private final Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Canvas lockCanvas() {
            return new Canvas(bitmap);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            Canvas canvas = new Canvas(bitmap);
            canvas.clipRect(dirty);   // as on a phone: only the dirty rect is drawn, the rest is kept
            return canvas;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            posted.add(canvas);
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }
}
