/*
 * Shows who can see a stream post. onCreate reads a JMActiveStream from the Intent, and initData
 * requests its share scope through AsReq.sharescope while a waiting dialog is shown. On success,
 * setData writes the visible users' names into one sentence and their avatars into a grid, and
 * names the first shared object with a type-specific template. Tapping the root view closes the
 * screen with a fade.
 */
package com.synetix.joywok.sns;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.JWDialog;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActivity;
import com.synetix.joywok.data.JMActiveStream;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.ShareScopeWrap;
import com.synetix.joywok.helper.GsonHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.AsReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.google.gson.Gson;

import java.util.List;

public class SnsScopeView extends BaseActivity {

    public  static  final String ACTIVE_STREAM = "JMActiveStream";
    private JMActiveStream mItem;
    public GridView gridView;
    private TextView text;
    View rootView;
    private Gson gson = GsonHelper.gsonInstance();
    private List<JMUser> users;
    private TextView group;
    private List<JMUser> objMap;
    JWDataHelper helper = JWDataHelper.shareDataHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sns_scope_view);
        mItem = (JMActiveStream)this.getIntent().getSerializableExtra(ACTIVE_STREAM);
        rootView = this.findViewById(R.id.root_view);
        group = (TextView)this.findViewById(R.id.tv_group);
        text = (TextView)this.findViewById(R.id.text);
        gridView = (GridView)this.findViewById(R.id.gridview);

        rootView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                SnsScopeView.this.finish();
            }
        });
        initData();
    }

    private void initData(){
        JWDialog.showDialog(this, 0,this.getResources().getString(R.string.app_waiting));
        AsReq.sharescope(this,mItem.id, new BaseReqCallback<ShareScopeWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                if (wrap != null) {
                    ShareScopeWrap nw = (ShareScopeWrap)wrap;
                    // When both lists are non-empty, share_objs_users wins because it is assigned
                    // second.
                    if (nw.share_users != null && nw.share_users.size() > 0)
                        users = nw.share_users;
                    if (nw.share_objs_users != null && nw.share_objs_users.size() > 0)
                        users = nw.share_objs_users;
                    objMap = nw.share_objs;
                    // With no user list nothing is drawn, and the dialog is still dismissed in
                    // onCompleted.
                    if(users != null)
                    setData();
                }
            }

            @Override
            public Class getWrapClass() {
                return ShareScopeWrap.class;
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                JWDialog.dismissDialog(null);
            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                Toast.makeText(SnsScopeView.this.getApplicationContext(), "ERROR!", Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Builds "<user label>name1，name2<visible label>". The trailing full-width comma is deleted,
     * and the grid is filled from the same users list.
     */
    public void setData(){
        StringBuilder sb = new StringBuilder();
        sb.append(this.getResources().getString(R.string.user));
        for (JMUser u : users) {
            sb.append(u.name + "，");
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append(this.getResources().getString(R.string.visible));
        text.setText(sb.toString());
        gridView.setAdapter(new GridViewAdapter());
        // Only the first shared object is described. Its type picks the task, department or group
        // template, and any other type falls back to the group one.
        if(objMap != null && objMap.size() > 0){
            group.setVisibility(View.VISIBLE);
            String s = this.getResources().getString(R.string.group_visible);
            if("jw_n_task".equals(objMap.get(0).type)) {
                s = this.getResources().getString(R.string.task_visible);
            }else if("jw_n_dept".equals(objMap.get(0).type)) {
                s = this.getResources().getString(R.string.dept_visible);
            }else if("jw_n_group".equals(objMap.get(0).type)) {
                s = this.getResources().getString(R.string.group_visible);
            }
            group.setText(String.format(s,objMap.get(0).name));
        }
    }
    /**
     * Converts dp to pixels with rounding; for example, 10 dp at density 2.75 gives 27.5 + 0.5,
     * truncated to 28.
     */
    public int dip2px(float dpValue) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    public void finish(){
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Shows one avatar per visible user and inflates a fresh item view for each position.
     */
    class GridViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = View.inflate(SnsScopeView.this.getApplicationContext(), R.layout.item_img_head, null);
            ImageView iv = (ImageView) view.findViewById(R.id.imageViewAvatar);
            String s = users.get(position).avatar.avatar_l;
            helper.setImageToView(2,s, iv, R.drawable.default_avatar);
            return view;
        }

    }

}
