/*
 * Lets the user set a new password twice, rates the first entry live on a four-bar strength meter
 * and sends it to the server only once it passes local checks and both entries match. A shared
 * text watcher re-rates the password and restyles the confirm button on every edit in either
 * field. The confirm click runs the same checks as focus loss, then opens a waiting dialog and
 * starts the reset request. The callback dismisses that dialog when the request completes, then
 * either finishes with RESULT_OK or shows the server's error message.
 */
package com.synetix.joywok;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.net.UsersReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.util.DialogUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 忘记密码之重置密码
 */
public class RevisePasswordActivity extends BaseActionBarActivity {

	/**
	 * First entry of the new password; it is rated for strength and is the value sent to the
	 * server.
	 */
	private EditText password;

	/**
	 * Second entry; it must equal the first before the request is sent.
	 */
	private EditText againPassword;

	private TextView confirm;

	/**
	 * First of four meter bars; each rating resets all four to grey, then fills one to four of
	 * them from the left.
	 */
	private View passwordStrength1;

	private View passwordStrength2;

	private View passwordStrength3;

	private View passwordStrength4;

	private TextView textViewPasswordStrength;

	/**
	 * Container of the meter; it is shown only while the score after the character-type step is
	 * above zero.
	 */
	private View layoutPasswordStrength;

	/**
	 * Eye icon that switches the first field between masked and plain text.
	 */
	private ImageView imageViewPassowrdIsVisible1;

	private ImageView imageViewPassowrdIsVisible2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password_layout);

		Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar_actionbar);
		this.setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.forgot_password_title);

		password = (EditText) findViewById(R.id.et_line_two);
		againPassword = (EditText) findViewById(R.id.et_line_three);
		confirm = (TextView) findViewById(R.id.tv_confirm);

		passwordStrength1 = findViewById(R.id.password_strength_1);
		passwordStrength2 = findViewById(R.id.password_strength_2);
		passwordStrength3 = findViewById(R.id.password_strength_3);
		passwordStrength4 = findViewById(R.id.password_strength_4);
		textViewPasswordStrength = (TextView) findViewById(R.id.textView_password_strength);
		layoutPasswordStrength = findViewById(R.id.layout_password_strength);

		imageViewPassowrdIsVisible1 = (ImageView) findViewById(R.id.imageView_passowrd_is_visible_1);
		imageViewPassowrdIsVisible2 = (ImageView) findViewById(R.id.imageView_passowrd_is_visible_2);

		// Checks the password when the first field loses focus, so spacing and strength errors
		// show before confirm is pressed.
		password.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// Empty input is skipped, which matches the precondition of checkPassword.
					if (password.getText().toString().length() > 0) {
						checkPassword(password.getText().toString());
					}
				}
			}
		});

		imageViewPassowrdIsVisible1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only these two exact input types are switched; a field in any other input type
				// is left as it is.
				if (password.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
					password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					imageViewPassowrdIsVisible1.setImageResource(R.drawable.password_visible_icon);
				} else if (password.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
					password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					imageViewPassowrdIsVisible1.setImageResource(R.drawable.password_not_visible_icon);
				}
				// Puts the cursor back at the end of the text after the input type changes.
				Editable ea = password.getText();
				password.setSelection(ea.length());
			}
		});

		imageViewPassowrdIsVisible2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (againPassword.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
					againPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					imageViewPassowrdIsVisible2.setImageResource(R.drawable.password_visible_icon);
				} else if (againPassword.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
					againPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					imageViewPassowrdIsVisible2.setImageResource(R.drawable.password_not_visible_icon);
				}
				Editable ea = againPassword.getText();
				againPassword.setSelection(ea.length());
			}
		});

		// One watcher serves both fields, so an edit in either one re-rates the first field and
		// restyles the confirm button.
		password.addTextChangedListener(watcher);
		againPassword.addTextChangedListener(watcher);

		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String p1 = password.getText().toString();
				String p2 = againPassword.getText().toString();

				// An empty field makes the click do nothing, with no message, in line with the
				// greyed button the watcher shows.
				if (p1.length() > 0 && p2.length() > 0) {
					if (checkPassword(p1)) {
						if (p1.equals(p2)) {
							reqResetPasswd(p1);
						} else {
							Toast.makeText(getApplicationContext(), R.string.forgot_password_not_match, Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});
	}

	/**
	 * Validates a non-empty password, toasts the first problem found and returns false. A leading
	 * space or trailing space is caught first, then a failed strength rating. For empty input,
	 * lastIndexOf returns -1, which equals length minus one, so callers pass only non-empty text.
	 */
	@SuppressWarnings("deprecation")
	private boolean checkPassword(String password) {
		//首尾不能有空格
		if (password.indexOf(" ") == 0 || password.lastIndexOf(" ") == password.length() - 1) {
			Toast.makeText(getApplicationContext(), R.string.forgot_password_can_not_have_spaces, Toast.LENGTH_LONG).show();
			return false;
		}
		//密码强度
		if (!passwordStrength(password)) {
			// Joins the two message resources into one toast.
			String s = getString(R.string.forgot_password_new_password_msg1) + getString(R.string.forgot_password_new_password_msg2);
			Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	/**
	 * Rates the password, updates the meter and returns false when it is too weak. Types found
	 * (digit, upper, lower, other) score 0/10/20/30 for 1/2/3/4 types. A length bonus of 10 for 6
	 * characters, 20 for 7 and 30 for 8 or more is added only when that score is above zero. For
	 * example, "abc123" has two types, 10+10=20, weak; "abc1234" gets 10+20=30, medium; "Abc123!x"
	 * gets 30+30=60, super. Text shorter than 6, or of one type, returns false.
	 */
	private boolean passwordStrength(String password) {
		if (StringUtils.isEmpty(password) || password.length() < 6) {
			layoutPasswordStrength.setVisibility(View.GONE);
			return false;
		}
		char[] chars = password.toCharArray();
		boolean num = false, upp = false, low = false, oth = false;
		for (char c : chars) {
			// Each character is turned into a one-character string so it can be looked up in the
			// class strings below.
			String s = c + "";
			if ("0123456789".contains(s)) {
				num = true;
			} else if ("ABCDEFGHIJKLIMNOPQRSTUVWXYZ".contains(s)) {
				upp = true;
			} else if ("abcdefghijklmnopqrstuvwxyz".contains(s)) {
				low = true;
			} else {
				oth = true;
			}
		}
		int ctype = 0, score = 0;

		if (num) {
			ctype++;
		}

		if (upp) {
			ctype++;
		}

		if (low) {
			ctype++;
		}

		if (oth) {
			ctype++;
		}

		// Maps the number of character classes present to the base score; one class stays at zero.
		switch (ctype) {
			case 4:
				score = 30;
				break;
			case 3:
				score = 20;
				break;
			case 2:
				score = 10;
				break;
			case 1:
				score = 0;
				break;
		}

		// A zero base score skips the length bonus, so single-type passwords always end at 0 and
		// fail.
		if (score > 0) {
			layoutPasswordStrength.setVisibility(View.VISIBLE);
			switch (password.length()) {
				case 6:
					score += 10;
					break;
				case 7:
					score += 20;
					break;
				default:
					score += 30;
			}
		} else {
			layoutPasswordStrength.setVisibility(View.GONE);
		}

		// Clears all four bars to grey first, so a lower rating does not leave bars lit from an
		// earlier, higher one.
		passwordStrength1.setBackgroundColor(0xfff1f1f1);
		passwordStrength2.setBackgroundColor(0xfff1f1f1);
		passwordStrength3.setBackgroundColor(0xfff1f1f1);
		passwordStrength4.setBackgroundColor(0xfff1f1f1);

		// Reachable totals are 0, 20, 30, 40, 50 and 60: 20 lights one bar, 30 two, 40 and 50
		// three, 60 all four.
		switch (score) {
			case 0:
				return false;
			case 20://弱
				textViewPasswordStrength.setText(R.string.forgot_password_password_strength_weak);
				textViewPasswordStrength.setTextColor(getResources().getColor(R.color.password_strength_weak));
				passwordStrength1.setBackgroundColor(getResources().getColor(R.color.password_strength_weak));
				break;
			case 40:
			case 50://强
			{
				textViewPasswordStrength.setText(R.string.forgot_password_password_strength_strong);
				textViewPasswordStrength.setTextColor(getResources().getColor(R.color.password_strength_strong));
				passwordStrength1.setBackgroundColor(getResources().getColor(R.color.password_strength_strong));
				passwordStrength2.setBackgroundColor(getResources().getColor(R.color.password_strength_strong));
				passwordStrength3.setBackgroundColor(getResources().getColor(R.color.password_strength_strong));
			}
			break;
			case 60://无与伦比
			{
				textViewPasswordStrength.setText(R.string.forgot_password_password_strength_super);
				textViewPasswordStrength.setTextColor(getResources().getColor(R.color.password_strength_super));
				passwordStrength1.setBackgroundColor(getResources().getColor(R.color.password_strength_super));
				passwordStrength2.setBackgroundColor(getResources().getColor(R.color.password_strength_super));
				passwordStrength3.setBackgroundColor(getResources().getColor(R.color.password_strength_super));
				passwordStrength4.setBackgroundColor(getResources().getColor(R.color.password_strength_super));
			}
			break;
			case 30://中
			{
				textViewPasswordStrength.setText(R.string.forgot_password_password_strength_in);
				textViewPasswordStrength.setTextColor(getResources().getColor(R.color.password_strength_in));
				passwordStrength1.setBackgroundColor(getResources().getColor(R.color.password_strength_in));
				passwordStrength2.setBackgroundColor(getResources().getColor(R.color.password_strength_in));
			}
			break;
			default:
				break;
		}

		return true;
	}

	/**
	 * Handles the reset response. A status code of 0 closes the screen with RESULT_OK. Otherwise
	 * the error text is read from jmStatus, falling back to the wrap's own field, and shown in a
	 * dialog; a null wrap gives a dialog with no message.
	 */
	BaseReqCallback<BaseWrap> resetpwdCallback = new BaseReqCallback<BaseWrap>() {
		public void onSuccess(BaseWrap wrap) {
			super.onSuccess(wrap);
			if (wrap != null && wrap.jmStatus != null && wrap.jmStatus.code == 0) {
				setResult(RESULT_OK);
				finish();
			} else {
				String errmemo = null;
				if (wrap == null) {
					errmemo = null;
				} else if (wrap.jmStatus != null) {
					errmemo = wrap.jmStatus.errmemo;
				} else {
					errmemo = wrap.errmemo;
				}
				AlertDialogPro.Builder builder = new AlertDialogPro.Builder(RevisePasswordActivity.this);
				builder.setMessage(errmemo).setPositiveButton(R.string.login_ok, null).show();
			}
		}

		public void onFailed(String msg) {
			super.onFailed(msg);
		}

		// Closes the waiting dialog opened in reqResetPasswd.
		public void onCompleted() {
			super.onCompleted();
			DialogUtil.dismissDialog();
		}

		public Class getWrapClass() {
			return BaseWrap.class;
		}
	};

	/**
	 * Shows the waiting dialog before the request starts, so it is up when the callback's
	 * onCompleted dismisses it.
	 */
	private void reqResetPasswd(String passwd) {
		DialogUtil.waitingDialog(this);
		UsersReq.resetpwd(this, passwd, resetpwdCallback);
	}

	/**
	 * Rates only the first field, whichever field changed, and styles the confirm button dark red
	 * with the focus icon once both fields hold text, grey otherwise.
	 */
	TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String p1 = password.getText().toString();
			String p2 = againPassword.getText().toString();
			passwordStrength(p1);
			if (p1.length() > 0 && p2.length() > 0) {
				confirm.setTextColor(0xff7d0000);
				confirm.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_focus, 0);
			} else {
				confirm.setTextColor(0xff999999);
				confirm.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_unfocus, 0);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

}
