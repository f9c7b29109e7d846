/*
 * Shows a service account's name and builds one clickable entry per menu item below it, each
 * opening its URL in a web screen. setSubscription and onCreateView both call showTitle, which
 * does nothing until both the view and the subscription exist, so either order of calls works.
 * Tapping the bar opens either the account's proxy link (type 0) or its detail screen, which gets
 * the subscription and, inside a chat, the current JID.
 */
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
import com.synetix.joywok.data.JMSubmenu;
import com.synetix.joywok.data.JMSubscription;

/**
 * Bottom bar of a service-account chat: the account's name, then one entry per item of its menu, each opening its page.
 * Type 1 is a subscription: the name opens its detail page. Type 0 is an enterprise app: the name opens the app's page
 * when the account has a link.
 */
public class PubsubMenuFragment extends Fragment {
    /**
     * Defaults to 1, so without setType the bar acts as a subscription's.
     */
    private int mType = 1;
    private JMSubscription mSubscription;
    private TextView mTitle;
    private ViewGroup mRoot;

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
        mRoot = (ViewGroup) root;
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
        if (mTitle == null || mSubscription == null) {
            return;
        }
        mTitle.setText(mSubscription.name);
        // Drops every child but the first before adding the entries again, so repeated calls do
        // not duplicate the menu.
        while (mRoot.getChildCount() > 1) {
            mRoot.removeViewAt(1);
        }
        // Without a menu or its buttons, only the name is shown.
        if (mSubscription.menu == null || mSubscription.menu.button == null) {
            return;
        }
        for (final JMSubmenu.Item item : mSubscription.menu.button) {
            TextView entry = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.pubsub_menu_item, mRoot, false);
            entry.setText(item.name);
            entry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPage(item.name, item.url);
                }
            });
            mRoot.addView(entry);
        }
    }

    private void openPage(String title, String url) {
        Intent intent = new Intent(getActivity(), OpenWebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra(WebViewActivity.URL, url);
        // Proxy and jmis are passed only when set, so the web screen gets no extra at all for a
        // missing one.
        if (mSubscription.proxy != null) {
            intent.putExtra(OpenWebViewActivity.JM_PROXY, mSubscription.proxy);
        }
        if (mSubscription.jmis != null) {
            intent.putExtra(OpenWebViewActivity.JM_JMIS, mSubscription.jmis);
        }
        startActivity(intent);
    }

    private void openMenu() {
        if (mSubscription == null) {
            return;
        }
        // Type 0 without a non-empty proxy link falls through to the detail screen, as a
        // subscription does.
        if (mType == 0 && mSubscription.proxy != null && !TextUtils.isEmpty(mSubscription.proxy.link)) {
            openPage(mSubscription.name, mSubscription.proxy.link);
            return;
        }
        Intent intent = new Intent(getActivity(), SubAccountDetailActivity.class);
        intent.putExtra("JMSubscription", mSubscription);
        // The BareJID extra is added only when the hosting activity is a chat screen.
        if (getActivity() instanceof ChatActivity) {
            intent.putExtra("BareJID", ((ChatActivity) getActivity()).mCurrentJID);
        }
        startActivity(intent);
    }
}
