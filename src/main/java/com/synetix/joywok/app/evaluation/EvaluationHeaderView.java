/*
 * Header above the review list where the user rates and comments, driven by one of four type
 * constants given to setType. setType first resets every control to a common visible, enabled
 * state, then the switch adapts it to the type. The owner calls setMyReview before setType so the
 * stored review can fill the evaluated state. Listeners on the rating bar and text field change
 * the submit button's look, and the button calls submit. submit sends a new review, enters edit
 * mode, or sends an edit through SubmitCallBack, and it locks the controls until the next setType.
 */
package com.synetix.joywok.app.evaluation;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.data.JMReview;

import org.apache.commons.lang3.StringUtils;

public class EvaluationHeaderView extends RelativeLayout {
    /**
     * Values passed to setType; any other value gets only the common reset.
     */
    public static final int TYPE_HAS_NOT_STARTED   = 0;// 0 活动还没有开始，不能评价
    public static final int TYPE_NOT_EVALUATED     = 1;// 可以进行评价
    public static final int TYPE_HAS_BEEN_EVALUATED =2 ;// 已经评价过
    public static final int TYPE_NOT_ATTENDED       = 3 ;// 未参与本次活动，不能评价
    /**
     * Stays TYPE_HAS_NOT_STARTED until setType runs, so submit sends nothing before then.
     */
    private int mType = TYPE_HAS_NOT_STARTED;

    private ImageView mImageViewAvatar;
    private TextView mTextViewName;
    private RatingBar mRatingBar;
    private EditText mEditText;
    private Button mButtonSubmit;
    private TextView mTextViewEmpty;
    private View mLayoutHistoricalEvaluation;// 所有评价
    private TextView mTextViewHistoricalEvaluation;
    private ImageView mImageViewHasBeenEvaluated;

    private String mName;
    private Context mContext;
    /**
     * Overall rating from the owner, shown only in the TYPE_NOT_ATTENDED state.
     */
    private float rate;
    /**
     * The user's own review or null; it never holds a review whose id is empty.
     */
    private JMReview myReview;

    private SubmitCallBack submitCallBack;

    public EvaluationHeaderView(Context context, String name, SubmitCallBack submitCallBack) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view makes the layout's children its own, so findViewById in init
        // finds them.
        inflater.inflate(R.layout.header_view_events_evaluation, this, true);
        mContext = context;
        mName = name;
        this.submitCallBack = submitCallBack;
        init();
    }

    private void init() {
        mImageViewAvatar = findViewById(R.id.imageViewAvatar);
        mTextViewName = findViewById(R.id.textView_title);
        mRatingBar = findViewById(R.id.ratingBar);
        mEditText = findViewById(R.id.editText);
        mButtonSubmit = findViewById(R.id.button_submit);
        mLayoutHistoricalEvaluation = findViewById(R.id.layout_historical_evaluation);
        mTextViewHistoricalEvaluation = findViewById(R.id.textView_historical_evaluation);
        mTextViewEmpty = findViewById(R.id.textView_empty);
        mImageViewHasBeenEvaluated = findViewById(R.id.imageView_has_been_evaluated);

        mTextViewName.setText(mName);
        // Only the button's background changes here; submit repeats its own checks, so a blue
        // button alone does not send anything.
        mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                if (StringUtils.isEmpty(mEditText.getText().toString().trim())) {
                    mButtonSubmit.setBackgroundResource(R.drawable.blue_button_disable);
                } else {
                    mButtonSubmit.setBackgroundResource(R.drawable.blue_button);
                }
            }
        });
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The enabled look needs non-blank trimmed text and a rating above 0.
                if (StringUtils.isEmpty(charSequence.toString().trim()) || mRatingBar.getRating() <= 0) {
                    mButtonSubmit.setBackgroundResource(R.drawable.blue_button_disable);
                } else {
                    mButtonSubmit.setBackgroundResource(R.drawable.blue_button);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        mButtonSubmit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
    }
    /**
     * True after edit() makes an evaluated header editable; every setType resets it to false.
     */
    private boolean isEditSubmit;

    /**
     * In the evaluated state the first press only calls edit(). The next press sends editSubmit
     * with myReview.id, if the rating is above 0, the text is not blank, and a callback and review
     * exist. In any other state a new review is sent only for TYPE_NOT_EVALUATED; for example,
     * TYPE_HAS_NOT_STARTED sends nothing.
     */
    private void submit() {
        if (mType == TYPE_HAS_BEEN_EVALUATED){
            if (isEditSubmit) {
                if (mRatingBar.getRating() > 0
                    && !StringUtils.isEmpty(mEditText.getText().toString().trim())
                    && submitCallBack != null
                    && myReview != null) {

                // Controls are locked before the callback fires and stay locked until setType
                // rebuilds the header.
                submitting(true);
                submitCallBack.editSubmit(myReview.id,mEditText.getText().toString().trim(),mRatingBar.getRating());
                }
            }else {
                edit();
            }
        }else {
            if (mRatingBar.getRating() > 0
                    && !StringUtils.isEmpty(mEditText.getText().toString().trim())
                    && submitCallBack != null
            && mType == TYPE_NOT_EVALUATED) {
                submitting(true);
                submitCallBack.submit(mEditText.getText().toString().trim(), mRatingBar.getRating());
            }
        }

        }


    /**
     * Only stored; it takes effect at the next setType with TYPE_NOT_ATTENDED.
     */
    public void setRate(float rate) {
        this.rate = rate;
    }

    public void setMyReview(JMReview myReview) {
        // A review without an id counts as no review, for isEvaluated and for the edit path.
        if (myReview == null || StringUtils.isEmpty(myReview.id)) {
            this.myReview = null;
        } else {
            this.myReview = myReview;
        }
    }

    public JMReview getMyReview() {
        return this.myReview;
    }

    /**
     * Passing false changes nothing; only setType restores the controls.
     */
    protected void submitting(boolean isSubmitting) {
        if (isSubmitting) {
            mRatingBar.setIsIndicator(true);
            mButtonSubmit.setBackgroundResource(R.drawable.blue_button_disable);
            mButtonSubmit.setText(R.string.evaluation_submitting);
            mEditText.setEnabled(false);
        }
    }

    public void setType(int type, int reviewsNum) {
        mType = type;

        mEditText.setVisibility(VISIBLE);
        mEditText.setEnabled(true);
        mButtonSubmit.setVisibility(VISIBLE);
        mLayoutHistoricalEvaluation.setVisibility(View.VISIBLE);
        mImageViewHasBeenEvaluated.setVisibility(View.GONE);
        // The rating starts at 0 here, and the evaluated and not-attended cases set their own
        // value.
        mRatingBar.setRating(0);

        String format = mContext.getString(R.string.evaluation_historical);
        // The review count is substituted into the evaluation_historical format string.
        format = String.format(format, reviewsNum);
        mTextViewHistoricalEvaluation.setText(format);

        mButtonSubmit.setText(R.string.evaluation_submit);
        mButtonSubmit.setBackgroundResource(R.drawable.blue_button);

        if (reviewsNum == 0) {
            mTextViewEmpty.setVisibility(View.VISIBLE);
        } else {
            mTextViewEmpty.setVisibility(View.GONE);
        }
        // Each rebuild leaves edit mode, so the next press in the evaluated state calls edit()
        // again.
        isEditSubmit = false;

        switch(type) {
            case TYPE_HAS_NOT_STARTED:
                mRatingBar.setIsIndicator(true);
                mEditText.setVisibility(INVISIBLE);
                mButtonSubmit.setVisibility(GONE);
                mLayoutHistoricalEvaluation.setVisibility(View.GONE);
                mTextViewEmpty.setText(R.string.evaluation_empty_des_2);
                break;
            case TYPE_NOT_EVALUATED:
                mRatingBar.setIsIndicator(false);
                mTextViewEmpty.setText(R.string.evaluation_empty_des_1);
                mTextViewEmpty.setVisibility(View.GONE);
                // Starts with the disabled look because the rating was just reset to 0.
                mButtonSubmit.setBackgroundResource(R.drawable.blue_button_disable);
                break;
            case TYPE_HAS_BEEN_EVALUATED:
                // The saved rating and text appear only if setMyReview ran before this call.
                if(myReview != null) {
                    mRatingBar.setRating(myReview.rate);
                    mEditText.setText(myReview.content);
                }
                mRatingBar.setIsIndicator(true);
                mImageViewHasBeenEvaluated.setVisibility(View.VISIBLE);
                // The text stays hidden until edit() shows it again.
                mEditText.setVisibility(View.GONE);
                mTextViewEmpty.setVisibility(View.GONE);
                mButtonSubmit.setText(R.string.evaluation_edit);
                break;
            case TYPE_NOT_ATTENDED:
                mRatingBar.setRating(rate);
                mRatingBar.setIsIndicator(true);
                mEditText.setVisibility(View.GONE);
                mButtonSubmit.setVisibility(GONE);
                mEditText.setVisibility(View.GONE);
                mTextViewEmpty.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Makes the rating editable and shows the text prefilled by setType, so the next press takes
     * the editSubmit path.
     */
    private void edit(){
        isEditSubmit = true;
        mRatingBar.setIsIndicator(false);
        mEditText.setVisibility(View.VISIBLE);
        mButtonSubmit.setText(R.string.evaluation_submit);
    }

    /**
     * Implemented by EvaluationActivity: submit creates a review, and editSubmit changes the
     * review with the given id.
     */
    interface SubmitCallBack {
        void submit(String content,float rate);
        void editSubmit(String id,String content,float rate);
    }
}
