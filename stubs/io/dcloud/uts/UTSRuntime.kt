/*
 * Stand-in for the uni-app UTS runtime's script types and globals that the plugin uses: the
 * script's array and number, the wrapper of a script function, console, timers and the Number
 * operators.
 */
package io.dcloud.uts

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class UTSArray<E> : ArrayList<E>() {
	val length: Number
		get() = size

	fun push(vararg items: E): Number {
		addAll(items)
		return size
	}

	operator fun get(index: Number): E = get(index.toInt())
}

fun <E> _uA(vararg elements: E): UTSArray<E> {
	val array = UTSArray<E>()
	array.addAll(elements)
	return array
}

/** The host's wrapper of a script function; the plugin keeps its adapter in fnJS. */
abstract class UTSCallback {
	var fnJS: Any? = null

	abstract fun invoke(vararg args: Any?): Any?
}

object UTSNumber {
	fun from(value: Number): Number = value
}

object console {
	fun log(vararg args: Any?) {
		Log.i("console", args.joinToString(" "))
	}
}

private val timerHandler by lazy { Handler(Looper.getMainLooper()) }
private val timers = ConcurrentHashMap<Int, Runnable>()
private val lastTimerId = AtomicInteger()

/** Runs callback on the main looper after timeout ms; the id it returns is never 0. */
fun setTimeout(callback: () -> Unit, timeout: Number): Number {
	val id = lastTimerId.incrementAndGet()
	val task = Runnable {
		timers.remove(id)
		callback()
	}
	timers[id] = task
	timerHandler.postDelayed(task, timeout.toLong())
	return id
}

fun clearTimeout(id: Number?) {
	val task = timers.remove(id?.toInt() ?: return) ?: return
	timerHandler.removeCallbacks(task)
}

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

/** The leading integer of string, after white space and a sign; NaN when there is none. */
fun parseInt(string: String): Number {
	val digits = Regex("^\\s*[+-]?\\d+").find(string)?.value?.trim() ?: return Double.NaN
	return digits.toLongOrNull() ?: digits.toDouble()
}

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

operator fun Number.inc(): Number = when (this) {
	is Int -> this + 1
	is Long -> this + 1
	else -> toDouble() + 1
}
