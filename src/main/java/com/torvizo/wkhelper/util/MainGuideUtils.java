/*
 * Loads the rotating guide images from the server and renders QR codes for the UI.
 * fetchGuideImages keeps the caller's context and registers a GuideDataListener with ApiClient.
 * When ApiClient reports data, failure or error, the listener parses the "data" object into a
 * RollImageData and hands the GuideCallback a result code along with it. RollImageData is an inner
 * class, so show() opens GuideActivity with the context stored by fetchGuideImages on the same
 * instance. showQrCode stands apart: it encodes the bitmap in doInBackground and sets it on the
 * view in onPostExecute.
 */
package com.torvizo.wkhelper.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.torvizo.wkhelper.GuideActivity;
import com.torvizo.wkhelper.domain.ApiClient;
import com.torvizo.wkhelper.qrcode.encode.core.QrCodeBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainGuideUtils {
    private Context context;

    /**
     * fetch guide images from server.
     */
    public final void fetchGuideImages(Context context, GuideCallback callback){
        if( null == context )
            return;

        this.context = context;
        ApiClient.init(context);
        ApiClient.addDataListener(new GuideDataListener(context, callback));
    }

    /**
     * The text reaches doInBackground as a one-element String array passed to start(). The logo is
     * decoded from resId there as well, and the value doInBackground returns is what onPostExecute
     * casts back to a Bitmap.
     */
    public static void showQrCode(final Context context, final ImageView qrView, String text, final int resId) {
        new BackgroundTask() {

            @Override
            protected final Object doInBackground(Object[] arg0) {
                Bitmap logo = BitmapFactory.decodeResource(context.getResources(), resId);
                String content = ((String[]) arg0)[0];
                QrCodeBuilder builder = new QrCodeBuilder(content).prepare()
                        .hint(EncodeHintType.CHARACTER_SET, "utf-8");
                builder.logo = logo;
                // Under the QR standard, error correction level Q restores roughly 25% of damaged
                // codewords. MARGIN 0 asks for no quiet-zone border around the modules.
                return builder.hint(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.Q)
                        .hint(EncodeHintType.MARGIN, 0).build();
            }

            @Override
            protected final void onPostExecute(Object obj) {
                Bitmap qrCode = (Bitmap) obj;
                qrView.setImageBitmap(qrCode);
            }
        }.start(new String[]{text});

    }

    public interface GuideCallback {
        void onGuideResult(int resultCode, RollImageData data);
    }

    // Result codes: 275 = images loaded, 1028 = request failed
    private final class GuideDataListener implements ApiClient.DataListener {
        private Context context;
        private GuideCallback callback;

        public GuideDataListener(Context c, GuideCallback callback) {
            context = c;
            this.callback = callback;
        }

        @Override
        public final void onData(JSONObject json) {
            RollImageData data = null;

            Log.i("MainGuideUtils", "Home page image data acquisition success");
            // A missing or non-object "data" field gives null and falls through to the else
            // branch.
            JSONObject stepObj = json.optJSONObject("data");
            // Data failing isValid is reported as 1028, like a failed request.
            if( stepObj != null ) {
                if( null != context )
                    data = new RollImageData(stepObj);
                if( data.isValid() )
                    callback.onGuideResult(275, data);
                else
                    callback.onGuideResult(1028, null);
            } else if( null != callback ) {
                callback.onGuideResult(1028, null);
            }

        }


        @Override
        public final void onFailure() {
            // Transport failure and error both map to 1028 with no data, the same code as unusable
            // data, so the callback cannot tell these cases apart.
            if( null != callback )
                callback.onGuideResult(1028, null);
        }

        @Override
        public final void onError() {
            if( null != callback )
                callback.onGuideResult(1028, null);
        }
    }

    /**
     * Non-static inner class: each instance is tied to the MainGuideUtils that created it, and
     * that is where show() gets its context.
     */
    public final class RollImageData {
        public int interval;
        public List<String> images;

        public RollImageData(JSONObject obj) {
            // optInt gives 0 when "interval" is missing or not numeric, which makes isValid false.
            interval = obj.optInt("interval");
            images = new ArrayList<String>();
            // Each array entry is added in order as a string, and a missing array leaves images
            // empty. Example: {"interval":3,"rollimage":["a","b"]} gives interval 3 and two
            // images, so it is valid.
            JSONArray array = obj.optJSONArray("rollimage");
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    images.add(array.optString(i));
                }
            }
        }

        /**
         * Needs both a positive interval and at least one image; an interval of 0 or an empty
         * rollimage fails.
         */
        public final boolean isValid(){
            return ( interval > 0 && null != images && !images.isEmpty() );
        }

        /** Opens the guide with the context given to fetchGuideImages. */
        public final void show() {
            context.startActivity(new Intent(context, GuideActivity.class));
        }
    }
}
