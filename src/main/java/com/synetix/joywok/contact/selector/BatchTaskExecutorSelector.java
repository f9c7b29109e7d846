/*
 * Extends the global contact picker with a header row for choosing a role and its executors, and
 * keeps the role's selected members in step with the contact selection. A role arrives through the
 * JMRole extra or comes back from RoleSelectorActivity. Its selectMembers are then pushed into the
 * base selection, and the executor review screen can replace them. The selectContact and
 * unSelectContact overrides copy list taps into role.selectMembers for contacts in role.members.
 * On done, the role is returned on its own and its selected members are taken out of the plain
 * result list.
 */
package com.synetix.joywok.contact.selector;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.data.JMRole;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.task.batch.ExecutorByRoleReviewActivity;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class BatchTaskExecutorSelector extends GlobalContactSelectorActivity {

    private View headerView;
    private TextView textViewCharacter;   //角色选择
    private View layoutCharacterList;   //角色
    private TextView textViewName;
    private TextView textViewValue;
    private JMRole role;
    /**
     * Request codes that onActivityResult uses to tell the role picker's reply from the executor
     * review reply.
     */
    public final static int SELECT_CHARACTER = 1; //选择角色
    public final static int REQ_CODE_EXECUTOR_REVIEW = 2; //多选已选人员详情列表


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        headerView = View.inflate(this, R.layout.headview_batch_task_executor, null);
        // The header is part of the contact list, so it scrolls with the list and doSearch can
        // take it out and put it back.
        mListViewContact.addHeaderView(headerView);
        textViewCharacter = headerView.findViewById(R.id.textView_character);
        layoutCharacterList = headerView.findViewById(R.id.layout_character_list);
        textViewName = headerView.findViewById(R.id.textView_name);
        textViewValue = headerView.findViewById(R.id.textView_value);
        // A role passed in by the caller is shown at once; without one, the role row keeps its
        // layout state.
        role = (JMRole) getIntent().getSerializableExtra("JMRole");
        if(role!=null){
            setRoleMsg();
        }
        // Any current role is sent to the role picker, and the reply comes back under
        // SELECT_CHARACTER.
        textViewCharacter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(BatchTaskExecutorSelector.this, RoleSelectorActivity.class);
                if(role!=null){
                    intent.putExtra("JMRole",role);
                }
                startActivityForResult(intent, SELECT_CHARACTER);
            }
        });
        layoutCharacterList.setOnClickListener(characterUserListClickListener);
        // Hides the base class's selected-contacts strip; the role row shows the selected count.
        layoutSelected.setVisibility(View.GONE);
    }

    /**
     * Fills the role row with the role name and with the count of selected members formatted into
     * task_batch_people_num. It also puts a check mark on the role picker text and turns the OK
     * button white. It does nothing when role is null.
     */
    private void setRoleMsg(){
        if(role!=null){
            layoutCharacterList.setVisibility(View.VISIBLE);
            textViewName.setText(role.name);
            if(role.selectMembers!=null){
                String s = getString(R.string.task_batch_people_num);
                s = String.format(s, role.selectMembers.size());
                textViewValue.setText(s);
            }
            textViewCharacter.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.character_check_mark, 0);
            if(mButtonOK!=null){
                mButtonOK.setTextColor(Color.WHITE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The old role's members are unselected through super, so the override never removes from
        // role.selectMembers while the loop walks that same list.
        if (requestCode == SELECT_CHARACTER && resultCode == Activity.RESULT_OK) {//选择角色返回
            if (role != null && role.selectMembers != null) {
                for (GlobalContact contact : role.selectMembers) {
                    super.unSelectContact(contact);
                }
            }
            // The new role replaces the old one, and its selected members are marked in the base
            // list through super, so they are not added to selectMembers a second time.
            role = (JMRole) data.getSerializableExtra("JMRole");
            setRoleMsg();
            for (GlobalContact contact : role.selectMembers) {
                super.selectContact(contact);
            }
        } else if (requestCode == REQ_CODE_EXECUTOR_REVIEW && resultCode == Activity.RESULT_OK) {
            if (role != null && role.selectMembers != null) {
                for (GlobalContact contact : role.selectMembers) {
                    super.unSelectContact(contact);
                }
            }
            // The review screen returns the chosen members under select_users. They replace
            // role.selectMembers only after the old ones are cleared from the base list.
            ArrayList<GlobalContact> users = (ArrayList<GlobalContact>) data.getSerializableExtra("select_users");
            role.selectMembers = users;
            setRoleMsg();
            for (GlobalContact contact : users) {
                super.selectContact(contact);
            }
        }
    }

    /**
     * Tapping the role row opens the executor review for the current role.
     */
    View.OnClickListener characterUserListClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            gotoReviewExecutors();
        }
    };

    /**
     * 多选执行人
     */
    private void gotoReviewExecutors() {
        // Sends every role member as all_selected_users and the ids of the selected ones as
        // selected_uids. Expects role to be set, since only setRoleMsg makes the row visible, and
        // it does so only for a non-null role.
        Intent intent = new Intent(BatchTaskExecutorSelector.this, ExecutorByRoleReviewActivity.class);
        intent.putExtra("all_selected_users",
                new ArrayList<GlobalContact>(role.members));
        ArrayList<String> selectUids = new ArrayList<>();
        for (GlobalContact user : role.selectMembers) {
            selectUids.add(user.id);
        }
        intent.putExtra("selected_uids", selectUids);
        startActivityForResult(intent, REQ_CODE_EXECUTOR_REVIEW);
    }


    @Override
    protected void selectContact(GlobalContact contact) {
        super.selectContact(contact);
        // Only a contact that belongs to the role and is not yet in its selected list is added, so
        // role.selectMembers never holds duplicates; the count is then refreshed.
        if(role!=null && role.members!=null && role.selectMembers !=null && role.members.contains(contact) && !role.selectMembers.contains(contact)){
            role.selectMembers.add(contact);
            setRoleMsg();
        }
    }

    @Override
    protected void unSelectContact(GlobalContact contact) {
        super.unSelectContact(contact);
        // Removes the contact from the role's selection only if it is there, then refreshes the
        // count.
        if(role!=null && role.selectMembers!=null && role.selectMembers.contains(contact)){
            role.selectMembers.remove(contact);
            setRoleMsg();
        }
    }

    @Override
    protected void doSearch(String sKey) {
        super.doSearch(sKey);
        // The header shows only while the search key is empty; removing it before adding it back
        // keeps a single copy in the list.
        if (StringUtils.isEmpty(sKey)) {
            mListViewContact.removeHeaderView(headerView);
            mListViewContact.addHeaderView(headerView);
        }else{
            mListViewContact.removeHeaderView(headerView);
        }
    }

    @Override
    protected void doOnClickDone() {
        // Nothing happens when no contact is selected.
        if (mResultData != null && mResultData.size() > 0) {       //数据集合不为空
            ArrayList<GlobalContact> resultCopy = new ArrayList<GlobalContact>(mResultData);
            if (!mAllowRmInitialSelectedData) {                 //设置已选中的成员是否允许被勾掉，不允许则不能被勾掉
                if (mInitialSelectedData != null && mInitialSelectedData.size() > 0) {  //已选中的数据集合不为空
                    // i is stepped back after each removal so the element that slides into slot i
                    // is not skipped; for example, removing index 2 of [a,b,c,d] moves d to index
                    // 2, which the next pass checks.
                    for (int i = 0; i < resultCopy.size(); i++) {       //遍历已选中的数据
                        GlobalContact contact = resultCopy.get(i);
                        if (mInitialSelectedData.contains(contact)) {      //已选中的数据集合包含该选中的数据时，去掉选中的数据
                            resultCopy.remove(contact);
                            i--;
                        }
                    }
                }
            }
            Intent resultData = new Intent();
            // A role with selected members is sent as the JMRole extra, and its members are taken
            // out of the plain list so they are not returned twice.
            if (role != null && role.selectMembers != null && role.selectMembers.size() > 0) {
                resultData.putExtra("JMRole",role);
                for (GlobalContact contact : role.selectMembers) {
                    resultCopy.remove(contact);
                }
            }
            // extra_result_list is set only when contacts outside the role remain; the result is
            // RESULT_OK either way.
            if (resultCopy.size() != 0) {
                resultData.putExtra("extra_result_list", resultCopy);
            }
            setResult(Activity.RESULT_OK, resultData);
            finish();
        }
    }
}
