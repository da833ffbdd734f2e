// Stand-in for the VPN gateway (the server the native libraries talk to): an HTTP server on 127.0.0.1
// holding the accounts, second steps, SSO entries, resources and tunnels of gateway/gateway.xml.
package com.torbezo.trustaccess.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.torbezo.trustaccess.sdks.BaseRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.security.auth.x500.X500Principal;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Protocol (what the native stand-in sends): GET /vpn/version; POST /vpn/auth with header X-VSG-Msg
 * (the BaseRequest MSG_ code), X-VSG-Hardid, cookie VSGSESSID and a form body of repeated "a" args;
 * GET /vpn/session; POST /vpn/tunnel (name=); GET /webvpn/{mapid}. Codes it issues (captcha, SMS,
 * token) are appended to codes.txt in its state folder and readable with {@link #lastCode}.
 */
public class GatewayServer {
    public static final String COOKIE = "VSGSESSID";
    public static final int ERR_PASSWORD = 0x80000002;
    public static final int ERR_CODE = 0x80000011;
    public static final int ERR_SESSION = 0x80000014;
    public static final int ERR_REQUEST = 0x80000016;
    public static final int ERR_CERT = 0x8000001c;
    public static final int ERR_CERT_EXPIRED = 0x80000004;
    public static final int NEED_COMMIT_TERMINAL = 0x8000005b;
    private static final Map<String, Integer> STEP_CODES = new HashMap<>();
    static {
        STEP_CODES.put("captcha", 0x80000050);
        STEP_CODES.put("challenge", 0x00010001);
        STEP_CODES.put("cert", 0x2);
        STEP_CODES.put("token", 0x4);
        STEP_CODES.put("sms", 0x8);
        STEP_CODES.put("changepwd", 0x80);
        STEP_CODES.put("terminal", 0x10);
    }
    // the stand-in's own key for SSO passwords (shared with the native stand-in's aesCbcEncry)
    private static final byte[] SSO_KEY = "TrustAccessStub!".getBytes(StandardCharsets.US_ASCII);

    private final Document data;
    private final Element root;
    private final File stateDir;
    private final Map<String, Element> users = new LinkedHashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Map<String, String[]>> sso = new HashMap<>();
    private final Map<String, Set<String>> terminals = new HashMap<>();
    private final Map<String, List<String>> terminalInfos = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    static class Session {
        final String id;
        Element user;
        final Deque<String> steps = new ArrayDeque<>();
        boolean online;
        String captcha;
        boolean captchaPassed;
        String sms;
        Element resetUser;
        boolean resetVerified;

        Session(String id) {
            this.id = id;
        }
    }

    static class Reply {
        int status = 200;
        String type = "text/xml";
        byte[] body = new byte[0];
        String location;
        String cookie;
    }

    public GatewayServer(InputStream dataXml, File stateDir) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setIgnoringComments(true);
        data = f.newDocumentBuilder().parse(dataXml);
        root = data.getDocumentElement();
        this.stateDir = stateDir;
        stateDir.mkdirs();
        for (Element u : children(root, "USER")) {
            users.put(u.getAttribute("name"), u);
            passwords.put(u.getAttribute("name"), u.getAttribute("password"));
        }
        for (Element s : children(root, "SSO")) {
            ssoOf(s.getAttribute("user")).put(s.getAttribute("mapid"),
                    new String[]{s.getAttribute("name"), s.getAttribute("password")});
        }
    }

    /** The gateway with the data file on the classpath, its state in a new temporary folder. */
    public static GatewayServer startDefault() throws Exception {
        try (InputStream in = GatewayServer.class.getResourceAsStream("/gateway/gateway.xml")) {
            GatewayServer gw = new GatewayServer(in, Files.createTempDirectory("gateway").toFile());
            gw.start(0);
            return gw;
        }
    }

    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public File getStateDir() {
        return stateDir;
    }

    /** The last code of a kind (captcha, sms, token) issued for a user name ("-" when none). */
    public synchronized String lastCode(String kind, String user) {
        return lastCodes.get(kind + " " + user);
    }

    /** The password a user has now (after changes and resets). */
    public synchronized String passwordOf(String user) {
        return passwords.get(user);
    }

    /** What a user's terminal last registered with: the device name, then the "label=base64;..." info. */
    public synchronized List<String> terminalInfo(String user) {
        return terminalInfos.get(user);
    }

    /** A user's SSO entry for a resource: {name, password}, or null when there is none. */
    public synchronized String[] ssoOf(String user, String mapid) {
        String[] entry = ssoOf(user).get(mapid);
        return entry == null ? null : entry.clone();
    }

    public synchronized boolean isOnline(String sessionId) {
        Session s = sessions.get(sessionId);
        return s != null && s.online;
    }

    /** Changes a GATEWAY setting as its administrator would (major, hostid, detect_interval, ...). */
    public synchronized void set(String attribute, String value) {
        root.setAttribute(attribute, value);
    }

    /** Whether a terminal (hard id) is registered for a user name. */
    public synchronized boolean hasTerminal(String user, String hardId) {
        return users.containsKey(user) && terminalsOf(users.get(user)).contains(hardId);
    }

    /** Drops a session as a gateway administrator would. */
    public synchronized void dropSession(String sessionId) {
        sessions.remove(sessionId);
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            r = dispatch(ex);
        } catch (Exception e) {
            r = error(ERR_REQUEST, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        if (r.location != null) {
            ex.getResponseHeaders().set("Location", r.location);
        }
        if (r.cookie != null) {
            ex.getResponseHeaders().set("Set-Cookie", COOKIE + "=" + r.cookie + "; Path=/");
        }
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body);
        }
    }

    private synchronized Reply dispatch(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getQuery();
        Session s = sessions.get(query != null && query.startsWith("sid=") ? query.substring(4) : cookie(ex));
        if (path.equals("/vpn/version")) {
            Element v = data.createElement("VERSION");
            v.setAttribute("major", root.getAttribute("major"));
            v.setAttribute("minor", root.getAttribute("minor"));
            for (String portal : new String[]{"password_login", "cert_login", "verifycode", "verifycode_len", "pwd_reset_sms", "copyright"}) {
                v.setAttribute(portal, root.getAttribute(portal));
            }
            for (String[] url : new String[][]{{"passsword", "1"}, {"pwdchange", "1"}}) {
                Element u = data.createElement("URL");
                u.setAttribute("name", url[0]);
                u.setAttribute("encrypt_type", url[1]);
                v.appendChild(u);
            }
            return xml(v);
        }
        if (path.equals("/vpn/session")) {
            return s != null && s.online ? ok("hostid", root.getAttribute("hostid")) : error(ERR_SESSION, "session not found");
        }
        if (path.equals("/vpn/tunnel")) {
            String name = form(ex).get(0);
            Reply r = new Reply();
            r.type = "text/plain";
            r.status = s != null && s.online && granted(s.user).contains(name) && tunnel(name) != null ? 200 : 403;
            return r;
        }
        if (path.startsWith("/webvpn/")) {
            Element res = resource(path.substring(8));
            Reply r = new Reply();
            r.type = "text/plain";
            if (s == null || !s.online || res == null || !granted(s.user).contains(res.getAttribute("mapid"))) {
                r.status = 403;
            } else {
                r.status = 302;
                r.location = "http://" + res.getAttribute("addr") + res.getAttribute("uri");
            }
            return r;
        }
        if (!path.equals("/vpn/auth")) {
            Reply r = new Reply();
            r.status = 404;
            r.type = "text/plain";
            return r;
        }
        int msg = Integer.parseInt(ex.getRequestHeaders().getFirst("X-VSG-Msg"));
        String hardId = ex.getRequestHeaders().getFirst("X-VSG-Hardid");
        List<String> a = form(ex);
        pendingCookie = null;
        Reply r = auth(msg, a, s, hardId);
        r.cookie = pendingCookie;
        return r;
    }

    private Reply auth(int msg, List<String> a, Session s, String hardId) throws Exception {
        switch (msg) {
            case 2: // AuthStart: the gateway asks for a password
                return error(0x1, null);
            case BaseRequest.MSG_DEFAULT_VSG_PARAM:
                return s != null && s.online ? xml(integrationInfo(s)) : error(ERR_SESSION, "session not found");
            case BaseRequest.MSG_VERIFY_CODE_STATUS: {
                boolean need = "1".equals(root.getAttribute("verifycode")) && (s == null || !s.captchaPassed)
                        || s != null && !s.captchaPassed && "captcha".equals(s.steps.peek());
                Element e = data.createElement("RESULT");
                e.setAttribute("status", need ? "1" : "0");
                e.setAttribute("len", "4");
                e.setAttribute("url", "/vpn/auth");
                return xml(wrap(e));
            }
            case BaseRequest.MSG_VERIFY_CODE_IMAGE:
            case 35: // VerificationCodeImage (password forgotten)
                return captcha(s);
            case BaseRequest.MSG_VERIFY_CODE_VERIFY:
                if (s == null || s.captcha == null || !s.captcha.equals(arg(a, 0))) {
                    return wrongCode(s);
                }
                s.captcha = null;
                s.captchaPassed = true;
                return ok();
            case 10: // PasswordAuth (with a gateway-wide captcha only after VerifyCodeVerify; before it, the captcha state)
                if ("1".equals(root.getAttribute("verifycode")) && (s == null || !s.captchaPassed)) {
                    return error(STEP_CODES.get("captcha"), "captcha");
                }
                return password(arg(a, 0), arg(a, 1), s != null && s.captchaPassed);
            case BaseRequest.MSG_USERNAME_PASSWORD_VERIFY_CODE:
                if (s == null || s.captcha == null || !s.captcha.equals(arg(a, 2))) {
                    return wrongCode(s);
                }
                return password(arg(a, 0), arg(a, 1), true);
            case BaseRequest.MSG_USERNAME_PASSWORD_CHALLENGE:
                return step(s, "challenge", s != null && s.user.getAttribute("challenge").equals(arg(a, 0)));
            case BaseRequest.MSG_CERT_AUTH_P12: // the native side sends the certificate
            case BaseRequest.MSG_CERT_AUTH_SM2:
            case BaseRequest.MSG_CERT_AUTH_EXTERNAL:
                return cert(s, arg(a, 0));
            case BaseRequest.MSG_DYNAMIC_TOKEN:
                return step(s, "token", s != null && token(s.user, 0).equals(arg(a, 0)) || s != null && token(s.user, -1).equals(arg(a, 0)));
            case 17: { // SendSms (second step)
                if (s == null || !"sms".equals(s.steps.peek())) {
                    return error(ERR_REQUEST, "no sms step");
                }
                return sendSms(s, s.user);
            }
            case BaseRequest.MSG_SMS:
                return step(s, "sms", s != null && s.sms != null && s.sms.equals(arg(a, 0)));
            case BaseRequest.MSG_TERMINAL:
                if (s == null || !"terminal".equals(s.steps.peek())) {
                    return error(ERR_REQUEST, "no terminal step");
                }
                if (hardId == null || !terminalsOf(s.user).contains(hardId)) {
                    return error(NEED_COMMIT_TERMINAL, "terminal not registered");
                }
                return step(s, "terminal", true);
            case BaseRequest.MSG_REGISTER_INFO: {
                Element reg = (Element) children(root, "REGISTER_INFO").get(0).cloneNode(true);
                return xml(reg);
            }
            case 21: // TerminalInfo: registers this terminal for the user
                if (s == null || hardId == null || hardId.isEmpty() || a.size() < 2) {
                    return error(ERR_REQUEST, "no terminal");
                }
                terminalsOf(s.user).add(hardId);
                terminalInfos.put(s.user.getAttribute("name"), a);
                return s.online ? ok() : step(s, "terminal", true);
            case 22: // ModifyPassword at first login
            case 23: { // ModifyPassword
                String name = s == null ? null : s.user.getAttribute("name");
                boolean good = s != null && arg(a, 0).equals(passwords.get(name)) && !arg(a, 1).isEmpty()
                        && !arg(a, 1).equals(arg(a, 0));
                if (msg == 23) {
                    if (s == null || !s.online) {
                        return error(ERR_SESSION, "session not found");
                    }
                    if (!good) {
                        return error(ERR_PASSWORD, "old password wrong or new password not allowed");
                    }
                    passwords.put(name, arg(a, 1));
                    return ok();
                }
                Reply r = step(s, "changepwd", good);
                if (good) {
                    passwords.put(name, arg(a, 1));
                    // the forced change is made: later logins of the user no longer ask for it
                    s.user.setAttribute("steps", s.user.getAttribute("steps").replace("changepwd", ""));
                }
                return r;
            }
            case BaseRequest.MSG_USER_LOGOUT:
                if (s != null) {
                    sessions.remove(s.id);
                }
                return ok();
            case BaseRequest.MSG_MODIFY_SSO:
                if (s == null || !s.online || resource(arg(a, 0)) == null) {
                    return error(ERR_SESSION, "session not found");
                }
                ssoOf(s.user.getAttribute("name")).put(arg(a, 0), new String[]{arg(a, 1), arg(a, 2)});
                return ok();
            case BaseRequest.MSG_DELETE_SSO:
                if (s == null || !s.online || ssoOf(s.user.getAttribute("name")).remove(arg(a, 0)) == null) {
                    return error(ERR_REQUEST, "no such sso entry");
                }
                return ok();
            case BaseRequest.MSG_DATE_GMT:
                return ok("dateGmt", Long.toString(System.currentTimeMillis() / 1000));
            case BaseRequest.MSG_UPDATE_VERSION_XML: {
                List<Element> up = children(root, "UPDATE");
                if (up.isEmpty()) {
                    Reply r = new Reply();
                    r.status = 404;
                    r.type = "text/plain";
                    return r;
                }
                return xml((Element) up.get(0).cloneNode(false));
            }
            case BaseRequest.MSG_UPDATE_APK: {
                Element up = children(root, "UPDATE").get(0);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                    zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
                    zip.write(("<manifest package=\"" + up.getAttribute("package") + "\" versionCode=\""
                            + up.getAttribute("version_code") + "\"/>").getBytes(StandardCharsets.UTF_8));
                }
                Reply r = new Reply();
                r.type = "application/octet-stream";
                r.body = bytes.toByteArray();
                return r;
            }
            case 36: { // SendSmsCode (password forgotten): login name and captcha
                Element u = users.get(arg(a, 0));
                if (s == null || s.captcha == null || !s.captcha.equals(arg(a, 1))) {
                    return wrongCode(s);
                }
                s.captcha = null;
                if (u == null || u.getAttribute("phone").isEmpty()) {
                    return error(ERR_PASSWORD, "unknown user");
                }
                s.resetUser = u;
                s.resetVerified = false;
                return sendSms(s, u);
            }
            case 37: // PwdForget: the SMS code
                if (s == null || s.resetUser == null || s.sms == null || !s.sms.equals(arg(a, 0))) {
                    return error(ERR_CODE, "wrong code");
                }
                s.sms = null;
                s.resetVerified = true;
                return ok();
            case 38: // PasswordReset: the new password
                if (s == null || !s.resetVerified || arg(a, 0).isEmpty()) {
                    return error(ERR_REQUEST, "not verified");
                }
                passwords.put(s.resetUser.getAttribute("name"), arg(a, 0));
                s.resetUser = null;
                s.resetVerified = false;
                return ok();
            default:
                return error(ERR_REQUEST, "unknown request " + msg);
        }
    }

    private Reply password(String name, String pwd, boolean captchaPassed) throws Exception {
        Element u = users.get(name);
        String known = passwords.get(name);
        if (u == null || known == null || known.isEmpty() || !known.equals(pwd)) {
            return error(ERR_PASSWORD, "wrong user name or password");
        }
        Session s = newSession(u);
        if (captchaPassed) {
            s.steps.remove("captcha");
        }
        return next(s);
    }

    private Reply cert(Session s, String certB64) throws Exception {
        X509Certificate c;
        try {
            c = (X509Certificate) CertificateFactory.getInstance("X.509", ShadowAuthService.GM)
                    .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(certB64)));
        } catch (Exception e) {
            return error(ERR_CERT, "certificate unreadable");
        }
        try {
            c.checkValidity();
        } catch (Exception e) {
            return error(ERR_CERT_EXPIRED, "certificate expired");
        }
        X500Principal subject = c.getSubjectX500Principal();
        Element owner = null;
        for (Element u : users.values()) {
            if (!u.getAttribute("cert_subject").isEmpty() && new X500Principal(u.getAttribute("cert_subject")).equals(subject)) {
                owner = u;
            }
        }
        if (owner == null) {
            return error(ERR_CERT, "no user has this certificate");
        }
        if (s != null && "cert".equals(s.steps.peek())) {
            return step(s, "cert", s.user == owner);
        }
        Session n = newSession(owner);
        n.steps.remove("cert");
        return next(n);
    }

    private Session newSession(Element u) {
        byte[] id = new byte[16];
        random.nextBytes(id);
        StringBuilder sb = new StringBuilder();
        for (byte b : id) {
            sb.append(String.format("%02x", b));
        }
        Session s = new Session(sb.toString());
        s.user = u;
        for (String step : u.getAttribute("steps").split(",")) {
            if (!step.trim().isEmpty()) {
                s.steps.add(step.trim());
            }
        }
        sessions.put(s.id, s);
        pendingCookie = s.id;
        return s;
    }

    private String pendingCookie;

    /** Passes the session's current step when good, then answers with the next step or success. */
    private Reply step(Session s, String kind, boolean good) throws Exception {
        if (s == null || s.online || !kind.equals(s.steps.peek())) {
            return error(ERR_REQUEST, "no " + kind + " step");
        }
        if (!good) {
            return error("challenge".equals(kind) || "changepwd".equals(kind) ? ERR_PASSWORD : ERR_CODE, "wrong " + kind);
        }
        s.steps.poll();
        s.sms = null;
        return next(s);
    }

    private Reply next(Session s) throws Exception {
        pendingCookie = s.id;
        String step = s.steps.peek();
        if (step == null) {
            s.online = true;
            return ok("hostid", root.getAttribute("hostid"));
        }
        if ("token".equals(step)) {
            issue("token", s.user.getAttribute("name"), token(s.user, 0));
        }
        return error(STEP_CODES.get(step), step);
    }

    private Reply sendSms(Session s, Element u) {
        s.sms = String.format("%06d", random.nextInt(1000000));
        issue("sms", u.getAttribute("name"), s.sms);
        String phone = u.getAttribute("phone");
        return ok("smc_timeout", u.hasAttribute("smc_timeout") ? u.getAttribute("smc_timeout") : "60", "sendto_phonenumber",
                phone.length() > 7 ? phone.substring(0, 3) + "****" + phone.substring(7) : phone);
    }

    private Reply captcha(Session s) throws IOException {
        if (s == null) {
            s = new Session("c" + Long.toHexString(random.nextLong()));
            sessions.put(s.id, s);
        }
        pendingCookie = s.id;
        s.captcha = String.format("%04d", random.nextInt(10000));
        issue("captcha", s.user == null ? "-" : s.user.getAttribute("name"), s.captcha);
        Reply r = new Reply();
        r.type = "image/gif";
        r.body = gif(s.captcha);
        return r;
    }

    private Reply wrongCode(Session s) {
        if (s != null) {
            s.captcha = null;
        }
        return error(ERR_CODE, "wrong verification code");
    }

    private void issue(String kind, String user, String code) {
        lastCodes.put(kind + " " + user, code);
        try (FileWriter w = new FileWriter(new File(stateDir, "codes.txt"), true)) {
            w.write(kind + " " + user + " " + code + "\n");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Six-digit time token (30 s steps) from the user's token_seed, as a hardware token shows it. */
    private static String token(Element u, int offset) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(u.getAttribute("token_seed").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        long counter = System.currentTimeMillis() / 30000 + offset;
        byte[] h = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(counter).array());
        int o = h[h.length - 1] & 0xf;
        int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
        return String.format("%06d", bin % 1000000);
    }

    /** The code drawn as seven-segment digits. */
    static byte[] gif(String code) throws IOException {
        int[][] segs = {{1, 1, 1, 0, 1, 1, 1}, {0, 0, 1, 0, 0, 1, 0}, {1, 0, 1, 1, 1, 0, 1}, {1, 0, 1, 1, 0, 1, 1},
                {0, 1, 1, 1, 0, 1, 0}, {1, 1, 0, 1, 0, 1, 1}, {1, 1, 0, 1, 1, 1, 1}, {1, 0, 1, 0, 0, 1, 0},
                {1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 0, 1, 1}};
        // segment rectangles in a 12x20 cell: top, upper left, upper right, middle, lower left, lower right, bottom
        int[][] rects = {{2, 1, 8, 2}, {1, 2, 2, 8}, {9, 2, 2, 8}, {2, 9, 8, 2}, {1, 10, 2, 8}, {9, 10, 2, 8}, {2, 17, 8, 2}};
        BufferedImage img = new BufferedImage(code.length() * 14 + 4, 24, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                img.setRGB(x, y, 0xffffff);
            }
        }
        for (int i = 0; i < code.length(); i++) {
            int[] on = segs[code.charAt(i) - '0'];
            for (int k = 0; k < 7; k++) {
                if (on[k] == 0) {
                    continue;
                }
                int[] rc = rects[k];
                for (int x = 0; x < rc[2]; x++) {
                    for (int y = 0; y < rc[3]; y++) {
                        img.setRGB(3 + i * 14 + rc[0] + x, 2 + rc[1] + y, 0x1a237e);
                    }
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "gif", out);
        return out.toByteArray();
    }

    /** INTERGRATION_INFO: the user's granted resources with SSO entries, tunnels and DNS. */
    private Element integrationInfo(Session s) throws Exception {
        Element info = data.createElement("INTERGRATION_INFO");
        Element v = data.createElement("VERSION");
        v.setAttribute("major", root.getAttribute("major"));
        v.setAttribute("minor", root.getAttribute("minor"));
        info.appendChild(v);
        Element session = data.createElement("SESSION");
        session.setAttribute("id", s.id);
        session.setAttribute("collect_machineinfo", "1".equals(s.user.getAttribute("collect")) ? "1" : "0");
        session.setAttribute("detect_interval", root.getAttribute("detect_interval").isEmpty() ? "30" : root.getAttribute("detect_interval"));
        info.appendChild(session);
        Element user = data.createElement("USER");
        String name = s.user.getAttribute("name");
        user.setAttribute("name", name);
        // the user's login methods: 1 password, 2 certificate
        user.setAttribute("type", Integer.toString((s.user.getAttribute("password").isEmpty() ? 0 : 1)
                | (s.user.getAttribute("cert_subject").isEmpty() ? 0 : 2)));
        user.setAttribute("internet-access", "1");
        user.setAttribute("modify_flag", s.user.getAttribute("phone").isEmpty() ? "0" : "1");
        info.appendChild(user);
        Element list = data.createElement("RESOURCE_LIST");
        Set<String> granted = granted(s.user);
        Element src = children(root, "RESOURCE_LIST").get(0);
        for (Element res : children(src, null)) {
            if (res.getNodeName().equals("NC_RESOURCE")) {
                Element nc = data.createElement("NC_RESOURCE");
                for (Element t : children(res, null)) {
                    if (t.getNodeName().equals("IKE") || granted.contains(t.getAttribute("tunnel-name"))) {
                        nc.appendChild(encoded(t));
                    }
                }
                if (nc.getElementsByTagName("TUNNEL").getLength() > 0) {
                    Element vip = data.createElement("PRIVATE-IP");
                    vip.setAttribute("ip", s.user.getAttribute("vip"));
                    nc.insertBefore(vip, nc.getFirstChild());
                    list.appendChild(nc);
                }
            } else if (granted.contains(res.getAttribute("mapid"))) {
                Element e = encoded(res);
                String[] entry = ssoOf(name).get(res.getAttribute("mapid"));
                if (entry != null) {
                    e.setAttribute("sso_name", entry[0]);
                    e.setAttribute("sso_pwd", Base64.getEncoder().encodeToString(ssoCrypt(entry[1].getBytes(StandardCharsets.UTF_8), true)));
                }
                list.appendChild(e);
            }
        }
        info.appendChild(list);
        info.appendChild(children(root, "DNS_INFO").get(0).cloneNode(true));
        return info;
    }

    /** A copy with uri/SHORTCUT texts and commands Base64-encoded, as the client decodes them. */
    private Element encoded(Element e) {
        Element c = (Element) e.cloneNode(true);
        List<Element> all = new ArrayList<>();
        all.add(c);
        NodeList nested = c.getElementsByTagName("*");
        for (int i = 0; i < nested.getLength(); i++) {
            all.add((Element) nested.item(i));
        }
        for (Element x : all) {
            for (String attr : x.getNodeName().equals("SHORTCUT") ? new String[]{"name", "path"} : new String[]{"uri", "cmd"}) {
                if (x.hasAttribute(attr)) {
                    x.setAttribute(attr, Base64.getEncoder().encodeToString(x.getAttribute(attr).getBytes(StandardCharsets.UTF_8)));
                }
            }
        }
        return c;
    }

    /** AES/CBC with the stand-in's own key; the IV leads the encrypted bytes. */
    public static byte[] ssoCrypt(byte[] in, boolean encrypt) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec key = new SecretKeySpec(SSO_KEY, "AES");
        if (encrypt) {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] body = c.doFinal(in);
            byte[] out = Arrays.copyOf(iv, 16 + body.length);
            System.arraycopy(body, 0, out, 16, body.length);
            return out;
        }
        c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, 16));
        return c.doFinal(in, 16, in.length - 16);
    }

    private Set<String> granted(Element u) {
        return new HashSet<>(Arrays.asList(u.getAttribute("resources").split(",")));
    }

    private Element resource(String mapid) {
        for (Element res : children(children(root, "RESOURCE_LIST").get(0), null)) {
            if (!mapid.isEmpty() && mapid.equals(res.getAttribute("mapid"))) {
                return res;
            }
        }
        return null;
    }

    private Element tunnel(String name) {
        NodeList ts = root.getElementsByTagName("TUNNEL");
        for (int i = 0; i < ts.getLength(); i++) {
            if (((Element) ts.item(i)).getAttribute("tunnel-name").equals(name)) {
                return (Element) ts.item(i);
            }
        }
        return null;
    }

    private Map<String, String[]> ssoOf(String user) {
        return sso.computeIfAbsent(user, k -> new HashMap<>());
    }

    private Set<String> terminalsOf(Element u) {
        return terminals.computeIfAbsent(u.getAttribute("name"), k -> new HashSet<>());
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> out = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && (name == null || n.getNodeName().equals(name))) {
                out.add((Element) n);
            }
        }
        return out;
    }

    private static String arg(List<String> a, int i) {
        return i < a.size() ? a.get(i) : "";
    }

    private static String cookie(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String line : cookies) {
                for (String c : line.split(";")) {
                    String[] kv = c.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(COOKIE)) {
                        return kv[1];
                    }
                }
            }
        }
        return "";
    }

    private static List<String> form(HttpExchange ex) throws IOException {
        List<String> out = new ArrayList<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && (kv[0].equals("a") || kv[0].equals("name"))) {
                out.add(URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return out;
    }

    private Element wrap(Element child) {
        Element r = data.createElement("RESPONSE");
        r.appendChild(child);
        return r;
    }

    private Reply ok(String... attrs) {
        return error(0, null, attrs);
    }

    private Reply error(int code, String msg, String... attrs) {
        Element e = data.createElement("RESULT");
        e.setAttribute("code", String.format("0x%08x", code));
        if (msg != null) {
            e.setAttribute("msg", msg);
        }
        for (int i = 0; i + 1 < attrs.length; i += 2) {
            e.setAttribute(attrs[i], attrs[i + 1]);
        }
        return xml(wrap(e));
    }

    private Reply xml(Element e) {
        try {
            StringWriter w = new StringWriter();
            javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            t.transform(new DOMSource(e), new StreamResult(w));
            Reply r = new Reply();
            r.body = w.toString().getBytes(StandardCharsets.UTF_8);
            return r;
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Run by hand: [port (0 = free)] [data file]; prints the port and the state folder. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        InputStream in = args.length > 1 ? new FileInputStream(args[1]) : GatewayServer.class.getResourceAsStream("/gateway/gateway.xml");
        GatewayServer gw = new GatewayServer(in, Files.createTempDirectory("gateway").toFile());
        gw.start(port);
        System.out.println("gateway stand-in on 127.0.0.1:" + gw.getPort() + ", codes in " + new File(gw.getStateDir(), "codes.txt"));
    }
}
