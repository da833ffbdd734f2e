package com.torbezo.trustaccess.sdks;

public class LogTextJoiner {

    /**
     * 追加一个值，再追加下一项的标签。
     */
    public static StringBuilder join(StringBuilder builder, String value, String nextLabel) {
        return builder.append(value).append(nextLabel);
    }
}
