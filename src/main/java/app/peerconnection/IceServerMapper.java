/*
 * Converts a list of app-side ICE server entries into WebRTC PeerConnection.IceServer objects, one
 * per entry and in the same order, using each entry's URL plus its username and credential when a
 * username is present.
 */
package app.peerconnection;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.List;

import networking.models.IceServer;

import org.webrtc.PeerConnection;

public final class IceServerMapper {

    public static final List<PeerConnection.IceServer> toIceServers(List<IceServer> iceServers) {
        if (iceServers != null) {
            // The input is a List, so collectionSizeOrDefault returns its real size as the initial
            // capacity; the fallback of 10 applies only to iterables that are not collections.
            ArrayList<PeerConnection.IceServer> icelist = new ArrayList<PeerConnection.IceServer>(CollectionsKt.collectionSizeOrDefault(iceServers, 10));
            for (IceServer iceServer : iceServers) {
                PeerConnection.IceServer.Builder uriBuilder;

                Boolean checkString;

                String username = iceServer.getUsername();

                // Credentials are attached only when the username is non-null and not blank.
                // Otherwise the server gets the URL alone.
                if (username == null || StringsKt.isBlank(username)) {
                    checkString = true;
                } else {
                    boolean isEmpty2 = false;
                    checkString = isEmpty2;
                }

                if (checkString) {
                    uriBuilder = PeerConnection.IceServer.builder(iceServer.getUrl());
                } else {
                    // Only the username decides this branch; the credential is passed to
                    // setPassword as returned, with no blank check of its own.
                    uriBuilder = PeerConnection.IceServer.builder(iceServer.getUrl())
                            .setUsername(iceServer.getUsername())
                            .setPassword(iceServer.getCredential());
                }

                // Each entry yields exactly one server, so a three-element input gives a
                // three-element result.
                PeerConnection.IceServer iceServerInstance = uriBuilder.createIceServer();
                icelist.add(iceServerInstance);
            }
            return icelist;
        } else {
            // A null input list returns emptyList() instead of building a list.
            return CollectionsKt.emptyList();
        }
    }
}
