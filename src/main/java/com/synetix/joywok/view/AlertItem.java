/*
 * Holds one row of an alert menu: its text, layout type, optional left icon and text color, plus
 * an id set through chained setters that return the same item.
 */
package com.synetix.joywok.view;

import android.content.Context;

import java.io.Serializable;

public class AlertItem implements Serializable {

    public int type;
    public String str;
    public int leftIcon;
    /**
     * Zero means no custom color, and the alert adapter then falls back to its default text color.
     */
    public int color;
    private int id = 0;

    public AlertItem() {
    }

    public AlertItem(Context context, int sid, int type) {
        this.str = context.getString(sid);
        this.type = type;
    }

    /**
     * Resolves color_id as a color resource, whereas the five-argument constructor stores its
     * color argument as an already resolved value.
     */
    public AlertItem(Context context, int str_id, int type, int color_id) {
        this.str = context.getString(str_id);
        this.type = type;
        this.color = context.getResources().getColor(color_id);
    }

    public AlertItem(Context context, int sid, int type, int color, int leftIcon) {
        this.str = context.getString(sid);
        this.type = type;
        this.color = color;
        this.leftIcon = leftIcon;
    }

    public AlertItem setLeftIcon(int lefticon) {
        this.leftIcon = lefticon;
        return this;
    }

    public AlertItem setId(int id) {
        this.id = id;
        return this;
    }

    public int getId() {
        return id;
    }

}
