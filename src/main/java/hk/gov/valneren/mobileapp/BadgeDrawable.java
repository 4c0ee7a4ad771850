/*
 * Adds a badge to the support library's drawer arrow icon: after drawing the arrow, it paints a
 * red circle near the top-right corner and, when text is set, centres white bold text on it.
 * setText and setBadgeVisible call invalidateSelf only when the value actually changes, so a
 * redraw is requested only then.
 */
package hk.gov.valneren.mobileapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.Objects;

/**
 * Draws a badge circle with optional text over the base drawable
 */
public class BadgeDrawable extends android.support.v7.graphics.drawable.DrawerArrowDrawable {
    private Paint circlePaint;
    private Paint textPaint;
    private String text;
    /**
     * Starts as true, so the circle is drawn before setBadgeVisible is ever called.
     */
    private boolean visible = true;

    public BadgeDrawable(Context context){
        super(context);
        circlePaint = new Paint();
        circlePaint.setColor(Color.RED); //这里的颜色可以自己随意定义
        circlePaint.setAntiAlias(true);
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE); //设置数字部分的颜色
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Text size is fixed at 30% of the intrinsic height when the drawable is built and does
        // not follow later bounds changes.
        textPaint.setTextSize(getIntrinsicHeight() * 0.3f); //这里设置徽章字体的大小
    }

    public void setText(String text){
        // Objects.equals also treats two nulls as equal, so setting null twice does not invalidate
        // twice.
        if(!Objects.equals(this.text,text)){
            this.text = text;
            invalidateSelf();
        }
    }

    public void setBadgeVisible(boolean visible){
        if( this.visible != visible ){
            this.visible = visible;
            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if( !this.visible ){
            return;
        }
        Rect bounds = getBounds();
        // For 100 by 100 bounds, the centre is at (85, 15) and the radius is 30, so the circle
        // extends past the top and right edges.
        float cx = bounds.width() * 0.85f;
        float cy = bounds.height() * 0.15f;
        canvas.drawCircle(cx,cy,bounds.width() * 0.3f,circlePaint);
        if( text != null && text.length() != 0 ) {
            Rect textBounds = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            // Adding half the text height to the baseline roughly centres the glyphs vertically on
            // the circle; empty or null text draws the circle alone.
            canvas.drawText(text, cx, cy + textBounds.height() / 2, textPaint);
        }
    }
}
