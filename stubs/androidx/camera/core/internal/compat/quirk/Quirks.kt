// Stand-in for two quirk classes of camera-core (androidx.camera), which no registry here
// serves: plain markers, found in a device's quirk list.
package androidx.camera.core.internal.compat.quirk

/**
 * Unlike camera-core's quirk classes, these implement no Quirk interface.
 */
class IncorrectJpegMetadataQuirk

class LowMemoryQuirk
