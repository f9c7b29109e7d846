/*
 * Keeps the local global-contact table current with the server and fetches single users who are
 * missing from it. COMMAND_SYNC calls UsersReq.globalContact with the stored update time. The
 * response is written to the database on an AsyncTask, progress is posted as
 * ServerEvent.GlobalContactSync states 1 to 4, and a failure leads to a retry two minutes later.
 * COMMAND_REQ_JMUSER requests a user only when it is absent locally, stores it on the
 * LooperExecutor thread, and batches new contacts into one EventBus event. While a sync request is
 * in flight, inSync makes the service drop every incoming command.
 */
package com.synetix.joywok.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.synetix.joywok.JWDBHelper;
import com.synetix.joywok.dao.GlobalContactDao;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.dao.RelaContactDomainDao;
import com.synetix.joywok.dao.YoChatContactDao;
import com.synetix.joywok.data.GlobalCantactObjs;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.db.DbHelper;
import com.synetix.joywok.db.GlobalContactSyncHelper;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.db.RelaContactDomain;
import com.synetix.joywok.entity.db.YoChatContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.GlobalContactWrap;
import com.synetix.joywok.entity.net.wrap.SimpleUserInfoWrap;
import com.synetix.joywok.events.ServerEvent;
import com.synetix.joywok.events.UserEvent;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.UsersReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.util.LooperExecutor;
import com.synetix.joywok.yochat.JWChatTool;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GlobalContactSyncService extends Service {

    /**
     * A missing command extra reads as 0, which matches neither value.
     */
    public static final int COMMAND_SYNC = 1;
    public static final int COMMAND_REQ_JMUSER = 4;
    public static final String INTENT_EXTRA_COMMAND = "gcs_cmd";
    public static final String INTENT_EXTRA_SYNC_DELAY = "gcs_sync_delay";
    public static final String INTENT_EXTRA_REQ_USER = "gcs_req_user";

    /**
     * 2 * 60 * 1000 = 120000 ms, the wait before a failed sync runs again.
     */
    private static final int SYNC_FAIL_DELAY_REDO = 2 * 60 * 1000;

    /**
     * Static, created in onCreate and stopped in onDestroy; user lookups run their database writes
     * on it.
     */
    private static LooperExecutor mExecutor = null;

    /**
     * Set in startSync and cleared in the request's onCompleted; onStartCommand ignores intents
     * while it is true.
     */
    private boolean inSync = false;
    private Handler mHandler = new Handler();

    /**
     * The current user's own contact row; user requests are refused while it is null.
     */
    private GlobalContact meInContact = null;

    private DelayedSyncTask mDelayedSyncTask = new DelayedSyncTask();

    public static void startForSync(Context ctx) {
        startForSync(ctx, 0);
    }

    /**
     * A delay of 0 or less leaves the extra out, and the sync then starts at once.
     */
    public static void startForSync(Context ctx, long delay) {
        Intent intent = new Intent(ctx, GlobalContactSyncService.class);
        intent.putExtra(INTENT_EXTRA_COMMAND, COMMAND_SYNC);
        if (delay > 0) {
            intent.putExtra(INTENT_EXTRA_SYNC_DELAY, delay);
        }
        ctx.startService(intent);
    }

    public static void startForReqUser(Context context, String userid) {
        // A null context or an empty id sends nothing.
        if (context == null || TextUtils.isEmpty(userid)) return;
        Intent intent = new Intent(context, GlobalContactSyncService.class);
        intent.putExtra(INTENT_EXTRA_COMMAND, COMMAND_REQ_JMUSER);
        intent.putExtra(INTENT_EXTRA_REQ_USER, userid);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mExecutor = new LooperExecutor();
        mExecutor.requestStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending batched user event.
        mHandler.removeCallbacks(mUserPostTask);
        mExecutor.requestStop();
        mExecutor = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Retried on every command until the user's row exists, for example after a first sync has
        // filled the table.
        if (meInContact == null) {
            queryMeInContact();
        }

        if (intent != null && !inSync) {
            int cmd = intent.getIntExtra(INTENT_EXTRA_COMMAND, 0);
            if (cmd == COMMAND_SYNC) {
                // Each delayed request posts its own anonymous runnable, and inSync is not set
                // until it runs, so two delayed requests schedule two syncs.
                long delay = intent.getLongExtra(INTENT_EXTRA_SYNC_DELAY, 0);
                if (delay > 0) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startSync();
                        }
                    }, delay);
                } else {
                    startSync();
                }
            } else if (cmd == COMMAND_REQ_JMUSER) {
                String userid = intent.getStringExtra(INTENT_EXTRA_REQ_USER);
                if (meInContact != null) {
                    startRequestUser(userid);
                } else {
                    Lg.e("Error: can't find my info in global contact !!!");
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void queryMeInContact() {
        JMUser user = JWDataHelper.shareDataHelper().getUser();
        if (user != null && !TextUtils.isEmpty(user.id)) {
            meInContact = GlobalContactDao.getInstance().queryContact(user.id);
        }
    }

    private void startSync() {
        // Incremental sync: the server is given the stored update time, which SyncHandlerRespTask
        // moves forward after a successful store.
        final int update_at = GlobalContactSyncHelper.getInstance().getUpdatedTime();
        inSync = true;
        // State 1 is posted before the request goes out.
        postEvent(1);
        UsersReq.globalContact(this, update_at, new BaseReqCallback<GlobalContactWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                if (wrap != null) {
                    GlobalContactWrap gw = (GlobalContactWrap) wrap;
                    // Parsing and database writes are moved off the callback onto an AsyncTask.
                    GlobalContactSyncService.this.handlerResponse(gw);
                } else {
                    postEvent(2);
                }

            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                inSync = false;
            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                postEvent(2);
                Lg.e("GlobalContactSyncService/sync error/" + msg);
                // Only a failed request schedules a retry here; a null wrap posts state 2 without
                // one.
                onSyncFailed();
            }

            @Override
            public Class getWrapClass() {
                return GlobalContactWrap.class;
            }
        });
    }

    private void handlerResponse(GlobalContactWrap wrap) {
        SyncHandlerRespTask handTask = new SyncHandlerRespTask();
        handTask.execute(wrap);
    }

    class SyncHandlerRespTask extends AsyncTask<GlobalContactWrap, Void, Boolean> {
        @Override
        protected Boolean doInBackground(GlobalContactWrap... params) {
            // Success needs a non-null contact payload, a successful database update and a
            // jmStatus. Only then is the update time advanced and global_contact_loaded_all saved
            // as jmStatus.flag == 1, so flag 1 stores true and any other value stores false.
            boolean syncSuccess = false;
            GlobalContactWrap wrap = params[0];
            GlobalCantactObjs gcobjs = wrap.globalCantactObjs;
            GlobalContactSyncHelper syncHelper = GlobalContactSyncHelper.getInstance();
            if (gcobjs != null) {
                boolean success = syncHelper.updateGlobalContacts(wrap.globalCantactObjs);
                if (success && wrap.jmStatus != null) {
                    syncHelper.setUpdatedTime(wrap.jmStatus.systime);
                    Preferences.saveBoolean("global_contact_loaded_all", wrap.jmStatus.flag == 1 ? true : false);
                    syncSuccess = true;
                }
            }
            return syncSuccess;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // Runs on the main thread: state 3 on success, otherwise state 4 and a retry.
            postEvent(success ? 3 : 4);
            if (!success) onSyncFailed();
        }
    }

    private void postEvent(int state) {
        EventBus.getDefault().post(new ServerEvent.GlobalContactSync(state));
    }

    private void onSyncFailed() {
        // Removing first keeps a single pending retry, timed from the latest failure.
        mHandler.removeCallbacks(mDelayedSyncTask);
        mHandler.postDelayed(mDelayedSyncTask, SYNC_FAIL_DELAY_REDO);
    }

    private class DelayedSyncTask implements Runnable {
        @Override
        public void run() {
            startSync();
        }
    }

    ////////////////////////////request jmuser

    private void startRequestUser(String userid) {
        // The network is asked only when the user is not already in the table.
        if (TextUtils.isEmpty(userid)) return;
        GlobalContactDao gcDao = GlobalContactDao.getInstance();
        GlobalContact contact = gcDao.queryContact(userid);
        if (contact == null) {
            requestUser(userid);
        }
    }

    private void requestUser(String userid) {
        UsersReq.userSimpleInfo(this, userid, new BaseReqCallback<SimpleUserInfoWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                if (wrap != null) {
                    final GlobalContact contact = ((SimpleUserInfoWrap) wrap).userinfo;
                    // The fetched user is tagged with type "jw_n_user" before it is stored.
                    contact.type = "jw_n_user";
                    contact.fixUserAvatar();
                    // Only contacts with del_flag 0 are stored.
                    if (contact.del_flag == 0) {
                        // The database work runs on the executor thread, not on the callback
                        // thread.
                        mExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                storeUserInGlobalContact(contact);
                            }
                        });
                    }

                }
            }

            @Override
            public Class getWrapClass() {
                return SimpleUserInfoWrap.class;
            }
        });
    }

    private void storeUserInGlobalContact(GlobalContact contact) {
        //verify contact
        if (contact == null) return;

        // Contacts without domain ids are not stored.
        if (contact.domain_ids == null || contact.domain_ids.size() == 0) {
            return;
        }

        JMUser user = JWDataHelper.shareDataHelper().getUser();

        if (user == null || TextUtils.isEmpty(user.id)) return;

        List<RelaContactDomain> relas = RelaContactDomainDao.getInstance().queryByUserContactId(user.id);

        // Also gives up when the current user has no domain relations, since noSameDomain could
        // not be computed.
        if (relas == null || relas.size() == 0) {
            Lg.e("Error: can't find my domain info in global contact !!!");
            return;
        }

        // True when none of the contact's domains matches any of the user's; for example, a user
        // in d1 and d2 and a contact in d3 gives true.
        contact.noSameDomain = !hasSameDomain(relas, contact.domain_ids);

        GlobalContactSyncHelper contactHelper = GlobalContactSyncHelper.getInstance();

        // Only a newly created row is queued for the event, but the chat contact is updated either
        // way.
        boolean result = contactHelper.createUserWithDomainRela(contact);
        if (result) {
            mUserPostTask.addContact(contact);
            scheduUserPostTask();
        }

        updateYoChatContact(contact);
    }

    private void scheduUserPostTask() {
        mHandler.removeCallbacks(mUserPostTask);
        // Debounce: each addition pushes the post 1.5 seconds later, so a burst of lookups yields
        // one GlobalContactAddUsers event. The handler runs it on the main thread, where the
        // service created it.
        mHandler.postDelayed(mUserPostTask, 1500L);
    }

    private void updateYoChatContact(GlobalContact contact) {
        String jid = JWChatTool.getJIDFromUID(contact.id);

        YoChatContactDao chatContactDao = YoChatContactDao.getInstance();
        YoChatContact yochat = chatContactDao.getContact(jid);
        // Only a chat contact lacking a name or an avatar is touched; both fields are then
        // overwritten from the fetched contact and a local BROADCAST_UPDATE_CONTACT broadcast is
        // sent.
        if (yochat != null && (TextUtils.isEmpty(yochat.name) || TextUtils.isEmpty(yochat.avatar))) {
            yochat.avatar = contact.avatar_l;
            yochat.name = contact.name;
            Intent intent = new Intent();
            intent.setAction(JWDBHelper.BROADCAST_UPDATE_CONTACT);
            LocalBroadcastManager.getInstance(DbHelper.getInstance().mAppContext).sendBroadcast(intent);
        }

    }

    /**
     * Returns true at the first of the user's domains found among the contact's domain ids.
     */
    private boolean hasSameDomain(List<RelaContactDomain> relas, List<String> domainids) {
        for (RelaContactDomain rela : relas) {
            if (domainids.contains(rela.domainId)) {
                return true;
            }
        }
        return false;
    }


    private SimpleUserPostTask mUserPostTask = new SimpleUserPostTask();

    private class SimpleUserPostTask implements Runnable {
        /**
         * Filled from the executor thread and drained on the main thread, so both accessors are
         * synchronized.
         */
        List<GlobalContact> contacts = new ArrayList<>();

        public synchronized void addContact(GlobalContact contact) {
            contacts.add(contact);
        }

        public synchronized UserEvent.GlobalContactAddUsers getEvent() {
            // The current list goes into the event and a fresh list replaces it, so contacts added
            // after the post land in the next batch and never change the list listeners received.
            UserEvent.GlobalContactAddUsers e = new UserEvent.GlobalContactAddUsers(contacts);
            contacts = new ArrayList<>();
            return e;
        }

        @Override
        public void run() {
            EventBus.getDefault().post(getEvent());
        }
    }
}
