// Stand-in for the call SDK's simulcast layers (the SDK can't be had).
package live.hms.video.media.settings

import android.util.Size

enum class HMSLayer { LOW, MID, HIGH }

data class HMSSimulcastLayerDefinition(val layer: HMSLayer, val resolution: Size)
