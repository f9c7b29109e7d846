/*
 * Callback base whose dismiss, done and cancel hooks do nothing until overridden.
 */
package com.synetix.joywok.util.listener;

public class MDialogListener {

    public void onDismiss(){

    }

    public void onDone(){

    }

    public void onCancel(){

    }
}
