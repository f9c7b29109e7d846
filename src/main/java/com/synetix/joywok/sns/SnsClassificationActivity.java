/*
 * Shows the feed for one space or one topic, chosen by the JMSpace or topic string in the intent.
 * If both are present, the space wins. onCreate adds a header to the SnsFragment, then initData
 * requests fresh details, init finds the header views and wires them, and setData fills the header
 * and points the list at the matching timeline URL. setData runs once right away and again from
 * each successful request. It needs the views that init finds, so init must come first. Header
 * buttons open the post screen or the participant list for the kind shown.
 */
package com.synetix.joywok.sns;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.activity.UserListActivity;
import com.synetix.joywok.data.JMSpace;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMTopic;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.JMSpaceWrap;
import com.synetix.joywok.entity.net.wrap.TopicWrap;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.AsReq;
import com.synetix.joywok.net.TopicReq;
import com.synetix.joywok.net.core.BaseReqCallback;

import java.net.URLEncoder;

public class SnsClassificationActivity extends BaseActionBarActivity {
    /**
     * These are the intent extra keys for a serialized JMSpace or a plain topic string.
     */
    public static final String SPACE = "JMSpace";
    public static final String TOPIC = "JMTopic";

    private JMSpace mSpace;
    private String mStrTopic;

    private String mTitle;

    private TextView mToobalTitle;
    private View mRootLayout;
    private View mHeadView;            //列表头部布局

    private SnsFragment mSnsList;
    private TextView mTextOne;            //参与人 或者 创建者
    private TextView mTextTwo;            //参与人 和 消息数量

    private TextView mTextNumber;        //消息数量
    private View mSendSns;                //发送消息
    private View mParticipant;            //参与人数量


    private JMTopic mTopic;
    private ImageView mImageViewHead;

    private JWDataHelper helper = JWDataHelper.shareDataHelper();

    /**
     * Both refresh methods are empty, so refresh events from the list are ignored here.
     */
    private SnsFragment.OnFragmentRefresh callBackRefresh = new SnsFragment.OnFragmentRefresh() {
        @Override
        public void refresh(JMStatus status) {
        }

        @Override
        public void refresh() {
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sns_classification);
        // 设置透明状态栏
        WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
        localLayoutParams.flags = localLayoutParams.flags | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;

        mSnsList = (SnsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment1);
        mHeadView = View.inflate(this, R.layout.item_sns_classification_head, null);
        // The header is added at position 0 so it scrolls as the list's first row.
        mSnsList.addHeaderView(0, mHeadView);
        mSnsList.setFragmentRefresh(callBackRefresh);
        mSpace = (JMSpace) getIntent().getSerializableExtra(SPACE);
        mStrTopic = getIntent().getStringExtra(TOPIC);
        initData();
        init();
        setData();

    }

    /**
     * The name is URL-encoded as UTF-8. If encoding throws, an empty string is sent. A space reply
     * is kept only when participants_num is nonzero, so a reply with zero participants leaves the
     * intent's space in place. A topic reply is kept whenever it is not null.
     */
    public void initData() {
        if (mSpace != null) {
            String s = "";
            try {
                s = URLEncoder.encode(mSpace.space, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            AsReq.space(this, s, new BaseReqCallback<JMSpaceWrap>() {
                @Override
                public void onSuccess(final BaseWrap wrap) {
                    super.onSuccess(wrap);
                    if (wrap != null) {
                        JMSpace space = ((JMSpaceWrap) wrap).space;
                        if (space != null && space.participants_num != 0) {
                            mSpace = space;
                            setData();
                        }
                    }
                }

                @Override
                public Class getWrapClass() {
                    return JMSpaceWrap.class;
                }
            });
        } else if (mStrTopic != null) {
            String s = "";
            try {
                s = URLEncoder.encode(mStrTopic, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            TopicReq.topicInfo(this, s, new BaseReqCallback<TopicWrap>() {
                @Override
                public void onSuccess(final BaseWrap wrap) {
                    super.onSuccess(wrap);
                    if (wrap != null) {
                        JMTopic topic = ((TopicWrap) wrap).topic;
                        if (topic != null) {
                            mTopic = topic;
                            setData();
                        }
                    }
                }

                @Override
                public Class getWrapClass() {
                    return TopicWrap.class;
                }
            });
        }
    }


    public void init() {
        mToobalTitle = (TextView) findViewById(R.id.textViewTitle);

        mRootLayout = findViewById(R.id.root_layout);
        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        mTextOne = (TextView) mHeadView.findViewById(R.id.text_one);
        mTextTwo = (TextView) mHeadView.findViewById(R.id.text_two);
        mTextNumber = (TextView) mHeadView.findViewById(R.id.text_number);
        mImageViewHead = (ImageView) mHeadView.findViewById(R.id.imageview);

        mSendSns = mHeadView.findViewById(R.id.layout_send_sns);
        mParticipant = mHeadView.findViewById(R.id.layout_participant);

        mSendSns.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Type 13 opens the post screen for a space and 14 for a topic; 0 means neither
                // extra was given. mTitle is the space name or "#topic#".
                int type = 0;
                if (mSpace != null) {
                    type = 13;
                } else if (mStrTopic != null) {
                    type = 14;
                }
                Intent intent = new Intent(
                        SnsClassificationActivity.this,
                        SnsPostActivity.class);
                intent.putExtra("OpenType", type);
                intent.putExtra("SpaceTopicStr", mTitle);
                startActivity(intent);
            }
        });

        mParticipant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // For a space, the user list loads by the encoded title with type 3. For a topic,
                // type 2 passes the members of the fetched mTopic. A tap before the topic reply
                // arrives does nothing.
                if (mSpace != null) {
                    String key = "";
                    try {
                        key = URLEncoder.encode(mTitle, "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent(
                            SnsClassificationActivity.this,
                            UserListActivity.class);
                    intent.putExtra("UserListType", 3);
                    intent.putExtra("extra_sns_key", key);
                    intent.putExtra("UserListTitle", mTitle);
                    startActivity(intent);

                } else if (mStrTopic != null && mTopic != null) {
                    Intent intent = new Intent(
                            SnsClassificationActivity.this,
                            UserListActivity.class);
                    intent.putExtra("UserListType", 2);
                    intent.putExtra("JMUserList", mTopic.members);
                    intent.putExtra("UserListTitle", mTitle);
                    startActivity(intent);
                }
            }
        });
    }


    public void setData() {
        if (mSpace != null) {

            mTitle = mSpace.space;
            String s = "";
            try {
                s = URLEncoder.encode(mTitle, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The timeline query uses the encoded space name, so a name with spaces or symbols
            // stays a valid URL.
            mSnsList.setAppURL("/api2/as/timeline?space=" + s, 5);

            mRootLayout.setBackgroundColor(0xff0dc795);
            mHeadView.setBackgroundColor(0xff0dc795);
            mImageViewHead.setImageResource(R.drawable.sns_classification_icon);

            String ss = getResources().getString(R.string.app_sns_classification_participate);
            // The string templates are filled with String.format. For a space, both the messages
            // line and the count line use as_num.
            ss = String.format(ss, mSpace.participants_num);
            mTextOne.setText(ss);

            ss = getResources().getString(R.string.app_sns_classification_messages);
            ss = String.format(ss, mSpace.as_num);
            mTextTwo.setText(ss);

            ss = getResources().getString(R.string.app_sns_classification_sns_number);
            ss = String.format(ss, mSpace.as_num);
            mTextNumber.setText(ss);

        } else if (mTopic != null || mStrTopic != null) {
            mTitle = "#" + mStrTopic + "#";
            String s = "";
            try {
                s = URLEncoder.encode(mStrTopic, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            mSnsList.setAppURL("/api2/as/timeline?topic=" + s, 5);
            mRootLayout.setBackgroundColor(0xff4286f5);
            mHeadView.setBackgroundColor(0xff4286f5);
            mImageViewHead.setImageResource(R.drawable.sns_topic_icon);
            // The creator and counts appear only after the topic reply. Until then the header text
            // stays at its layout defaults.
            if (mTopic != null) {

                String ss = getResources().getString(R.string.app_sns_topic_creator);
                ss = String.format(ss, mTopic.creator.name);
                mTextOne.setText(ss);
                ss = getResources().getString(R.string.app_sns_classification_participate);
                ss = String.format(ss, mTopic.members_num);
                // The line is formatted twice. The participant template is filled with
                // members_num, the messages template is appended after two spaces, and the
                // combined string is formatted again with num. The result has the form "<members
                // part>  <messages part>".
                ss = ss + "  " + getResources().getString(R.string.app_sns_classification_messages);
                ss = String.format(ss, mTopic.num);
                mTextTwo.setText(ss);

                ss = getResources().getString(R.string.app_sns_topic_number);
                ss = String.format(ss, mTopic.num);
                mTextNumber.setText(ss);
            }
        }
        // The toolbar shows the space name or "#topic#". If neither extra was given, it stays
        // null.
        mToobalTitle.setText(mTitle);
    }
}
