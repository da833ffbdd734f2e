/*
 * Holds a flat set of WebSettings values as public mutable fields so that they can be read off one
 * object. These include switches, font sizes, font family names, cache and mixed-content modes,
 * and the user agent. The nested Builder mirrors every field with the same initial values. Its
 * chained setters only store values; nothing reaches a config until created() or applyConfig()
 * runs. created() applies the builder to a fresh default config, while applyConfig() overwrites an
 * existing one, skipping null or empty text fields so those keep whatever the target already held.
 * All fields are primitives, Strings or an enum constant, so a config can go through Java
 * serialization.
 */
package com.torbezo.trustaccess.ui.webivew.setting;

import android.text.TextUtils;
import android.webkit.WebSettings;

import java.io.Serializable;

/**
 * WebView 配置
 * Feature: Webview配置类
 */
public class WebViewConfig implements Serializable {

    //------------------------------------启用支持功能------------------------------//
    // JS 代码正常执行
    public boolean javaScriptEnabled = true;
    // Geolocation
    public boolean geolocationEnabled = true;
    // 允许初始化焦点
    public boolean needInitialFocus = true;
    // 支持同时打开多个窗口
    public boolean supportMultipleWindows = false;


    //------------------------------------资源访问权限------------------------------//
    // 布局算法，可以使页面自适应大小
    public WebSettings.LayoutAlgorithm layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL;
    // 允许WebView使用ContentProvider
    public boolean allowContentAccess = true;
    // 允许WebView使用File协议
    public boolean allowFileAccess = true;
    //当页面宽度大于WebView宽度时，缩小使页面宽度等于WebView宽度
    public boolean useWideViewPort = true;
    //当页面宽度大于WebView宽度时，缩小使页面宽度等于WebView宽度
    public boolean loadWithOverviewMode = true;


    //------------------------------------页面显示设置------------------------------//
    // 支持缩放
    public boolean supportZoom = true;
    // 设置内置的缩放控件
    public boolean builtInZoomControls = true;
    // 隐藏原生的缩放控件
    public boolean displayZoomControls = false;
    // 支持自动加载图片
    public boolean loadsImagesAutomatically = true;
    // 禁止加载网络图片
    public boolean blockNetworkImage = false;
    // 禁止加载所有网络资源
    public boolean blockNetworkLoads = false;
    // 编码格式
    public String defaultTextEncodingName = "UTF-8";
    // default text size
    public int defaultFontSize = 16;
    // default fixed text size
    public int defaultFixedFontSize = 16;
    // 设置最小字号
    public int minimumFontSize = 8;
    // minimum font size
    public int minimumLogicalFontSize = 8;
    // 设置文本缩放倍数，默认为 100
    public int textZoom = 100;
    //设置在 WebView 内加载页面开启 DOM storage 功能
    public boolean domStorageEnabled = false;
    //设置在WebView内加载页面开启“数据库存储”功能
    public boolean databaseEnabled = false;


    //------------------------------------页面编码设置------------------------------//
    //cursive 字体
    public String cursiveFontFamily = "";
    //standard 字体
    public String standardFontFamily = "";
    //sans-serif 字体
    public String sansSerifFontFamily = "";
    //fixed 字体
    public String fixedFontFamily = "";
    //fantasy 字体
    public String fantasyFontFamily = "";


    //------------------------------------缓存------------------------------//

    /**
     * 缓存属性
     * LOAD_DEFAULT：根据 cache-control 决定是否从网络上取数据
     * LOAD_NO_CACHE：不使用缓存，只从网络获取数据
     * LOAD_CACHE_ONLY：只从本地缓存取数据
     * LOAD_CACHE_ELSE_NETWORK：只要本地有，无论是否过期都从缓存中拿
     * LOAD_NORMAL：使用缓存
     */
    public int cacheMode = WebSettings.LOAD_DEFAULT;


    // WebChromeClient
    public boolean javaScriptCanOpenWindowsAutomatically = true;

    //---------------------------------MediaPlayer--------------------------------//
    //设置是否需要用户手动点击播放，默认为true，需要手动点击
    public boolean mediaPlaybackRequiresUserGesture = true;

    /**
     * 设置Webview的混合内容模式
     * 例：https页面内有用ajax调用http页面的内容
     * MIXED_CONTENT_ALWAYS_ALLOW : 允许从任何来源加载内容，即使起源是不安全的；
     * MIXED_CONTENT_NEVER_ALLOW : 不允许Https加载Http的内容
     * MIXED_CONTENT_COMPATIBILITY_MODE : Webview会尝试在安全和不安全的来源中兼容内容，
     * 某些不安全内容将被阻止加载。
     */
    public int mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW;

    //----------------------------------渲染---------------------------------------//
    // offscreen pre-raster
    public boolean offscreenPreRaster = false;

    //-----------------------------------安全箱--------------------------------------//

    /**
     * 启用或禁用在WebView中的“安全浏览”功能，默认:true
     */
    public boolean safeBrowsingEnabled = true;

    //----------------------------------公用方面---------------------------------------//
    //设置用户代理
    public String userAgentString = "";

    /**
     * Every field keeps its declared initializer, so a bare new WebViewConfig() holds the same
     * values that new Builder().created() returns. The builder's initial values match these, and
     * its empty strings are skipped, which leaves this class's own empty strings and "UTF-8" in
     * place.
     */
    public WebViewConfig() {
    }

    /**
     * The builder's fields are public as well as settable, so assigning one directly has the same
     * effect on created() and applyConfig() as calling its setter. A builder can be reused: each
     * created() call makes a new config from the builder's current values, and later setter calls
     * do not reach configs built earlier.
     */
    public static class Builder {


        //------------------------------------启用支持功能------------------------------//

        // JS 代码正常执行
        public boolean javaScriptEnabled = true;
        // Geolocation
        public boolean geolocationEnabled = true;
        // 允许初始化焦点
        public boolean needInitialFocus = true;
        // 支持同时打开多个窗口
        public boolean supportMultipleWindows = false;


        //------------------------------------资源访问权限------------------------------//
        // 布局算法，可以使页面自适应大小
        public WebSettings.LayoutAlgorithm layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL;
        // 允许WebView使用ContentProvider
        public boolean allowContentAccess = true;
        // 允许WebView使用File协议
        public boolean allowFileAccess = true;
        //当页面宽度大于WebView宽度时，缩小使页面宽度等于WebView宽度
        public boolean useWideViewPort = true;
        //当页面宽度大于WebView宽度时，缩小使页面宽度等于WebView宽度
        public boolean loadWithOverviewMode = true;


        //------------------------------------页面显示设置------------------------------//
        // 支持缩放
        public boolean supportZoom = true;
        // 设置内置的缩放控件
        public boolean builtInZoomControls = true;
        // 隐藏原生的缩放控件
        public boolean displayZoomControls = false;
        // 支持自动加载图片
        public boolean loadsImagesAutomatically = true;
        // 禁止加载网络图片
        public boolean blockNetworkImage = false;
        // 禁止加载所有网络资源
        public boolean blockNetworkLoads = false;
        // 编码格式
        public String defaultTextEncodingName = "UTF-8";
        // default text size
        public int defaultFontSize = 16;
        // default fixed text size
        public int defaultFixedFontSize = 16;
        // 设置最小字号
        public int minimumFontSize = 8;
        // minimum font size
        public int minimumLogicalFontSize = 8;
        // 设置文本缩放倍数，默认为 100
        public int textZoom = 100;


        //------------------------------------页面编码设置------------------------------//

        //cursive 字体
        public String cursiveFontFamily = "";
        //standard 字体
        public String standardFontFamily = "";
        //sans-serif 字体
        public String sansSerifFontFamily = "";
        //fixed 字体
        public String fixedFontFamily = "";
        //fantasy 字体
        public String fantasyFontFamily = "";


        //------------------------------------缓存------------------------------//

        /**
         * 缓存属性
         * LOAD_DEFAULT：根据 cache-control 决定是否从网络上取数据
         * LOAD_NO_CACHE：不使用缓存，只从网络获取数据
         * LOAD_CACHE_ONLY：只从本地缓存取数据
         * LOAD_CACHE_ELSE_NETWORK：只要本地有，无论是否过期都从缓存中拿
         * LOAD_NORMAL：使用缓存
         */
        public int cacheMode = WebSettings.LOAD_DEFAULT;


        //------------------------------------WebChromeClient------------------------------//

        public boolean javaScriptCanOpenWindowsAutomatically = true;
        //----------------------------------MediaPlayer---------------------------------------//
        //设置是否需要用户手动点击播放，默认为true，需要手动点击
        public boolean mediaPlaybackRequiresUserGesture = true;

        /**
         * Starts at WebSettings.MIXED_CONTENT_NEVER_ALLOW, the same as the outer class; the outer
         * field's comment lists the other constants it may hold.
         */
        public int mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW;

        //----------------------------------渲染---------------------------------------//
        // offscreen pre-raster
        public boolean offscreenPreRaster = false;

        //----------------------------------安全箱---------------------------------------//
        // 启用或禁用WebView中的安全浏览功能，默认:true
        public boolean safeBrowsingEnabled = true;

        //----------------------------------公用方面---------------------------------------//
        //设置用户代理
        public String userAgentString = "";
        //---------------------------------------------------------------//

        //设置在 WebView 内加载页面开启 DOM storage 功能
        public boolean domStorageEnabled = false;
        //设置在WebView内加载页面开启“数据库存储”功能
        public boolean databaseEnabled = false;

        /**
         * Starts from the same values the outer class declares, so a caller only needs setter
         * calls for settings that should differ from them.
         */
        public Builder() {

        }

        /**
         * Each setter stores its argument unchanged and returns this so calls can chain, e.g. new
         * Builder().setJavaScriptEnabled(false).setTextZoom(120).created(); no range or null check
         * happens at any setter.
         */
        public Builder setJavaScriptEnabled(boolean javaScriptEnabled) {
            this.javaScriptEnabled = javaScriptEnabled;
            return this;
        }

        public Builder setGeolocationEnabled(boolean geolocationEnabled) {
            this.geolocationEnabled = geolocationEnabled;
            return this;
        }

        public Builder setNeedInitialFocus(boolean needInitialFocus) {
            this.needInitialFocus = needInitialFocus;
            return this;
        }

        public Builder setSupportMultipleWindows(boolean supportMultipleWindows) {
            this.supportMultipleWindows = supportMultipleWindows;
            return this;
        }

        /**
         * applyConfig copies layoutAlgorithm without any null test, so whatever is stored here,
         * null included, replaces the target's value.
         */
        public Builder setLayoutAlgorithm(WebSettings.LayoutAlgorithm layoutAlgorithm) {
            this.layoutAlgorithm = layoutAlgorithm;
            return this;
        }

        public Builder setAllowContentAccess(boolean allowContentAccess) {
            this.allowContentAccess = allowContentAccess;
            return this;
        }

        public Builder setAllowFileAccess(boolean allowFileAccess) {
            this.allowFileAccess = allowFileAccess;
            return this;
        }

        public Builder setUseWideViewPort(boolean useWideViewPort) {
            this.useWideViewPort = useWideViewPort;
            return this;
        }

        public Builder setLoadWithOverviewMode(boolean loadWithOverviewMode) {
            this.loadWithOverviewMode = loadWithOverviewMode;
            return this;
        }

        public Builder setSupportZoom(boolean supportZoom) {
            this.supportZoom = supportZoom;
            return this;
        }

        public Builder setBuiltInZoomControls(boolean builtInZoomControls) {
            this.builtInZoomControls = builtInZoomControls;
            return this;
        }

        public Builder setDisplayZoomControls(boolean displayZoomControls) {
            this.displayZoomControls = displayZoomControls;
            return this;
        }

        public Builder setLoadsImagesAutomatically(boolean loadsImagesAutomatically) {
            this.loadsImagesAutomatically = loadsImagesAutomatically;
            return this;
        }

        public Builder setBlockNetworkImage(boolean blockNetworkImage) {
            this.blockNetworkImage = blockNetworkImage;
            return this;
        }

        public Builder setBlockNetworkLoads(boolean blockNetworkLoads) {
            this.blockNetworkLoads = blockNetworkLoads;
            return this;
        }

        /**
         * Unlike the numeric and boolean settings, a null or empty encoding name is ignored by
         * applyConfig, so the target keeps its previous value, which is "UTF-8" on a fresh config.
         */
        public Builder setDefaultTextEncodingName(String defaultTextEncodingName) {
            this.defaultTextEncodingName = defaultTextEncodingName;
            return this;
        }

        /**
         * Font sizes are plain ints; applyConfig copies them as they are, even 0 or negative, and
         * does not compare them against minimumFontSize or minimumLogicalFontSize.
         */
        public Builder setDefaultFontSize(int defaultFontSize) {
            this.defaultFontSize = defaultFontSize;
            return this;
        }

        public Builder setDefaultFixedFontSize(int defaultFixedFontSize) {
            this.defaultFixedFontSize = defaultFixedFontSize;
            return this;
        }

        public Builder setMinimumFontSize(int minimumFontSize) {
            this.minimumFontSize = minimumFontSize;
            return this;
        }

        public Builder setMinimumLogicalFontSize(int minimumLogicalFontSize) {
            this.minimumLogicalFontSize = minimumLogicalFontSize;
            return this;
        }

        /**
         * textZoom is a percentage in WebSettings terms: the initial 100 leaves text unscaled, and
         * a value such as 150 is stored and copied as 150 with no bound applied.
         */
        public Builder setTextZoom(int textZoom) {
            this.textZoom = textZoom;
            return this;
        }

        /**
         * All five font-family names start empty, and applyConfig treats empty as not set, so
         * until a setter supplies a non-empty name the target's own family value stays in place.
         */
        public Builder setCursiveFontFamily(String cursiveFontFamily) {
            this.cursiveFontFamily = cursiveFontFamily;
            return this;
        }

        public Builder setStandardFontFamily(String standardFontFamily) {
            this.standardFontFamily = standardFontFamily;
            return this;
        }

        public Builder setSansSerifFontFamily(String sansSerifFontFamily) {
            this.sansSerifFontFamily = sansSerifFontFamily;
            return this;
        }

        public Builder setFixedFontFamily(String fixedFontFamily) {
            this.fixedFontFamily = fixedFontFamily;
            return this;
        }

        public Builder setFantasyFontFamily(String fantasyFontFamily) {
            this.fantasyFontFamily = fantasyFontFamily;
            return this;
        }

        /**
         * Meant to hold one of the WebSettings.LOAD_* constants listed on the outer field; any
         * other int is stored and later copied without a check.
         */
        public Builder setCacheMode(int cacheMode) {
            this.cacheMode = cacheMode;
            return this;
        }

        public Builder setJavaScriptCanOpenWindowsAutomatically(boolean javaScriptCanOpenWindowsAutomatically) {
            this.javaScriptCanOpenWindowsAutomatically = javaScriptCanOpenWindowsAutomatically;
            return this;
        }

        public Builder setMediaPlaybackRequiresUserGesture(boolean mediaPlaybackRequiresUserGesture) {
            this.mediaPlaybackRequiresUserGesture = mediaPlaybackRequiresUserGesture;
            return this;
        }

        /**
         * Takes one of the WebSettings.MIXED_CONTENT_* ints; like cacheMode, the value is not
         * checked here or in applyConfig.
         */
        public Builder setMixedContentMode(int mixedContentMode) {
            this.mixedContentMode = mixedContentMode;
            return this;
        }

        public Builder setOffscreenPreRaster(boolean offscreenPreRaster) {
            this.offscreenPreRaster = offscreenPreRaster;
            return this;
        }

        public Builder setSafeBrowsingEnabled(boolean safeBrowsingEnabled) {
            this.safeBrowsingEnabled = safeBrowsingEnabled;
            return this;
        }

        /**
         * applyConfig skips a null or empty user agent, so setUserAgentString("") cannot clear an
         * agent already present in a target config. Clearing it takes a direct assignment to
         * config.userAgentString.
         */
        public Builder setUserAgentString(String userAgentString) {
            this.userAgentString = userAgentString;
            return this;
        }

        /**
         * The database and DOM storage flags start false in both classes and, unlike the text
         * fields, are copied whether true or false.
         */
        public Builder setDatabaseEnabled(boolean databaseEnabled) {
            this.databaseEnabled = databaseEnabled;
            return this;
        }

        public Builder setDomStorageEnabled(boolean domStorageEnabled) {
            this.domStorageEnabled = domStorageEnabled;
            return this;
        }


        /**
         * Makes a new config that already holds its declared initial values, then overwrites it
         * through applyConfig. Because of the blank-string rule, a builder whose encoding was set
         * to "" still yields a config with "UTF-8", and blank font families stay "".
         */
        public WebViewConfig created() {
            WebViewConfig config = new WebViewConfig();
            applyConfig(config);
            return config;
        }

        // 空字符串的设置项保留 config 中已有的值
        public void applyConfig(WebViewConfig config) {
            // Booleans, ints and the layout enum are copied unconditionally. After this block each
            // of these fields in the target equals the builder's value, whether or not the caller
            // ever set it. Applying a fresh builder to a customised config therefore resets them
            // to the initial values.
            config.javaScriptEnabled = javaScriptEnabled;
            config.geolocationEnabled = geolocationEnabled;
            config.needInitialFocus = needInitialFocus;
            config.supportMultipleWindows = supportMultipleWindows;
            config.layoutAlgorithm = layoutAlgorithm;
            config.allowContentAccess = allowContentAccess;
            config.allowFileAccess = allowFileAccess;
            config.useWideViewPort = useWideViewPort;
            config.loadWithOverviewMode = loadWithOverviewMode;
            config.supportZoom = supportZoom;
            config.builtInZoomControls = builtInZoomControls;
            config.displayZoomControls = displayZoomControls;
            config.loadsImagesAutomatically = loadsImagesAutomatically;
            config.blockNetworkImage = blockNetworkImage;
            config.blockNetworkLoads = blockNetworkLoads;
            config.defaultFontSize = defaultFontSize;
            config.defaultFixedFontSize = defaultFixedFontSize;
            config.minimumFontSize = minimumFontSize;
            config.minimumLogicalFontSize = minimumLogicalFontSize;
            config.textZoom = textZoom;
            // TextUtils.isEmpty is true for both null and "", so either value leaves the target's
            // encoding alone. For example, a builder holding "" applied to a config holding "GBK"
            // leaves "GBK".
            if (!TextUtils.isEmpty(defaultTextEncodingName)) {
                config.defaultTextEncodingName = defaultTextEncodingName;
            }
            // Each font-family field is tested on its own. A non-empty sans-serif name alone
            // replaces only config.sansSerifFontFamily, and the other four keep whatever the
            // target held.
            if (!TextUtils.isEmpty(cursiveFontFamily)) {
                config.cursiveFontFamily = cursiveFontFamily;
            }
            if (!TextUtils.isEmpty(standardFontFamily)) {
                config.standardFontFamily = standardFontFamily;
            }
            if (!TextUtils.isEmpty(sansSerifFontFamily)) {
                config.sansSerifFontFamily = sansSerifFontFamily;
            }
            if (!TextUtils.isEmpty(fixedFontFamily)) {
                config.fixedFontFamily = fixedFontFamily;
            }
            if (!TextUtils.isEmpty(fantasyFontFamily)) {
                config.fantasyFontFamily = fantasyFontFamily;
            }
            // The cache, window-opening, media, mixed-content, raster and safe-browsing values go
            // back to the unconditional-copy rule, with no blank or range test.
            config.cacheMode = cacheMode;
            config.javaScriptCanOpenWindowsAutomatically = javaScriptCanOpenWindowsAutomatically;
            config.mediaPlaybackRequiresUserGesture = mediaPlaybackRequiresUserGesture;
            config.mixedContentMode = mixedContentMode;
            config.offscreenPreRaster = offscreenPreRaster;
            config.safeBrowsingEnabled = safeBrowsingEnabled;
            // This is the same null-or-empty skip as for encoding and fonts: a config that already
            // holds a custom agent keeps it when the builder's string is "".
            if (!TextUtils.isEmpty(userAgentString)) {
                config.userAgentString = userAgentString;
            }
            // The order of these assignments does not matter, since each one writes a separate
            // field and nothing in applyConfig reads the target back.
            config.databaseEnabled = databaseEnabled;
            config.domStorageEnabled = domStorageEnabled;
        }
    }

}
