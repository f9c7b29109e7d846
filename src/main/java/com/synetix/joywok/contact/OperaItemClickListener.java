/*
 * Callback taking the context and the GlobalContact of a tapped item.
 */
package com.synetix.joywok.contact;

import android.content.Context;

import com.synetix.joywok.entity.db.GlobalContact;

interface OperaItemClickListener {
    void onItemClick(Context context, GlobalContact globalContact);
}
