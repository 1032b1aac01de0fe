package tw.quaverio.telecom

import android.os.Handler

private class CancelCallbackRemover(private val callbackHandler: Handler, private val cachedFallback: Runnable) :
    Function1<Throwable?, Unit> {
    /**
     * Unschedules the pending cached fallback; the throwable argument is not used.
     */
    override operator fun invoke(ignored: Throwable?) {
        callbackHandler.removeCallbacks(cachedFallback)
    }
}
