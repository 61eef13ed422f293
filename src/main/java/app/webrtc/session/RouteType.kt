/*
 * Lists the two route kinds, RELAY and ROUTED, with no data attached.
 */
package app.webrtc.session

enum class RouteType
{
    RELAY,

    ROUTED,
}
