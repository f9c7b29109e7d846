/*
 * Describes one field of a batch task form and derives from it a required flag, a localized type
 * label and an Android input type. The required flag lives in validators; the transient field only
 * carries it when validators is null.
 */
package com.synetix.joywok.data;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;

import com.synetix.joywok.R;

import java.util.ArrayList;

public class JMBatchTaskFormItem extends JMData {

    public String title;
    public String type;

    public int sum = 1;

    private transient int required;  // 不能取消默认用于思维判断的
    public ArrayList<String> validators;

    public ArrayList<String> options;

    public String value = null;

    /**
     * When validators exist they decide the result and overwrite the cached field, so ["required"]
     * gives 1 and ["x"] gives 0. With no list, the last value set is returned, which is 0 at
     * first.
     */
    public int getRequired() {
        if (validators != null) {
            if (validators.contains("required")) {
                required = 1;
            } else {
                required = 0;
            }
        }
        return required;
    }

    /**
     * Replaces the whole validator list, so other validators are dropped: ["required","x"] with
     * setRequired(0) leaves an empty list. Only 1 adds "required".
     */
    public void setRequired(int required) {
        this.required = required;
        
        if (validators == null) {
            validators = new ArrayList<>();
        }
        validators.clear();

        if (required == 1) {
            validators.add("required");
        }
    }

    /**
     * The order must match the entries of the task_batch_form_item_type array, since
     * getShowTypeText picks the label at the same index.
     */
    public static final String[] FORM_ITEM_TYPES = {
            "currency", "input", "number", "date", "tel", "mobile", "email"
    };

    public static final String FORM_ITEM_TYPE_CURRENCY = "currency";
    public static final String FORM_ITEM_TYPE_INPUT = "input";
    public static final String FORM_ITEM_TYPE_NUMBER = "number";
    public static final String FORM_ITEM_TYPE_DATE = "date";
    public static final String FORM_ITEM_TYPE_TEL = "tel";
    public static final String FORM_ITEM_TYPE_MOBILE = "mobile";
    public static final String FORM_ITEM_TYPE_EMAIL = "email";

    private transient String[] showTypeTexts = null;
    public String getShowTypeText(Context context) {
        // Loaded once from the first context and reused afterwards.
        if (null == showTypeTexts) {
            showTypeTexts = context.getResources().getStringArray(
                    R.array.task_batch_form_item_type);
        }

        // A null or unmatched type gives an empty label.
        String showText = "";
        for (int i = 0; i < FORM_ITEM_TYPES.length; i++) {
            if (FORM_ITEM_TYPES[i].equals(type)) {
                showText = showTypeTexts[i];
                break;
            }
        }

        return showText;
    }

    public int getEditInputType() {
        int result = InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_CLASS_TEXT;
        // An empty type is written back as input, so the item's type field changes as a side
        // effect.
        if (TextUtils.isEmpty(type)) {
            type = FORM_ITEM_TYPE_INPUT;
        }

        // tel and mobile share the phone class; a type not listed here keeps the multi-line text
        // default set above.
        switch (type) {
            case FORM_ITEM_TYPE_CURRENCY:
                result = InputType.TYPE_NUMBER_FLAG_DECIMAL
                        | InputType.TYPE_CLASS_NUMBER;
                break;
            case FORM_ITEM_TYPE_INPUT:
                result = InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        | InputType.TYPE_CLASS_TEXT;
                break;
            case FORM_ITEM_TYPE_NUMBER:
                result = InputType.TYPE_CLASS_NUMBER;
                break;
            case FORM_ITEM_TYPE_DATE:
                result = InputType.TYPE_DATETIME_VARIATION_DATE
                        | InputType.TYPE_CLASS_DATETIME;
                break;
            case FORM_ITEM_TYPE_TEL:
                result = InputType.TYPE_CLASS_PHONE;
                break;
            case FORM_ITEM_TYPE_MOBILE:
                result = InputType.TYPE_CLASS_PHONE;
                break;
            case FORM_ITEM_TYPE_EMAIL:
                result = InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                        | InputType.TYPE_CLASS_TEXT;
                break;
        }
        return result;
    }
}
