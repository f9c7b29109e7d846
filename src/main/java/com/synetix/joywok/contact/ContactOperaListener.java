/*
 * Dialog click handler that runs the OperaItemClickListener at the clicked index with the stored
 * context and contact, doing nothing when the list is null or the index is past its end.
 */
package com.synetix.joywok.contact;

import android.content.Context;
import android.content.DialogInterface;

import com.synetix.joywok.entity.db.GlobalContact;

import java.util.List;

class ContactOperaListener  implements DialogInterface.OnClickListener {

    Context context = null;
    GlobalContact user = null;

    List<OperaItemClickListener> onClickRunnables = null;

    public ContactOperaListener(final Context context, GlobalContact user, List<OperaItemClickListener> onClickRunnables) {
        this.context = context;
        this.user = user;
        this.onClickRunnables = onClickRunnables;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(onClickRunnables!=null && which<onClickRunnables.size()) {
            onClickRunnables.get(which).onItemClick(context, user);
        }
    }
}
