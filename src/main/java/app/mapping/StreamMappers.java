/*
 * Converts in both directions between a Stream with its RoomUser and RoomInfo and a
 * PublishedStreamDescription. buildParams flattens them into description fields plus a
 * string-keyed attributes map, serializing the user with the shared JsonConverter Json.
 * parseParams recovers the user from whichever attribute key holds it and rebuilds a Stream from
 * the description's flags. Both methods rely on the same attribute keys, so renaming a key in one
 * means renaming it in the other.
 */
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

    /**
     * Requires a non-null user, stream and room; spatialLayers may be null, and then no simulcast
     * entry is set.
     */
    public static final PublishedStreamDescription buildParams(RoomUser usr, Stream stream,  RoomInfo roomInfo, Integer spatialLayers) {
        Intrinsics.checkNotNullParameter(usr, "");
        Intrinsics.checkNotNullParameter(stream, "");
        Intrinsics.checkNotNullParameter(roomInfo, "");

        PublishedStreamDescription params = new PublishedStreamDescription();
        params.setStreamId(stream.getStreamId());
        // Only a RELAY room is marked p2p; every other room type, including null, gets erizo.
        params.setState(roomInfo.getRoomType() == RouteType.RELAY ? "p2p" : "erizo");
        // Audio and video go out as JSON boolean primitives, while the muted and screen flags are
        // plain booleans.
        params.setAudio(JsonElementKt.JsonPrimitive(stream.getHasAudio()));
        params.setVideo(JsonElementKt.JsonPrimitive(stream.getHasVideo()));
        params.setAudioMuted(stream.getAudioMuted());
        params.setVideoMuted(stream.getVideoMuted());
        params.setScreen(stream.getScreenshare());
        // Not the stream's broadcast flag: that one is the publisher's own (its camera or screen gets
        // a peer connection), and a stream announced as broadcast is refused by every subscriber.
        if (Objects.nonNull(spatialLayers)) {
            // For example, 3 becomes SimulcastSpatialLayers(3); unboxing cannot throw here because
            // null was excluded above.
            int layers = spatialLayers.intValue();
            params.setSimulcast(new SimulcastSpatialLayers(layers));
        }
        boolean isAv = stream.getHasAudio() || stream.getHasVideo();
        // A stream with neither audio nor video carries data; its state stays "erizo" or "p2p".
        if (!isAv) {
            params.setData(JsonElementKt.JsonPrimitive(true));
        }


        String roomName;
        String userAlias;
        Json usrJson;
        Json userJson;
        // A null room id or alias becomes an empty string, and the type is o2o for RELAY rooms and
        // mtm otherwise. The same user is encoded twice, under usrObj and userObj, with the
        // RoomUser serializer from the shared Json, so a reader checking either key finds it.
        Pair[] atributes =  {
                new Pair("roomInfo", (roomName = roomInfo.getRoomId()) == null ? "" : roomName),
                new Pair("type", roomInfo.getRoomType() == RouteType.RELAY ? "o2o" : "mtm"),
                new Pair("name", "android"),
                new Pair("userAlias", (userAlias = usr.getUserAlias()) != null ? userAlias : ""),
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
        // The six keys are distinct, so no pair overwrites another in the resulting map.
        params.setAttributes(MapsKt.mapOf(atributes));
        return params;
    }

    /**
     * Throws if the description has no stream id; a null attributes map is tolerated at every
     * lookup.
     */
    public static final Stream parseParams(PublishedStreamDescription description) {
        Intrinsics.checkNotNullParameter(description, "");
        // The user is looked up under userObj, then usrObj, then baseUser; the first non-null
        // value wins even if it is not a JsonObject.
        Object usrList = null;
        Map<String, Object> attributes = description.getAttributes();
        if (attributes != null) {
            usrList = attributes.get("userObj");
        }
        if (usrList == null) {
            Map<String, Object> attributes2 = description.getAttributes();
            if (attributes2 != null) {
                usrList = attributes2.get("usrObj");
            }
            if (usrList == null) {
                Map<String, Object> attributes3 = description.getAttributes();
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
            // The nullable serializer lets a decoded null fall through to the default user below.
            roomUser = (RoomUser) json.decodeFromJsonElement(SerializersKt.serializer(json.getSerializersModule(), Reflection.nullableTypeOf(RoomUser.class)), user);
        }

        if (roomUser == null) {
            roomUser = new  RoomUser();
        }

        Map attributes4 = description.getAttributes();
        // A missing key keeps the alias decoded from the user object.
        Object aliasValue = attributes4 != null ? attributes4.get("userAlias") : null;
        if (aliasValue != null) {
            roomUser.setUserAlias(String.valueOf(aliasValue));
        }
        Map<String, Object> attributes5 = description.getAttributes();
        // String.valueOf turns a missing name into the text null, which never matches, so only the
        // screen flag decides then.
        boolean isScreen = (Intrinsics.areEqual(String.valueOf(attributes5 != null ? attributes5.get("name") : null), "screensharing")) || description.getScreen();
        Map<String, Object> attributes6 = description.getAttributes();
        // Broadcast is true when the broadcast attribute's text is true or the description's own
        // flag is set.
        boolean isScreen2 = Intrinsics.areEqual(String.valueOf(attributes6 != null ? attributes6.get("broadcast") : null), "true") || description.getBroadcast();
        Stream stream = new Stream();
        String s = description.getStreamId();
        Intrinsics.checkNotNull(s);
        stream.setStreamId(s);
        stream.setRoomUser(roomUser);
        stream.setScreenshare(isScreen);
        stream.setBroadcast(isScreen2);
        // A stream without audio is always muted: hasAudio false with audioMuted false still
        // yields muted true, and video follows the same rule.
        stream.applyAudioMuted(description.getAudioMuted() || !description.getHasAudio());
        stream.applyVideoMuted(description.getVideoMuted() || !description.getHasVideo());
        stream.setAttributes(description.getAttributes());
        stream.setHasAudio(description.getHasAudio());
        stream.setHasVideo(description.getHasVideo());
        // Any non-null data value, not only true, marks the stream as carrying data.
        stream.setHasData(description.getData() != null);
        // The parent copy is made last, after every field above is set.
        stream.setParent(stream.copy());
        return stream;

    }


}
