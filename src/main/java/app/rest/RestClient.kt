/*
 * Queues GET and POST requests and runs them one at a time, in arrival order, on a single worker
 * thread started when the client is built. get and post only enqueue a Request. processQueue takes
 * each request and calls its execute method, which builds the HTTP call, sorts the outcome and
 * hands either the JSON or a Throwable to the caller's callbacks through dispatch. On Android API
 * 25 or lower, a certificate path failure is retried once with fallback security.
 */
package app.rest

import android.os.Build
import android.util.Log
import app.rest.RestService.HttpStatusException
import app.rest.RestService.ResponseBodyException
import http.HttpRequest
import org.json.JSONException
import org.json.JSONObject
import security.FallbackSecurity
import java.io.IOException
import java.net.MalformedURLException
import java.security.cert.CertPathValidatorException
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue

/**
 * A REST client that runs queued requests one at a time on a worker thread.
 */
class RestClient
/**
 * Java callers also get a no-argument constructor; with no executor, callbacks run on the worker
 * thread itself.
 */
@JvmOverloads
constructor(
    private val executor: Executor? = null) : RestService {

  private val tag = "RESTClient"

  // The queue of requests.
  private val queue = LinkedBlockingQueue<Request>()

  // The worker which processes the requests.
  private val  worker = Thread(Runnable { this.processQueue() })

  init {
    worker.name = tag
    // The worker starts during construction, so requests queued right after construction are
    // served.
    worker.start()
  }

  override operator fun get(url: String,
                            headers: Map<String, String>?,
                            response: (JSONObject?) -> Unit,
                            error: (Throwable) -> Unit,
                            connect_timeout_ms: Int?,
                            read_timeout_ms: Int?) {
    // The queue is unbounded, so offer returns at once without blocking; the request runs later on
    // the worker.
    queue.offer(
        Request("GET", url,
                headers, null, response, error,
                connect_timeout_ms, read_timeout_ms))
  }

  override fun post(url: String,
                    headers: Map<String, String>?, body: JSONObject?,
                    response: (JSONObject?) -> Unit,
                    error: (Throwable) -> Unit,
                    connect_timeout_ms: Int?,
                    read_timeout_ms: Int?) {
    queue.offer(
        Request("POST", url,
                headers, body, response, error,
                connect_timeout_ms, read_timeout_ms))
  }

  // Runs a result callback on the executor, or inline when there is none.
  private fun dispatch(block: () -> Unit) {
    try {
      val exec = executor
      if (exec != null) {
        // A failure thrown here or by an inline callback is caught and logged, so a throwing
        // callback cannot end the worker loop.
        exec.execute {block()}
      } else {
        block()
      }
    } catch (t: Throwable) {
      Log.e(tag, "Failed to dispatch result.", t)
    }
  }

  private fun processQueue() {
    loop@ do {
      // take blocks the worker until a request is queued.
      val request = queue.take() ?: break@loop
      try {
        Log.d(tag, "Making request: ${request.method} ${request.url}")
        request.execute()
      } catch (t: Throwable) {
        Log.e(tag, "Failed to request: ${request.method} ${request.url}", t)
        // Any throwable from execute, including one from building the request, goes to that
        // request's error callback, and the loop then moves on to the next request.
        dispatch(ReportErrorTask(request, t))
      }
      Log.d(tag, "Taking next session...")
    } while (true)
  }

  private class ReportErrorTask(
      private val  request: Request,
      private val  error: Throwable) : () -> Unit {
    override operator fun invoke() = reportError()
    fun reportError() = request.error(error)
  }

  /**
   * An HTTP request.
   */

  private inner class Request(
      val method: String,
      val url: String,
      private  val headers: Map<String, String>?,
      private  val body: JSONObject?,
      val response: (JSONObject?) -> Unit,
      val error: (Throwable) -> Unit,
      private  val connectTimeout: Int?,
      private  val readTimeout: Int?) {

    // Set once the request has been retried with the fallback security.
    private var retried = false

    /**
     * Maps a response text that names an exception class to a new instance with no message. For
     * example, "IOException" becomes IOException(), while null or any other text gives null.
     */
    private fun exceptionFor(s: String?) : Throwable? = when (s) {
        null -> null
        "OutOfMemoryError" -> OutOfMemoryError()
        "MalformedURLException" -> MalformedURLException()
        "CertPathValidatorException" -> CertPathValidatorException()
        "IOException" -> IOException()
        else -> null
      }

    private fun retryWithTlsFallback(e: Throwable, request: HttpRequest) : Boolean
        = if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) &&
        (e is CertPathValidatorException) &&
        !retried) {
      // retried is set before re-running, so the recursive execute cannot retry again. Returning
      // true tells the caller that the retry reports its own result.
      retried = true
      request.security(FallbackSecurity.create())
      execute(request)
      true
    } else {
      false
    }

    fun execute(request: HttpRequest? = null) {
      // On a retry the existing HttpRequest is reused, and its timeouts and headers are applied
      // again. Otherwise a null body gives a GET, and any other body gives a JSON POST.
      val req =
          request ?: if (body == null) HttpRequest.get(url)
          else HttpRequest.post(url, body).header("Content-Type", "application/json")

      connectTimeout?.let { req.connectTimeout(it) }

      readTimeout?.let { req.readTimeout(it) }

      headers?.let {
        it
            .keys
            .forEach {
              req.header(it, headers.get(it))
            }
      }

      val res = req.execute()

      // A code of -1 means no HTTP status was received; responseText then holds a name for
      // exceptionFor.
      when (res.code) {
        -1 -> {
          val e = exceptionFor(res.responseText)
          if (e != null) {
            if (!retryWithTlsFallback(e, req)) {
              dispatch({error(e)})
            }
          } else {
            Log.e(tag, "Unknown error: ${res.responseText}")
            dispatch({error(ResponseBodyException(res.responseText))})
          }
        }
        200 -> {
          val s = res.responseText
          if (s == null || s.isBlank()) {
            dispatch({response(null)})
          } else {
            // A 200 body that is exactly an exception name, such as "IOException", is reported as
            // that error rather than parsed.
            val mappedError = exceptionFor(res.responseText)
            if (mappedError != null) {
              dispatch({error(mappedError)})
              return
            }

            try {
              val json = JSONObject(res.responseText)
              dispatch({response(json)})
            }
            catch (e: JSONException) {
              Log.e(tag, "Invalid JSON response: ${res.responseText}")
              dispatch({error(e)})
            }
          }
        }
        else -> {
          // Every other status, including other 2xx codes such as 204, goes to the error callback.
          Log.e(tag, "Unexpected HTTP status: ${res.code} ${res.responseText}")
          dispatch({error(HttpStatusException(res.code, res.responseText))})
        }
      }
    }
  }
}
