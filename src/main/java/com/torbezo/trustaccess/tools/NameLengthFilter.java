/*
 * Limits input by a weighted length in which each char above code 128 counts 3 and any other char
 * 1. The text left after removing the replaced range is weighed with the incoming text, and when
 * the total would pass the limit only the leading part of the input that still fits is kept.
 */
package com.torbezo.trustaccess.tools;

import android.text.InputFilter;
import android.text.Spanned;

public class NameLengthFilter implements InputFilter {
    /**
     * Maximum weighted length of the whole field.
     */
    int MAX_EN ;//最大英文字符串长度

    public NameLengthFilter(int  maxEn) {
       MAX_EN = maxEn;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {

        // The range being replaced (a selection or composing text) leaves the text, so it is not counted.
        String dest_s = dest.subSequence(0, dstart).toString() + dest.subSequence(dend, dest.length());  //原字符
        String source_s = source.toString();  //要输入的字符
        int source_en = source_s.length();  //要输入的字符的长度
        int dest_en = dest_s.length();  //原字符长度
        int dest_cn = getChineseCount(dest_s) * 2; //原字符长度，如果有中文加中文数，中文长度2
        int cn = getChineseCount(source_s) * 2; //要输入的字符中文长度为2

        // Example with limit 10: existing "abcdef" weighs 6 and input "中文" weighs 2+4, so 12 > 10
        // and keep is 4; the first char costs 3 and is kept, the second needs 3 with only 1 left,
        // is dropped, and the result is "中".
        if (source_en+cn + dest_en +dest_cn > MAX_EN) {
            int keep = MAX_EN - dest_cn - dest_en; //还可以允许输入的量
            int temp = 0; //游标
            StringBuilder sb = new StringBuilder();
            // A wide char that no longer fits drives keep to zero or below and ends the loop; if
            // keep starts at zero or less, the input is replaced by an empty string.
            while (keep > 0) {
                //当长度不够时，遍历到的是中文，则加上3位，英文为1位
                char ch = source.charAt(temp);
                if(ch > 128) {
                    if(keep >= 3) {
                        sb.append(ch);
                    }
                    keep -= 3;
                } else {
                    sb.append(ch);
                    keep-- ;
                }
                temp ++;
            }
            source = sb.toString();
        }
        // Input that fits is returned unchanged.
        return source;
    }

    private int getChineseCount(String string) {
        int count = 0;
        char tempchar;
        for (int i = 0; i < string.length(); i++)
        {
            tempchar = string.charAt(i);

            if (tempchar > 128)
            {
                count++;
            }
        }

        return count;
    }

}
