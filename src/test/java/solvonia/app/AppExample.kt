/*
 * Runs the recorder plugin's ByJs functions through one session and prints each result. The
 * session covers a permission check, recording in both formats with a pause, listing, size and
 * duration of files, playback, deletion and a two-permission request. It ends by starting both
 * WeChat callback activities from their manifest entries. It then prints whether they resolve, use
 * the translucent theme and finish canceled. HostActivity.answer plays the user at each prompt,
 * and idle moves the main looper together with Robolectric's clock.
 */
package solvonia.app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import solvonia.app.wxapi.WXEntryActivity
import solvonia.app.wxapi.WXPayEntryActivity
import uts.sdk.modules.xtfRecorderaudio.*
import java.time.Duration

/**
 * Plays the uni-app runtime, the user, the device's media framework and WeChat for the app:
 * mvn -B test -Dtest=AppExample
 */
@RunWith(RobolectricTestRunner::class)
class AppExample {
	private lateinit var activity: HostActivity

	/**
	 * Prints the first argument that a plugin call hands back, under the name of that call.
	 */
	private fun callback(name: String) = object : UTSCallback() {
		override fun invoke(vararg args: Any?): Any? {
			println("$name -> ${args[0]}")
			return null
		}
	}

	private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

	@Test
	fun run() {
		ShadowLog.stream = System.out
		activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
		UTSAndroid.setUniActivity(activity)
		val record = "android.permission.RECORD_AUDIO"
		println("isHavePermision(RECORD_AUDIO) = ${isHavePermisionByJs(record)}")

		val dir = getAppDirByJs()
		println("app dir = $dir")
		startRecorderAudioByJs(dir, 0, callback("startRecorderAudio(type 0)"))
		println("system asks for RECORD_AUDIO; the user grants it")
		activity.answer(true)
		// Because idle moves Robolectric's clock, the durations come out exact, as IndexTest
		// expects: 1500 ms, still 1500 after the 1000 ms pause, 2200 after 700 ms more, and 0 once
		// stopped.
		idle(1500)
		println("recorded ${getCurRecorderAudioDurationByJs()} ms; pause")
		pauseResumeRecorderAudioByJs()
		idle(1000)
		println("paused 1000 ms: recorded ${getCurRecorderAudioDurationByJs()} ms; resume")
		pauseResumeRecorderAudioByJs()
		idle(700)
		println("recorded ${getCurRecorderAudioDurationByJs()} ms; stop")
		stopRecorderAudioByJs()
		println("after stop: ${getCurRecorderAudioDurationByJs()} ms")
		// RECORD_AUDIO was granted by the first answer, so type 1 starts without another prompt
		// and writes an .amr file.
		startRecorderAudioByJs(dir, 1, callback("startRecorderAudio(type 1)"))
		idle(800)
		println("recorded ${getCurRecorderAudioDurationByJs()} ms; stop")
		stopRecorderAudioByJs()

		val files = getDirListFilesByJs(dir)
		files.forEach { println("file $it: ${getFileSizeByJs(it)} bytes") }
		val first = files[0]
		// The retriever gives getAudioDuration the 2200 ms registered here for the first path; the
		// missing path has nothing registered and gives 0, as IndexTest expects for an unreadable
		// file.
		ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_DURATION, "2200")
		println("getAudioDuration($first) = ${getAudioDurationByJs(first)}")
		// The app folder ends with a slash, so this names a file inside it.
		println("getAudioDuration(missing) = ${getAudioDurationByJs(dir + "missing.m4a")}")

		// Gives the shadow player a 2200 ms length for this path before playback starts, as
		// IndexTest does for its own file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first), ShadowMediaPlayer.MediaInfo(2200, 0))
		startAudioByJs(first, callback("startAudio"))
		pauseResumeAudioByJs()
		println("playback paused")
		pauseResumeAudioByJs()
		println("playback resumed")
		stopAudioByJs()
		println("playback stopped")

		deleteFileByJs(first)
		// Deletion happens 100 ms after the call, so the looper is moved that far before the
		// folder is listed again.
		idle(100)
		println("after deleting $first: ${getDirListFilesByJs(dir)}")

		requesMoretPermisonByJs(_uA(record, "android.permission.CAMERA"), callback("requesMoretPermison"))
		println("system asks for RECORD_AUDIO and CAMERA; the user grants RECORD_AUDIO, denies CAMERA")
		// The callback gets false, since not every permission asked for was granted.
		activity.answer(true, false)

		// Each activity is resolved through the manifest and then started with that same intent,
		// as WeChat would start it.
		for (activityClass in listOf(WXEntryActivity::class.java, WXPayEntryActivity::class.java)) {
			val intent = Intent().setComponent(ComponentName(activity, activityClass))
			val info = activity.packageManager.resolveActivity(intent, 0)?.activityInfo
			val callbackActivity = Robolectric.buildActivity(activityClass, intent).setup().get()
			println("${activityClass.simpleName}: resolved=${info != null} translucentTheme=${info?.theme == R.style.DCloudTranslucentTheme}"
				+ " finished=${callbackActivity.isFinishing} result=${shadowOf(callbackActivity).resultCode} (RESULT_CANCELED=${Activity.RESULT_CANCELED})")
		}
	}
}
