/*
 * Builds a group chat's avatar and display name and shows them in a given ImageView and TextView.
 * loadGroupChatHeader starts one LoaderTask per ImageView, cancelling any earlier task still
 * registered for that view in a shared static map. The task first reads the room's name and a
 * space-separated member JID list from the contact database, and shows a cached composite or the
 * default drawables. In the background it then fills in a missing name from XMPP and missing
 * members from the room's owners. It draws up to nine member avatars into a 200x200 grid, pushing
 * progress updates to the views as it goes. Member data comes from the database, then a key-value
 * cache, then a blocking HTTP request.
 */
package com.synetix.joywok.helper;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.JWDBHelper;
import com.synetix.joywok.R;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.util.Lg;
import com.google.gson.Gson;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.json.JSONObject;

/**
 * 获取群聊头像小助手
 * 
 */
public class GroupHeaderLoader {
	/**
	 * Maps each ImageView to its current task so at most one task is registered per view; tasks
	 * remove their own entry in onCancelled and onPostExecute.
	 */
	private static Map<ImageView, LoaderTask> sViewLoaderMap = new ConcurrentHashMap<ImageView, LoaderTask>();

	/**
	 * Returns silently when the JID is empty, either view is null, or the connection is null or
	 * disconnected. AsyncTask.execute must run on the main thread, so callers must call this from
	 * there.
	 */
	public static void loadGroupChatHeader(String roomJid,ImageView headerIV,TextView nameTV,XMPPConnection connection,boolean syncDb){
		if(roomJid==null || roomJid.length()==0 || headerIV==null || nameTV==null){
			return;
		}
		if(connection==null || !connection.isConnected()){
			Lg.e("loadGroupChatHeader/XMPPConnection is null or not connected !");
			return;
		}
		
		LoaderTask loaderTask = new LoaderTask(roomJid, headerIV, nameTV, connection,syncDb);
		
		// The old task's onCancelled runs later and only removes the entry if it still maps to
		// itself, so the new task registered below is kept.
		if(sViewLoaderMap.get(headerIV)!=null){
			sViewLoaderMap.get(headerIV).cancel(true);
			sViewLoaderMap.remove(headerIV);
		}
		sViewLoaderMap.put(headerIV, loaderTask);
		
		loaderTask.execute();
	}
	
	
	private static class LoaderTask extends AsyncTask<Void, Integer, Void>{
		/**
		 * Side length in pixels of the square composite bitmap; each tile size and position is
		 * derived from it.
		 */
		private final int HEADER_SIZE = 200; 
		private boolean syncDb = false;
		private String roomJid = null;
		private ImageView mImageView = null;
		private TextView mTextView = null;
		private XMPPConnection xmppConn = null;
		private List<String> userJidList = null;
		private List<TempUser> usersList = new ArrayList<TempUser>();
		private String roomName = null;
		private Bitmap roomHeader = null;
		private Canvas mCanvas = null;
		private ArrayList<Point> pointList = null;
		/**
		 * Set by prepareLoadBitmaps to min(member count, 9), with the tile width that goes with
		 * it.
		 */
		private int smallHeaderCount = 0;
		private int smallHeaderWidth = HEADER_SIZE;
		private static final int PROGRESS_UPDATE_ROOM_NAME = 10;
		private static final int PROGRESS_UPDATE_ROOM_HEADER = 11;
		private Bitmap defaultUserHeader = null;
		
		public LoaderTask(String roomJid,ImageView imageView,TextView textView,XMPPConnection xmppconn,boolean syncDb) {
			super();
			this.roomJid = roomJid;
			this.mImageView = imageView;
			this.mTextView = textView;
			this.xmppConn = xmppconn;
			this.syncDb = syncDb;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// onPreExecute runs on the main thread, so this database read blocks the UI. When
			// syncDb is false nothing is read, and the background pass always rebuilds the avatar.
			if(syncDb){
				JWDBHelper jwdb = JWDBHelper.shareDBHelper();
				if(jwdb!=null){
					ContentValues roomValues = jwdb.getContact(roomJid);
					if(roomValues!=null){
						roomName = roomValues.getAsString("ContactName");
						String avatar = roomValues.getAsString("ContactAvatar");
						// For a group row, ContactAvatar holds the member JIDs joined by spaces,
						// as written by generateGroupAvatarStr.
						userJidList = getUserJidListFromGroupContactAvatar(avatar);
						if(userJidList!=null && userJidList.size()>0){
							// Looks up a composite saved by an earlier run under the key built
							// from the first nine member ids.
							roomHeader = getCachedGroupHeader_old(userJidList);
						}
					}
				}
			}
			
			// Without a stored name, shows the localized group-chat label followed by the first
			// four characters of the room JID.
			mTextView.post(new Runnable() {
				@Override
				public void run() {
					if(roomName!=null && roomName.length()>0){
						mTextView.setText(roomName);
					}else{
						String gchat = mTextView.getResources().getString(R.string.chat_group_chat);
						mTextView.setText(gchat+" "+roomJid.substring(0,4));
					}
				}
			});

			
			// Shows the cached composite, or the default group drawable until the background pass
			// publishes a new one.
			mImageView.post(new Runnable() {
				@Override
				public void run() {
					if(roomHeader!=null){
						mImageView.setImageBitmap(roomHeader);
					}else{
						mImageView.setImageResource(R.drawable.group_default_avatar);
					}
				}
			});
		}

		/**
		 * 1、群名称和缓存的头像都已从数据库取到，则直接返回
		 * 2、如果取群名称失败，则尝试从xmpp获取
		 * 3、如果取成员列表失败，则从xmpp获取成员jid并排序
		 * 4、逐个获取最多9个成员的名字和头像，取不到则去joywok服务器取，先用默认头像替代
		 * 5、拼图并写回缓存
		 * */
		@Override
		protected Void doInBackground(Void... params) {
			// If both name and composite came from the database cache, nothing is fetched and the
			// member list is not refreshed from XMPP.
			if(roomName!=null && roomName.length()>0 && roomHeader!=null){
				return null;
			}
			
			MultiUserChat mulUserChat = MultiUserChatManager.getInstanceFor(xmppConn).getMultiUserChat(roomJid);
			if(mulUserChat==null){
				Lg.e("loadGroupChatHeader/obtain MultiUserChat failed/roomJid="+roomJid);
				return null;
			}
			
			//尝试获取groupname
			if((roomName==null || roomName.trim().length()==0)){
				// A name found here is shown at once, and hasGroupName below stops it being
				// replaced by member names.
				if(obtainGroupRoomNameFromXmpp(mulUserChat)){
					publishProgress(PROGRESS_UPDATE_ROOM_NAME);
				}
			}
			
			//尝试获取userJidList，先从数据库取，取不到再从xmpp取
			if(userJidList==null || userJidList.size()==0){
				//数据库中没有成员列表，从xmpp取一份
				if(!obtainGroupUsersJidListFromXmpp(mulUserChat)){
					// Aborting here leaves the views as onPreExecute set them.
					Lg.e("loadGroupChatHeader/obtain Group member jids failed via XMPP/roomJid="+roomJid);
					return null;
				}
			}

			//用成员列表更新一次群聊的avatar
			if(syncDb){
				// Stores the member list as the room's ContactAvatar so the next run with syncDb
				// can skip the XMPP lookup.
				updateGroupAvatarWithUsersJid(userJidList);
			}

			//准备加载取头像
			prepareLoadBitmaps();

			//绘制图片
			drawAllSmallImgByDefaultHeader();
			// By this point prepareLoadBitmaps has replaced roomHeader with a new bitmap whose
			// slots all hold the default avatar, so publishing it replaces any cached composite in
			// the view.
			publishProgress(PROGRESS_UPDATE_ROOM_HEADER);
			
			//没有群名称时，以前几个成员的名字临时表示
			boolean allUserImgLoadSuccess = true;
			// Captured once before the loop, so a name spliced from members below does not count
			// as a group name.
			boolean hasGroupName = (roomName!=null && roomName.trim().length()>0);
			// Members that cannot be loaded are skipped, so later members move into earlier slots.
			// Example: 12 members with the second failing gives a nine-slot layout filled by
			// members 1 and 3 to 10. The last slots keep the default avatar if too few users load.
			for (String userJid : userJidList) {
				//从数据库中取得用户，取不到去服务器取
				TempUser user = obtainGroupUserByJid(userJid);
				if(user==null){
					Lg.e("loadGroupChatHeader/obtain Group member User failed/userJid="+userJid);
					allUserImgLoadSuccess = false;
					continue;
				}else{
					usersList.add(user);
				}

				// While at most three users have loaded, the name is rebuilt from them: after A it
				// is "A", then "A、B", then "A、B、C".
				if(hasGroupName==false && usersList.size()<=3){
					splicGroupRoomNameFromUserList();
					publishProgress(PROGRESS_UPDATE_ROOM_NAME);
				}
				
				// The call is placed before && so every user's avatar is still drawn after an
				// earlier failure. The slot index is the count of loaded users minus one.
				allUserImgLoadSuccess = loadBitmapOfUserAndDraw(user,usersList.size()-1) && allUserImgLoadSuccess;
				
				if(usersList.size()==9){
					break;
				}
			}
			
			//将大图写回缓存
			if(allUserImgLoadSuccess){
				// Only a composite with every attempted user and avatar loaded is cached, so one
				// containing default tiles is rebuilt on the next run.
				saveGroupHeaderToCache();
			}
			
			if(usersList.size()==0){
				Lg.e("loadGroupChatHeader/obtain Group member Users failed/roomJid="+roomJid);
				return null;
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Runs on the main thread. PROGRESS_UPDATE_ROOM_HEADER re-sets the same bitmap that is
			// still being drawn into, so the view shows each tile as it is added.
			switch (values[0]) {
			case PROGRESS_UPDATE_ROOM_NAME:
				mTextView.post(new Runnable() {
					@Override
					public void run() {
						mTextView.setText(roomName);
					}
				});
				break;
			case PROGRESS_UPDATE_ROOM_HEADER:
				mImageView.post(new Runnable() {
					@Override
					public void run() {
						mImageView.setImageBitmap(roomHeader);
					}
				});
				break;

			default:
				break;
			}
		}
		
		@Override
		protected void onCancelled(Void result) {
			// Removes the entry only if it still points at this task, so a task that replaced this
			// one stays registered.
			if(sViewLoaderMap.get(mImageView)==this){
				sViewLoaderMap.remove(mImageView);
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Removes the view's entry whichever task it maps to.
			if(sViewLoaderMap.get(mImageView)!=null){
				sViewLoaderMap.remove(mImageView);
			}
		}
		
		/**
		 * Tries the cache under the user's avatar path first. Otherwise it downloads from the full
		 * URL and caches the PNG bytes under that path. A decoded image is drawn into the given
		 * slot and published. Returns false when no image was obtained, leaving the default tile
		 * in place.
		 */
		private boolean loadBitmapOfUserAndDraw(TempUser user,int index){
			boolean success = true;
			Point smallPoint = pointList.get(index);
			
			Bitmap smallImg = null;

			if(user.avatar!=null && user.avatar.trim().length()>0){
				byte[] avatarBytes = JWDataHelper.shareDataHelper().getCacheItem(user.avatar);
				if(avatarBytes!=null){
					smallImg = BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length);
				}
			}

			if(smallImg==null){
				String fullImgUrl = JWDataHelper.shareDataHelper().getFullUrl(user.avatar);
				byte[] imgData = downloadBitmap(fullImgUrl);
				if(imgData!=null && imgData.length!=0){
					smallImg = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
					JWDataHelper.shareDataHelper().addCacheItem(user.avatar, imgData);
				}else{
					Lg.e("loadGroupChatHeader/download User header failed/userJid="+user.jid+"/url="+fullImgUrl);
				}
			}
			
			if(smallImg!=null){
				drawSmallAvatar(smallImg, smallPoint, smallHeaderWidth);
				publishProgress(PROGRESS_UPDATE_ROOM_HEADER);
			}
			
			return smallImg==null?false:success;
		}
		
		/**
		 * 保存大图到缓存
		 * */
		private void saveGroupHeaderToCache() {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument has no effect on the output.
			roomHeader.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] headerData = stream.toByteArray();
			
			//保存到老的缓存中
			setGroupHeaderToCache_old(userJidList, headerData);
		}
		
		/**
		 * 加载默认头像
		 * */
		private Bitmap getDefaultUserHeader(){
			// Decoded once per task and reused for every default tile.
			if(defaultUserHeader==null){
				defaultUserHeader = BitmapFactory.decodeResource(mImageView.getResources(), R.drawable.default_avatar);
			}
			
			return defaultUserHeader;
		}

		/**
		 * 根据数量准备好roomHeader canvas以及具体绘制的位置
		 * */
		private void prepareLoadBitmaps(){
			//加载大图以及画布
			roomHeader = Bitmap.createBitmap(HEADER_SIZE, HEADER_SIZE, Bitmap.Config.ARGB_8888);
			// All later drawing goes through this canvas into roomHeader, so it must exist before
			// drawAllSmallImgByDefaultHeader or drawSmallAvatar run.
			mCanvas = new Canvas(roomHeader);
			// The black background shows in the gaps around tiles in the layouts that don't fill
			// the square.
			mCanvas.drawColor(android.graphics.Color.BLACK);
			
			//根据数量生成点集合
			pointList =  new ArrayList<Point>();
			int uSize = userJidList.size();
			// The tile count decides the layout below and matches the nine-user limit in
			// doInBackground.
			if(uSize>9) uSize = 9;//最多9个成员
			smallHeaderCount = uSize;
			smallHeaderWidth = HEADER_SIZE;
			//两个小头像并排时，间隔均为HEADER_SIZE/9
			switch (smallHeaderCount) {
			case 1:
				smallHeaderWidth = HEADER_SIZE;
				pointList.add(new Point(0,0));
				break;
			// Two 100px tiles side by side at x=0 and x=100, both at y=50, so they sit centered
			// vertically.
			case 2:
				smallHeaderWidth = HEADER_SIZE/2;
				pointList.add(new Point(0,HEADER_SIZE/4));
				pointList.add(new Point(HEADER_SIZE/2,HEADER_SIZE/4));
				break;
			// One 100px tile centered on top at x=50, then two below at y=100.
			case 3:
				smallHeaderWidth = HEADER_SIZE/2;
				pointList.add(new Point(HEADER_SIZE/4,0));
				pointList.add(new Point(0,HEADER_SIZE/2));
				pointList.add(new Point(HEADER_SIZE/2,HEADER_SIZE/2));
				break;
			case 4:
				smallHeaderWidth = HEADER_SIZE/2;
				pointList.add(new Point(0,0));
				pointList.add(new Point(HEADER_SIZE/2,0));
				pointList.add(new Point(0,HEADER_SIZE/2));
				pointList.add(new Point(HEADER_SIZE/2,HEADER_SIZE/2));
				break;
			// Tiles are 200/3=66px. The top row has two tiles at x=22 and x=111 (200/9 and
			// 1000/9), y=22. The bottom row has three tiles at x=0, 66 and 133, y=111.
			case 5:
				smallHeaderWidth = HEADER_SIZE/3;
				pointList.add(new Point(HEADER_SIZE/9,HEADER_SIZE/9));
				pointList.add(new Point(HEADER_SIZE*5/9,HEADER_SIZE/9));
				pointList.add(new Point(0,HEADER_SIZE*5/9));
				pointList.add(new Point(HEADER_SIZE/3,HEADER_SIZE*5/9));
				pointList.add(new Point(2*HEADER_SIZE/3,HEADER_SIZE*5/9));
				break;	
			// Two rows of three 66px tiles at y=22 and y=111, so the pair of rows is centered
			// vertically.
			case 6:
				smallHeaderWidth = HEADER_SIZE/3;
				pointList.add(new Point(0,HEADER_SIZE/9));
				pointList.add(new Point(HEADER_SIZE/3,HEADER_SIZE/9));
				pointList.add(new Point(2*HEADER_SIZE/3,HEADER_SIZE/9));
				pointList.add(new Point(0,HEADER_SIZE*5/9));
				pointList.add(new Point(HEADER_SIZE/3,HEADER_SIZE*5/9));
				pointList.add(new Point(2*HEADER_SIZE/3,HEADER_SIZE*5/9));
				break;
			// One 66px tile centered at x=66 on top, then two full rows of three at y=66 and
			// y=133.
			case 7:
				smallHeaderWidth = HEADER_SIZE/3;
				pointList.add(new Point(HEADER_SIZE/3,0));
				pointList.add(new Point(0,HEADER_SIZE/3));
				pointList.add(new Point(HEADER_SIZE/3,HEADER_SIZE/3));
				pointList.add(new Point(2*HEADER_SIZE/3,HEADER_SIZE/3));
				pointList.add(new Point(0,2*HEADER_SIZE/3));
				pointList.add(new Point(HEADER_SIZE/3,2*HEADER_SIZE/3));
				pointList.add(new Point(2*HEADER_SIZE/3,2*HEADER_SIZE/3));
				break;
			// Two 66px tiles at x=22 and x=111 on top, then two full rows of three.
			case 8:
				smallHeaderWidth = HEADER_SIZE/3;
				pointList.add(new Point(HEADER_SIZE/9,0));
				pointList.add(new Point(HEADER_SIZE*5/9,0));
				pointList.add(new Point(0,HEADER_SIZE/3));
				pointList.add(new Point(HEADER_SIZE/3,HEADER_SIZE/3));
				pointList.add(new Point(2*HEADER_SIZE/3,HEADER_SIZE/3));
				pointList.add(new Point(0,2*HEADER_SIZE/3));
				pointList.add(new Point(HEADER_SIZE/3,2*HEADER_SIZE/3));
				pointList.add(new Point(2*HEADER_SIZE/3,2*HEADER_SIZE/3));
				break;
			// A full 3x3 grid at 0, 66 and 133 on each axis. Integer division leaves a 1px strip
			// of background between some tiles.
			case 9:
				smallHeaderWidth = HEADER_SIZE/3;
				pointList.add(new Point(0,0));
				pointList.add(new Point(HEADER_SIZE/3,0));
				pointList.add(new Point(2*HEADER_SIZE/3,0));
				pointList.add(new Point(0,HEADER_SIZE/3));
				pointList.add(new Point(HEADER_SIZE/3,HEADER_SIZE/3));
				pointList.add(new Point(2*HEADER_SIZE/3,HEADER_SIZE/3));
				pointList.add(new Point(0,2*HEADER_SIZE/3));
				pointList.add(new Point(HEADER_SIZE/3,2*HEADER_SIZE/3));
				pointList.add(new Point(2*HEADER_SIZE/3,2*HEADER_SIZE/3));
				break;
			default:
				break;
			}
		}
		
		/**
		 * 默认先绘制所有人的头像以防止部分用户网络慢导致的空白
		 * */
		private void drawAllSmallImgByDefaultHeader(){
			// Fills every slot first so tiles whose avatar is slow or fails to load never show as
			// black gaps.
			Bitmap smallImg = getDefaultUserHeader();
			for (Point point : pointList) {
				drawSmallAvatar(smallImg, point, smallHeaderWidth);
			}
		}
		
		/**
		 * 绘制单张图片
		 * */
		private void drawSmallAvatar(Bitmap smallImg,Point point,int smallHeaderWidth){
			// The whole source image is scaled into a square tile of the given width at the slot's
			// top-left point.
			mCanvas.drawBitmap(smallImg, null,new Rect(point.x,point.y, point.x+smallHeaderWidth, point.y+smallHeaderWidth), null);
		}
		
		/**
		 * 拼接群名称，最多取前3个成员的名字
		 * */
		private void splicGroupRoomNameFromUserList(){
			int size = usersList.size();
			// Assumes at least one loaded user; names of users past the third are ignored.
			int count = size>3?3:size;
			StringBuffer sb = new StringBuffer(usersList.get(0).name);
			for(int i=1;i<count;i++){
				sb.append("、").append(usersList.get(i).name);
			}
			roomName = sb.toString();
		}
		
		/**
		 * 由userJid获取到一个temp user以及name和avatar,优先从缓存中取，缓存取不到则从服务器取（目前是取不到就返回空即可）
		 * */
		private TempUser obtainGroupUserByJid(String userJid) {
			//先尝试直接从老的缓存中取
			TempUser user = getCachedUserByJid_old(userJid);
			
			//从缓存中以一种临时方式获取
			if(user==null){
				// Lookup order: contact database, then the JSON cache, then the server. Only a
				// server result is written back, and only to the JSON cache.
				user = getCachedUserByJid_temp(userJid);
				if(user==null){
					user = requestUserByJid(userJid);
					if(user!=null){
						saveUserToCache_temp(user);
					}
				}
			}

			return user;
		}
		
		/**
		 * 尝试从新的缓存中获取用户基本信息(name和avatar)
		 */
		private TempUser getCachedUserByJid_temp(String jid) {
			TempUser user = null;
			// Cached users are stored as Gson JSON under "TempUser/" plus the full JID, matching
			// saveUserToCache_temp.
			String key = "TempUser/" + jid;
			byte[] byteData = JWDataHelper.shareDataHelper().getCacheItem(key);
			if (byteData != null && byteData.length > 0) {
				String jsonStr = new String(byteData);
				user = new Gson().fromJson(jsonStr, TempUser.class);
			}

			return user;
		}
		
		private void saveUserToCache_temp(TempUser user) {
			String key = "TempUser/" + user.jid;
			String jsonStr = new Gson().toJson(user);
			JWDataHelper.shareDataHelper().addCacheItem(key, jsonStr.getBytes());
		}
		
		/**
		 * 尝试从服务器取用户基本信息(name和avatar)，直接同步取
		 */
		private TempUser requestUserByJid(String jid) {
			final TempUser user = new TempUser();
			user.jid = jid;
			// The id sent to the server is the part of the JID before the first '@'.
			String uid = jid.substring(0, jid.indexOf("@"));
			String userUrl = "/api2/users/userbase?id=" + uid;
			String fullUrl = JWDataHelper.shareDataHelper().getFullUrl(userUrl);
			// SyncHttpClient blocks until the handler has run, so the fields set in onSuccess are
			// filled in when get returns. This must therefore be called off the main thread.
			SyncHttpClient client = new SyncHttpClient();
			final TempUser resultUser = user;
			client.get(fullUrl, new TextHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {

				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						String responseString) {
					try {
						JSONObject json = new JSONObject(responseString);
						JSONObject jmUserDetail = json.optJSONObject("JMUserDetail");
						if (jmUserDetail != null) {
							// org.json's optString returns "" for a missing key, so name is
							// non-null whenever JMUserDetail is present.
							resultUser.name = jmUserDetail.optString("name");
							JSONObject avatarObj = jmUserDetail.optJSONObject("avatar");
							if(avatarObj!=null){
								resultUser.avatar = avatarObj.optString("avatar_s");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
			// A null name means the request failed or the reply had no JMUserDetail.
			if(user.name==null){
				return null;
			}else{
				return user;
			}
		}
		
		/**
		 * 下载头像
		 * */
		private byte[] downloadBitmap(String url) {
			byte[] data = null;
			Bitmap bitmap = null;
			try {
				URL realUrl = new URL(url);
				InputStream is = realUrl.openStream();
				// The image is decoded and re-encoded as PNG, so callers get bytes BitmapFactory
				// can read back. The result is null if the stream fails or the data is not an
				// image.
				bitmap = BitmapFactory.decodeStream(is);
				if (bitmap != null) {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
					data = stream.toByteArray();
				}
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return data;
		}
		
		/**
		 * 从老集合中获取用户信息
		 * */
		private TempUser getCachedUserByJid_old(String userJid) {
			TempUser user = null;
			JWDBHelper jwdb = JWDBHelper.shareDBHelper();
			if(jwdb!=null){
				ContentValues userValues = jwdb.getContact(userJid);
				if(userValues!=null){
					String name = userValues.getAsString("ContactName");
					String avatar = userValues.getAsString("ContactAvatar");
					// A contact row without a name is treated as missing, so the lookup falls
					// through to the other sources.
					if(name!=null && name.length()>0){
						user = new TempUser();
						user.jid = userJid;
						user.name = name;
						user.avatar = avatar;
					}
				}
			}
			
			return user;
		}
		
		/**
		 * 尝试从xmpp中获取成员jid
		 * */
		private boolean obtainGroupUsersJidListFromXmpp(MultiUserChat mulUserChat){
			boolean success = false;
			try {
				// Room owners serve as the member list. Sorting fixes their order, which keeps the
				// tile order and cache key stable between runs.
				List<Affiliate> affilist = mulUserChat.getOwners();
				if(affilist!=null && affilist.size()>0){
					userJidList = new ArrayList<String>();
					
					for (Affiliate affi : affilist) {
						String userJid = affi.getJid();
						userJidList.add(userJid);
					}
					
					Collections.sort(userJidList);
					success = userJidList.size()>0;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return success;
		}
		
		/**
		 * 尝试从xmpp中获取群名称
		 * */
		private boolean obtainGroupRoomNameFromXmpp(MultiUserChat mulUserChat){
			try {
				// The reserved nickname is used as the room name unless it is just the local part
				// of the room JID.
				String nickname = mulUserChat.getReservedNickname();
				if(nickname!=null
						&& roomJid.startsWith(nickname + "@")==false){
					roomName = nickname;
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return false;
		}
		
		/**
		 * 从数据库中取群聊中的成员userjid列表
		 * */
		private List<String> getUserJidListFromGroupContactAvatar(String contactAvatar){
			if(contactAvatar==null || contactAvatar.trim().length()==0){
				return null;
			}
			
			// Splitting on single spaces is the inverse of generateGroupAvatarStr's join.
			String[] members = contactAvatar.split(" ");
			if(members!=null && members.length>0){
				List<String> list = new ArrayList<String>();
				for(String user : members){
					list.add(user);
				}
				
				return list;
			}
			
			return null;
		}
		
		
		
		
		private Bitmap getCachedGroupHeader_old(List<String> userJidList) {
			Bitmap result = null;

			String avatarCacheKey = getGroupHeaderCacheKey(userJidList);

			JWDataHelper helper = JWDataHelper.shareDataHelper();

			// An empty key skips the cache entirely.
			if (avatarCacheKey.length() > 0 && helper != null) {
				byte[] imageData = helper.getCacheItem(avatarCacheKey);
				if (imageData != null && imageData.length > 0) {
					result = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
				}
			}

			return result;
		}

		private void setGroupHeaderToCache_old(List<String> userJidList, byte[] headerData) {

			String avatarCacheKey = getGroupHeaderCacheKey(userJidList);

			JWDataHelper helper = JWDataHelper.shareDataHelper();

			if (avatarCacheKey.length() > 0 && helper != null) {
				helper.addCacheItem(avatarCacheKey, headerData);
			}
		}

		/**
		 * 群头像缓存key，由前9个成员的id拼接而成
		 * */
		private String getGroupHeaderCacheKey(List<String> userJidList) {
			String avatarCacheKey = "";

			int size = userJidList.size();
			// Concatenates the part before '@' of the first nine JIDs with no separator, e.g.
			// ["a@x","b@y"] gives "ab".
			for (int i = 0; i < size && i != 9; i++) {
				String jid = userJidList.get(i);
				int index = jid.indexOf("@");
				String id = jid.substring(0, index);
				avatarCacheKey += id;
			}

			return avatarCacheKey;
		}

		private void updateGroupAvatarWithUsersJid(List<String> userJidList) {

			JWDBHelper jwdb = JWDBHelper.shareDBHelper();
			if (jwdb != null) {
				ContentValues roomValues = jwdb.getContact(roomJid);
				if (roomValues != null) {
					String avatar = generateGroupAvatarStr(userJidList);
					roomValues.put("ContactAvatar", avatar);
					// Overwrites ContactAvatar in the room's existing row; rooms without a row are
					// not inserted.
					jwdb.updateContactInfo(roomValues,false);
				}
			}

		}

		/**
		 * Joins the JIDs with single spaces, e.g. ["a@x","b@y"] gives "a@x b@y". Returns null for
		 * a null or empty list.
		 */
		private String generateGroupAvatarStr(List<String> userJidList) {
			String result = null;
			if (userJidList != null && userJidList.size() > 0) {
				int size = userJidList.size();
				
				StringBuffer sb = new StringBuffer(userJidList.get(0));
				for (int i = 1; i < size; i++) {
					sb.append(" ").append(userJidList.get(i));
				}

				result = sb.toString();
			}

			return result;
		}
		
	}

}
