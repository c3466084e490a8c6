/*
 * Shows one license text, read as a byte range from a shared raw resource. onCreate reuses text
 * kept in the saved instance state. Otherwise it starts an IO coroutine that reads the range given
 * by the "offset" and "length" extras and decodes it as UTF-8. The result is posted to the main
 * thread, where showLicenseText stores it in license so onSaveInstanceState can keep it across
 * recreation.
 */
package com.ixtezo.dlsiteviewer.activity

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.widget.TextView
import android.widget.Toast
import com.ixtezo.dlsiteviewer.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import java.io.BufferedInputStream
import java.nio.charset.StandardCharsets

class DLSTOssLicenseActivity : Activity() {

	private lateinit var licenseView: TextView

	private var license: String? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_text_browse)
		actionBar?.title = intent.extras?.getString("name")
		licenseView = findViewById(R.id.activity_text_browse_text)
		if (savedInstanceState != null)
			license = savedInstanceState.getString("license")
		if (license == null) {
			// A missing extra becomes -1, and then nothing is loaded and the view stays empty.
			val offset = intent.extras?.getInt("offset", -1) ?: -1
			val length = intent.extras?.getInt("length", -1) ?: -1
			if (offset >= 0 && length >= 0) CoroutineScope(Dispatchers.IO).launch {
				readLicenseRange(offset, length)
			}
		} else {
			licenseView.text = license
		}
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		license?.also {
			outState.putString("license", it)
		}
	}

	private suspend fun readLicenseRange(offset: Int, length: Int): Unit = coroutineScope {
		val handler = Handler(mainLooper)
		val bytes = ByteArray(length)
		try {
			BufferedInputStream(resources.openRawResource(R.raw.oss_licenses_content))
				.use { input ->
					input.skip(offset.toLong())
					input.read(bytes, 0, bytes.size)
				}
			val text = String(bytes, StandardCharsets.UTF_8)
			// Views may only be changed on the main thread, so both outcomes go through a Handler
			// on the main looper.
			handler.post { showLicenseText(text) }
		} catch (e: Exception) {
			handler.post { showLoadError() }
		}
	}

	private fun showLoadError() {
		Toast.makeText(this, R.string.error_oss_license_load, Toast.LENGTH_SHORT).show()
	}

	private fun showLicenseText(text: String) {
		// The read can finish after the activity is gone, and then the text is dropped.
		if (isDestroyed) return
		license = text
		licenseView.text = text
	}

}
