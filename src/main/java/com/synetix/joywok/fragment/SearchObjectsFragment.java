/*
 * Shows keyword search results as one sectioned list of contacts, tasks, groups, departments and
 * projects. search stores the raw term, URL-encodes it, shows the refresh spinner and sends the
 * request. A successful reply replaces mObjs and refreshes the adapter, and completion stops the
 * spinner. The adapter's row count comes from getObjCount, which also switches the empty-result
 * placeholder. Both row binding and row clicks go through bindDataOrClick, which maps a flat list
 * position onto the five lists laid end to end in a fixed order; pull-to-refresh reruns the last
 * term.
 */
package com.synetix.joywok.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synetix.joywok.GroupDetailActivity3;
import com.synetix.joywok.R;
import com.synetix.joywok.data.JMGroup;
import com.synetix.joywok.data.JMObject;
import com.synetix.joywok.data.JMProject;
import com.synetix.joywok.data.JMTask;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.JMObjectWrap;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.AsReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.task.TaskDetailActivity;
import com.synetix.joywok.task.batch.BatchTaskDetailActivity;
import com.synetix.joywok.util.XUtil;

import java.net.URLEncoder;

public class SearchObjectsFragment extends Fragment {

    private View mRootView;
    private SwipeRefreshLayout mSwipeLayout;
    private ListView mListView;

    private String mSearch;
    /**
     * Latest search result; it stays null until the first reply that carries an object payload,
     * and getObjCount treats null as no rows.
     */
    private JMObject mObjs;

    /**
     * Shared helper used to load avatars and logos into row images.
     */
    private JWDataHelper helper = JWDataHelper.shareDataHelper();

    public static SearchObjectsFragment newInstance() {
        return new SearchObjectsFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_objects, container, false);
        mSwipeLayout = mRootView.findViewById(R.id.swipe_refresh_layout);
        mListView = mRootView.findViewById(R.id.listview);
        // The refresh listener and the adapter are field initializers, set before onCreateView
        // runs, so both are ready to attach here.
        mSwipeLayout.setOnRefreshListener(mRefreshListener);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A null holder puts bindDataOrClick in click mode, where it opens the row's
                // detail screen instead of filling views.
                bindDataOrClick(null, position);
            }
        });
        return mRootView;
    }

    /**
     * 没有搜索的相关信息
     * @param isData
     */
    public void notSearchData(boolean isData){
        // true hides the no-result placeholder; false shows it with the no-object message.
        if (isData) {
            mRootView.findViewById(R.id.default_search_layout).setVisibility(View.GONE);
        } else {
            mRootView.findViewById(R.id.default_search_layout).setVisibility(View.VISIBLE);
            ((TextView)mRootView.findViewById(R.id.tv_not_search_data)).setText(R.string.app_search_null_object);
        }
    }

    /**
     * 每次进行关键字搜索
     * @param search
     */
    public void search(String search) {
        mSearch = search;
        // If encoding throws, the request is sent with this empty keyword.
        String search_encode = "";
        try {
            search_encode = URLEncoder.encode(search,"UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Hides the placeholder while the request runs; onFailed or a null reply shows it again.
        notSearchData(true);
        mSwipeLayout.setRefreshing(true);
        reqSearchObj(search_encode);
    }

    private void reqSearchObj(String keyword) {
        AsReq.searchObject(getContext(), keyword, new BaseReqCallback<JMObjectWrap>() {
            @Override
            public void onSuccess(BaseWrap o) {
                super.onSuccess(o);
                if (o != null) {
                    JMObject objs = ((JMObjectWrap) o).jmObject;
                    // A reply without an object payload keeps the previous results and leaves the
                    // placeholder as it is.
                    if (objs != null) {
                        mObjs = objs;
                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    notSearchData(false);
                }
            }

            @Override
            public void onFailed(String message) {
                super.onFailed(message);
                notSearchData(false);
            }

            @Override
            public Class getWrapClass() {
                return JMObjectWrap.class;
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                // Stops the spinner that search started.
                mSwipeLayout.setRefreshing(false);
            }
        });
    }


    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Reruns with the raw, unencoded term, which search encodes again.
            search(mSearch);
        }
    };



    BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // Delegates so that every count query also refreshes the placeholder visibility.
            return getObjCount();
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId carry no data; rows are resolved by position in
            // bindDataOrClick.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Recycled rows reuse the ViewHolder stored in their tag, so the view lookups run only
            // once per inflated row.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.item_object, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            bindDataOrClick(holder, position);
            return convertView;
        }

    };

    /**
     * Walks the lists in the order users, tasks, groups, departments, projects; base is the flat
     * position where the current list starts and page is its size. Example with 2 users, 3 tasks
     * and 1 group: position 4 gives task index 2, while position 5 passes tasks (base becomes 5)
     * and gives group index 0, whose section header is shown. A null list adds no rows.
     */
    private void bindDataOrClick(ViewHolder holder, int position) {
        int page = 0;
        int base = 0;
        if (mObjs.users != null) {
            page = mObjs.users.size();
            // base is 0 here, so users occupy positions 0 to size minus 1.
            int index = position - base;
            if (index < page) {
                JMUser obj = mObjs.users.get(index);
                if (holder == null) {
                    //跳转用户详情
                    XUtil.startHomePage(getActivity(), obj.id);
                    return;
                } else {
                    // Only the first row of each list shows the section title; other rows hide it
                    // so a recycled view does not keep a header from its earlier position.
                    if (index == 0) {
                        holder.mSection.setVisibility(View.VISIBLE);
                        holder.mSection.setText(R.string.contacts);
                    } else
                        holder.mSection.setVisibility(View.GONE);
                    holder.mName.setText(obj.name);
                    holder.mContent.setVisibility(View.VISIBLE);
                    // A missing or empty title clears the text instead of leaving a recycled row's
                    // old title.
                    if (obj.title == null || obj.title.isEmpty())
                        holder.mContent.setText("");
                    else
                        holder.mContent.setText(obj.title);
                    helper.setImageToView(4, obj.avatar.avatar_l, holder.mAvatar, R.drawable.default_avatar);
                }
            }
        }

        // When users is null, page is still 0, so base stays at 0.
        base += page;

        if (mObjs.tasks != null) {
            int index = position - base;
            // A negative index means the position already fell in an earlier list; base is then
            // not advanced, so later lists also see a negative index and skip. After a match, base
            // already includes this list, so later lists skip as well.
            if (index >= 0) {
                page = mObjs.tasks.size();
                base += page;
                if (index < page) {
                    JMTask obj = mObjs.tasks.get(index);
                    if (holder == null) {
                        Intent intent;
                        // Task type 3 opens the batch task screen; every other type opens the
                        // regular task detail.
                        if (obj.type==3){
                            intent = new Intent(getActivity(), BatchTaskDetailActivity.class);
                        }else {
                            intent = new Intent(getActivity(), TaskDetailActivity.class);
                        }
                        intent.putExtra("app_id", obj.id);
                        startActivity(intent);
                        return;
                    } else {
                        if (index == 0) {
                            holder.mSection.setVisibility(View.VISIBLE);
                            holder.mSection.setText(R.string.app_task);
                        } else
                            holder.mSection.setVisibility(View.GONE);
                        holder.mName.setText(obj.name);
                        holder.mContent.setVisibility(View.GONE);
                        helper.setImageToView(4, obj.logo, holder.mAvatar, R.drawable.default_avatar);
                    }
                }
            }
        }

        if (mObjs.groups != null) {
            int index = position - base;
            if (index >= 0) {
                page = mObjs.groups.size();
                base += page;
                if (index < page) {
                    JMGroup obj = mObjs.groups.get(index);
                    if (holder == null) {
                        Intent intent = new Intent(getActivity(), GroupDetailActivity3.class);
                        intent.putExtra("app_id", obj.id);
                        startActivity(intent);
                        return;
                    } else {
                        if (index == 0) {
                            holder.mSection.setVisibility(View.VISIBLE);
                            holder.mSection.setText(R.string.action_group);
                        } else
                            holder.mSection.setVisibility(View.GONE);
                        holder.mName.setText(obj.name);
                        holder.mContent.setVisibility(View.GONE);
                        helper.setImageToView(4, obj.logo, holder.mAvatar, R.drawable.group_default_avatar);
                    }
                }
            }
        }

        // Departments use the same JMGroup type and detail screen as groups, differing only in
        // section title and default image.
        if (mObjs.depts != null) {
            int index = position - base;
            if (index >= 0) {
                page = mObjs.depts.size();
                base += page;
                if (index < page) {
                    JMGroup obj = mObjs.depts.get(index);
                    if (holder == null) {
                        Intent intent = new Intent(getActivity(), GroupDetailActivity3.class);
                        intent.putExtra("app_id", obj.id);
                        startActivity(intent);
                        return;
                    } else {
                        if (index == 0) {
                            holder.mSection.setVisibility(View.VISIBLE);
                            holder.mSection.setText(R.string.group_team_str);
                        } else
                            holder.mSection.setVisibility(View.GONE);
                        holder.mName.setText(obj.name);
                        holder.mContent.setVisibility(View.GONE);
                        helper.setImageToView(4, obj.logo, holder.mAvatar, R.drawable.team_default_avatar);
                    }
                }
            }
        }

        if (mObjs.projects != null) {
            int index = position - base;
            if (index >= 0) {
                // As the last list, projects do not advance base.
                page = mObjs.projects.size();
                if (index < page) {
                    JMProject obj = mObjs.projects.get(index);
                    if (holder == null) {
                        return;
                    } else {
                        if (index == 0) {
                            holder.mSection.setVisibility(View.VISIBLE);
                            holder.mSection.setText(R.string.app_project);
                        } else
                            holder.mSection.setVisibility(View.GONE);
                        holder.mName.setText(obj.name);
                        holder.mContent.setVisibility(View.GONE);
                        helper.setImageToView(4, obj.logo, holder.mAvatar, R.drawable.default_img);
                    }
                }
            }
        }

    }

    /**
     * Sums the sizes of the non-null lists and, as a side effect, shows the placeholder when the
     * sum is 0 or mObjs is null and hides it otherwise. Because the adapter calls this for
     * getCount, every list refresh updates the placeholder.
     */
    public int getObjCount() {
        if (mObjs != null) {
            int count = 0;
            if (mObjs.users != null) {
                count += mObjs.users.size();
            }
            if (mObjs.tasks != null) {
                count += mObjs.tasks.size();
            }
            if (mObjs.groups != null) {
                count += mObjs.groups.size();
            }
            if (mObjs.depts != null) {
                count += mObjs.depts.size();
            }
            if (mObjs.projects != null) {
                count += mObjs.projects.size();
            }
            if(count==0) {
                notSearchData(count>0);
            } else {
                notSearchData(count>0);
            }
            return count;
        }
        notSearchData(false);
        return 0;
    }


    /**
     * Caches the four row views of item_object: section title, avatar, name and detail line.
     */
    class ViewHolder {
        TextView mSection;
        ImageView mAvatar;
        TextView mName;
        TextView mContent;

        public ViewHolder(View view) {
            mSection = view.findViewById(R.id.textViewSection);
            mAvatar = view.findViewById(R.id.imageViewAvatar);
            mName = view.findViewById(R.id.textViewName);
            mContent = view.findViewById(R.id.textViewDetail);
        }
    }


}
