/*
 * An empty ViewModel subclass with no state or methods of its own.
 */
package com.quanelia.galileo.launcher.viewModel

import androidx.lifecycle.ViewModel

class WebViewViewModel : ViewModel() {
}
