/*
 * Draws a curved band: two very large, nested ellipse outlines whose upper arcs cross the view,
 * with a wide white stroke between them. The outlines go into an offscreen bitmap that is cleared
 * on every draw and then copied onto the view's canvas, on top of the white stroke.
 */
package com.talbeza.android.sh_naruto.store.topscreen.chapter.tabview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.talbeza.android.sh_naruto.R;

public class FormTabView extends View {
    Paint bitmapPaint = new Paint();
    Bitmap bitmap;
    Canvas canvas;
    private float scale = 2.0f;
    private float ratio = 0.5f;
    private int padding = 10;
    private Paint strokePaint;

    public FormTabView(Context context) {
        super(context);
        initPaint();
    }

    public FormTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public FormTabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        // ペイント作成
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // スタイルを STROKE（線と枠）に設定
        strokePaint.setStyle(Paint.Style.STROKE);

        strokePaint.setStrokeWidth(10f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int displayWidth = canvas.getWidth();
        int displayHeight = canvas.getHeight();
        if (bitmap == null || bitmap.getWidth() != displayWidth || bitmap.getHeight() != displayHeight) {
            // The offscreen bitmap is created at the size of the current draw, and reused
            // while that size stays the same.
            bitmap = Bitmap.createBitmap(displayWidth, displayHeight, Bitmap.Config.ARGB_8888);
            this.canvas = new Canvas(bitmap);
        }
        // Clears the outlines from the last draw, which would otherwise build up in the reused
        // bitmap.
        this.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // With width 400 and height 100: left is -600, right is 1000 and top is 1600. The outer
        // ellipse is therefore 1600 wide, centred at x 200, and spans y 15 to 1615, so only its
        // upper arc falls inside the view.
        float left = -(displayWidth * scale - displayWidth / 2);
        float right = (displayWidth * scale) - displayWidth / 2 + displayWidth;
        float top = (displayWidth * scale) * 2;
        RectF oval = new RectF(left, (displayHeight - displayHeight * ratio) / 2 - padding, right, (displayHeight - displayHeight * ratio) / 2 + top - padding);
        // The inner ellipse is inset by half the height on each side and starts 10 pixels below
        // the band's lower edge; with the same size it spans x -550 to 950 and y 85 to 1515.
        RectF oval2 = new RectF(left + (displayHeight * ratio), (displayHeight - displayHeight * ratio) / 2 + (displayHeight * ratio) + padding, right - (displayHeight * ratio), top - ((displayHeight - displayHeight * ratio) / 2 + (displayHeight * ratio)) - padding);
        // The white fill is a stroke height + 40 pixels wide, drawn straight onto the view canvas
        // before the bitmap so the outlines land on top of it.
        strokePaint.setStrokeWidth((float) displayHeight + padding * 4);
        strokePaint.setColor(Color.WHITE);
        canvas.drawArc(oval2, 0, 360, false, strokePaint);
        // The shared paint goes back to a 10-pixel stroke and the tab colour before the outlines
        // are drawn.
        strokePaint.setStrokeWidth(10f);
        strokePaint.setColor(getResources().getColor(R.color.tabbar_chapter));
        this.canvas.drawArc(oval, 0f, 360f, false, strokePaint);
        this.canvas.drawArc(oval2, 0f, 360f, false, strokePaint);
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
    }
}
