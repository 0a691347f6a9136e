/*
 * Stand-in for the uni-app UTS runtime's Android bridge, the host side of the plugin: the host
 * hands in the activity that runs the plugin and passes on the system's answer to a permission
 * request from that activity's onRequestPermissionsResult.
 */
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object UTSAndroid {
	private class PermissionRequest(
		val activity: Activity,
		val success: (Boolean, UTSArray<String>) -> Unit,
		val fail: (Boolean, UTSArray<String>) -> Unit
	)

	@Volatile
	private var uniActivity: Activity? = null
	private val nextRequestCode = AtomicInteger(1)
	private val pendingRequests = ConcurrentHashMap<Int, PermissionRequest>()

	/** The host hands in the activity that runs the plugin; null when there is none. */
	fun setUniActivity(activity: Activity?) {
		uniActivity = activity
	}

	fun getUniActivity(): Activity? = uniActivity

	fun getAppContext(): Context? = uniActivity?.applicationContext

	fun getAppCachePath(): String? = uniActivity?.cacheDir?.absolutePath

	fun checkSystemPermissionGranted(activity: Activity, permissions: UTSArray<String>): Boolean {
		return permissions.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
	}

	/** Asks the system; onRequestPermissionsResult answers through success and fail. */
	fun requestSystemPermission(activity: Activity, permissions: UTSArray<String>,
			success: (allRight: Boolean, grantedList: UTSArray<String>) -> Unit,
			fail: (doNotAskAgain: Boolean, grantedList: UTSArray<String>) -> Unit) {
		val requestCode = nextRequestCode.getAndIncrement()
		pendingRequests[requestCode] = PermissionRequest(activity, success, fail)
		activity.requestPermissions(permissions.toTypedArray(), requestCode)
	}

	/**
	 * The host's activity calls this from its onRequestPermissionsResult. success runs when any
	 * permission was granted, fail when any was denied or the request was interrupted (an empty
	 * answer); doNotAskAgain is true when the system will not ask again for a denied one.
	 */
	fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
		val request = pendingRequests.remove(requestCode) ?: return
		val grantedList = UTSArray<String>()
		var doNotAskAgain = false
		for (index in permissions.indices) {
			if (grantResults.getOrNull(index) == PackageManager.PERMISSION_GRANTED) {
				grantedList.push(permissions[index])
			} else if (!request.activity.shouldShowRequestPermissionRationale(permissions[index])) {
				doNotAskAgain = true
			}
		}
		if (grantedList.size > 0) {
			request.success(grantedList.size == permissions.size, grantedList)
		}
		if (permissions.isEmpty() || grantedList.size < permissions.size) {
			request.fail(doNotAskAgain, grantedList)
		}
	}
}
