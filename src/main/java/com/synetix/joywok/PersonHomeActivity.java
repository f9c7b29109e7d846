/*
 * Shows a user's profile: cover, avatar, name, a job line, score, rank and grade, with links to
 * related screens. The user id comes from the uid intent extra and falls back to the current
 * user's id. initData requests that user's info, and one shared callback passes both cached and
 * network responses through onSuccess into mUserDetail and setData. A UserEditInformation event
 * reruns initData, and onDestroy cancels the requests grouped under this activity.
 */
package com.synetix.joywok;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.contact.FollowActivity;
import com.synetix.joywok.data.JMUserDetail;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.UserinfoWrap;
import com.synetix.joywok.events.UserEvent;
import com.synetix.joywok.homepage.MyQRCodeActivity;
import com.synetix.joywok.homepage.MyWorkPointsActivity;
import com.synetix.joywok.homepage.PersonalInformationActivity;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.CircleImageView;
import com.synetix.joywok.net.UsersReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.net.core.RequestManager;
import com.synetix.joywok.support.ImageManager;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.util.XUtil;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PersonHomeActivity extends BaseActionBarActivity {
    @BindView( R.id.imageView_back )
    ImageView imageViewBack;
    @BindView( R.id.imageview_top )
    ImageView imageviewTop;
    @BindView( R.id.imageview_avatar )
    CircleImageView imageviewAvatar;
    @BindView( R.id.textView_name )
    TextView textViewName;
    @BindView( R.id.textView_job )
    TextView textViewJob;
    @BindView( R.id.textView_work_points )
    TextView textViewWorkPoints;
    @BindView( R.id.layout_work_points )
    LinearLayout layoutWorkPoints;
    @BindView( R.id.textView_ranking )
    TextView textViewRanking;
    @BindView( R.id.layout_ranking )
    LinearLayout layoutRanking;
    @BindView( R.id.textView_level )
    TextView textViewLevel;
    @BindView( R.id.layout_level )
    LinearLayout layoutLevel;
    @BindView( R.id.layout_work )
    LinearLayout layoutWork;
    @BindView( R.id.layout_body )
    RelativeLayout layoutBody;
    @BindView( R.id.layout_user_info )
    LinearLayout layoutUserInfo;
    @BindView( R.id.personal_information )
    TextView personalInformation;
    @BindView( R.id.work_points )
    TextView workPoints;
    @BindView( R.id.my_follow )
    TextView myFollow;
    @BindView( R.id.follow_me )
    TextView followMe;
    @BindView( R.id.my_qrcode )
    TextView myQrcode;
    private JMUserDetail mUserDetail;
    /**
     * Intent extra key that callers use to pass the id of the user to show.
     */
    public static String UID="uid";
    /**
     * Set once in onCreate, from the extra or else from the logged-in user; initData sends no
     * request when it is empty.
     */
    public String uid;
    private JWDataHelper helper = JWDataHelper.shareDataHelper();

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_person_home );
        ButterKnife.bind( this );
        uid=getIntent().getStringExtra(UID);
        if(uid==null){
            uid=helper.getUser().id;
        }
        fullWindow();
        initData();
        // hasEnterprise is read only here, so a later change does not show or hide the work and
        // user info sections again.
        if(!MainActivity.hasEnterprise){
            layoutUserInfo.setVisibility( View.GONE );
            layoutWork.setVisibility( View.GONE );
        }
    }

    /**
     * Shared by every initData call, so a reload triggered by an event writes into the same
     * mUserDetail and views.
     */
    RequestCallback<UserinfoWrap> callback = new BaseReqCallback<UserinfoWrap>() {

        // Cached data goes through the same path as a fresh response, and returning true marks the
        // cached result as handled.
        @Override
        public boolean onCachBack( BaseWrap wrap ) {
            this.onSuccess( wrap );
            Lg.d( "wrap--cach" + wrap );
            return true;
        }

        @Override
        public void onSuccess( BaseWrap wrap ) {
            super.onSuccess( wrap );
            // A null wrap leaves the screen unchanged; a non-null wrap is cast to UserinfoWrap,
            // the type getWrapClass declares.
            if ( wrap != null ) {
                UserinfoWrap userinfo = (UserinfoWrap) wrap;
                mUserDetail = userinfo.jmUserDetail;
                setData();
            }
        }

        @Override
        public Class getWrapClass() {
            return UserinfoWrap.class;
        }
    };
    /**
     * Runs on the main thread because the refetch ends in setData, which updates views; reloading
     * makes profile edits made elsewhere appear here.
     */
    @Subscribe( threadMode = ThreadMode.MAIN )
    public void onUserEvent( UserEvent.UserEditInformation event ) {
            initData();

    }
    private void initData(){
        if(!TextUtils.isEmpty( uid )) {
            UsersReq.userInfo( this , uid , callback , this );
        }
    }
    /**
     * Called only from onSuccess, right after mUserDetail is assigned from the response.
     */
    private void setData() {
        if(mUserDetail.mobile_cover != null) {
            ImageManager.setImageToView(helper.getFullUrl(mUserDetail.mobile_cover), imageviewTop, R.drawable.default_gray_back, helper.getLayoutSize(imageviewTop), false);
        }
        if(mUserDetail.avatar!=null){
            ImageManager.setImageToView( helper.getFullUrl( mUserDetail.avatar.avatar_l ), imageviewAvatar, R.drawable.default_avatar, helper.getLayoutSize( imageviewAvatar ), false );
        }
        textViewName.setText( mUserDetail.name );
        // Builds the job line from the title and the first department: title T and department D
        // give "T, D", a title alone gives "T", a department alone gives "D", and neither gives an
        // empty string.
        String jobText="";
        if( !StringUtils.isEmpty(mUserDetail.title) ) {
            jobText=mUserDetail.title;
        }
        if(mUserDetail.depts!=null && mUserDetail.depts.length>0){
            if( !StringUtils.isEmpty(jobText) ){
                jobText=jobText + ", "+mUserDetail.depts[0].name;
            } else {
                jobText=mUserDetail.depts[0].name;
            }
        }
        textViewJob.setText( jobText );
        // Appending an empty string makes setText receive text; if score is an int, setText(int)
        // would treat the value as a string resource id.
        textViewWorkPoints.setText( mUserDetail.score + "" );
        textViewRanking.setText( mUserDetail.rank );
        textViewLevel.setText( mUserDetail.grade );
    }

    private void fullWindow() {
        XUtil.layoutFullWindow( this );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the request group keyed by this activity, the same object passed as the last
        // argument to UsersReq.userInfo.
        RequestManager.cancelReqGroup( this, this );
    }

    /**
     * Only the personal information entry passes mUserDetail, as the "UserDetail" extra, and it is
     * null until the first response arrives. The two follow entries open the same screen with a
     * "type" extra of YOU_FOLLOW or FOLLOW_YOU.
     */
    @OnClick( { R.id.imageView_back, R.id.personal_information, R.id.work_points, R.id.my_follow, R.id.follow_me, R.id.my_qrcode, R.id.textView_app_setting } )
    public void onClick( View view ) {
        switch ( view.getId() ) {
            case R.id.imageView_back:
                finish();
                break;
            case R.id.personal_information:
                Intent intent = new Intent( this , PersonalInformationActivity.class );
                intent.putExtra( "UserDetail",mUserDetail );
                startActivity( intent );
                break;
            case R.id.work_points:
                intent = new Intent( this , MyWorkPointsActivity.class );
                startActivity( intent );
                break;
            case R.id.my_follow:
                intent = new Intent( this , FollowActivity.class );
                intent.putExtra( "type" , FollowActivity.YOU_FOLLOW );
                startActivity( intent );
                break;
            case R.id.follow_me:
                intent = new Intent( this , FollowActivity.class );
                intent.putExtra( "type" , FollowActivity.FOLLOW_YOU );
                startActivity( intent );
                break;
            case R.id.my_qrcode:
                intent = new Intent( this , MyQRCodeActivity.class );
                startActivity( intent );
                break;
            case R.id.textView_app_setting:
                intent = new Intent( this, AppSettingActivity.class );
                startActivity( intent );
                break;
            default:
                break;
        }
    }
}
