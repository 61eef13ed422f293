/*
 * Holds a call configuration made of a capability set and an option set, and lets it move two
 * ways: through an Android Parcel and through kotlinx.serialization. For parceling, each part is
 * written with writeParcelable, and the private parcel constructors read the parts back in the
 * same order through the nested Creator objects exposed as CREATOR. For serialization, nested
 * serializer objects are used, and the element order in their descriptors (index 0, 1, ...) must
 * match the indices used by the companion write functions and by deserialize. The nested
 * CustomCapabilitySet stores four optional tool configurations in the same way, with every slot
 * nullable.
 */
@file:OptIn(ExperimentalSerializationApi::class, InternalSerializationApi::class)

package tool_configuration.call

import android.os.Parcel
import android.os.Parcelable
import call.CallOptions
import configuration.ConfigurationTransformer
import fileshare.FileShareConfiguration
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.throwMissingFieldException
import screenshare.configuration.ShareConfiguration
import telvinix.ConfigurationHolder

/**
 * Both parts default to fresh instances, so CustomCallConfiguration() gives an empty
 * CustomCapabilitySet and default CallOptions.
 */
class CustomCallConfiguration(
    override val capabilitySet: CapabilitySet = CustomCapabilitySet(),
    override val optionSet: OptionSet = CallOptions()
) : CallConfiguration {

    /**
     * Reads must match the order in writeToParcel: capability set first, then option set. The non-null
     * assertions throw if the parcel holds a null in either slot.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readParcelable(CustomCallConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(CustomCallConfiguration::class.java.classLoader)!!
    )

    /**
     * Returns 0, which declares that the parceled contents hold no file descriptors.
     */
    override fun describeContents() = 0

    /**
     * writeParcelable stores each part's class name before its data, so readParcelable can find
     * the matching CREATOR. The order here fixes the order in which the private constructor reads
     * the parts.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(capabilitySet, flags)
        parcel.writeParcelable(optionSet, flags)
    }

    /**
     * Equality is structural over both parts. Only another CustomCallConfiguration can be equal,
     * so a SimpleCallConfiguration holding equal parts is not.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CustomCallConfiguration) return false
        if (capabilitySet != other.capabilitySet) return false
        if (optionSet != other.optionSet) return false
        return true
    }

    /**
     * Standard 31-multiplier combination, consistent with equals over capabilitySet and optionSet.
     */
    override fun hashCode(): Int {
        var result = capabilitySet.hashCode()
        // For example, part hashes 2 and 5 give 31 * 2 + 5 = 67.
        result = 31 * result + optionSet.hashCode()
        return result
    }

    override fun toString(): String = "CustomCallConfiguration(capabilitySet=$capabilitySet, optionSet=$optionSet)"

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CustomCallConfiguration> = CustomCallConfigurationCreator()

        /**
         * Returns the single serializer object below, so every caller shares one descriptor.
         */
        fun serializer(): KSerializer<CustomCallConfiguration> = CustomCallConfigurationSerializer

        /**
         * Encodes both parts by element index, and indices 0 and 1 must line up with the element
         * order in the descriptor. PolymorphicSerializer is used because the declared types are
         * interfaces, so the runtime subclass is recorded and must be known to the format's
         * serializers module for encoding to succeed.
         */
        @JvmStatic
        fun write(self: CustomCallConfiguration, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            output.encodeSerializableElement(serialDesc, 0, PolymorphicSerializer(CapabilitySet::class), self.capabilitySet)
            output.encodeSerializableElement(serialDesc, 1, PolymorphicSerializer(OptionSet::class), self.optionSet)
        }
    }

    object CustomCallConfigurationSerializer : GeneratedSerializer<CustomCallConfiguration> {
        override val descriptor: SerialDescriptor = buildClassSerialDescriptor("com.privator.android_sdk.tool_configuration.call.CustomCallConfiguration") {
            // Both elements are required, not optional; deserialize enforces this with the bit
            // mask.
            element("capabilitySet", PolymorphicSerializer(CapabilitySet::class).descriptor)
            element("optionSet", PolymorphicSerializer(OptionSet::class).descriptor)
        }

        /**
         * Lists the element serializers in the same order as the descriptor's elements, index for
         * index.
         */
        override fun childSerializers(): Array<KSerializer<*>> = arrayOf(PolymorphicSerializer(CapabilitySet::class), PolymorphicSerializer(OptionSet::class))

        /**
         * Handles two decoder modes. A sequential decoder supplies every element in index order.
         * Otherwise, an indexed loop accepts elements in any order, and any element that never
         * arrives is caught by the bit mask check after endStructure.
         */
        override fun deserialize(decoder: Decoder): CustomCallConfiguration {
            var capabilitySet: CapabilitySet? = null
            var optionSet: OptionSet? = null
            // bit mask of the elements read so far
            var seen = 0

            val desc = descriptor
            val inp: CompositeDecoder = decoder.beginStructure(desc)

            // In sequential mode the format promises all elements in order, so both are read
            // directly and the mask is set to 3 (bits 1 and 2) without checking.
            if (inp.decodeSequentially()) {
                capabilitySet = inp.decodeSerializableElement(desc, 0, PolymorphicSerializer(CapabilitySet::class), null)
                optionSet = inp.decodeSerializableElement(desc, 1, PolymorphicSerializer(OptionSet::class), null)
                seen = 3
            } else {
                // In indexed mode each index sets its own bit. A repeated index passes the earlier
                // value as the old value, so the decoder may merge or replace it.
                loop@ while (true) when (val i = inp.decodeElementIndex(desc)) {
                    CompositeDecoder.DECODE_DONE -> break@loop
                    0 -> {
                        capabilitySet = inp.decodeSerializableElement(desc, 0, PolymorphicSerializer(CapabilitySet::class), capabilitySet)
                        seen = seen or 1
                    }
                    1 -> {
                        optionSet = inp.decodeSerializableElement(desc, 1, PolymorphicSerializer(OptionSet::class), optionSet)
                        seen = seen or 2
                    }
                    else -> throw SerializationException("An unknown field for index $i")
                }
            }
            // The structure opened by beginStructure is closed before the missing-field check, so
            // its end is consumed before any missing-field error is raised.
            inp.endStructure(desc)

            // both elements are required
            if (3 != (seen and 3)) throwMissingFieldException(seen, 3, desc)

            // This line is reached only with both bits set, so both variables were assigned by a
            // decode call and the non-null assertions hold.
            return CustomCallConfiguration(capabilitySet!!, optionSet!!)
        }

        /**
         * Opens a structure, hands the element writes to the companion write, then closes the
         * structure. write itself never opens or closes structures.
         */
        override fun serialize(encoder: Encoder, value: CustomCallConfiguration) {
            val desc = descriptor
            val output = encoder.beginStructure(desc)
            write(value, output, desc)
            output.endStructure(desc)
        }
    }

    /**
     * Parcel entry point behind CREATOR. newArray returns a null-filled array of the requested
     * size, as the Parcelable contract expects.
     */
    class CustomCallConfigurationCreator : Parcelable.Creator<CustomCallConfiguration> {
        override fun createFromParcel(parcel: Parcel) = CustomCallConfiguration(parcel)
        override fun newArray(size: Int): Array<CustomCallConfiguration?> = arrayOfNulls(size)
    }

    /**
     * Holds four tool configurations, each defaulting to null when none is supplied. The public
     * properties simply return the private constructor values.
     */
    class CustomCapabilitySet(
        private val _chat: ConfigurationTransformer? = null,
        private val _fileShare: FileShareConfiguration? = null,
        private val _screenShare: ShareConfiguration? = null,
        private val _whiteboard: ConfigurationHolder? = null
    ) : CapabilitySet {

        /**
         * Reads the four slots in the same order writeToParcel writes them: chat, file share,
         * screen share, whiteboard. Unlike the outer class there are no non-null assertions, so a
         * slot written as null reads back as null.
         */
        private constructor(parcel: Parcel) : this(
            parcel.readParcelable(CustomCapabilitySet::class.java.classLoader),
            parcel.readParcelable(CustomCapabilitySet::class.java.classLoader),
            parcel.readParcelable(CustomCapabilitySet::class.java.classLoader),
            parcel.readParcelable(CustomCapabilitySet::class.java.classLoader)
        )

        override val chat: ConfigurationTransformer? get() = _chat

        override val fileShare: FileShareConfiguration? get() = _fileShare

        override val screenShare: ShareConfiguration? get() = _screenShare

        override val whiteboard: ConfigurationHolder? get() = _whiteboard

        override fun describeContents() = 0

        /**
         * writeParcelable accepts null and records it, so empty slots survive a round trip as
         * null. The order must match the private constructor.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(_chat, flags)
            parcel.writeParcelable(_fileShare, flags)
            parcel.writeParcelable(_screenShare, flags)
            parcel.writeParcelable(_whiteboard, flags)
        }

        /**
         * Compares all four slots, with null equal only to null, and only another
         * CustomCapabilitySet can be equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is CustomCapabilitySet) return false
            if (_chat != other._chat) return false
            if (_fileShare != other._fileShare) return false
            if (_screenShare != other._screenShare) return false
            if (_whiteboard != other._whiteboard) return false
            return true
        }

        /**
         * Null slots count as 0, so an all-null set hashes to 0. For example, slot hashes 0, 7, 0,
         * 0 give ((7) * 31 + 0) * 31 + 0 = 6727.
         */
        override fun hashCode(): Int {
            var result = _chat?.hashCode() ?: 0
            result = 31 * result + (_fileShare?.hashCode() ?: 0)
            result = 31 * result + (_screenShare?.hashCode() ?: 0)
            result = 31 * result + (_whiteboard?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String = "CustomCapabilitySet(_chat=$_chat, _fileShare=$_fileShare, _screenShare=$_screenShare, _whiteboard=$_whiteboard)"

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<CustomCapabilitySet> = CustomCapabilitySetCreator()

            fun serializer(): KSerializer<CustomCapabilitySet> = CustomCapabilitySetSerializer

            /**
             * The nullable element encoders let each slot carry an explicit null. Indices 0 to 3
             * follow the element order in the descriptor below.
             */
            @JvmStatic
            fun write(self: CustomCapabilitySet, output: CompositeEncoder, serialDesc: SerialDescriptor) {
                output.encodeNullableSerializableElement(serialDesc, 0, PolymorphicSerializer(ConfigurationTransformer::class), self._chat)
                output.encodeNullableSerializableElement(serialDesc, 1, PolymorphicSerializer(FileShareConfiguration::class), self._fileShare)
                output.encodeNullableSerializableElement(serialDesc, 2, PolymorphicSerializer(ShareConfiguration::class), self._screenShare)
                output.encodeNullableSerializableElement(serialDesc, 3, PolymorphicSerializer(ConfigurationHolder::class), self._whiteboard)
            }
        }

        object CustomCapabilitySetSerializer : GeneratedSerializer<CustomCapabilitySet> {
            /**
             * Each element descriptor is marked nullable so formats accept an explicit null for
             * that slot. The element names keep the leading underscore of the private fields.
             */
            override val descriptor: SerialDescriptor = buildClassSerialDescriptor("com.privator.android_sdk.tool_configuration.call.CustomCallConfiguration.CustomCapabilitySet") {
                element("_chat", PolymorphicSerializer(ConfigurationTransformer::class).descriptor.nullable)
                element("_fileShare", PolymorphicSerializer(FileShareConfiguration::class).descriptor.nullable)
                element("_screenShare", PolymorphicSerializer(ShareConfiguration::class).descriptor.nullable)
                element("_whiteboard", PolymorphicSerializer(ConfigurationHolder::class).descriptor.nullable)
            }

            /**
             * Wraps each polymorphic serializer as nullable, in descriptor order, matching the
             * nullable descriptors above.
             */
            override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
                PolymorphicSerializer(ConfigurationTransformer::class).nullable,
                PolymorphicSerializer(FileShareConfiguration::class).nullable,
                PolymorphicSerializer(ShareConfiguration::class).nullable,
                PolymorphicSerializer(ConfigurationHolder::class).nullable
            )

            override fun deserialize(decoder: Decoder): CustomCapabilitySet {
                var chat: ConfigurationTransformer? = null
                var fileshare: FileShareConfiguration? = null
                var screenshare: ShareConfiguration? = null
                var whiteboard: ConfigurationHolder? = null
                // bit mask of the elements read so far
                var seen = 0

                val desc = descriptor
                val inp: CompositeDecoder = decoder.beginStructure(desc)

                // Sequential mode reads all four slots in order and sets the mask to 15, binary
                // 1111, one bit per slot.
                if (inp.decodeSequentially()) {
                    chat = inp.decodeNullableSerializableElement(desc, 0, PolymorphicSerializer(ConfigurationTransformer::class), null)
                    fileshare = inp.decodeNullableSerializableElement(desc, 1, PolymorphicSerializer(FileShareConfiguration::class), null)
                    screenshare = inp.decodeNullableSerializableElement(desc, 2, PolymorphicSerializer(ShareConfiguration::class), null)
                    whiteboard = inp.decodeNullableSerializableElement(desc, 3, PolymorphicSerializer(ConfigurationHolder::class), null)
                    seen = 15
                } else {
                    // In indexed mode, slot 0 sets bit 1, slot 1 sets bit 2, slot 2 sets bit 4 and
                    // slot 3 sets bit 8. For example, input with only _chat and _whiteboard leaves
                    // seen at 9, and 9 and 15 is 9, not 15, so the check below throws.
                    loop@ while (true) {
                        when (val i = inp.decodeElementIndex(desc)) {
                            CompositeDecoder.DECODE_DONE -> break@loop
                            0 -> {
                                chat = inp.decodeNullableSerializableElement(desc, 0, PolymorphicSerializer(ConfigurationTransformer::class), chat)
                                seen = seen or 1
                            }
                            1 -> {
                                fileshare = inp.decodeNullableSerializableElement(desc, 1, PolymorphicSerializer(FileShareConfiguration::class), fileshare)
                                seen = seen or 2
                            }
                            2 -> {
                                screenshare = inp.decodeNullableSerializableElement(desc, 2, PolymorphicSerializer(ShareConfiguration::class), screenshare)
                                seen = seen or 4
                            }
                            3 -> {
                                whiteboard = inp.decodeNullableSerializableElement(desc, 3, PolymorphicSerializer(ConfigurationHolder::class), whiteboard)
                                seen = seen or 8
                            }
                            else -> throw SerializationException("An unknown field for index $i")
                        }
                    }
                }
                inp.endStructure(desc)

                // all four elements are required, even when null
                if (15 != (seen and 15)) throwMissingFieldException(seen, 15, desc)

                // Any of the four locals may still be null here if the input held an explicit
                // null, and the constructor accepts that.
                return CustomCapabilitySet(chat, fileshare, screenshare, whiteboard)
            }

            /**
             * Opens a structure, hands the four slot writes to the companion write, then closes
             * the structure.
             */
            override fun serialize(encoder: Encoder, value: CustomCapabilitySet) {
                val desc = descriptor
                val output = encoder.beginStructure(desc)
                write(value, output, desc)
                output.endStructure(desc)
            }
        }

        /**
         * Backs CREATOR. createFromParcel expects the four-slot layout written by writeToParcel.
         */
        class CustomCapabilitySetCreator : Parcelable.Creator<CustomCapabilitySet> {
            override fun createFromParcel(parcel: Parcel) = CustomCapabilitySet(parcel)
            override fun newArray(size: Int): Array<CustomCapabilitySet?> = arrayOfNulls(size)
        }
    }
}
