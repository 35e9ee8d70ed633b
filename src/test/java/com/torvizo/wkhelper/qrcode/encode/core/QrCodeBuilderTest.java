package com.torvizo.wkhelper.qrcode.encode.core;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class QrCodeBuilderTest {

    /** Built as MainGuideUtils.showQrCode builds it (utf-8, level Q, no margin, a logo): the code reads back. */
    @Test
    public void rendersAScannableCode() throws Exception {
        String text = "http://qr.example/download?p=client&\u4e2d";
        Bitmap logo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.RED);
        QrCodeBuilder builder = new QrCodeBuilder(text).prepare().hint(EncodeHintType.CHARACTER_SET, "utf-8");
        builder.logo = logo;
        Bitmap qr = builder.hint(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.Q)
                .hint(EncodeHintType.MARGIN, 0).build();

        int w = qr.getWidth();
        int h = qr.getHeight();
        int[] pixels = new int[w * h];
        qr.getPixels(pixels, 0, w, 0, 0, w, h);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
        String read = new QRCodeReader().decode(image,
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, (Object) Boolean.TRUE)).getText();
        assertEquals(text, read);
    }
}
