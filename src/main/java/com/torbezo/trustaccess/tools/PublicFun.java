/*
 * Static helpers for the app's certificate handling and UI. They convert units; read, write and
 * delete files; and check certificate names, passwords and user names against character rules.
 * They also AES-encrypt a string into Base64, read the installed version code and pull numbers out
 * of certificate aliases. No state is shared between calls. Most helpers report failure by logging
 * and returning null, false or 0, while the validators and alias parsers throw on null or
 * malformed input.
 */
package com.torbezo.trustaccess.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class PublicFun {
    private static final String TAG = "PublicFun";

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 10dp at density 2.75 gives 27.5
     * + 0.5 = 28.
     */
    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Treats the encryption number as the signing number with its first "SIGN" replaced by "ENC",
     * so "A_SIGN_01" pairs with "A_ENC_01". The match is case-sensitive and only the first
     * occurrence is replaced.
     */
    public static boolean isExternalCertPair(String signCertNo, String encCertNo) {
        return signCertNo.replaceFirst("SIGN", "ENC").equals(encCertNo);
    }

    /**
     * 读取文件的内容，以String的形式读取出来
     *
     * @param filePath 文件地址
     */
    public static String readFile(String filePath) {
        // Returns "" for an empty file and null if opening or reading throws. Bytes are decoded
        // with the platform default charset.
        try (FileInputStream fin = new FileInputStream(new File(filePath))) {
            int length = fin.available();
            byte[] buffer = new byte[length];
            fin.read(buffer);
            return length == 0 ? "" : new String(buffer);
        } catch (Exception e) {
            Log.e("TrustAccess", "e:" + e);
            return null;
        }
    }

    /**
     * Allocates an array of file.length() bytes, cast to int, and fills it with one read. Returns
     * null when the file cannot be opened or read.
     */
    public static byte[] readFile(File file) {
        try (FileInputStream is = new FileInputStream(file)) {
            byte[] cert = new byte[(int) file.length()];
            is.read(cert);
            return cert;
        } catch (Exception e) {
            Log.w(TAG, "cert file read error: " + e);
            return null;
        }
    }

    /**
     * A null file counts as success, so callers can pass an optional file unchecked; only a failed
     * delete returns false.
     */
    public static boolean deleteFile(File file) {
        if (file != null) {
            boolean suc = file.delete();
            if (!suc) {
                Log.w(TAG, "cannot delete cert: " + file);
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces any existing content. A missing parent directory surfaces as FileNotFoundException
     * and returns false, which is why checkPath can be used to create it first.
     */
    public static boolean writeFile(String filePath, byte[] content) {
        try (FileOutputStream fout = new FileOutputStream(filePath)) {
            fout.write(content);
            return true;
        } catch (FileNotFoundException exception) {
            Log.e(TAG, "file not found :" + filePath);
            return false;
        } catch (IOException exception) {
            Log.e(TAG, "wirte file failed :" + filePath);
            return false;
        }
    }

    /**
     * mkdirs also creates any missing parent directories along the path.
     */
    public static void checkPath(String path) {
        File f = new File(path);
        if (!f.exists()) {
            f.mkdirs();
        }
    }

    /**
     * Accepts 1 to 15 characters drawn from ASCII letters, digits, underscore and the CJK range
     * U+4E00 to U+9FA5. For example, "证书_01" passes and "my cert" fails on the space.
     */
    public static boolean isValidCertName(String name) {
        if (name.length() < 1 || (name.length() > 15)) {
            return false;
        }
        String patternStr = "^[a-zA-Z0-9_\\u4e00-\\u9fa5]+$";
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(name);
        return matcher.matches();
    }

    /**
     * The 1 to 40 length check runs first, so the regex's * never sees an empty string.
     */
    public static boolean isValidPassword(String password) {
        if (password.length() < 1 || (password.length() > 40)) {
            return false;
        }
        // 除以下字符外均可: 反斜杠\, 尖括号<>, 分号;, 引号', 双引号", 空白字符
        String patternStr = "^[^\\\\<>;'\"\\s]*$";
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(password);
        return matcher.matches();
    }

    /**
     * There is no length limit, but the + requires at least one character. The allowed set adds @,
     * period, middle dot, space and hyphen to the characters accepted for certificate names.
     */
    public static boolean isValidName(String name) {
        String patternStr = "^[a-zA-Z0-9_@.·\\u0020\\-\\u4e00-\\u9fa5]+$";
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(name);
        return matcher.matches();
    }

    /**
     * The key length selects the AES variant (16, 24 or 32 bytes); any other length throws
     * InvalidKeyException and the method returns null. Plain "AES" uses the provider's default
     * mode and padding. src is encoded with the platform default charset, and the output is Base64
     * without line breaks.
     */
    public static String getAES192ofBase64(byte[] key, String src) {
        try {
            // 生成秘钥
            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
            // 指定加解密算法为AES
            Cipher cipher = Cipher.getInstance("AES");
            // 初始化加解密操作
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            // 加密
            byte[] dstBytes = cipher.doFinal(src.getBytes());
            return Base64.encodeToString(dstBytes, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取版本号
     */
    public static long getAppVersionCode(Context context) {
        // 获取软件版本号
        long versionCode = 0;
        try {
            Context appContext = context.getApplicationContext();
            PackageManager pm = appContext.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            // From Android P the long version code is read, which carries versionCodeMajor in its
            // upper 32 bits; older releases only offer the int versionCode. Returns 0 if the
            // package lookup fails.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                versionCode = packageInfo.getLongVersionCode();
            else
                versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e(TAG, "[getAppVersionCode]-error：" + ex.getMessage());
        }
        return versionCode;
    }

    /**
     * For example, "cert_3_7" gives 3. An alias with fewer than two fields throws
     * ArrayIndexOutOfBoundsException, and a non-numeric field throws NumberFormatException.
     */
    public static int readExternalCertAppNum(String alias) {
        String[] st = alias.split("_");
        return Integer.parseInt(st[st.length - 2]); // 在最后第二个数字位置是appNum
    }

    /**
     * Uses the same underscore split, so "cert_3_7" gives 7.
     */
    public static int readExternalCertContainerNum(String alias) {
        String[] st = alias.split("_");
        return Integer.parseInt(st[st.length - 1]); // 在最后一个数字位置是containerNum
    }

    /**
     * Holds only a checked flag, which is set at construction.
     */
    public static class HashCertInfo {
        public boolean ischecked;

        public HashCertInfo(boolean checked) {
            ischecked = checked;
        }
    }
}
