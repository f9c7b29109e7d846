/*
 * Lists countries and their calling codes for the user to pick, and returns the chosen JMCountry
 * under JM_COUNTRY with RESULT_OK. init pairs a '#'-separated code string with a localized name
 * list by position. It gives each entry its upper-case full pinyin, drops one code, and sorts the
 * list by pinyin. countryList keeps the full sorted list, while countrys is what the adapter
 * shows. search swaps countrys for a filtered list, and indexer scrolls to the first shown entry
 * whose pinyin starts with the tapped letter.
 */
package com.synetix.joywok.contact.selector;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.data.JMCountry;
import com.synetix.joywok.tools.PinYinConverter;
import com.synetix.joywok.util.Lg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CountrySelectorActivity extends BaseSelectorActivity {

    private PinYinConverter converter;
    /**
     * countryList holds every country in sorted order; countrys is the current view, either that
     * same list or a search result.
     */
    private ArrayList<JMCountry> countryList = new ArrayList<JMCountry>();
    private ArrayList<JMCountry> countrys = new ArrayList<JMCountry>();
    public static final String JM_COUNTRY = "JMCountry";

    @Override
    public void init() {
        super.init();
        setTitle(R.string.registered_selected_country_title);
        converter = PinYinConverter.shareConverter(this);
        // Codes are matched by index to the names in registered_country_list, so both strings must
        // keep the same order, and the name list needs at least as many entries as there are
        // codes.
        String countryStr = "93#355#213#684#376#244#672#1869#54#374#61#43#994#226#973#1246#880#375#32#501#229#1441#1242#975#267#591#387#47#55#246#673#359#226#257#855#237#1#238#1345#236#235#56#86#61#61#57#269#242#243#682#506#225#385#53#357#420#45#253#1767#1809#593#20#503#240#291#372#251#500#298#679#358#33#594#689#33#389#241#220#995#49#233#350#44#30#299#1473#590#1671#502#224#245#592#509#61#504#852#36#354#91#62#98#964#353#972#972#39#1876#81#962#7#254#686#850#82#965#996#856#371#961#423#231#218#266#370#352#853#261#265#60#960#223#356#692#596#222#230#262#52#691#377#373#212#976#1664#258#95#264#674#977#31#599#687#64#505#227#234#683#672#1670#47#968#92#680#507#675#595#51#63#872#48#351#1787#974#262#40#7#250#500#1869#1758#1784#685#378#239#966#221#248#232#65#386#421#252#27#34#94#290#508#249#597#47#268#46#41#963#886#992#255#66#228#690#676#1868#216#90#993#1649#688#256#380#971#1#1#598#998#678#379#58#84#1284#1340#681#210#967#260#263";
        String[] countryStrs = countryStr.split("#");
        String[] countryNames = getResources().getString(R.string.registered_country_list).split("#");
        for (int i = 0; i < countryStrs.length; i++) {
            String cname = countryNames[i];
            String ccode = countryStrs[i];
            JMCountry jmCountry = new JMCountry();
            jmCountry.name = cname;
            jmCountry.code = ccode;
            // Pinyin is stored in upper case for section headers and indexing; search lower-cases
            // it before matching.
            jmCountry.pinyin = converter.getFullPinyin(cname).toUpperCase();
            // 排除区号为 500 的地区
            if (!jmCountry.code.equals("500")) {
                countryList.add(jmCountry);
            }
        }
        // The comparator builds the same upper-case pinyin key that is stored on each entry, so
        // the list ends up in the letter order the section headers rely on.
        Collections.sort(countryList, new Comparator<JMCountry>() {
            @Override
            public int compare(JMCountry lhs, JMCountry rhs) {
                String l = converter.getFullPinyin(lhs.name).toUpperCase();
                String r = converter.getFullPinyin(rhs.name).toUpperCase();
                return l.compareTo(r);
            }
        });

        // Both fields point to the same list until a search replaces countrys.
        countrys = countryList;
        listView.setAdapter(mAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes countrys, so a tap during a search picks from the filtered
                // list.
                JMCountry country = countrys.get(position);
                Intent intent = new Intent();
                intent.putExtra(JM_COUNTRY, country);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * A linear scan over the shown rows. If no pinyin starts with the letter, positon ends at
     * getCount() and the list stays where it is. The compare ignores case, so both 'c' and 'C'
     * find a pinyin that starts with C.
     */
    @Override
    public void indexer(String l) {
        super.indexer(l);
        int positon = 0;
        for (positon = 0; positon < mAdapter.getCount(); positon++) {
            JMCountry country = countrys.get(positon);
            String firstLetter = country.pinyin.substring(0, 1);
            if (firstLetter.equalsIgnoreCase(l)) {
                break;
            }
        }

        if (positon < mAdapter.getCount()) {
            listView.setSelection(positon);
        }
    }

    @Override
    public void search(String str) {
        super.search(str);
        // The query is lower-cased. Each country is then tried against its stored pinyin, its
        // name, the pinyin of its lower-cased name and the converter's first characters of that
        // name. The else-if chain stops at the first hit, so a country is added at most once.
        str = str.toLowerCase();
        ArrayList<JMCountry> searchList = new ArrayList<JMCountry>();
        if (str.length() > 0) {
            for (int i = 0; i < countryList.size(); i++) {
                JMCountry country = countryList.get(i);
                if (country.pinyin.toLowerCase().indexOf(str) > -1) {
                    searchList.add(country);
                } else if (country.name.toLowerCase().indexOf(str) > -1) {
                    searchList.add(country);
                } else if (converter.getFullPinyin(country.name.toLowerCase()).indexOf(str) > -1) {
                    searchList.add(country);
                } else if (converter.getFirstCharacters(country.name.toLowerCase()).indexOf(str) > -1) {
                    searchList.add(country);
                }

            }
            countrys = searchList;
        } else {
            // An empty query restores the full list.
            countrys = countryList;
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * getItem returns the position, not a country; getView reads countrys directly.
     */
    BaseAdapter mAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return countrys.size();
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
            ViewHolder holder;
            if (convertView == null) {
                // A row is inflated only when no recycled view is given, and its holder is kept in
                // the view's tag.
                convertView = View.inflate(getApplicationContext(), R.layout.item_country, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            JMCountry country = countrys.get(position);
            // A section of 0 means no header. The first row shows its initial, or '#' if that
            // initial is outside 'A'–'Z' (65–90). Later rows show a letter only when it is A–Z and
            // differs from the row above. For example, 'BAXI' after 'AOMEN' shows B, and a second
            // row starting with B shows nothing.
            char section = 0;
            if (position == 0) {
                if (country.pinyin != null && country.pinyin.length() > 0) {
                    section = country.pinyin.charAt(0);
                    if (section < 65 || section > 90) {
                        section = '#';
                    }
                }
            } else {
                int p = position - 1;
                if (country.pinyin != null && country.pinyin.length() > 0) {
                    section = country.pinyin.charAt(0);
                    JMCountry counPre = countrys.get(p);
                    char sectionPre = 0;
                    if (counPre.pinyin != null && counPre.pinyin.length() > 0) {
                        sectionPre = counPre.pinyin.charAt(0);
                    } else {
                        // If the row above has empty pinyin, the code only logs it; sectionPre
                        // stays 0, so this row's A–Z letter still shows.
                        Lg.e("JMUser--->url is null/" + counPre.pinyin);
                    }
                    if (section == sectionPre) {
                        section = 0;
                    } else if (section < 65 || section > 90) {
                        section = 0;
                    }
                }
            }

            // The divider above the row appears together with the header letter.
            if (section > 0) {
                holder.textViewSection.setText(section + "");
                holder.textViewSection.setVisibility(View.VISIBLE);
                holder.lineTop.setVisibility(View.VISIBLE);
            } else {
                holder.textViewSection.setVisibility(View.GONE);
                holder.lineTop.setVisibility(View.GONE);
            }

            holder.textViewName.setText(country.name);

            return convertView;
        }
    };

    /**
     * Caches a row's child views so that recycled rows skip findViewById.
     */
    class ViewHolder {
        public TextView textViewSection;
        public TextView textViewName;
        public TextView textViewDetail;
        public View lineTop;

        public ViewHolder(View view) {
            textViewSection = (TextView) view.findViewById(R.id.textViewSection);
            textViewName = (TextView) view.findViewById(R.id.textView_name);
            textViewDetail = (TextView) view.findViewById(R.id.textView_detail);
            lineTop = view.findViewById(R.id.imageView_line_top);
        }
    }
}
