package com.synetix.joywok.yochat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synetix.joywok.OpenWebViewActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.WebViewActivity;
import com.synetix.joywok.contact.SubAccountDetailActivity;
import com.synetix.joywok.data.JMSubscription;

/**
 * Bottom bar of a service-account chat. Type 1 is a subscription: the bar opens its detail page.
 * Type 0 is an enterprise app: the bar opens the app's page when the account has a link.
 */
public class PubsubMenuFragment extends Fragment {
    private int mType = 1;
    private JMSubscription mSubscription;
    private TextView mTitle;

    public PubsubMenuFragment() {
    }

    public void setType(int type) {
        mType = type;
    }

    public void setSubscription(JMSubscription subscription) {
        mSubscription = subscription;
        showTitle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.pubsub_menu_fragment, container, false);
        mTitle = (TextView) root.findViewById(R.id.textViewMenuTitle);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMenu();
            }
        });
        showTitle();
        return root;
    }

    private void showTitle() {
        if (mTitle != null && mSubscription != null) {
            mTitle.setText(mSubscription.name);
        }
    }

    private void openMenu() {
        if (mSubscription == null) {
            return;
        }
        Intent intent;
        if (mType == 0 && mSubscription.proxy != null && !TextUtils.isEmpty(mSubscription.proxy.link)) {
            intent = new Intent(getActivity(), OpenWebViewActivity.class);
            intent.putExtra("title", mSubscription.name);
            intent.putExtra(WebViewActivity.URL, mSubscription.proxy.link);
            intent.putExtra(OpenWebViewActivity.JM_PROXY, mSubscription.proxy);
            if (mSubscription.jmis != null) {
                intent.putExtra(OpenWebViewActivity.JM_JMIS, mSubscription.jmis);
            }
        } else {
            intent = new Intent(getActivity(), SubAccountDetailActivity.class);
            intent.putExtra("JMSubscription", mSubscription);
            if (getActivity() instanceof ChatActivity) {
                intent.putExtra("BareJID", ((ChatActivity) getActivity()).mCurrentJID);
            }
        }
        startActivity(intent);
    }
}
