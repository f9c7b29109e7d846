/*
 * Runs a group video call over a Janus room for one XMPP group chat. onCreate reads the intent
 * extras and puts the current user at index 0 of the member list. It then requests the room id
 * from the server while the views build the local render surface, and mHandler starts the Janus
 * connection only after both have finished. Janus callbacks and XMPP status events then add and
 * remove members and update their views. hangup sends a leaving or cancel signal and finishes, and
 * onDestroy releases the wake lock, the ringing, the controls and Janus. The static mGroupJid
 * stays non-empty for as long as a call activity is alive.
 */
package com.synetix.joywok.yochat.media;

import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.synetix.joywok.R;
import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.cfg.XmppStatusCode;
import com.synetix.joywok.contact.selector.GlobalContactSelectorHelper;
import com.synetix.joywok.dao.GlobalContactDao;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.JanusRoomWrap;
import com.synetix.joywok.enums.MediaCallType;
import com.synetix.joywok.events.XmppEvent;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.JanusReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.support.JanusMUCHelper;
import com.synetix.joywok.support.jwrtc.RendererGuiManager;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.util.XUtil;
import com.synetix.joywok.xmpp.XMPPService;
import com.synetix.joywok.yochat.JWChatTool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.webrtc.VideoRenderer;

public class MUCVideoActivity extends BaseAVChatActivity {
	public static final String EXTRA_GROUP_JID = "extra_group_jid";
	public static final String EXTRA_OPEN_VIDEO = "extra_open_video";
	public static final String EXTRA_INVITER = "extra_inviter";
	public static final String EXTRA_MEMBERS = "extra_group_members";
	public static final String EXTRA_MEMBER_JOIN_MODE = "extra_member_join_mode";
	/**
	 * Invite mode reads the inviter and the member list from the intent; proactive mode reads
	 * neither, so the list begins with only the current user and grows as others publish.
	 */
	public static final int MEMBER_JOIN_MODE_INVITE= 1;
	public static final int MEMBER_JOIN_MODE_PROACTIVE= 2;
	
	/**
	 * Includes the current user, who always sits in mAllMembers; with 4 entries, inviteNewUser
	 * allows 9 - 4 = 5 more.
	 */
	public static final int MAX_INVITE_MEMBER_COUNT = 9;
	
	public static final String EXTRA_REQ_CODE = "extra_req_code";
	/**
	 * The contact selector hands its result back by relaunching this activity with this code, so
	 * it arrives in onNewIntent rather than onActivityResult.
	 */
	private static final int INTENT_REQ_INVITE = 11;
	
	
	/**
	 * These two message codes feed the gate in mHandler; the connection starts only after both
	 * have arrived.
	 */
	private static final int MSG_WHAT_INIT_VIEW_OVER = 1;
	private static final int MSG_WHAT_REQ_ROOM_SUCCESS = 2;
	
	/**
	 * Static, so inChating and getGroupJid can read it without an instance; readArgs sets it and
	 * onDestroy clears it.
	 */
	private static  String mGroupJid = null;
	private GlobalContact mUser = null;
	private boolean isInviter = false;
	/**
	 * Stays 0 until the room request succeeds; the callback treats any value of 0 or below as a
	 * failure.
	 */
	private long mRoomId = 0;
	/**
	 * After checkMyTurnInList, index 0 holds mUser, so a size of 1 means nobody else remains in
	 * the call.
	 */
	private ArrayList<GlobalContact> mAllMembers = null;
	
	private RelativeLayout mMembersLayout = null;
	private GLSurfaceView mSurfaceView = null;
	
	private JanusMUCHelper mJanusHelper = null;
	private  VideoRenderer.Callbacks localRender = null;
	
	private PowerManager.WakeLock mWakeLock = null;
	private RingingManager mRingingManager = null;
	
	/**
	 * Set only by the EVENT_JOINED callback; hangup releases Janus and reports the call length
	 * only when this is true.
	 */
	private boolean hasJoined = false;
	private MUCVideoControlViewHandler mControlViewHandler = null;
	private MembersViewManager mMembersViewManager = null;
	
	private MediaSignalSender mSignalSender2 = null;
	private GlobalContact mInviter = null;
	private boolean openVideo = true;
	
	/**
	 * The default applies when the intent carries no join mode extra.
	 */
	private  int mMemberJoinMode = MEMBER_JOIN_MODE_INVITE;
	
	@Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        
        // Every later step uses mGroupJid and the join mode, so a bad intent finishes the activity
        // before any view or network work starts.
        if(!readArgs()) {
			Lg.e("MUCVideoActivity/params error !");
			finish();
			return;
		}
		mUser = GlobalContact.getContact(JWDataHelper.shareDataHelper().getUser());
		checkMyTurnInList();
		// This must be computed before initViews, because the waiting text and MembersViewManager
		// both read it.
		isInviter = (mMemberJoinMode == MEMBER_JOIN_MODE_INVITE && mInviter != null && mUser.id.equals(mInviter.id));
      
		// Hide system stuff.
        XUtil.hideStatusBar(this);
        setContentView(R.layout.act_group_vedio_chat);
        initViews();
        
        // The request is asynchronous; its success reaches mHandler as MSG_WHAT_REQ_ROOM_SUCCESS.
        reqRoomIdWithGroupId();
        
        // The sender is created after initViews because mMembersViewManager must already exist to
        // receive it.
        mSignalSender2 = new MediaSignalSender(this, mGroupJid, MediaCallType.videochat);
        mMembersViewManager.setSingalSender(mSignalSender2);
        
        if(mWakeLock == null) {
        	PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE); 
            // Keeps the screen on and bright for the whole call; onDestroy releases it if it is
            // still held.
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "YOCHAT"); 
        } 
        mWakeLock.acquire();
        
        // Only the member who started an invite-mode call sends the XMPP invitations.
        if (isInviter) {
        	sendXmppInvite();
        }
        if(mMemberJoinMode == MEMBER_JOIN_MODE_PROACTIVE) {
        	mControlViewHandler.setActiveJoinIntroVisibility(true);
        }
        
        // The inviter and proactive joiners hear ringing while they wait; the first remote
        // publisher or onDestroy stops it.
        if(isInviter || mMemberJoinMode == MEMBER_JOIN_MODE_PROACTIVE) {
        	
        	mRingingManager = new RingingManager(this);
        	mRingingManager.ring();
        	
        }
       
        XMPPService.joinMUC(mGroupJid);
        
    }
	
	
	@Override
    protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Intents without the code default to 0 and are ignored.
		int reqCode = intent.getIntExtra(EXTRA_REQ_CODE, 0);
		if(reqCode == INTENT_REQ_INVITE) {
			ArrayList<GlobalContact> result = (ArrayList<GlobalContact>) intent.getSerializableExtra("extra_result_list");
			if(result != null && result.size() > 0) {
				doInvite(result);

			}
		}
    }
   

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Teardown runs before super.onDestroy so that the views and the handler are still in
        // place while Janus and the surface are released.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        
        stopRing();

        if (mControlViewHandler != null) {
            mControlViewHandler.release();
        }
        
        releaseJanus();

        
        super.onDestroy();
        // mGroupJid is cleared only after teardown, so inChating reports true until the activity
        // is fully destroyed.
        mGroupJid = null;
        
    }

    @Override
    public void onBackPressed() {
        // Back does not end the call; it only shrinks the call view through zoomOut.
        zoomOut();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
    }

    
    public static boolean inChating() {
    	return !TextUtils.isEmpty(mGroupJid);
    }
    
    public static String getGroupJid() {
    	return mGroupJid;
    }
    private void stopRing() {
    	if(mRingingManager != null) {
			mRingingManager.stop();
			mRingingManager = null;
		}
    }
   
    /**
     * The full roster goes out with the invite, but the copy minus the current user's entry sets
     * who receives it, so the inviter does not invite themselves.
     */
    private void sendXmppInvite() {
    	List<GlobalContact> toUsers = new ArrayList<>(mAllMembers);
		toUsers.remove(mUser);
		mSignalSender2.sendInviteForMucConference(mAllMembers, toUsers, false);
    }
    
    /**
     * Scans the roster and fixes each avatar it passes; a uid that is not in the roster falls back
     * to the contact DAO, which can still return null.
     */
    private GlobalContact getMemberById(String uid) {
    	GlobalContact contact = null;
    	if(mAllMembers != null && mAllMembers.size() > 0) {
    		for(int i= 0; i < mAllMembers.size(); i++) {
        		contact = mAllMembers.get(i);
    			contact.fixUserAvatar();
        		if(contact.id.equals(uid)) {
        			return contact;
        		}
        	}
    	}
    	contact = GlobalContactDao.getInstance().queryContact(uid);
    	
    	return contact;
    }
    
    private void doOnOthersAllLeave() {
		hangup();
	}
    
    /**
     * The flags allow the two messages to arrive in either order. For example, if EGL becomes
     * ready first, initViewOver is true and reqRoomSuccess is false, so it waits; the room reply
     * then makes both true and connects. inited stops a second connect if a message repeats.
     */
    private Handler mHandler = new Handler() {
    	boolean initViewOver = false;
    	boolean reqRoomSuccess = false;
    	boolean inited = false;
    	@Override 
    	public void handleMessage(Message msg) {	
    		super.handleMessage(msg);
    		switch(msg.what) {
    		case  MSG_WHAT_INIT_VIEW_OVER:
    			initViewOver = true;
    			if(!inited && initViewOver && reqRoomSuccess) {
    				inited = true;
    				connectJanusAndJoin();
    			}
    			break;
    		case MSG_WHAT_REQ_ROOM_SUCCESS:
    			reqRoomSuccess = true;
    			if(!inited && initViewOver && reqRoomSuccess) {
    				inited = true;
    				connectJanusAndJoin();
    			}
    			break;
    		}
    	}
    };
    
  private JanusMUCHelper.JanusMucCallback mJanusMucCallback = new JanusMUCHelper.JanusMucCallback() {
	// Belongs to this callback instance, so the timer start, the ring stop and the hiding of the
	// intro happen on the first remote publisher only.
	private boolean timerStarted = false;
	@Override
	public void onEvent(int msg) {
		switch (msg) {
			case JanusMUCHelper.JanusMucCallback.EVENT_JOINED:
				hasJoined = true;
				mSignalSender2.sendJoinedConference();
				break;
			default:
				break;
		}
	}
	@Override
	public void onNewRemotePublisher(JanusMUCHelper.Publisher publisher) {
		if(!timerStarted) {
			timerStarted = true;
			mControlViewHandler.startTimer();
			
			stopRing();
			
			mControlViewHandler.setActiveJoinIntroVisibility(false);
		}
		
		mMembersViewManager.addNewSurfaceViewForPublisher(publisher);
		GlobalContact member = getMemberById(publisher.uid);
		if(member != null) {
			String info = getString(R.string.muc_video_joined, member.name);
			mControlViewHandler.updateActiveInfoViewInMain(info);
			
			// In invite mode the publisher is already in the roster, so only proactive calls add
			// joiners here.
			if(mMemberJoinMode == MEMBER_JOIN_MODE_PROACTIVE) {
				mAllMembers.add(member);
			}
		}
		
	}
	
	@Override
	public void onRemotePublisherLeave(BigInteger publisherId) {
		GlobalContact member  = mMembersViewManager.getMemberByPublisherId(publisherId);
		if(member != null) {
			if(mAllMembers != null) {
				mAllMembers.remove(member);
			}
			String info = getString(R.string.muc_video_quit, member.name);
			mControlViewHandler.updateActiveInfoViewInMain(info);
		}
		mMembersViewManager.doOnRemotePublisherLeave(publisherId);
		if(mAllMembers.size() == 1) {
			doOnOthersAllLeave();
		}
	}
	
	@Override
	public void onLocalStream(boolean hasVideoTrack) {
		mMembersViewManager.doOnUserVideoLoad(mUser.id);
	}
	
	@Override
	public void onRemoteStream(JanusMUCHelper.Publisher publisher, boolean hasVideoTrack) {
		mMembersViewManager.doOnUserStreamLoad(publisher.uid);
	}
	
	@Override
	public void onRemoteVideo(JanusMUCHelper.Publisher publisher) {
		mMembersViewManager.doOnUserVideoLoad(publisher.uid);
	}
};

 
  private MUCVideoControlViewHandler.ChatDurationChangListener mChatDurationChangListener = new MUCVideoControlViewHandler.ChatDurationChangListener() {
	@Override
	public void onChatDuration(int second) {
		updateFloatingTime(second);
	}
};
  
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onStatusMsg(final XmppEvent.ReceivedStatusMsg msg) {
		// 过滤到其他群组消息
		String fromGid = JWChatTool.getIdFromJID(msg.fromJid);
		String curGid = JWChatTool.getIdFromJID(mGroupJid);
		// Only the id part of each JID is compared, so status messages from other groups are
		// dropped.
		if (!curGid.equals(fromGid)) {
			return;
		}

		if (msg.statusCode == XmppStatusCode.CODE_CONFERENCE_REJECT) {
			// The refusing user's id is carried as the resource part of the sender JID.
			String uid = JWChatTool.getResourceFromJID(msg.fromJid);
			if (!TextUtils.isEmpty(uid)) {
				GlobalContact user = getMemberByUid(uid);
				if (user != null) {
					mAllMembers.remove(user);
					String info = getString(R.string.muc_video_refuse, user.name);
					mControlViewHandler.updateActiveInfoViewInMain(info);
					
					mMembersViewManager.doOnRemoteMemberRefuse(user);
					// A refusal that leaves only the current user in the roster ends the call,
					// just as the last publisher leaving does.
					if(mAllMembers.size() == 1) {
						doOnOthersAllLeave();
					}
				}
			}
		} 
	}
  
	/**
	 * Unlike getMemberById, this looks only in the roster and returns null when nothing matches.
	 */
	private GlobalContact getMemberByUid(String uid) {
		for(GlobalContact contact: mAllMembers) {
			if(contact.id.equals(uid)) {
				return contact;
			}
		}
		return null;
	}
  	
  	
  private void connectJanusAndJoin() {
	    
	    	// This requires the surface prepared in initViews, whose EGL context is ready by the
	    	// time the handler calls this. Any exception is logged, shown to the user, and the call
	    	// is hung up.
	    	localRender = RendererGuiManager.createRendererWithSurface(mSurfaceView);

	    	try {
	    		// The helper is passed to mMembersViewManager first, then the media context is set
	    		// up with video following openVideo, and the callback is registered before start
	    		// joins with the user id and room id.
	    		mJanusHelper = new JanusMUCHelper(this, Config.JM_CFG.jac, localRender);
	    		mMembersViewManager.setJanusHelper(mJanusHelper);
	    		mJanusHelper.initializeMediaContext(this, true, openVideo, false);
	            mJanusHelper.setJanusMucCallback(mJanusMucCallback);
	            mJanusHelper.start(mUser.id, mRoomId);
	        } catch ( Exception ex) {
	        	ex.printStackTrace();
	            Lg.e("computician.janusclient/" + ex.getMessage());
	            com.synetix.joywok.Toast.makeText(this, "Error: connect failed !", com.synetix.joywok.Toast.LENGTH_SHORT).show();
	            hangup();
	        }
  }
	

  
  /**
   * A call is valid when the group JID is non-empty and the mode is one of the two known values;
   * in proactive mode mAllMembers stays null here and checkMyTurnInList creates it.
   */
  private boolean readArgs() {
		Intent i = getIntent();
		mGroupJid = i.getStringExtra(EXTRA_GROUP_JID);
		mMemberJoinMode = i.getIntExtra(EXTRA_MEMBER_JOIN_MODE, mMemberJoinMode);
		if(mMemberJoinMode == MEMBER_JOIN_MODE_INVITE) {
			mInviter = (GlobalContact) i.getSerializableExtra(EXTRA_INVITER);
			mAllMembers = (ArrayList<GlobalContact>) i.getSerializableExtra(EXTRA_MEMBERS);
		}
		
		openVideo = i.getBooleanExtra(EXTRA_OPEN_VIDEO, openVideo);
		return !TextUtils.isEmpty(mGroupJid) && (mMemberJoinMode == MEMBER_JOIN_MODE_INVITE || mMemberJoinMode == MEMBER_JOIN_MODE_PROACTIVE);
	}
  
  /**
   * Only the first entry with the user's id is removed, and mUser is inserted at index 0; for
   * example [A, me, B] becomes [me, A, B]. Entries scanned before the match get their avatars
   * fixed.
   */
  private void checkMyTurnInList() {
	if(mAllMembers != null) {
		 for(int i=0; i< mAllMembers.size(); i++) {
			GlobalContact contact = mAllMembers.get(i);
			contact.fixUserAvatar();
			if(contact.id.equals(mUser.id)) {
				mAllMembers.remove(i);
				break;
			}
			
		}
	}else {
		mAllMembers = new ArrayList<>();
	}
	
	mAllMembers.add(0, mUser);
  }
  
  
  
 /*************init view*********************/
  private void initViews() {
	  final View rootView = findViewById(R.id.lay_root_container);
	// Create UI controls.
      RelativeLayout controlViewContainer = (RelativeLayout)  findViewById(R.id.control_view_container);
      mControlViewHandler = new MUCVideoControlViewHandler(this, controlViewContainer, openVideo);
      mControlViewHandler.setLinearButtons(false);
      // Only invite-mode calls let members add more people.
      mControlViewHandler.setInviteEnable(mMemberJoinMode == MEMBER_JOIN_MODE_INVITE);
      mControlViewHandler.setControlListener(mControlViewsListener);
      mControlViewHandler.setChatDurationChangListener(mChatDurationChangListener);
      
      
      rootView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            mControlViewHandler.switchVisiable();
              
          }
      });
      
      // The inviter sees a calling message, and everyone else sees a waiting message.
      String waitinfo = getString((isInviter && mMemberJoinMode == MEMBER_JOIN_MODE_INVITE) ? R.string.muc_video_calling : R.string.muc_video_waiting2);
      mControlViewHandler.showWaitingInfo(waitinfo);
      
      
      mMembersLayout = findViewById(R.id.lay_members_container);
      mMembersViewManager = new MembersViewManager(this, mMembersLayout, mMemberJoinMode, mAllMembers, isInviter);
      
      // The EGL callback is registered before prepareLocalSurface creates the local surface, and
      // it reports readiness to mHandler.
      RendererGuiManager.setEglReadyCallback(new Runnable() {
		@Override
		public void run() {
			mHandler.sendEmptyMessage(MSG_WHAT_INIT_VIEW_OVER);
		}
      });
      
      mMembersViewManager.layoutWithMode();
      mSurfaceView = mMembersViewManager.prepareLocalSurface();
      
  }
  

  /**
   * Requests the Janus room id for this group (JID part before '@').
   */
  private void reqRoomIdWithGroupId() {
	  // The group id is the text before '@'; "123@x" gives "123", while a JID with no '@' or one
	  // that starts with '@' is used whole.
	  int idx = mGroupJid.indexOf('@');
	  String gid = null;
	  if(idx > 0) {
		  gid = mGroupJid.substring(0, idx);
	  }else {
		  gid = mGroupJid;
	  }
	  
	  
      JanusReq.reqRoomForVideo(this, gid, new BaseReqCallback<JanusRoomWrap>() {

          @Override
          public Class getWrapClass() {
              return JanusRoomWrap.class;
          }

          @Override
          public void onSuccess(BaseWrap wrap) {
              super.onSuccess(wrap);
              if (wrap != null) {
            	  JanusRoomWrap janusWrap = (JanusRoomWrap)wrap;
                  if (janusWrap.message != null) {
                	  mRoomId = janusWrap.message.room; 
                	  if(mRoomId > 0) {
                		  mHandler.sendEmptyMessage(MSG_WHAT_REQ_ROOM_SUCCESS);
                	  }
                  }
              }
              // A null wrap, a null message or a room of 0 or below all end here, showing a toast
              // and finishing the activity.
              if(mRoomId <= 0) {
            	  reqRoomFailed();
              }
          }

          @Override
          public void onFailed(String msg) {
              super.onFailed(msg);
              Lg.e("reqRoomIdWithGroupId/onFailed/"+msg);
              reqRoomFailed();
          }
      });
      
  }
  
  private void reqRoomFailed() {
	  com.synetix.joywok.Toast.makeText(this, "Error: request room failed !", com.synetix.joywok.Toast.LENGTH_SHORT).show();
	  finish();
  }
  
  /*********release**********/
  private void releaseJanus() {
	// Disposing the surface is posted to the UI thread, while the Janus helper is released at once
	// on the calling thread.
	runOnUiThread(new Runnable() {
		@Override
		public void run() {
			releaseSurface();
		}
	});
	if(mJanusHelper != null) {
		mJanusHelper.release();
		mJanusHelper = null;
	}
	
  }
  
  /**
   * Nulling the field makes a second release call do nothing.
   */
  private void releaseSurface() {
	if(mSurfaceView != null) {
		RendererGuiManager.dispose(mSurfaceView);
		mSurfaceView = null;
	}
  }
  
  
  private void hangup() {
      boolean chatted = false;
 
      // Releasing here and nulling mJanusHelper means releaseJanus in onDestroy skips a second
      // release.
      if(hasJoined) {
    	  mJanusHelper.release();
          mJanusHelper = null;	 
          int total = mControlViewHandler.getCallSeconds();
          // A call that was joined but lasted 0 seconds is reported as a cancel rather than as
          // leaving.
          if(total > 0) {
        	  mSignalSender2.sendLeaving(mControlViewHandler.getCallSeconds());
        	  chatted = true;
          }
      }
      
      if(!chatted) {
    	  mSignalSender2.sendCancel();   
      }
      
      finish();
  }
  
  
  
  /****************邀请他人******************/
  private void inviteNewUser() {
	  // When the roster already holds 9 entries, the limit is 0 and only the limit toast is shown.
	  int limit = MAX_INVITE_MEMBER_COUNT - mAllMembers.size();
	  if(limit > 0) {
		  Intent intent = new Intent(this, MUCVideoActivity.class);
		       // The selector receives this intent, which relaunches this activity with the
		       // request code so that onNewIntent can pick up the chosen users.
		       intent.putExtra(EXTRA_REQ_CODE, INTENT_REQ_INVITE);
		  GlobalContactSelectorHelper.selectUsersForMUCWithIntent(this, R.string.new_group_video, mAllMembers, 
				  limit, MAX_INVITE_MEMBER_COUNT, true, intent);
	  }else {
		  String text = getString(R.string.muc_conference_limit, MAX_INVITE_MEMBER_COUNT);
		  com.synetix.joywok.Toast.makeText(this, text, com.synetix.joywok.Toast.LENGTH_SHORT).show();
	  }
  }
  
  /**
   * The roster grows first, so the invite carries the full member list, while only the new users
   * are the recipients; the true flag marks this as an invite made during the call.
   */
  private void doInvite(List<GlobalContact> users) {
	  mAllMembers.addAll(users);
	  mSignalSender2.sendInviteForMucConference(mAllMembers, users, true);
	  mMembersViewManager.addNewUserViews(users);
  }
 
  /************* control **********/

  private View.OnClickListener mControlViewsListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
          switch (view.getId()) {
        	  case R.id.iv_invite_user:
        		  inviteNewUser();
                  break;
        	  case R.id.iv_zoom_out:
        		  zoomOut();
        		  break;
        	  case R.id.iv_turn_camera:
        		  switchCamera();
        		  break;
        	  case R.id.iv_microphone_off:
        		  turnMicrophone(view);
        		  break;
        	  case R.id.iv_camera_on:
        		  turnCamera(view);
        		  break;
        	  case R.id.iv_speaker_on:
        		  turnSpeaker(view);
        		  break;
              case R.id.iv_hang_up_small:
              case R.id.iv_hang_up_big:
                  hangup();
                  break;
          }
      }
  };
  
  private void switchCamera() {
	  if(mJanusHelper != null) {
		  mJanusHelper.switchCamera();
	  }
  }
  
  private void turnMicrophone(View view) {
	  // A selected button means muted. An unselected button turns audio off here and becomes
	  // selected.
	  boolean mute = !view.isSelected();
      if(mJanusHelper != null) {
    	  mJanusHelper.setAudioEnable(!mute);
      }
      view.setSelected(mute);
      mControlViewHandler.updateMicrophoneView();
  }
  
  private void turnCamera(View view) {
	  // Here a selected button means the camera is on, the opposite of the microphone button.
	  boolean enable = !view.isSelected();
	  if(mJanusHelper != null) {
		  mJanusHelper.setVideoEnable(enable);
	  }
      view.setSelected(enable);
      mControlViewHandler.updateCameraView();
  }
  
  
  private void turnSpeaker(View view) {
	  // A selected button means the speaker is off. This method does not change the selection
	  // itself; it only passes the new state to the control handler.
	  boolean  speakerOff = view.isSelected();
	  mControlViewHandler.setSpeakerEnable(!speakerOff);
  }
  
  
  private void openVideoChat() {
    Intent intent = new Intent(getApplicationContext(), MUCVideoActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getApplicationContext().startActivity(intent);
  }

  
  
  
@Override
protected boolean isVideo() {
	return true;
}
  
@Override
protected int getChattingDuration() {
	// Returns 0 before initViews has created the control handler.
	return mControlViewHandler != null ?  mControlViewHandler.getCallSeconds() : 0;
}
}
