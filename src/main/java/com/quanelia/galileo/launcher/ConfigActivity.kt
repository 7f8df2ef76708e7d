package com.quanelia.galileo.launcher

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import androidx.preference.PreferenceFragmentCompat
import com.quanelia.galileo.launcher.adapters.bindImageFromUrl
import com.quanelia.galileo.launcher.viewModel.ConfigViewModel

/**
 * Configuration screen: the logo and the "URL" preference that WebViewFragment listens to.
 */
class ConfigActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.config_activity)
        val viewModel = ViewModelProviders.of(this).get(ConfigViewModel::class.java)
        // Generated data binding code would call the app:imageFromUrl adapter the same way
        bindImageFromUrl(findViewById(R.id.logo), viewModel.logoQuaneliaURl)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.settings_container, ConfigFragment())
                .commit()
        }
    }

    class ConfigFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preferences, rootKey)
        }
    }
}
