/*
 * Drawable that strokes a small line icon chosen by a kind string. The icon is drawn on a 24-unit
 * grid that is scaled to the drawable's bounds. draw() sets up a round-capped stroke paint in the
 * given color, draws the chosen shapes, and uses line() for polylines. Unknown kinds get a rounded
 * rectangle holding a chevron and an underline. The intrinsic width and height are both the size
 * passed in.
 */
package com.galmetra.channel;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

final class ChannelGlyph extends Drawable {
    private final String kind;
    private final int color;
    private final int size;

    ChannelGlyph(String kind, int color, int size) {
        this.kind = kind;
        this.color = color;
        this.size = size;
    }

    @Override public int getIntrinsicWidth() { return size; }
    @Override public int getIntrinsicHeight() { return size; }

    /**
     * values are x,y pairs. The first pair starts the path and each later pair adds a segment, so
     * the array needs an even length of at least 2.
     */
    private void line(Canvas canvas, Paint paint, float... values) {
        Path path = new Path();
        path.moveTo(values[0], values[1]);
        for (int index = 2; index < values.length; index += 2) path.lineTo(values[index], values[index + 1]);
        canvas.drawPath(path, paint);
    }

    @Override public void draw(Canvas canvas) {
        // The save/restore pair keeps the translate and scale from leaking into the caller's
        // canvas.
        canvas.save();
        Rect bounds = getBounds();
        canvas.translate(bounds.left, bounds.top);
        // The canvas scale also applies to the stroke. For example, 48x48 bounds give a scale of
        // 2, so the 1.5-unit stroke is drawn 3 pixels wide.
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        switch (kind) {
            case "devices" -> {
                canvas.drawRoundRect(3, 4, 21, 17, 2, 2, paint);
                line(canvas, paint, 8, 21, 16, 21);
                line(canvas, paint, 12, 17, 12, 21);
            }
            // "files" and "folder" share one folder outline. The final segment back along y=7
            // draws the line under the tab.
            case "files", "folder" -> line(canvas, paint, 3, 7, 3, 4, 10, 4, 12, 7, 21, 7,
                21, 20, 3, 20, 3, 7, 21, 7);
            case "messages" -> {
                canvas.drawRoundRect(3, 4, 21, 18, 5, 5, paint);
                line(canvas, paint, 5, 18, 3, 22, 10, 18);
                line(canvas, paint, 7, 9, 17, 9); line(canvas, paint, 7, 13, 14, 13);
            }
            case "mine" -> {
                canvas.drawCircle(12, 7, 3.5f, paint);
                // The arc starts at 180 degrees and sweeps 180, drawing only the upper half of the
                // oval. That half runs from y 12 to the oval's centre at 19.5, so it stays inside
                // the grid even though the oval reaches y 27.
                canvas.drawArc(5, 12, 19, 27, 180, 180, false, paint);
            }
            case "settings" -> {
                canvas.drawCircle(12, 12, 4, paint);
                // Eight ticks at 45-degree steps, each rotated about the centre. The save/restore
                // around each tick keeps the rotations from adding up.
                for (int index = 0; index < 8; index++) {
                    canvas.save(); canvas.rotate(index * 45, 12, 12);
                    line(canvas, paint, 12, 2, 12, 5); canvas.restore();
                }
                canvas.drawCircle(12, 12, 8, paint);
            }
            case "apps" -> {
                for (int column = 0; column < 2; column++)
                    for (int row = 0; row < 2; row++) {
                        // Offsets 3 and 14 with 7-unit squares leave a 4-unit gap between the
                        // cells of the 2x2 grid.
                        int left = 3 + column * 11;
                        int top = 3 + row * 11;
                        canvas.drawRoundRect(left, top, left + 7, top + 7, 1, 1, paint);
                    }
            }
            case "web" -> {
                canvas.drawCircle(12, 12, 9, paint);
                canvas.drawOval(8, 3, 16, 21, paint);
                line(canvas, paint, 3, 12, 21, 12);
            }
            case "iot" -> {
                canvas.drawCircle(12, 9, 6, paint);
                line(canvas, paint, 8, 14, 9, 18, 15, 18, 16, 14);
                line(canvas, paint, 10, 21, 14, 21);
            }
            case "pet" -> {
                canvas.drawOval(6, 12, 18, 21, paint);
                canvas.drawOval(2, 7, 6, 13, paint); canvas.drawOval(7, 2, 11, 9, paint);
                canvas.drawOval(13, 2, 17, 9, paint); canvas.drawOval(18, 7, 22, 13, paint);
            }
            case "clock" -> { canvas.drawCircle(12, 12, 9, paint); line(canvas, paint, 12, 6, 12, 13, 16, 15); }
            default -> {
                canvas.drawRoundRect(3, 4, 21, 20, 2, 2, paint);
                line(canvas, paint, 7, 9, 10, 12, 7, 15);
                line(canvas, paint, 13, 15, 17, 15);
            }
        }
        canvas.restore();
    }

    /**
     * Alpha and color filter are ignored, and the opacity is always reported as translucent.
     */
    @Override public void setAlpha(int alpha) { }
    @Override public void setColorFilter(android.graphics.ColorFilter filter) { }
    @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
}
