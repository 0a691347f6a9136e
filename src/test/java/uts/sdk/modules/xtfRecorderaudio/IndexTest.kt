/*
 * Checks the recorder plugin's ByJs functions one by one against Robolectric shadows. They cover
 * permission checks and requests, recording and its durations, playback, the app folder, listing,
 * file size, delayed deletion and audio duration. Each test builds a fresh HostActivity and hands
 * it to UTSAndroid. answers collects the first argument of each callback in order, so a test
 * compares that list after answering a prompt. Time passes only through idle, which moves the main
 * looper and Robolectric's clock together.
 */
package uts.sdk.modules.xtfRecorderaudio

import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import solvonia.app.HostActivity
import java.io.File
import java.time.Duration

/** Plays the uni-app runtime: it hands in its activity, which passes on the system's permission answers. */
@RunWith(RobolectricTestRunner::class)
class IndexTest {
	private val record = "android.permission.RECORD_AUDIO"
	private val camera = "android.permission.CAMERA"
	private lateinit var activity: HostActivity
	private val answers = ArrayList<Any?>()
	private val callback = object : UTSCallback() {
		override fun invoke(vararg args: Any?): Any? = answers.add(args[0])
	}

	@Before
	fun setUp() {
		activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
		UTSAndroid.setUniActivity(activity)
	}

	@After
	fun tearDown() {
		// Stops any recording or playback a test left running, so the next test starts with
		// neither.
		stopRecorderAudioByJs()
		stopAudioByJs()
	}

	private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

	/**
	 * Writes a file of bytes zero bytes into the app folder; with the default of 0 the file is
	 * empty.
	 */
	private fun file(name: String, bytes: Int = 0): File =
		File(getAppDirByJs(), name).apply { writeBytes(ByteArray(bytes)) }

	@Test
	fun checksPermission() {
		// Robolectric starts with RECORD_AUDIO not granted, so the check is false until the shadow
		// grants it.
		assertFalse(isHavePermisionByJs(record))
		shadowOf(activity.application).grantPermissions(record)
		assertTrue(isHavePermisionByJs(record))
	}

	@Test
	fun requestsOnePermission() {
		requestPermisonByJs(record, callback)
		assertEquals(listOf(record), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
		// The callback waits for the user's answer, so nothing arrives before answer runs.
		assertTrue(answers.isEmpty())
		activity.answer(true)
		requestPermisonByJs(camera, callback)
		activity.answer(false)
		assertEquals(listOf(true, false), answers)
	}

	@Test
	fun heldPermissionAnswersAtOnceWithoutAsking() {
		shadowOf(activity.application).grantPermissions(record, camera)
		// Permissions already held answer true at once, and neither call raises a prompt.
		requestPermisonByJs(record, callback)
		requesMoretPermisonByJs(_uA(record, camera), callback)
		assertEquals(listOf(true, true), answers)
		assertNull(shadowOf(activity).lastRequestedPermission)
	}

	@Test
	fun requestsSeveralPermissionsTrueOnlyWhenAllGranted() {
		requesMoretPermisonByJs(_uA(record, camera), callback)
		assertEquals(listOf(record, camera), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
		activity.answer(true, true)
		assertEquals(listOf(true), answers)
		answers.clear()
		// Denying both again makes the next call prompt, and one denial out of two gives a single
		// false.
		shadowOf(activity.application).denyPermissions(record, camera)
		requesMoretPermisonByJs(_uA(record, camera), callback)
		activity.answer(true, false)
		assertEquals(listOf(false), answers)
	}

	@Test
	fun recordsPausesResumesAndStops() {
		val dir = File(activity.cacheDir, "rec").absolutePath
		startRecorderAudioByJs(dir, 0, callback)
		activity.answer(true)
		assertEquals(listOf(true), answers)
		val recorded = File(dir).listFiles()!!
		assertEquals(1, recorded.size)
		assertTrue(recorded[0].name.endsWith(".m4a"))
		// 1500 ms are recorded; the 1000 ms pause adds nothing; 500 ms after resuming gives 1500 +
		// 500 = 2000; stop resets the count to 0.
		idle(1500)
		assertEquals(1500L, getCurRecorderAudioDurationByJs())
		pauseResumeRecorderAudioByJs()
		idle(1000)
		assertEquals(1500L, getCurRecorderAudioDurationByJs())
		pauseResumeRecorderAudioByJs()
		idle(500)
		assertEquals(2000L, getCurRecorderAudioDurationByJs())
		stopRecorderAudioByJs()
		assertEquals(0L, getCurRecorderAudioDurationByJs())
		// RECORD_AUDIO is already granted, so type 1 starts at once and leaves one .amr file even
		// when stopped right away.
		startRecorderAudioByJs(dir, 1, callback)
		stopRecorderAudioByJs()
		assertEquals(1, File(dir).listFiles()!!.count { it.name.endsWith(".amr") })
	}

	@Test
	fun deniedRecordAudioRecordsNothing() {
		val dir = File(activity.cacheDir, "denied")
		startRecorderAudioByJs(dir.absolutePath, 0, callback)
		activity.answer(false)
		assertEquals(listOf(false), answers)
		// With the grant denied, the folder is never made and nothing is recording.
		assertFalse(dir.exists())
		assertEquals(0L, getCurRecorderAudioDurationByJs())
	}

	@Test
	fun playsPausesResumesAndStops() {
		val path = file("a.m4a").absolutePath
		// Gives the shadow player a 3000 ms length for this path; the create listener keeps the
		// player that the plugin makes, so its state can be checked.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(3000, 0))
		var player: MediaPlayer? = null
		ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
		startAudioByJs(path, callback)
		assertEquals(listOf(true), answers)
		assertTrue(player!!.isPlaying)
		pauseResumeAudioByJs()
		assertFalse(player!!.isPlaying)
		pauseResumeAudioByJs()
		assertTrue(player!!.isPlaying)
		stopAudioByJs()
		// END is the shadow's state after release, so stopping also released the player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
	}

	@Test
	fun makesAppDir() {
		val dir = getAppDirByJs()
		// The app folder is mic/ under the cache folder, with a trailing slash, and the call
		// creates it.
		assertEquals(activity.cacheDir.absolutePath + "/mic/", dir)
		assertTrue(File(dir).isDirectory)
	}

	@Test
	fun listsFolderAndNothingForANonFolder() {
		val a = file("a.amr")
		val b = file("b.m4a")
		assertEquals(setOf(a.absolutePath, b.absolutePath), getDirListFilesByJs(getAppDirByJs()).toSet())
		// A regular file and a missing path both list as empty rather than failing.
		assertTrue(getDirListFilesByJs(a.absolutePath).isEmpty())
		assertTrue(getDirListFilesByJs(getAppDirByJs() + "missing").isEmpty())
	}

	@Test
	fun readsFileSize() {
		assertEquals(5L, getFileSizeByJs(file("a.amr", 5).absolutePath))
	}

	@Test
	fun deletesAfter100msEachOfCloseCalls() {
		val a = file("a.amr")
		val b = file("b.amr")
		// Each call keeps its own 100 ms delay: a is gone at 100 ms, and b, asked for at 99 ms, is
		// gone at 199 ms but still there at 198 ms.
		deleteFileByJs(a.absolutePath)
		idle(99)
		assertTrue(a.exists())
		deleteFileByJs(b.absolutePath)
		idle(1)
		assertFalse(a.exists())
		idle(98)
		assertTrue(b.exists())
		idle(1)
		assertFalse(b.exists())
	}

	@Test
	fun readsAudioDurationAndZeroWhenUnreadable() {
		val path = file("a.m4a").absolutePath
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1234")
		assertEquals(1234L, getAudioDurationByJs(path))
		// b.m4a is empty and has no registered duration, so the duration read is 0.
		assertEquals(0, getAudioDurationByJs(file("b.m4a").absolutePath))
	}
}
