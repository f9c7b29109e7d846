/*
 * Runs a form screen that either creates a new network or shows an existing one, which its owner
 * can edit. onCreate reads the edit flag, and init binds the views. In create mode init wires the
 * input listeners at once; in edit mode it first fetches the current domain from the server and
 * wires them only if the signed-in user owns it, otherwise it makes the form read-only. The OK
 * button built in onCreateOptionsMenu gathers the text fields, the privacy/add_member pair picked
 * in the attributes dialog and any picked logo files, then sends a create or update request. On
 * success the returned domain becomes the current domain and is handed back as the activity
 * result.
 */
package com.synetix.joywok;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.data.JMDomain;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.DomainWrap;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.ImagePickerActivity;
import com.synetix.joywok.net.ExtNetworkReq;
import com.synetix.joywok.net.NetworkReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.net.core.RequestCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class CreateNetworkActivity extends BaseActionBarActivity {
    /**
     * Intent extra key; a true boolean under it opens the screen in edit mode, and a missing extra
     * means create mode.
     */
    public static final String EDIT_NETWORK_DATA = "EditNetworkData";
    private TextView mButtonOK;
    private EditText etNetworkName;//网络名称
    private EditText etNetworkUrl;//网络域名
    private EditText etDescription;//描述
    private EditText etApplicationMsg;//申请信息
    private View rlSetdomain;
    private View lSetLogo;
    private ImageView ivLogo;
    private TextView tvAttributes;//属性
    private boolean isEditNetwork = false;//是否编辑网络资料
    /**
     * Set by setEditable2false and read in onCreateOptionsMenu, so the OK button stays hidden even
     * when the menu is built after the form turned read-only.
     */
    private boolean isReadOnly = false;
    private JWDataHelper helper = JWDataHelper.shareDataHelper();
    private JMUser user;
    /**
     * Characters the watcher keeps in the domain field; any other character typed or pasted is
     * stripped out.
     */
    private String allowedChars = "-0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLIMNOPQRSTUVWXYZ";
    /**
     * privacy and add_member always change as a pair; the defaults public/2 match the first
     * attributes dialog item.
     */
    private String privacy = "public";//默认是公共网络
    private int add_member = 2;
    /**
     * Local paths of picked logo images; a non-empty list is sent as the "logo" file parameter and
     * also counts as a change in edit mode.
     */
    private List<String> list = new ArrayList<String>();
    /**
     * Domain being edited; its id keys the info and update requests, and its fields are compared
     * with the form to skip an update that changes nothing.
     */
    private JMDomain mDomain;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_network);
        isEditNetwork = getIntent().getBooleanExtra(CreateNetworkActivity.EDIT_NETWORK_DATA,false);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        if(isEditNetwork){
        	setTitle(getResources().getString(R.string.network_detail_data));
        }else{
        	setTitle(getResources().getString(R.string.create_network_title));
        }
        
        init();
    }
    
    public void init(){
    	etNetworkName = (EditText)findViewById(R.id.et_network_name);
    	etNetworkUrl = (EditText)findViewById(R.id.et_network_url);
    	etDescription = (EditText)findViewById(R.id.et_description);
    	etApplicationMsg = (EditText)findViewById(R.id.et_application_msg);
    	rlSetdomain = findViewById(R.id.rl_setdomain);
    	lSetLogo = findViewById(R.id.rl_setnetwork_logo);
    	ivLogo = (ImageView)findViewById(R.id.iv_network_logo);
    	tvAttributes = (TextView)findViewById(R.id.tv_attributes);
    	lSetLogo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CreateNetworkActivity.this,SelectPicActivity.class);
				// Request code 6 is the only code onActivityResult handles, so these two values
				// must stay in step.
				intent.putExtra("type", 6);
				startActivityForResult(intent, 6);
				overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
			}
		});
    	
        // Item order must match the cases in attributeClickListener and the privacy/add_member
        // mapping in setData.
        items = new String[4];
        items[0] = getResources().getString(R.string.group_public_msg1);
        items[1] = getResources().getString(R.string.group_public_msg2);
        items[2] = getResources().getString(R.string.group_private_msg1);
        items[3] = getResources().getString(R.string.group_private_msg2);
        
        String host = Config.HOST_NAME;
        int index = host.indexOf("www.");
        if (index >= 0) {
            JWDataHelper helper = JWDataHelper.shareDataHelper();
            JMDomain enterpDomain = helper.getEnterpriseDomain();
            if (enterpDomain != null && !TextUtils.isEmpty(enterpDomain.domain)) {
                StringBuffer sb = new StringBuffer(host.substring(0, index));
                sb.append(enterpDomain.domain);
                sb.append(host.substring(index + 3, host.length()));
                host = sb.toString();
            }
        }
        String ent = host + "/";
        TextView mTVEntDomain = (TextView) findViewById(R.id.tv_entdomain);
        mTVEntDomain.setText(ent);
        
        // In edit mode the tips are hidden and no listeners are attached yet; onDomainInfoBack
        // attaches them only after ownership is confirmed.
        if(isEditNetwork){
        	findViewById(R.id.tv_name_tip).setVisibility(View.GONE);
        	findViewById(R.id.tv_domain_tip).setVisibility(View.GONE);
        	mDomain = helper.getCurrentDomain();
        	reqDomainInfo();
        }else{
        	etNetworkName.addTextChangedListener(watcher);
            etNetworkUrl.addTextChangedListener(watcher);
            tvAttributes.setOnClickListener(attributeClickListener);
            // Touches anywhere on the domain row are forwarded to the domain field and consumed,
            // so the whole row acts as the input.
            rlSetdomain.setOnTouchListener(new View.OnTouchListener() {
    			
    			@Override
    			public boolean onTouch(View v, MotionEvent event) {
    				etNetworkUrl.onTouchEvent(event);
    				return true;
    			}
    		});
        }
    }
    
    /**
     * Shows a waiting dialog that onCompleted dismisses. A cached reply goes through onSuccess
     * too, so the form is filled from the cache the same way as from a fresh reply.
     */
    private void reqDomainInfo(){
    	JWDialog.showDialog(this, 0, getResources().getString(R.string.app_waiting));
    	RequestCallback<DomainWrap> callback = new BaseReqCallback<DomainWrap>(){

			@Override
			public void onCompleted() {
				super.onCompleted();
				JWDialog.dismissDialog(null);
			}

			@Override
			public Class getWrapClass() {
				return DomainWrap.class;
			}

			@Override
			public boolean onCachBack(BaseWrap baseWrap) {
				onSuccess(baseWrap);
				return true;
			}

			@Override
			public void onSuccess(BaseWrap baseWrap) {
				super.onSuccess(baseWrap);
				
				if(baseWrap != null){
					DomainWrap wrap = (DomainWrap)baseWrap;
					JMDomain domain = wrap.jmDomain;
					onDomainInfoBack(domain);
				}
				
			}
    	};
    	// Needs mDomain, taken from helper.getCurrentDomain() in init, to be non-null.
    	ExtNetworkReq.domainInfo(this, mDomain.id, callback);
    }
    
    /**
     * A null domain leaves the form empty and without listeners, so nothing can be edited.
     */
    private void onDomainInfoBack(JMDomain domain){
    	if(domain != null){
    		setData(domain);
    		// user is loaded in setData just above; anyone other than the domain's uid gets a
    		// read-only form.
    		if(!user.id.equals(domain.uid)){
    			setEditable2false();
    		}else{
    			etNetworkName.addTextChangedListener(watcher);
                etNetworkUrl.addTextChangedListener(watcher);
                tvAttributes.setOnClickListener(attributeClickListener);
                rlSetdomain.setOnTouchListener(new View.OnTouchListener() {
        			
        			@Override
        			public boolean onTouch(View v, MotionEvent event) {
        				etNetworkUrl.onTouchEvent(event);
        				return true;
        			}
        		});
    		}
    	}
    }
    
    private void setData(JMDomain domain){
    	user = helper.getUser();
    	etNetworkName.setText(domain.name);
    	etNetworkUrl.setText(domain.domain);
    	etDescription.setText(domain.descr);
    	etApplicationMsg.setText("");
    	helper.setImageToView(2, domain.logo, ivLogo, R.drawable.default_avatar,helper.getLayoutSize(ivLogo));
    	privacy = domain.privacy;
    	// Integer.parseInt throws if add_member is not numeric. The text mapping below covers
    	// public with 2 or 0 and any other privacy with 1 or 0; any other pair leaves the
    	// attributes text empty.
    	add_member = Integer.parseInt(domain.add_member);
    	String s = "";
    	if("public".equals(domain.privacy)){
    		if(domain.add_member.equals("2")){
    			s = getResources().getString(R.string.group_public_msg1);
    		}else if(domain.add_member.equals("0")){
    			s = getResources().getString(R.string.group_public_msg2);
    		}
    	}else{
    		if(domain.add_member.equals("1")){
    			s = getResources().getString(R.string.group_private_msg1);
    		}else if(domain.add_member.equals("0")){
    			s = getResources().getString(R.string.group_private_msg2);
    		}
    	}
    	tvAttributes.setText(s);
    }
    
    /**
     * Can run before the options menu exists, in which case mButtonOK is null and isReadOnly hides
     * the button once it is created.
     */
    public void setEditable2false(){//设置不可编辑
    	isReadOnly = true;
    	rlSetdomain.setClickable(false);
    	tvAttributes.setClickable(false);
    	lSetLogo.setClickable(false);
    	etNetworkName.setFocusable(false);
    	etNetworkUrl.setFocusable(false);
    	etDescription.setFocusable(false);
    	etApplicationMsg.setFocusable(false);
    	if(mButtonOK != null){
    		mButtonOK.setVisibility(View.GONE);
    	}
    }
    
    private String[] items;//属性弹出框列表项
    
    View.OnClickListener attributeClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			AlertDialogPro.Builder builder = new AlertDialogPro.Builder(CreateNetworkActivity.this);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the index into items, so cases 0 to 3 follow the item order set up
					// in init.
					tvAttributes.setText(items[which]);
					switch (which) {
					case 0:
						privacy = "public";
						add_member = 2;
						break;
					case 1:
						privacy = "public";
						add_member = 0;
						break;
					case 2:
						privacy = "private";
						add_member = 1;
						break;
					case 3:
						privacy = "private";
						add_member = 0;
						break;
					default:
						break;
					}
				}
			});
			builder.show();
		}
	};
    
    TextWatcher watcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
			// The same watcher is attached to both fields, so the domain field is filtered after
			// edits to either one.
			String domain = etNetworkUrl.getText().toString();
    		StringBuilder sb = new StringBuilder();
    		if(domain.length() > 0){
    			boolean change = false;
    			char[] cs = domain.toCharArray();
    			for(char c: cs){
    				String st = "" + c;
    				if(allowedChars.contains(st)){
    					sb.append(st);
    				}else{
    					change = true;
    				}
    			}
    			
    			// setText fires the watcher again, but that pass finds nothing to strip and stops.
    			// E.g. "ab_c" becomes "abc", while "__" has nothing left and is cleared to "".
    			if(sb.length() > 0 && change){
    				etNetworkUrl.setText(sb.toString());
    			}else if(change){
    				etNetworkUrl.setText("");
    			}
    		}
    		
    		String name = etNetworkName.getText().toString();
        	domain = etNetworkUrl.getText().toString();
    		// Only the text colour signals readiness: white when name and domain are both
    		// non-blank, dim otherwise. The click handler repeats the check itself.
    		if(!"".equals(name.trim())&&!"".equals(domain.trim())){
    			mButtonOK.setTextColor(Color.WHITE);
    		}else{
    			mButtonOK.setTextColor(0xFF821D0C);//按钮不可用时的文本颜色
    		}
		}
	};
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.sns_post_menu, menu);  
        
        MenuItem item = menu.findItem(R.id.itemOK);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The itemOK menu entry is replaced by a custom view holding the OK button, created here
        // each time the menu is built.
        View v = inflater.inflate(R.layout.contact_confirm_button, null);
        mButtonOK = (TextView) v.findViewById(R.id.buttonOK);
        mButtonOK.setText(R.string.button_ok);
        if(isReadOnly){
        	mButtonOK.setVisibility(View.GONE);
        }
        // Starts with the dim colour even in edit mode; the watcher brightens it on the next edit
        // to either field.
        mButtonOK.setTextColor(0xFF821D0C);//按钮不可用时的文本颜色
        mButtonOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				String name = etNetworkName.getText().toString();
	        	String domain = etNetworkUrl.getText().toString();
	        	String description = etDescription.getText().toString();
	        	String applicationMsg = etApplicationMsg.getText().toString();
	        	if(!"".equals(name.trim()) && !"".equals(domain.trim())){
	        		Hashtable<String, String> params = new Hashtable<String, String>();
	        		if(isEditNetwork){
	        			// The id is sent only for updates; a create request carries no id.
	        			params.put("id", mDomain.id);
	        			// Returns silently, without a request or a dialog, when no logo was picked
	        			// and name, domain, description, privacy and add_member all equal mDomain.
	        			// E.g. only the description edited means the request is sent.
	        			if(list.size() == 0 && name.equals(mDomain.name)&&domain.equals(mDomain.domain)){
		        			if(description.equals(mDomain.descr)
		        				&& privacy.equals(mDomain.privacy)
		        				&& mDomain.add_member.equals(""+add_member)){
		        			return;
		        			}
		        		}
	        			JWDialog.showDialog(CreateNetworkActivity.this, getResources().getString(R.string.change_network_data_waitting));
	        		}else{
	        			JWDialog.showDialog(CreateNetworkActivity.this, getResources().getString(R.string.create_network_waitting));
	        		}
	        		
	        		params.put("name",name);
	        		params.put("domain", domain);
	        		params.put("description",description);
	        		params.put("privacy",privacy); 
	        		params.put("add_member",""+add_member);
	        		//fileParams 是文件参数，key是参数名，值为文件路径
	        		Map<String, List<String>> fileParams = null;
	        		
	        		// fileParams stays null when no logo was picked, so no file part is sent.
	        		if(list.size() > 0){
	        			fileParams = new HashMap<String, List<String>>();
		        		fileParams.put("logo", list);
	        		}
	        		
	        		reqCreateOrUpdate(params, fileParams);
	        	}
			}
		});
        item.setActionView(v);
    	return true;
    }
    
    private void reqCreateOrUpdate(Map<String, String> params, Map<String, List<String>> fileParams){
    	// The second argument is true for create and false for update.
    	NetworkReq.createOrUpdate(this, !isEditNetwork, params, fileParams, new BaseReqCallback<DomainWrap>(){

			@Override
			public void onSuccess(BaseWrap wrap) {
				super.onSuccess(wrap);
				if(wrap != null){
					DomainWrap domainWrap = (DomainWrap)wrap;
					JMDomain domain = domainWrap.jmDomain;
					if(domain != null){
						// Stores the result as the current domain and returns it under the
						// "JMDomain" extra with RESULT_OK; a null wrap or domain leaves the screen
						// open.
						helper.setCurrentDomain(domain);
						Intent intent = new Intent();
						intent.putExtra("JMDomain", domain);
						setResult(RESULT_OK, intent);
						finish();
					}
				}
			}
			
			@Override
            public void onFailed(String msg) {
                super.onFailed( msg );
                //网络异常
                Toast.makeText( getApplicationContext(), "ERROR!", Toast.LENGTH_SHORT ).show();
            }

			@Override
			public Class getWrapClass() {
				return DomainWrap.class;
			}
			
			@Override
            public void onCompleted() {
                super.onCompleted();
                // Dismisses the waiting dialog on both success and failure.
                JWDialog.dismissDialog( null );
            }
    		
    	});
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void finish(){
		super.finish();
		// Every way out, including home, back and a successful save, uses the fade transition.
		overridePendingTransition(android.R.anim.fade_in,R.anim.fade_out);
	}

	@Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        
        if ( resultCode == RESULT_OK ) {
			if( requestCode== 6){
				// One fixed path is reused, so each new pick overwrites the file, and list can
				// hold the same path more than once.
				String imagepath = "/sdcard/interim.jpg";
				
				// The picker hands the image over through a static field, which is cleared below
				// once it has been used.
				Bitmap newbit = ImagePickerActivity.bitmap;
		       	DataEditActivity.saveBitmapToSDCard(newbit, imagepath);
				BitmapFactory.Options options = new BitmapFactory.Options();
		       	// With inJustDecodeBounds only outWidth and outHeight are read; no pixels are
		       	// decoded.
		       	options.inJustDecodeBounds = true;
		       	BitmapFactory.decodeFile(imagepath, options); // 只解析边缘而不产生Bitmap对象
		       	if(options!=null){
		       		// Sample size is the larger side over 100, rounded and at least 1. E.g.
		       		// 450x300 gives 4.5, then 4, because 0.5 is not above 0.5; 460x300 gives 4.6,
		       		// then 5; 80x60 gives 0, then 1.
		       		float ss1 = options.outWidth/100f;
		       		float ss2 = options.outHeight/100f;
		       		float s = (ss1 > ss2) ? ss1 : ss2 ;
		       		int ss3 = (int)s;
		       		if(s-ss3 > 0.5){
		       			ss3 = ss3 +1;
		       		}
		       		if(ss3 < 1){
		       			ss3 = 1;
		       		}
		       		
		       		BitmapFactory.Options options2 = new BitmapFactory.Options();
					options2.inSampleSize = ss3; //压缩使用
					newbit = BitmapFactory.decodeFile(imagepath, options2);
		       	}
		       	
		       	ivLogo.setImageBitmap(newbit);
		       	
		       	// Writes the downsampled bitmap over the same file, so the uploaded logo is the
		       	// smaller version that is also shown in ivLogo.
		       	DataEditActivity.saveBitmapToSDCard(newbit, imagepath);
		       	list.add(imagepath);
		       	
		       	ImagePickerActivity.bitmap = null;
		    }
	           
		}
    }
}
