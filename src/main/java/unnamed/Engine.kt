/*
 * Declares plain holders for engine setup: tagged loader and config markers, a pair of parcel file
 * descriptors, and listener interfaces that the caller implements.
 */
package unnamed

import android.os.ParcelFileDescriptor

class LibraryLoader(@JvmField val tag: Int)

class ConfigValue(@JvmField val tag: Int)

class DescriptorPair(@JvmField val inputDescriptor: ParcelFileDescriptor?, @JvmField val outputDescriptor: ParcelFileDescriptor?)

class ComponentConfig

class ComponentRegistry

class ComponentLoader

/** Told of components; the caller hands it in. */
interface ComponentListener

/** Told of a selection; the caller hands it in. */
interface SelectionCallback
