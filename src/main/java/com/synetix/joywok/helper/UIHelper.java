/*
 * Bundles unrelated UI routines: filling a FloatingActionMenu from parallel resource arrays, alpha
 * fades that end in a visibility change and an optional callback, and two AlertDialogs. The list
 * overload of initFabMenu only unboxes its lists into arrays and hands them to the array overload.
 * fade runs onEnd in every case, at once when the view is null and otherwise when the animation
 * ends.
 */
package com.synetix.joywok.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.synetix.joywok.R;

import java.util.ArrayList;

/**
 * Small UI jobs shared by several screens.
 */
public class UIHelper {

    private static final long FADE_DURATION = 200;

    /**
     * value holds the text field's content at the moment the button is pressed.
     */
    public interface OnEditTextDialogClickListener {
        void onClick(DialogInterface dialog, int which, String value);
    }

    /**
     * Fills the FAB menu: one mini button per entry, label from titles, image from icons.
     * Each button carries its icon id both as view id and as tag, for the click listener.
     */
    public static void initFabMenu(Activity activity, FloatingActionMenu menu, ArrayList<Integer> titles,
                                   ArrayList<Integer> icons, ArrayList<Integer> colorsNormal,
                                   ArrayList<Integer> colorsPressed, View.OnClickListener listener) {
        // All four lists are read up to titles.size(); a shorter list throws
        // IndexOutOfBoundsException, a null element throws on unboxing, and entries past n are
        // ignored.
        int n = titles.size();
        int[] t = new int[n];
        int[] i = new int[n];
        int[] cn = new int[n];
        int[] cp = new int[n];
        for ( int k = 0; k < n; k++ ) {
            t[k] = titles.get(k);
            i[k] = icons.get(k);
            cn[k] = colorsNormal.get(k);
            cp[k] = colorsPressed.get(k);
        }
        initFabMenu(activity, menu, t, i, cn, cp, listener);
    }

    public static void initFabMenu(Activity activity, FloatingActionMenu menu, int[] titles, int[] icons,
                                   int[] colorsNormal, int[] colorsPressed, View.OnClickListener listener) {
        // A null menu makes the call do nothing, and the listener is never attached.
        if ( menu == null ) {
            return;
        }
        // Existing buttons are removed first, so calling this again replaces the menu contents
        // instead of appending to them.
        menu.removeAllMenuButtons();
        // The loop runs to titles.length, so the other three arrays must be at least that long.
        for ( int k = 0; k < titles.length; k++ ) {
            FloatingActionButton button = new FloatingActionButton(activity);
            button.setButtonSize(FloatingActionButton.SIZE_MINI);
            button.setLabelText(activity.getString(titles[k]));
            button.setImageResource(icons[k]);
            button.setColorNormal(colorsNormal[k]);
            button.setColorPressed(colorsPressed[k]);
            // Because the icon decides the id, the listener cannot tell apart two entries that
            // share an icon.
            button.setId(icons[k]);
            button.setTag(icons[k]);
            button.setOnClickListener(listener);
            menu.addMenuButton(button);
        }
    }

    public static void animationFadeIn(Context context, final View view, final Runnable onEnd) {
        fade(view, 0f, 1f, View.VISIBLE, onEnd);
    }

    public static void animationFadeOut(Context context, final View view, final Runnable onEnd) {
        // Ends INVISIBLE rather than GONE, so the faded view keeps its place in the layout.
        fade(view, 1f, 0f, View.INVISIBLE, onEnd);
    }

    private static void fade(final View view, float from, float to, final int endVisibility, final Runnable onEnd) {
        if ( view == null ) {
            // With no view the callback still runs, synchronously, so steps the caller chains
            // after the fade are not lost.
            if ( onEnd != null ) onEnd.run();
            return;
        }
        AlphaAnimation anim = new AlphaAnimation(from, to);
        anim.setDuration(FADE_DURATION);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The view is shown when the animation starts, so a fade-in of a hidden view is
                // visible.
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(endVisibility);
                if ( onEnd != null ) {
                    onEnd.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(anim);
    }

    /**
     * The object asked for does not exist (any more): says so, and closes the screen on OK.
     */
    public static void showDataIsNull(final Activity activity) {
        // No dialog is shown over a screen that is already closing.
        if ( activity == null || activity.isFinishing() ) {
            return;
        }
        // Not cancelable, so back presses and outside taps cannot dismiss it; OK is the only way
        // out, and it always finishes the activity.
        new AlertDialog.Builder(activity)
                .setMessage(R.string.business_default_msg_data_is_null)
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        activity.finish();
                    }
                })
                .show();
    }

    /**
     * A dialog with one text field preset to text; the button btnRes hands the typed value on.
     */
    public static void showEditTextDialog(Activity activity, String title, String text, int btnRes,
                                          final OnEditTextDialogClickListener listener) {
        final EditText editText = new EditText(activity);
        editText.setText(text);
        // The cursor is placed after the preset text, and the length is read only when text is
        // non-null.
        if ( text != null ) {
            editText.setSelection(text.length());
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(editText)
                .setPositiveButton(btnRes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel has a null listener, so it only dismisses the dialog and never
                        // reaches the callback.
                        if ( listener != null ) {
                            listener.onClick(dialog, which, editText.getText().toString());
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
