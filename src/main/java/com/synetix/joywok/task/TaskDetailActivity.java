package com.synetix.joywok.task;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synetix.joywok.JWDialog;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.contact.selector.TimePickerActivity2;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMTask;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.JMTaskWrap;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.AsReq;
import com.synetix.joywok.net.TaskReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.sns.SnsFragment;
import com.synetix.joywok.sns.SnsPostActivity;
import com.synetix.joywok.support.ImageManager;
import com.synetix.joywok.task.helper.TaskStatusHeaderHandler;
import com.synetix.joywok.util.DialogUtil;
import com.synetix.joywok.util.TimeUtil;

import java.util.Hashtable;
import java.util.Map;

/**
 * Protected hooks such as readLaunchArgs, onTaskDataSet, updateAttachmentsViews, onTodosClick,
 * reqTaskWithId and startTask let a subclass change how the screen starts and what it shows per
 * task; updateAttachmentsViews and onTaskDataSet are empty here.
 */
public class TaskDetailActivity extends BaseActionBarActivity{
	/**
	 * Key for the task extra, both in the launch intent and in result intents; the literal
	 * "JMTask" used for child screens has the same value.
	 */
	public static final String TASK = "JMTask";

	public static final int TASK_DATA_CHANGED = 999;
	/**
	 * Created by the first checkPower call, so it stays null until a task has been drawn, and
	 * click handlers test for that.
	 */
	private  TaskOperating mTaskOperating;
	protected JWDataHelper jwDataHelper = JWDataHelper.shareDataHelper();
	/**
	 * Read once when the field is set up, and compared against the task creator's id in initArgs.
	 */
	private JMUser myself = jwDataHelper.getUser();
	/**
	 * Recomputed only when mTask or app_id is non-null; otherwise it keeps its earlier value,
	 * which starts as false.
	 */
	private boolean isCreator;//是否是创建者
	protected JMTask mTask;
	//任务状态 头部处理
	private TaskStatusHeaderHandler mTaskStatusHeaderHandler = null;
	
	/**
	 * Inflated once in initHeaderViews and added as the list header; every header widget is looked
	 * up inside it.
	 */
	private View headView;
	private SnsFragment mSnsList;
	private TextView mTextLine1,mTextLine2;//头部2行任务属性
	private TextView mTextItemNumber,mTextProgress;//代办事项
	private ProgressBar pb;//进度
	private ImageView mAddTaskItem;
	private TextView mTaskStatus;//任务传播动态
	private View mTaskTodo;
	private View mTvOverdue;//已逾期 提示
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: launch args must be read before initArgs and initDatas, and the header
		// must be inflated before initArgs, because updateViewsOnArgsChanged writes to mTextLine2.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_detail);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		readLaunchArgs();
		mSnsList = (SnsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment1);
		initHeaderViews();
		mSnsList.addHeaderView(0, headView);
		mSnsList.setFragmentRefresh(refresh);
		mSnsList.canShowEmptyViewOnNoData = false;
		mSnsList.app_type = 1;
		initArgs();
		initDatas();
		
		
	}
	
	/**
	 * Either extra may be missing; the null values then decide which branches initArgs and
	 * initDatas take.
	 */
	protected void readLaunchArgs() {
		mTask = (JMTask) getIntent().getSerializableExtra(TASK);
		app_id = getIntent().getStringExtra("app_id");
	}
	protected String app_id;
	
	private void initArgs() {
		if (mTask != null|| app_id != null) {		
			if ((mTask != null && mTask.creator.id.equals(myself.id)) || (app_id != null && app_id.equals(myself.id))) {			
				isCreator = true;
				
			} else {
				
				isCreator = false;
			}
			
		}		
		updateViewsOnArgsChanged();
	}
	
	private String objId;
	/**
	 * A launch task is drawn at once; with only app_id, the task is fetched instead. If there is
	 * no id, the timeline is never loaded.
	 */
	private void initDatas() {
		String id = null;
		if (mTask != null) {
			id = mTask.id;
			setDataWithTask(mTask);
	
		} else if (app_id != null ) {
			id = app_id;
			reqTaskWithId();
			
		} 		
		// objId keeps the launch id and is not changed by later task updates; the timeline URL and
		// the post button both read it.
		objId = id;
		if (!TextUtils.isEmpty(id)) {
			// The timeline URL is not set here but one second later, through the handler below.
			handler.sendEmptyMessageDelayed(0, 1000);
		}
		
	}
	
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Any message to this handler sets the URL from the current objId; for objId "42" it
			// is "/api2/as/apptimeline?count=20&app_type=task&app_id=42".
			mSnsList.setAppURL("/api2/as/apptimeline?"+"count=20"+"&"+"app_type=task"+"&"+"app_id="+objId, 5);
		};
	};
	




	private void initHeaderViews() {
		headView = View.inflate(this, R.layout.task_detail_headview, null);
		mTaskStatusHeaderHandler = new TaskStatusHeaderHandler(this, (LinearLayout) headView.findViewById(R.id.lay_status_header));
		mTvOverdue = headView.findViewById(R.id.tv_overdue);
		mTextLine1 = (TextView) headView.findViewById(R.id.line1);
		mTextLine2 = (TextView) headView.findViewById(R.id.line2);
		
		mTaskTodo = headView.findViewById(R.id.task_todo);
		mTextItemNumber = (TextView) headView.findViewById(R.id.tv_item_number);
		mTextProgress = (TextView) headView.findViewById(R.id.tv_progress);
		pb = (ProgressBar) headView.findViewById(R.id.pb);
		mAddTaskItem = (ImageView) headView.findViewById(R.id.task_add_item);
		
		View lay_send_sns = headView.findViewById(R.id.lay_send_sns);
		ImageView imageViewAvatar = (ImageView) headView.findViewById(R.id.imageViewAvatar);
		// The avatar shown next to the post button is the signed-in user's large avatar, with
		// default_avatar as placeholder.
		ImageManager.setImageToView(jwDataHelper.getFullUrl(jwDataHelper.getUser().avatar.avatar_l),
				imageViewAvatar, R.drawable.default_avatar);
		
		mTaskStatus = (TextView) headView.findViewById(R.id.tv_task_status);
		
		//点击事件
		lay_send_sns.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TaskDetailActivity.this, SnsPostActivity.class);
				intent.putExtra("OpenType", 12);
				// objId is known from launch, so this works before reqTaskWithId has set the task.
				intent.putExtra("app_id", objId);
				startActivity(intent);
			}
		});
		mTaskTodo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onTodosClick();
			}
		});
		mAddTaskItem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// moreType 0 means no add permission. checkPower also hides this button in that
				// case. mTaskOperating is null until the task is set.
				if (mTaskOperating != null && mTaskOperating.moreType != 0) {
					Intent intent = new Intent(TaskDetailActivity.this, AddTaskTodoActivity.class);
					intent.putExtra("JMTask", mTask);
					startActivityForResult(intent, TASK_DATA_CHANGED);
				}
				
			}
		});
	}
	
	protected void onTodosClick() {
		// Nothing to list until the task is set.
		if (mTask == null) return;
		Intent intent = new Intent(this, TaskTodoActivity.class);
		intent.putExtra("JMTask", mTask);
		startActivityForResult(intent, TASK_DATA_CHANGED);
	}

	/**
	 * Only a creator of a task that is not paused gets the arrow icon and a clickable deadline;
	 * mTask.status is read only when isCreator is true. Otherwise the listener is cleared, so a
	 * screen redrawn after pausing loses the picker.
	 */
	private void updateViewsOnArgsChanged() {
		if (isCreator&&!"jw_task_pause".equals(mTask.status)) {
			mTextLine2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.task_time_da, 0,
					R.drawable.jt, 0);
			mTextLine2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(TaskDetailActivity.this, TimePickerActivity2.class);
					// The picker offers dates only, limited to ones after the current time; its
					// result returns under request code 96.
					intent.putExtra("PickerType", TimePickerActivity2.PICKER_TYPE_ONLY_DATE);
					intent.putExtra("Limit", TimePickerActivity2.LIMIT_GREATER_THAN_CURRENT_TIME);
					startActivityForResult(intent, 96);
				}
			});
		} else {
			mTextLine2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.task_time_da, 0,0,0);
			mTextLine2.setOnClickListener(null);
		}
		
	}
	
	protected void updateAttachmentsViews(View layView) {
		
	}
	//重新请求task信息
	protected void reqTaskWithId() {
		String id= ""; 
		if (mTask != null) {
			id = mTask.id;
		}else if (app_id != null ) {
			id = app_id;
		}
		TaskReq.taskInfo(TaskDetailActivity.this, id, new BaseReqCallback<JMTaskWrap>() {
			
			@Override
			public void onSuccess(BaseWrap wrap) {
				super.onSuccess(wrap);
				if (wrap != null ) {
					JMTaskWrap taskWrap = (JMTaskWrap) wrap;
					JMTask t = taskWrap.jmTask;
					if (t !=  null) {
						setDataWithTask(t);
						
					}
					
				}
			}
			
		    @Override
			public boolean onCachBack(BaseWrap wrap) {
		    	onSuccess(wrap);
				return true;
			}

			@Override
			public Class getWrapClass() {
				return JMTaskWrap.class;
			}
		});
	}

	/**
	 * Called after mTask is replaced but before the header is redrawn, so an override sees the new
	 * task and the old views.
	 */
	protected void onTaskDataSet(JMTask mTask) {
		
	}
	
	protected void setDataWithTask(JMTask t) {
		if (t != null) {
			// mTask must be assigned before initArgs, so the creator check and the paused-status
			// check use the new task.
			mTask = t;
			onTaskDataSet(mTask);
			initArgs();
			View line3 = headView.findViewById(R.id.line3);
			View layAttachments = headView.findViewById(R.id.inc_lay_attachments);
			if (mTask.type ==  3) {
				mAddTaskItem.setVisibility(View.GONE);
				updateAttachmentsViews(layAttachments);
				
			} else {
				line3.setVisibility(View.GONE);
				layAttachments.setVisibility(View.GONE);
			}
			setTitle(mTask.name);
			//负责人
			StringBuilder sb = new StringBuilder(mTask.creator.name);
			String s = getResources().getString(R.string.task_creator_assigned_to_msg);
			sb.append(" "+s+" ");
			for(JMUser u : mTask.accepts) {
				sb.append(u.name+"\u3001");
			}
			sb = sb.deleteCharAt(sb.length()-1);
			mTextLine1.setText(sb.toString());
			//完成时间
			String ymd = TimeUtil.fromatSecond("yyyy/MM/dd", (int)mTask.plan_complete_at);
			String str = getResources().getString(R.string.task_stop_time_msg);
			str = String.format(str, ymd);
			mTextLine2.setText(str);
			//代办事项
			String ss = getResources().getString(R.string.task_todo_msg);
			ss = String.format(ss, mTask.todos_complete_num+"/"+ mTask.todos_num);
			mTextItemNumber.setText(ss);
			
			//进度
			String pp = getResources().getString(R.string.task_toto_progress_msg);
			// progress is a whole percentage; "%" is appended after formatting, and the same value
			// drives the progress bar.
			pp = String.format(pp, mTask.progress)+"%";
			mTextProgress.setText(pp);
			pb.setProgress(mTask.progress);
			
			// Runs last because it needs the fully set mTask, and it ends by calling changeStatus.
			checkPower();
		}
		
	}
	
	/**
	 * The status header gets mChangeRefresh, so operations started from it reload the timeline,
	 * plus a start-button listener that calls startTask. Both branches below set the same widgets,
	 * so a task that stops being overdue goes back to the normal colours and drawable.
	 */
	public void changeStatus() {
		mTaskStatusHeaderHandler.updateStatusViwes(mTask,mChangeRefresh,new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startTask(mTask.id);
			}
		});
		if ("jw_task_overdue".equals(mTask.status)) {
			mTvOverdue.setVisibility(View.VISIBLE);
			mTextLine2.setTextColor(0xFFC63928);
			mTextItemNumber.setTextColor(0xFFC63928);
			mTextProgress.setTextColor(0xFFC63928);
			Drawable draw= getResources().getDrawable(R.drawable.task_progress_bar_red);
			pb.setProgressDrawable(draw);
		} else {
			mTvOverdue.setVisibility(View.GONE);
			mTextLine2.setTextColor(0xFF494949);
			mTextItemNumber.setTextColor(0xFF494949);
			mTextProgress.setTextColor(0xFF494949);
			Drawable draw= getResources().getDrawable(R.drawable.task_progress_bar_states);
			pb.setProgressDrawable(draw);
		}
	}
	
	/**
	 * Reloads the timeline after a status operation; the task header itself is not fetched again.
	 */
	TaskOperating.TaskStatusChange mChangeRefresh = new TaskOperating.TaskStatusChange() {
		
		@Override
		public void callBack() {			
			mSnsList.loadNextPage(true);
		}
	};
	/**
	 * Used only for delete, where the screen closes instead of refreshing.
	 */
	TaskOperating.TaskStatusChange mChangeFinish = new TaskOperating.TaskStatusChange() {
		
		@Override
		public void callBack() {			
			finish();
		}
	};
	
	protected void startTask(String taskId) {
		// The waiting dialog is dismissed in onCompleted, which runs for both success and failure.
		JWDialog.showDialog(this, 0, getResources().getString(R.string.app_waiting));
		TaskReq.taskStart(this, taskId, new BaseReqCallback<BaseWrap>() {

			@Override
			public void onSuccess(BaseWrap wrap) {
				super.onSuccess(wrap);
				
				if (wrap != null) {
					JMStatus status = wrap.jmStatus;
					// Only status code 0 counts as started; the timeline reloads and the caller is
					// told of the change, but mTask is not fetched again.
					if (status.code == 0) {
						Toast.makeText(
								TaskDetailActivity.this.getApplicationContext(),
								R.string.task_detail_status_accept_success,
								Toast.LENGTH_SHORT).show();
						mSnsList.loadNextPage(true);
						setResult(RESULT_OK);
					}

				}
			}

			@Override
			public void onFailed(String msg) {
				super.onFailed(msg);
				Toast.makeText(TaskDetailActivity.this.getApplicationContext(), "ERROR", Toast.LENGTH_SHORT).show();
			}

			@Override
			public Class getWrapClass() {
				return BaseWrap.class;
			}

			@Override
			public void onCompleted() {
				super.onCompleted();
				JWDialog.dismissDialog(null);
			}
			
		});
		
	}
	
	SnsFragment.OnFragmentRefresh refresh = new SnsFragment.OnFragmentRefresh() {
		
		@Override
		public void refresh(JMStatus status) {
			
		}
		
		// A list refresh fetches the task again and recounts its posts; the refresh(JMStatus)
		// variant above does nothing.
		@Override
		public void refresh() {
			reqTaskWithId();
			getTotalNumber();
		}
	};
	
	public void checkPower() {
		// One TaskOperating is kept and pointed at the newest task; its checkPower sets moreType
		// and the menu list shown under "more".
		if (mTaskOperating == null) {
			mTaskOperating = new TaskOperating(this, mTask);
		} else {
			mTaskOperating.mTask = mTask;
		}
		mTaskOperating.checkPower();
		String id = "";
		if (mTask != null) {
			id = mTask.id;
		}else if (app_id != null ) {
			id = app_id;
		}
		if (mTask.type ==  3
				|| mTaskOperating.moreType ==  0) {
			mAddTaskItem.setVisibility(View.GONE);
			mSnsList.setSticky(false, id, 2);//设置成员贴
		}else if ("jw_task_ing".equals(mTask.status) || "jw_task_overdue".equals(mTask.status)) {
			mAddTaskItem.setVisibility(View.VISIBLE);
			mSnsList.setSticky(true, id,2);//设置成员贴
		}else if ("jw_task_unaccept".equals(mTask.status)){
			if (mTaskOperating.moreType ==  2 || mTaskOperating.moreType ==  3) {
				mAddTaskItem.setVisibility(View.VISIBLE);						
			}
			mSnsList.setSticky(true, id,2);//设置成员贴
		}else {
			mAddTaskItem.setVisibility(View.GONE);
			mSnsList.setSticky(true, id,2);//设置成员贴
		}
		changeStatus();
	}
	/**
	 * Reads jmStatus.total_num from the timeline response and formats it into the status label; it
	 * does nothing while mTask is null.
	 */
	public void getTotalNumber() {
		if (mTask != null) {
			AsReq.appTimeline(this, "task", mTask.id, 1, new BaseReqCallback<BaseWrap>() {

				@Override
				public void onSuccess(BaseWrap wrap) {
					super.onSuccess(wrap);
					if (wrap != null && wrap.jmStatus != null) {
						
						String s = getResources().getString(R.string.task_detail_status_statusnumber_msg);
						s = String.format(s,wrap.jmStatus.total_num);
						mTaskStatus.setText(s);				
					}

				}

			});

		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		// The more menu opens only once a task has been drawn, since its entries come from
		// mTaskOperating.
		case R.id.action_more:
			View v = findViewById(R.id.action_more);
			TaskActionMenu am = new TaskActionMenu(TaskDetailActivity.this);
			am.setListener(actionListener);
			if(mTaskOperating != null) {
				am.showMoreMenu(v, mTaskOperating.getMList());
			}
			break;
		case R.id.action_edit:
			Intent intent = new Intent(this.getApplicationContext(), EditTaskActivity.class);
			intent.putExtra("JMTask", mTask);
			startActivityForResult(intent, TASK_DATA_CHANGED);
			overridePendingTransition(R.anim.fade_in,android.R.anim.fade_out);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	TaskActionMenu.ActionListener actionListener = new TaskActionMenu.ActionListener() {
		@Override
		public void onClick(int resId) {
			// RESULT_OK is set before the operation runs, so the caller refreshes even if the
			// operation later fails.
			setResult(RESULT_OK);
			switch (resId) {
			case R.string.task_detail_action_more_unfinished_home://标记为未完成
				mTaskOperating.unfinishedHome(mChangeRefresh);
				break;
			case R.string.task_detail_action_more_restart_task://重新启动
				mTaskOperating.restartTask(mChangeRefresh);
				break;
			case R.string.task_detail_action_more_pause_task://暂停任务
				mTaskOperating.pauseTask(mChangeRefresh);
				break;
			case R.string.task_detail_action_more_delete://删除任务
				// Delete gets mChangeFinish, which closes the screen; follow and unfollow take no
				// callback and leave the timeline as it is.
				mTaskOperating.deleteTask(mChangeFinish);
				break;
			case R.string.task_detail_action_more_follow://关注
				mTaskOperating.follow();
				break;
			case R.string.task_detail_action_more_unsubscribe://取消关注
				mTaskOperating.unfollow();
				break;
			case R.string.task_detail_action_more_confirm_completion://确认完成
				mTaskOperating.confirmCompletion(mChangeRefresh,true);
				break;
			case R.string.task_detail_action_cancel_confirm_complete://取消确认完成
				mTaskOperating.confirmCompletion(mChangeRefresh,false);
				break;
			case R.string.task_detail_action_complete://完成
				mTaskOperating.complete(mChangeRefresh);
				break;
			case R.string.task_detail_action_cancel_complete:// 取消完成
				mTaskOperating.cancelComplete(mChangeRefresh);
				break;

		}}
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.task_menu, menu);
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A returned task is redrawn in full. A RESULT_OK without data only reloads the timeline.
		if (requestCode == TASK_DATA_CHANGED && resultCode == RESULT_OK) {
			if (data != null) {
				JMTask cTask = (JMTask) data.getSerializableExtra(TASK);
				if (cTask != null) {
					setDataWithTask(cTask);
					setResult(RESULT_OK);
				}
			} else {
				mSnsList.loadNextPage(true);
				setResult(RESULT_OK);
			}


		}
		// Request 96 is the deadline picker and returns milliseconds under "PickerResult", with 0
		// if the extra is missing.
		if (requestCode == 96 && resultCode == RESULT_OK) {
			long date = data.getLongExtra("PickerResult", 0);
			String mTaskStopDate = TimeUtil.fromatMillisecond("yyyy/MM/dd", date);
			String s = getResources().getString(R.string.task_stop_time_msg);
			s = String.format(s, mTaskStopDate);
			// Compares the formatted text rather than the raw value, so picking the date already
			// shown sends no request.
			if (!s .equals(mTextLine2.getText().toString())) {
				mTextLine2.setText(s);
				//请求网络更新时间
				reqUpdateTask(mTaskStopDate,date);
			}
		}
	}
	
	/**
	 * Type 3 tasks send the whole task object with the new time; other types send form fields
	 * built from the date string. Both replies go to updateTaskCallback.
	 */
	private void reqUpdateTask(String planStopDate,long planStopDateMilli) {
		if (mTask.type == 3) {
			updateBatchTaskDate(planStopDateMilli);
		} else {
			updateNormalTaskDate(planStopDate);
		}
	}
	
	private void updateBatchTaskDate(long planStopDateMilli) {
		DialogUtil.waitingDialog(this);
		// Milliseconds become seconds, e.g. 1500000 ms gives 1500, matching how plan_complete_at
		// is read in setDataWithTask. mTask is changed in place before the request is sent.
		this.mTask.plan_complete_at = planStopDateMilli/1000;
		TaskReq.updateBatchTask(this, mTask, null, updateTaskCallback);
	}
	private void updateNormalTaskDate(String date) {
		Map<String,String> params = getParams_2();
		String taskStop = "";
		// The yyyy/MM/dd string is turned back into seconds by TimeUtil.getSecond, so the time of
		// day from the picker is dropped.
		taskStop += TimeUtil.getSecond("yyyy/MM/dd", date);
		params.put("plan_complete_at", taskStop);
		JWDialog.showDialog(this, 0, getResources().getString(R.string.app_waiting));
		TaskReq.updateNormalTask(this, mTask.id, params, updateTaskCallback);
	}
	
	
	/**
	 * A reply counts as success only when isSuccess() holds and it carries a task. Then the caller
	 * gets that task under TASK and the screen redraws from it; anything else goes through this
	 * callback's own onFailed.
	 */
	private BaseReqCallback<JMTaskWrap> updateTaskCallback = new BaseReqCallback<JMTaskWrap>() {

		@Override
		public void onSuccess(BaseWrap wrap) {
			super.onSuccess(wrap);
			boolean success =false;
			if (wrap!= null&& wrap.isSuccess()) {
				JMTask t = ((JMTaskWrap)wrap).jmTask;
				if (t != null) {
					success = true;
					Toast.makeText(getApplicationContext(), R.string.task_update_stop_time, Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.putExtra(TASK, t);
					setResult(RESULT_OK, intent);
					setDataWithTask(t);
				}
			}
			if (!success) {
				// Sends failure through the same path as a network failure, so both show the same
				// toast.
				onFailed("response error !");
			}
			
		}
		@Override
		public void onFailed(String msg) {
			super.onFailed(msg);
			Toast.makeText(getApplicationContext(), "ERROR", Toast.LENGTH_SHORT).show();
		}

		@Override
		public Class getWrapClass() {
			return JMTaskWrap.class;
		}
		@Override
		public void onCompleted() {
			super.onCompleted();
			// Closes the waiting dialog opened by either update path, whatever the result.
			JWDialog.dismissDialog(null);
		}
	};
	/**
	 * Builds the full form for a normal-task update. Hashtable rejects null values, so name,
	 * level, category, space, desc and id must be non-null, and accepts must be non-null because
	 * it is iterated.
	 */
	public Hashtable<String,String> getParams_2() {
		Hashtable<String,String> params = new Hashtable<String,String>();
		//base info
		params.put("name", this.mTask.name);
		StringBuilder sb = new StringBuilder("[");
		for (JMUser user : this.mTask.accepts) {
			sb = sb.append("{\"type\":\"jw_n_user\",\"id\":\""+user.id+"\"},");
		}
		// Removes the comma after the last entry. Two users give
		// [{"type":"jw_n_user","id":"1"},{"type":"jw_n_user","id":"2"}]; no users give [].
		if (this.mTask.accepts.length > 0) sb.deleteCharAt(sb.length()-1);
		sb.append("]");
		String accepts = sb.toString();
		params.put("accepts", accepts);
		params.put("level", this.mTask.level);
		params.put("category", this.mTask.category);
		params.put("space", this.mTask.space);
		
		if (this.mTask.tags != null && this.mTask.tags.length() > 0 ) {
			String tags = this.mTask.tags;
			String[] tagArr = tags.split(",");
			StringBuilder tagsb = new StringBuilder("[");
			for (String tagname : tagArr) {
				// "a,b" gives [{"name":"a","type":"jw_n_tag"},{"name":"b","type":"jw_n_tag"}] once
				// the trailing comma is removed.
				tagsb.append("{\"name\":\""+tagname+"\",\"type\":\"jw_n_tag\"},");
			}
			tagsb.deleteCharAt(tagsb.length()-1);
			tagsb.append("]");
			String jtags = tagsb.toString();
			params.put("tags", jtags);
		}	
		params.put("desc", this.mTask.desc);
		// Watchers, like tags, are left out of the form entirely when empty rather than sent as
		// [].
		if (this.mTask.watchers != null && this.mTask.watchers.length > 0) {
			StringBuilder wsb = new StringBuilder("[");
			for (JMUser user : this.mTask.watchers) {
				wsb.append("{\"type\":\"jw_n_user\",\"id\":\""+user.id+"\"},");
			}
			wsb.deleteCharAt(wsb.length()-1);
			wsb.append("]");
			String watcher = wsb.toString();
			params.put("watcher", watcher);
		}
		params.put("id",this.mTask.id);
		return params;
	}
}
