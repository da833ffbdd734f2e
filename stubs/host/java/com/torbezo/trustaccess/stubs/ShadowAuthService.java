// Stand-in for the native libraries behind AuthService (libtrustcenter & co.): a Robolectric shadow
// that implements its natives by talking to the gateway stand-in (GatewayServer) over HTTP and doing
// the certificate, key and crypto work with java.security / javax.crypto.
package com.torbezo.trustaccess.stubs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.torbezo.trustaccess.sdks.BaseRequest;
import com.torbezo.trustaccess.sdks.data.profile.VpnProfile;
import com.torbezo.trustaccess.sdks.logic.AuthService;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowService;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

@Implements(value = AuthService.class, isInAndroidSdk = false)
public class ShadowAuthService extends ShadowService {
    private static final int GATEWAY_INACCESSIBLE = 0x8ffffffc;
    private static final int CERT_CHECK_ERROR = 0x80000003;
    private static final int KEY_TRIES = 5;
    /** Reads certificates and PKCS#12 files, SM2 (GM) ones too, which the JDK can't: BouncyCastle, on the test classpath through Robolectric. */
    static final java.security.Provider GM = new org.bouncycastle.jce.provider.BouncyCastleProvider();

    @RealObject
    private AuthService self;

    /** Values the settings natives keep for the others (gateway, hard id, language, modes, ...). */
    static final Map<String, Object> settings = new HashMap<>();
    static volatile String host;
    static volatile int port;
    static volatile String sessionName = GatewayServer.COOKIE;
    static volatile String sessionValue = "";
    private static volatile AuthService current;
    private static volatile Element update;
    private static volatile byte[] apk;
    private static volatile Thread checker;
    private static volatile Thread detector;
    private static int keyPinFailures;

    /** Forgets the state of the test that ended (called by StartedServices.clear()). */
    public static void reset() {
        settings.clear();
        host = null;
        port = 0;
        sessionName = GatewayServer.COOKIE;
        sessionValue = "";
        current = null;
        update = null;
        apk = null;
        stop(checker);
        checker = null;
        stop(detector);
        detector = null;
        keyPinFailures = 0;
    }

    // ---- requests ----

    @Implementation
    protected void commonAuth(Object state, int type, boolean flag, Object[] args) {
        current = self;
        String[] sent;
        try {
            sent = requestArgs(type, args);
        } catch (Exception e) {
            self.localStateCodeParse(CERT_CHECK_ERROR);
            return;
        }
        Reply r = auth(type, flag, sent);
        if (r == null) {
            self.localStateCodeParse(GATEWAY_INACCESSIBLE);
            return;
        }
        if (type == BaseRequest.MSG_UPDATE_VERSION_XML && r.type.equals("text/xml")) {
            update = parse(r.body);
        } else if (type == BaseRequest.MSG_UPDATE_APK && r.type.equals("application/octet-stream")) {
            apk = r.body;
        } else if (type == BaseRequest.MSG_USER_LOGOUT) {
            endSession();
        }
        self.authResponseParse(state, r.body, r.type.getBytes(StandardCharsets.UTF_8), r.status);
    }

    @Implementation
    protected void userLogout(Object state) {
        current = self;
        Reply r = auth(BaseRequest.MSG_USER_LOGOUT, false, new String[0]);
        endSession();
        if (r == null) {
            self.localStateCodeParse(GATEWAY_INACCESSIBLE);
        } else {
            self.authResponseParse(state, r.body, r.type.getBytes(StandardCharsets.UTF_8), r.status);
        }
    }

    /** Certificate logins send the certificate itself; the others send their args as they are. */
    private static String[] requestArgs(int type, Object[] args) throws Exception {
        String[] a = new String[args == null ? 0 : args.length];
        for (int i = 0; i < a.length; i++) {
            a[i] = args[i] == null ? "" : String.valueOf(args[i]);
        }
        X509Certificate cert;
        if (type == BaseRequest.MSG_CERT_AUTH_P12 || type == BaseRequest.MSG_CERT_AUTH_SM2) {
            KeyStore ks = loadP12(new FileInputStream(a[0]), a[1]);
            cert = (X509Certificate) ks.getCertificate(alias(ks));
        } else if (type == BaseRequest.MSG_CERT_AUTH_EXTERNAL) {
            if (verifyKeyPin(1, Integer.parseInt(a[1]), a[0]) != 0) {
                throw new IOException("key pin");
            }
            cert = readCert(new File(keyDir(), (Integer.valueOf(1).equals(settings.get("guomi")) ? "SM2_" : "RSA_")
                    + ("1".equals(a[3]) ? "SIGN_" : "ENC_") + a[1] + "_" + a[2]));
        } else {
            return a;
        }
        return new String[]{Base64.getEncoder().encodeToString(cert.getEncoded())};
    }

    private static Reply auth(int type, boolean flag, String[] args) {
        StringBuilder body = new StringBuilder("flag=" + (flag ? 1 : 0));
        try {
            for (String a : args) {
                body.append("&a=").append(URLEncoder.encode(a, "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("X-VSG-Msg", Integer.toString(type));
        headers.put("X-VSG-Hardid", String.valueOf(settings.getOrDefault("hardId", "")));
        return call("POST", "/vpn/auth", headers, body.toString());
    }

    static final class Reply {
        int status;
        String type = "";
        byte[] body = new byte[0];
    }

    /** One HTTP exchange with the gateway; null when it can't be reached. */
    static Reply call(String method, String path, Map<String, String> headers, String body) {
        if (host == null) {
            return null;
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http", host, port, path).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(5000);
            c.setReadTimeout(15000);
            c.setRequestMethod(method);
            if (!sessionValue.isEmpty()) {
                c.setRequestProperty("Cookie", GatewayServer.COOKIE + "=" + sessionValue);
            }
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    c.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            Reply r = new Reply();
            r.status = c.getResponseCode();
            r.type = c.getContentType() == null ? "" : c.getContentType();
            try (InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream()) {
                r.body = in == null ? new byte[0] : in.readAllBytes();
            }
            String cookie = c.getHeaderField("Set-Cookie");
            if (cookie != null && cookie.startsWith(GatewayServer.COOKIE + "=")) {
                sessionValue = cookie.substring(GatewayServer.COOKIE.length() + 1).split(";")[0];
            }
            return r;
        } catch (IOException e) {
            return null;
        }
    }

    /** After a logout: the session is gone, and so are its tunnels. */
    private static void endSession() {
        sessionValue = "";
        stop(checker);
        checker = null;
        service().notifyNcTunnelsState(0);
    }

    /** The running AuthService the callbacks go to (a fresh one before any is running). */
    private static AuthService service() {
        if (current == null) {
            current = new AuthService();
        }
        return current;
    }

    @Implementation
    protected static void setGatewayInfo(String gateway, int gatewayPort) {
        settings.put("gateway", gateway);
        String address;
        try {
            address = InetAddress.getByName(gateway).getHostAddress();
        } catch (UnknownHostException e) {
            service().setGatewayInfoCallback(1);
            return;
        }
        host = address;
        port = gatewayPort;
        Reply r = call("GET", "/vpn/version", null, null);
        if (r == null) {
            service().setGatewayInfoCallback(2);
            return;
        }
        AuthService s = service();
        s.authResponseParse(AuthStateManager.AuthState.CONNECTING_SEVER, r.body, r.type.getBytes(StandardCharsets.UTF_8), r.status);
        Element portal = parse(r.body);
        if (portal != null) {
            s.clearPortalConfigLoginMethod();
            s.setPortalConfigLoginMethodPassword(Integer.parseInt(portal.getAttribute("password_login")));
            s.setPortalConfigLoginMethodCert(Integer.parseInt(portal.getAttribute("cert_login")));
            s.setGlobalConfigVerifyCode("1".equals(portal.getAttribute("verifycode")), Integer.parseInt(portal.getAttribute("verifycode_len")));
            s.setPwdResetBySms("1".equals(portal.getAttribute("pwd_reset_sms")));
            s.setPortalCustomCopyrightInfo(portal.getAttribute("copyright"));
        }
        s.setGatewayInfoCallback(0);
    }

    @Implementation
    protected static int checkGatewayAccess() {
        return call("GET", "/vpn/version", null, null) == null ? 2 : 0;
    }

    @Implementation
    protected static void setDetectGatewayAccessParam(boolean enable, int intervalInSeconds) {
        stop(detector);
        detector = null;
        if (enable) {
            detector = loop(intervalInSeconds, () -> {
                service().detectGatewayAccessCallback(reachable());
                return true;
            });
        }
    }

    /** The gateway answers, over a network the app was last told is up. */
    private static boolean reachable() {
        return !Integer.valueOf(-1).equals(settings.get("networkType")) && checkGatewayAccess() == 0;
    }

    /** Checks the session every detect interval; a session the gateway dropped takes the user off line. */
    @Implementation
    protected void startCheckSession() {
        current = self;
        stop(checker);
        int interval = 30;
        Element info = parse(String.valueOf(VpnProfile.getVpnProfile().getIntergrationXml()).getBytes(StandardCharsets.UTF_8));
        NodeList s = info == null ? null : info.getElementsByTagName("SESSION");
        if (s != null && s.getLength() > 0 && !((Element) s.item(0)).getAttribute("detect_interval").isEmpty()) {
            interval = Integer.parseInt(((Element) s.item(0)).getAttribute("detect_interval"));
        }
        final AuthService service = self;
        checker = loop(interval, () -> {
            Reply r = call("GET", "/vpn/session", null, null);
            if (r == null) {
                return true;
            }
            Element res = parse(r.body);
            NodeList results = res == null ? null : res.getElementsByTagName("RESULT");
            if (results != null && results.getLength() > 0 && "0x00000000".equals(((Element) results.item(0)).getAttribute("code"))) {
                service.authResponseParse(AuthStateManager.AuthState.CHECK_SESSION, r.body, r.type.getBytes(StandardCharsets.UTF_8), r.status);
                return true;
            }
            sessionValue = "";
            service.notifyUserState(2);
            service.notifyNcTunnelsState(0);
            return false;
        });
    }

    /** Runs the step every interval seconds on its own thread until it answers false or is stopped. */
    private static Thread loop(int seconds, java.util.concurrent.Callable<Boolean> step) {
        Thread t = new Thread(() -> {
            try {
                do {
                    Thread.sleep(seconds * 1000L);
                } while (step.call());
            } catch (Exception e) {
                // stopped
            }
        }, "native-stand-in");
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void stop(Thread t) {
        if (t != null) {
            t.interrupt();
        }
    }

    @Implementation
    protected void getSessionIdValue(byte[] cookieBuf, int[] cookieLen) {
        fill(sessionValue, cookieBuf, cookieLen);
    }

    @Implementation
    protected void getSessionIdName(byte[] cookieBuf, int[] cookieLen) {
        fill(sessionName, cookieBuf, cookieLen);
    }

    @Implementation
    protected static void setSessionIdInfo(String name, String value) {
        sessionName = name == null ? GatewayServer.COOKIE : name;
        sessionValue = value == null ? "" : value;
    }

    private static void fill(String value, byte[] buf, int[] len) {
        byte[] b = value.getBytes(StandardCharsets.UTF_8);
        len[0] = Math.min(b.length, buf.length);
        System.arraycopy(b, 0, buf, 0, len[0]);
    }

    // ---- resources of the current session ----

    @Implementation
    protected static String getResourceRedirectUrl(String name, int connectFlag) {
        Element r = resource(connectFlag == 2 ? "WEBVPN_RESOURCE" : "WEB_RESOURCE", name, null);
        if (r == null) {
            r = resource("SHORTCUT", name, null);
        }
        if (r == null && (r = resource("GROUP_RESOURCE", name, null)) != null) {
            r = (Element) r.getElementsByTagName("WEB_RESOURCE").item(0); // a group opens its first web resource
        }
        return r == null ? "" : redirect(r);
    }

    @Implementation
    protected static String getAutoConnectResourceRedirectUrl() {
        Element r = resource("WEB_RESOURCE", null, "autoconnect");
        if (r == null) {
            r = resource("WEBVPN_RESOURCE", null, "autoconnect");
        }
        return r == null ? "" : redirect(r);
    }

    @Implementation
    protected static String getNcAutoConnectResourceCmd() {
        Element t = resource("TUNNEL", null, "autoconnect");
        return t == null ? "" : t.getAttribute("cmd");
    }

    @Implementation
    protected static String decodeResourceCmd(String resCmd) {
        try {
            return new String(Base64.getDecoder().decode(resCmd.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /** A resource's address; a web resource's SHORTCUT: its resource's address with the shortcut's path. */
    private static String redirect(Element r) {
        if (r.getNodeName().equals("WEBVPN_RESOURCE")) {
            return "http://" + host + ":" + port + "/webvpn/" + r.getAttribute("mapid") + "?sid=" + sessionValue;
        }
        String uri = r.getAttribute("uri");
        if (r.getNodeName().equals("SHORTCUT")) {
            uri = r.getAttribute("path");
            r = (Element) r.getParentNode();
        }
        String port = r.getAttribute("port");
        return r.getAttribute("protocol") + "://" + r.getAttribute("addr") + (port.isEmpty() ? "" : ":" + port)
                + decodeResourceCmd(uri);
    }

    /**
     * An element of the session's INTERGRATION_INFO by name, or the first one with the flag set. A web
     * resource's SHORTCUT goes by the name the client lists it under: "shortcut(resource)", or
     * "shortcut(group)" when its resource is a group's.
     */
    private static Element resource(String tag, String name, String flagAttr) {
        Element info = parse(String.valueOf(VpnProfile.getVpnProfile().getIntergrationXml()).getBytes(StandardCharsets.UTF_8));
        if (info == null) {
            return null;
        }
        NodeList l = info.getElementsByTagName(tag);
        for (int i = 0; i < l.getLength(); i++) {
            Element e = (Element) l.item(i);
            String n = e.getAttribute("name");
            if (tag.equals("SHORTCUT")) {
                Element of = (Element) e.getParentNode();
                if (of.getParentNode().getNodeName().equals("GROUP_RESOURCE")) {
                    of = (Element) of.getParentNode();
                }
                n = decodeResourceCmd(n) + "(" + of.getAttribute("name") + ")";
            }
            if (name != null ? name.equals(n) : "1".equals(e.getAttribute(flagAttr))) {
                return e;
            }
        }
        return null;
    }

    private static Element parse(byte[] xml) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }

    // ---- software update, from the gateway's replies ----

    @Implementation
    protected static byte[] getSoftwareUpdateApkStream() {
        return apk;
    }

    @Implementation
    protected static String getSoftwareUpdateFileName() {
        return update == null ? null : update.getAttribute("file");
    }

    @Implementation
    protected static String getSoftwareUpdatePackageName() {
        return update == null ? null : update.getAttribute("package");
    }

    @Implementation
    protected static String getSoftwareUpdateVersionCode() {
        return update == null ? null : update.getAttribute("version_code");
    }

    @Implementation
    protected static String getSoftwareUpdateVersionName() {
        return update == null ? null : update.getAttribute("version_name");
    }

    // ---- crypto and certificates ----

    @Implementation
    protected static boolean aesCbcEncry(byte[] outBuf, int[] outBufLen, byte[] inBuf, boolean in) {
        try {
            byte[] out = GatewayServer.ssoCrypt(inBuf, in);
            if (out.length > outBuf.length) {
                return false;
            }
            System.arraycopy(out, 0, outBuf, 0, out.length);
            outBufLen[0] = out.length;
            return true;
        } catch (Exception e) {
            outBufLen[0] = 0;
            return false;
        }
    }

    private static KeyStore loadP12(InputStream in, String password) throws Exception {
        try (InputStream i = in) {
            KeyStore ks = KeyStore.getInstance("PKCS12", GM);
            ks.load(i, password == null ? new char[0] : password.toCharArray());
            return ks;
        }
    }

    private static String alias(KeyStore ks) throws Exception {
        Enumeration<String> aliases = ks.aliases();
        while (aliases.hasMoreElements()) {
            String a = aliases.nextElement();
            if (ks.isKeyEntry(a)) {
                return a;
            }
        }
        throw new IOException("no key entry");
    }

    private static int pkcs12Parse(InputStream in, byte[] password, byte[] certPemBuf, int[] certPemLen, int[] derLen, byte[] derStream) {
        try {
            KeyStore ks = loadP12(in, new String(password, StandardCharsets.UTF_8).trim());
            Certificate c = ks.getCertificate(alias(ks));
            byte[] der = c.getEncoded();
            byte[] pem = ("-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der)
                    + "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII);
            certPemLen[0] = Math.min(pem.length, certPemBuf.length);
            System.arraycopy(pem, 0, certPemBuf, 0, certPemLen[0]);
            derLen[0] = Math.min(der.length, derStream.length);
            System.arraycopy(der, 0, derStream, 0, derLen[0]);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    @Implementation
    protected static int pkcs12ParseByStream(byte[] stream, byte[] password, byte[] certPemBuf, int[] certPemLen, int[] derLen, byte[] derStream) {
        return pkcs12Parse(new ByteArrayInputStream(stream), password, certPemBuf, certPemLen, derLen, derStream);
    }

    @Implementation
    protected static int pkcs12ParseByPath(byte[] path, byte[] password, byte[] certPemBuf, int[] certPemLen, int[] derLen, byte[] derStream) {
        try {
            return pkcs12Parse(new FileInputStream(new String(path, StandardCharsets.UTF_8).trim()), password, certPemBuf, certPemLen, derLen, derStream);
        } catch (IOException e) {
            return -1;
        }
    }

    /** An X.509 certificate in PEM or DER. */
    private static X509Certificate readCert(byte[] data) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509", GM).generateCertificate(new ByteArrayInputStream(data));
    }

    private static X509Certificate readCert(File f) throws Exception {
        return readCert(Files.readAllBytes(f.toPath()));
    }

    @Implementation
    protected static int certGetSubject(byte[] data, byte[] subject, int[] subjectLen) {
        try {
            fill(readCert(data).getSubjectX500Principal().getName(), subject, subjectLen);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Fills subject, issuer and the validity (seconds) of a certificate file, as the callers store them. */
    @Implementation
    protected static int getCertInfoByCertPath(String path, byte[] serialNumber, long[] serialLen, byte[] issuerName, long[] issuerLen,
                                               long[] notBeforeTime, long[] notAfterTime) {
        try {
            X509Certificate c = readCert(new File(path));
            int[] len = new int[1];
            fill(c.getSubjectX500Principal().getName(), serialNumber, len);
            serialLen[0] = len[0];
            fill(c.getIssuerX500Principal().getName(), issuerName, len);
            issuerLen[0] = len[0];
            notBeforeTime[0] = c.getNotBefore().getTime() / 1000;
            notAfterTime[0] = c.getNotAfter().getTime() / 1000;
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /** True when the certificate file is a PKCS#12 that can't be opened without a password. */
    @Implementation
    protected static boolean isCertDecryptEnable(String path) {
        try {
            loadP12(new FileInputStream(path), "");
            return false;
        } catch (Exception e) {
            try {
                readCert(new File(path));
                return false;
            } catch (Exception notCert) {
                return new File(path).isFile();
            }
        }
    }

    @Implementation
    protected static void certKeyToPkcs12(String cert, String key, String password, String output) {
        try {
            X509Certificate c = readCert(new File(cert));
            String pem = new String(Files.readAllBytes(new File(key).toPath()), StandardCharsets.US_ASCII)
                    .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            PrivateKey k = KeyFactory.getInstance(c.getPublicKey().getAlgorithm()).generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
            writeP12(c, k, password, new File(output));
        } catch (Exception e) {
            new File(output).delete();
        }
    }

    private static void writeP12(X509Certificate c, PrivateKey k, String password, File out) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("cert", k, password.toCharArray(), new Certificate[]{c});
        try (OutputStream o = new FileOutputStream(out)) {
            ks.store(o, password.toCharArray());
        }
    }

    // ---- certificate enrolment (aHDL): a key pair, its request, the issued certificate ----

    private static File ahdl(String name) {
        File dir = new File(String.valueOf(settings.getOrDefault("filesDir", System.getProperty("java.io.tmpdir"))), "ahdl");
        dir.mkdirs();
        return new File(dir, name);
    }

    @Implementation
    protected static boolean aHDLGenReq(String country, String province, String city, String org, String orgUnit, String commonName, String email) {
        try {
            KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            Files.write(ahdl("key.der").toPath(), kp.getPrivate().getEncoded());
            String req = "subject=C=" + country + ",ST=" + province + ",L=" + city + ",O=" + org + ",OU=" + orgUnit
                    + ",CN=" + commonName + ",E=" + email + "\n-----BEGIN PUBLIC KEY-----\n"
                    + Base64.getMimeEncoder().encodeToString(kp.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n";
            Files.write(ahdl("req.txt").toPath(), req.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Implementation
    protected static String aHDLGetReqFile() {
        return ahdl("req.txt").getPath();
    }

    @Implementation
    protected static boolean aHDLCheckCertExist() {
        return ahdl("sign.p12").isFile();
    }

    @Implementation
    protected static String aHDLGetSignCertFile() {
        return ahdl("sign.p12").getPath();
    }

    @Implementation
    protected static String aHDLGetEncCertFile() {
        return ahdl("enc.p12").getPath();
    }

    /** Joins the issued certificate with the requested key, protected by pwd; 0 when done. */
    @Implementation
    protected static int aHDLImportCertAndEncProtection(String cert, String signKey, String encKey, String pwd) {
        try {
            X509Certificate c = readCert(new File(cert));
            PrivateKey k = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(ahdl("key.der").toPath())));
            writeP12(c, k, pwd, ahdl("sign.p12"));
            writeP12(c, k, pwd, ahdl("enc.p12"));
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    // ---- the external (SD) key: a folder with RSA_ or SM2_ SIGN_/ENC_<app>_<container> certificates and PIN ----

    static File keyDir() {
        String dir = System.getProperty("trustaccess.sdkey");
        if (dir == null) {
            URL u = ShadowAuthService.class.getResource("/sdkey/PIN");
            return u == null ? new File("-") : new File(u.getPath()).getParentFile();
        }
        return new File(dir);
    }

    @Implementation
    protected static boolean checkExternalKeyExist(int keyStoreType) {
        return new File(keyDir(), "PIN").isFile();
    }

    /** 0 right, 1 no key, 2 no such application, 3 wrong PIN, 4 locked after five wrong ones. */
    @Implementation
    protected static synchronized int verifyKeyPin(int keyStoreType, int keyIndex, String pin) {
        File dir = keyDir();
        if (!new File(dir, "PIN").isFile()) {
            return 1;
        }
        String[] certs = dir.list((d, n) -> n.matches("(RSA|SM2)_(SIGN|ENC)_" + keyIndex + "_\\d+"));
        if (certs == null || certs.length == 0) {
            return 2;
        }
        if (keyPinFailures >= KEY_TRIES) {
            return 4;
        }
        try {
            if (new String(Files.readAllBytes(new File(dir, "PIN").toPath()), StandardCharsets.UTF_8).trim().equals(pin)) {
                keyPinFailures = 0;
                return 0;
            }
        } catch (IOException e) {
            return 5;
        }
        keyPinFailures++;
        return keyPinFailures >= KEY_TRIES ? 4 : 3;
    }

    /** Copies the key's certificates into the app's external-cert folders as SDKeyCert_ files. */
    @Implementation
    protected static void cacheExternalCerts() {
        File[] certs = keyDir().listFiles((d, n) -> n.startsWith("RSA_") || n.startsWith("SM2_"));
        if (certs == null) {
            return;
        }
        try {
            Class<?> helper = Class.forName("com.torbezo.trustaccess.certinstaller.CredentialHelper");
            for (File c : certs) {
                String dir = (String) helper.getField(c.getName().startsWith("SM2_") ? "EXTERNAL_SM2_CERT_PATH" : "EXTERNAL_RSA_CERT_PATH").get(null);
                Files.copy(c.toPath(), new File(dir, "SDKeyCert_" + c.getName()).toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- settings kept for the others ----

    @Implementation
    protected static void setHardId(String hardid) {
        settings.put("hardId", hardid);
    }

    @Implementation
    protected static String getHardId() {
        return (String) settings.get("hardId");
    }

    @Implementation
    protected static void setSdkFileDirsAndPackageName(String filesPath, String cachesPath, String packageName) {
        settings.put("filesDir", filesPath);
        settings.put("cacheDir", cachesPath);
        settings.put("package", packageName);
    }

    @Implementation
    protected static boolean signcertCheck(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return pi.signatures != null && pi.signatures.length > 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Implementation
    protected static void setVersionMajor(int major) {
        settings.put("versionMajor", major);
    }

    @Implementation
    protected static void setAccessModeUseNc(boolean usenc) {
        settings.put("useNc", usenc);
    }

    @Implementation
    protected static void setAccessModeUseTcp(boolean useTcp) {
        settings.put("useTcp", useTcp);
    }

    @Implementation
    protected static void setAccessModeRemoteApp() {
        settings.put("remoteApp", true);
    }

    @Implementation
    protected static void setVenderDeviceType(int deviceType) {
        settings.put("deviceType", deviceType);
    }

    @Implementation
    protected static void setUseGuomi(int guomi) {
        settings.put("guomi", guomi);
    }

    @Implementation
    protected static void setShowDebug(int isshow) {
        settings.put("showDebug", isshow);
    }

    @Implementation
    protected static void setLanguageType(int languageType) {
        settings.put("language", languageType);
    }

    @Implementation
    protected static void setSdkLogPath(String logPath) {
        settings.put("logPath", logPath);
    }

    @Implementation
    protected static void networkChangedNotify(int networkType) {
        settings.put("networkType", networkType);
        // with detection on, a network change is checked at once
        if (detector != null) {
            service().detectGatewayAccessCallback(reachable());
        }
        // a new network while the session's tunnels are up: they are started again on it
        if (networkType != -1 && !sessionValue.isEmpty() && ShadowVpnServiceBuilder.current() != null) {
            service().notifyNcTunnelsState(2);
        }
    }

    @Implementation
    protected static void setUserAuthType(int pwdAuthType) {
        settings.put("pwdAuthType", pwdAuthType);
    }

    @Implementation
    protected static void setPwdChangeType(int pwdChangeType) {
        settings.put("pwdChangeType", pwdChangeType);
    }

    @Implementation
    protected static void setUseSdkByApp(int isUseSdk) {
        settings.put("useSdkByApp", isUseSdk);
    }
}
