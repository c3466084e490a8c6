/*
 * Lists the open-source licenses named in a raw index resource and opens the tapped one in
 * DLSTOssLicenseActivity. onCreate restores the list from saved state, or parses the index on an
 * IO coroutine when nothing was saved. loadLicenses posts the sorted result to the main thread,
 * where showLicenses fills both licenses and the adapter. onSaveInstanceState writes out licenses,
 * so it has to match what the adapter shows. Each entry carries the byte offset and length that
 * the detail screen reads from the content resource.
 */
package com.ixtezo.dlsiteviewer.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import com.ixtezo.dlsiteviewer.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.Serializable

class DLSTOssLicenseListActivity : Activity() {

	private lateinit var licenseListView: ListView
	private lateinit var adapter: ArrayAdapter<OssLicense>

	private val licenses: MutableList<OssLicense> = mutableListOf()

	private val itemClickListener: AdapterView.OnItemClickListener =
		AdapterView.OnItemClickListener { parent, view, i, l -> onLicenseClicked(parent, view, i, l) }

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_oss_licence_list)

		adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1)

		licenseListView = findViewById(R.id.activity_oss_license_list_view)
		licenseListView.adapter = adapter
		licenseListView.onItemClickListener = itemClickListener

		actionBar?.title = getString(R.string.str_oss_licenses)

		licenses.clear()

		if (savedInstanceState != null) {
			// The array was written by onSaveInstanceState under the same key.
			val licensesArray = savedInstanceState.getSerializable("licenses") as Array<OssLicense>
			licenses.addAll(licensesArray)
		}
		if (licenses.size == 0) {
			CoroutineScope(Dispatchers.IO).launch {
				loadLicenses()
			}
		} else {
			adapter.addAll(licenses)
			adapter.notifyDataSetChanged()
		}
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		outState.putSerializable("licenses", licenses.toTypedArray())
	}

	private suspend fun loadLicenses(): Unit = coroutineScope {
		val handler = Handler(mainLooper)
		val licenseList = mutableListOf<OssLicense>()
		try {
			BufferedReader(
				InputStreamReader(
					resources.openRawResource(R.raw.oss_licenses_index),
					"UTF-8"
				)
			).use { reader ->
				while (true) {
					val line = reader.readLine() ?: break
					// Each line has the form "offset:length name". For example, "120:300 Foo"
					// gives offset 120, length 300 and name Foo. A line with no space keeps an
					// empty name.
					val index = line.indexOf(' ')
					var name = ""
					var intStr: String
					if (index > -1) {
						intStr = line.substring(0, index)
						name = line.substring(index + 1)
					} else {
						intStr = line
					}
					// A part that is not a number becomes -1, which the detail screen treats as
					// nothing to load. If there is no colon, range[1] throws, and the catch
					// reports the whole index as failed.
					val range = intStr.split(':').map { it.toIntOrNull() ?: -1 }
					licenseList.add(OssLicense(range[0], range[1], name))
				}
			}
			// The entries are ordered by name using String's natural, case-sensitive order.
			if (licenseList.size > 1) licenseList.sortWith { one, two ->
				compareValues(
					one.name,
					two.name
				)
			}
			handler.post { showLicenses(licenseList) }
		} catch (e: Exception) {
			handler.post { showLoadError() }
		}
	}

	private fun showLoadError() {
		Toast.makeText(this, R.string.error_oss_license_index_load, Toast.LENGTH_SHORT).show()
	}

	private fun showLicenses(licenseList: List<OssLicense>) {
		// The parse can finish after the activity is destroyed, and then its result is discarded.
		if (isDestroyed) return
		licenses.addAll(licenseList)
		adapter.addAll(licenses)
		adapter.notifyDataSetChanged()
	}

	private fun onLicenseClicked(
		adapterView: AdapterView<*>,
		view: View,
		i: Int,
		l: Long
	) {
		// The tapped row's entry supplies the title and byte range, which are passed as extras to
		// the detail activity.
		val license = adapter.getItem(i) ?: return
		val intent =
			Intent(this, DLSTOssLicenseActivity::class.java)
		intent.putExtra("name", license.name)
		intent.putExtra("offset", license.offset)
		intent.putExtra("length", license.length)
		startActivity(intent)
	}

	/**
	 * This class is Serializable so an array of entries can be stored in the Bundle. equals and
	 * hashCode compare all three fields.
	 */
	class OssLicense(val offset: Int, val length: Int, val name: String) :
		Serializable {
		override fun hashCode(): Int {
			var hash = offset.hashCode()
			hash = 31 * hash + length.hashCode()
			return 31 * hash + name.hashCode()
		}

		override fun equals(other: Any?): Boolean {
			if (this === other) {
				return true
			}
			if (other !is OssLicense) {
				return false
			}
			if (offset != other.offset) {
				return false
			}
			if (length != other.length) {
				return false
			}
			return name == other.name
		}

		/**
		 * ArrayAdapter with simple_list_item_1 shows toString() in each row, so the row text is
		 * the name.
		 */
		override fun toString(): String {
			return name
		}

	}

}
