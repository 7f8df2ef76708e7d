/*
 * Hosts WebViewFragment as the whole content view and offers a settings menu that opens
 * ConfigActivity. The fragment is added only on a fresh start, since after a recreate the fragment
 * manager brings it back. The menu comes from R.menu.main_menu, and any item other than
 * action_settings falls through to the default handling.
 */
package com.quanelia.galileo.launcher

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a recreate the fragment manager restores WebViewFragment itself
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, WebViewFragment.newInstance())
                .commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_settings) {
            startActivity(Intent(this, ConfigActivity::class.java))
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
