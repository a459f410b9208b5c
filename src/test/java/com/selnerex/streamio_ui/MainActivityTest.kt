package com.selnerex.streamio_ui

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startRegistersBothChannelsAndOtherMethodsAreNotImplemented() {
        val activity = start(emptyList())
        assertEquals("notImplemented", send(activity, "external_download", "open"))
        assertEquals("notImplemented", send(activity, "player_system", "getSpeed"))
        assertEquals("no reply", send(activity, "other", "openAdm"))
    }
}
