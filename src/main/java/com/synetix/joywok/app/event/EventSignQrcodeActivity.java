/*
 * Shows the sign-in QR code of the event passed as the serialized "JMEvent" extra, and lets the
 * user save the code or request check-in. init builds two option lists for MMAlert dialogs. The
 * more menu offers saving the image. A long press on the QR layout offers check-in, which finishes
 * with a "QrcodeSign" result only while the event is not yet signed. Saving swaps the caption text
 * and snapshots layoutQrcode into a bitmap on the UI thread. It then writes a PNG to external
 * storage on a worker thread, registers it with the media store and shows a toast.
 */
package com.synetix.joywok.app.event;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMEvent;
import com.synetix.joywok.helper.TimeHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.support.ImageManager;
import com.synetix.joywok.view.AlertItem;
import com.synetix.joywok.view.MMAlert;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class EventSignQrcodeActivity extends BaseActionBarActivity {


    private JWDataHelper jwDataHelper =JWDataHelper.shareDataHelper();
    private ImageView imageQrcode;
    private TextView textViewName,textViewLine1,textViewLine2;
    private LinearLayout layoutQrcode;
    private JMEvent jmEvent;
    /**
     * The selection callbacks compare against these exact instances, so the same objects must be
     * the ones placed in the option lists.
     */
    private AlertItem alertItemSave,alertItemCancel,alertItemCheckIn;

    /**
     * Options for the toolbar more menu; their order defines the index that selectId receives.
     */
    private List<AlertItem> moreTtems = new ArrayList<>();
    /**
     * Options for the long-press dialog; alertItemCancel is shared with moreTtems.
     */
    private List<AlertItem> longClickTtems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_event_sign_qrcode);
        //get toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        setTitle(R.string.event_sign_qrcode_title);
        jmEvent = (JMEvent)getIntent().getSerializableExtra("JMEvent");
        init();
    }


    private void init(){
        imageQrcode = (ImageView) findViewById(R.id.image_qrcode);
        textViewName = (TextView) findViewById(R.id.textView_name);
        layoutQrcode = (LinearLayout) findViewById(R.id.layout_qrcode);
        textViewLine1= (TextView) findViewById(R.id.textView_line1);
        textViewLine2= (TextView) findViewById(R.id.textView_line2);
        // An already signed event gets the greyed "you have checked in" label instead of the
        // check-in action, and selectLongClickId also ignores a tap on it.
        if(jmEvent.is_sign ==1){
            alertItemCheckIn = new AlertItem(this.getApplicationContext(),R.string.event_sign_qrcode_you_have_checked_in,1, R.color.grey_word);
        }else{
            alertItemCheckIn = new AlertItem(this.getApplicationContext(),R.string.event_sign_qrcode_check_in,1);
        }

        alertItemSave = new AlertItem(this.getApplicationContext(),R.string.event_sign_qrcode_save_image,1);
        alertItemCancel = new AlertItem(this.getApplicationContext(),R.string.event_more_cancel,-1);
        moreTtems.add(alertItemSave);
        moreTtems.add(alertItemCancel);

        longClickTtems.add(alertItemCheckIn);
        longClickTtems.add(alertItemCancel);

        // The base URL already ends in '?', so each parameter starts with '&'. For example, event
        // id 42 gives ...qrcode?&oid=42&otype=jw_n_events&type=sign.
        String fullUrl = jwDataHelper.getFullUrl("/api2/qrcode?");
        StringBuilder stringBuilder = new StringBuilder(fullUrl);
        stringBuilder.append("&oid="+jmEvent.id);
        stringBuilder.append("&otype=jw_n_events");
        stringBuilder.append("&type=sign");

        textViewName.setText(jmEvent.name);

        ImageManager.setImageToView(stringBuilder.toString(), imageQrcode,
                R.drawable.default_gray_back,jwDataHelper.getLayoutSize(imageQrcode),false);


        layoutQrcode.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // A long press opens the check-in dialog; returning true consumes the event so
                // that no click follows it.
                MMAlert.showAlert2(EventSignQrcodeActivity.this, null, longClickTtems, selectLongClickId, null);
                return true;
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.action_more:
                more();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }


    private void more(){
        MMAlert.showAlert2(this, null, moreTtems, selectId, null);
    }

    MMAlert.OnAlertSelectId selectId = new MMAlert.OnAlertSelectId() {
        @Override
        public void onClick(int whichButton) {
            // whichButton is used as an index into moreTtems; only the save item does anything,
            // and cancel just closes the dialog.
            AlertItem item =moreTtems.get(whichButton);
            if(item == alertItemSave){
                saveCurrentImage();
            }
        }
    };


    MMAlert.OnAlertSelectId selectLongClickId = new MMAlert.OnAlertSelectId() {
        @Override
        public void onClick(int whichButton) {
            AlertItem item =longClickTtems.get(whichButton);
            if(item == alertItemCheckIn){
                // The check-in result is only sent for an unsigned event: the caller receives
                // QrcodeSign=true with RESULT_OK and this screen closes.
                if(jmEvent.is_sign ==0){
                    Intent data = new Intent();
                    data.putExtra("QrcodeSign", true);
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        }
    };


    private void saveCurrentImage() {
        // The captions switch to the saving state first, and the capture is posted to layoutQrcode
        // so it runs on a later pass of the UI thread, not inside this call.
        layoutStatus(true);
        layoutQrcode.post(new Runnable() {
            @Override
            public void run() {
                layoutQrcode.setDrawingCacheEnabled(true);
                layoutQrcode.buildDrawingCache();
                // The drawing cache is turned into a bitmap before the cache is switched off, and
                // that bitmap is what the worker thread writes.
                final Bitmap temBitmap = Bitmap.createBitmap(layoutQrcode.getDrawingCache());
                layoutQrcode.setDrawingCacheEnabled(false);
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // The captions are restored as soon as the worker starts, because the
                        // snapshot already exists; the file work below runs off the UI thread.
                        runOnUiThread(new Runnable(){
                            public void run(){
                                layoutStatus(false);
                            }
                        });
                        // Files go to an images folder at the external storage root, and mkdir
                        // creates only that single level.
                        File appDir = new File(Environment.getExternalStorageDirectory(), "images");
                        if (!appDir.exists()) {
                            appDir.mkdir();
                        }
                        // Slashes and backslashes in the event name become underscores so the name
                        // cannot add path segments. For example, the name "A/B" gives
                        // A_B_sign_qrcode_ followed by the TimeHelper.getSystime() value and .png.
                        // A null name becomes "null".
                        File file = new File(appDir, String.valueOf(jmEvent.name).replaceAll("[/\\\\]", "_")+"_sign_qrcode_"+ TimeHelper.getSystime()+".png");
                        try {
                            if (!file.exists()) {
                                file.createNewFile();
                            }
                            FileOutputStream fos = new FileOutputStream(file);
                            temBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.flush();
                            fos.close();
                            // A media store failure is caught here so that the scan broadcast and
                            // the success toast still follow.
                            try {
                                MediaStore.Images.Media.insertImage(getContentResolver(),
                                        file.getAbsolutePath(), file.getName(), null);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                            // 最后通知图库更新
                            EventSignQrcodeActivity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getAbsolutePath())));
                            // The toast has to be shown on the UI thread, so the worker posts it
                            // with runOnUiThread.
                            runOnUiThread(new Runnable(){
                                public void run(){
                                    com.synetix.joywok.Toast.makeText(getApplicationContext(),R.string.event_sign_qrcode_save_image_sucess,Toast.LENGTH_SHORT).show();
                                }
                            });

                        } catch (Exception e) {
                            // Any failure while writing the file is only logged, and no toast is
                            // shown in that case.
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });
    }


    private void layoutStatus(boolean isSaveImage){
        // true shows the saving message along with the second caption line; false restores the
        // long-press hint and hides that line.
        if(isSaveImage){
            textViewLine1.setText(R.string.event_sign_qrcode_msg);
            textViewLine2.setVisibility(View.VISIBLE);
        }else{
            textViewLine1.setText(R.string.event_sign_longclick_des);
            textViewLine2.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_more, menu);
        return true;
    }
}
