/*
 * Keeps the latest face array and mapping matrix given by updateFaces, and each redraw that call
 * requests strokes them through that matrix. removeRect instead sets a one-shot flag so the next
 * onDraw wipes the canvas after drawing.
 */
package io.agora.openlive.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws camera face rectangles plus eye and mouth points through the matrix given to updateFaces,
 * in green outline.
 */
public class DrawFacesView extends View {
    private boolean isClear;
    private Matrix matrix;
    private Paint paint;
    private Camera.Face[] faces;

    public DrawFacesView(Context context) {
        this(context, null);
    }

    public DrawFacesView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawFacesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setColor(Color.GREEN);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        // Empty until updateFaces is called, so a draw before the first update paints nothing.
        faces = new Camera.Face[0];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Camera.Face coordinates run from -1000 to 1000 across the camera frame, so the caller's
        // matrix is what places them in view pixels.
        canvas.setMatrix(matrix);

        for (Camera.Face face : faces) {
            if (face != null) {
                canvas.drawRect(face.rect, paint);

                if (face.leftEye != null) {
                    canvas.drawPoint(face.leftEye.x, face.leftEye.y, paint);
                }
                if (face.rightEye != null) {
                    canvas.drawPoint(face.rightEye.x, face.rightEye.y, paint);

                }
                if (face.mouth != null) {
                    canvas.drawPoint(face.mouth.x, face.mouth.y, paint);
                }
            } else {
                // A null entry ends the pass: faces after it in the array are not drawn.
                break;
            }
        }

        // Runs after the faces are drawn, so a flagged frame ends blank. The flag resets here, so
        // the next update draws normally again.
        if (isClear) {
            canvas.drawColor(Color.WHITE, PorterDuff.Mode.CLEAR);
            isClear = false;
        }
    }


    /**
     * 更新矩形框
     */
    public void updateFaces(Matrix matrix, Camera.Face[] faces) {
        this.matrix = matrix;
        this.faces = faces;
        invalidate();
    }

    public void removeRect() {
        isClear = true;
        invalidate();
    }
}
