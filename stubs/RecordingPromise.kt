// Stand-in for the JS side's promise: records how a module's call settled.
package com.tordevex.printer.stubs

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap

class RecordingPromise : Promise {
  @Volatile var value: Any? = null
  @Volatile var code: String? = null
  @Volatile var message: String? = null

  /** Written last and volatile, so a thread that sees it set also sees the outcome. */
  @Volatile var settled = false
    private set

  override fun resolve(value: Any?) { this.value = value; settled = true }

  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
    // userInfo is dropped here, and a missing code stays null, whereas React Native's PromiseImpl
    // fills in the code EUNSPECIFIED.
    this.code = code; this.message = message ?: throwable?.message; settled = true
  }
  override fun reject(code: String, message: String?) = reject(code, message, null, null)
  override fun reject(code: String, throwable: Throwable?) = reject(code, null, throwable, null)
  override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
  override fun reject(throwable: Throwable) = reject(null, null, throwable, null)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(null, null, throwable, userInfo)
  override fun reject(code: String, userInfo: WritableMap) = reject(code, null, null, userInfo)
  override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, null, throwable, userInfo)
  override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
  @Deprecated("React Native's own deprecation") override fun reject(message: String) = reject(null, message, null, null)
}
