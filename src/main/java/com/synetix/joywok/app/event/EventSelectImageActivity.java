/*
 * Lets the user pick an event cover image from a list and sends the chosen path back to the
 * caller. The caller may pass the current path under COVER_PATH and the candidate paths under
 * COVER_LIST. Without a list, the covers are fetched through EventReq, and the callback fills
 * covers, preselects the first one if nothing was chosen, and refreshes the adapter. The adapter
 * draws each cover and shows a check mark on the row matching cover_path, while row clicks move
 * that mark and update cover_path. The OK action button returns cover_path with RESULT_OK.
 */
package com.synetix.joywok.app.event;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.CoversWrap;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.EventReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.support.ImageManager;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class EventSelectImageActivity extends BaseActionBarActivity {

    /**
     * Intent extra key used both for the incoming preselected path and for the result sent back
     * from the OK button.
     */
    public static final String COVER_PATH = "CoverPath";
    public static final String COVER_LIST = "CoverList";

    private TextView mButtonOK;
    private ListView mListView;

    /**
     * Currently selected cover path, compared against each row's path in getView to decide which
     * check mark is visible.
     */
    private String cover_path;
    private ArrayList<String> covers;
    /**
     * Check mark view of the row last marked as selected, kept so that a new click can hide it
     * without redrawing the whole list.
     */
    private ImageView lastSelect;

    private JWDataHelper helper = JWDataHelper.shareDataHelper();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_event_select_image);
        //get toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.app_event_select_image_title);

        cover_path = getIntent().getStringExtra(COVER_PATH);
        covers = (ArrayList<String>) getIntent().getSerializableExtra(COVER_LIST);
        // The server is only asked when the caller supplied no list; until the callback sets
        // covers, the adapter shows zero rows.
        if (covers == null) {
            EventReq.covers(this, coversWrapBaseReqCallback);
        }

        mListView = (ListView) findViewById(R.id.listView);
        mListView.setAdapter(baseAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The choice is recorded first, then the previous check mark is hidden and this
                // row's is shown, so one mark is visible after the click.
                cover_path = covers.get(position);
                if (lastSelect != null) {
                    lastSelect.setVisibility(View.GONE);
                }
                ViewHolder holder = (ViewHolder) view.getTag();
                holder.imageView_select.setVisibility(View.VISIBLE);
                lastSelect = holder.imageView_select;
            }
        });


    }


    BaseReqCallback<CoversWrap> coversWrapBaseReqCallback = new BaseReqCallback<CoversWrap>() {

        @Override
        public boolean onCachBack(BaseWrap wrap) {
            if (wrap != null) {
                onSuccess(wrap);
            }
            return true;
        }

        @Override
        public void onSuccess(BaseWrap wrap) {
            super.onSuccess(wrap);
            if (wrap != null) {
                CoversWrap coversWrap = (CoversWrap) wrap;
                covers = coversWrap.covers;
                // If the caller passed no current cover, the first fetched cover becomes the
                // default. For example, covers [a.jpg, b.jpg] with an empty cover_path selects
                // a.jpg, so OK returns a usable path.
                if (StringUtils.isEmpty(cover_path) && covers != null && !covers.isEmpty()) {
                    cover_path = covers.get(0);
                }
                baseAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onFailed(final String msg) {
            super.onFailed(msg);
        }

        @Override
        public void onCompleted() {
            super.onCompleted();
        }

        @Override
        public Class getWrapClass() {
            return CoversWrap.class;
        }
    };


    BaseAdapter baseAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return covers != null ? covers.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Rows are recycled: a new view gets a ViewHolder stored in its tag, and a reused view
            // hands back the holder created for it.
            if (convertView == null) {
                convertView = View.inflate(EventSelectImageActivity.this, R.layout.item_event_cover, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String path = covers.get(position);
            ImageManager.setImageToView(helper.getFullUrl(path), holder.imageView,
                    R.drawable.default_gray_back,helper.getLayoutSize(holder.imageView),
                    true);

            // Both branches set visibility because a recycled row may still show an old mark.
            // StringUtils.equals also accepts a null cover_path, which leaves no row marked.
            if(StringUtils.equals(cover_path, path)){
                holder.imageView_select.setVisibility(View.VISIBLE);
                lastSelect =holder.imageView_select;
            }else{
                holder.imageView_select.setVisibility(View.GONE);
            }

            return convertView;
        }
    };




    class ViewHolder {
        public ImageView imageView;
        public ImageView imageView_select;

        public ViewHolder(View view) {
            imageView = (ImageView) view.findViewById(R.id.imageView);
            imageView_select = (ImageView) view.findViewById(R.id.imageView_select);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sns_post_menu, menu);
        // The OK item gets a custom action view, so taps reach mButtonOK's listener instead of
        // onOptionsItemSelected.
        MenuItem menuItem = menu.findItem(R.id.itemOK);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.contact_confirm_button, null);

        mButtonOK = (TextView) v.findViewById(R.id.buttonOK);
        mButtonOK.setText(R.string.button_ok);
        mButtonOK.setTextColor(0xffffffff);

        mButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // Returns whatever cover_path holds at tap time, which is the caller's original
                // value if the user clicked no row.
                data.putExtra(COVER_PATH, cover_path);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });

        menuItem.setActionView(v);
        return true;
    }

}
