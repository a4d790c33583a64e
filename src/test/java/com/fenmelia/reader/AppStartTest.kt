package com.fenmelia.reader

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith

/** The README's start: MainActivity shows the library; a PNG of it is left under target/. */
@RunWith(AndroidJUnit4::class)
class AppStartTest : ScreenTest() {
    @Test
    fun startsOnTheLibrary() {
        compose.onNodeWithText("导入 PDF").assertIsDisplayed()
        compose.onNodeWithText("设备文件").assertIsDisplayed()
        compose.mainClock.advanceTimeBy(500)
        screenshot(activity, File("target/screenshots/library.png"))
    }
}
