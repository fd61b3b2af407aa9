/*
 * Launches the app headless under Robolectric with native rendering and reports what its first
 * screen shows. The launcher activity is looked up through the package manager rather than named
 * in code, then driven through its lifecycle. The main looper is drained so posted work lands
 * before the decor view is measured, laid out and drawn at 480 by 800 pixels. The same view tree
 * is then walked for its texts, and main turns JUnit's result into an exit code.
 */
package deco.craftiee.mmodd55

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import org.junit.Test
import org.junit.internal.TextListener
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

import java.io.File

import kotlin.system.exitProcess

/**
 * Starts the app under Robolectric as Android would: the manifest's application, then the activity that
 * its LAUNCHER intent resolves to. Saves the screen to target/start.png and prints its visible texts.
 * Run it with `mvn -q test-compile exec:exec@start`; it is not a test that `mvn test` runs.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // first() throws if no activity answers the launcher intent, so a manifest without one
        // fails here.
        val info = app.packageManager.queryIntentActivities(launch, 0).first().activityInfo
        val activity = Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val screen = activity.window.decorView
        // Re-measuring and laying out with EXACTLY specs makes the view tree fill the bitmap's 480
        // by 800, whatever size the activity had before.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        screen.layout(0, 0, 480, 800)
        val bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${info.name}: screen saved to target/start.png")
        printTexts(screen)
    }

    private fun printTexts(view: View) {
        // isShown is false when this view or any ancestor is not visible, so a hidden group is
        // skipped along with all its children.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val junit = JUnitCore().apply { addListener(TextListener(System.out)) }
            // Exit code 1 on any failure lets the calling Maven step fail.
            exitProcess(if (junit.run(Start::class.java).wasSuccessful()) 0 else 1)
        }
    }
}
