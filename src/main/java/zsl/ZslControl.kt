package zsl

import zslbuffer.ZslProcessor

/** Zero-shutter-lag control, whose [imageBuffer] the image listener fills. */
class ZslControl(val imageBuffer: ZslProcessor)
