/*
 * Defines where local and external certificates live under the app's files directory and wraps the
 * native AuthService calls that parse PKCS#12 data and read a certificate subject. Both the
 * installer and the database upgrade go through pkcs12Cert and then certSubject. isSm2Cert scans
 * the DER to choose between the SM2 and RSA directories. savelocalcertToTable rebuilds table rows
 * from files already on disk, pairing each p12 with the password file of the same name.
 */
package com.torbezo.trustaccess.certinstaller;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torbezo.trustaccess.data.VsgDataSource;
import com.torbezo.trustaccess.logic.TrustAccessApp;
import com.torbezo.trustaccess.sdks.logic.AuthService;
import com.torbezo.trustaccess.tools.CertInfo.CertType;
import com.torbezo.trustaccess.tools.PublicFun;

import java.io.File;
import java.util.Arrays;

/**
 * 证书存放位置：应用私有目录 files/certs 下。
 * 本地证书：local/rsa、local/sm2 存放 p12 文件（文件名即证书名），local/rsa_password、local/sm2_password
 * 存放同名的证书密码文件。外置证书：external/rsa、external/sm2 由 SDK 缓存 SD key 中的证书。
 */
public class CredentialHelper {
    private static final String TAG = "CredentialHelper";

    /**
     * Computed when the class loads, so the application context must already be available by then.
     */
    public static final String CERT_PATH = TrustAccessApp.getContext().getFilesDir() + File.separator + "certs";

    public static final String LOCAL_CERT_PATH = CERT_PATH + File.separator + "local";
    public static final String LOCAL_RSA_P12_PATH = LOCAL_CERT_PATH + File.separator + "rsa";
    public static final String LOCAL_SM2_P12_PATH = LOCAL_CERT_PATH + File.separator + "sm2";
    public static final String LOCAL_RSA_P12PASSWORD_PATH = LOCAL_CERT_PATH + File.separator + "rsa_password";
    public static final String LOCAL_SM2_P12PASSWORD_PATH = LOCAL_CERT_PATH + File.separator + "sm2_password";

    public static final String EXTERNAL_CERT_PATH = CERT_PATH + File.separator + "external";
    public static final String EXTERNAL_RSA_CERT_PATH = EXTERNAL_CERT_PATH + File.separator + "rsa";
    public static final String EXTERNAL_SM2_CERT_PATH = EXTERNAL_CERT_PATH + File.separator + "sm2";

    // DER 编码的 SM2 曲线 OID 1.2.156.10197.1.301
    private static final byte[] SM2_CURVE_OID = {0x06, 0x08, 0x2A, (byte) 0x81, 0x1C, (byte) 0xCF, 0x55, 0x01, (byte) 0x82, 0x2D};

    /**
     * 数据库升级时，把已存放的本地证书（p12 文件及其密码文件）写入证书表。
     */
    public static void savelocalcertToTable(SQLiteDatabase db) {
        // The upgrade's db handle is passed to each row insert below.
        VsgDataSource dataSource = new VsgDataSource(TrustAccessApp.getContext());
        saveLocalCertsToTable(db, dataSource, LOCAL_RSA_P12_PATH, LOCAL_RSA_P12PASSWORD_PATH, CertType.LOCAL_RSA);
        saveLocalCertsToTable(db, dataSource, LOCAL_SM2_P12_PATH, LOCAL_SM2_P12PASSWORD_PATH, CertType.LOCAL_SM2);
    }

    private static void saveLocalCertsToTable(SQLiteDatabase db, VsgDataSource dataSource, String certDir,
                                              String passwordDir, CertType type) {
        // listFiles gives null when the directory is missing or unreadable, which simply means no
        // certificates of this type.
        File[] files = new File(certDir).listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            String password = PublicFun.readFile(passwordDir + File.separator + f.getName());
            // Skips subdirectories and p12 files that have no password file of the same name.
            if (!f.isFile() || password == null) {
                continue;
            }
            byte[] der = pkcs12Cert(f.getAbsolutePath(), null, password);
            String subject = der == null ? null : certSubject(der);
            // A certificate that cannot be parsed is logged and left out of the table; its files
            // are not touched.
            if (subject == null) {
                Log.w(TAG, "local cert can't be parsed: " + f.getName());
                continue;
            }
            dataSource.addItemToCertTable(db, f.getName(), subject, type, password);
        }
    }

    /**
     * 用密码解析 p12（文件路径 path，或内容 p12），返回其中证书的 DER 编码；密码错误或不是 p12 时返回 null。
     */
    static byte[] pkcs12Cert(String path, byte[] p12, String password) {
        // Fixed 8192-byte output buffers; the native call reports the PEM and DER lengths through
        // the one-element arrays.
        byte[] certPem = new byte[8192];
        int[] certPemLen = new int[1];
        int[] derLen = new int[1];
        byte[] der = new byte[8192];
        int ret = path != null
                ? AuthService.pkcs12ParseByPath(path.getBytes(), password.getBytes(), certPem, certPemLen, derLen, der)
                : AuthService.pkcs12ParseByStream(p12, password.getBytes(), certPem, certPemLen, derLen, der);
        // A non-zero return or empty DER gives null; otherwise the buffer is cut to the reported
        // length, e.g. derLen 1200 returns a 1200-byte copy.
        if (ret != 0 || derLen[0] <= 0) {
            return null;
        }
        return Arrays.copyOf(der, derLen[0]);
    }

    static String certSubject(byte[] der) {
        byte[] subject = new byte[1024];
        int[] subjectLen = new int[1];
        // Subject goes into a 1024-byte buffer; the bytes are decoded with the platform default
        // charset.
        if (AuthService.certGetSubject(der, subject, subjectLen) != 0 || subjectLen[0] <= 0) {
            return null;
        }
        return new String(subject, 0, subjectLen[0]);
    }

    // 证书公钥在 SM2 曲线上即为国密证书
    static boolean isSm2Cert(byte[] der) {
        // Slides a window over every offset, so for a 1000-byte DER and the 10-byte pattern it
        // checks offsets 0 to 990; a match anywhere in the certificate counts.
        for (int i = 0; i + SM2_CURVE_OID.length <= der.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(der, i, i + SM2_CURVE_OID.length), SM2_CURVE_OID)) {
                return true;
            }
        }
        return false;
    }
}
