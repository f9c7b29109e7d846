/*
 * A contact picker for inviting people to an event. On done, it drops initially selected contacts
 * when those may not be removed. It then hands the remaining contacts to an invite confirmation
 * dialog instead of setting a result and finishing here.
 */
package com.synetix.joywok.contact.selector;

import android.os.Bundle;

import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.helper.DialogHelper;

import java.util.ArrayList;

/**
 * 活动邀请参与人
 */
public class EventsInviteUserActivity extends GlobalContactSelectorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void doOnClickDone() {        //下一步,或者完成按钮的点击事件
        if (mResultData != null && mResultData.size() > 0) {        //数据集合不为空
            ArrayList<GlobalContact> resultCopy = new ArrayList<GlobalContact>(mResultData);
            if (!mAllowRmInitialSelectedData) {                 //设置已选中的成员是否允许被勾掉，不允许则不能被勾掉
                if (mInitialSelectedData != null && mInitialSelectedData.size() > 0) {      //已选中的数据集合不为空
                    // Stepping i back after a removal keeps the contact that moves into slot i
                    // from being skipped.
                    for (int i = 0; i < resultCopy.size(); i++) {       //遍历已选中的数据
                        GlobalContact contact = resultCopy.get(i);
                        if (mInitialSelectedData.contains(contact)) {       //已选中的数据集合包含该选中的数据时，去掉选中的数据
                            resultCopy.remove(contact);
                            i--;
                        }
                    }
                }
            }
            // If every chosen contact was initially selected, nothing happens.
            if (resultCopy.size() != 0) {
                if (mButtonOK != null) {
                    mButtonOK.setTextColor(0xFF7D0000);      //设置完成按钮颜色（红色）
                }
                DialogHelper.eventsInviteUserConfirm(this, resultCopy);      //活动参与邀请确认框
            }
        }
    }
}
