/*
 * Arranges the tiles of a multi-party audio/video call inside one RelativeLayout, keeping one
 * MemberItemViewHolder per participant in mMemberViewHolders. The first entries of that list line
 * up, index for index, with the layout's child views. layoutWithMode builds the first tiles,
 * either one per invited member or only the local user. Later, Janus publisher events add, reuse
 * or remove tiles, and every change recomputes each tile's size and position through
 * LayoutParamsGenerater as a grid of one cell, 2x2 or 3x3. The event methods move to the Android
 * main thread before touching views, and setJanusHelper and setSingalSender must be called before
 * publisher events or reinvite clicks arrive.
 */
package com.synetix.joywok.yochat.media;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.support.JanusMUCHelper;
import com.synetix.joywok.support.jwrtc.RendererGuiManager;
import com.synetix.joywok.util.DeviceUtil;
import com.synetix.joywok.util.Lg;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class MembersViewManager {
    private Context mContext = null;
    private JanusMUCHelper mJanusHelper = null;
    private ArrayList<GlobalContact> mMembers = null;
    /**
     * 1 selects the invite layout and 2 the proactive layout; with any other value layoutWithMode
     * adds nothing and onNewPublisher always creates a new tile.
     */
    private int mMemberJoinMode = 1;
    private RelativeLayout mMembersLayout = null;
    /**
     * Order matters: the holder at index i must own the layout child at index i, because the
     * relayout loops read both with the same index.
     */
    private List<MemberItemViewHolder> mMemberViewHolders = new ArrayList<>();
    private LayoutParamsGenerater mLayoutParamsGenerater = new LayoutParamsGenerater();
    private GlobalContact mUser = null;
    private boolean isInviter = false;//是否为邀请者
    private MediaSignalSender mSignalSender2 = null;


    /**
     * Handed to waiting tiles only when this side is the inviter; see layoutByMemberHolders.
     */
    MemberItemViewHolder.MemberItemEventCallback mMemberEventCallback = new MemberItemViewHolder.MemberItemEventCallback() {
        @Override
        public void onJoinTimeout(MemberItemViewHolder holder) {
            // Only logs; nothing in this class changes the tile here.
            Lg.i("MUC member join timeout !");
        }

        @Override
        public void onClickReinvite(MemberItemViewHolder holder) {//重新邀请成员
            // Re-sends the invitation to just this member while passing the whole member list
            // along, then puts the tile back into waiting with the same callback so it can be
            // reinvited again; needs setSingalSender first.
            GlobalContact user = holder.getUser();
            List<GlobalContact> users = new ArrayList<>();
            users.add(user);
            mSignalSender2.sendInviteForMucConference(mMembers, users, false);
            holder.updateForWaitJoin(mMemberEventCallback);
        }
    };

    public MembersViewManager(Context context, RelativeLayout container, int memberJoinMode, ArrayList<GlobalContact> members, boolean isInviter) {
        mContext = context;
        mMembersLayout = container;
        mMemberJoinMode = memberJoinMode;
        mMembers = members;
        this.isInviter = isInviter;
        // The signed-in user, used to recognise the local tile by its id.
        mUser = GlobalContact.getContact(JWDataHelper.shareDataHelper().getUser());
    }

    public void setJanusHelper(JanusMUCHelper janusHelper) {
        mJanusHelper = janusHelper;
    }

    public void setSingalSender(MediaSignalSender singalSender) {
        mSignalSender2 = singalSender;
    }

    /**
     * Each call appends another set of holders and tiles, so one call builds the initial grid.
     */
    public void layoutWithMode() {
        if (mMemberJoinMode == 1) {
            layoutForInvite();
        } else if (mMemberJoinMode == 2) {
            layoutForProactive();
        }
    }

    /**
     * Creates and attaches a surface only the first time, so repeated calls return the same view.
     * layoutWithMode must already have created a holder for the local user, because the lookup
     * returns null when none matches.
     */
    public GLSurfaceView prepareLocalSurface() {
        MemberItemViewHolder mIVUser = getMemberItemHolderWidthUid(mUser.id);
        GLSurfaceView surfaceView = mIVUser.getSurfaceView();
        if (surfaceView == null) {
            surfaceView = RendererGuiManager.newRendererGui(mContext);
            mIVUser.setSurfaceView(surfaceView);
        }
        return surfaceView;
    }


    /**
     * One holder per invited member, in mMembers order, then the grid is built.
     */
    private void layoutForInvite() {
        int count = mMembers.size();
        for (int i = 0; i < count; i++) {
            MemberItemViewHolder holder = newViewHolder(mMembers.get(i), null);
            mMemberViewHolders.add(holder);
        }
        layoutByMemberHolders();
    }


    /**
     * A proactive join starts with only the local user's tile.
     */
    private void layoutForProactive() {
        MemberItemViewHolder holder = newViewHolder(mUser, null);
        mMemberViewHolders.add(holder);
        layoutByMemberHolders();
    }

    /**
     * An empty list changes nothing; holders past the ninth stay in the list without a view.
     */
    public void addNewUserViews(List<GlobalContact> users) {
        int size = users.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                MemberItemViewHolder holder = newViewHolder(users.get(i), null);
                mMemberViewHolders.add(holder);
            }
            layoutByMemberHolders();
        }
    }

    /**
     * Re-lays every existing child for the new total, then adds views for holders that have none
     * yet. Example: 3 children and 5 holders give total 5, so children 0 to 2 become third-width
     * cells and holders 3 and 4 are added at (0, W/3) and (W/3, W/3).
     */
    private void layoutByMemberHolders() {
        int holderCount = mMemberViewHolders.size();
        // The position table has rows for 1 to 9 tiles only.
        holderCount = holderCount >= 9 ? 9 : holderCount;
        int itemViewCount = mMembersLayout.getChildCount();
        for (int i = 0; i < itemViewCount; i++) {
            RelativeLayout.LayoutParams lp = mLayoutParamsGenerater.generateLayoutParams(holderCount, i);
            View itemView = mMembersLayout.getChildAt(i);
            itemView.setLayoutParams(lp);
            MemberItemViewHolder holder = mMemberViewHolders.get(i);
            // Only a lone tile is told it fills the screen.
            holder.setShowOnFullScreen(holderCount == 1);
        }
        for (int i = itemViewCount; i < holderCount; i++) {
            MemberItemViewHolder holder = mMemberViewHolders.get(i);
            RelativeLayout.LayoutParams lp = mLayoutParamsGenerater.generateLayoutParams(holderCount, i);
            mMembersLayout.addView(holder.getView(), lp);
            // Only newly added tiles enter the waiting state, so existing tiles keep their current
            // state.
            if (canShowWaitViews(holder)) {
                holder.updateForWaitJoin(isInviter ? mMemberEventCallback : null);
            }
            holder.setShowOnFullScreen(holderCount == 1);
        }
    }

    /**
     * The new holder must already be in mMemberViewHolders, at the index where its view is added.
     * Every lower index must already have a child view. There is no cap of 9 here;
     * addNewSurfaceViewForPublisher checks the child count before this runs.
     */
    private void layoutOnAddMemberHolder(MemberItemViewHolder holder) {
        // The new holder's view is not a child yet, hence the plus one. addView appends at the
        // end, which is why onNewPublisher inserts the holder at index getChildCount(). Example: 2
        // children give total 3, children 0 and 1 get half-width cells and the new view lands at
        // (0, W/2).
        int size = mMembersLayout.getChildCount() + 1;
        for (int i = 0; i < size; i++) {
            MemberItemViewHolder item = mMemberViewHolders.get(i);
            RelativeLayout.LayoutParams lp = mLayoutParamsGenerater.generateLayoutParams(size, i);
            if (item.equals(holder)) {
                mMembersLayout.addView(holder.getView(), lp);
            } else {
                mMembersLayout.getChildAt(i).setLayoutParams(lp);
            }
            MemberItemViewHolder iHolder = mMemberViewHolders.get(i);
            iHolder.setShowOnFullScreen(size == 1);
        }
    }

    /**
     * The caller removes the holder from mMemberViewHolders first, so once the view is detached
     * the remaining holders and children share indices again. The holder is released before its
     * view is removed, then the remaining children are regridded for the smaller total.
     */
    private void layoutOnRemoveMemberHolder(MemberItemViewHolder holder) {
        View view = holder.getView();
        holder.release();
        mMembersLayout.removeView(view);
        int childCount = mMembersLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            RelativeLayout.LayoutParams lp = mLayoutParamsGenerater.generateLayoutParams(childCount, i);
            mMembersLayout.getChildAt(i).setLayoutParams(lp);
            MemberItemViewHolder iHolder = mMemberViewHolders.get(i);
            iHolder.setShowOnFullScreen(childCount == 1);
        }
    }

    /**
     * Waiting views appear only in invite mode and never on the local user's own tile.
     */
    private boolean canShowWaitViews(MemberItemViewHolder holder) {
        return (mMemberJoinMode == 1 && !isMyseft(holder));
    }

    /**
     * A holder with no user never counts as the local one.
     */
    private boolean isMyseft(MemberItemViewHolder holder) {
        GlobalContact user = holder.getUser();
        return (user != null ? mUser.id.equals(user.id) : false);
    }

    /**
     * publisher is null for tiles created before the member publishes.
     */
    private MemberItemViewHolder newViewHolder(GlobalContact contact, JanusMUCHelper.Publisher publisher) {
        MemberItemViewHolder holder = new MemberItemViewHolder(mContext);
        holder.setUser(contact);
        holder.setPublisher(publisher);
        return holder;
    }


    /**
     * The map runs on the main thread because it may add views; once 9 children exist no tile is
     * created and the publisher is loaded as voice only. The subscriber then passes the surface or
     * the voice-only request to mJanusHelper on a computation thread.
     */
    public void addNewSurfaceViewForPublisher(final JanusMUCHelper.Publisher publisher) {
        Observable.just(publisher)
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<JanusMUCHelper.Publisher, GLSurfaceView>() {
                    @Override
                    public GLSurfaceView call(JanusMUCHelper.Publisher publisher) {
                        return (mMembersLayout.getChildCount() < 9 ?
                                onNewPublisher(publisher) : null);
                    }
                }).observeOn(Schedulers.computation())
                .subscribe(new Action1<GLSurfaceView>() {
                    @Override
                    public void call(GLSurfaceView surfaceView) {
                        if (surfaceView != null) {
                            mJanusHelper.addNewSurfaceForRemote(publisher, surfaceView);
                        } else {
                            mJanusHelper.loadRemoteVoiceOnly(publisher);
                        }
                    }
                });

    }

    /**
     * The lookup runs on the calling thread and the tile change on the main thread; an unknown uid
     * is ignored. This path passes false to hideAllFloatingLayer, while doOnUserVideoLoad passes
     * true.
     */
    public void doOnUserStreamLoad(final String uid) {
        Observable.just(uid)
                .map(new Func1<String, MemberItemViewHolder>() {
                    @Override
                    public MemberItemViewHolder call(final String uid) {
                        return getMemberItemHolderWidthUid(uid);
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<MemberItemViewHolder>() {
                    @Override
                    public void call(MemberItemViewHolder memberItem) {
                        if (memberItem != null) {
                            memberItem.hideAllFloatingLayer(false);
                        }
                    }
                });
    }

    public void doOnUserVideoLoad(String uid) {
        Observable.just(uid)
                .map(new Func1<String, MemberItemViewHolder>() {
                    @Override
                    public MemberItemViewHolder call(String uid) {
                        return getMemberItemHolderWidthUid(uid);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<MemberItemViewHolder>() {
                    @Override
                    public void call(MemberItemViewHolder memberItem) {
                        if (memberItem != null) {
                            memberItem.hideAllFloatingLayer(true);
                        }
                    }
                });
    }

    /**
     * Removing from the list before layoutOnRemoveMemberHolder keeps holder and child indices
     * aligned; an unknown publisher id is ignored.
     */
    public void doOnRemotePublisherLeave(final BigInteger publisherId) {
        Observable.just(publisherId)
                .map(new Func1<BigInteger, MemberItemViewHolder>() {
                    @Override
                    public MemberItemViewHolder call(BigInteger bigInteger) {
                        return getMemberItemHolderWidthPublisher(bigInteger);
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<MemberItemViewHolder>() {
                    @Override
                    public void call(MemberItemViewHolder memberItem) {
                        if (memberItem != null) {
                            mMemberViewHolders.remove(memberItem);
                            layoutOnRemoveMemberHolder(memberItem);
                        }
                    }
                });
    }

    /**
     * Same removal path as a publisher leaving, keyed by the refusing user's id.
     */
    public void doOnRemoteMemberRefuse(GlobalContact user) {
        Observable.just(user)
                .map(new Func1<GlobalContact, MemberItemViewHolder>() {
                    @Override
                    public MemberItemViewHolder call(GlobalContact user) {
                        return getMemberItemHolderWidthUid(user.id);
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<MemberItemViewHolder>() {
                    @Override
                    public void call(MemberItemViewHolder memberItem) {
                        if (memberItem != null) {
                            mMemberViewHolders.remove(memberItem);
                            layoutOnRemoveMemberHolder(memberItem);
                        }
                    }
                });
    }


    /**
     * Runs on the main thread and returns the surface the remote stream should render into.
     */
    private GLSurfaceView onNewPublisher(JanusMUCHelper.Publisher publisher) {
        MemberItemViewHolder holder = getMemberItemHolderWidthUid(publisher.uid);
        GLSurfaceView surface;
        // In invite mode an existing tile for this uid, such as a waiting invitee, is reused in
        // place with no relayout; if none exists, a new tile is made below.
        if (mMemberJoinMode == 1) {
            if (holder != null) {
                holder.stopWaiting();
                surface = RendererGuiManager.newRendererGui(mContext);
                holder.setSurfaceView(surface);
                holder.setPublisher(publisher);
                return surface;
            }
        } else if (mMemberJoinMode == 2) {
            if (holder != null) {
                mMemberViewHolders.remove(holder);
                layoutOnRemoveMemberHolder(holder);
            }
        }
        // The new tile gets no contact, only the publisher.
        holder = newViewHolder(null, publisher);
        surface = RendererGuiManager.newRendererGui(mContext);
        holder.setSurfaceView(surface);
        holder.setPublisher(publisher);
        // Inserted at the index its view takes when layoutOnAddMemberHolder appends it; holders
        // after that index have no view.
        mMemberViewHolders.add(mMembersLayout.getChildCount(), holder);
        layoutOnAddMemberHolder(holder);
        return surface;
    }

    /**
     * Returns null when no tile holds this publisher id.
     */
    public GlobalContact getMemberByPublisherId(BigInteger publisherId) {
        MemberItemViewHolder holder = getMemberItemHolderWidthPublisher(publisherId);
        return holder != null ? holder.getUser() : null;
    }

    /**
     * Returns the first holder whose bindUser accepts uid, or null.
     */
    public MemberItemViewHolder getMemberItemHolderWidthUid(String uid) {
        MemberItemViewHolder iTemp = null;
        for (MemberItemViewHolder holder : mMemberViewHolders) {
            if (holder.bindUser(uid)) {
                iTemp = holder;
                break;
            }
        }
        return iTemp;
    }

    private MemberItemViewHolder getMemberItemHolderWidthPublisher(BigInteger pid) {
        MemberItemViewHolder iTemp = null;
        for (MemberItemViewHolder holder : mMemberViewHolders) {
            if (holder.bindPublisher(pid)) {
                iTemp = holder;
                break;
            }
        }
        return iTemp;
    }

    private MemberItemViewHolder getMemberItemHolderWithView(View view) {
        MemberItemViewHolder iTemp = null;
        for (MemberItemViewHolder holder : mMemberViewHolders) {
            if (holder.getView().equals(view)) {
                iTemp = holder;
                break;
            }
        }
        return iTemp;
    }


    /**
     * Computes a square cell for each tile: one tile fills the screen, 2 to 4 tiles use half-width
     * squares and 5 to 9 use third-width squares.
     */
    class LayoutParamsGenerater {
        private int screenWidth = 0;
        private int screenHeight = 0;

        /**
         * positions[total-1][index] holds left and top offsets as fractions; both are multiplied
         * by the screen width, so the squares form a grid from the top-left corner.
         */
        private final double positions[][][] = new double[][][]{
                /*1*/{{0.0, 0.0}},
                /*2*/{{0.0, 0.0}, {0.50, 0.00}},
                /*3*/{{0.0, 0.0}, {0.50, 0.00}, {0.00, 0.50}},
                /*4*/{{0.0, 0.0}, {0.50, 0.00}, {0.00, 0.50}, {0.50, 0.50}},
                /*5*/{{0.0, 0.0}, {1 / 3.0, 0.00}, {2 / 3.0, 0.00}, {0.00, 1 / 3.0}, {1 / 3.0, 1 / 3.0}},
                /*6*/{{0.0, 0.0}, {1 / 3.0, 0.00}, {2 / 3.0, 0.00}, {0.00, 1 / 3.0}, {1 / 3.0, 1 / 3.0}, {2 / 3.0, 1 / 3.0}},
                /*7*/{{0.0, 0.0}, {1 / 3.0, 0.00}, {2 / 3.0, 0.00}, {0.00, 1 / 3.0}, {1 / 3.0, 1 / 3.0}, {2 / 3.0, 1 / 3.0}, {0.00, 2 / 3.0}},
                /*8*/{{0.0, 0.0}, {1 / 3.0, 0.00}, {2 / 3.0, 0.00}, {0.00, 1 / 3.0}, {1 / 3.0, 1 / 3.0}, {2 / 3.0, 1 / 3.0}, {0.00, 2 / 3.0}, {1 / 3.0, 2 / 3.0}},
                /*9*/{{0.0, 0.0}, {1 / 3.0, 0.00}, {2 / 3.0, 0.00}, {0.00, 1 / 3.0}, {1 / 3.0, 1 / 3.0}, {2 / 3.0, 1 / 3.0}, {0.00, 2 / 3.0}, {1 / 3.0, 2 / 3.0}, {2 / 3.0, 2 / 3.0}}

        };

        public RelativeLayout.LayoutParams generateLayoutParams(int total, int index) {
            Lg.d("testjanus/layoutparams/" + total + "/" + index);
            RelativeLayout.LayoutParams lp = null;
            // Returns null when total is outside 1 to 9 or index is not below total.
            if (total > 0 && total <= 9 && index < total) {
                // The screen size is read once and cached; a zero width means it has not been read
                // yet.
                if (screenWidth == 0) {
                    int[] sWH = DeviceUtil.getScreenWH(mContext);
                    screenWidth = sWH[0];
                    screenHeight = sWH[1];
                }
                int sfWidth = 0;
                int sfHeidth = 0;
                if (total == 1) {//1个
                    sfWidth = screenWidth;
                    sfHeidth = screenHeight;
                } else if (total >= 2 && total <= 4) {//2,3,4个
                    sfWidth = screenWidth / 2;
                    sfHeidth = sfWidth;
                } else if (total >= 5 && total <= 9) {//5,6,7,8,9个
                    sfWidth = screenWidth / 3;
                    sfHeidth = sfWidth;
                }
                lp = new RelativeLayout.LayoutParams(sfWidth, sfHeidth);
                // Example: width 1080, total 5 and index 4 give a 360x360 cell at left 360, top
                // 360.
                lp.leftMargin = (int) (positions[total - 1][index][0] * screenWidth);
                lp.topMargin = (int) (positions[total - 1][index][1] * screenWidth);
            }
            return lp;
        }

    }


}
