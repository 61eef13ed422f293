/*
 * Checks that ToolsConfigurationBuilder turns call and chat configuration blocks into provider
 * functions, and what those providers give when blocks are left out. It also checks that
 * SimpleCallConfiguration and CallOptions keep their contents through a Parcel round trip.
 * Providers are read by applying them with `also` to a fresh CallConfigurationBuilder or to a
 * ChatRecorder and looking at what they set.
 */
package sdk.client

import android.os.Parcel
import call.CallConfigurationBuilder
import call.CallOptions
import call.RecordingType
import chat3.ChatCallback
import configuration.ConfigurationTransformer
import configuration.CustomChatConfiguration
import configuration.SimpleChatConfiguration
import fileshare.CustomFileShareConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import screenshare.configuration.CustomScreenShareConfiguration
import telvinix.CustomWhiteboardConfiguration
import tool_configuration.call.CustomCallConfiguration
import tool_configuration.call.SimpleCallConfiguration

@RunWith(RobolectricTestRunner::class)
class ToolsConfigurationTest {

    /**
     * Applying chatConfigurationProvider to this exposes the configuration the provider picks; it
     * stays null if onChatInfo is never called.
     */
    private class ChatRecorder : ChatCallback {
        var configuration: ConfigurationTransformer? = null
        override fun onChatInfo(configuration: ConfigurationTransformer) {
            this.configuration = configuration
        }
    }

    @Test
    fun builderHandsTheChosenCallAndChatConfigurationsToTheirProviders() {
        val callConfiguration = SimpleCallConfiguration()
        val chatConfiguration = SimpleChatConfiguration()
        val tools = ToolsConfiguration.ToolsConfigurationBuilder()
            .callConfiguration(object : CallConfigurationBlock {
                override fun apply(builder: CallConfigurationBuilder) = builder.setConfiguration(callConfiguration)
            })
            .chatConfiguration(object : ChatConfigurationBlock {
                override fun apply(builder: ChatCallback) = builder.onChatInfo(chatConfiguration)
            })
            .build()

        // Supplying a chat block is what turns enableChatModule on.
        assertTrue(tools.enableChatModule)
        // assertSame shows that the very instances given to the blocks come back out.
        assertSame(callConfiguration, CallConfigurationBuilder().also(tools.callConfigurationProvider).build())
        assertSame(chatConfiguration, ChatRecorder().also(tools.chatConfigurationProvider).configuration)
    }

    @Test
    fun withoutChatTheChatModuleStaysOffAndDefaultsAreCustom() {
        val tools = ToolsConfiguration.ToolsConfigurationBuilder()
            .withCall { it.setConfiguration(SimpleCallConfiguration()) }
            .build()

        assertFalse(tools.enableChatModule)
        // With no chat block, the chat module is off, yet the chat provider still yields a
        // CustomChatConfiguration.
        assertTrue(ChatRecorder().also(tools.chatConfigurationProvider).configuration is CustomChatConfiguration)
        val unset = ToolsConfiguration.ToolsConfigurationBuilder().build()
        // A builder given nothing at all yields a CustomCallConfiguration from its call provider.
        assertTrue(CallConfigurationBuilder().also(unset.callConfigurationProvider).build() is CustomCallConfiguration)
    }

    @Test
    fun simpleCallConfigurationSurvivesAParcel() {
        val parcel = Parcel.obtain()
        parcel.writeParcelable(SimpleCallConfiguration(), 0)
        // The parcel is rewound before reading; otherwise reading would start where writing ended.
        parcel.setDataPosition(0)
        val restored = parcel.readParcelable<SimpleCallConfiguration>(javaClass.classLoader)!!
        parcel.recycle()
        // The restored configuration must carry its capability set. Chat is custom, with an
        // audio-video call setting and no audio-only one, and file share, screen share and
        // whiteboard are custom too.
        val tools = restored.capabilitySet
        val chat = tools.chat as CustomChatConfiguration
        assertTrue(chat.capabilitySet.audioVideoCallConfiguration is CustomChatConfiguration.CustomCapabilitySet.CustomCallConfiguration)
        assertNull(chat.capabilitySet.audioCallConfiguration)
        assertTrue(tools.fileShare is CustomFileShareConfiguration)
        assertTrue(tools.screenShare is CustomScreenShareConfiguration)
        assertTrue(tools.whiteboard is CustomWhiteboardConfiguration)
        // The option set must compare equal to that of a freshly built default.
        assertEquals(SimpleCallConfiguration().optionSet, restored.optionSet)
    }

    @Test
    fun eachCallOptionAnswersForItsOwnToolThroughAParcel() {
        val parcel = Parcel.obtain()
        // Only MANUAL recording and file share are set. The screen share, whiteboard and chat
        // flags must therefore read back false, which shows that each flag comes from its own
        // field.
        CallOptions(RecordingType.MANUAL, fileShareEnabled = true).writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val restored = CallOptions.CREATOR.createFromParcel(parcel)
        parcel.recycle()
        assertEquals(RecordingType.MANUAL, restored.recordingOptions)
        assertTrue(restored.isFileShareEnabled)
        assertFalse(restored.isScreenShareEnabled)
        assertFalse(restored.isWhiteboardEnabled)
        assertFalse(restored.isChatEnabled)
    }
}
