/*
 * Turns DOM node lists from server XML replies into client state: most methods write into the
 * VpnProfile and UserProfile singletons, parseResultParams returns a map, and
 * parsePasswordSettings also passes password types to AuthService. parseProfileNodes dispatches on
 * each top-level element name. parseWebResource, parseWebvpnResource and parseTcpResource build
 * standalone resource objects that the caller then adds. NC_RESOURCE tunnels are built in place in
 * the profile's tunnel list, where parseTunnelInfo, parseTransforms, parseRouteNodes,
 * addSecureRoute and the item helpers find tunnels by index, most often the last one. Several
 * branches test the major version stored by an earlier VERSION element, so that element has to be
 * processed before the ones it governs. Integer attributes go through Integer.parseInt, so a
 * non-numeric value throws NumberFormatException out of the call and leaves everything already
 * stored in place.
 */
package com.torbezo.trustaccess.sdks;

import android.util.Log;

import com.torbezo.trustaccess.sdks.data.profile.CsAddrInfo;
import com.torbezo.trustaccess.sdks.data.profile.GroupResourceInfo;
import com.torbezo.trustaccess.sdks.data.profile.HostItem;
import com.torbezo.trustaccess.sdks.data.profile.InternetExceptionInfo;
import com.torbezo.trustaccess.sdks.data.profile.IntranetInfo;
import com.torbezo.trustaccess.sdks.data.profile.NcTunnelInfo;
import com.torbezo.trustaccess.sdks.data.profile.RemoteResourceInfo;
import com.torbezo.trustaccess.sdks.data.profile.SecureRouteInfo;
import com.torbezo.trustaccess.sdks.data.profile.SecureRouteInfoItem;
import com.torbezo.trustaccess.sdks.data.profile.TcpResourceInfo;
import com.torbezo.trustaccess.sdks.data.profile.TcpUdpAddrInfo;
import com.torbezo.trustaccess.sdks.data.profile.TerminalRegisterInfo;
import com.torbezo.trustaccess.sdks.data.profile.Transform;
import com.torbezo.trustaccess.sdks.data.profile.UserProfile;
import com.torbezo.trustaccess.sdks.data.profile.VpnProfile;
import com.torbezo.trustaccess.sdks.data.profile.WebResourceInfo;
import com.torbezo.trustaccess.sdks.data.profile.WebShortCutInfo;
import com.torbezo.trustaccess.sdks.data.profile.WebvpnResourceInfo;
import com.torbezo.trustaccess.sdks.logic.AuthService;
import com.torbezo.trustaccess.sdks.tools.Utils;

import java.util.HashMap;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every member is static and the class holds no per-instance state, so all parsed data ends up in
 * the profile singletons, in AuthService or in the returned map.
 */
public class VpnProfileXmlParser {
    /**
     * Put in front of the text of the error messages logged below under the tag "q1", so each
     * message also carries that tag followed by a colon.
     */
    public static final String LOG_PREFIX = "q1" + ":";
    public static final Object lockObj = new Object();
    /**
     * The ten attribute names that parseResultParams copies, in lookup order; an attribute whose
     * name is not in this array is never copied, even when the server sends it.
     */
    public static final String[] resultParamKeys = {
            "code",
            "msg",
            "sid_name",
            "status",
            "len",
            "url",
            "dateGmt",
            "smc_timeout",
            "hostid",
            "sendto_phonenumber"
    };

    /**
     * Walks the top-level elements of a profile reply once, in document order, and hands each
     * known element name to its own branch; unknown names are ignored. Each branch writes into the
     * profile singletons as it goes, so an exception partway through leaves the earlier elements
     * stored. The version checks inside RESOURCE_LIST read whatever major version is stored at
     * that moment, so a VERSION element later in the same list does not affect resources already
     * parsed.
     */
    public static void parseProfileNodes(NodeList nodes) {
        int length = nodes.getLength();
        // The VERSION and USER branches write through these locals, which are fetched once before
        // the loop.
        VpnProfile vpnProfile = VpnProfile.getVpnProfile();
        UserProfile userProfile = UserProfile.getUserProfile();
        for (int i = 0; i < length; i++) {
            Node child = nodes.item(i);
            // Text, comment and other non-element children such as whitespace between tags are
            // skipped here, so only real elements reach the switch.
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            String nodeName = child.getNodeName();
            switch (nodeName) {
                // Collects intranet address entries. Each ITEM needs both an ip and a mask
                // attribute, and an ITEM that lacks either one is dropped without a log message.
                case "INTRANET_LIST": {
                    NodeList items = child.getChildNodes();
                    int count = items.getLength();
                    for (int j = 0; j < count; j++) {
                        Node item = items.item(j);
                        String itemName = item.getNodeName();
                        // No node-type check is needed in this loop: DOM text nodes are named
                        // "#text", so they fail this name test.
                        if (itemName.equals("ITEM")) {
                            NamedNodeMap attrs = item.getAttributes();
                            Node ip = attrs.getNamedItem("ip");
                            Node mask = attrs.getNamedItem("mask");
                            if (mask != null && ip != null) {
                                VpnProfile.getVpnProfile().addIntranetInfo(new IntranetInfo(ip.getNodeValue(), mask.getNodeValue()));
                            }
                        }
                    }
                    break;
                }
                // Reads the session id and two integer settings. Any attribute that is absent
                // leaves the earlier value in the profile unchanged.
                case "SESSION": {
                    userProfile = UserProfile.getUserProfile();
                    NamedNodeMap attrs = child.getAttributes();
                    Node attrNode = attrs.getNamedItem("id");
                    if (attrNode != null) {
                        VpnProfile.getVpnProfile().setSessionId(attrNode.getNodeValue());
                    }

                    attrNode = attrs.getNamedItem("collect_machineinfo");
                    if (attrNode != null) {
                        userProfile.setNeedCollectMachineInfo(Integer.parseInt(attrNode.getNodeValue()));
                    }

                    attrNode = attrs.getNamedItem("detect_interval");
                    if (attrNode != null) {
                        userProfile.setDetectInterval(Integer.parseInt(attrNode.getNodeValue()));
                    }
                    break;
                }
                // Each child element is one resource. Children whose names match no case are
                // ignored. The profile is fetched again for each child, and the merge calls run
                // after the loop so that they see every resource from this list.
                case "RESOURCE_LIST": {
                    NodeList resourceNodes = child.getChildNodes();
                    int resourceCount = resourceNodes.getLength();
                    for (int r = 0; r < resourceCount; r++) {
                        Node node = resourceNodes.item(r);
                        if (node.getNodeType() != Node.ELEMENT_NODE) {
                            continue;
                        }
                        VpnProfile profile = VpnProfile.getVpnProfile();
                        String resourceName = node.getNodeName();
                        switch (resourceName) {
                            case "WEB_RESOURCE":
                                WebResourceInfo webResource = parseWebResource(node);
                                profile.addWebResourceInfo(webResource);
                                break;
                            case "WEBVPN_RESOURCE":
                                WebvpnResourceInfo wvpnResource = parseWebvpnResource(node);
                                profile.addWebvpnResourceInfo(wvpnResource);
                                break;
                            case "TCPUDP_RESOURCE":
                                // False marks this TCP/UDP resource as a top-level one; the same
                                // parser is called with true for resources nested in a
                                // GROUP_RESOURCE.
                                TcpResourceInfo tcpResource = parseTcpResource(node, false);
                                profile.addTcpResourceInfo(tcpResource);
                                break;
                            // Builds tunnels in place in the profile's tunnel list. Below major
                            // version 1 the NC_RESOURCE element itself opens a new tunnel and
                            // supplies its status, authority and cmd. From version 1 on, each
                            // TUNNEL child supplies those values instead.
                            case "NC_RESOURCE":
                                if (profile.getVersionMajor() < 1) {
                                    NcTunnelInfo tunnelInfo = new NcTunnelInfo();
                                    profile.addNcTunnelInfo(tunnelInfo);
                                    parseTunnelAttributes(node, tunnelInfo);
                                }

                                // Children are TUNNEL, IKE and PRIVATE-IP elements; any other
                                // element name falls to the default case and is skipped.
                                NodeList childs = node.getChildNodes();
                                int size = childs.getLength();
                                for (int j = 0; j < size; j++) {
                                    Node tunnelChild = childs.item(j);
                                    if (tunnelChild.getNodeType() != Node.ELEMENT_NODE) {
                                        continue;
                                    }
                                    String childName = tunnelChild.getNodeName();
                                    switch (childName) {
                                        case "TUNNEL":
                                            NcTunnelInfo newTunnelInfo;
                                            // Picks the tunnel that this TUNNEL element fills.
                                            // From version 1 on, a lone unnamed tunnel (for
                                            // example one appended by an IKE element parsed just
                                            // before, with pos 0) is reused and gets its name
                                            // here. Below version 1 the tunnel opened for this
                                            // NC_RESOURCE is reused. Otherwise a new tunnel is
                                            // appended. In all three cases the chosen tunnel is
                                            // the last one in the list.
                                            if (profile.getVersionMajor() >= 1 && profile.getNcTunnelInfos().size() == 1 && profile.getNcTunnelInfos().get(0).getName() == null) {
                                                newTunnelInfo = profile.getNcTunnelInfos().get(0);
                                            } else if (profile.getVersionMajor() < 1) {
                                                newTunnelInfo = profile.getNcTunnelInfos().get(profile.getNcTunnelInfos().size() - 1);
                                            } else {
                                                newTunnelInfo = new NcTunnelInfo();
                                                profile.addNcTunnelInfo(newTunnelInfo);
                                            }

                                            NamedNodeMap attrs = tunnelChild.getAttributes();
                                            Node attrNode = attrs.getNamedItem("tunnel-name");
                                            if (attrNode != null) {
                                                newTunnelInfo.setName(attrNode.getNodeValue());
                                            } else {
                                                Log.e("q1", LOG_PREFIX + "Cann't find the tunnel-name!");
                                            }

                                            attrNode = attrs.getNamedItem("negotiate-mode");
                                            if (attrNode != null) {
                                                newTunnelInfo.setNegotiateMode(Integer.parseInt(attrNode.getNodeValue()));
                                            }

                                            attrNode = attrs.getNamedItem("display");
                                            if (attrNode != null) {
                                                // Only the value 1 makes the tunnel displayed. 0, 2
                                                // or any other integer hides it; a non-integer
                                                // throws.
                                                int display = Integer.parseInt(attrNode.getNodeValue());
                                                if (display != 1) {
                                                    newTunnelInfo.setDisplay(false);
                                                } else {
                                                    newTunnelInfo.setDisplay(true);
                                                }
                                            }

                                            // From version 1 on, status, authority and cmd come
                                            // from the TUNNEL element. parseTunnelAttributes
                                            // resets status to 0 when the attribute is absent.
                                            if (VpnProfile.getVpnProfile().getVersionMajor() >= 1) {
                                                parseTunnelAttributes(tunnelChild, newTunnelInfo);
                                            }

                                            // Authority and cmd are read from the same TUNNEL
                                            // attributes again, so below version 1 they override
                                            // the values that the NC_RESOURCE element supplied.
                                            attrNode = attrs.getNamedItem("authority");
                                            if (attrNode != null) {
                                                newTunnelInfo.setAuthority(Integer.parseInt(attrNode.getNodeValue()));
                                            }

                                            attrNode = attrs.getNamedItem("family");
                                            // The family defaults to 4 for each tunnel and is
                                            // replaced only when a family attribute is present.
                                            newTunnelInfo.setFamliy(4);
                                            if (attrNode != null) {
                                                newTunnelInfo.setFamliy(Integer.parseInt(attrNode.getNodeValue()));
                                            }

                                            attrNode = attrs.getNamedItem("cmd");
                                            if (attrNode != null) {
                                                newTunnelInfo.setCmd(attrNode.getNodeValue());
                                            }

                                            // Child IKE and EXTENSIONS elements are read next.
                                            // Both write into the last tunnel, which, as shown
                                            // above, is the tunnel this TUNNEL element fills.
                                            NodeList tunnelNodes = tunnelChild.getChildNodes();
                                            int childLength = tunnelNodes.getLength();
                                            for (int k = 0; k < childLength; k++) {
                                                Node tnode = tunnelNodes.item(k);
                                                String tunnelName = tnode.getNodeName();
                                                switch (tunnelName) {
                                                    case "IKE":
                                                        // The IKE data goes to the last tunnel, the one
                                                        // named above.
                                                        parseTunnelInfo(tnode, profile.getNcTunnelInfos().size() - 1);
                                                        break;
                                                    // parseRouteNodes takes no index; its route helpers
                                                    // work on the last tunnel, which here is
                                                    // newTunnelInfo.
                                                    case "EXTENSIONS":
                                                        parseRouteNodes(tnode);
                                                        break;
                                                }
                                            }
                                            // From version 1 on, every tunnel after the first gets
                                            // the first tunnel's mode, pre-shared key and DPD
                                            // values, and copyTransform is called on the IKE and
                                            // IPsec transforms of both tunnels. With three
                                            // tunnels, the third takes tunnel 0's values right
                                            // after its own TUNNEL element is parsed.
                                            int count = profile.getNcTunnelInfos().size();
                                            if (profile.getVersionMajor() >= 1 && count > 1) {
                                                NcTunnelInfo lastTunnel = profile.getNcTunnelInfos().get(count - 1);
                                                lastTunnel.getIke().copyTransform(lastTunnel.getIke(), profile.getNcTunnelInfos().get(0).getIke());//copy ike
                                                lastTunnel.getIpsec().copyTransform(lastTunnel.getIpsec(), profile.getNcTunnelInfos().get(0).getIpsec());//copy ipsec
                                                lastTunnel.setMode(profile.getNcTunnelInfos().get(0).getMode());
                                                lastTunnel.setPrekey(profile.getNcTunnelInfos().get(0).getPrekey());
                                                lastTunnel.setDpddelay(profile.getNcTunnelInfos().get(0).getDpddelay());
                                                lastTunnel.setDpdtimeout(profile.getNcTunnelInfos().get(0).getDpdtimeout());
                                            }
                                            break;
                                        // An IKE element directly under NC_RESOURCE always fills
                                        // tunnel 0. From version 1 on, when the list is still
                                        // empty, parseTunnelInfo appends a new tunnel at index 0
                                        // for it.
                                        case "IKE":
                                            parseTunnelInfo(tunnelChild, 0);
                                            break;
                                        // The ip attribute is read after addr, so when both are
                                        // present the virtual address is set from ip.
                                        case "PRIVATE-IP":
                                            attrs = tunnelChild.getAttributes();
                                            attrNode = attrs.getNamedItem("addr");
                                            if (attrNode != null) {
                                                VpnProfile.getVpnProfile().setVip(attrNode.getNodeValue());
                                            }

                                            attrNode = attrs.getNamedItem("ip");
                                            if (attrNode != null) {
                                                VpnProfile.getVpnProfile().setVip(attrNode.getNodeValue());
                                            }

                                            attrNode = attrs.getNamedItem("ipv6");
                                            if (attrNode != null) {
                                                VpnProfile.getVpnProfile().setVipv6(attrNode.getNodeValue());
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            // A group takes its name, mapid, status and authority from its
                            // attributes, and its member resources from child elements parsed by
                            // the same helpers used for top-level resources.
                            case "GROUP_RESOURCE":
                                GroupResourceInfo group = new GroupResourceInfo();

                                NamedNodeMap attrs = node.getAttributes();
                                Node attrNode = attrs.getNamedItem("name");
                                if (attrNode != null) {
                                    group.setName(attrNode.getNodeValue());
                                }

                                attrNode = attrs.getNamedItem("mapid");
                                if (attrNode != null) {
                                    group.setMapid(attrNode.getNodeValue());
                                }

                                attrNode = attrs.getNamedItem("status");
                                if (attrNode != null) {
                                    String status = attrNode.getNodeValue();
                                    group.setStatus(Integer.parseInt(status));
                                }

                                attrNode = attrs.getNamedItem("authority");
                                if (attrNode != null) {
                                    group.setAuthofity(Integer.parseInt(attrNode.getNodeValue()));
                                }

                                // Each member resource also sets the group's type, so the last
                                // member decides it: a group holding a WEB_RESOURCE followed by a
                                // TCPUDP_RESOURCE ends up with TYPE_TCPRESOURCE.
                                NodeList resources = node.getChildNodes();
                                int number = resources.getLength();
                                for (int k = 0; k < number; k++) {
                                    Node tuple = resources.item(k);
                                    if (tuple.getNodeType() != Node.ELEMENT_NODE) {
                                        continue;
                                    }
                                    String tupleName = tuple.getNodeName();
                                    switch (tupleName) {
                                        case "WEB_RESOURCE":
                                            group.addWebResourceInfo(parseWebResource(tuple));
                                            group.setWebOrTcp(GroupResourceInfo.GroupResourceType.TYPE_WEBRESOURCE);
                                            break;
                                        case "WEBVPN_RESOURCE":
                                            group.addWebvpnResourceInfo(parseWebvpnResource(tuple));
                                            group.setWebOrTcp(GroupResourceInfo.GroupResourceType.TYPE_WEBVPNRESOURCE);
                                            break;
                                        case "TCPUDP_RESOURCE":
                                            // True marks the TCP/UDP resource as part of a group;
                                            // top-level TCP/UDP resources are parsed with false.
                                            TcpResourceInfo tcp = parseTcpResource(tuple, true);
                                            group.addTcpResourceInfo(tcp);
                                            group.setWebOrTcp(GroupResourceInfo.GroupResourceType.TYPE_TCPRESOURCE);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // The group is added even when it has no member resources.
                                profile.addGroupResourceInfos(group);
                                break;
                            // A remote resource gets its server addresses from two places. The
                            // first can be the element's own addr and port, and more can come from
                            // REMOTE_ADDR children. An address is added only when both addr and
                            // port are present.
                            case "REMOTE_RESOURCE":
                                RemoteResourceInfo remote = new RemoteResourceInfo();

                                NamedNodeMap remoteAtts = node.getAttributes();
                                Node remoteAttr = remoteAtts.getNamedItem("name");
                                if (remoteAttr != null) {
                                    remote.setName(remoteAttr.getNodeValue());
                                }

                                remoteAttr = remoteAtts.getNamedItem("mapid");
                                if (remoteAttr != null) {
                                    remote.setMapid(remoteAttr.getNodeValue());
                                }

                                Node addr = remoteAtts.getNamedItem("addr");
                                Node port = remoteAtts.getNamedItem("port");
                                if (addr != null && port != null) {
                                    CsAddrInfo csinfo = new CsAddrInfo();
                                    csinfo.setAddr(addr.getNodeValue());
                                    csinfo.setPort(port.getNodeValue());
                                    remote.addCsAddrInfo(csinfo);
                                }

                                remoteAttr = remoteAtts.getNamedItem("authority");
                                if (remoteAttr != null) {
                                    remote.setAuthority(Integer.parseInt(remoteAttr.getNodeValue()));
                                }

                                remoteAttr = remoteAtts.getNamedItem("status");
                                if (remoteAttr != null) {
                                    remote.setStatus(Integer.parseInt(remoteAttr.getNodeValue()));
                                }

                                // This loop has no node-type check. Text nodes are named "#text"
                                // and so fall to the default case.
                                NodeList remotes = node.getChildNodes();
                                int size1 = remotes.getLength();
                                for (int k = 0; k < size1; k++) {
                                    Node n = remotes.item(k);
                                    String remoteName = n.getNodeName();
                                    switch (remoteName) {
                                        case "REMOTE_ADDR":
                                            remoteAtts = n.getAttributes();
                                            addr = remoteAtts.getNamedItem("addr");
                                            port = remoteAtts.getNamedItem("port");
                                            if (addr != null && port != null) {
                                                CsAddrInfo csinfo = new CsAddrInfo();
                                                csinfo.setAddr(addr.getNodeValue());
                                                csinfo.setPort(port.getNodeValue());
                                                remote.addCsAddrInfo(csinfo);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                profile.addRemoteResourceInfo(remote);
                                break;
                            default:
                                break;
                        }
                    }

                    // Called once per RESOURCE_LIST element, after all of that list's resources
                    // and groups have been added to the profile.
                    VpnProfile.getVpnProfile().addGroupResourceAndShortCutToWebResource();
                    VpnProfile.getVpnProfile().addGroupTcpResourceToTcpResource();
                    break;
                }
                // Reads user-level settings. The internet-access value goes to VpnProfile, while
                // the other values go to UserProfile.
                case "USER": {
                    NamedNodeMap attrs = child.getAttributes();
                    Node attrNode = attrs.getNamedItem("name");
                    if (attrNode != null) {
                        userProfile.setUserName(attrNode.getNodeValue());
                    }

                    attrNode = attrs.getNamedItem("type");
                    if (attrNode != null) {
                        userProfile.setIntergrationUserType(Integer.parseInt(attrNode.getNodeValue()));
                    }

                    attrNode = attrs.getNamedItem("internet-access");
                    if (attrNode != null) {
                        VpnProfile.getVpnProfile().setInternetAccess(Integer.parseInt(attrNode.getNodeValue()));
                    }

                    attrNode = attrs.getNamedItem("modify_flag");
                    if (attrNode != null) {
                        userProfile.setEnablePasswordReset(Integer.parseInt(attrNode.getNodeValue()));
                    }

                    attrNode = attrs.getNamedItem("client_jump_pskey");
                    if (attrNode != null) {
                        userProfile.setClientJumpPskey(attrNode.getNodeValue());
                    }
                    break;
                }
                // Same shape as INTRANET_LIST: each ITEM needs both ip and mask, and its entries
                // go to the profile's internet exception list.
                case "INTERNET_EXCEPTION_LIST": {
                    NodeList items = child.getChildNodes();
                    int count = items.getLength();
                    for (int j = 0; j < count; j++) {
                        Node item = items.item(j);
                        String itemName = item.getNodeName();
                        if (itemName.equals("ITEM")) {
                            NamedNodeMap attrs = item.getAttributes();
                            Node ip = attrs.getNamedItem("ip");
                            Node mask = attrs.getNamedItem("mask");
                            if (mask != null && ip != null) {
                                VpnProfile.getVpnProfile().addInternetExceptionInfo(new InternetExceptionInfo(ip.getNodeValue(), mask.getNodeValue()));
                            }
                        }
                    }
                    break;
                }
                // The same parsed major and minor values are stored in both profiles. Later
                // branches test VpnProfile's copy, and parsePasswordSettings tests UserProfile's
                // copy.
                case "VERSION": {
                    NamedNodeMap attrs = child.getAttributes();
                    Node attrNode = attrs.getNamedItem("major");
                    if (attrNode != null) {
                        vpnProfile.setVersionMajor(Integer.parseInt(attrNode.getNodeValue()));
                        userProfile.setVersionMajor(Integer.parseInt(attrNode.getNodeValue()));
                    }

                    attrNode = attrs.getNamedItem("minor");
                    if (attrNode != null) {
                        vpnProfile.setVersionMinor(Integer.parseInt(attrNode.getNodeValue()));
                        userProfile.setVersionMinor(Integer.parseInt(attrNode.getNodeValue()));
                    }
                    break;
                }
                // DOMAIN_HOST sets the IPv4 and IPv6 DNS servers. Each HOST_LIST/HOST_ITEM that
                // has a host attribute becomes a host entry; an item without host is dropped.
                case "DNS_INFO": {
                    NodeList dnsNodes = child.getChildNodes();
                    int count = dnsNodes.getLength();
                    for (int j = 0; j < count; j++) {
                        Node dnsNode = dnsNodes.item(j);
                        String dnsNodeName = dnsNode.getNodeName();
                        if (dnsNodeName.equals("DOMAIN_HOST")) {
                            NamedNodeMap attrs = dnsNode.getAttributes();
                            Node attrNode = attrs.getNamedItem("dnssrv");
                            if (attrNode != null) {
                                VpnProfile.getVpnProfile().setDns(attrNode.getNodeValue());
                            }
                            attrNode = attrs.getNamedItem("dnssrv_v6");
                            if (attrNode != null) {
                                VpnProfile.getVpnProfile().setDnsV6(attrNode.getNodeValue());
                            }
                        } else if (dnsNodeName.equals("HOST_LIST")) {
                            NodeList hostNodes = dnsNode.getChildNodes();
                            int hostCount = hostNodes.getLength();
                            for (int k = 0; k < hostCount; k++) {
                                Node hostNode = hostNodes.item(k);
                                String hostNodeName = hostNode.getNodeName();
                                if (hostNodeName.equals("HOST_ITEM")) {
                                    NamedNodeMap attrs = hostNode.getAttributes();
                                    Node host = attrs.getNamedItem("host");
                                    Node ip = attrs.getNamedItem("ip");
                                    Node ipv6 = attrs.getNamedItem("ipv6");
                                    if (host != null) {
                                        // A missing ip or ipv6 becomes an empty string.
                                        VpnProfile.getVpnProfile().addHostItemInfo(new HostItem(host.getNodeValue(), ip == null ? "" : ip.getNodeValue(), ipv6 == null ? "" : ipv6.getNodeValue()));
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Builds a standalone WebResourceInfo from one WEB_RESOURCE element without touching the
     * profile; the caller decides whether it goes to the profile or into a group. Absent
     * attributes leave the object's own defaults in place.
     */
    public static WebResourceInfo parseWebResource(Node node) {
        WebResourceInfo resourceInfo = new WebResourceInfo();
        NamedNodeMap nodeAtts = node.getAttributes();
        Node nodeAtt = nodeAtts.getNamedItem("name");
        if (nodeAtt != null) {
            resourceInfo.setName(nodeAtt.getNodeValue());
        }
        nodeAtt = nodeAtts.getNamedItem("icon");
        if (nodeAtt != null) {
            resourceInfo.setIcon(nodeAtt.getNodeValue());
        }
        nodeAtt = nodeAtts.getNamedItem("protocol");
        if (nodeAtt != null) {
            resourceInfo.setProtocol(nodeAtt.getNodeValue());
        }
        nodeAtt = nodeAtts.getNamedItem("mapid");
        if (nodeAtt != null) {
            resourceInfo.setMapid(nodeAtt.getNodeValue());
        }
        nodeAtt = nodeAtts.getNamedItem("display");
        if (nodeAtt != null) {
            resourceInfo.setDisplay(Integer.parseInt(nodeAtt.getNodeValue()));
        }
        nodeAtt = nodeAtts.getNamedItem("addr");
        if (nodeAtt != null) {
            resourceInfo.setAddr(nodeAtt.getNodeValue());
        }
        nodeAtt = nodeAtts.getNamedItem("port");
        if (nodeAtt != null) {
            resourceInfo.setPort(Integer.parseInt(nodeAtt.getNodeValue()));
        }
        nodeAtt = nodeAtts.getNamedItem("uri");
        if (nodeAtt != null) {
            // The uri attribute is passed through Utils.decryptionBase64, and the bytes become a
            // String using the platform default charset.
            resourceInfo.setUri(new String(Utils.decryptionBase64(nodeAtt.getNodeValue())));
        }
        nodeAtt = nodeAtts.getNamedItem("is_shortcut_exist");
        if (nodeAtt != null) {
            // is_shortcut_exist is read as a boolean through Utils.stringToBoolean, while display,
            // status and the sso numbers are read as integers.
            resourceInfo.setIsShortCutExist(Utils.stringToBoolean(nodeAtt.getNodeValue()));
        }
        nodeAtt = nodeAtts.getNamedItem("notice");
        if (nodeAtt != null) {
            resourceInfo.setNotice(nodeAtt.getNodeValue());
        }
        nodeAtt = nodeAtts.getNamedItem("status");
        if (nodeAtt != null) {
            resourceInfo.setStatus(Integer.parseInt(nodeAtt.getNodeValue()));
        }
        nodeAtt = nodeAtts.getNamedItem("sso_type");
        if (nodeAtt != null) {
            resourceInfo.setSsoType(Integer.parseInt(nodeAtt.getNodeValue()));
        }
        nodeAtt = nodeAtts.getNamedItem("sso_modifiable");
        if (nodeAtt != null) {
            resourceInfo.setSsoModifiable(Integer.parseInt(nodeAtt.getNodeValue()));
        }
        nodeAtt = nodeAtts.getNamedItem("sso_name");
        if (nodeAtt != null) {
            resourceInfo.setSsoName(nodeAtt.getNodeValue());
        }
        // An empty sso_pwd is stored as an empty string. Any other value is passed through
        // Utils.decryptionBase64, then through AuthService.aesCbcEncry with false as the flag, and
        // the result is stored as a String.
        nodeAtt = nodeAtts.getNamedItem("sso_pwd");
        if (nodeAtt != null) {
            String ssoPwd = nodeAtt.getNodeValue();
            if (ssoPwd == null || ssoPwd.isEmpty()) {
                resourceInfo.setSsoPwd("");
            } else {
                byte[] encryptPassword = Utils.decryptionBase64(ssoPwd);
                encryptPassword = AuthService.aesCbcEncry(encryptPassword, false);
                resourceInfo.setSsoPwd(new String(encryptPassword));
            }
        }
        nodeAtt = nodeAtts.getNamedItem("authority");
        if (nodeAtt != null) {
            resourceInfo.setAuthority(Integer.parseInt(nodeAtt.getNodeValue()));
        }

        // Each SHORTCUT child adds one shortcut whose name and path both go through
        // Utils.decryptionBase64. Text nodes and other names match no case and are skipped.
        NodeList shortcuts = node.getChildNodes();

        WebShortCutInfo shortcutInfo = null;
        int length = shortcuts.getLength();
        for (int i = 0; i < length; i++) {
            Node childNode = shortcuts.item(i);
            String childNodeName = childNode.getNodeName();
            switch (childNodeName) {
                case "SHORTCUT":
                    // A fresh object is made for each SHORTCUT, so shortcuts added earlier are not
                    // changed by later ones.
                    shortcutInfo = new WebShortCutInfo();
                    nodeAtts = childNode.getAttributes();
                    nodeAtt = nodeAtts.getNamedItem("name");
                    if (nodeAtt != null) {
                        shortcutInfo.setName(new String(Utils.decryptionBase64(nodeAtt.getNodeValue())));
                    }
                    nodeAtt = nodeAtts.getNamedItem("path");
                    if (nodeAtt != null) {
                        shortcutInfo.setPath(new String(Utils.decryptionBase64(nodeAtt.getNodeValue())));
                    }

                    resourceInfo.addWebShortCut(shortcutInfo);
                    break;
            }
        }

        return resourceInfo;
    }

    /**
     * Builds a standalone WebvpnResourceInfo in the same way as parseWebResource. It reads no
     * protocol, port, notice or shortcut data, and it handles uri and sso_pwd the same way.
     */
    public static WebvpnResourceInfo parseWebvpnResource(Node node) {
        WebvpnResourceInfo resourceInfo = new WebvpnResourceInfo();
        NamedNodeMap nodeAtts = node.getAttributes();
        Node nodeAtt = nodeAtts.getNamedItem("name");
        if (nodeAtt != null) {
            resourceInfo.setName(nodeAtt.getNodeValue());
        }
        nodeAtt = nodeAtts.getNamedItem("icon");
        if (nodeAtt != null) {
            resourceInfo.setIcon(nodeAtt.getNodeValue());
        }
        nodeAtt = nodeAtts.getNamedItem("mapid");
        if (nodeAtt != null) {
            resourceInfo.setMapid(nodeAtt.getNodeValue());
        }
        nodeAtt = nodeAtts.getNamedItem("display");
        if (nodeAtt != null) {
            resourceInfo.setDisplay(Integer.parseInt(nodeAtt.getNodeValue()));
        }
        nodeAtt = nodeAtts.getNamedItem("addr");
        if (nodeAtt != null) {
            resourceInfo.setAddr(nodeAtt.getNodeValue());
        }

        nodeAtt = nodeAtts.getNamedItem("uri");
        if (nodeAtt != null) {
            resourceInfo.setUri(new String(Utils.decryptionBase64(nodeAtt.getNodeValue())));
        }

        nodeAtt = nodeAtts.getNamedItem("status");
        if (nodeAtt != null) {
            resourceInfo.setStatus(Integer.parseInt(nodeAtt.getNodeValue()));
        }
        nodeAtt = nodeAtts.getNamedItem("sso_type");
        if (nodeAtt != null) {
            resourceInfo.setSsoType(Integer.parseInt(nodeAtt.getNodeValue()));
        }
        nodeAtt = nodeAtts.getNamedItem("sso_modifiable");
        if (nodeAtt != null) {
            resourceInfo.setSsoModifiable(Integer.parseInt(nodeAtt.getNodeValue()));
        }
        nodeAtt = nodeAtts.getNamedItem("sso_name");
        if (nodeAtt != null) {
            resourceInfo.setSsoName(nodeAtt.getNodeValue());
        }
        nodeAtt = nodeAtts.getNamedItem("sso_pwd");
        if (nodeAtt != null) {
            String ssoPwd = nodeAtt.getNodeValue();
            if (ssoPwd == null || ssoPwd.isEmpty()) {
                resourceInfo.setSsoPwd("");
            } else {
                byte[] encryptPassword = Utils.decryptionBase64(ssoPwd);
                encryptPassword = AuthService.aesCbcEncry(encryptPassword, false);
                resourceInfo.setSsoPwd(new String(encryptPassword));
            }
        }

        nodeAtt = nodeAtts.getNamedItem("authority");
        if (nodeAtt != null) {
            resourceInfo.setAuthority(Integer.parseInt(nodeAtt.getNodeValue()));
        }

        return resourceInfo;
    }

    /**
     * Builds a standalone TcpResourceInfo from one TCPUDP_RESOURCE element. Addresses can come
     * from the element's addr attribute and from TCPUDP_IP and TCPUDP_DOMAIN children, and they
     * are split into an IP list and a domain list.
     */
    public static TcpResourceInfo parseTcpResource(Node node, boolean isGroupResource) {
        TcpResourceInfo resourceInfo = new TcpResourceInfo();
        resourceInfo.setIsGroupResource(isGroupResource);

        NamedNodeMap nodeAtts = node.getAttributes();
        Node attNode = nodeAtts.getNamedItem("name");
        if (attNode != null) {
            resourceInfo.setName(attNode.getNodeValue());
        }
        attNode = nodeAtts.getNamedItem("protocol");
        if (attNode != null) {
            resourceInfo.setProtocol(attNode.getNodeValue());
        }
        attNode = nodeAtts.getNamedItem("mapid");
        if (attNode != null) {
            resourceInfo.setMapid(attNode.getNodeValue());
        }
        attNode = nodeAtts.getNamedItem("display");
        if (attNode != null) {
            // Unlike the web resources, display is read through Utils.stringToBoolean here, not
            // Integer.parseInt.
            resourceInfo.setDisplay(Utils.stringToBoolean(attNode.getNodeValue()));
        }
        attNode = nodeAtts.getNamedItem("addr");
        // The addr attribute is sorted by the Utils checks: an IPv4 or IPv6 literal becomes an
        // address entry, a domain goes to the domain list, and a value that passes neither check
        // is dropped without a log message.
        if (attNode != null) {
            String strAddr = attNode.getNodeValue();
            if (Utils.isIpv4(strAddr) || Utils.isIpv6(strAddr)) {
                TcpUdpAddrInfo addrInfo = new TcpUdpAddrInfo();
                addrInfo.setAddr(strAddr);
                resourceInfo.addTcpUdpAddrInfo(addrInfo);
            } else if (Utils.isDomain(strAddr)) {
                resourceInfo.addTcpUdpDomainInfos(strAddr);
            }
        }
        attNode = nodeAtts.getNamedItem("port");
        if (attNode != null) {
            // Port is kept as the raw attribute string, not parsed as a number.
            resourceInfo.setPort(attNode.getNodeValue());
        }
        attNode = nodeAtts.getNamedItem("notice");
        if (attNode != null) {
            resourceInfo.setNotice(attNode.getNodeValue());
        }
        attNode = nodeAtts.getNamedItem("status");
        if (attNode != null) {
            resourceInfo.setStatus(Integer.parseInt(attNode.getNodeValue()));
        }
        attNode = nodeAtts.getNamedItem("istcp");
        if (attNode != null) {
            // istcp is true only for the integer 1; 0 or any other integer means false, and a
            // non-integer throws.
            resourceInfo.setIsTcp(1 == Integer.parseInt(attNode.getNodeValue()));
        }
        attNode = nodeAtts.getNamedItem("cmd");
        if (attNode != null) {
            resourceInfo.setCmd(attNode.getNodeValue());
        }

        attNode = nodeAtts.getNamedItem("http_url");
        if (attNode != null) {
            resourceInfo.setHttpUrl(attNode.getNodeValue());
        }

        attNode = nodeAtts.getNamedItem("sso_type");
        if (attNode != null) {
            resourceInfo.setSsoType(Integer.parseInt(attNode.getNodeValue()));
        }
        attNode = nodeAtts.getNamedItem("sso_modifiable");
        if (attNode != null) {
            resourceInfo.setSsoModifiable(Integer.parseInt(attNode.getNodeValue()));
        }
        attNode = nodeAtts.getNamedItem("sso_name");
        if (attNode != null) {
            resourceInfo.setSsoName(attNode.getNodeValue());
        }
        attNode = nodeAtts.getNamedItem("sso_pwd");
        if (attNode != null) {
            String ssoPwd = attNode.getNodeValue();
            if (ssoPwd == null || ssoPwd.isEmpty()) {
                resourceInfo.setSsoPwd("");
            } else {
                byte[] encryptPassword = Utils.decryptionBase64(ssoPwd);
                encryptPassword = AuthService.aesCbcEncry(encryptPassword, false);
                resourceInfo.setSsoPwd(new String(encryptPassword));
            }
        }
        attNode = nodeAtts.getNamedItem("authority");
        if (attNode != null) {
            resourceInfo.setAuthofity(Integer.parseInt(attNode.getNodeValue()));
        }

        // Child elements add more addresses after the one from the attribute. TCPUDP_IP values are
        // stored without the IPv4/IPv6 check that is applied to the addr attribute.
        NodeList addrInfos = node.getChildNodes();

        int length = addrInfos.getLength();
        for (int i = 0; i < length; i++) {
            Node tcpNode = addrInfos.item(i);
            if (tcpNode.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String nodeName = tcpNode.getNodeName();
            switch (nodeName) {
                case "TCPUDP_IP":
                    // The entry is added even when the child has no addr attribute, in which case
                    // its address is left unset.
                    TcpUdpAddrInfo addrInfo = new TcpUdpAddrInfo();
                    nodeAtts = tcpNode.getAttributes();
                    attNode = nodeAtts.getNamedItem("addr");
                    if (attNode != null) {
                        addrInfo.setAddr(attNode.getNodeValue());
                    }
                    resourceInfo.addTcpUdpAddrInfo(addrInfo);
                    break;
                // Falling through to the default case only ends the switch; a domain is added only
                // when addr is present.
                case "TCPUDP_DOMAIN":
                    nodeAtts = tcpNode.getAttributes();
                    attNode = nodeAtts.getNamedItem("addr");
                    if (attNode != null) {
                        resourceInfo.addTcpUdpDomainInfos(attNode.getNodeValue());
                    }
                default:
                    break;
            }
        }

        return resourceInfo;
    }

    /**
     * Copies status, authority and cmd from the given element onto the tunnel. Status is reset to
     * 0 when its attribute is absent, while authority and cmd keep their earlier values.
     */
    public static void parseTunnelAttributes(Node node, NcTunnelInfo tunnelInfo) {
        NamedNodeMap attrs = node.getAttributes();
        Node attr = attrs.getNamedItem("status");
        tunnelInfo.setStatus(0);
        if (attr != null) {
            tunnelInfo.setStatus(Integer.parseInt(attr.getNodeValue()));
        }

        attr = attrs.getNamedItem("authority");
        if (attr != null) {
            tunnelInfo.setAuthority(Integer.parseInt(attr.getNodeValue()));
        }

        attr = attrs.getNamedItem("cmd");
        if (attr != null) {
            tunnelInfo.setCmd(attr.getNodeValue());
        }
    }

    /**
     * Fills the tunnel at pos. For major version 1 or higher a pos just past the end appends a new
     * tunnel there (the IKE holder of an NC_RESOURCE); otherwise an out-of-range pos throws
     * IndexOutOfBoundsException before the null check is reached.
     */
    public static void parseTunnelInfo(Node tunnelNode, int pos) {
        VpnProfile profile = VpnProfile.getVpnProfile();
        NcTunnelInfo tunnel;
        // When the tunnel is appended here, its index equals the old size, which is pos, so the
        // parseTransforms calls below that look up pos find this same tunnel.
        if (profile.getVersionMajor() >= 1 && pos == profile.getNcTunnelInfos().size()) {
            tunnel = new NcTunnelInfo();
            profile.addNcTunnelInfo(tunnel);
        } else {
            tunnel = profile.getNcTunnelInfos().get(pos);
        }

        // Reached only when the list holds a null entry at pos; the tunnel then gets nothing from
        // this element.
        if (tunnel == null) {
            Log.e("q1", LOG_PREFIX + "Cann't find the tunnel by the pos:" + pos);
            return;
        }

        NodeList tunnelNodes = tunnelNode.getChildNodes();

        int length = tunnelNodes.getLength();
        for (int i = 0; i < length; i++) {
            Node node = tunnelNodes.item(i);
            String nodeName = node.getNodeName();
            switch (nodeName) {
                // The SERVER port is stored on the profile, not on the tunnel, so the last SERVER
                // element parsed sets the IKE port for every tunnel.
                case "SERVER":
                    NamedNodeMap attrs = node.getAttributes();
                    Node attr = attrs.getNamedItem("port");
                    if (attr != null) {
                        profile.setIkeport(Integer.parseInt(attr.getNodeValue()));
                    }
                    break;
                case "Exchange":
                    attrs = node.getAttributes();
                    attr = attrs.getNamedItem("mode");
                    if (attr != null) {
                        tunnel.setMode(attr.getNodeValue());
                    }
                    break;
                // Each PROPOSAL's transforms go into the IKE transform of the tunnel at pos.
                // Several proposals write into the same object one after another.
                case "ISAKMP-SA":
                    NodeList nodesProposal = node.getChildNodes();
                    int size = nodesProposal.getLength();
                    for (int j = 0; j < size; j++) {
                        Node pnode = nodesProposal.item(j);
                        String proposalNodeName = pnode.getNodeName();
                        switch (proposalNodeName) {
                            case "PROPOSAL":
                                // The tag string is matched exactly in parseTransforms:
                                // "ISAKMP_SA" picks the IKE transform and "IPSEC_SA" picks the
                                // IPsec one.
                                parseTransforms(pnode, "ISAKMP_SA", pos);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case "IPSEC-SA":
                    nodesProposal = node.getChildNodes();
                    size = nodesProposal.getLength();
                    for (int j = 0; j < size; j++) {
                        Node pnode = nodesProposal.item(j);
                        String proposalNodeName = pnode.getNodeName();
                        switch (proposalNodeName) {
                            case "PROPOSAL":
                                parseTransforms(pnode, "IPSEC_SA", pos);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                // Route data from this element goes to the last tunnel, not to the tunnel at pos.
                // The two differ when pos is 0 and more than one tunnel exists.
                case "EXTENSIONS":
                    parseRouteNodes(node);
                    break;
                // The DPD delay and timeout are stored as the raw strings, not parsed as numbers.
                case "DPD":
                    attrs = node.getAttributes();
                    attr = attrs.getNamedItem("dpddelay");
                    if (attr != null) {
                        tunnel.setDpddelay(attr.getNodeValue());
                    }

                    attr = attrs.getNamedItem("dpdtimeout");
                    if (attr != null) {
                        tunnel.setDpdtimeout(attr.getNodeValue());
                    }
                    break;
                case "PSK":
                    attrs = node.getAttributes();
                    attr = attrs.getNamedItem("key");
                    if (attr != null) {
                        tunnel.setPrekey(attr.getNodeValue());
                    }
                    break;
            }
        }
    }

    /**
     * Reads the addressing and secured-route sections of an EXTENSIONS element into the profile
     * and into the last tunnel's secure route info. It needs at least one tunnel in the list
     * before any ROUTE or RANGE item is reached. Route type 0 comes from SECURED-ROUTE, type 2
     * from SECURED-RANGE, and type 1 from SECURED-ROUTES, whose ROUTE items are handled
     * differently below major version 1.
     */
    public static void parseRouteNodes(Node node) {
        NodeList routeNodes = node.getChildNodes();
        int length = routeNodes.getLength();
        boolean isFirstRange = true;

        for (int i = 0; i < length; i++) {
            Node routeNode = routeNodes.item(i);

            // The first item of a section creates the secure route info of the last tunnel.
            isFirstRange = true;
            String routeNodeName = routeNode.getNodeName();
            switch (routeNodeName) {
                // The virtual address set here overwrites any value from an earlier PRIVATE-IP
                // element.
                case "PRIVATE-IP":
                    NamedNodeMap attrs = routeNode.getAttributes();
                    Node attr = attrs.getNamedItem("addr");
                    if (attr != null) {
                        VpnProfile.getVpnProfile().setVip(attr.getNodeValue());
                    }
                    break;
                case "DNS":
                    attrs = routeNode.getAttributes();
                    attr = attrs.getNamedItem("addr");
                    if (attr != null) {
                        VpnProfile.getVpnProfile().setDns(attr.getNodeValue());
                    }
                    break;
                // The first ROUTE item in the section creates a type 0 route info, and each ROUTE
                // item then adds an entry. A section with no ROUTE items leaves the tunnel's
                // current route info as it was.
                case "SECURED-ROUTE":
                    NodeList nodeSecureroutes = routeNode.getChildNodes();
                    int sl = nodeSecureroutes.getLength();
                    isFirstRange = true;
                    for (int j = 0; j < sl; j++) {
                        Node snode = nodeSecureroutes.item(j);
                        String secureRouteNodeName = snode.getNodeName();
                        switch (secureRouteNodeName) {
                            case "ROUTE":
                                if (isFirstRange) {
                                    isFirstRange = false;
                                    // The name is read from the section element, not from the
                                    // ROUTE item. addSecureRoute drops it for type 0.
                                    NamedNodeMap attr1 = routeNode.getAttributes();
                                    Node attr2 = attr1.getNamedItem("name");
                                    String routeName = null;
                                    if (attr2 != null) {
                                        routeName = attr2.getNodeValue();
                                    }
                                    addSecureRoute(routeName, 0);
                                }
                                addRouteItem(snode);
                            default:
                                break;
                        }
                    }
                    break;
                // Same pattern as SECURED-ROUTE, but the route info has type 2 and keeps the
                // section's name, and the items are RANGE elements.
                case "SECURED-RANGE":
                    nodeSecureroutes = routeNode.getChildNodes();
                    sl = nodeSecureroutes.getLength();
                    isFirstRange = true;
                    for (int j = 0; j < sl; j++) {
                        Node snode = nodeSecureroutes.item(j);
                        String secureRouteNodeName = snode.getNodeName();
                        switch (secureRouteNodeName) {
                            case "RANGE":
                                if (isFirstRange) {
                                    isFirstRange = false;
                                    NamedNodeMap attr1 = routeNode.getAttributes();
                                    Node attr2 = attr1.getNamedItem("name");
                                    String routeName = null;
                                    if (attr2 != null) {
                                        routeName = attr2.getNodeValue();
                                    }
                                    // Created before addRangeItem checks addr, so a section whose
                                    // first RANGE lacks addr still gets a new, empty route info.
                                    addSecureRoute(routeName, 2);
                                }
                                addRangeItem(snode);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                // ROUTE and RANGE items may be mixed in this section. The first item of either
                // kind creates a single type 1 route info carrying the section's name, and later
                // items of both kinds add to it.
                case "SECURED-ROUTES":
                    nodeSecureroutes = routeNode.getChildNodes();
                    sl = nodeSecureroutes.getLength();
                    isFirstRange = true;
                    for (int j = 0; j < sl; j++) {
                        Node rnode = nodeSecureroutes.item(j);
                        String secureRouteNodeName = rnode.getNodeName();
                        switch (secureRouteNodeName) {
                            case "ROUTE":
                                // From version 1 on, ROUTE items work like those in SECURED-ROUTE,
                                // except that the route type is 1.
                                if (VpnProfile.getVpnProfile().getVersionMajor() >= 1) {
                                    if (isFirstRange) {
                                        isFirstRange = false;
                                        NamedNodeMap attr1 = routeNode.getAttributes();
                                        Node attr2 = attr1.getNamedItem("name");
                                        String routeName = null;
                                        if (attr2 != null) {
                                            routeName = attr2.getNodeValue();
                                        }
                                        addSecureRoute(routeName, 1);
                                    }
                                    addRouteItem(rnode);
                                } else {
                                    // Below version 1, no route info is created. Each ROUTE's addr
                                    // is appended, with an empty exclude, to the route info the
                                    // last tunnel already holds, and isFirstRange is left
                                    // unchanged.
                                    VpnProfile profile = VpnProfile.getVpnProfile();
                                    NamedNodeMap attr1 = rnode.getAttributes();
                                    Node addr = attr1.getNamedItem("addr");
                                    if (addr != null) {
                                        profile.getNcTunnelInfos().get(profile.getNcTunnelInfos().size() - 1).getSecureRouteInfo().getRoutes().add(new SecureRouteInfoItem(addr.getNodeValue(), ""));
                                    }
                                }
                                break;
                            // A RANGE item creates the type 1 route info whatever the version, and
                            // the first ROUTE or RANGE item of this section is the one that
                            // creates it.
                            case "RANGE":
                                if (isFirstRange) {
                                    isFirstRange = false;
                                    NamedNodeMap attr1 = routeNode.getAttributes();
                                    Node attr2 = attr1.getNamedItem("name");
                                    String routeName = null;
                                    if (attr2 != null) {
                                        routeName = attr2.getNodeValue();
                                    }
                                    addSecureRoute(routeName, 1);
                                }
                                addRangeItem(rnode);
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Gives the last tunnel a new SecureRouteInfo of the given type, replacing the one it held. A
     * second section in the same EXTENSIONS therefore replaces the first section's routes on that
     * tunnel. This needs a non-empty tunnel list.
     */
    public static void addSecureRoute(String name, int type) {
        VpnProfile profile = VpnProfile.getVpnProfile();
        SecureRouteInfo info = new SecureRouteInfo();
        info.setSecureRouteType(type);
        // Only types 1 and 2 keep the name. For type 0 the name is dropped even when the section
        // has one.
        if (type == 1 || type == 2) {
            info.setRouteRangeName(name);
        }

        profile.getNcTunnelInfos().get(profile.getNcTunnelInfos().size() - 1).setSecureRouteInfo(info);
    }

    /**
     * Adds one range entry to the route info held by the last tunnel, which is normally the one
     * addSecureRoute has just set. An item without addr adds nothing, and a missing exclude
     * becomes an empty string.
     */
    public static void addRangeItem(Node node) {
        VpnProfile profile = VpnProfile.getVpnProfile();
        NamedNodeMap rattr = node.getAttributes();
        Node range1 = rattr.getNamedItem("addr");
        if (range1 == null) {
            return;
        }
        SecureRouteInfo route = profile.getNcTunnelInfos().get(profile.getNcTunnelInfos().size() - 1).getSecureRouteInfo();

        Node exclude = rattr.getNamedItem("exclude");
        route.getRoutes().add(new SecureRouteInfoItem(range1.getNodeValue(), exclude == null ? "" : exclude.getNodeValue()));
    }

    /**
     * Works like addRangeItem, but for ROUTE elements. For example, addr present with no exclude
     * adds an entry whose exclude is the empty string.
     */
    public static void addRouteItem(Node node) {
        VpnProfile profile = VpnProfile.getVpnProfile();
        NamedNodeMap rattr = node.getAttributes();
        Node route1 = rattr.getNamedItem("addr");
        if (route1 == null) {
            return;
        }

        SecureRouteInfo route = profile.getNcTunnelInfos().get(profile.getNcTunnelInfos().size() - 1).getSecureRouteInfo();
        Node exclude = rattr.getNamedItem("exclude");
        route.getRoutes().add(new SecureRouteInfoItem(route1.getNodeValue(), exclude == null ? "" : exclude.getNodeValue()));
    }

    /**
     * Writes the attributes of each TRANSFORM under each TRANSFORMS child into either the IKE or
     * the IPsec transform of the tunnel at pos. A type string that matches neither case writes
     * nothing.
     */
    public static void parseTransforms(Node pnode, String type, int pos) {
        NodeList transforms = pnode.getChildNodes();
        int ts = transforms.getLength();
        for (int k = 0; k < ts; k++) {
            Node tnode = transforms.item(k);
            String transformsNodeName = tnode.getNodeName();
            switch (transformsNodeName) {
                case "TRANSFORMS":
                    // Looked up by index on each TRANSFORMS child. parseTunnelInfo has already
                    // made sure that pos names an existing tunnel.
                    NcTunnelInfo tunnel = VpnProfile.getVpnProfile().getNcTunnelInfos().get(pos);
                    if (tunnel == null) {
                        Log.e("q1", LOG_PREFIX + "Cann't find the tunnel by the pos:" + pos);
                        break;
                    }

                    NodeList nstf = tnode.getChildNodes();
                    int stf = nstf.getLength();
                    Transform tran = null;
                    if (type.equals("ISAKMP_SA")) {
                        tran = tunnel.getIke();
                    } else if (type.equals("IPSEC_SA")) {
                        tran = tunnel.getIpsec();
                    }
                    if (tran == null) {
                        break;
                    }

                    // Every TRANSFORM writes into the same Transform object, so later ones
                    // overwrite only the attributes they carry. For example, a first TRANSFORM
                    // with enc A and hash B, then a second with only enc C, leaves enc C and hash
                    // B.
                    for (int t = 0; t < stf; t++) {
                        Node trannode = nstf.item(t);
                        String tranNodeName = trannode.getNodeName();
                        switch (tranNodeName) {
                            case "TRANSFORM":
                                NamedNodeMap attrs = trannode.getAttributes();
                                Node attr = attrs.getNamedItem("life-time");
                                if (attr != null) {
                                    tran.setLifetime(Integer.parseInt(attr.getNodeValue()));
                                }
                                attr = attrs.getNamedItem("enc");
                                if (attr != null) {
                                    tran.setEnc(attr.getNodeValue());
                                }
                                attr = attrs.getNamedItem("hash");
                                if (attr != null) {
                                    tran.setHash(attr.getNodeValue());
                                }

                                attr = attrs.getNamedItem("dh");
                                if (attr != null) {
                                    tran.setDh(attr.getNodeValue());
                                }

                                attr = attrs.getNamedItem("pfs");
                                if (attr != null) {
                                    tran.setPfs(attr.getNodeValue());
                                }

                                attr = attrs.getNamedItem("auth");
                                if (attr != null) {
                                    tran.setAuth(attr.getNodeValue());
                                }
                                break;
                            default:
                                break;
                        }

                    }
                default:
                    break;
            }
        }
    }

    /**
     * Turns each REGISTER_MEMBER element into a TerminalRegisterInfo and appends it to the
     * profile's list, which this method does not clear. Non-element nodes and other element names
     * are skipped.
     */
    public static void parseTerminalRegisters(NodeList needs) {
        int length = needs.getLength();
        // Values are kept from the previous member when an attribute is missing.
        String name = null;
        String type = null;
        String value = null;
        String required = null;
        // The input count is carried over like the strings: a member without input_count reuses
        // the previous member's count, or 0 for the first member.
        int inputCount = 0;
        for (int i = 0; i < length; i++) {
            Node node = needs.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String nodeName = node.getNodeName();
            switch (nodeName) {
                case "REGISTER_MEMBER":
                    NamedNodeMap attrs = node.getAttributes();
                    Node attrNode = attrs.getNamedItem("name");
                    if (attrNode != null) {
                        name = attrNode.getNodeValue();
                    }

                    attrNode = attrs.getNamedItem("type");
                    if (attrNode != null) {
                        type = attrNode.getNodeValue();
                    }

                    attrNode = attrs.getNamedItem("input_count");
                    if (attrNode != null) {
                        String count = attrNode.getNodeValue();
                        inputCount = Integer.parseInt(count);
                    }
                    attrNode = attrs.getNamedItem("value");
                    if (attrNode != null) {
                        value = attrNode.getNodeValue();
                    }
                    attrNode = attrs.getNamedItem("required");
                    if (attrNode != null) {
                        required = attrNode.getNodeValue();
                    }

                    // Built from the current carried values. After a member with name a and type
                    // t, a next member with only name b is stored with name b and type t.
                    TerminalRegisterInfo needInfo = new TerminalRegisterInfo(name, type, inputCount, value, required);
                    VpnProfile.getVpnProfile().getTerminalRegisterInfos().add(needInfo);
                default:
                    break;
            }
        }
    }

    /**
     * Collects result attributes from every element in the list into one map. When several
     * elements carry the same key, the last one wins. An empty list, or elements with none of the
     * keys, give an empty map, never null.
     */
    public static HashMap<String, String> parseResultParams(NodeList nodes) {
        HashMap<String, String> params = new HashMap<>();
        int length = nodes.getLength();
        for (int i = 0; i < length; i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            NamedNodeMap attrs = node.getAttributes();
            // Only names listed in resultParamKeys are looked up, so other attributes on the
            // element are ignored.
            for (String key : resultParamKeys) {
                Node attrNode = attrs.getNamedItem(key);
                if (attrNode != null) {
                    params.put(key, attrNode.getNodeValue());
                }
            }
        }
        return params;
    }

    /**
     * Sets the password auth and change types on UserProfile, starting from defaults chosen by
     * major version, then applies URL overrides. At the end it passes the final pair to
     * AuthService. It reads the version from UserProfile, so the VERSION element has to be
     * processed first.
     */
    public static void parsePasswordSettings(NodeList settings) {
        int pwdAuthType = 0, pwdChangeType = 0;

        // Default pairs (auth, change): version 0 gives 1 and 0, version 1 gives 1 and 1, and any
        // other version, including negative ones, gives 2 and 1.
        if (UserProfile.getUserProfile().getVersionMajor() == 0) {
            UserProfile.getUserProfile().setSupportPwdAuthType(1);
            UserProfile.getUserProfile().setSupportPwdChangeType(0);
            pwdAuthType = 1;
            pwdChangeType = 0;
        } else if (UserProfile.getUserProfile().getVersionMajor() != 1) {
            UserProfile.getUserProfile().setSupportPwdAuthType(2);
            UserProfile.getUserProfile().setSupportPwdChangeType(1);
            pwdAuthType = 2;
            pwdChangeType = 1;
        } else {
            UserProfile.getUserProfile().setSupportPwdAuthType(1);
            UserProfile.getUserProfile().setSupportPwdChangeType(1);
            pwdAuthType = 1;
            pwdChangeType = 1;
        }

        int length = settings.getLength();
        // These are declared outside the loop, so a URL element that lacks name or encrypt_type
        // reuses the previous URL's value. For example, a URL with name pwdchange and encrypt_type
        // 3, then a URL with only the name passsword, sets the auth type to 3.
        String urlType = null, urlAuthType = null;
        for (int i = 0; i < length; i++) {
            Node setting = settings.item(i);
            if (setting.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String nodeName = setting.getNodeName();
            if (!"URL".equals(nodeName)) {
                continue;
            }

            NamedNodeMap attrs = setting.getAttributes();
            Node attrNode = attrs.getNamedItem("name");
            if (attrNode != null) {
                urlType = attrNode.getNodeValue();
            }
            attrNode = attrs.getNamedItem("encrypt_type");
            if (attrNode != null) {
                urlAuthType = attrNode.getNodeValue();
            }
            // The URL is skipped until both values are known, either from this element or carried
            // over from an earlier one.
            if (urlType == null || urlAuthType == null) {
                continue;
            }

            // Names are matched exactly as written here, and other names change nothing. A
            // non-numeric encrypt_type throws after the version defaults are already stored on
            // UserProfile and before AuthService is updated.
            switch (urlType) {
                case "pwdchange":
                    UserProfile.getUserProfile().setSupportPwdChangeType(Integer.parseInt(urlAuthType));
                    pwdChangeType = Integer.parseInt(urlAuthType);
                    break;
                case "passsword":
                    UserProfile.getUserProfile().setSupportPwdAuthType(Integer.parseInt(urlAuthType));
                    pwdAuthType = Integer.parseInt(urlAuthType);
                    break;
            }
        }

        // AuthService gets only the final pair, after all URL overrides; UserProfile was updated
        // at each step.
        AuthService.setPwdChangeType(pwdChangeType);
        AuthService.setUserAuthType(pwdAuthType);

    }
}
