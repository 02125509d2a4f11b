/*
 * Turns a bitmap into a single ESC/POS raster command: scale it, threshold each pixel to a dot,
 * and pack eight dots per byte behind an eight-byte header.
 */
package com.taldalin.hybrid.util.command;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Bitmap to ESC/POS raster image bytes.
 */
public class PrintPicture {

    /**
     * Scales the bitmap to width (rounded up to whole bytes) and returns the command GS v 0 with
     * mode m (0 normal, 1 double width, 2 double height, 3 both) and one bit per dot, 1 = black.
     * A dot is black when it is mostly opaque and darker than mid grey.
     */
    public static byte[] POS_PrintBMP(Bitmap bitmap, int width, int mode) {
        // Example: a width of 380 gives w 384. A 760×400 bitmap then gets h = 400*384/760 = 202,
        // which keeps the aspect ratio; h is at least 1 for very flat images.
        int w = (width + 7) / 8 * 8;
        int h = Math.max(1, bitmap.getHeight() * w / bitmap.getWidth());
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
        int[] pixels = new int[w * h];
        scaled.getPixels(pixels, 0, w, 0, 0, w, h);

        int rowBytes = w / 8;
        byte[] data = new byte[8 + rowBytes * h];
        data[0] = 0x1D;
        data[1] = 0x76;
        data[2] = 0x30;
        data[3] = (byte) mode;
        // Bytes per row and row count are written low byte first: 48 bytes becomes 48, 0, and 202
        // rows becomes 202, 0.
        data[4] = (byte) (rowBytes & 0xFF);
        data[5] = (byte) ((rowBytes >> 8) & 0xFF);
        data[6] = (byte) (h & 0xFF);
        data[7] = (byte) ((h >> 8) & 0xFF);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = pixels[y * w + x];
                int gray = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
                if (Color.alpha(p) >= 128 && gray < 128) {
                    // The leftmost dot is the high bit, so x = 10 sets bit 0x20 of byte 1 in its
                    // row. Opaque pure red has grey 255*299/1000 = 76, so it prints.
                    data[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return data;
    }
}
