/*
 * Stand-in for the Zijiang Bluetooth printer SDK's zj.com.customize.sdk.Other: draws a text onto a
 * (mutable) bitmap before it is printed.
 */
package zj.com.customize.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class Other {
    // Draws text centred across the bitmap with its baseline at y, in place; returns the bitmap.
    public static Bitmap createAppIconText(Bitmap icon, String text, float size, boolean bold, int y) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(size);
        paint.setFakeBoldText(bold);
        paint.setTextAlign(Paint.Align.CENTER);
        new Canvas(icon).drawText(text, icon.getWidth() / 2f, y, paint);
        return icon;
    }
}
