/*
 * Chooses how plotDirections moves the camera after drawing paths.
 */
package com.rallatec.smartdrive.map

enum class MapZoomBehavior {
    NO_ZOOM,
    ZOOM_TO_END,
    ZOOM_TO_FIT_PATH;
}
