/*
 * Checks what the app's manifest and resources declare. The two WeChat callback activities are
 * exported, use the translucent theme and close at once with RESULT_CANCELED. The app's id, name,
 * icon and theme are the built ones, and the app requests RECORD_AUDIO.
 */
package solvonia.app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import solvonia.app.wxapi.WXEntryActivity
import solvonia.app.wxapi.WXPayEntryActivity

@RunWith(RobolectricTestRunner::class)
class AppTest {
	private val context = RuntimeEnvironment.getApplication()

	/** Starts the activity as WeChat does, with the intent that the manifest resolves. */
	private fun assertClosesCanceled(activityClass: Class<out Activity>) {
		val intent = Intent().setComponent(ComponentName(context, activityClass))
		// The !! makes the test fail at once if the manifest declares no such activity.
		val info = context.packageManager.resolveActivity(intent, 0)!!.activityInfo
		assertTrue(info.exported)
		assertEquals(R.style.DCloudTranslucentTheme, info.theme)
		// setup runs create, start and resume, so isFinishing shows that the activity closed
		// itself along the way.
		val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
		assertTrue(activity.isFinishing)
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
	}

	@Test
	fun loginCallbackClosesWithoutLogin() = assertClosesCanceled(WXEntryActivity::class.java)

	@Test
	fun payCallbackAnswersUnpaid() = assertClosesCanceled(WXPayEntryActivity::class.java)

	@Test
	fun manifestAndResourcesResolve() {
		assertEquals(BuildConfig.APPLICATION_ID, context.packageName)
		assertEquals("Solvonia", context.getString(R.string.app_name))
		assertNotNull(context.getDrawable(R.drawable.icon))
		assertEquals(R.drawable.icon, context.applicationInfo.icon)
		assertEquals(R.style.DCloudActivityTheme, context.applicationInfo.theme)
		// requestedPermissions is null when the manifest asks for none, and the !! turns that into
		// a failure.
		val requested = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!
		assertTrue(requested.contains("android.permission.RECORD_AUDIO"))
	}
}
