/*
 * A contact picker for external domains. When the base class calls throwable, it lays an
 * empty-state view over the screen. That view has a button that closes the picker. It also has a
 * button that opens CreateNetworkActivity, shown only when OperationHelper.isCreateExtDomain
 * allows it.
 */
package com.synetix.joywok.contact.selector;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synetix.joywok.CreateNetworkActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.helper.OperationHelper;

public class ExtDomainContactActivity extends GlobalContactSelectorActivity {


    @Override
    protected void throwable() {
        super.throwable();
        // 添加数据异常处理提示
        ViewGroup mRootView = (ViewGroup) findViewById(android.R.id.content);
        View mDetailView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ext_domain_contact_data_null, null);
        mDetailView.setOnClickListener(new View.OnClickListener() {  // 防止点击透过事件
            @Override
            public void onClick(View v) {

            }
        });
        mDetailView.findViewById(R.id.textView_finish).setOnClickListener(new View.OnClickListener() {       //空网络视图的完成按钮点击事件
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView textViewCreateDomain = mDetailView.findViewById(R.id.textView_create_domain);
        // 判断权限，没有创建组织就隐藏创建组织的按钮
        if (!OperationHelper.isCreateExtDomain()) {
            textViewCreateDomain.setVisibility(View.GONE);
        } else {        //有创建组织的权限时，创建组织的点击事件
            textViewCreateDomain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), CreateNetworkActivity.class);
                    // Starts network creation for a result with request code 1.
                    startActivityForResult(intent, 1);
                }
            });
        }
        // The view is added last, so it is drawn above the picker's existing views.
        mRootView.addView(mDetailView);
    }


}
