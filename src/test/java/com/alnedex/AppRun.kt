/*
 * The start example: runs the app under Robolectric, its host here, against the backend stand-in.
 * It launches MainActivity (with -Dapp.link=<deep link> as its intent, on a leanback device with
 * -Dapp.tv=true), lets its main looper run, does the host's part (-Dapp.keys=<KEYCODE names>,
 * -Dapp.tap=<visible texts to tap and hint=text to type, comma-separated, in order>), prints the
 * fields and texts the screen shows and saves a screenshot to target/app.png.
 */
package com.alnedex

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.KeyEvent
import android.widget.EditText
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import unnamed.TestBackend

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {
    @Test
    fun run() {
        TestBackend.start()
        val app = RuntimeEnvironment.getApplication()
        if (System.getProperty("app.tv") == "true") {
            shadowOf(app.packageManager).setSystemFeature("android.software.leanback", true)
            RuntimeEnvironment.setQualifiers("+w960dp-h540dp-land-television")
        } else {
            RuntimeEnvironment.setQualifiers("+w411dp-h891dp")
        }
        val intent = Intent(app, MainActivity::class.java)
        System.getProperty("app.link")?.let { intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // A TV has no touch mode: the remote's first key leaves it.
        if (System.getProperty("app.tv") == "true") activity.window.decorView.requestFocusFromTouch()
        TestBackend.settle()
        System.getProperty("app.keys").orEmpty().split(',').filter { it.isNotBlank() }.forEach { name ->
            val code = KeyEvent.keyCodeFromString(name.trim())
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            TestBackend.settle(200)
        }
        System.getProperty("app.tap").orEmpty().split(',').filter { it.isNotBlank() }.forEach { step ->
            val (label, typed) = step.split('=', limit = 2).let { it[0] to it.getOrNull(1) }
            val decor = activity.window.decorView
            val view = if (typed != null) decor.touchables.filterIsInstance<EditText>().firstOrNull { it.hint == label }
            else TestBackend.texts(decor).firstOrNull { it.text.toString() == label }
            checkNotNull(view) { "\"$label\" is not on the screen" }
            if (view is EditText) view.setText(typed) else view.performClick()
            TestBackend.settle(500)
        }
        TestBackend.settle()
        activity.window.decorView.touchables.filterIsInstance<EditText>().forEach { println("[${it.hint}=${it.text}]") }
        TestBackend.texts(activity.window.decorView).forEach { println(it.text) }
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target/app.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

}
