package app.mapping;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

import networking.models.PublishedStreamDescription;
import networking.models.SimulcastSpatialLayers;

import app.config.Stream;

import app.webrtc.session.RouteType;
import app.webrtc.session.RoomInfo;
import app.webrtc.session.RoomUser;

import kotlinx.serialization.SerializersKt;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

import z8.JsonConverter;

import java.util.Map;
import java.util.Objects;

public final class StreamMappers {

    public static final PublishedStreamDescription buildParams(RoomUser usr, Stream stream,  RoomInfo roomInfo, Integer spatialLayers) {
        Intrinsics.checkNotNullParameter(usr, "");
        Intrinsics.checkNotNullParameter(stream, "");
        Intrinsics.checkNotNullParameter(roomInfo, "");

        PublishedStreamDescription params = new PublishedStreamDescription(null, null, null, null, null, null, 63, null);
        params.o(stream.h());
        // RELAY rooms publish as "p2p" and all others as "erizo", unless the data branch below
        // overrides this.
        params.r(roomInfo.c() == RouteType.RELAY ? "p2p" : "erizo");
        params.k(JsonElementKt.JsonPrimitive(stream.b()));
        params.s(JsonElementKt.JsonPrimitive(stream.d()));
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
            params.n(JsonElementKt.JsonPrimitive(true));
            params.r("data");
        }


        String roomName;
        String userAlias;
        Json usrJson;
        Json userJson;
        // The user is serialized under both "usrObj" and "userObj", so a reader checking either
        // key finds it. A null room name or alias is sent as an empty string.
        Pair[] atributes =  {
                new Pair("roomInfo", (roomName = roomInfo.b()) == null ? "" : roomName),
                new Pair("type", roomInfo.c() == RouteType.RELAY ? "o2o" : "mtm"),
                new Pair("name", "android"),
                new Pair("userAlias", (userAlias = usr.a()) != null ? userAlias : ""),
                new Pair("usrObj",
                        (usrJson = JsonConverter.getJson()).encodeToJsonElement(
                                SerializersKt.serializer(
                                        usrJson.getSerializersModule(),
                                        Reflection.typeOf(RoomUser.class)),
                                usr)),
                new Pair("userObj",
                        (userJson = JsonConverter.getJson()).encodeToJsonElement(
                                 SerializersKt.serializer(
                                        userJson.getSerializersModule(),
                                        Reflection.typeOf(RoomUser.class)),
                                usr))
        };
        params.j(MapsKt.mapOf(atributes));
        return params;
    }

    public static final Stream parseParams(PublishedStreamDescription description) {
        Intrinsics.checkNotNullParameter(description, "");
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
        // Only a JsonObject value is deserialized. Any other type leaves the user null, and a default
        // RoomUser replaces it.
        JsonObject user = usrList instanceof JsonObject ? (JsonObject) usrList : null;

        RoomUser roomUser;
        if (user == null) {
            roomUser = null;
        } else {
            Json json = JsonConverter.getJson();
            roomUser = (RoomUser) json.decodeFromJsonElement(SerializersKt.serializer(json.getSerializersModule(), Reflection.nullableTypeOf(RoomUser.class)), user);
        }

        if (roomUser == null) {
            roomUser = new  RoomUser(null, 1, null);
        }

        Map attributes4 = description.a();
        // String.valueOf on a missing key gives the text "null", not a null reference.
        roomUser.setUserAlias(String.valueOf(attributes4 != null ? attributes4.get("userAlias") : null));
        Map<String, Object> attributes5 = description.a();
        // The "name" attribute equal to "screensharing" or description.h() marks a screen stream.
        boolean isScreen = (Intrinsics.areEqual(String.valueOf(attributes5 != null ? attributes5.get("name") : null), "screensharing")) || description.h();
        Map<String, Object> attributes6 = description.a();
        boolean isScreen2 = Intrinsics.areEqual(String.valueOf(attributes6 != null ? attributes6.get("broadcast") : null), "true") || description.c();
        Stream stream = new Stream(null, 1, null);
        String s = description.g();
        Intrinsics.checkNotNull(s);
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
