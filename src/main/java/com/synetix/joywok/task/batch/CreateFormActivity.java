/*
 * Lets the user build or edit a batch-task form, made of a name plus an ordered list of field
 * items, and returns it to the caller as a JMBatchTaskForm under "BatchTaskForm". initData takes
 * the form from the intent or starts an empty one. addItem inflates one row per item, keeping the
 * rows in linearLayoutFields and the items in formItems in the same order. checkRequired
 * recomputes whether the form can be confirmed and recolours the OK action. The type, sum and
 * required flag of an item are edited in EditFormItemsActivity, and its result is copied back into
 * the item held in editFormItem.
 */
package com.synetix.joywok.task.batch;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMBatchTaskForm;
import com.synetix.joywok.data.JMBatchTaskFormItem;
import com.synetix.joywok.util.DeviceUtil;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class CreateFormActivity extends BaseActionBarActivity {

  /**
   * Request code passed to startActivityForResult and matched in onActivityResult.
   */
  public static final int EDIT_FORM_ITEM = 1;
  @BindView(R.id.toolbar_actionbar)
  Toolbar toolbarActionbar;
  @BindView(R.id.et_name)
  EditText etName;
  @BindView(R.id.textView_add_field)
  TextView textViewAddField;
  @BindView(R.id.linearLayout_fields)
  LinearLayout linearLayoutFields;
  @BindView(R.id.scrollView)
  ScrollView scrollView;

  public JMBatchTaskForm form;
  /**
   * Kept in the same order as the rows in linearLayoutFields. On confirm this very list becomes
   * form.schema; it is not copied.
   */
  public ArrayList<JMBatchTaskFormItem> formItems = new ArrayList<JMBatchTaskFormItem>();

  @BindView(R.id.layout)
  LinearLayout layout;

  private TextView mButtonOK;
  /**
   * The item whose edit screen is open. Its position in formItems is saved and restored across
   * activity recreation.
   */
  private JMBatchTaskFormItem editFormItem;

  /**
   * Each message only invalidates scrollView; a row removal sends one after a delay of 7 ms.
   */
  Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      scrollView.invalidate();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_create_item_form);
    ButterKnife.bind(this);
    setSupportActionBar(toolbarActionbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    setTitle(R.string.task_batch_create_form_msg);


    // Revalidates on every change to the form name, so the OK colour follows the typing.
    etName.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        checkRequired();
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });
    // Runs after ButterKnife.bind, because it writes to etName and adds rows to
    // linearLayoutFields.
    initData();
    // Restores editFormItem by index, relying on initData having rebuilt formItems from the same
    // intent. An index of -1 or one out of range leaves editFormItem null, so onActivityResult
    // then ignores the returned item.
    if (savedInstanceState != null) {
      int index = savedInstanceState.getInt("EditFormItemIndex", -1);
      if (index >= 0 && index < formItems.size()) {
        editFormItem = formItems.get(index);
      }
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // indexOf returns -1 when editFormItem is null or no longer in the list.
    outState.putInt("EditFormItemIndex", formItems.indexOf(editFormItem));
  }

  private void initData() {
    form = (JMBatchTaskForm) getIntent().getSerializableExtra("BatchTaskForm");
    // With no extra, a blank form is created and the create title stays; with an extra, the title
    // switches to the edit title.
    if (form == null) {
      form = new JMBatchTaskForm();
    } else {
      setTitle(R.string.task_batch_edit_form);
    }
    if (!StringUtils.isEmpty(form.name)) {
      etName.setText(form.name);
    }
    if (form.schema != null && form.schema.size() > 0) {
      for (JMBatchTaskFormItem item : form.schema) {
        addItem(false, item);
      }
    }
  }

  private void addItem(boolean requestFocus, JMBatchTaskFormItem formItem) {
    // The row is inflated without a parent and then added, so it appears in linearLayoutFields in
    // the same order as the item in formItems.
    View view = View.inflate(this, R.layout.item_batch_task_field, null);
    linearLayoutFields.addView(view);
    formItems.add(formItem);
    // Runs before this item's title is shown, so adding a new item with an empty title turns OK
    // off.
    checkRequired();
    ImageView imageViewRemove = (ImageView) view.findViewById(R.id.imageView_remove);
    EditText editText = (EditText) view.findViewById(R.id.editText);
    ImageView imageViewEdit = (ImageView) view.findViewById(R.id.imageView_edit);
    imageViewRemove.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The row and its item are removed together, which keeps linearLayoutFields and formItems
        // in step. List.remove(Object) drops the first element equal to formItem.
        linearLayoutFields.removeView(view);
        formItems.remove(formItem);
        handler.sendEmptyMessageDelayed(0, 7);
        checkRequired();
      }
    });
    imageViewEdit.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Remembered before launching, so onActivityResult knows which item to update.
        editFormItem = formItem;
        Intent intent = new Intent(CreateFormActivity.this, EditFormItemsActivity.class);
        intent.putExtra("BatchFormItem", editFormItem);
        startActivityForResult(intent, EDIT_FORM_ITEM);
        DeviceUtil.hideSoftInputKeyboard(view);
      }
    });

    editText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The title is written into the item on each keystroke, so confirming needs no pass over
        // the rows to collect titles.
        formItem.title = s.toString();
        // The edit icon is hidden while the title is empty, so an untitled item cannot be opened
        // for editing.
        if (StringUtils.isEmpty(s.toString())) {
          imageViewEdit.setVisibility(View.GONE);
        } else {
          imageViewEdit.setVisibility(View.VISIBLE);
        }
        checkRequired();
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });
    // setText fires the watcher above, so a preset title also shows the edit icon and runs
    // checkRequired.
    if (!StringUtils.isEmpty(formItem.title)) {
      editText.setText(formItem.title);
    }
    if (requestFocus) {
      editText.requestFocus();
      DeviceUtil.showSoftInputKeyboard(editText);
    }
  }

  /**
   * Returns true only when the name is non-empty, there is at least one item and every item has a
   * title. For example, name "A" with item titles "x" and "" gives false, and a name with no items
   * also gives false. Before the menu is built mButtonOK is null, so only the result is returned.
   */
  private boolean checkRequired() {
    String name = etName.getText().toString();
    boolean boo = false;
    if (!StringUtils.isEmpty(name) && formItems.size() > 0) {
      boo = true;
      for (JMBatchTaskFormItem form : formItems) {
        if (StringUtils.isEmpty(form.title)) {
          boo = false;
        }
      }
    }

    if (mButtonOK != null) {
      if (boo) {
        mButtonOK.setTextColor(Color.WHITE);
      } else {
        mButtonOK.setTextColor(Color.parseColor("#821D0C"));
      }
    }
    return boo;
  }

  @OnClick(R.id.textView_add_field)
  public void onClick() {
    JMBatchTaskFormItem formItem = new JMBatchTaskFormItem();
    addItem(true, formItem);

  }

  /**
   * Replaces the itemOK entry with a custom button view. The button starts in the inactive colour,
   * and then checkRequired recolours it from the current state.
   */
  public boolean onCreateOptionsMenu (Menu menu) {
    getMenuInflater().inflate(R.menu.sns_post_menu, menu);
    MenuItem item = menu.findItem(R.id.itemOK);
    View v = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
        .inflate(R.layout.contact_confirm_button, null);
    mButtonOK = (TextView) v.findViewById(R.id.buttonOK);
    mButtonOK.setText(R.string.button_ok);
    mButtonOK.setTextColor(Color.parseColor("#821D0C"));
    mButtonOK.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Taps are ignored while the form is not valid.
        if (checkRequired()) {
          form.name = etName.getText().toString();
          form.schema = formItems;
          Intent data = new Intent();
          data.putExtra("BatchTaskForm", form);
          setResult(RESULT_OK, data);
          finish();
        }
      }
    });
    item.setActionView(v);
    checkRequired();
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only type, sum and required are copied back into the item; its title stays as typed in the
    // row.
    if (requestCode == EDIT_FORM_ITEM && resultCode == RESULT_OK && editFormItem != null) {
      JMBatchTaskFormItem form = (JMBatchTaskFormItem) data.getSerializableExtra("BatchFormItem");
      editFormItem.type = form.type;
      editFormItem.sum = form.sum;
      editFormItem.setRequired(form.getRequired());
    }
  }
}
