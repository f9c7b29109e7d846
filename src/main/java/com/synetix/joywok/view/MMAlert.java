/*
 * Builds bottom-anchored dialogs, either a tappable list of alert rows or a caller-supplied view.
 * The showAlert overloads normalize arrays, string lists and icon lists into AlertItem rows and
 * pass them to showAlert2, which inflates the menu layout, binds the rows through AlertAdapter and
 * reports a tapped row's position to OnAlertSelectId before dismissing. AlertAdapter picks a row
 * layout per item type and recycles a row view only when its cached type matches. Every variant
 * shows the dialog before returning it.
 */
package com.synetix.joywok.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.tencent.mm.sdk.platformtools.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class MMAlert
{
    /**
     * Row type codes stored in AlertItem.type; each selects a different row layout in
     * AlertAdapter, and a plain AlertItem defaults to 0, the left-justified layout.
     */
    public static final int  TYPE_LEFT_JUSTIFIED = 0;
    
    public static final int  TYPE_CENTERED       = 1;
    
    public static final int  TYPE_TOP_DESCRIPTION = 2;
    
    public static final int  TYPE_CANCEL = -1;
    
    private MMAlert()
    {}
    
    public static Dialog showAlert(Context context, String title, String[] items, final OnAlertSelectId alertDo)
    {
        return MMAlert.showAlert(context, title, items, alertDo, null);
    }
    
    public static Dialog showAlert(Context context, String title,List<String> items, List<Integer> icons, final OnAlertSelectId alertDo)
    {
        return MMAlert.showAlert(context, title, items,icons, alertDo,null);
    }
    
    /**
     * A null or empty array becomes a null list, so the chained call shows nothing and returns
     * null.
     */
    public static Dialog showAlert(Context context, String title, String[] items, final OnAlertSelectId alertDo, DialogInterface.OnCancelListener listener)
    {
        List<String> item = null;
        if (null != items && items.length > 0)
        {
            item = Util.stringsToList(items);
        }
        return showAlert(context, title, item,null, alertDo, listener);
    }
    
    /**
     * Icons are matched to items by index; items beyond the icon list keep leftIcon 0, meaning no
     * icon is drawn.
     */
    public static Dialog showAlert(Context context, String title, List<String> items, List<Integer> icons,final OnAlertSelectId alertDo, DialogInterface.OnCancelListener listener)
    {
        Dialog dlg = null;
        if (null != items)
        {
            List<AlertItem> item = new ArrayList<AlertItem>();
            for (int i = 0; i < items.size(); i++) {
                AlertItem i1 = new AlertItem();
                i1.str =  items.get(i);
                if (icons != null && icons.size()>i){
                    i1.leftIcon = icons.get(i);
                }
                item.add(i1);
            }
            dlg = showAlert2(context, title, item, alertDo, listener);
        }
        return dlg;
    }
     public static Dialog showAlert2(final Context context, String title, List<AlertItem> items, final OnAlertSelectId alertDo, DialogInterface.OnCancelListener listener)
     {
          final Dialog dlg = new Dialog(context, R.style.MMTheme_DataSheet);
          LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.alert_dialog_menu_layout, null);
          // A very large minimum width makes the layout request as much width as the dialog window
          // allows.
          layout.setMinimumWidth(10000);
     
          // The title view is filled and made visible only for a non-empty title.
          if (false == StringUtils.isEmpty(title))
          {
               TextView textViewTitle = (TextView) layout.findViewById(R.id.title);
               textViewTitle.setText(title);
               textViewTitle.setVisibility(View.VISIBLE);
          }
     
          final ListView list = (ListView) layout.findViewById(R.id.content_list);
          AlertAdapter adapter = new AlertAdapter(context, items);
          list.setAdapter(adapter);
          list.setDividerHeight(0);
     
          list.setOnItemClickListener(new AdapterView.OnItemClickListener()
          {
               @Override
               public void onItemClick(AdapterView<?> parent, View view, int position, long id)
               {
                   // Top-description rows ignore taps and keep the dialog open; other rows pass
                   // their list position to the callback, not the AlertItem id.
                   AlertItem item = items.get(position);
                   if (item.type != TYPE_TOP_DESCRIPTION) {
                       if (null != alertDo)
                       {
                           alertDo.onClick(position);
                       }
    
                       // Dismissal follows the callback, so the callback runs while the dialog is
                       // still showing.
                       dlg.dismiss();
                       list.requestFocus();
                   }
               }
          });
     
          Window w = dlg.getWindow();
          WindowManager.LayoutParams lp = w.getAttributes();
          lp.x = 0;
          lp.y = -1000;
          // Bottom gravity anchors the sheet to the screen's lower edge, and the changed
          // attributes are applied through the dialog's attribute-change callback.
          lp.gravity = Gravity.BOTTOM;
          dlg.onWindowAttributesChanged(lp);
          dlg.setCanceledOnTouchOutside(true);
          
          // The cancel listener reacts to cancelling, such as a touch outside; picking a row
          // dismisses the dialog directly.
          if (listener != null)
          {
               dlg.setOnCancelListener(listener);
          }
     
          dlg.setContentView(layout);
          dlg.show();
     
          return dlg;
     }
    
    /**
     * Same bottom-sheet window setup as showAlert2, but around a caller-built view with no list or
     * click handling.
     */
    public static Dialog showAlert(Context context, View layout)
    {
        Dialog dlg = new Dialog(context, R.style.MMTheme_DataSheet);
        layout.setMinimumWidth(10000);
        
        Window w = dlg.getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.x = 0;
        lp.y = -1000;
        lp.gravity = Gravity.BOTTOM;
        dlg.onWindowAttributesChanged(lp);
        dlg.setCanceledOnTouchOutside(true);
        
        dlg.setContentView(layout);
        dlg.show();
        
        return dlg;
    }
    
    public interface OnAlertSelectId
    {
        public void onClick(int id);
    }
    
    static class AlertAdapter extends BaseAdapter
    {
        private boolean isTitle = false;
        private Context context;
        private List<AlertItem> items;

        public AlertAdapter(Context context, List<AlertItem> items)
        {
            // A null or empty list is replaced by a fresh empty list, so getCount returns 0
            // instead of failing.
            if(items == null || items.size() == 0){
                this.items= new ArrayList<AlertItem>();
            }else{
                this.items = items;
            }
            this.context = context;
        }
        
        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
                return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public boolean isEnabled(int position)
        {
            if (position == 0 && isTitle)
                return false;
            return super.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            AlertItem alertItem = (AlertItem) this.getItem(position);
            final int type = alertItem.type;
            final ViewHolder holder;
            // Each type has its own layout, so a recycled view is reused only when its cached type
            // equals the row's type.
            if (convertView == null || ((ViewHolder) convertView.getTag()).type != type)
            {
                holder = new ViewHolder();
                if(type == TYPE_CANCEL)
                {
                	//取消的item
                	convertView = View.inflate(context, R.layout.item_alert_cancel, null);
                }
                else if (type == TYPE_LEFT_JUSTIFIED)
                {
                	//普通的item
                    convertView = View.inflate(context, R.layout.item_alert, null);
                }
                else if (type == TYPE_CENTERED)
                {
                    //居中的item
                    convertView = View.inflate(context, R.layout.item_alert_centered, null);
                }else if(type == TYPE_TOP_DESCRIPTION){
                	convertView = View.inflate(context, R.layout.item_alert_top_des, null);
                }

                holder.text = (TextView) convertView.findViewById(R.id.text);
                holder.type = type;
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.text.setText(alertItem.str);
            // Icon and color are set on every bind, because a recycled row would otherwise keep
            // the previous row's drawable or color.
            if (alertItem.leftIcon!=0){
                holder.text.setCompoundDrawablesWithIntrinsicBounds(alertItem.leftIcon, 0, 0, 0);
            }else{
                holder.text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            if (alertItem.color!=0){
                holder.text.setTextColor(alertItem.color);
            }else{
                holder.text.setTextColor(context.getResources().getColor(R.color.black_word));
            }
            return convertView;
        }
    }
    
    /**
     * Caches a row's text view and the type it was inflated for, so getView can check that the
     * type matches before reusing it.
     */
    static class ViewHolder
    {
        TextView text;
        int type;
    }
}
