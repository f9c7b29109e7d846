/*
 * Joins a group voice call through HTTP requests to a Janus audiobridge gateway, one step at a
 * time. getRoom asks for the room, and its callback stores roomid and calls getSession. getSession
 * creates a session and stores sessionid, then getHandle attaches the audiobridge plugin and
 * stores handleid. Each step starts the next only once the previous response has been parsed,
 * because later URLs and bodies read these fields. getHandle then starts the monitor loop and
 * sends the join request. Events from that loop confirm the join, unmute the user, apply the
 * remote SDP and add or remove participants in the activity.
 */
package com.synetix.joywok.yochat;

import android.text.TextUtils;

import com.synetix.joywok.Toast;
import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.JanusMonitorWrap;
import com.synetix.joywok.entity.net.wrap.JanusRoomWrap;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.JanusReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.net.core.RequestManager;
import com.koushikdutta.async.future.FutureCallback;

import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

public class VoiceGroupHandler {
    private VoiceGroupChatActivity mActivity;


    public VoiceGroupHandler(VoiceGroupChatActivity activity) {
        this.mActivity = activity;
    }

    public void getRoom(String mGroupJid) {

        // Strips the "@conference." + domain suffix from the group JID to get the room name; for
        // example "team1@conference." + DOMAIN becomes "team1", and a JID without that suffix is
        // passed on unchanged.
        String id = mGroupJid.replace("@conference." + JWChatTool.DOMAIN, "");
        JanusReq.getRoom(mActivity, id, roomWrapBaseReqCallback);
    }

    /**
     * On success it records the room number and starts the session chain; on failure it only shows
     * a toast, so no session is created.
     */
    BaseReqCallback<JanusRoomWrap> roomWrapBaseReqCallback = new BaseReqCallback<JanusRoomWrap>() {

        @Override
        public void onSuccess(BaseWrap baseWrap) {
            super.onSuccess(baseWrap);
            if (baseWrap != null) {
                JanusRoomWrap wrap = (JanusRoomWrap) baseWrap;
                // joinRoom later reads roomid for the join body, so it must be set before
                // getSession starts the chain.
                roomid = wrap.message.room;
                getSession();

            }
        }

        @Override
        public void onFailed(String error) {
            super.onFailed(error);
            Toast.makeText(mActivity, "Failed", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCompleted() {
            super.onCompleted();

        }


        @Override
        public Class getWrapClass() {
            return JanusRoomWrap.class;
        }
    };

    private long roomid;
    private String randomString;

    public void getSession() {
        // Transaction id is a fixed prefix plus a random int, which may be negative (for example
        // "abcdddd-42"); each request overwrites this shared field, and the configure message
        // reuses whatever value was written last.
        randomString = "abcdddd" + new Random().nextInt();
        String url = Config.JM_CFG.jac;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("janus", "create");
            jsonObject.put("transaction", randomString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The returned "data.id" becomes sessionid; any error or parse failure shows a toast and
        // returns, so getHandle runs only with a parsed session id.
        RequestManager.postContent(mActivity, url, jsonObject.toString(), new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if (e != null) {
                    Toast.makeText(mActivity, "Error", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONObject jsonObjecth = new JSONObject(result);
                        JSONObject data = jsonObjecth.getJSONObject("data");
                        sessionid = data.getString("id");
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        Toast.makeText(mActivity, "Error", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    getHandle();

                }
            }
        });

    }

    public String sessionid;
    public String handleid;

    public void getHandle() {
        randomString = "abcdddd" + new Random().nextInt();
        // The plugin handle is attached under the session path, which is why sessionid must
        // already be set.
        String url = Config.JM_CFG.jac + sessionid;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("janus", "attach");
            jsonObject.put("plugin", "janus.plugin.audiobridge");
            jsonObject.put("transaction", randomString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestManager.postContent(mActivity, url, jsonObject.toString(), new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if (e != null) {
                    Toast.makeText(mActivity, "Error", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONObject jsonObjecth = new JSONObject(result);
                        JSONObject data = jsonObjecth.getJSONObject("data");
                        // handleid completes the session/handle path that joinRoom and the
                        // configure message post to.
                        handleid = data.getString("id");
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        Toast.makeText(mActivity, "Error", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Polling starts before the join is sent because the join outcome arrives as a
                    // monitor event ("joined"), not in the joinRoom response.
                    monitor();
                    joinRoom();

                }
            }
        });


    }

    /**
     * Set by the first "joined" event so that the configure/unmute step runs once; also passed to
     * addUser for every participant.
     */
    private boolean isjoined = false;

    public void joinRoom() {
        String userid = JWDataHelper.shareDataHelper().getUser().id;
        randomString = "abcdddd" + new Random().nextInt();
        String url = Config.JM_CFG.jac + sessionid + "/" + handleid;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("janus", "message");
            JSONObject body = new JSONObject();
            body.put("request", "join");
            body.put("room", roomid);
            // The user id is sent as the display name, which is how handleParticipants later
            // recognises and skips the local user.
            body.put("display", userid);
            jsonObject.put("body", body);

            jsonObject.put("transaction", randomString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestManager.postContent(mActivity, url, jsonObject.toString(), new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if (e != null) {
                    Toast.makeText(mActivity, "joinRoom_Error", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONObject jsonObjecth = new JSONObject(result);
                        String janus = jsonObjecth.getString("janus");
                        String session_id = jsonObjecth.getString("session_id");
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }

        });


    }

    /**
     * Ensures the remote SDP answer is applied to the peer connection only once; nx counts how
     * many monitor polls have been started.
     */
    private boolean isanserSdp = false;
    int nx = 0;

    /**
     * Each poll's onCompleted calls monitor again, so polling continues back to back until the
     * activity is finishing.
     */
    public void monitor() {
        if (mActivity.isFinishing()) {
            return;
        }
        nx++;
        JanusReq.monitor(mActivity, sessionid, monitorWrapBaseReqCallback);
    }

    BaseReqCallback<JanusMonitorWrap> monitorWrapBaseReqCallback = new BaseReqCallback<JanusMonitorWrap>() {

        @Override
        public void onSuccess(BaseWrap baseWrap) {
            super.onSuccess(baseWrap);
            if (baseWrap != null) {

                JanusMonitorWrap wrap = (JanusMonitorWrap) baseWrap;
                //可能为空
                if (wrap.plugindata == null || wrap.plugindata.data == null) {
                    return;
                }
                String audiobridge = wrap.plugindata.data.audiobridge;
                List<JanusMonitorWrap.Participant> participants = wrap.plugindata.data.participants;

                if (!TextUtils.isEmpty(audiobridge)) {

                    handleAudiobridge(wrap, audiobridge);
                }

                if (participants != null) {
                    handleParticipants(participants);
                }

                // A positive leaving value is the participant id that left; zero or below means
                // nobody left in this event.
                long leaving = wrap.plugindata.data.leaving;
                if (leaving > 0) {

                    mActivity.removeUser(leaving);
                }
            }
        }

        @Override
        public void onFailed(String error) {
            super.onFailed(error);

        }

        @Override
        public void onCompleted() {
            super.onCompleted();
            monitor();
        }


        @Override
        public Class getWrapClass() {
            return JanusMonitorWrap.class;
        }
    };

    /**
     * On the first "joined" status it notifies the activity, sends a configure request with
     * muted=false on the same session/handle path, and in that request's callback reports the
     * local user as joined. Any other non-empty status is checked for a JSEP SDP, applied once as
     * the answer.
     */
    private void handleAudiobridge(JanusMonitorWrap wrap, String audiobridge) {
        if ("joined".equals(audiobridge)) {
            if (!isjoined) {
                isjoined = true;
                mActivity.sendConferencing();
                String url = Config.JM_CFG.jac + sessionid + "/" + handleid;
                JSONObject jsonObject = new JSONObject();
                JSONObject body = new JSONObject();
                try {
                    jsonObject.put("janus", "message");
                    body.put("request", "configure");
                    body.put("muted", false);
                    jsonObject.put("body", body);

                    jsonObject.put("transaction", randomString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                RequestManager.postContent(mActivity, url, jsonObject.toString(), new FutureCallback<String>() {
                    // Reports the local user as joined once the configure request completes,
                    // whether or not it returned an error.
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // 加入了
                        mActivity.joinReceived(mActivity.mJMUser.id);

                    }
                });

            }
        } else {
            if (!isanserSdp) {
                if (wrap.jsep != null) {
                    String ssdp = wrap.jsep.sdp;
                    if (ssdp != null) {
                        SessionDescription sdp = new SessionDescription(SessionDescription.Type.ANSWER, ssdp);
                        mActivity.pc.setRemoteDescription(sdp);
                        // The flag is set only after an SDP was applied, so events without jsep or
                        // sdp leave it open for a later event.
                        isanserSdp = true;
                    }
                }
            }

        }
    }

    /**
     * Adds each valid remote participant to the activity. Entries are skipped if they are null,
     * have no display, have an id of zero or below, or have a display equal to the local user's
     * id. The current isjoined value goes with each call.
     */
    private void handleParticipants(List<JanusMonitorWrap.Participant> participants) {

        if (participants != null) {
            for (int i = 0; i < participants.size(); i++) {
                JanusMonitorWrap.Participant participant = participants.get(i);

                if (participant != null) {
                    String desplay = participant.display;
                    long id = participant.id;

                    if (desplay == null || id <= 0) {

                        continue;
                    }
                    if (desplay.equals(mActivity.mJMUser.id)) {
                        continue;
                    }

                    mActivity.addUser(desplay, id, isjoined);

                }
            }
        }
    }

}
