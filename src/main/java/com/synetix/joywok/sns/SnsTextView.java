/*
 * A TextView for feed text that makes embedded mentions, topics, files and links tappable, and
 * offers a copy-to-clipboard dialog on long press. scanLinkInfo finds web URLs by running the
 * current text through a throwaway autolinking TextView. It then places an SnsSpan for each
 * JMContainInfo entry and a MyURLSpan for each URL, and sets the text back with
 * LinkMovementMethod. The long-press listener, both span types and onTouchEvent share the
 * mSupportLink flag. Whatever takes a tap sets it; on ACTION_UP, onTouchEvent calls the
 * SnsTextViewClick callback only if the flag is still false, then clears it.
 */
package com.synetix.joywok.sns;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.R;
import com.synetix.joywok.WebViewActivity;
import com.synetix.joywok.data.JMContainInfo;
import com.synetix.joywok.file.FileActivity2;

import java.util.ArrayList;

public class SnsTextView extends TextView {


    /**
     * Set to true when a long press or a span has handled the current gesture, so that the plain
     * text-click callback is skipped on the next ACTION_UP.
     */
    private boolean mSupportLink = false;
    /**
     * When true, a long press shows no copy dialog, but the listener still returns true and so
     * still consumes the press.
     */
    public boolean prevent_copy = false;

    public SnsTextView(Context context) {
        super(context);

        mContext = context;

        setOnLongClickListener(listener);
    }

    public SnsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        setOnLongClickListener(listener);
    }

    /**
     * Always returns true so the long press is consumed. Setting mSupportLink keeps the ACTION_UP
     * that ends the press from also firing mClicker.
     */
    View.OnLongClickListener listener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if(!prevent_copy) {
                mSupportLink = true;

                AlertDialogPro.Builder alertDialog = new AlertDialogPro.Builder(mContext);

                String[] items = {getResources().getString(R.string.chat_copy)};
                alertDialog.setItems(items, new DialogInterface.OnClickListener() {


                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            ClipboardManager cmb = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                            // getText().toString() drops all spans, so the clipboard receives the
                            // plain visible text, including the replaced link names.
                            cmb.setPrimaryClip(ClipData.newPlainText("data", getText().toString()));
                        }
                    }
                });
                alertDialog.show();
            }

            return true;
        }
    };

    SnsTextViewClick mClicker;

    public void setOnTextClick(SnsTextViewClick clicker) {
        mClicker = clicker;
    }

    public interface SnsTextViewClick {
        void onClick();
    }

    /**
     * Dispatches on getType_enum(). Types other than 7, 8 and 9 start nothing and leave
     * mSupportLink unchanged, so such a tap also reaches mClicker.
     */
    public class SnsSpan extends ClickableSpan {
        JMContainInfo mInfo;

        public SnsSpan(JMContainInfo info) {
            mInfo = info;
        }

        @Override
        public void onClick(View widget) {

            Intent intent = null;

            switch (mInfo.getType_enum()) {
                case 7: // 文件
                    mSupportLink = true;

                    intent = new Intent(mContext, FileActivity2.class);
                    intent.putExtra("file_root_type", 6);
                    intent.putExtra("app_id", mInfo.id);
                    break;
                case 8: // 话题
                    mSupportLink = true;

                    intent = new Intent(mContext, SnsClassificationActivity.class);
                    // Uses the same "JMTopic" extra key that TopicListAcitivity.goDetail sends to
                    // this activity.
                    intent.putExtra("JMTopic", mInfo.name);
                    break;
                case 9: // 链接
                    mSupportLink = true;

                    intent = new Intent(mContext, WebViewActivity.class);
                    intent.putExtra(WebViewActivity.SHARE_URL, true);
                    intent.putExtra(WebViewActivity.URL, mInfo.url);
                    break;
            }
            if(intent != null) {
                mContext.startActivity(intent);
            }
        }


        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Uses the same link colour and no underline as MyURLSpan, so both span kinds look
            // alike.
            ds.setColor(0xff4174d9);
            ds.setUnderlineText(false);
        }
    }

    Context mContext;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        boolean result;
        // Move events skip super entirely and report unhandled, so neither TextView nor the
        // movement method sees them.
        if (action == MotionEvent.ACTION_MOVE) {
            result = false;
        } else {
            // super must run first: LinkMovementMethod fires a span's onClick from here on
            // ACTION_UP, and that sets mSupportLink before the check below reads it.
            result = super.onTouchEvent(event);
            if (action == MotionEvent.ACTION_UP) {
                if (!mSupportLink && (mClicker != null)) {
                    mClicker.onClick();
                }

                if (mSupportLink) {
                    // Cleared after every ACTION_UP, so the next plain tap can reach mClicker
                    // again.
                    mSupportLink = false;

                }

            }
        }

        return result;
    }

    /**
     * Reads the text already set on this view and replaces it with a styled copy, so call it after
     * setText. The chats array is mutated: null names become empty strings.
     */
    void scanLinkInfo(JMContainInfo[] chats) {
        String text = getText().toString();



        // A separate view detects URLs, so this view's own text and spans are left as they are
        // while the URLs are collected.
        TextView s = new TextView(getContext());
        s.setAutoLinkMask(Linkify.WEB_URLS);
        s.setText(text);

        URLSpan[] spans = s.getUrls();


        if (chats == null || chats.length == 0) {
            // Autolinking is turned off so that the setText below does not re-linkify and override
            // the custom spans.
            setAutoLinkMask(0);

            if (spans.length > 0) {
                SpannableString str = new SpannableString(text);

                for (URLSpan span : spans) {
                    int length = span.getURL().length();
                    // Each URL is matched to its first case-insensitive occurrence. A URL that
                    // appears twice therefore gets a span only at its first position.
                    int start = text.toLowerCase().indexOf(span.getURL().toLowerCase());

                    if(start == -1) {
                        // On a miss, the search is retried without the URL's first seven
                        // characters, and the span length shrinks to match.
                        start = getText().toString().indexOf(span.getURL().substring(7));
                        length = span.getURL().substring(7).length();
                    }
                    str.setSpan(new MyURLSpan(span.getURL()), start, start + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    setMovementMethod(LinkMovementMethod.getInstance());
                }
                setText(str);
            }
            return;
        } else {
            setAutoLinkMask(0);
        }

        String linkName = mContext.getResources().getString(R.string.sns_link_name);

        ArrayList<Point> posions = new ArrayList<Point>();

        // Each type-9 entry has every occurrence of its id replaced by linkName. A Point records
        // the new range, and a null keeps posions aligned one-to-one with the type-9 entries.
        // Earlier points shift by the length change for each occurrence before them. For example,
        // with id length 6, linkName length 4 and one occurrence before x=20, the shift is 1*(4-6)
        // = -2.
        for (JMContainInfo info : chats) {
            if (info.getType_enum() == 9) {
                int start = text.indexOf(info.id);
                if (start >= 0) {
                    for (Point q : posions) {
                        if (q != null) {
                            int shift = countBefore(text, info.id, q.x) * (linkName.length() - info.id.length());
                            q.offset(shift, shift);
                        }
                    }
                    // start keeps its value: it is the first occurrence, and replacement only
                    // changes text from there on.
                    text = text.replace(info.id, linkName);
                    Point p = new Point(start, start + linkName.length());
                    posions.add(p);
                } else {
                    posions.add(null);
                }

            }
        }
        SpannableString str = new SpannableString(text);


        // Walks posions in the same order as the loop above, because both iterate chats and count
        // only type-9 entries.
        int index = 0;
        for (JMContainInfo info : chats) {
            if (info.getType_enum() == 9) {

                if (posions.size() > index) {
                    Point p = posions.get(index);
                    index++;
                    if (p != null) {
                        str.setSpan(new SnsSpan(info), p.x, p.y, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // A type-9 entry whose id was found needs no name search. If its id was
                        // missing, it falls through and is searched by name with lastIndexOf.
                        continue;
                    }
                }
            }

            // A null name becomes an empty string so the indexOf and length calls below do not
            // throw.
            if (info.name == null) {
                info.name = "";
            }

            int start;
            if (info.getType_enum() == 8) {
                start = text.indexOf("#" + info.name + "#");
                if (start >= 0) {
                    start = start + 1; // 头部去掉#
                }
            } else if (info.getType_enum() == 1) {
                start = text.indexOf("@" + info.name);
                if (start == -1) {
                    start = text.indexOf(info.name);
                } else {
                    start = start + 1;   // 去除头部的@
                }
            } else if(info.getType_enum() == 7) {
                start = text.lastIndexOf(info.name);
            } else {
                start = text.lastIndexOf(info.name);
            }

            int length = info.name.length();
            if (start >= 0) {
                // This widens the span over a preceding @, or over a surrounding # pair. For "hi
                // #abc# x" with topic abc, start 4 becomes 3 and length 3 becomes 5, covering
                // "#abc#". For "@bob", start steps back one, so the @ is included.
                if (start > 0) {
                    String cha = text.charAt(start - 1) + "";
                    if (cha.contains("@")) { //去掉头部的@
                        start = start - 1;
                        length = length + 1;
                    } else if (cha.contains("#")) {
                        if (start + length < text.length()) {
                            String lastCha = text.charAt(start + length) + "";
                            if (lastCha.contains("#")) {
                                start = start - 1;
                                length = length + 2; //去尾部的#
                            }
                        }
                    }
                }
                str.setSpan(new SnsSpan(info), start, start + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // 链接 响应
        if (spans.length > 0) {
            for (URLSpan span : spans) {
                int length = span.getURL().length();
                // The search runs on the text after link replacement, so a URL that a type-9 entry
                // turned into linkName is not found and is skipped below.
                int start = text.toLowerCase().indexOf(span.getURL().toLowerCase());

                if(start == -1) {
                    start = text.indexOf(span.getURL().substring(7));
                    length = span.getURL().substring(7).length();
                }
                if (start == -1) {
                    continue;
                }
                str.setSpan(new MyURLSpan(span.getURL()), start, start + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        setText(str);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Counts occurrences of id that begin before end, without overlaps. Stepping by at least 1
     * keeps an empty id from looping forever. For example, "ab ab ab" with id "ab" and end 4 finds
     * indexes 0 and 3, so the result is 2.
     */
    private static int countBefore(String text, String id, int end) {
        int count = 0;
        int i = text.indexOf(id);
        while (i >= 0 && i < end) {
            count++;
            i = text.indexOf(id, i + Math.max(id.length(), 1));
        }
        return count;
    }


    /**
     * 自定义点击事件
     */
    public class MyURLSpan extends ClickableSpan {
        /**
         * Holds the URL text exactly as Linkify reported it; it is passed unchanged to
         * WebViewActivity.
         */
        String mURL;

        public MyURLSpan(String url) {
            mURL = url;
        }

        @Override
        public void onClick(View widget) {
            // Only http: and https: URLs open the web view. Other URLs leave mSupportLink false,
            // so the tap also reaches mClicker.
            if(mURL.contains("http:") || mURL.contains("https:")) {
                mSupportLink = true;

                // 跳转网页
                Intent intent = new Intent(widget.getContext(), WebViewActivity.class);
                intent.putExtra(WebViewActivity.URL, mURL);
                intent.putExtra(WebViewActivity.SHARE_URL, true);
                widget.getContext().startActivity(intent);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(0xff4174d9);
            ds.setUnderlineText(false);
        }
    }
}
