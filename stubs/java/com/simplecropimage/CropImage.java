/*
 * Stand-in for CropImage of the open-source simple-crop-image library (com.simplecropimage, not
 * served by Maven Central): a small working replacement. Started for a result with the extras
 * "image-path" (the image file), "aspectX" and "aspectY"; it shows the image with a crop frame of
 * that aspect (largest that fits, centred, movable by dragging), and Save (android.R.id.button1)
 * writes the cropped part back to the same file and returns RESULT_OK with "image-path";
 * Cancel (android.R.id.button2) returns RESULT_CANCELED.
 */
package com.simplecropimage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Crop screen that reads only image-path, aspectX and aspectY and ignores the library's other
 * extras, such as scale, outputX and outputY.
 */
public class CropImage extends Activity {
    public static final String IMAGE_PATH = "image-path";

    private String imagePath;
    private Bitmap bitmap;
    /** The crop frame in image pixels. */
    private Rect crop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imagePath = getIntent().getStringExtra(IMAGE_PATH);
        bitmap = imagePath != null ? BitmapFactory.decodeFile(imagePath) : null;
        if (bitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        crop = initialCrop(bitmap.getWidth(), bitmap.getHeight(),
                getIntent().getIntExtra("aspectX", 0), getIntent().getIntExtra("aspectY", 0));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(new CropView(this), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(button(android.R.id.button2, android.R.string.cancel, new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }));
        buttons.addView(button(android.R.id.button1, android.R.string.ok, new View.OnClickListener() {
            public void onClick(View v) {
                save();
            }
        }));
        root.addView(buttons);
        setContentView(root);
    }

    private Button button(int id, int text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    /** The largest frame of aspect x:y that fits the image, centred (the whole image without an aspect). */
    static Rect initialCrop(int width, int height, int aspectX, int aspectY) {
        int w = width;
        int h = height;
        if (aspectX > 0 && aspectY > 0) {
            if ((long) width * aspectY > (long) height * aspectX) {
                w = Math.max(1, height * aspectX / aspectY);
            } else {
                h = Math.max(1, width * aspectY / aspectX);
            }
        }
        int left = (width - w) / 2;
        int top = (height - h) / 2;
        return new Rect(left, top, left + w, top + h);
    }

    private void save() {
        Bitmap cropped = Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height());
        Bitmap.CompressFormat format = imagePath.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new FileOutputStream(imagePath)) {
            cropped.compress(format, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent result = new Intent();
        result.putExtra(IMAGE_PATH, imagePath);
        setResult(RESULT_OK, result);
        finish();
    }

    /** Draws the image scaled to fit, darkens what lies outside the frame, lets the frame be dragged. */
    private class CropView extends View {
        private final Paint shade = new Paint();
        private final Paint frame = new Paint();
        private float lastX;
        private float lastY;

        CropView(Context context) {
            super(context);
            shade.setColor(0x88000000);
            frame.setColor(Color.WHITE);
            frame.setStyle(Paint.Style.STROKE);
            frame.setStrokeWidth(3f);
        }

        private float scale() {
            if (getWidth() == 0 || getHeight() == 0) {
                return 1f;
            }
            return Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float s = scale();
            RectF image = new RectF(0, 0, bitmap.getWidth() * s, bitmap.getHeight() * s);
            RectF frameRect = new RectF(crop.left * s, crop.top * s, crop.right * s, crop.bottom * s);
            canvas.drawBitmap(bitmap, null, image, null);
            canvas.drawRect(image.left, image.top, image.right, frameRect.top, shade);
            canvas.drawRect(image.left, frameRect.bottom, image.right, image.bottom, shade);
            canvas.drawRect(image.left, frameRect.top, frameRect.left, frameRect.bottom, shade);
            canvas.drawRect(frameRect.right, frameRect.top, image.right, frameRect.bottom, shade);
            canvas.drawRect(frameRect, frame);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The frame only moves and keeps its size, while the library's crop frame can also be
            // resized by dragging its edges.
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                float s = scale();
                int dx = Math.round((event.getX() - lastX) / s);
                int dy = Math.round((event.getY() - lastY) / s);
                dx = Math.max(-crop.left, Math.min(bitmap.getWidth() - crop.right, dx));
                dy = Math.max(-crop.top, Math.min(bitmap.getHeight() - crop.bottom, dy));
                crop.offset(dx, dy);
                invalidate();
            }
            lastX = event.getX();
            lastY = event.getY();
            return true;
        }
    }
}
