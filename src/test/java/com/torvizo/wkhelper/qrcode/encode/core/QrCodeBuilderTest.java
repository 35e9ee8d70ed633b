package com.torvizo.wkhelper.qrcode.encode.core;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.torvizo.http.TestServer;
import com.torvizo.wkhelper.R;
import com.torvizo.wkhelper.util.MainGuideUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class QrCodeBuilderTest {

    /** MainGuideUtils.showQrCode builds the code off the main thread and shows it; it reads back as the text. */
    @Test
    public void showQrCodeRendersAScannableCode() throws Exception {
        String text = "http://qr.example/download?p=client&\u4e2d";
        final ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        MainGuideUtils.showQrCode(view.getContext(), view, text, R.drawable.main_tv_logo);
        TestServer.await(() -> view.getDrawable() != null);

        Bitmap qr = ((BitmapDrawable) view.getDrawable()).getBitmap();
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
