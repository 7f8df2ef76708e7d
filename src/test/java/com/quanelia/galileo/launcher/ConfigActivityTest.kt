/*
 * Robolectric tests that go from MainActivity's settings menu into ConfigActivity and check two
 * things. A URL saved in its "URL" EditTextPreference must reach the WebView that MainActivity
 * already hosts. bindImageFromUrl must start a Glide load only for a non-empty URL. Each test
 * builds its own main activity through the field initializer, so its WebView is the one the
 * preference change has to reach.
 */
package com.quanelia.galileo.launcher

import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import com.quanelia.galileo.launcher.adapters.bindImageFromUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.bumptech.glide.R as GlideR

@RunWith(RobolectricTestRunner::class)
class ConfigActivityTest {

    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Uses the real menu path instead of building ConfigActivity directly, so the test also checks
     * that action_settings starts ConfigActivity. The captured intent is then used to build it.
     */
    private fun openConfiguration(): ConfigActivity {
        shadowOf(main).clickMenuItem(R.id.action_settings)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ConfigActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(ConfigActivity::class.java, intent).setup().get()
    }

    private fun typeUrl(config: ConfigActivity, url: String) {
        val fragment = config.supportFragmentManager.findFragmentById(R.id.settings_container) as PreferenceFragmentCompat
        fragment.findPreference<EditTextPreference>("URL")!!.performClick()
        // Idling the main looper lets the preference dialog fragment commit and show before it is
        // looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = (fragment.parentFragmentManager
            .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") as DialogFragment).dialog as AlertDialog
        dialog.findViewById<EditText>(android.R.id.edit)!!.setText(url)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The positive button saves the text to the preference, and the second idle runs the work
        // posted after that change before the test reads the WebView.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun urlSetOnTheConfigurationScreenLoadsInTheWebView() {
        val config = openConfiguration()
        val webView = shadowOf(main.findViewById<WebView>(R.id.webview))
        // Two different URLs in a row show that every edit is picked up, not only the first.
        typeUrl(config, "https://uno.example.org/")
        assertEquals("https://uno.example.org/", webView.lastLoadedUrl)
        typeUrl(config, "https://dos.example.org/")
        assertEquals("https://dos.example.org/", webView.lastLoadedUrl)
    }

    @Test
    fun logoLoadsThroughBindImageFromUrl() {
        val logo = openConfiguration().findViewById<ImageView>(R.id.logo)
        // A Glide target tag on the logo shows that a load was started for the view model's logo
        // URL.
        assertNotNull(logo.getTag(GlideR.id.glide_custom_view_target_tag))

        val empty = ImageView(main)
        val shown = ColorDrawable(0xFF0000FF.toInt())
        empty.setImageDrawable(shown)
        // Both empty and null must keep the current drawable and leave no Glide target on the
        // view.
        bindImageFromUrl(empty, "")
        bindImageFromUrl(empty, null)
        assertSame(shown, empty.drawable)
        assertNull(empty.getTag(GlideR.id.glide_custom_view_target_tag))
    }
}
