package com.synetix.joywok;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.data.JMDomain;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.homepage.MyQRCodeActivity;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.joymail.JoyMailActivity;
import com.synetix.joywok.joymail.MailListActivity;
import com.synetix.joywok.util.XUtil;

/**
 * "Me" tab of MainActivity while the current domain is an external network (an enterprise domain
 * shows AppFragment instead): the user, the network with its edit and invite entries, JoyMail,
 * my QR card and settings.
 */
public class MineFragment extends Fragment implements View.OnClickListener {

    /** JoyMail entry; MainActivity shows it only when the user has an enterprise domain. */
    public View mail;

    private JWDataHelper helper = JWDataHelper.shareDataHelper();
    private ImageView ivAvatar;
    private TextView tvName;
    private ImageView ivNetworkLogo;
    private TextView tvNetworkName;
    private TextView tvNetworkDescr;
    private View editNetwork;
    private View invite;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mine, container, false);
        ivAvatar = (ImageView) v.findViewById(R.id.iv_avatar);
        tvName = (TextView) v.findViewById(R.id.tv_name);
        ivNetworkLogo = (ImageView) v.findViewById(R.id.iv_network_logo);
        tvNetworkName = (TextView) v.findViewById(R.id.tv_network_name);
        tvNetworkDescr = (TextView) v.findViewById(R.id.tv_network_descr);
        editNetwork = v.findViewById(R.id.rl_edit_network);
        invite = v.findViewById(R.id.rl_invite);
        mail = v.findViewById(R.id.rl_mail);

        v.findViewById(R.id.ll_user).setOnClickListener(this);
        v.findViewById(R.id.rl_qrcode).setOnClickListener(this);
        v.findViewById(R.id.rl_setting).setOnClickListener(this);
        editNetwork.setOnClickListener(this);
        invite.setOnClickListener(this);
        mail.setOnClickListener(this);

        mail.setVisibility(helper.getEnterpriseDomain() != null ? View.VISIBLE : View.GONE);
        refresh();
        return v;
    }

    /** Shows the user again when the tab comes back, e.g. after a name was changed in Settings. */
    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    /** Shows the current user and domain again (after a domain switch). */
    public void refresh() {
        refresh(helper.getCurrentDomain());
    }

    /** Shows this domain (e.g. just edited) with the current user. */
    public void refresh(JMDomain domain) {
        if (tvName == null) {
            return;
        }
        JMUser user = helper.getUser();
        if (user != null) {
            tvName.setText(user.name);
            if (user.avatar != null) {
                helper.setImageToViewWithRelativeUrl(user.avatar.avatar_l, ivAvatar, R.drawable.default_avatar);
            }
        }
        if (domain == null) {
            return;
        }
        tvNetworkName.setText(domain.name);
        tvNetworkDescr.setText(domain.descr);
        tvNetworkDescr.setVisibility(TextUtils.isEmpty(domain.descr) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(domain.logo)) {
            helper.setImageToViewWithRelativeUrl(domain.logo, ivNetworkLogo, R.drawable.team_default_avatar);
        } else {
            ivNetworkLogo.setImageResource(R.drawable.team_default_avatar);
        }
        // 角色 "2" 是普通成员: 不能编辑网络, 网络不允许成员邀请时也不能邀请
        boolean member = "2".equals(domain.role);
        editNetwork.setVisibility(member ? View.GONE : View.VISIBLE);
        invite.setVisibility(member && "0".equals(domain.add_member) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ll_user) {
            XUtil.startHomePage(getActivity(), null);
        } else if (id == R.id.rl_edit_network) {
            Intent intent = new Intent(getActivity(), CreateNetworkActivity.class);
            intent.putExtra(CreateNetworkActivity.EDIT_NETWORK_DATA, true);
            // 结果由 MainActivity.onActivityResult(EDIT_NETWOEK) 处理
            getActivity().startActivityForResult(intent, MainActivity.EDIT_NETWOEK);
        } else if (id == R.id.rl_invite) {
            startActivity(new Intent(getActivity(), InviteActivity.class));
        } else if (id == R.id.rl_mail) {
            JoyMailActivity.checkMail(getActivity(), new JoyMailActivity.CheckMailCallBack() {
                @Override
                public void run() {
                    Intent intent = new Intent(getActivity(), MailListActivity.class);
                    intent.putExtra("type", 1);
                    intent.putExtra("title", getString(R.string.mail_inbox_count));
                    intent.putExtra("openJoyMail", true);
                    startActivity(intent);
                }
            });
        } else if (id == R.id.rl_qrcode) {
            startActivity(new Intent(getActivity(), MyQRCodeActivity.class));
        } else if (id == R.id.rl_setting) {
            startActivity(new Intent(getActivity(), AppSettingActivity.class));
        }
    }
}
