/*
 * Shows a group's members as an avatar grid and lets the user browse, add or remove them. The
 * constructors size the columns and attach MemberAdapter, which draws mUserList plus extra add and
 * remove buttons according to mPermissions. A click on an avatar opens that member's home page or,
 * in remove mode, drops the member. The add button starts a contact selector for a result, and
 * addGlobalContacts refills mUserList from the chosen contacts. Every change goes through
 * notifyDataSetChanged so the grid redraws from the current list.
 */
package com.synetix.joywok.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.contact.selector.GlobalContactSelectorActivity;
import com.synetix.joywok.dao.GlobalContactDao;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.global.ObjCache;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.util.XUtil;
import com.synetix.joywok.yochat.MUCActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AvataListPresenter {
    private Activity mContext;
    private MemberAdapter mMemberAdapter;
    /**
     * Ids from this list are passed to the selector as contacts it should exclude; it stays null
     * unless a caller sets it.
     */
    public ArrayList<GlobalContact> execludeList;
    private MUCActivity.WrapContentGridView avatarList;
    /**
     * Item count last computed by getCount; getItem uses it to find the button positions, so it is
     * only valid after the adapter has asked for the count.
     */
    private int mCount;
    /**
     * When true, the grid shows remove badges and a tap on a member deletes that member instead of
     * opening the home page.
     */
    boolean mRemoveMode = false;
    public static final int PERMISSIONS_SHOW_USER = 0;
    public static final int PERMISSIONS_ADD_REMOVE_USER = 2;
    private int mPermissions = PERMISSIONS_ADD_REMOVE_USER;
    private ArrayList<JMUser> mUserList = new ArrayList<>();
    /**
     * Name shown on the single placeholder item when there are no users in PERMISSIONS_SHOW_USER
     * mode.
     */
    public String strDefault;

    public AvataListPresenter(Activity context, int permission,
                              MUCActivity.WrapContentGridView avatarList) {
        mContext = context;
        this.avatarList = avatarList;
        mPermissions = permission;
        init();
    }

    public AvataListPresenter(Activity context, int permission, String sDefault,
                              MUCActivity.WrapContentGridView avatarList) {
        mContext = context;
        this.avatarList = avatarList;
        mPermissions = permission;
        strDefault = sDefault;
        init();
    }

    public void setData(ArrayList<JMUser> users) {
        mUserList = users;
        mMemberAdapter.notifyDataSetChanged();
    }

    public ArrayList<JMUser> getDdata() {
        return mUserList;
    }


    private void init() {
        // Each cell is 80dp wide, and the column count is how many cells fit in the screen width;
        // for example, density 2.0 gives 160px, and a 1080px screen gets 6 columns.
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        mMemberAdapter = new MemberAdapter(mContext, android.R.layout.simple_list_item_multiple_choice);
        float scale = dm.density;
        int width = (int) (80 * scale);
        int numColumns = dm.widthPixels / width;
        avatarList.setColumnWidth(width);
        avatarList.setNumColumns(numColumns);
        avatarList.setAdapter(mMemberAdapter);
        avatarList.setOnItemClickListener(mAvatarListItemListener);
    }

    private AdapterView.OnItemClickListener mAvatarListItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent,View view,int position,long id) {
            JMUser user = mMemberAdapter.getItem(position);
            // Only the add and remove buttons built in getItem lack an id, so they are told apart
            // by their drawable.
            if (user.id == null) {
                if (user.local_drawable == R.drawable.member_add) {
                    onClickAddMember();
                } else if (user.local_drawable == R.drawable.member_remove) {
                    AvataListPresenter.this.mRemoveMode = !AvataListPresenter.this.mRemoveMode;
                }

            } else {
                String jid = user.id;
                // The signed-in user can never be removed, even in remove mode.
                if (AvataListPresenter.this.mRemoveMode && !JWDataHelper.shareDataHelper().getUser().id.equals(jid)) {
                    removeUser(jid);
                }
                if (!AvataListPresenter.this.mRemoveMode) {
                    XUtil.startHomePage(mContext, jid);
                }
            }
            // Redraws the grid so the remove badges follow any change to mRemoveMode.
            mMemberAdapter.notifyDataSetChanged();
        }
    };

    private void removeUser(String jid) {
        // Builds a new filtered list rather than editing in place, so a list handed in through
        // setData is left intact.
        ArrayList<JMUser> list = new ArrayList<>();
        for (JMUser user: mUserList) {
            if (!user.id.equals(jid)) list.add(user);
        }
        mUserList = list;
        mMemberAdapter.notifyDataSetChanged();
    }

    public class MemberAdapter extends ArrayAdapter<JMUser> {

        public MemberAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }
        /**
         * Inflates a fresh view for every position and reuses no convertView; the remove badge
         * starts hidden and is shown only in remove mode on real members other than the signed-in
         * user.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            JMUser user = getItem(position);
            LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.chat_group_configure_avatar, null);
            ImageView iv = (ImageView)view.findViewById(R.id.avatarImage);
            TextView tv = (TextView)view.findViewById(R.id.textviewName);
            ImageView rv = (ImageView)view.findViewById(R.id.removeImage);
            rv.setVisibility(View.GONE);
            if (user != null) {
                tv.setText(user.name);
                // Type 0 marks the synthetic button or placeholder items, drawn from their local
                // drawable; type 1 marks real members, drawn from their large avatar.
                if (user.getType_enum() == 0) {
                    JWDataHelper.shareDataHelper().setImageToView(2, "", iv, user.local_drawable);
                } else {
                    if (AvataListPresenter.this.mRemoveMode &&
                            !user.id.equalsIgnoreCase(JWDataHelper.shareDataHelper().getUser().id)) {
                        rv.setVisibility(View.VISIBLE);
                    }
                    JWDataHelper.shareDataHelper().setImageToView(2, user.avatar.avatar_l, iv,R.drawable.default_avatar);
                }
            } else {
                tv.setText("");
                iv.setImageResource(R.drawable.default_avatar);
            }
            return view;
        }

        @Override
        public int getCount() {
            // With add and remove rights, an empty list gets one add button and a non-empty list
            // gets add and remove buttons; for example, 3 users give a count of 5.
            if (mPermissions == PERMISSIONS_ADD_REMOVE_USER) {
                if (mUserList.size() == 0) {
                    mCount = mUserList.size() + 1;
                } else{
                    mCount = mUserList.size() + 2;
                }
            }else if (mPermissions == PERMISSIONS_SHOW_USER) {
                // A plain list with no users still shows one placeholder item, so the grid is
                // never empty.
                if (mUserList.size() == 0) {
                    mCount = 1;
                } else {
                    mCount = mUserList.size();
                }
            }
            return mCount;
        }

        @Override
        public JMUser getItem(int position) {
            // Starts as a type 0 synthetic item; real members replace it and are marked type 1.
            JMUser user = new JMUser();
            user.setType_enum(0);
            if (mPermissions == PERMISSIONS_ADD_REMOVE_USER) {
                if (mUserList.size() == 0) {
                    // add button
                    if (position == mCount - 1) {
                        user.setType_enum(0);
                        user.name = mContext.getResources().getString(R.string.add_user);
                        user.local_drawable = R.drawable.member_add;
                    } else {
                        user = mUserList.get(position);
                        user.setType_enum(1);
                    }
                } else {
                    // add and remove buttons
                    if (position == mCount - 2) {
                        user.setType_enum(0);
                        user.name = mContext.getResources().getString(R.string.add_user);
                        user.local_drawable = R.drawable.member_add;
                    } else if (position == mCount - 1) {
                        user.name = mContext.getResources().getString(R.string.remove_user);
                        user.local_drawable = R.drawable.member_remove;
                    } else {
                        user = mUserList.get(position);
                        user.setType_enum(1);
                    }
                }
            } else {
                if (mUserList.size() == 0) {
                    // default administrator
                    if (!StringUtils.isEmpty(strDefault)) {
                        user.name = strDefault;
                    } else {
                        user.name = mContext.getResources().getString(R.string.event_no_administrator);
                    }
                    user.local_drawable = R.drawable.default_avatar;
                } else {
                    user = mUserList.get(position);
                    user.setType_enum(1);
                }
            }

            return user;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }
    }

    private void onClickAddMember() {
        // Leaving remove mode means that after the selector returns, taps open home pages again.
        mRemoveMode = false;
        Intent intent = new Intent(mContext, GlobalContactSelectorActivity.class);
        intent.putExtra("extra_title", mContext.getResources().getString(R.string.event_add_administrator));
        intent.putExtra("extra_data_source", GlobalContactSelectorActivity.DATA_SRC_CUR_DOMAIN);
        intent.putExtra("extra_data_type", GlobalContact.DataType.USER);
        intent.putExtra("extra_select_mode", GlobalContactSelectorActivity.SELECT_MODE_MUL_IMG);
        intent.putExtra("extra_show_myself_item", false);

        // Current members reach the selector through the static ObjCache field rather than the
        // intent, so they appear there as already selected and may be deselected.
        if (mUserList != null && mUserList.size() > 0) {
            ObjCache.sCachedSelectedContacts = GlobalContact.fromJMUsers(mUserList);
            intent.putExtra("extra_initial_has_selected_data", true);
            intent.putExtra("extra_allow_rm_initial_selected_data", true);
        }
        if (execludeList != null) {
            ArrayList<String> execludes = new ArrayList<String>();
            for (GlobalContact user : execludeList) {
                execludes.add(user.id);
            }
            intent.putExtra("extra_execlude_data", execludes);
        }
        // Request code 71 tags this selection so the hosting Activity can recognise its result in
        // onActivityResult.
        mContext.startActivityForResult(intent, 71);
    }

    /**
     * Rebuilds the member list by looking up each selected contact by id; contacts the lookup
     * returns as null are dropped.
     */
    public void addGlobalContacts(List<GlobalContact> globalContacts) {
        // Clears in place, so if setData's list is still current, the caller's list is emptied
        // too.
        mUserList.clear();

        for (GlobalContact con : globalContacts) {
            con = GlobalContactDao.getInstance().queryOrReqUserById(mContext, con.id);
            if(con != null){
                mUserList.add(con.getUser());
            }
        }
        mMemberAdapter.notifyDataSetChanged();
    }
}
