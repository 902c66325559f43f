package com.npi.blureffect;

import android.content.Context;
import android.graphics.Bitmap;

/** Stand-in for the blur-effect sample's Blur: a box blur (one horizontal, one vertical pass). */
public class Blur {

    /** Returns a new bitmap, src blurred over a window of radius pixels on each side. */
    public static Bitmap fastblur(Context context, Bitmap src, int radius) {
        // The context is ignored, and at a radius below 1 the same src bitmap is returned, not a
        // new one.
        if (radius < 1) {
            return src;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        int[] pixels = new int[w * h];
        int[] pass = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        boxPass(pixels, pass, w, h, 1, w, radius);
        boxPass(pass, pixels, h, w, w, 1, radius);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * Averages each of the lines (len pixels, step apart; lines lineStride apart) over a sliding
     * window, repeating the edge pixels beyond the ends.
     */
    private static void boxPass(int[] in, int[] out, int len, int lines, int step, int lineStride, int radius) {
        int div = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStride;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[base + clamp(i, len) * step];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < len; i++) {
                out[base + i * step] = (a / div) << 24 | (r / div) << 16 | (g / div) << 8 | (b / div);
                int add = in[base + clamp(i + radius + 1, len) * step];
                int sub = in[base + clamp(i - radius, len) * step];
                a += (add >>> 24) - (sub >>> 24);
                r += ((add >> 16) & 0xff) - ((sub >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((sub >> 8) & 0xff);
                b += (add & 0xff) - (sub & 0xff);
            }
        }
    }

    private static int clamp(int i, int len) {
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }
}
