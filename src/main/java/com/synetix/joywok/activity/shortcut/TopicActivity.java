/*
 * Shows a topics screen that, on first entry, presents a welcome layout whose button saves a
 * preference flag and relaunches this activity, while later entries build the real layout. The
 * real view starts three requests (spaces, topics and a paged activity-stream timeline), each
 * feeding the section fragment from cached data and from the network. Each request sets its own
 * done flag, and only once all three are set does the activity schedule a delayed check that
 * reveals the empty layout if the fragment holds nothing. The stream is paged by a cursor, and the
 * fragment's last-item event asks for the next page.
 */
package com.synetix.joywok.activity.shortcut;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.data.JMActiveStream;
import com.synetix.joywok.data.JMSpace;
import com.synetix.joywok.data.Topics;
import com.synetix.joywok.entity.net.wrap.ActiveStreamListWrap;
import com.synetix.joywok.entity.net.wrap.AsSpacesWrap;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.TopicListWrap;
import com.synetix.joywok.net.AsReq;
import com.synetix.joywok.net.TopicReq;
import com.synetix.joywok.net.core.BaseReqCallback;

import java.util.Arrays;
import java.util.List;

public class TopicActivity extends BaseActionBarActivity {

    /**
     * A network page with fewer than 20 streams marks the timeline as fully loaded, which stops
     * further paging.
     */
    private final static int SNS_PAGE_SIZE = 20;

    private TopicSectionFragment mTopicFrag = null;

    //检查空界面用的标志
    private boolean hasReqSpaces = false;
    private boolean hasReqTopics = false;
    private boolean hasReqStreams = false;

    private List<JMSpace> mSpaces = null;
    private Topics mTopics = null;

    /**
     * Cursor from the last network page; while it is null or empty the next network reply counts
     * as the first page and clears the list before adding.
     */
    private String mSnsNextCursor = null;
    private boolean isSnsLoadAll = false;
    /**
     * Set before a timeline request and cleared in onCompleted, so a last-item event during a load
     * starts no second request.
     */
    private boolean isReqSns = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the welcome button writes this flag, so leaving the welcome screen by its close
        // icon shows it again next time.
        boolean hasShow = Preferences.getBoolean("has_show_topic", false);
        if (hasShow) showTrueView();
        else showWelcome();

    }

    private void showTrueView() {
        setContentView(R.layout.act_topic);

        WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
        // The translucent status flag is ORed into the existing window flags instead of replacing
        // them.
        localLayoutParams.flags = (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                localLayoutParams.flags);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.home_shortcut_topic);

        // Every callback below uses mTopicFrag without a null check, so act_topic must contain
        // this fragment and the requests start only after it is looked up.
        mTopicFrag = (TopicSectionFragment) getSupportFragmentManager().findFragmentById(R.id.frag_topic_section);
        mTopicFrag.setOnSnsLastItemShowListener(new TopicSectionFragment.OnSnsLastItemShowListener() {
            @Override
            public void onSnsLastItemShow() {
                reqActiveStream();
            }
        });

        reqAsSpaces();
        reqTopics();
        reqActiveStream();

    }


    private void reqAsSpaces() {
        AsReq.spaces(this, new BaseReqCallback<AsSpacesWrap>() {
            @Override
            public boolean onCachBack(BaseWrap wrap) {
                super.onCachBack(wrap);
                // A cached reply runs the same path as a network reply, so the spaces flag for the
                // empty check can be set by cache alone.
                onSuccess(wrap);
                return true;
            }

            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);

                if (wrap != null) {
                    mSpaces = ((AsSpacesWrap) wrap).jmSpaces;
                    // An empty list is not passed on, so the fragment keeps whatever it already
                    // shows.
                    if (mSpaces != null && mSpaces.size() > 0) mTopicFrag.setSpacesData(mSpaces);
                }

                hasReqSpaces = true;
                checkAndShowEmptyViews();
            }

            @Override
            public Class getWrapClass() {
                return AsSpacesWrap.class;
            }
        });
    }

    private void reqTopics() {
        TopicReq.topicList(this, new BaseReqCallback<TopicListWrap>() {
            @Override
            public boolean onCachBack(BaseWrap wrap) {
                super.onCachBack(wrap);
                onSuccess(wrap);
                return true;
            }

            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                if (wrap != null) {
                    mTopics = ((TopicListWrap) wrap).topics;
                    if (mTopics != null) {
                        // Hot and participated topics are applied independently; either array may
                        // be missing or empty without affecting the other.
                        if (mTopics.hot != null && mTopics.hot.length > 0) {
                            List<String> hots = Arrays.asList(mTopics.hot);
                            mTopicFrag.setHotTopicsData(hots);
                        }

                        if (mTopics.participate != null && mTopics.participate.length > 0) {
                            List<String> hots = Arrays.asList(mTopics.participate);
                            mTopicFrag.setMineTopicsData(hots);
                        }
                    }
                }

                hasReqTopics = true;
                checkAndShowEmptyViews();
            }

            @Override
            public Class getWrapClass() {
                return TopicListWrap.class;
            }
        });
    }


    private void reqActiveStream() {
        if (!isSnsLoadAll && !isReqSns) {
            isReqSns = true;
            AsReq.topicTimeline(this, mSnsNextCursor, SNS_PAGE_SIZE, new BaseReqCallback<ActiveStreamListWrap>() {
                @Override
                public boolean onCachBack(BaseWrap wrap) {
                    // Cached pages only add items; they never move the cursor, set the load-all
                    // flag or count toward the empty check.
                    handleActivityStreamResult(true, wrap);
                    return true;
                }

                @Override
                public void onSuccess(BaseWrap wrap) {
                    super.onSuccess(wrap);
                    handleActivityStreamResult(false, wrap);

                    // Only the first network page triggers the empty check; later pages skip it.
                    if (!hasReqStreams) {
                        hasReqStreams = true;
                        checkAndShowEmptyViews();
                    }
                }

                @Override
                public void onCompleted() {
                    super.onCompleted();
                    isReqSns = false;
                }

                @Override
                public Class getWrapClass() {
                    return ActiveStreamListWrap.class;
                }
            });
        }
    }

    private void handleActivityStreamResult(boolean isCache, BaseWrap wrap) {
        // For example, if the cache added 20 streams and the first network page then arrives with
        // the cursor still empty, those 20 are cleared before the fresh ones are added, so nothing
        // is duplicated.
        if (!isCache && TextUtils.isEmpty(mSnsNextCursor)) {
            mTopicFrag.cleanActiveStreams();
        }
        if (wrap != null) {
            List<JMActiveStream> streams = ((ActiveStreamListWrap) wrap).jmActiveStreams;
            if (streams != null) {
                int size = streams.size();
                if (size > 0) mTopicFrag.addActiveStreamsData(streams);

                if (isCache == false) {
                    // For example, a network page of 12 streams sets isSnsLoadAll, after which
                    // reqActiveStream does nothing; the cursor is still stored.
                    if (size < SNS_PAGE_SIZE) isSnsLoadAll = true;
                    mSnsNextCursor = wrap.jmStatus.next_cursor;
                }
            }
        }
    }

    private void checkAndShowEmptyViews() {
        // Called after every spaces or topics reply, cached or network, so once all three flags
        // are true each further call posts another check.
        if (hasReqSpaces && hasReqTopics && hasReqStreams) {
            final View emptyLay = findViewById(R.id.layout_empty_data);
            // The fragment is checked a second later, and this only ever makes the empty layout
            // visible, never hides it again.
            emptyLay.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mTopicFrag.isEmpty()) emptyLay.setVisibility(View.VISIBLE);
                }
            }, 1000);

        }
    }

    private void showWelcome() {
        setContentView(R.layout.act_topic_wel);

        WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
        localLayoutParams.flags = (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                localLayoutParams.flags);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Preferences.saveBoolean("has_show_topic", true);

                // Relaunching makes onCreate read the saved flag and build the real view, and
                // finish removes the welcome instance from the back stack.
                Intent intent = new Intent(TopicActivity.this, TopicActivity.class);
                startActivity(intent);
                finish();
            }
        };

        findViewById(R.id.bt_use).setOnClickListener(listener);

        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without saving the flag.
                finish();
            }
        });
    }

}
