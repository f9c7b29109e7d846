/*
 * Feeds a selectable contact list from two sources: a common-use list, optionally headed by a
 * synthetic public entry, followed by database contacts, or, while searching, a flat list of
 * search results. setCommonUseObjs and setDbContactDatas each rebuild the adapter contents through
 * resetAllDatas in that fixed order. showSearchDatas swaps in results until showDbAndCommonDatas
 * restores the combined list. getView binds one row: checkbox state from the caller's selected
 * list, an avatar chosen by contact type, a detail line chosen by descType, and a section header
 * decided by comparing the row with the one above it, using reference identity to tell which
 * source a row came from.
 */
package com.synetix.joywok.contact.selector;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.http.JWDataHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GlobalContactAdapter extends ArrayAdapter<GlobalContact> {

    /**
     * When true, getView never touches the checkbox, so its visibility and state come from the
     * inflated layout.
     */
    private boolean isSingleSelectMode = false;
    
    /**
     * Held by reference and only read through contains, so checkbox state follows whatever the
     * caller adds or removes before the next redraw. It must be non-null in multi-select mode,
     * because getView calls contains on it without a check.
     */
    private List<GlobalContact> mSelectedDatas = null;
    
    /**
     * Last non-empty list passed to setDbContactDatas; a null or empty list keeps the previous
     * one.
     */
    private List<GlobalContact> mDbContactDatas = null;
    
    private List<GlobalContact> mCommonUseObjs = null;

    /**
     * Last non-empty search result; an empty result clears the display but keeps this reference,
     * so hasSearchData can still match it.
     */
    private List<GlobalContact> mSearchDatas = null;

    /**
     * Created once and reused, so a list that already holds this instance does not get it inserted
     * again.
     */
    private GlobalContact mPublicItem = null;
    
    /**
     * True from showSearchDatas until the next reset; while true, rows show no section headers.
     */
    private boolean isSearchData = false;
 
    /**
     * 1 shows the title, 2 shows the email, and any other value leaves the detail line empty.
     */
    private int mDescType = 0;

    /**
     * When non-empty, the header over the common-use block reads as recently used instead of
     * favorites.
     */
    public String commonlyUsedType = null;

    /**
     * Rows whose exact instance is in this list get the my-team header.
     */
    protected List<GlobalContact> myTeams = null;


    public GlobalContactAdapter(Context context, boolean isSingleSelectMode, List<GlobalContact> selectedDatas, int descType)
    {
        // The layout given to super is not used for rows, because getView inflates its own holder
        // layout.
        super(context, android.R.layout.simple_list_item_multiple_choice);
        this.isSingleSelectMode = isSingleSelectMode;
        mSelectedDatas = selectedDatas;
        this.mDescType = descType;
    }

    /**
     * @param insertPublicItem  是否插入公开选项
     */
    public void setCommonUseObjs(List<GlobalContact> commonUseObjs, boolean insertPublicItem)
    {
        // The public item is put at index 0 so it becomes the first row. The caller's list is
        // modified in place.
        if(insertPublicItem)
        {
            if(commonUseObjs == null)
            {
                // A null list becomes a list holding only the public item, so the public entry
                // still shows.
                commonUseObjs = new ArrayList<GlobalContact>();
            }

            if(mPublicItem == null)
            {
                mPublicItem = new GlobalContact();
                mPublicItem.id = "joywok_post_public_object";
                mPublicItem.name = getContext().getString(R.string.share_public);
                mPublicItem.title = getContext().getString(R.string.app_sns_public_item_title);
            }

            if(!commonUseObjs.contains(mPublicItem))
            {
                commonUseObjs.add(0, mPublicItem);
            }
        }

        // A null or empty list leaves the previous common list, the display and search mode
        // unchanged.
        if(commonUseObjs != null && commonUseObjs.size() > 0)
        {
            mCommonUseObjs = commonUseObjs;
            resetAllDatas();
            isSearchData = false;
        }
    }

    public void setDbContactDatas(List<GlobalContact> contactDatas)
    {
        if(contactDatas != null && contactDatas.size() > 0)
        {
            mDbContactDatas = contactDatas;
            resetAllDatas();
            isSearchData = false;
        }
    }

    public void setMyTeams(List<GlobalContact> teams){
        myTeams = teams;
    }
    
    public List<GlobalContact> getDbContactDatas()
    {
        return mDbContactDatas;
    }

    public void showSearchDatas(List<GlobalContact> contactDatas)
    {
        if(contactDatas != null)
        {
            // Notifications are paused so that clear and addAll cause a single refresh instead of
            // several.
            setNotifyOnChange(false);
            clear();
            // An empty result still clears the list and enters search mode; a null argument is
            // ignored entirely.
            if(contactDatas.size() > 0)
            {
                addAll(contactDatas);
                mSearchDatas = contactDatas;
            }
            setNotifyOnChange(true);
            notifyDataSetChanged();
            isSearchData = true;
        }
    }

    public void showDbAndCommonDatas()
    {
        resetAllDatas();
        isSearchData = false;
    }

    public boolean hasSearchData(GlobalContact contact){
        return mSearchDatas!=null && mSearchDatas.contains(contact);
    }

    public boolean isCurSearch() {
        return isSearchData;
    }

    /**
     * Common-use objects go first, so position 0 is a common row whenever any exist; the common
     * header logic depends on this.
     */
    private void resetAllDatas()
    {
        setNotifyOnChange(false);

        clear();

        if(mCommonUseObjs != null && mCommonUseObjs.size() > 0)
        {
            addAll(mCommonUseObjs);
        }

        if(mDbContactDatas != null && mDbContactDatas.size() > 0)
        {
            addAll(mDbContactDatas);
        }

        setNotifyOnChange(true);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        GlobalContact contact = getItem(position);

        MyViewHolder holder = null;

        // A new holder is created only when there is no recycled view; otherwise the holder is
        // read back from the tag.
        if(convertView == null)
        {
            holder = new MyViewHolder(getContext());
            convertView = holder.mView;
            holder.userID = contact.id;
            convertView.setTag(holder);
        }
        else
        {
            holder = (MyViewHolder)convertView.getTag();
        }

        if(!isSingleSelectMode)
        {
            holder.checkBox1.setVisibility(View.VISIBLE);

            if(mSelectedDatas.contains(contact) || mSelectedDatas.contains(contact)) {
                holder.checkBox1.setChecked(true);
            } else {
                holder.checkBox1.setChecked(false);
            }
        }

        updateAvatarView(holder, contact);

        // Underscores in names are shown as spaces; contact.name must be non-null.
        String name = contact.name.replace("_", " ");
        holder.textViewName.setText(name);
        String desc = "";
        if(mDescType == 1) {  // user title
            if(!StringUtils.isEmpty(contact.title)) {
                desc = contact.title;
            }
        }else if( mDescType == 2) {  // user email

            if(!StringUtils.isEmpty(contact.email)) {
                desc = contact.email;
            }
        }
        holder.textViewDetail.setText(desc);

        if(isSearchData)
        {
            holder.textViewSection.setVisibility(View.GONE);
            holder.imageViewLineTop.setVisibility(View.GONE);
        }
        else
        {
            // Position 0 passes null as the previous row, which is how the first row always gets
            // its header decision.
            GlobalContact preContact = position == 0 ? null : getItem(position - 1);

            updateSectionViewWithData(holder, contact, preContact);
        }

        return convertView;
    }

    private void updateAvatarView(MyViewHolder holder, GlobalContact contact)
    {
        // The avatar is cleared first so a recycled row does not show the previous contact's image
        // while the new one loads.
        holder.imageViewAvatar.setImageBitmap(null);

        // The public entry is matched by equals against the stored instance and gets a fixed icon.
        if(mPublicItem != null && mPublicItem.equals(contact))
        {//公开选择项
            holder.imageViewAvatar.setImageResource(R.drawable.folder_public_focus);
            holder.textViewDetail.setVisibility(View.VISIBLE);
            return;
        }

        int defaultImg = contact.getDefaultImgSrc();

        // Users load avatar_l and keep the detail line. Other types load their logo if they have
        // one, or fall back to a group or generic drawable, and hide the detail line. The fallback
        // branch needs a non-null type.
        if("jw_n_user".equals(contact.type))
        {//人员
            JWDataHelper dataHelper=JWDataHelper.shareDataHelper();
            dataHelper.setImageToView(2,contact.avatar_l,holder.imageViewAvatar,defaultImg, dataHelper.getLayoutSize(holder.imageViewAvatar));
            holder.textViewDetail.setVisibility(View.VISIBLE);
        }
        else
        {
            if(!TextUtils.isEmpty(contact.logo))
            {
                JWDataHelper dataHelper=JWDataHelper.shareDataHelper();
                dataHelper.setImageToView(2,contact.logo,holder.imageViewAvatar,defaultImg, dataHelper.getLayoutSize(holder.imageViewAvatar));
             holder.textViewDetail.setVisibility(View.GONE);
            }
            else
            {
                if(contact.type.equals("jw_n_group"))
                    holder.imageViewAvatar.setImageResource(R.drawable.group_default_avatar);
                else
                    holder.imageViewAvatar.setImageResource(R.drawable.default_avatar);
                holder.textViewDetail.setVisibility(View.GONE);
            }
        }
    }

    private void updateSectionViewWithData(MyViewHolder holder, GlobalContact contact, GlobalContact preContact)
    {
        // Common-use membership is checked first, so a contact in both the common list and the
        // team list is headed as common.
        if(isCommonUserContains(contact))
        {//是常用组织人员
            updateCommonSectionView(holder, contact, preContact);
        }
        else if (isMyTeamAndFromDb(contact)){
            updateMyTeamSectionView(holder,contact,preContact);
        }
        else
        {
            updateNormalSectionView(holder, contact, preContact);
        }
    }

    /**
     * Matches the very instance from the db list, not an equal copy from the common-use list.
     */
    private boolean isMyTeamAndFromDb(GlobalContact contact){
        if(myTeams!=null && myTeams.size()>0){
            for (GlobalContact team:myTeams) {
                if(team==contact){
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * indexOf finds an equal element, and the check then requires that it be the same instance.
     * For example, a database copy equal to a common-use contact returns false and is grouped
     * under letter headers instead.
     */
    private boolean isCommonUserContains(GlobalContact contact)
    {
        if(mCommonUseObjs != null)
        {
            if (mCommonUseObjs.indexOf(contact)>=0){
                GlobalContact con = mCommonUseObjs.get(mCommonUseObjs.indexOf(contact));
                if (con == contact){
                    return true;
                }
            }
        }
        return false;
    }
    
    private void updateCommonSectionView(MyViewHolder holder, GlobalContact contact, GlobalContact preContact)
    {
        // A null previous row only happens at position 0, so only the first row of the common
        // block shows the header.
        if(preContact == null)
        {
            if (!StringUtils.isEmpty(commonlyUsedType)) {
                holder.textViewSection.setText(R.string.app_sns_share_recently_used);
            } else {
                holder.textViewSection.setText(R.string.favorite);
            }
            holder.textViewSection.setVisibility(View.VISIBLE);
            holder.imageViewLineTop.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.textViewSection.setVisibility(View.GONE);
            holder.imageViewLineTop.setVisibility(View.GONE);
        }
    }

    private void updateMyTeamSectionView(MyViewHolder holder, GlobalContact contact, GlobalContact preContact){
        // The header appears only when the row above is not a team instance, so consecutive team
        // rows share one header.
        if(preContact == null || !isMyTeamAndFromDb(preContact)) {
            holder.textViewSection.setText(R.string.app_my_team);
            holder.textViewSection.setVisibility(View.VISIBLE);
            holder.imageViewLineTop.setVisibility(View.VISIBLE);
        } else {
            holder.textViewSection.setVisibility(View.GONE);
            holder.imageViewLineTop.setVisibility(View.GONE);
        }

    }
    
    private void updateNormalSectionView(MyViewHolder holder, GlobalContact contact, GlobalContact preContact)
    {
        char c = getHeaderChar(contact, preContact);

        if(c > 0)
        {
            holder.textViewSection.setText("" + c);
            holder.textViewSection.setVisibility(View.VISIBLE);
            holder.imageViewLineTop.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.textViewSection.setVisibility(View.GONE);
            holder.imageViewLineTop.setVisibility(View.GONE);
        }
    }

    /**
     * Return 0 means don't display header
     */
    private char getHeaderChar(GlobalContact thisContact, GlobalContact preContact)
    {
        char thisC = getFirstChar(thisContact);

        // The previous row is compared only if it is not a common-use instance, so the first
        // database row after the common block always gets a header.
        if(preContact != null && (mCommonUseObjs == null || !isCommonUserContains(preContact)))
        {
            char preC = getFirstChar(preContact);

            // For example, previous "ben" and this "bob" both give 'B', so no header is shown;
            // "3x" above "_y" are both non-letters, so again no header. Empty pinyin gives 0,
            // which stays 0 and never shows a header.
            if(thisC == preC || ((thisC < 'A' || thisC > 'Z') && (preC < 'A' || preC > 'Z')))
            {
                thisC = 0;
            }
        }

        // Any other non-zero character collapses into the single '#' group.
        if(thisC > 0 && !(thisC >= 'A' && thisC <= 'Z'))
        {
            thisC = '#';
        }

        return thisC;
    }

    private char getFirstChar(GlobalContact contact)
    {
        char c = 0;

        if(contact != null && !TextUtils.isEmpty(contact.pinyin))
        {
            c = contact.pinyin.charAt(0);
        }

        if(c >= 'a' && c <= 'z')
        {
            // ASCII lowercase and uppercase differ by 0x20, so 'b' (0x62) becomes 'B' (0x42).
            c -= 0x20;
        }

        return c;
    }

    @Override
    public int getViewTypeCount() {
        // A single view type means every recycled convertView carries a MyViewHolder tag.
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }
    
    public boolean isItemChecked(View itemView) {
        // itemView must be a row produced by getView, since its tag is cast to the holder.
        MyViewHolder holder = (MyViewHolder)itemView.getTag();
        return holder.checkBox1.isChecked();
    }
    
    public boolean isCommonUseObj(GlobalContact contact) {
        if(mCommonUseObjs != null)
        {
            return isCommonUserContains(contact);
        }
        
        return false;
    }
    
    public boolean isPublicItem(GlobalContact contact)
    {
        // This matches by id, whereas updateAvatarView matches the stored instance with equals.
        return "joywok_post_public_object".equals(contact.id);
    }

    public GlobalContact getPublicItem()
    {
        return mPublicItem;
    }
    
    /**
     * Inflates contact_item once and caches its child views, so recycled rows skip the
     * findViewById lookups.
     */
    static class MyViewHolder {
        public View mView = null;
        public TextView textViewName;
        public TextView textViewDetail;
        public TextView textViewSection;
        public CheckBox checkBox1;
        public ImageView imageViewAvatar;
        public ImageView imageViewLineTop;
        public int position;
        public String userID;

        public MyViewHolder(Context context)
        {
            mView = View.inflate(context, R.layout.contact_item, null);

            textViewName = (TextView)mView.findViewById(R.id.textViewName);
            textViewDetail = (TextView)mView.findViewById(R.id.textViewDetail);
            textViewSection = (TextView)mView.findViewById(R.id.textViewSection);
            checkBox1 = (CheckBox)mView.findViewById(R.id.checkBox1);
            imageViewAvatar = (ImageView)mView.findViewById(R.id.imageViewAvatar);
            imageViewLineTop = (ImageView)mView.findViewById(R.id.imageViewLineTop);
        }
    }
}
