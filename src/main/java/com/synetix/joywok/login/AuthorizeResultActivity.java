/*
 * Shows the outcome of an authorization login from two intent extras: AUTHORIZE_SUCESS picks the
 * success or failure layout, and OS_STRING changes the success message whenever it isn't
 * "Android". On failure the cancel card closes the screen, and the main button closes it whatever
 * the outcome.
 */
package com.synetix.joywok.login;

import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;

public class AuthorizeResultActivity extends BaseActionBarActivity {

    private ImageView mImageView;
    private TextView mTextTitle;
    private TextView mTextContent;
    private TextView mTextInow;
    private CardView mCardCancel;

    private boolean isAuthorizeSucess = true;
    public static final String AUTHORIZE_SUCESS = "AuthorizeSucess";

    public static final String OS_STRING = "OS_String";

    private String os;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authorize_result);
        // A missing extra counts as success.
        isAuthorizeSucess = getIntent().getBooleanExtra(AUTHORIZE_SUCESS, true);
        os = getIntent().getStringExtra(OS_STRING);
        findView();
    }

    private void findView() {
        mImageView = (ImageView) findViewById(R.id.imageview);
        mTextTitle = (TextView) findViewById(R.id.text_title);
        mTextContent = (TextView) findViewById(R.id.text_content);
        mTextInow = (TextView) findViewById(R.id.button_inow);
        mCardCancel = (CardView) findViewById(R.id.card_cancel);

        // Failure swaps the icon, title, text and button label and makes the cancel card visible;
        // the success path leaves its visibility as the layout sets it.
        if (!isAuthorizeSucess) {
            mImageView.setImageResource(R.drawable.authorize_fail_icon);
            mTextTitle.setText(R.string.app_authorize_login_fail_title);
            mTextContent.setText(R.string.app_authorize_login_fail_content);
            mTextInow.setText(R.string.app_authorize_login_fail_retry);

            mCardCancel.setVisibility(View.VISIBLE);
            mCardCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //关闭页面
                    finish();
                }
            });
        } else {
            // A null os also takes this branch, because the constant is compared against it.
            if (!"Android".equals(os)){
                mTextContent.setText(R.string.app_authorize_login_sucess_not_android);
            }
        }

        mTextInow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both branches finish the activity, so the button closes the page whatever the
                // outcome.
                if (!isAuthorizeSucess) {
                    //授权失败,关闭页面
                    finish();
                } else {
                    //授权成功,关闭页面
                    finish();

                }

            }
        });
    }
}
