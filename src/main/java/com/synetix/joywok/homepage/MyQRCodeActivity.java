/*
 * Shows the signed-in user's name, avatar, current domain name and a QR code of the user's id.
 * onCreate reads the user and domain from the shared JWDataHelper, builds the JSON payload with
 * qrContent and renders it with createQRCode into a black-and-white bitmap. With no signed-in user
 * the screen closes before any view is filled.
 */
package com.synetix.joywok.homepage;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMDomain;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.http.JWDataHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * My QR card. The code holds {"JMQrcode":{"type":"userInfo"},"JMUser":{"id":uid}}, the form the
 * scanner (QRCodePresenter) opens as a user card.
 */
public class MyQRCodeActivity extends BaseActionBarActivity {

    /**
     * Requested width and height in pixels; the bitmap takes its real size from the matrix ZXing
     * returns, which can differ from this value.
     */
    private static final int QR_SIZE = 600;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_qrcode);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        JWDataHelper helper = JWDataHelper.shareDataHelper();
        JMUser user = helper.getUser();
        // Without a user there is no id to encode, so the screen closes before any view is
        // touched.
        if (user == null) {
            finish();
            return;
        }
        ImageView ivAvatar = (ImageView) findViewById(R.id.iv_avatar);
        TextView tvName = (TextView) findViewById(R.id.tv_name);
        TextView tvDomain = (TextView) findViewById(R.id.tv_domain);
        ImageView ivQRCode = (ImageView) findViewById(R.id.iv_qrcode);

        tvName.setText(user.name);
        // With no avatar the ImageView keeps whatever image the layout gives it.
        if (user.avatar != null) {
            helper.setImageToViewWithRelativeUrl(user.avatar.avatar_l, ivAvatar, R.drawable.default_avatar);
        }
        JMDomain domain = helper.getCurrentDomain();
        // A missing domain or domain name leaves the line empty rather than passing null to
        // setText.
        tvDomain.setText(domain != null && domain.name != null ? domain.name : "");

        // A null bitmap (encoding failed) leaves the QR ImageView with its layout image.
        Bitmap qr = createQRCode(qrContent(user.id), QR_SIZE);
        if (qr != null) {
            ivQRCode.setImageBitmap(qr);
        }
    }

    /**
     * Builds the payload as JSON text; on JSONException it returns an empty string.
     */
    private static String qrContent(String uid) {
        try {
            JSONObject root = new JSONObject();
            root.put("JMQrcode", new JSONObject().put("type", "userInfo"));
            root.put("JMUser", new JSONObject().put("id", uid));
            return root.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    private static Bitmap createQRCode(String content, int size) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            // UTF-8 lets ids with non-ASCII characters be encoded as they are.
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // Quiet zone of one module around the code, narrower than ZXing's default.
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            // Row-major fill: module (x, y) lands at index y * w + x, so in a 600-wide matrix,
            // module (3, 2) goes to index 1203.
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // Stride w matches the row-major layout of the pixels array.
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;
        } catch (WriterException e) {
            // Failure is printed and reported as null, which onCreate treats as "no image".
            e.printStackTrace();
            return null;
        }
    }
}
