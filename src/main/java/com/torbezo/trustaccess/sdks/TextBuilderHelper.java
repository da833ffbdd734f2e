package com.torbezo.trustaccess.sdks;

/**
 * 以给定文字开头的 StringBuilder（同一工厂的三个名字）。
 */
public class TextBuilderHelper {

    public static StringBuilder create(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder createBuilder(String text) {
        return create(text);
    }

    public static StringBuilder startText(String text) {
        return create(text);
    }
}
