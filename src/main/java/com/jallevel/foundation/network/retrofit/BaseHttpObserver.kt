package com.jallevel.foundation.network.retrofit

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 * The observer that RetrofitHelper.sendRequest subscribes; apps subclass it and receive the
 * result in onNext. It closes the loading dialog of its INetObserver when the request ends and
 * reports errors through showErrorMessage.
 */
abstract class BaseHttpObserver<T> : Observer<T> {
    var isRefresh: Boolean = false
    var netObserver: INetObserver? = null
    var disposable: Disposable? = null
        private set

    override fun onSubscribe(d: Disposable) {
        disposable = d
    }

    override fun onError(e: Throwable) {
        netObserver?.dismissLoadingDialog()
        netObserver?.showErrorMessage(e.message ?: e.toString())
    }

    override fun onComplete() {
        netObserver?.dismissLoadingDialog()
    }

    /**
     * Runs when the request is disposed before it ended.
     */
    open fun cancel() {
        netObserver?.dismissLoadingDialog()
    }
}
