/*
 * Shows the result of a phone binding attempt. The STATUS_CODE extra picks the layout: 1, which is
 * also the default, shows the success layout, and 0 recolours the shared views for failure. The
 * card button closes the screen. On success it first posts a BindPhoneSucessEvent carrying the
 * bound number, so that screens subscribed to that event can close as well.
 */
package com.synetix.joywok.bind;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.events.BindPhoneSucessEvent;

public class BindSucessActivity extends BaseActionBarActivity {

    private View mTopLayout;
    private ImageView mImageView;
    private TextView mTextView;
    private TextView mButtonText;
    private CardView mCardView;
    private String phoneNumber;

    private View layoutFail, layoutSucess;


    /**
     * White status bar for success and a red tone for failure. failColor also tints the top area
     * and the card on failure.
     */
    private int sucessColor = 0xFFFFFFFF;
    private int failColor = 0xFFE34C5F;
    private int code = 1;
    public final static String STATUS_CODE = "StatusCode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_sucess_or_failure);
        // A missing extra reads as 1, so callers that don't set STATUS_CODE get the success
        // screen.
        code = getIntent().getIntExtra(STATUS_CODE, 1);
        mTopLayout = findViewById(R.id.layout_top);
        mImageView = findViewById(R.id.imageview);
        mTextView = findViewById(R.id.text);
        mButtonText = findViewById(R.id.button_text);
        mCardView = findViewById(R.id.card_view);
        phoneNumber = getIntent().getStringExtra("PhoneNumber");
        if (code == 1) {
            findViewById(R.id.layout_fail).setVisibility(View.GONE);
            findViewById(R.id.layout_sucess).setVisibility(View.VISIBLE);
            // Repoints mTextView and mCardView to views inside the success layout. From here on,
            // the text and the click listener below apply to those views rather than to the ones
            // found above.
            mTextView = findViewById(R.id.text_phone_number);
            mCardView = findViewById(R.id.card_got_it);
            String message = getResources().getString(R.string.app_bind_sucess_msg);
            // The success string is used as a format pattern with the phone number as its one
            // argument.
            message = String.format(message, phoneNumber);
            mTextView.setText(message);
            // setStatusBarColor exists only from API 21.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.setStatusBarColor(sucessColor);
            }
        } else if (code == 0) {
            mTopLayout.setBackgroundColor(failColor);
            mImageView.setImageResource(R.drawable.bind_fail_icon);
            mTextView.setText(R.string.app_bind_fail_msg);
            mCardView.setCardBackgroundColor(failColor);
            mButtonText.setText(R.string.app_bind_fail_button);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.setStatusBarColor(failColor);
            }
        }
        // For a STATUS_CODE other than 0 or 1, no layout change is made and tapping the card does
        // nothing.
        mCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (code == 1) {
                    BindPhoneSucessEvent e = new BindPhoneSucessEvent();
                    e.phoneNumber = phoneNumber;
                    // Posted before finish so that subscribers receive the bound number while this
                    // screen is still closing.
                    mBus.post(e);
                    finish();
                } else if (code == 0) {
                    finish();
                }
            }
        });
    }
}
