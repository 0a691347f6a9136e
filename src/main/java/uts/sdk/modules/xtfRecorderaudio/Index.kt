/*
 * Wraps the MicHelper recorder and player for script callers, adding runtime-permission checks,
 * file helpers and a media-duration reader. Recording starts through startRecorderAudio, which
 * ensures RECORD_AUDIO is granted (asking through requesMoretPermison if needed) before
 * startRecorder sets the format and starts MicHelper. Every recorder and player control goes
 * through MicHelper.start, and each wrapper passes its own integer code with either a path or an
 * empty string. The only shared mutable state is deleteTimer and deletePath, both used by
 * deleteFile. The ByJs functions are the exposed entry points and turn a UTSCallback into the
 * Boolean lambda the inner functions expect.
 */
package uts.sdk.modules.xtfRecorderaudio

import android.media.MediaMetadataRetriever

import com.xtf.micphone.MicHelper

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSNumber
import io.dcloud.uts.console
import io.dcloud.uts._uA
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.numberEquals
import io.dcloud.uts.parseInt
import io.dcloud.uts.setTimeout

import java.io.File

val isHavePermision = fun(pername:String) :Boolean{
	// getUniActivity is force-unwrapped, so calling this with no current uni activity throws
	// instead of returning false.
	var uniActivity = UTSAndroid.getUniActivity()!!
	return UTSAndroid.checkSystemPermissionGranted(uniActivity, _uA(
		pername
	))
}

val requestPermison = fun(pername:String, asyncCallBack:(res:Boolean)->Unit){
	// A permission that is already granted calls back at once, without opening a system prompt.
	if (isHavePermision(pername)) {
		asyncCallBack(true)
	} else {
		var uniActivity = UTSAndroid.getUniActivity()!!
		UTSAndroid.requestSystemPermission(uniActivity, _uA(
			pername
		), fun(allRight: Boolean, grantedList: UTSArray<String>){
			console.log(grantedList)
			asyncCallBack(true)
		}, fun(doNotAskAgain: Boolean, grantedList: UTSArray<String>) {
			asyncCallBack(false)
			console.log(grantedList)
		})
	}
}


val requesMoretPermison = fun (pername:UTSArray<String>, asyncCallBack:(res:Boolean)->Unit) {
	var allHave = true
	var i: Number = 0
	// Checks every permission before asking, so one ungranted entry is enough to send the whole
	// array to requestSystemPermission.
	while (i < pername.length) {
		if(!isHavePermision(pername[i])){
			allHave = false
		}
		i++
	}
	if(allHave){
		asyncCallBack(true)
	}else{
		var requestedCount = pername.length
		var uniActivity = UTSAndroid.getUniActivity()!!
		UTSAndroid.requestSystemPermission(uniActivity, pername, fun(allRight: Boolean, grantedList: UTSArray<String>){
			console.log(grantedList)
			// only report success once every requested permission was granted
			if (numberEquals(grantedList.length, requestedCount)) {
				asyncCallBack(true)
			}
		}, fun(doNotAskAgain: Boolean, grantedList: UTSArray<String>) {
			console.log(grantedList)
			asyncCallBack(false)
		});
	}
}


/**
 * @description 录制音频
 * @param {String} mDir 指定文件夹下
 * @param {Number} saveType 保存为格式
 */
val startRecorderAudio = fun (mDir: String, saveType: Number, asyncCallBack: (res: Boolean) -> Unit):Unit{
	// If RECORD_AUDIO is already held, recording starts in the same call; otherwise it starts in
	// the permission callback after the user answers.
	if (isHavePermision("android.permission.RECORD_AUDIO")) {
		startRecorder(
			mDir,
			asyncCallBack,
			saveType
		)
	} else {
		requesMoretPermison(_uA(
			"android.permission.RECORD_AUDIO"
		), fun(res) {
			if (res) {
				startRecorder(
					mDir,
					asyncCallBack,
					saveType
				)
			} else {
				asyncCallBack(false)
			}
		})
	}
}

val startRecorder = fun (mDir:String,asyncCallBack:(res:Boolean)->Unit, saveType:Number) {
	// The format must be set before start is called, so the new recording uses the requested
	// saveType.
	MicHelper.setAudioType(saveType.toInt())
	var context = UTSAndroid.getAppContext()!!
	MicHelper.start(context, 0, mDir)
	// Reports true as soon as MicHelper.start returns, whatever the recorder does afterwards.
	asyncCallBack(true)
}


val getFileSize = fun(filePath: String) :Number{
	return UTSNumber.from(File(filePath).length())
}

/**
 * Holds the id of the pending deletion timer, and stays 0 until the first deleteFile call.
 */
var deleteTimer: Number = 0

/**
 * The path of the deletion that deleteTimer holds.
 */
var deletePath: String = ""

val deleteFile =  fun(filePath: String): Unit {
	// A new call for the same path restarts its pending deletion; a pending deletion of another
	// path still runs.
	if (!numberEquals(deleteTimer, 0) && deletePath == filePath) {
		clearTimeout(deleteTimer)
	}
	deletePath = filePath
	deleteTimer = setTimeout(fun() {
		var file = File(filePath)
		file.delete()
	}, 100)
}

val getDirListFiles = fun(filePath:String) :UTSArray<String> {
	var paths = UTSArray<String>()
	val list = File(filePath).listFiles()
	// listFiles returns null when the path is not a readable directory, and then the result is an
	// empty array.
	if (list != null) {
		for (index in list.indices) {
			paths.push(list[index].absolutePath)
		}
	}
	return paths
}


const val mDirPath = "/mic/"
val getAppDir = fun() :String{

	var dir = File(UTSAndroid.getAppCachePath()!! + mDirPath)

	if (!dir.exists()) {
		dir.mkdirs();
	}
	// The trailing slash lets callers append a file name directly, giving for example
	// "<cache>/mic/a.mp3".
	return dir.absolutePath + "/"
}


val getAudioDuration = fun(filePath:String) :Number{
	val mmr = MediaMetadataRetriever()
	var duration: Number = 0
	try {
		mmr.setDataSource(filePath); // 设置音频文件路径
		// A missing duration makes the force-unwrap throw, and the catch then leaves the result at
		// 0, so 0 means failure as well as an empty file.
		duration = parseInt(mmr.extractMetadata(
			MediaMetadataRetriever.METADATA_KEY_DURATION
		)!!) // 获取音频时长，单位为毫秒
	} catch (e: Exception) {
		e.printStackTrace();
	} finally {
		// The retriever is released in finally, so it is freed on both the success path and the
		// failure path.
		mmr.release(); // 释放MediaMetadataRetriever对象
	}

	return duration

}


val getCurRecorderAudioDuration = fun(): Number{
	// Converts MicHelper's elapsed recording time into a UTS number for script callers.
	return UTSNumber.from(MicHelper.getCurRecorderTime())
}

val pauseResumeRecorderAudio = fun (): Unit {
	var context = UTSAndroid.getAppContext()!!
	MicHelper.start(context, 1, "")
}


val stopRecorderAudio = fun(): Unit{
	var context = UTSAndroid.getAppContext()!!
	MicHelper.start(context, 2, "")
}












/**
 * @description 播放音频
 * @param {String} mDir 指定文件夹下
 */
val startAudio = fun(mDir:String,asyncCallBack: (res: Boolean) -> Unit):Unit{
	var context = UTSAndroid.getAppContext()!!
	// Playback uses the same MicHelper.start entry point as recording, told apart only by the code
	// passed.
	MicHelper.start(context, 3, mDir)
	asyncCallBack(true)
}

val pauseResumeAudio = fun (): Unit {
	var context = UTSAndroid.getAppContext()!!
	MicHelper.start(context, 4, "")
}


val stopAudio = fun(): Unit{
	var context = UTSAndroid.getAppContext()!!
	MicHelper.start(context, 5, "")
}


/* Expose start */

fun isHavePermisionByJs(pername: String): Boolean {
	return isHavePermision(pername)
}

fun requestPermisonByJs(pername: String, callback: UTSCallback) {
	// The adapter lambda is stored in callback.fnJS on first use, so later calls with the same
	// callback reuse it instead of wrapping again.
	val fnJS = callback.fnJS ?: run {
		callback.fnJS = fun(sth: Boolean) {
			callback.invoke(sth)
		}
		callback.fnJS
	}
	return requestPermison(pername, fnJS as (sth: Boolean) -> Unit)
}

fun requesMoretPermisonByJs(pername: UTSArray<String>, callback: UTSCallback) {
	val fnJS = callback.fnJS ?: run {
		callback.fnJS = fun(sth: Boolean) {
			callback.invoke(sth)
		}
		callback.fnJS
	}
	return requesMoretPermison(pername, fnJS as (sth: Boolean) -> Unit)
}

fun startRecorderAudioByJs(path: String, type: Number, callback: UTSCallback) {
	val fnJS = callback.fnJS ?: run {
		callback.fnJS = fun(sth: Boolean) {
			callback.invoke(sth)
		}
		callback.fnJS
	}
	return startRecorderAudio(path, type, fnJS as (sth: Boolean) -> Unit)
}

fun getFileSizeByJs(path: String): Number {
	return getFileSize(path)
}
fun deleteFileByJs(path: String): Unit {
	return deleteFile(path)
}

fun getDirListFilesByJs(path: String) :UTSArray<String>{
	
	return getDirListFiles(path)
}


fun getAppDirByJs(): String {
	return getAppDir()
}


fun getAudioDurationByJs(path: String): Number {
	return getAudioDuration(path)
}

fun getCurRecorderAudioDurationByJs(): Number {
	return getCurRecorderAudioDuration()
}

fun pauseResumeRecorderAudioByJs(): Unit {
	return pauseResumeRecorderAudio()
}


fun stopRecorderAudioByJs(): Unit {
	return stopRecorderAudio()
}

fun startAudioByJs(path: String, callback: UTSCallback): Unit {
	val fnJS = callback.fnJS ?: run {
		callback.fnJS = fun(sth: Boolean) {
			callback.invoke(sth)
		}
		callback.fnJS
	}
	return startAudio(path, fnJS as (sth: Boolean) -> Unit)
}
fun pauseResumeAudioByJs(): Unit {
	return pauseResumeAudio()
}

fun stopAudioByJs(): Unit {
	return stopAudio()
}

/* Expose end */
