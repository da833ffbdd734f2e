/*
 * Feeds gateway replies straight into AuthService's parsers and checks what they leave in
 * AuthStateManager, VpnProfile and UserProfile. Each respond call passes an XML body with the
 * state the request was sent in, typed text/xml with status 200. It then idles the main looper so
 * posted state changes land before the assertions. The tests cover result codes turned into next
 * states or errors, the integration reply that fills the resources, the register member list, the
 * version reply that sets password encodings, and the DNS reply. The service is built but never
 * created or started, and all calls share the SDK singletons.
 */
package com.torbezo.trustaccess.sdks.logic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.torbezo.trustaccess.sdks.BaseRequest;
import com.torbezo.trustaccess.sdks.ByteUtils;
import com.torbezo.trustaccess.sdks.VSGService;
import com.torbezo.trustaccess.sdks.data.profile.TcpResourceInfo;
import com.torbezo.trustaccess.sdks.data.profile.UserProfile;
import com.torbezo.trustaccess.sdks.data.profile.VpnProfile;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager.AuthState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthServiceResponseTest {

    private AuthService service;
    /**
     * The manager is a singleton, so state written by one respond is still there for the next
     * assertion.
     */
    private final AuthStateManager states = AuthStateManager.getStateManager();

    @Before
    public void setUp() {
        VSGService.getInstance().initContext(RuntimeEnvironment.getApplication());
        service = Robolectric.buildService(AuthService.class).get();
    }

    private void respond(AuthState state, String xml) {
        // The state argument tells the parser which request this reply answers. The same code can
        // lead to different states: 0x00000000 after an SMS request starts a countdown, but after
        // a password auth it fetches resources.
        service.authResponseParse(state, xml.getBytes(), "text/xml".getBytes(), 200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String response(String code, String extra) {
        // Builds a minimal reply. For example, response("0x00000000", "") gives <RESPONSE><RESULT
        // code="0x00000000" /></RESPONSE>, and extra attributes go after the code.
        return "<RESPONSE><RESULT code=\"" + code + "\" " + extra + "/></RESPONSE>";
    }

    @Test
    public void responseCodesBecomeAuthStates() {
        respond(AuthState.BEGIN_TO_PASSWORD_AUTH, response("0x00000004", ""));
        assertEquals(AuthState.NEED_DYNAMIC_TOKEN, states.getAuthState());
        respond(AuthState.BEGIN_TO_PASSWORD_AUTH, response("0x00010001", ""));
        assertEquals(AuthState.NEED_USERNAMEPASSWORD_CHALLENGE_AUTH, states.getAuthState());
        respond(AuthState.BEGIN_TO_AUTH, response("0x80000064", "msg=\"ip\""));
        assertEquals(AuthState.NEED_COMMIT_TERMINAL_INFO, states.getAuthState());
        assertEquals("ip", states.getAuthMsg());
        // The timeout and the phone number are read from the RESULT element's attributes and kept
        // as static values on AuthService.
        respond(AuthState.BEGIN_TO_SEND_SMS_REQUEST, response("0x00000000", "smc_timeout=\"60\" sendto_phonenumber=\"138****0000\""));
        assertEquals(AuthState.BEGIN_TO_SMS_COUNT_DOWN, states.getAuthState());
        assertEquals(60, AuthService.getSmsTimeout());
        assertEquals("138****0000", AuthService.getSendtoPhoneNumber());

        // The error is cleared first, so the assertions see only the code and message this reply
        // sets.
        states.clearAuthError();
        respond(AuthState.BEGIN_TO_CERT_AUTH, response("0x8000001c", "msg=\"bad cert\""));
        assertEquals(0x8000001c, states.getAuthErrorCode());
        assertEquals("bad cert", states.getAuthMsg());

        // success: AUTH_SUCCESS, then the resources are fetched with DefaultVsgParam
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        respond(AuthState.BEGIN_TO_PASSWORD_AUTH, response("0x00000000", ""));
        assertEquals(AuthState.GET_INTERGRATION_XML, states.getAuthState());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The follow-up request travels as a serializable BaseRequest extra under KEY_VSG_PARARM.
        // Its data holds MSG_DEFAULT_VSG_PARAM as bytes, read back with ByteUtils.toInt.
        BaseRequest request = (BaseRequest) next.getSerializableExtra(AuthService.KEY_VSG_PARARM);
        assertEquals(AuthState.GET_INTERGRATION_XML, request.state);
        assertEquals(BaseRequest.MSG_DEFAULT_VSG_PARAM, ByteUtils.toInt(request.data));
    }

    @Test
    public void intergrationInfoFillsTheResources() {
        // One reply exercises each list: an intranet range, a web resource, two TCP/UDP resources,
        // one NC tunnel with its IKE block, and an IPv6 host entry.
        respond(AuthState.GET_INTERGRATION_XML, "<INTERGRATION_INFO><VERSION major=\"2\" minor=\"0\"/><SESSION id=\"s1\"/>"
                + "<INTRANET_LIST><ITEM ip=\"10.1.0.0\" mask=\"255.255.0.0\"/></INTRANET_LIST><RESOURCE_LIST>"
                + "<WEB_RESOURCE name=\"OA\" mapid=\"w1\" uri=\"L29h\"/>"
                + "<TCPUDP_RESOURCE name=\"db\" mapid=\"t1\" addr=\"10.1.2.3\" port=\"5432\"/>"
                + "<TCPUDP_RESOURCE name=\"mail\" mapid=\"t2\" addr=\"mail.corp.example\" port=\"25\"/>"
                + "<NC_RESOURCE><TUNNEL tunnel-name=\"office\"><IKE><Exchange mode=\"main\"/><ISAKMP-SA><PROPOSAL><TRANSFORMS>"
                + "<TRANSFORM enc=\"aes256\"/></TRANSFORMS></PROPOSAL></ISAKMP-SA></IKE></TUNNEL></NC_RESOURCE>"
                + "</RESOURCE_LIST><DNS_INFO><HOST_LIST><HOST_ITEM host=\"v6.corp.example\" ipv6=\"fd00::20\"/></HOST_LIST></DNS_INFO>"
                + "</INTERGRATION_INFO>");
        VpnProfile profile = VpnProfile.getVpnProfile();
        assertEquals("s1", profile.getSessionId());
        assertEquals(1, profile.getIntranetInfos().size());
        assertEquals(1, profile.getWebResourceInfos().size());
        // The stored uri differs from the raw uri attribute, and the stored form is what is
        // checked.
        assertEquals("/oa", profile.getWebResourceInfos().get(0).getUri());
        TcpResourceInfo db = profile.getTcpResourceInfos().get(0);
        TcpResourceInfo mail = profile.getTcpResourceInfos().get(1);
        assertEquals("10.1.2.3", db.getTcpUdpAddrInfo().get(0).getAddr());
        // An IP addr goes to the address list while a host name goes to the domain list, leaving
        // mail's address list empty.
        assertEquals("mail.corp.example", mail.getTcpUdpDomainInfos().get(0));
        assertEquals(0, mail.getTcpUdpAddrInfo().size());
        // a tunnel's own IKE settings stay together on it
        assertEquals(1, profile.getNcTunnelInfos().size());
        // The Exchange mode and the transform's enc are both read from inside the tunnel's IKE
        // block and stored on that tunnel.
        assertEquals("main", profile.getNcTunnelInfos().get(0).getMode());
        assertEquals("aes256", profile.getNcTunnelInfos().get(0).getIke().getEnc());
        assertEquals("v6.corp.example", profile.getHostItemInfos().get(0).getHost());
        assertEquals(AuthState.GET_INTERGRATION_XML_SUCCESS, states.getAuthState());
        // A parsed integration reply also puts the user on line, not just the auth state.
        assertEquals(AuthStateManager.UserState.ON_LINE, states.getUserState());
    }

    @Test
    public void registerInfoListsTheMembersToFillIn() {
        respond(AuthState.BEGIN_TO_GET_REGISTERINFO_AUTH, "<REGISTER_INFO><MEMBER_LIST>"
                + "<REGISTER_MEMBER name=\"dept\" type=\"text\" required=\"on\"/>"
                + "<REGISTER_MEMBER name=\"os\" type=\"radio\" input_count=\"2\" value=\"a;b\"/>"
                + "</MEMBER_LIST></REGISTER_INFO>");
        // Members are kept in reply order, each with its own name and type, whether or not its
        // optional attributes appear.
        assertEquals(2, VpnProfile.getVpnProfile().getTerminalRegisterInfos().size());
        assertEquals("dept", VpnProfile.getVpnProfile().getTerminalRegisterInfos().get(0).getName());
        assertEquals("radio", VpnProfile.getVpnProfile().getTerminalRegisterInfos().get(1).getType());
        assertEquals(AuthState.GET_REGISTERINFO_AUTH_SUCCESS, states.getAuthState());
    }

    @Test
    public void versionSetsThePasswordEncodings() {
        // The URL named pwdchange sets the change-password encoding, and the one named passsword
        // sets the auth encoding. As asserted, encrypt_type 0 gives PLAIN and 1 gives BASE64.
        respond(AuthState.CONNECTING_SEVER, "<VERSION major=\"2\" minor=\"1\">"
                + "<URL name=\"pwdchange\" encrypt_type=\"0\"/><URL name=\"passsword\" encrypt_type=\"1\"/></VERSION>");
        UserProfile user = UserProfile.getUserProfile();
        assertEquals(2, user.getVersionMajor());
        assertEquals(1, user.getVersionMinor());
        assertEquals(UserProfile.SUPPORTENTRYPT_TYPE.ENCRYPT_TYPE_PLAIN, user.getSupportPwdChangeType());
        assertEquals(UserProfile.SUPPORTENTRYPT_TYPE.ENCRYPT_TYPE_BASE64, user.getSupportPwdAuthType());
        assertEquals(AuthState.CONNECTING_SERVER_SUCCESS, states.getAuthState());
    }

    @Test
    public void dnsInfoFillsDomainIpAndIpv6() {
        // Each buffer and one-element length array works as an out parameter. The parser copies a
        // value into its buffer and writes its length, so only that many bytes are read back.
        byte[] domain = new byte[64], ip = new byte[64], ipv6 = new byte[64];
        int[] domainLen = new int[1], ipLen = new int[1], ipv6Len = new int[1];
        // Pairs are separated by semicolons and keys end in '='. The ipv6 value keeps its colons
        // intact.
        service.dnsInfoResponseParse("domain=corp.example; ip=10.1.0.10; ipv6=fd00::10".getBytes(), domain, domainLen, ip, ipLen, ipv6, ipv6Len);
        assertEquals("corp.example", new String(domain, 0, domainLen[0]));
        assertEquals("10.1.0.10", new String(ip, 0, ipLen[0]));
        assertEquals("fd00::10", new String(ipv6, 0, ipv6Len[0]));
    }
}
