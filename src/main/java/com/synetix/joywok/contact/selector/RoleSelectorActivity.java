/*
 * Lets the user pick one role for a batch task, in executor mode or node mode, chosen by the
 * ROLE_SELECTOR_TYPE extra. The domain roles load into a list under a hint header, minus any
 * excluded roles. Tapping a role loads its users in executor mode, or runs a node check against
 * the passed contact list in node mode. lastHolder marks the selected row and is read and changed
 * by the adapter, the click handler, the request callbacks and the OK button, which returns the
 * chosen JMRole as the result. In executor mode, tapping the member summary opens a review screen
 * through the static members and selectUids lists, and its result replaces the role's selected
 * members.
 */
package com.synetix.joywok.contact.selector;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMNodes;
import com.synetix.joywok.data.JMRole;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.CheckNodeWrap;
import com.synetix.joywok.entity.net.wrap.RolesWrap;
import com.synetix.joywok.entity.net.wrap.UserListWrap;
import com.synetix.joywok.helper.DialogHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.TaskReq;
import com.synetix.joywok.net.UsersReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.task.batch.ExecutorByRoleReviewActivity;
import com.synetix.joywok.util.DialogUtil;

import java.util.ArrayList;
import java.util.List;

//选择职务
public class RoleSelectorActivity extends BaseActionBarActivity {
    /**
     * Request code for ExecutorByRoleReviewActivity, matched in onActivityResult.
     */
    public static final int REQ_CODE_EXECUTOR_REVIEW = 2;//执行人确认
    /**
     * Intent extra key for the mode; when the extra is missing the mode reads as 0, executor mode.
     */
    public static final String ROLE_SELECTOR_TYPE = "RoleSelectorType";//界面之间传递参数
    public static final int BATCH_TASK_EXECUTOR = 0;//执行人
    public static final int BATCH_TASK_NODE = 1;//批量节点
    /**
     * Used to remove the signed-in user from each loaded member list.
     */
    private JWDataHelper helper = JWDataHelper.shareDataHelper();
    private int type;
    /**
     * Handed to ExecutorByRoleReviewActivity as static fields rather than extras;
     * gotoReviewExecutors fills both just before launching it.
     */
    public static ArrayList<GlobalContact> members;
    public static ArrayList<String> selectUids;

    @BindView(R.id.toolbar_actionbar)
    Toolbar toolbarActionbar;
    @BindView(R.id.listView)
    ListView listView;
    /**
     * Created only in onCreateOptionsMenu, so it can still be null when requests return; each
     * colour change checks for null first.
     */
    TextView mButtonOK;

    /**
     * Role chosen earlier, passed in by the caller; the adapter selects it again, and in executor
     * mode OK returns it if no row was tapped.
     */
    private JMRole jmRole;
    /**
     * Contacts from the "ContactList" extra, sent with every node check.
     */
    private ArrayList<GlobalContact> userList;
    /**
     * Holder of the selected row, or null when nothing is selected; its role field identifies the
     * chosen role.
     */
    private ViewHolder lastHolder;
    /**
     * Result of the last node check that found confirmed users; node-mode OK does nothing while
     * this is null.
     */
    private JMNodes jmNode;
    private ArrayList<JMRole> execludeRoles;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_character_selector);
        ButterKnife.bind(this);
        setSupportActionBar(toolbarActionbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.task_batch_select_role);
        type = getIntent().getIntExtra(ROLE_SELECTOR_TYPE, 0);//0执行人，1节点
        userList = (ArrayList<GlobalContact>) getIntent().getSerializableExtra("ContactList");
        jmRole = (JMRole) getIntent().getSerializableExtra("JMRole");
        execludeRoles = (ArrayList<JMRole>) getIntent().getSerializableExtra("JMRoleList");
        View view = View.inflate(this, R.layout.hint_character_selector, null);
        // The header must be added before setAdapter; it takes list position 0, so role rows start
        // at position 1.
        listView.addHeaderView(view);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(itemClickListener);

        // Both cached and network replies pass through onSuccess, so the list may be filled twice.
        UsersReq.domainroles(this, rolesWrapRequestCallback);
    }

    /**
     * Null until the first roles reply arrives; until then the adapter reports no rows.
     */
    private ArrayList<JMRole> roles;
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
            // The hint header row carries no ViewHolder tag, so tapping it does nothing. Tapping
            // the row that is already selected also does nothing, unless node mode has no passed
            // check for it yet.
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder == null || (holder == lastHolder && (type != BATCH_TASK_NODE || jmNode != null))) {
                return;
            }
            // Takes the highlight, colour and check mark off the previously selected row.
            if (lastHolder != null) {
                if (lastHolder.layoutMsg != null) {
                    lastHolder.layoutMsg.setVisibility(View.GONE);
                    lastHolder.title.setTextColor(0xff404040);
                    lastHolder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            }
            lastHolder = holder;
            // Cleared so that a new selection must pass its own node check before OK can succeed.
            jmNode = null;
            // Subtracts 1 for the header row: tapping position 3 picks roles.get(2).
            JMRole role = roles.get(position - 1);
            // Null members means this role has not been loaded yet; later taps reuse the stored
            // lists without a request.
            if (role.members == null) {
                // Each request's onCompleted dismisses this dialog.
                DialogUtil.waitingDialog(RoleSelectorActivity.this);
                if (type == BATCH_TASK_NODE) {
                    reqCheckComfirmNodes(holder, role);
                } else if (type == BATCH_TASK_EXECUTOR) {
                    if (mButtonOK != null) {
                        // OK turns active before the users arrive; roleContactsMsg turns it
                        // inactive again if the list comes back empty.
                        mButtonOK.setTextColor(0xffffffff);
                    }
                    UsersReq.roleusers(RoleSelectorActivity.this, role.id, new BaseReqCallback<UserListWrap>() {
                        @Override
                        public boolean onCachBack(BaseWrap w) {
                            if (w != null) {
                                onSuccess(w);
                            }
                            return true;
                        }

                        @Override
                        public void onSuccess(BaseWrap w) {
                            super.onSuccess(w);
                            if (w != null) {
                                UserListWrap userListWrap = (UserListWrap) w;
                                // Removes the signed-in user by GlobalContact equality before the
                                // lists are copied.
                                userListWrap.jmUsers.remove(GlobalContact.getContact(helper.getUser()));
                                // Two separate copies, so narrowing selectMembers in the review
                                // screen leaves the full members list intact.
                                role.members = new ArrayList<>(userListWrap.jmUsers);
                                role.selectMembers = new ArrayList<>(userListWrap.jmUsers);
                                // The holder is the one captured at tap time; if another row has
                                // been selected since, roleContactsMsg changes nothing, though the
                                // lists above are still stored on the role.
                                roleContactsMsg(holder, userListWrap.jmUsers);
                            }
                        }

                        @Override
                        public void onCompleted() {
                            super.onCompleted();
                            DialogUtil.dismissDialog();
                        }

                        @Override
                        public void onFailed(String errMsg) {
                            super.onFailed(errMsg);
                            // Clears the selection only if this role is still unloaded and its row
                            // is still the selected one.
                            if (role.members == null && lastHolder != null && lastHolder.role == role) {
                                roleContactsMsg(lastHolder, null);
                            }
                        }

                        @Override
                        public Class getWrapClass() {
                            return UserListWrap.class;
                        }
                    });
                }
            } else {
                //重新选择执行人时，拷贝一个对象
                role.selectMembers = new ArrayList<>(role.members);
                // Shows the full member list again, since the selection was just reset to all
                // members.
                roleContactsMsg(holder, role.selectMembers);
                if (type == BATCH_TASK_NODE) {
                    reqCheckComfirmNodes(holder, role);
                }
            }
        }
    };

    //检测节点
    RequestCallback<CheckNodeWrap> checkCallback = new BaseReqCallback<CheckNodeWrap>() {
        @Override
        public void onSuccess(BaseWrap w) {
            super.onSuccess(w);
            if (w != null) {
                CheckNodeWrap checkNodeWrap = (CheckNodeWrap) w;
                if (checkNodeWrap.jmNodes != null) {
                    if (checkNodeWrap.jmNodes.unconfirmusers != null && checkNodeWrap.jmNodes.unconfirmusers.size() > 0) {
                        DialogHelper.unConfirmUsersDialog(RoleSelectorActivity.this, false, checkNodeWrap.jmNodes.unconfirmusers);
                    } else if (checkNodeWrap.jmNodes.confirmusers != null && checkNodeWrap.jmNodes.confirmusers.size() > 0) {
                        //如果这个节点执行人都开通并且职务有一部分用户，在执行人一栏显示数据
                        setNodeData(checkNodeWrap.jmNodes);
                        finish();
                    }
                }
            }
        }

        @Override
        public void onFailed(String errMsg) {
            super.onFailed(errMsg);
        }

        @Override
        public void onCompleted() {
            super.onCompleted();
            DialogUtil.dismissDialog();
        }

        @Override
        public Class getWrapClass() {
            return CheckNodeWrap.class;
        }
    };
    /**
     * Feeds the roles list; cached and network replies take the same onSuccess path.
     */
    RequestCallback<RolesWrap> rolesWrapRequestCallback = new BaseReqCallback<RolesWrap>() {
        @Override
        public boolean onCachBack(BaseWrap w) {
            if (w != null) {
                onSuccess(w);
            }
            return true;
        }

        @Override
        public void onSuccess(BaseWrap w) {
            super.onSuccess(w);
            if (w != null) {
                RolesWrap rolesWrap = (RolesWrap) w;
                // The reply's list replaces any earlier one; excluded roles are taken out with
                // List.remove, which matches by equals.
                roles = rolesWrap.roles;
                if (execludeRoles != null && execludeRoles.size() > 0) {
                    for (JMRole exRole : execludeRoles) {
                        roles.remove(exRole);
                    }
                }
                // Views are rebuilt after the notify, so the selection is dropped here and getView
                // picks jmRole again.
                lastHolder = null;
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onFailed(String errMsg) {
            super.onFailed(errMsg);
        }

        @Override
        public Class getWrapClass() {
            return RolesWrap.class;
        }
    };

    /**
     * Each getView call inflates a new row and ViewHolder without reusing convertView, so
     * lastHolder must be moved to the new holder whenever the selected row is redrawn.
     */
    BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            if (roles != null) {
                return roles.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the role.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = View.inflate(RoleSelectorActivity.this, R.layout.item_character_selector, null);
            ViewHolder holder = new ViewHolder(view);
            view.setTag(holder);
            JMRole role = roles.get(position);
            holder.title.setText(role.name);
            holder.role = role;
            //执行人角色顶部栏反显最后状态
            if (lastHolder == null && jmRole!=null && jmRole.equals(role)) {
                // Only the first drawn row whose role equals jmRole (while nothing is selected)
                // takes over jmRole's members and selected members.
                lastHolder = holder;
                role.members = jmRole.members;
                role.selectMembers = jmRole.selectMembers;
                roleContactsMsg(holder, role.selectMembers);
            } else if (lastHolder != null && lastHolder.role == role) {
                // A recreated view of the selected row takes over the selection.
                lastHolder = holder;
                if (role.selectMembers != null) {
                    roleContactsMsg(holder, role.selectMembers);
                }
            }
            return view;
        }
    };


    /**
     * Sends the role id and name with userList. If unconfirmed users come back, they are shown and
     * the selection is dropped. If confirmed users come back, they become the role's members and
     * jmNode is set. Otherwise the selection is dropped.
     */
    private void reqCheckComfirmNodes(final ViewHolder holder, final JMRole role) {
        TaskReq.nodecheck(this, role.id, role.name, userList, new BaseReqCallback<CheckNodeWrap>() {
            @Override
            public void onSuccess(BaseWrap w) {
                super.onSuccess(w);
                if (w != null) {
                    CheckNodeWrap checkNodeWrap = (CheckNodeWrap) w;
                    if (checkNodeWrap.jmNodes != null) {
                        if (checkNodeWrap.jmNodes.unconfirmusers != null && checkNodeWrap.jmNodes.unconfirmusers.size() > 0) {
                            // With any unconfirmed user the role cannot be used, so OK goes
                            // inactive and both lastHolder and jmNode are cleared.
                            DialogHelper.unConfirmUsersDialog(RoleSelectorActivity.this, false, checkNodeWrap.jmNodes.unconfirmusers);
                            if (mButtonOK != null) {
                                mButtonOK.setTextColor(0xff821d0c);
                            }
                            lastHolder = null;
                            jmNode = null;
                        } else if (checkNodeWrap.jmNodes.confirmusers != null && checkNodeWrap.jmNodes.confirmusers.size() > 0) {
                            // Same handling as executor loading: remove the signed-in user, then
                            // store separate copies for members and selectMembers.
                            checkNodeWrap.jmNodes.confirmusers.remove(GlobalContact.getContact(helper.getUser()));
                            role.members = new ArrayList<>(checkNodeWrap.jmNodes.confirmusers);
                            role.selectMembers = new ArrayList<>(checkNodeWrap.jmNodes.confirmusers);
                            roleContactsMsg(holder, checkNodeWrap.jmNodes.confirmusers);
                            // Setting jmNode is what lets node-mode OK return this role.
                            jmNode = checkNodeWrap.jmNodes;
                            if (mButtonOK != null) {
                                mButtonOK.setTextColor(0xffffffff);
                            }
                        } else {
                            if (mButtonOK != null) {
                                mButtonOK.setTextColor(0xff821d0c);
                            }
                            lastHolder = null;
                            jmNode = null;
                        }
                    }
                }
            }

            @Override
            public void onFailed(String errMsg) {
                super.onFailed(errMsg);
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                DialogUtil.dismissDialog();
            }

            @Override
            public Class getWrapClass() {
                return CheckNodeWrap.class;
            }
        });
    }

    /**
     * Acts only when holder is the current selection. A non-empty list shows at most two names and
     * the total count; an empty or null list clears the selection instead.
     */
    private void roleContactsMsg(ViewHolder holder, List<GlobalContact> users) {
        if (holder.equals(lastHolder)) {
            holder.layoutMsg.setVisibility(View.VISIBLE);
            holder.title.setTextColor(getResources().getColor(R.color.blue_word));
            holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.character_check_mark, 0);
            if (users != null && users.size() > 0) {
                StringBuilder sb = new StringBuilder();
                int i = 0;
                // For users A, B, C: "A," then "B," are appended, i is then 2 and the loop stops,
                // and the trailing comma is deleted, giving "A,B". A single user A gives "A".
                for (GlobalContact user : users) {
                    if (i >= 2) {
                        break;
                    }
                    sb.append(user.name + ",");
                    i++;
                }
                sb.deleteCharAt(sb.length() - 1);
                holder.textViewUsers.setText(sb.toString());
                String s = getString(R.string.task_batch_such_people);
                // Fills the count into the string resource: 3 users formats it with 3.
                s = String.format(s, users.size());
                holder.textViewMsg.setText(s);
            } else {
                // Clears the highlight, drops the role's selected members and the selection, and
                // turns OK inactive.
                lastHolder.layoutMsg.setVisibility(View.GONE);
                lastHolder.title.setTextColor(0xff404040);
                lastHolder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                lastHolder.role.selectMembers = null;
                lastHolder = null;
                if (mButtonOK != null) {
                    mButtonOK.setTextColor(0xff821d0c);
                }
            }
        }
    }

    //如果这个节点执行人都开通并且职务有一部分用户，在执行人一栏显示数据
    private void setNodeData(JMNodes jmNodes) {
        // Needs lastHolder to be non-null; it puts the selected role, with its selected members
        // set to the confirmed users, into the result.
        Intent itt = new Intent();
        if (jmNodes != null && jmNodes.confirmusers != null && jmNodes.confirmusers.size() > 0) {
            lastHolder.role.selectMembers = jmNodes.confirmusers;
        }
        itt.putExtra("JMRole", lastHolder.role);
        setResult(RESULT_OK, itt);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sns_post_menu, menu);
        MenuItem item = menu.findItem(R.id.itemOK);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View v = inflater.inflate(R.layout.contact_confirm_button, null);
        mButtonOK = (TextView) v.findViewById(R.id.buttonOK);
        mButtonOK.setText(R.string.button_ok);
        // OK starts active only in executor mode when a role was passed in to show again.
        if(jmRole == null || type == BATCH_TASK_NODE){
            mButtonOK.setTextColor(0xff821d0c);
        }else{
            mButtonOK.setTextColor(0xffffffff);
        }
        mButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (type == BATCH_TASK_NODE) {
                    // In node mode OK only finishes once a row is selected and its node check has
                    // found confirmed users.
                    if (lastHolder != null && jmNode != null) {
                        setNodeData(jmNode);
                        finish();
                    }
                } else if (type == BATCH_TASK_EXECUTOR) {
                    // In executor mode OK returns the selected role, or falls back to jmRole; with
                    // neither, nothing happens.
                    if (lastHolder != null) {
                        Intent itt = new Intent();
                        itt.putExtra("JMRole", lastHolder.role);
                        setResult(RESULT_OK, itt);
                        finish();
                    } else {
                        if (jmRole != null) {
                            Intent itt = new Intent();
                            itt.putExtra("JMRole", jmRole);
                            setResult(RESULT_OK, itt);
                            finish();
                        }
                    }
                }
            }
        });
        item.setActionView(v);
        return true;
    }

    /**
     * Holds the views of one row; role ties the row to its JMRole and is compared by reference to
     * find the selected row again.
     */
    class ViewHolder {
        TextView title;
        View layoutMsg;
        TextView textViewUsers;
        TextView textViewMsg;
        ImageView imageViewJt;
        JMRole role;
        public ViewHolder(View view) {
            title = (TextView) view.findViewById(R.id.textView_title);
            layoutMsg = view.findViewById(R.id.layout_msg);
            textViewUsers = (TextView) view.findViewById(R.id.textView_users);
            textViewMsg = (TextView) view.findViewById(R.id.textView_msg);
            imageViewJt = (ImageView) view.findViewById(R.id.imageView_jt);
            // In executor mode the summary area opens the review screen; in node mode the arrow
            // image is hidden.
            if (type == BATCH_TASK_EXECUTOR) {
                layoutMsg.setOnClickListener(userListClick);
            } else if (type == BATCH_TASK_NODE) {
                imageViewJt.setVisibility(View.GONE);
            }
        }
    }

    View.OnClickListener userListClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            gotoReviewExecutors();
        }
    };

    /**
     * Relies on lastHolder and its role's members and selectMembers being non-null; the summary
     * area is only shown on the selected row after roleContactsMsg has filled it.
     */
    private void gotoReviewExecutors() {
        Intent itt = new Intent(this, ExecutorByRoleReviewActivity.class);
        // Copies are placed in the static fields before launching, so the review screen works on
        // its own lists.
        members = new ArrayList<>(lastHolder.role.members);
        selectUids = new ArrayList<>();
        for(GlobalContact user : lastHolder.role.selectMembers){
            selectUids.add(user.id);
        }
        startActivityForResult(itt, REQ_CODE_EXECUTOR_REVIEW);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQ_CODE_EXECUTOR_REVIEW) {
                // The "select_users" list from the review becomes the role's selection; an empty
                // list clears the selection through roleContactsMsg.
                ArrayList<GlobalContact> list = (ArrayList<GlobalContact>) data.getSerializableExtra("select_users");
                lastHolder.role.selectMembers = list;
                roleContactsMsg(lastHolder, lastHolder.role.selectMembers);
            }
        }
    }
}
