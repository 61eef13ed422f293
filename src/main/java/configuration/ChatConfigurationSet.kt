/*
 * Chat configuration made of file-share, whiteboard and screen-share capabilities, each typed back
 * to ChatConfigurationSet.
 */
package configuration

import tool_configuration.call.FileShareCapability
import tool_configuration.call.ScreenShareCapability
import tool_configuration.call.WhiteboardCapability

interface ChatConfigurationSet : FileShareCapability<ChatConfigurationSet>,
    WhiteboardCapability<ChatConfigurationSet>, ScreenShareCapability<ChatConfigurationSet>
