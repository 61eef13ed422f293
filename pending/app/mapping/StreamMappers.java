package app.mapping;

import cn.s_2;

import dn.j0_2;

import networking.models.PublishedStreamDescription;
import networking.models.SimulcastSpatialLayers;

import app.config.Stream;

import pn.m0_2;
import pn.r_2;

import app.webrtc.session.RouteType;
import app.webrtc.session.RoomInfo;
import app.webrtc.session.RoomUser;

import sq.l_2;

import xq.a_2;
import xq.i_2;
import xq.j_2;

import z8.JsonConverter;

import java.util.Map;
import java.util.Objects;

public final class StreamMappers {

    public static final PublishedStreamDescription buildParams(RoomUser usr, Stream stream,  RoomInfo roomInfo, Integer spatialLayers) {
        r_2.f(usr, "");
        r_2.f(stream, "");
        r_2.f(roomInfo, "");

        PublishedStreamDescription params = new PublishedStreamDescription(null, null, null, null, null, null, 63, null);
        params.o(stream.h());
        // RELAY rooms publish as "p2p" and all others as "erizo", unless the data branch below
        // overrides this.
        params.r(roomInfo.c() == RouteType.RELAY ? "p2p" : "erizo");
        params.k(j_2.a(stream.b()));
        params.s(j_2.a(stream.d()));
        params.l(stream.i());
        params.t(stream.l());
        params.p(stream.k());
        params.m(stream.j());
        if (Objects.nonNull(spatialLayers)) {
            int layers = spatialLayers.intValue();
            params.q(new SimulcastSpatialLayers(layers));
        }
        boolean isAv = stream.b() || stream.d();
        // When both stream.b() and stream.d() are false, n is set true and r is overwritten with
        // "data".
        if (!isAv) {
            params.n(j_2.a(true));
            params.r("data");
        }


        String roomName;
        String userAlias;
        a_2 usrJson;
        a_2 userJson;
        // The user is serialized under both "usrObj" and "userObj", so a reader checking either
        // key finds it. A null room name or alias is sent as an empty string.
        s_2[] atributes =  {
                new s_2("roomInfo", (roomName = roomInfo.b()) == null ? "" : roomName),
                new s_2("type", roomInfo.c() == RouteType.RELAY ? "o2o" : "mtm"),
                new s_2("name", "android"),
                new s_2("userAlias", (userAlias = usr.a()) != null ? userAlias : ""),
                new s_2("usrObj",
                        (usrJson = JsonConverter.getJson()).e(
                                l_2.f(
                                        usrJson.a(),
                                        m0_2.o(RoomUser.class)),
                                usr)),
                new s_2("userObj",
                        (userJson = JsonConverter.getJson()).e(
                                 l_2.f(
                                        userJson.a(),
                                        m0_2.o(RoomUser.class)),
                                usr))
        };
        params.j(j0_2.j(atributes));
        return params;
    }

    public static final Stream parseParams(PublishedStreamDescription description) {
        r_2.f(description, "");
        Object usrList = null;
        Map<String, Object> attributes = description.a();
        if (attributes != null) {
            // Keys are tried in order: "userObj", then "usrObj", then "baseUser". The first
            // non-null value wins.
            usrList = attributes.get("userObj");
        }
        if (usrList == null) {
            Map<String, Object> attributes2 = description.a();
            if (attributes2 != null) {
                usrList = attributes2.get("usrObj");
            }
            if (usrList == null) {
                Map<String, Object> attributes3 = description.a();
                if (attributes3 != null) {
                    usrList = attributes3.get("baseUser");
                }
            }
        }
        // Only an i_2 value is deserialized. Any other type leaves the user null, and a default
        // RoomUser replaces it.
        i_2 user = usrList instanceof i_2 ? (i_2) usrList : null;

        RoomUser roomUser;
        if (user == null) {
            roomUser = null;
        } else {
            a_2 json = JsonConverter.getJson();
            roomUser = (RoomUser) json.d(l_2.f(json.a(), m0_2.g(RoomUser.class)), user);
        }

        if (roomUser == null) {
            roomUser = new  RoomUser(null, 1, null);
        }

        Map attributes4 = description.a();
        // String.valueOf on a missing key gives the text "null", not a null reference.
        roomUser.setUserAlias(String.valueOf(attributes4 != null ? attributes4.get("userAlias") : null));
        Map<String, Object> attributes5 = description.a();
        // The "name" attribute equal to "screensharing" or description.h() marks a screen stream.
        boolean isScreen = (r_2.b(String.valueOf(attributes5 != null ? attributes5.get("name") : null), "screensharing")) || description.h();
        Map<String, Object> attributes6 = description.a();
        boolean isScreen2 = r_2.b(String.valueOf(attributes6 != null ? attributes6.get("broadcast") : null), "true") || description.c();
        Stream stream = new Stream(null, 1, null);
        String s = description.g();
        r_2.c(s);
        stream.x(s);
        stream.v(roomUser);
        stream.w(isScreen);
        stream.p(isScreen2);
        stream.o(description.b() || !description.e());
        stream.z(description.i() || !description.f());
        stream.m(description.a());
        stream.q(description.e());
        stream.s(description.f());
        stream.r(description.d() != null);
        stream.u(stream.a());
        return stream;

    }


}
