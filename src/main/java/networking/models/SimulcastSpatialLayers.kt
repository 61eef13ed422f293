/*
 * Serializable holder for a single simulcast spatial layer count.
 */
package networking.models

import kotlinx.serialization.Serializable

@Serializable
internal data class SimulcastSpatialLayers(private var numSpatialLayers: Int)
