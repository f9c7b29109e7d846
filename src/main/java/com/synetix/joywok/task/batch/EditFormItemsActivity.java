/*
 * Lets the user pick a form item's type from a scrolling picker, set its required and summary
 * switches, and return the edited item. onCreate reads an optional JMBatchTaskFormItem from the
 * "BatchFormItem" extra. initData fills the picker and presets both switches from that item, and
 * the picker listener keeps the current type and the summary switch in step as the selection
 * changes. The OK button in the action bar writes type, sum and required into that item, creating
 * one if none was passed, and returns it under the same extra key with RESULT_OK.
 */
package com.synetix.joywok.task.batch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMBatchTaskFormItem;
import com.synetix.joywok.view.PickerScrollView;
import com.synetix.joywok.view.bean.Pickers;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class EditFormItemsActivity extends BaseActionBarActivity {

    @BindView(R.id.toolbar_actionbar)
    Toolbar toolbarActionbar;

    @BindView(R.id.pickerscrlllview)
    PickerScrollView pickerscrlllview;

    @BindView(R.id.sw_required)
    SwitchCompat swRequired;

    @BindView(R.id.sw_summary)
    SwitchCompat swSummary;

    private TextView mButtonOK;

    private ArrayList<Pickers> list;

    private JMBatchTaskFormItem jmBatchTaskFormItem;

    /**
     * Currently selected type id, set in initData and on each picker selection, and copied into
     * the item when OK is clicked.
     */
    private String type;

    /**
     * Parallel arrays: id holds the type codes and name the display labels at the same index.
     */
    private String[] id, name;

    /**
     * Each selection resets the summary switch to that type's default, so a sum loaded from the
     * incoming item is overwritten once the user picks a type.
     */
    PickerScrollView.onSelectListener pickerListener = new PickerScrollView.onSelectListener() {
        @Override
        public void onSelect(Pickers pickers) {
            type = pickers.getShowId();
            defaultSummary(pickers);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_form_items);
        ButterKnife.bind(this);
        setSupportActionBar(toolbarActionbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.task_batch_edit_form_item);
        // May be null when the caller passes no item, which the rest of the screen treats as
        // creating a new one.
        jmBatchTaskFormItem = (JMBatchTaskFormItem) getIntent().getSerializableExtra("BatchFormItem");
        pickerscrlllview.setOnSelectListener(pickerListener);
        initData();
    }

    /**
     * Builds one Pickers entry per label and finds the incoming item's type among the ids. If the
     * item is null or its type matches no id, position 0 is used. The loop runs to name.length and
     * indexes id with the same i, so FORM_ITEM_TYPES needs at least as many entries as the label
     * array.
     */
    private void initData() {
        list = new ArrayList<>();
        id = JMBatchTaskFormItem.FORM_ITEM_TYPES;
        name = getResources().getStringArray(R.array.task_batch_form_item_type);
        int controlStructurPos = 0;
        for (int i = 0; i < name.length; i++) {
            list.add(new Pickers(name[i], id[i]));
            if (jmBatchTaskFormItem != null && id[i].equals(jmBatchTaskFormItem.type)) {
                controlStructurPos = i;
            }
        }
        type = id[controlStructurPos];
        pickerscrlllview.setData(list);
        pickerscrlllview.setSelected(controlStructurPos);
        // Only "currency" and "number" can be summed, so only then is the switch clickable. A
        // stored type keeps its stored sum, and a missing or empty type gets the default for the
        // type at position 0. Example: an item of type "number" with sum 0 shows the switch off
        // but clickable, while any other stored type shows it off and locked.
        if (jmBatchTaskFormItem != null) {
            if (StringUtils.isEmpty(jmBatchTaskFormItem.type)) {
                if ("currency".equals(type) || "number".equals(type)) {
                    swSummary.setChecked(true);
                    swSummary.setClickable(true);
                } else {
                    swSummary.setChecked(false);
                    swSummary.setClickable(false);
                }
            } else {
                if ("currency".equals(jmBatchTaskFormItem.type) || "number".equals(jmBatchTaskFormItem.type)) {
                    swSummary.setChecked(jmBatchTaskFormItem.sum == 1 ? true : false);
                    swSummary.setClickable(true);
                } else {
                    swSummary.setChecked(false);
                    swSummary.setClickable(false);
                }
            }

        } else {
            if ("currency".equals(type) || "number".equals(type)) {
                swSummary.setChecked(true);
                swSummary.setClickable(true);
            } else {
                swSummary.setChecked(false);
                swSummary.setClickable(false);
            }
        }
        // With no incoming item, required stays at whatever state the layout gives the switch.
        if (jmBatchTaskFormItem != null) {
            swRequired.setChecked(jmBatchTaskFormItem.getRequired() == 1 ? true : false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sns_post_menu, menu);

        MenuItem itemOK = menu.findItem(R.id.itemOK);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.contact_confirm_button, null);
        View buttonOK = v.findViewById(R.id.buttonOK);
        mButtonOK = (TextView) buttonOK;
        mButtonOK.setText(R.string.button_ok);
        mButtonOK.setTextColor(0xffffffff);
        mButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A caller that passed no item still gets a newly created one back.
                if (jmBatchTaskFormItem == null) {
                    jmBatchTaskFormItem = new JMBatchTaskFormItem();
                }
                jmBatchTaskFormItem.type = type;
                jmBatchTaskFormItem.sum = swSummary.isChecked() ? 1 : 0;
                jmBatchTaskFormItem.setRequired(swRequired.isChecked() ? 1 : 0);
                Intent intent = new Intent();
                intent.putExtra("BatchFormItem", jmBatchTaskFormItem);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        itemOK.setActionView(v);

        return true;
    }

    /**
     * Checked and clickable for "currency" and "number", unchecked and locked otherwise, the same
     * rule initData applies to a new item.
     */
    private void defaultSummary(Pickers pickers) {
        if ("currency".equals(pickers.getShowId()) || "number".equals(pickers.getShowId())) {
            swSummary.setChecked(true);
            swSummary.setClickable(true);
        } else {
            swSummary.setChecked(false);
            swSummary.setClickable(false);
        }
    }
}
