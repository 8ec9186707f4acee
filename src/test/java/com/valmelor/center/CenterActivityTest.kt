package com.valmelor.center

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CenterActivityTest {
    @Test
    fun opensWithTheSignedInUserAndTheServersGames() {
        val center = Host.openCenter().get()
        assertEquals("账号:13812345678", center.findViewById<TextView>(R.id.userName).text.toString())
        assertEquals("星辰传说", center.findViewById<TextView>(R.id.gameName1).text.toString())
    }
}
