/*
 * Lets the user choose an event's visibility range: public (rangeType 0) or a custom list of
 * contacts (rangeType 1), plus two switches for the invite and must-attend flags, which only apply
 * to a custom range. The starting state comes from intent extras, and a non-empty OBJECT_LIST
 * opens in custom mode. Choosing custom starts GlobalContactSelectorActivity; onActivityResult
 * stores the returned list and setData shows the names. The OK button in the action bar returns
 * the choice with setResult. For a custom range it returns only when the list is non-empty, and
 * then also returns the list and both flags.
 */
package com.synetix.joywok.app.event;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.contact.selector.GlobalContactSelectorActivity;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.global.ObjCache;
import com.synetix.joywok.util.DialogUtil;

import java.util.ArrayList;

public class EventRangeActivity extends BaseActionBarActivity {
    /**
     * Result extra key whose int value is 0 for public or 1 for custom.
     */
    public static final String RANGE_TYPE = "RangeType";

    /**
     * Used both as an input extra (the preselected contacts) and as a result extra (the chosen
     * ArrayList of GlobalContact).
     */
    public static final String OBJECT_LIST = "ObjectList";
    public static final String INVITE_FLAG = "InviteFlag";
    public static final String JOIN_FLAG = "JoinFlag";

    @BindView(R.id.textView_public)
    TextView textViewPublic;
    @BindView(R.id.textView_customize)
    TextView textViewCustomize;
    @BindView(R.id.textView_customize_value)
    TextView textViewCustomizeValue;
    @BindView(R.id.layout_customize)
    LinearLayout layoutCustomize;
    @BindView(R.id.imageView_invite_user)
    ImageView imageViewInviteUser;
    @BindView(R.id.textView_invite_user)
    TextView textViewInviteUser;
    @BindView(R.id.sw_invite_user)
    SwitchCompat swInviteUser;
    @BindView(R.id.imageView_must_attend)
    ImageView imageViewMustAttend;
    @BindView(R.id.textView_must_attend)
    TextView textViewMustAttend;
    @BindView(R.id.sw_must_attend)
    SwitchCompat swMustAttend;


    /**
     * Created only in onCreateOptionsMenu, so onCreate and setData check it for null before
     * recolouring it.
     */
    private TextView mButtonOK;
    private boolean isEdit = false;
    public static final String IS_EDIT = "isEdit";
    private int rangeType = 0;// 0 public 1 customize
    /**
     * Cleared only when editing an event that starts as public; rangeClick then refuses a switch
     * to custom and shows a dialog instead.
     */
    private boolean isChangeRange = true;

    /**
     * Each flag holds 0 or 1 and is kept in step with its switch by the listeners set in onCreate.
     */
    private int invite_flag = 0;// 0 false 1 true
    private int join_flag = 0;// 0 false 1 true


    private ArrayList<GlobalContact> mObjectList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_range);
        ButterKnife.bind(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.event_range);

        isEdit = getIntent().getBooleanExtra(IS_EDIT, false);
        invite_flag = getIntent().getIntExtra(INVITE_FLAG, invite_flag);
        join_flag = getIntent().getIntExtra(JOIN_FLAG, join_flag);

        // A missing extra leaves the list null, which selects public mode below.
        mObjectList = (ArrayList<GlobalContact>) getIntent().getSerializableExtra(OBJECT_LIST);

        // A non-empty preselection starts in custom mode: the names are shown, the custom row is
        // highlighted and the customize layout is made visible.
        if (mObjectList != null && mObjectList.size() > 0) {
            rangeType = 1;
            setData();

            textViewPublic.setTextColor(getResources().getColor(R.color.grey_word));
            textViewPublic.setCompoundDrawablesWithIntrinsicBounds(R.drawable.event_public_gray, 0,
                    0, 0);
            textViewCustomize.setTextColor(getResources().getColor(R.color.black_word));
            textViewCustomize.setCompoundDrawablesWithIntrinsicBounds(R.drawable.event_customize_icon, 0,
                    R.drawable.follow_sucess_icon, 0);
            layoutCustomize.setVisibility(View.VISIBLE);
            if (mButtonOK != null) {
                if (mObjectList != null && mObjectList.size() != 0) {
                    mButtonOK.setTextColor(Color.WHITE);
                } else {
                    mButtonOK.setTextColor(0xFF821D0C);
                }
            }
        } else {
            rangeType = 0;
            // An edited event that starts public is locked to public.
            if (isEdit) {
                isChangeRange = false;
            }
        }

        // Registered before the setChecked calls below, so a checked incoming flag runs the
        // listener and updates the icon and text colour.
        swInviteUser.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    invite_flag = 1;
                    imageViewInviteUser.setImageResource(R.drawable.events_invite_user);
                    textViewInviteUser.setTextColor(getResources().getColor(R.color.black_word));
                } else {
                    invite_flag = 0;
                    imageViewInviteUser.setImageResource(R.drawable.events_invite_user_disable);
                    textViewInviteUser.setTextColor(getResources().getColor(R.color.grey_word));
                }
            }
        });
        swMustAttend.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    join_flag = 1;
                    imageViewMustAttend.setImageResource(R.drawable.events_must_attend);
                    textViewMustAttend.setTextColor(getResources().getColor(R.color.black_word));
                } else {
                    join_flag = 0;
                    imageViewMustAttend.setImageResource(R.drawable.events_must_attend_disable);
                    textViewMustAttend.setTextColor(getResources().getColor(R.color.grey_word));
                }
            }
        });

        swInviteUser.setChecked((invite_flag == 1) ? true : false);
        swMustAttend.setChecked((join_flag == 1) ? true : false);

        // In public mode this unchecks and disables both switches, and the listeners then reset
        // both flags to 0.
        inviteAddMustAttendStatus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sns_post_menu, menu);
        MenuItem menuSend = menu.findItem(R.id.itemOK);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The menu item shows this inflated button as its action view, so clicks go to the
        // listener below and not to onOptionsItemSelected.
        View v = inflater.inflate(R.layout.contact_confirm_button, null);
        mButtonOK = (TextView) v.findViewById(R.id.buttonOK);
        mButtonOK.setText(R.string.button_ok);
        mButtonOK.setTextColor(Color.WHITE);
        mButtonOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // A public range returns only RANGE_TYPE, with no list or flags.
                if (rangeType == 0) {
                    Intent intent = new Intent();
                    intent.putExtra(RANGE_TYPE, rangeType);
                    setResult(RESULT_OK, intent);
                    finish();
                } else if (rangeType == 1) {
                    // A custom range with no contacts ignores the tap, so the activity stays open
                    // until a contact is picked.
                    if (mObjectList != null && mObjectList.size() > 0) {
                        Intent intent = new Intent();
                        intent.putExtra(RANGE_TYPE, rangeType);
                        intent.putExtra(OBJECT_LIST, mObjectList);
                        intent.putExtra(INVITE_FLAG, invite_flag);
                        intent.putExtra(JOIN_FLAG, join_flag);

                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            }
        });

        menuSend.setActionView(v);
        return true;
    }

    /**
     * Both customize text views choose the custom range, so a tap on either one reopens the
     * contact selector.
     */
    @OnClick({R.id.textView_public, R.id.textView_customize, R.id.textView_customize_value})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.textView_public:
                rangeClick(0);
                break;
            case R.id.textView_customize:
                rangeClick(1);
                break;
            case R.id.textView_customize_value:
                rangeClick(1);
                break;
        }
    }

    /**
     * Applies a range choice. Tapping public while already public does nothing. When locked, going
     * from public to custom shows a dialog and stops. Example: editing a public event and tapping
     * customize gives rangeType 0, type 1 and isChangeRange false, so the dialog shows and nothing
     * changes. Otherwise it restyles both rows, sets the OK colour and refreshes the switches.
     */
    private void rangeClick(int type) {
        if (type == 0 && rangeType == type) {
            return;
        } else if (isChangeRange == false) {
            if (rangeType == 0 && type == 1) {
                DialogUtil.showSharingCanNotBeSwitched(this);
                return;
            }
        }

        rangeType = type;

        if (type == 0) {
            textViewPublic.setTextColor(getResources().getColor(R.color.black_word));
            textViewPublic.setCompoundDrawablesWithIntrinsicBounds(R.drawable.event_public_blue, 0,
                    R.drawable.follow_sucess_icon, 0);
            textViewCustomize.setTextColor(getResources().getColor(R.color.grey_word));
            textViewCustomize.setCompoundDrawablesWithIntrinsicBounds(R.drawable.event_customize_gray_icon, 0,
                    R.drawable.jt, 0);
            layoutCustomize.setVisibility(View.GONE);

            mButtonOK.setTextColor(Color.WHITE);
        } else if (type == 1) {
            textViewPublic.setTextColor(getResources().getColor(R.color.grey_word));
            textViewPublic.setCompoundDrawablesWithIntrinsicBounds(R.drawable.event_public_gray, 0,
                    0, 0);
            textViewCustomize.setTextColor(getResources().getColor(R.color.black_word));
            textViewCustomize.setCompoundDrawablesWithIntrinsicBounds(R.drawable.event_customize_icon, 0,
                    R.drawable.follow_sucess_icon, 0);
            layoutCustomize.setVisibility(View.VISIBLE);

            if (mObjectList != null && mObjectList.size() != 0) {
                mButtonOK.setTextColor(Color.WHITE);
            } else {
                // An empty custom selection gets this alternate colour, while a non-empty one gets
                // white.
                mButtonOK.setTextColor(0xFF821D0C);
            }

            // Each custom tap, including a repeated one, opens the selector again with the current
            // list preselected.
            onClickAddMember();
        }

        inviteAddMustAttendStatus();
    }

    /**
     * Public forces both switches off and disabled. Custom only enables them and keeps their
     * checked state.
     */
    private void inviteAddMustAttendStatus() {
        if (rangeType == 0) {
            imageViewInviteUser.setImageResource(R.drawable.events_invite_user_disable);
            textViewInviteUser.setTextColor(getResources().getColor(R.color.grey_word));
            swInviteUser.setChecked(false);
            swInviteUser.setEnabled(false);

            imageViewMustAttend.setImageResource(R.drawable.events_must_attend_disable);
            textViewMustAttend.setTextColor(getResources().getColor(R.color.grey_word));
            swMustAttend.setChecked(false);
            swMustAttend.setEnabled(false);
        } else if (rangeType == 1) {
            swInviteUser.setEnabled(true);
            swMustAttend.setEnabled(true);
        }
    }

    private void onClickAddMember() {
        Intent intent = new Intent(this, GlobalContactSelectorActivity.class);
        intent.putExtra("extra_title", getResources().getString(R.string.event_range));
        // Selector options are passed under raw string keys. They must match what
        // GlobalContactSelectorActivity reads.
        intent.putExtra("extra_data_source", GlobalContactSelectorActivity.DATA_SRC_CUR_DOMAIN);
        intent.putExtra(
                "extra_data_type",
                GlobalContact.DataType.USER | GlobalContact.DataType.DEPT | GlobalContact.DataType.GROUP);
        intent.putExtra("extra_select_mode", GlobalContactSelectorActivity.SELECT_MODE_MUL_IMG);
        intent.putExtra("extra_show_myself_item", false);
        // The preselection travels through the static ObjCache field, not the intent. The two
        // flags tell the selector that preselected contacts exist and that they may be removed.
        if (mObjectList != null && mObjectList.size() > 0) {
            // A new ArrayList is put in the cache, so changes to that list do not change
            // mObjectList itself.
            ObjCache.sCachedSelectedContacts = new ArrayList<>(mObjectList);
            intent.putExtra("extra_initial_has_selected_data", true);
            intent.putExtra("extra_allow_rm_initial_selected_data", true);
        }
        startActivityForResult(intent, SELECT_OBJECT);
    }

    /**
     * Recolours the OK button, when it exists, and joins the contact names with ", ", so the names
     * A, B and C show as "A, B, C".
     */
    private void setData() {
        if (mButtonOK != null) {
            if (mObjectList != null && mObjectList.size() != 0) {
                mButtonOK.setTextColor(Color.WHITE);
            } else {
                mButtonOK.setTextColor(0xFF821D0C);
            }
        }

        int x = 0;
        StringBuilder sb = new StringBuilder();
        for (GlobalContact user : mObjectList) {
            if (x == 0) {
                sb.append(user.name);
            } else {
                sb.append(", " + user.name);
            }
            x++;
        }

        textViewCustomizeValue.setText(sb.toString());
    }


    /**
     * Request code that matches the selector's result in onActivityResult.
     */
    public static final int SELECT_OBJECT = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled selection or another request code keeps the previous list and display.
        if (resultCode == RESULT_OK && requestCode == SELECT_OBJECT) {
            mObjectList = (ArrayList<GlobalContact>) data
                    .getSerializableExtra("extra_result_list");
            setData();
        }

    }
}
