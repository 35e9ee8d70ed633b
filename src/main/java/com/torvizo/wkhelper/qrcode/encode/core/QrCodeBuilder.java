package com.torvizo.wkhelper.qrcode.encode.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * Renders text as a black-on-white QR code bitmap, with an optional logo in its middle.
 */
public class QrCodeBuilder {
    static final int DEFAULT_SIZE = 400;

    public Bitmap logo;
    private final String content;
    private int size;
    private Map<EncodeHintType, Object> hints;

    public QrCodeBuilder(String content) {
        this.content = content;
    }

    /** The default size and no hints. */
    public QrCodeBuilder prepare() {
        size = DEFAULT_SIZE;
        hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        return this;
    }

    public QrCodeBuilder hint(EncodeHintType type, Object value) {
        hints.put(type, value);
        return this;
    }

    /** The code, with the logo drawn at a fifth of its width in the centre; null on no content. */
    public Bitmap build() {
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
        } catch (WriterException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        if (logo != null && logo.getWidth() > 0 && logo.getHeight() > 0) {
            int logoWidth = width / 5;
            int logoHeight = logoWidth * logo.getHeight() / logo.getWidth();
            int left = (width - logoWidth) / 2;
            int top = (height - logoHeight) / 2;
            new Canvas(bitmap).drawBitmap(logo, null, new Rect(left, top, left + logoWidth, top + logoHeight), null);
        }
        return bitmap;
    }
}
