/*
 * Provides a call configuration whose default capability set is filled with a concrete
 * configuration for every tool, and whose options are fixed to the concrete CallOptions class. It
 * parcels and serializes like CustomCallConfiguration, except that the option set is written and
 * read as CallOptions directly. In the parcel it has no class-name header, and in serialization it
 * uses CallOptions.serializer() rather than a polymorphic serializer. The companion write, the
 * descriptor and deserialize share element indices 0 (capability set) and 1 (option set).
 */
@file:OptIn(ExperimentalSerializationApi::class, InternalSerializationApi::class)

package tool_configuration.call

import android.os.Parcel
import android.os.Parcelable
import call.CallOptions
import configuration.CustomChatConfiguration
import configuration.SimpleChatConfiguration
import fileshare.CustomFileShareConfiguration
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.throwMissingFieldException
import screenshare.configuration.CustomScreenShareConfiguration
import tool_configuration.call.CustomCallConfiguration.CustomCapabilitySet
import telvinix.CustomWhiteboardConfiguration

/**
 * The default chat slot is built from the capability and option sets of a fresh
 * SimpleChatConfiguration, copied into a CustomChatConfiguration. The other three slots get
 * default custom configurations, so no slot is null by default.
 */
class SimpleCallConfiguration(
    override val capabilitySet: CapabilitySet = CustomCapabilitySet(
        SimpleChatConfiguration().let { CustomChatConfiguration(it.capabilitySet, it.optionSet) },
        CustomFileShareConfiguration(),
        CustomScreenShareConfiguration(),
        CustomWhiteboardConfiguration()
    ),
    override val optionSet: CallOptions = CallOptions()
) : CallConfiguration {

    // The output is read through CallOptions.CREATOR directly, with no class-name header. It must
    // stay paired with optionSet.writeToParcel below, not writeParcelable.
    private constructor(parcel: Parcel) : this(
        parcel.readParcelable(SimpleCallConfiguration::class.java.classLoader)!!,
        CallOptions.CREATOR.createFromParcel(parcel)
    )

    override fun describeContents() = 0

    // capabilitySet is written with writeParcelable, so its runtime class name goes first and
    // readParcelable can restore whichever CapabilitySet implementation it was.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(capabilitySet, flags)
        optionSet.writeToParcel(parcel, flags)
    }

    // Only another SimpleCallConfiguration can be equal, even when a CustomCallConfiguration holds
    // equal parts.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SimpleCallConfiguration) return false
        if (capabilitySet != other.capabilitySet) return false
        if (optionSet != other.optionSet) return false
        return true
    }

    // Combines the two part hashes with multiplier 31, consistent with equals. For example, hashes
    // 2 and 5 give 67.
    override fun hashCode(): Int {
        var result = capabilitySet.hashCode()
        result = 31 * result + optionSet.hashCode()
        return result
    }

    override fun toString(): String = "SimpleCallConfiguration(capabilitySet=$capabilitySet, optionSet=$optionSet)"

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SimpleCallConfiguration> = SimpleCallConfigurationCreator()

        fun serializer(): KSerializer<SimpleCallConfiguration> = SimpleCallConfigurationSerializer

        /**
         * Element 0 stays polymorphic because CapabilitySet is an interface. Element 1 uses the
         * CallOptions serializer, so the option set is encoded as that one class with no recorded
         * subclass.
         */
        @JvmStatic
        fun write(self: SimpleCallConfiguration, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            output.encodeSerializableElement(serialDesc, 0, PolymorphicSerializer(CapabilitySet::class), self.capabilitySet)
            output.encodeSerializableElement(serialDesc, 1, CallOptions.serializer(), self.optionSet)
        }
    }

    object SimpleCallConfigurationSerializer : GeneratedSerializer<SimpleCallConfiguration> {
        /**
         * The optionSet element takes the CallOptions descriptor, which must agree with the
         * serializer used in write and deserialize.
         */
        override val descriptor: SerialDescriptor = buildClassSerialDescriptor("com.privator.android_sdk.tool_configuration.call.SimpleCallConfiguration") {
            element("capabilitySet", PolymorphicSerializer(CapabilitySet::class).descriptor)
            element("optionSet", CallOptions.serializer().descriptor)
        }

        override fun childSerializers(): Array<KSerializer<*>> = arrayOf(PolymorphicSerializer(CapabilitySet::class), CallOptions.serializer())

        /**
         * Uses the same mask scheme as CustomCallConfiguration: bit 1 for capabilitySet and bit 2
         * for optionSet, and both must be set.
         */
        override fun deserialize(decoder: Decoder): SimpleCallConfiguration {
            var capabilitySet: CapabilitySet? = null
            var optionSet: CallOptions? = null
            // bit mask of the elements read so far
            var seen = 0

            val desc = descriptor
            val inp: CompositeDecoder = decoder.beginStructure(desc)

            // Sequential decoding reads both elements in index order and marks both as seen with
            // 3.
            if (inp.decodeSequentially()) {
                capabilitySet = inp.decodeSerializableElement(desc, 0, PolymorphicSerializer(CapabilitySet::class), null)
                optionSet = inp.decodeSerializableElement(desc, 1, CallOptions.serializer(), null)
                seen = 3
            } else {
                // A repeated index passes the earlier value back as the old value. Any index other
                // than 0 or 1 throws.
                loop@ while (true) when (val i = inp.decodeElementIndex(desc)) {
                    CompositeDecoder.DECODE_DONE -> break@loop
                    0 -> {
                        capabilitySet = inp.decodeSerializableElement(desc, 0, PolymorphicSerializer(CapabilitySet::class), capabilitySet)
                        seen = seen or 1
                    }
                    1 -> {
                        optionSet = inp.decodeSerializableElement(desc, 1, CallOptions.serializer(), optionSet)
                        seen = seen or 2
                    }
                    else -> throw SerializationException("An unknown field for index $i")
                }
            }
            inp.endStructure(desc)

            // both elements are required
            if (3 != (seen and 3)) throwMissingFieldException(seen, 3, desc)

            // Both bits are set at this point, so both locals hold decoded values and the
            // assertions hold.
            return SimpleCallConfiguration(capabilitySet!!, optionSet!!)
        }

        override fun serialize(encoder: Encoder, value: SimpleCallConfiguration) {
            val desc = descriptor
            val output = encoder.beginStructure(desc)
            write(value, output, desc)
            output.endStructure(desc)
        }
    }

    // Backs CREATOR. createFromParcel expects the capability set with its class name, followed by
    // the inline CallOptions fields.
    class SimpleCallConfigurationCreator : Parcelable.Creator<SimpleCallConfiguration> {
        override fun createFromParcel(parcel: Parcel) = SimpleCallConfiguration(parcel)
        override fun newArray(size: Int): Array<SimpleCallConfiguration?> = arrayOfNulls(size)
    }
}
