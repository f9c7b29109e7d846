package com.synetix.joywok.view;

import android.content.Context;
import android.support.v7.app.AppCompatViewInflater;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;

import com.synetix.joywok.R;

/**
 * The theme's view inflater: every toolbar of a layout is made in the dark action bar overlay, so
 * its title, menu words, icons and the views in it read light on the theme's dark colorPrimary.
 */
public class ToolbarViewInflater extends AppCompatViewInflater {

    @Override
    protected View createView(Context context, String name, AttributeSet attrs) {
        if (Toolbar.class.getName().equals(name)) {
            return new Toolbar(new ContextThemeWrapper(context, R.style.ThemeOverlay_AppCompat_Dark_ActionBar), attrs);
        }
        return null;
    }
}
