package com.synetix.joywok;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

/**
 * EditText that reports each press of the delete key, from a hardware key or the soft keyboard,
 * even when the text is already empty.
 */
public class SecurityEditText extends EditText {

    public interface OnDelKeyEventListener {
        void onDeleteClick();
    }

    private OnDelKeyEventListener mDelKeyEventListener;

    public SecurityEditText(Context context) {
        super(context);
    }

    public SecurityEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SecurityEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDelKeyEventListener(OnDelKeyEventListener listener) {
        mDelKeyEventListener = listener;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL && mDelKeyEventListener != null) {
            mDelKeyEventListener.onDeleteClick();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection ic = super.onCreateInputConnection(outAttrs);
        if (ic == null) {
            return null;
        }
        return new InputConnectionWrapper(ic, true) {
            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // 软键盘的删除键走 sendKeyEvent -> onKeyDown; 部分输入法只调用这里
                if (beforeLength == 1 && afterLength == 0 && mDelKeyEventListener != null) {
                    mDelKeyEventListener.onDeleteClick();
                }
                return super.deleteSurroundingText(beforeLength, afterLength);
            }
        };
    }
}
