// Stand-in for the grant that the system's screen-capture consent screen puts in its result:
// a Binder carrying a mock IMediaProjection, from which MediaProjectionManager makes a projection.
package com.pelledex.stubs

import android.content.Intent
import android.media.projection.IMediaProjection
import android.os.Binder

import org.mockito.Mockito.mock

fun mediaProjectionGrant(): Intent {
    val binder = Binder().apply { attachInterface(mock(IMediaProjection::class.java), IMediaProjection.Stub.DESCRIPTOR) }
    return Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder)
}
