// Stand-in for the libzxing capture screen (com.xys.libzxing.zxing.activity): camera scanning is not rebuilt. The screen shows that no camera scan is available; a subclass gets decoded text through onDecodeBack.
package com.xys.libzxing.zxing.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class CaptureActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setBackgroundColor(Color.BLACK);
        text.setTextColor(Color.WHITE);
        text.setText("QR scan: no camera");
        setContentView(text);
    }

    /** Called with the size of the scanned frame and the decoded text. */
    protected void onDecodeBack(int width, int height, String text) {
    }
}
