/*
 * Shows a list of approval rows, each with a user's avatar, name and email plus refuse and agree
 * buttons. newInstance stores the fragment type in the arguments and onCreate reads it back.
 * onCreateView builds the list with an inline adapter that fills rows from the users list. Both
 * buttons in every row share one click listener, which tells them apart by view id and shows a
 * short toast.
 */
package com.synetix.joywok.fragment;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.http.JWDataHelper;

import java.util.ArrayList;
import java.util.List;

public class ApprovalFragment extends Fragment {
    public static final String APPROVAL_TYPE = "ApprovalFragmentType";
    private int arvType;
    private ListView listView;
    private List<JMUser> users = new ArrayList<>();
    private JWDataHelper helper = JWDataHelper.shareDataHelper();

    /**
     * The type is stored as a serializable Integer and unboxed in onCreate, so the fragment must
     * be built here or be given the same argument key.
     */
    public static ApprovalFragment newInstance(int type) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(APPROVAL_TYPE, type);
        ApprovalFragment fragment = new ApprovalFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // getArguments is null for a fragment made without arguments, and the unboxing cast fails
        // if the value is missing.
        arvType = (Integer) bundle.getSerializable(APPROVAL_TYPE);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_approval, container, false);
        init();

        listView = (ListView) v.findViewById(R.id.listView);
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // The list always reports 30 rows, however many users are loaded.
                return 30;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                // Row views are inflated once and then reused; the holder keeps the found children
                // so recycled rows skip findViewById.
                if (convertView == null) {
                    convertView = View.inflate(getActivity(), R.layout.item_approval, null);
                    holder = new ViewHolder();
                    holder.mAvatar = (ImageView) convertView.findViewById(R.id.avatar);
                    holder.mName = (TextView) convertView.findViewById(R.id.tv_name);
                    holder.mEmail = (TextView) convertView.findViewById(R.id.tv_email);
                    holder.mRefuse = (TextView) convertView.findViewById(R.id.refuse);
                    holder.mAgree = (TextView) convertView.findViewById(R.id.agree);
                    // Listeners and button colours are set only when a row is first inflated,
                    // because recycled rows keep them. The casts below require the button
                    // backgrounds to be GradientDrawable shapes.
                    holder.mRefuse.setOnClickListener(onClickListener);
                    holder.mAgree.setOnClickListener(onClickListener);

                    ((GradientDrawable) holder.mRefuse.getBackground()).setColor(0xffbb0000);
                    ((GradientDrawable) holder.mAgree.getBackground()).setColor(0xff00c32f);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // Position tags are reset on every bind because a recycled row may now stand for a
                // different position.
                holder.mRefuse.setTag(position);
                holder.mAgree.setTag(position);

                // Only positions inside users are filled. The avatar loads only when the user has
                // one, with default_avatar as the placeholder.
                if (users != null && position < users.size()) {
                    JMUser user = users.get(position);
                    holder.mName.setText(user.name);
                    holder.mEmail.setText(user.email);
                    if (user.avatar != null) {
                        helper.setImageToView(4, user.avatar.avatar_l, holder.mAvatar,
                                R.drawable.default_avatar, helper.getLayoutSize(holder.mAvatar));
                    }
                }


                return convertView;
            }
        });


        return v;
    }

    public void init() {
        // Asks the shared data helper to build the full url for the console applications path.
        String url = "/api2/console/applications?";
        helper.getFullUrl(url);
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves both buttons in every row, so the view id, not the row, picks
            // which toast to show.
            if (v.getId() == R.id.refuse) {
                Toast.makeText(getActivity(), "拒绝", Toast.LENGTH_SHORT).show();
            } else if (v.getId() == R.id.agree) {
                Toast.makeText(getActivity(), "通过", Toast.LENGTH_SHORT).show();
            }
        }
    };

    class ViewHolder {
        ImageView mAvatar;
        TextView mName;
        TextView mEmail;
        TextView mRefuse;
        TextView mAgree;
    }

}
