/*
 * Turns text into pinyin one character at a time with pinyin4j, using one shared output format:
 * lower case, no tone marks, and v for ü. Each public method maps characters through pinyinOf and
 * keeps the character itself when pinyinOf returns null. One instance is shared per process and
 * handed out by shareConverter.
 */
package com.synetix.joywok.tools;

import android.content.Context;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Chinese characters to pinyin (lower case, no tones) for sorting and searching by name.
 * Characters that are not Chinese are kept as they are.
 */
public class PinYinConverter {

    /**
     * Created on the first shareConverter call; the method is synchronized so concurrent first
     * calls get the same instance.
     */
    private static PinYinConverter sInstance;

    private final HanyuPinyinOutputFormat mFormat;

    private PinYinConverter() {
        mFormat = new HanyuPinyinOutputFormat();
        mFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        mFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // WITH_V writes ü as v, so 绿 becomes lv.
        mFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    public static synchronized PinYinConverter shareConverter(Context context) {
        if ( sInstance == null ) {
            sInstance = new PinYinConverter();
        }
        return sInstance;
    }

    // pinyin of one character, or null when it is not a Chinese character
    private String pinyinOf(char c) {
        // Only chars in this range reach pinyin4j. Anything else, including each half of a
        // surrogate pair, returns null and is kept unchanged by the callers.
        if ( c < 0x4E00 || c > 0x9FFF ) {
            return null;
        }
        try {
            String[] all = PinyinHelper.toHanyuPinyinStringArray(c, mFormat);
            if ( all != null && all.length > 0 ) {
                // For a character with several readings, only the first one pinyin4j returns is
                // used.
                return all[0];
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            // A bad format combination is logged, and the character falls through to null so it
            // stays as is.
            e.printStackTrace();
        }
        return null;
    }

    /** "张三abc" -> "zhangsanabc" */
    public String getFullPinyin(String text) {
        if ( text == null ) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for ( int i = 0; i < text.length(); i++ ) {
            char c = text.charAt(i);
            String py = pinyinOf(c);
            sb.append(py != null ? py : String.valueOf(c));
        }
        return sb.toString();
    }

    /** "张三abc" -> "zsabc" */
    public String getFirstCharacters(String text) {
        if ( text == null ) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for ( int i = 0; i < text.length(); i++ ) {
            char c = text.charAt(i);
            String py = pinyinOf(c);
            // Appends the character c itself when there is no pinyin, so letters and digits pass
            // through in their original case.
            sb.append(py != null && py.length() > 0 ? py.charAt(0) : c);
        }
        return sb.toString();
    }

    /** Pinyin of the first character only: "张三" -> "zhang" */
    public String getFirstCharPinyin(String text) {
        // Null and empty text both give "".
        if ( text == null || text.length() == 0 ) {
            return "";
        }
        char c = text.charAt(0);
        String py = pinyinOf(c);
        return py != null ? py : String.valueOf(c);
    }
}
