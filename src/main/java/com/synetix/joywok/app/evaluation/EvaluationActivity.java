/*
 * Shows a paged list of reviews for one object, under a header view where the user rates and
 * comments. onCreate reads the intent extras, builds the header and adapter, then calls request(),
 * which fetches the user's own review and the first page together. loadData derives the next page
 * from the last response status and appends its reviews; the adapter asks for another page when it
 * binds the last row. Submit and edit share one callback, which stores the returned review in the
 * header and reloads from page zero. Subclasses give the header state through getHeaderType and
 * can read their own extras in initExtra.
 */
package com.synetix.joywok.app.evaluation;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMReview;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.MyReviewWrap;
import com.synetix.joywok.entity.net.wrap.ReviewWrap;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.ReviewReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.support.ImageManager;
import com.synetix.joywok.util.DialogUtil;
import com.synetix.joywok.util.XUtil;

import java.util.ArrayList;

public class EvaluationActivity extends BaseActionBarActivity {
    /**
     * Intent keys; EvaluationHelper fills all four of them.
     */
    public static final String EXTRA_OBJ_TYPE = "ObjType";
    public static final String EXTRA_OBJ_ID = "ObjId";
    public static final String EXTRA_OBJ_NAME = "ObjName";
    public static final String EXTRA_OBJ_RATE = "ObjRate";

    private String oid;
    private String otype;
    private String oname;
    /**
     * The object's overall rating, 0 when the extra is absent; it is only handed to the header
     * through setRate.
     */
    private float orate;

    private ListView mListView;
    private SwipeRefreshLayout mSwipeLayout;
    private EvaluationHeaderView mHeaderView;

    private BaseAdapter mAdapter;
    private JWDataHelper helper = JWDataHelper.shareDataHelper();
    private ArrayList<JMReview> mReviewList = new ArrayList<>();
    /**
     * Sent with every list request and used in the check for more pages.
     */
    private int pagesize = 20;
    /**
     * Zero-based page index; page 0 empties the list before it is requested.
     */
    private int pageno = 0;
    /**
     * Status of the last list response; null means no page is held, so loadData requests page 0.
     */
    private JMStatus mStatus;
    /**
     * Stops a second page request from starting while one is in flight.
     */
    private boolean isLoading = false;
    protected boolean isReview = false;
    /**
     * When true and the list is empty, the adapter shows a single placeholder row.
     */
    private boolean showEmptyView = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_evaluation_events);
        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.evaluation_events_title);
        // request runs last because it needs the header view and adapter that init creates.
        initExtra();
        init();
        request();
    }

    protected void initExtra() {

    }

    private void init() {
        oid = getIntent().getStringExtra(EXTRA_OBJ_ID);
        otype = getIntent().getStringExtra(EXTRA_OBJ_TYPE);
        oname = getIntent().getStringExtra(EXTRA_OBJ_NAME);
        orate = getIntent().getFloatExtra(EXTRA_OBJ_RATE, 0);
        mSwipeLayout = findViewById(R.id.swipe_container);
        mListView = findViewById(R.id.listView);
        // Both header callbacks end in requests that report to myReviewWrapBaseReqCallback.
        mHeaderView = new EvaluationHeaderView(this, oname, new EvaluationHeaderView.SubmitCallBack() {
            @Override
            public void submit(String content, float rate) {
                comment(content, rate);
            }

            @Override
            public void editSubmit(String id, String content, float rate) {
                editComment(id, content, rate);
            }
        });
        // The header is added before setAdapter, which older ListView versions require.
        mListView.addHeaderView(mHeaderView);
        // The header stores this rate and shows it only in the TYPE_NOT_ATTENDED state.
        mHeaderView.setRate(orate);
        if (mSwipeLayout != null) {
            mSwipeLayout.setOnRefreshListener(onRefreshLIstener);
            mSwipeLayout.setProgressViewOffset(false, 0, XUtil.dip2px(this, 24));
        }
        mAdapter = new BaseAdapter() {

            @Override
            public int getCount() {

                // No reviews with showEmptyView set gives 1 placeholder row; otherwise the count
                // is the list size.
                return mReviewList.size() == 0 && showEmptyView ? 1 : mReviewList.size();
            }

            @Override
            public Object getItem(int position) {
                // With an empty list the placeholder row's item is just its position.
                return mReviewList.size() > 0 ? mReviewList.get(position) : position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View rewRootView = null;

                // The placeholder is inflated without a tag, so the check below never reuses it as
                // a review row.
                if (mReviewList.size() == 0 && showEmptyView) {
                    rewRootView = View.inflate(EvaluationActivity.this, R.layout.item_evaluation_empty_view,null);

                    return rewRootView;
                }
                // A recycled view with no tag is the placeholder, so a fresh review row is
                // inflated instead.
                if (convertView == null || convertView.getTag() == null) {
                    convertView = View.inflate(EvaluationActivity.this, R.layout.item_review, null);

                    ViewHolder viewHolder = new ViewHolder(convertView);

                    convertView.setTag(viewHolder);

                    rewRootView = convertView;
                } else {
                    rewRootView = convertView;
                }
                ViewHolder viewHolder = (ViewHolder) rewRootView.getTag();

                viewHolder.setData(mReviewList.get(position));


                // Reaching the last item loads the next page while more remain
                if (position == mReviewList.size() - 1 && null != mStatus && !isLoading
                        && (pageno + 1) * pagesize < mStatus.total_num) {
                    // With pagesize 20 and total_num 45, pages 0 and 1 each load another page (20
                    // < 45, 40 < 45), and page 2 stops (60 < 45 is false).
                    loadData();
                }
                return rewRootView;
            }

        };

        mListView.setAdapter(mAdapter);

        // Built once and reused by comment and editComment. On status code 0 it shows a toast,
        // puts the saved review in the header and reloads from page 0. The list response then
        // rebuilds the header through refreshHeader. onCompleted closes the waiting dialog those
        // methods open.
        myReviewWrapBaseReqCallback = new BaseReqCallback<MyReviewWrap>() {
            @Override
            public void onSuccess(BaseWrap resp) {
                super.onSuccess(resp);
                if (resp != null) {
                    MyReviewWrap mrw = (MyReviewWrap) resp;

                    if (mrw.jmStatus != null && mrw.jmStatus.code == 0) {
                        Toast.makeText(getApplicationContext(), R.string.evaluation_submit_sucess, Toast.LENGTH_SHORT).show();
                        mHeaderView.setMyReview(mrw.review);

                        refresh();
                        isReview = true;
                    }
                }


            }

            @Override
            public void onFailed(String errorMsg) {
                super.onFailed(errorMsg);
                Toast.makeText(getApplicationContext(), R.string.app_request_failed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                DialogUtil.dismissDialog();

            }

            @Override
            public Class getWrapClass() {
                return MyReviewWrap.class;
            }
        };
    }

    private BaseReqCallback<MyReviewWrap> myReviewWrapBaseReqCallback;

    /**
     * Opens a waiting dialog and hides the keyboard before the request; the shared callback closes
     * the dialog.
     */
    private void comment(String content, float rate) {
        DialogUtil.waitingDialog(this);
        XUtil.hideKeyboard(this);

        ReviewReq.comment(this, oid, otype, content, rate, myReviewWrapBaseReqCallback);
    }

    /**
     * An edit is addressed by the review id, not by oid and otype.
     */
    private void editComment(String id, String content, float rate) {
        DialogUtil.waitingDialog(this);
        XUtil.hideKeyboard(this);

        ReviewReq.editComment(this, id, content, rate, myReviewWrapBaseReqCallback);
    }

    private void request() {
        // The user's own review is fetched alongside the first page (loadData below). Both
        // responses call refreshHeader, so the header ends up showing the review whichever
        // response arrives last.
        ReviewReq.reviewUser(this, oid, otype, new BaseReqCallback<MyReviewWrap>() {
            @Override
            public void onSuccess(BaseWrap resp) {
                super.onSuccess(resp);
                if (resp != null) {
                    MyReviewWrap rw = (MyReviewWrap) resp;
                    mHeaderView.setMyReview(rw.review);

                    refreshHeader(mReviewList.size());
                }
            }

            @Override
            public void onFailed(String errorMsg) {
                super.onFailed(errorMsg);
            }

            @Override
            public void onCompleted() {
                super.onCompleted();

            }

            @Override
            public Class getWrapClass() {
                return MyReviewWrap.class;
            }
        });
        loadData();
    }


    SwipeRefreshLayout.OnRefreshListener onRefreshLIstener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refresh();
        }
    };

    /**
     * Clearing mStatus and pageno makes loadData request page 0 and empty the list first.
     */
    private void refresh() {
        mStatus = null;
        pageno = 0;
        loadData();
    }

    private void refreshHeader(int reviewNum) {
        mHeaderView.setType(getHeaderType(), reviewNum);
        // The placeholder row is used only when the user can still review and no reviews exist.
        showEmptyView = getHeaderType() == EvaluationHeaderView.TYPE_NOT_EVALUATED && reviewNum == 0;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * -1 matches none of the header's type constants, so setType then applies only its common
     * reset.
     */
    protected int getHeaderType() {

        return -1;
    }

    /**
     * True only when the header holds a review with a non-empty id, since setMyReview stores null
     * otherwise.
     */
    protected boolean isEvaluated() {
        return mHeaderView.getMyReview() != null;
    }

    /**
     * After a page has loaded, the next page is the response's pageno plus one; for example,
     * mStatus.pageno 1 requests page 2. The spinner is turned on only for these later pages.
     */
    private void loadData() {

        if (mStatus != null) {
            pageno = mStatus.pageno;
            pageno++;

            if (mSwipeLayout != null) {
                mSwipeLayout.setRefreshing(true);
            }
        }

        // Emptying the list on page 0 stops a refresh from appending duplicates.
        if (pageno == 0) {
            mReviewList.clear();
            mAdapter.notifyDataSetChanged();
        }
        // Cleared again in onCompleted.
        isLoading = true;

        ReviewReq.reviewList(this, oid, otype, pagesize + "", pageno + "", new BaseReqCallback<ReviewWrap>() {
            @Override
            public void onSuccess(BaseWrap resp) {
                super.onSuccess(resp);
                if (resp != null) {
                    ReviewWrap rw = (ReviewWrap) resp;

                    // Replaced by each response; its pageno drives the next request.
                    mStatus = rw.jmStatus;
                    mReviewList.addAll(rw.reviews);
                    mAdapter.notifyDataSetChanged();
                    refreshHeader(mReviewList.size());
                }
            }

            @Override
            public void onFailed(String errorMsg) {
                super.onFailed(errorMsg);
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                // Lets the adapter start the next page and stops the spinner once the request
                // finishes.
                isLoading = false;
                if (mSwipeLayout != null) {
                    mSwipeLayout.setRefreshing(false);
                }

            }

            @Override
            public Class getWrapClass() {
                return ReviewWrap.class;
            }
        });
    }

    /**
     * Caches a review row's views and is stored in the row's tag for reuse.
     */
    class ViewHolder {
        /**
         * Set by setData so the avatar click opens the home page of the user last bound to this
         * row.
         */
        public GlobalContact user;
        public ImageView imageViewAvatar;
        public TextView textViewUserName;
        public TextView textViewCreatedAt;
        public TextView textViewComment;
        public RatingBar ratingBar;

        public ViewHolder(View rootView) {
            imageViewAvatar = rootView.findViewById(R.id.imageViewAvatar);
            textViewUserName = rootView.findViewById(R.id.textViewUserName);
            textViewCreatedAt = rootView.findViewById(R.id.textViewCreatedAt);
            textViewComment = rootView.findViewById(R.id.textViewComment);
            ratingBar = rootView.findViewById(R.id.ratingBar);

            imageViewAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    XUtil.startHomePage(EvaluationActivity.this, user.id);
                }
            });
        }

        public void setData(JMReview review) {
            user = review.user;
            // The avatar URL is made absolute and falls back to the default avatar image.
            ImageManager.setImageToView(helper.getFullUrl(
                    review.user.avatar.avatar_l),
                    imageViewAvatar, R.drawable.default_avatar);
            textViewCreatedAt.setText(helper.toTimeAgo(review.getTimeAt()));
            textViewUserName.setText(review.user.name);
            textViewComment.setText(review.content);

            ratingBar.setRating(review.rate);
        }
    }
}
