/*
 * Contract for a screen covering loading indicator control, toasts, one callback per error
 * outcome, and collecting Rx disposables.
 */
package welratec.widget

import io.reactivex.disposables.Disposable

interface BaseView {
    fun showLoading()
    fun hideLoading()
    fun makeToast(msg: String)
    fun makeServerErrorToast()
    fun addToDisposable(disposable: Disposable)
    fun onTimeout()
    fun onNetworkError()
    fun onUnknownError(msg: String?)
    fun onResponseNull()
    fun onMessageNull()
}
