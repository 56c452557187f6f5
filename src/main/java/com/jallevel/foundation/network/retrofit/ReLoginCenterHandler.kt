/*
 * Decides, for each response, whether a request passes, fails or is re-sent after a new login.
 * getFunction is a flatMap step: a holder marked by a failed re-login gets LoginFailedException, a
 * response that isAuthInvalid rejects triggers reLogin, and any other response passes through.
 * reLogin runs under one lock, so concurrent requests log in one at a time. A holder whose tag
 * differs from ReLoginCenter.tag adopts the shared tag and is re-sent without another login.
 * Subclasses supply the validity check, the login call that returns the new tag and the failure
 * callback.
 */
package com.jallevel.foundation.network.retrofit

import com.jallevel.foundation.util.LogUtil

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

abstract class ReLoginCenterHandler : AuthInvalidHandler {
    private val lock: Any = Any()
    override fun <T1, T2> getFunction(holder: HttpServicesHolder<in T1, T2>): Function<T2, ObservableSource<T2>> {
        return Function { t ->
            if (holder.reLoginFlag) {
                Observable.create<T2> { emitter -> emitter.onError(LoginFailedException("LoginError!")) }
            } else if (isAuthInvalid(t)) {
                reLogin(holder)
            } else {
                Observable.just(t)
            }
        }
    }

    private fun <T1, T2> reLogin(holder: HttpServicesHolder<in T1, T2>): Observable<T2> {
        synchronized(lock) {
            val tag = holder.tag
            // Example: with holder tag "a" and center tag "b", the holder takes "b" and is
            // re-sent. If the tags match, or the holder's tag is null or empty, this holder
            // performs the login itself.
            return if (holder.tag != ReLoginCenter.tag && tag != null && tag.isNotEmpty()) {
                // another request already logged in again; reuse its tag
                holder.tag = ReLoginCenter.tag
                holder.getHttpObservable().subscribeOn(Schedulers.io())
            } else {
                LogUtil.e(holder.tag + " start Relogin!!")
                // This call blocks while the lock is held, so other requests that need a re-login
                // wait and then find the new tag.
                val newTag = reLogin()
                if (newTag != null && newTag.isNotEmpty()) {
                    holder.tag = newTag
                    ReLoginCenter.tag = newTag
                    holder.getHttpObservable().subscribeOn(Schedulers.io())
                } else {
                    // The subclass callback runs first, and then every tracked holder is flagged
                    // so that it fails as well.
                    reLoginFailed()
                    ReLoginCenter.reLoginFailed()
                    Observable.create<T2> { emitter -> emitter.onError(LoginFailedException("LoginError!")) }
                }
            }
        }
    }

    /**
     * Checked before sending. A holder that has already failed emits nothing. When isAuthTimeOut
     * reports a timeout, the holder logs in first. Otherwise the request is sent as is.
     */
    override fun <T2> getAuthTimeOutObservable(holder: HttpServicesHolder<*, T2>): ObservableSource<T2> {
        return if (holder.reLoginFlag) {
            Observable.empty()
        } else if (isAuthTimeOut()) {
            // create delays the blocking reLogin until subscription and runs it on the io
            // scheduler; flatMap then subscribes to the re-sent request it returns.
            Observable.create(ObservableOnSubscribe<Observable<T2>> { e -> e.onNext(reLogin(holder)); e.onComplete() }).subscribeOn(Schedulers.io()).flatMap { stringObservable -> stringObservable }
        } else {
            holder.getHttpObservable()
        }
    }

    abstract fun <T> isAuthInvalid(json: T): Boolean

    open fun isAuthTimeOut(): Boolean {
        return false
    }

    abstract fun getAuthInvalidResult(): String

    abstract fun reLogin(): String?

    abstract fun reLoginFailed()
}
