/*
 * Splits the members passed in the intent into those who have read a group message and those who
 * have not, by looking up the stored receipts for its id. Each group is listed under a title that
 * carries its count.
 */
package com.synetix.joywok.yochat;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.dao.MessageReceiptDao;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.db.MessageReceipt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Who has read one group message. Extras "MessageID" (stanza id of the message) and "GroupUsers"
 * (the other members); readers come from the stored receipts of that message.
 */
public class ReceiptDetailActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.receipt_detail_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String messageId = getIntent().getStringExtra("MessageID");
        // A missing member list becomes empty, which gives two empty lists with counts of zero.
        ArrayList<JMUser> users = (ArrayList<JMUser>) getIntent().getSerializableExtra("GroupUsers");
        if (users == null) {
            users = new ArrayList<>();
        }
        // A set, so a reader with several receipts counts once; receipts from people not in the
        // member list add no name.
        HashSet<String> readers = new HashSet<>();
        // With no message id, no receipts are looked up, so every member ends up unread.
        List<MessageReceipt> receipts = messageId == null ? null : MessageReceiptDao.getInstance().queryReceiptsForOriginID(messageId);
        if (receipts != null) {
            for (MessageReceipt receipt : receipts) {
                readers.add(receipt.userId);
            }
        }
        // For members A, B and C with receipts from A, A and D, read is [A] and unread is [B, C],
        // each in member order.
        ArrayList<String> read = new ArrayList<>();
        ArrayList<String> unread = new ArrayList<>();
        for (JMUser user : users) {
            (readers.contains(user.id) ? read : unread).add(user.name);
        }

        ((TextView) findViewById(R.id.textViewReadTitle)).setText(getString(R.string.chat_have_read) + " (" + read.size() + ")");
        ((TextView) findViewById(R.id.textViewUnreadTitle)).setText(getString(R.string.chat_group_unread, unread.size()));
        ((ListView) findViewById(R.id.listViewRead)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, read));
        ((ListView) findViewById(R.id.listViewUnread)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, unread));
    }
}
