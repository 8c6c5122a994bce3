package welratec.widget

import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import java.io.IOException
import java.net.SocketTimeoutException

/**
 * Observer for server calls made from a screen. The subscription is handed to the screen so it is
 * disposed with it; when the call ends the loader is hidden, and a failure is reported through the
 * screen's timeout, network-error or unknown-error hook. Subclasses override onNext to read the
 * reply and call super for the rest.
 */
abstract class BaseObserver<T>(private val view: BaseView) : Observer<T> {

    override fun onSubscribe(d: Disposable) {
        view.addToDisposable(d)
    }

    override fun onNext(t: T) {
    }

    override fun onError(e: Throwable) {
        view.hideLoading()
        // SocketTimeoutException is itself an IOException, so it is checked first. Other
        // IOExceptions (UnknownHostException, ConnectException, ...) mean no connection.
        when (e) {
            is SocketTimeoutException -> view.onTimeout()
            is IOException -> view.onNetworkError()
            else -> view.onUnknownError(e.message)
        }
    }

    override fun onComplete() {
        view.hideLoading()
    }
}
