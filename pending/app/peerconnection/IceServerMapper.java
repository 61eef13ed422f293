package app.peerconnection;

import dn.o;

import iq.m_2;

import java.util.ArrayList;
import java.util.List;

import networking.models.IceServer;

import org.webrtc.PeerConnection;

public final class IceServerMapper {

    /**
     * Maps each entry, in input order, to one PeerConnection.IceServer built from its URL.
     */
    public static final List<PeerConnection.IceServer> toIceServers(List<IceServer> iceServers) {
        if (iceServers != null) {
            ArrayList<PeerConnection.IceServer> icelist = new ArrayList<PeerConnection.IceServer>(o.s(iceServers, 10));
            for (IceServer iceServer : iceServers) {
                PeerConnection.IceServer.Builder uriBuilder;

                Boolean checkString;

                String username = iceServer.getUsername();

                // Credentials are attached only when the username is non-null and m_2.u is false.
                // Otherwise the server gets the URL alone.
                if (username == null || m_2.u(username)) {
                    checkString = true;
                } else {
                    boolean isEmpty2 = false;
                    checkString = isEmpty2;
                }

                if (checkString) {
                    uriBuilder = PeerConnection.IceServer.builder(iceServer.getUrl());
                } else {
                    // The password comes from getCredential and is set only together with the
                    // username.
                    uriBuilder = PeerConnection.IceServer.builder(iceServer.getUrl())
                            .setUsername(iceServer.getUsername())
                            .setPassword(iceServer.getCredential());
                }

                PeerConnection.IceServer iceServerInstance = uriBuilder.createIceServer();
                icelist.add(iceServerInstance);
            }
            return icelist;
        } else {
            // A null input list returns o.h() instead of building a list.
            return o.h();
        }
    }
}
