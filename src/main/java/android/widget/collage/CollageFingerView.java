package android.widget.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A stack of pictures, each centred and fitted in the view. In state 3 one finger drags the last
 * picture and two fingers pinch to scale it. It draws its layers and nothing else.
 */
public class CollageFingerView extends View {

    // Estado en que se mueve y escala la última capa con los dedos
    public static final int STATE_MOVE_SCALE = 3;

    /**
     * One picture, with its offset from the view centre in pixels and a zoom applied on top of the
     * fit scale.
     */
    private static class Layer {
        final Bitmap bitmap;
        float dx = 0;
        float dy = 0;
        float scale = 1;

        Layer(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }

    private final List<Layer> layers = new ArrayList<>();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private int state = 0;
    private float lastX;
    private float lastY;
    private float lastSpan;

    public CollageFingerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Sólo se usa sin modo de anexado: cada addImage es una capa nueva
    public void setAppendMode(boolean appendMode) {
    }

    public void setState(int state) {
        this.state = state;
    }

    public void addImage(Bitmap bitmap) {
        layers.add(new Layer(bitmap));
        invalidate();
    }

    public void clear() {
        layers.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Layer layer : layers) {
            // Largest scale that shows the whole picture; e.g. a 2000x1000 bitmap in a 1000x1000
            // view gives min(0.5, 1) = 0.5.
            float fit = Math.min((float) getWidth() / layer.bitmap.getWidth(), (float) getHeight() / layer.bitmap.getHeight());
            // Save and restore keep each layer's translate and scale from carrying into the next
            // layer.
            canvas.save();
            canvas.translate(getWidth() / 2f + layer.dx, getHeight() / 2f + layer.dy);
            canvas.scale(fit * layer.scale, fit * layer.scale);
            // Drawing at minus half the size centres the picture on the translated origin.
            canvas.drawBitmap(layer.bitmap, -layer.bitmap.getWidth() / 2f, -layer.bitmap.getHeight() / 2f, paint);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false outside state 3 lets other views handle the touch; with no layers there
        // is nothing to move.
        if (state != STATE_MOVE_SCALE || layers.isEmpty())
            return false;

        Layer layer = layers.get(layers.size() - 1);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The span is recorded when the second finger lands, so the first pinch move
                // scales relative to it.
                lastSpan = span(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // El dedo que queda sigue arrastrando desde su posición
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    float span = span(event);
                    // Skips the ratio when the previous span is zero; e.g. spans 100 then 150
                    // scale the layer by 1.5.
                    if (lastSpan > 0)
                        layer.scale *= span / lastSpan;
                    lastSpan = span;
                } else {
                    // The finger's movement since the last event is added in view pixels, not
                    // divided by the scale.
                    layer.dx += event.getX() - lastX;
                    layer.dy += event.getY() - lastY;
                    lastX = event.getX();
                    lastY = event.getY();
                }
                invalidate();
                break;
        }
        // Consuming ACTION_DOWN keeps the rest of the gesture coming to this view.
        return true;
    }

    private static float span(MotionEvent event) {
        // Distance between the first two pointers; needs at least two.
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }
}
