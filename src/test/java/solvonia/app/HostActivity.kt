package solvonia.app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import io.dcloud.uts.UTSAndroid
import org.robolectric.Shadows.shadowOf

/** Plays the uni-app runtime's activity, which passes the system's permission answers on to the plugin's host. */
class HostActivity : Activity() {
	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) =
		UTSAndroid.onRequestPermissionsResult(requestCode, permissions, grantResults)

	/** Plays the system: the user answers the last permission prompt, one grant or denial a permission. */
	fun answer(vararg granted: Boolean) {
		val request = shadowOf(this).lastRequestedPermission
		request.requestedPermissions.forEachIndexed { index, name ->
			if (granted[index]) shadowOf(application).grantPermissions(name)
			else shadowOf(application).denyPermissions(name)
		}
		val results = granted.map { if (it) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
		val data = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
			.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results.toIntArray())
		shadowOf(this).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, RESULT_OK, data)
	}
}
