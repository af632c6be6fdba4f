// Stand-in for AndroidX WorkManager, which no registry here serves: only the members this app
// calls. It keeps one request per unique name, makes the worker through its (Context,
// WorkerParameters) constructor, runs it after the initial delay and then at each interval, and
// cancels it by id.
package androidx.work

import android.content.Context
import android.util.Log
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking

fun interface InitializationExceptionHandler {
    fun onError(throwable: Throwable)
}

class Configuration private constructor(val initializationExceptionHandler: InitializationExceptionHandler?) {
    interface Provider {
        val workManagerConfiguration: Configuration
    }

    class Builder {
        private var handler: InitializationExceptionHandler? = null

        fun setInitializationExceptionHandler(handler: InitializationExceptionHandler) = apply { this.handler = handler }

        fun build() = Configuration(handler)
    }
}

class WorkerParameters(val id: UUID, val tags: Set<String>)

abstract class CoroutineWorker(val applicationContext: Context, val params: WorkerParameters) {
    abstract suspend fun doWork(): Result

    class Result private constructor() {
        companion object {
            @JvmStatic
            fun success() = Result()
        }
    }
}

enum class ExistingPeriodicWorkPolicy { REPLACE }

class PeriodicWorkRequest(
    val workerClass: Class<out CoroutineWorker>,
    val intervalMillis: Long,
    val initialDelayMillis: Long,
    val tags: Set<String>,
) {
    val id: UUID = UUID.randomUUID()

    class Builder(private val workerClass: Class<out CoroutineWorker>, private val intervalMillis: Long) {
        private var initialDelayMillis = 0L
        private val tags = mutableSetOf<String>()

        fun setInitialDelay(duration: Long, unit: TimeUnit) = apply { initialDelayMillis = unit.toMillis(duration) }

        fun addTag(tag: String) = apply { tags.add(tag) }

        fun build() = PeriodicWorkRequest(workerClass, intervalMillis, initialDelayMillis, tags)
    }
}

/**
 * No minimum is enforced here, so any interval is scheduled as given, unlike WorkManager, which
 * raises periodic intervals below 15 minutes to 15 minutes.
 */
@Suppress("FunctionName")
inline fun <reified W : CoroutineWorker> PeriodicWorkRequestBuilder(repeatInterval: Long, repeatIntervalTimeUnit: TimeUnit) =
    PeriodicWorkRequest.Builder(W::class.java, repeatIntervalTimeUnit.toMillis(repeatInterval))

class WorkManager private constructor(private val context: Context, val configuration: Configuration) {
    private val executor = Executors.newSingleThreadScheduledExecutor()
    // Requests live only in these in-memory maps and are lost when the process ends, unlike
    // WorkManager, which keeps them in a database across restarts.
    private val unique = HashMap<String, PeriodicWorkRequest>()
    private val scheduled = HashMap<UUID, ScheduledFuture<*>>()

    @Synchronized
    fun enqueueUniquePeriodicWork(name: String, policy: ExistingPeriodicWorkPolicy, request: PeriodicWorkRequest) {
        // The policy argument is ignored, and every call replaces earlier work of that name, as
        // REPLACE does in WorkManager.
        unique.put(name, request)?.let { cancelWorkById(it.id) }
        scheduled[request.id] = executor.scheduleAtFixedRate(
            { run(request) }, request.initialDelayMillis, request.intervalMillis, TimeUnit.MILLISECONDS,
        )
    }

    @Synchronized
    fun cancelWorkById(id: UUID) {
        scheduled.remove(id)?.cancel(false)
        unique.values.removeIf { it.id == id }
    }

    private fun run(request: PeriodicWorkRequest) {
        val worker = try {
            request.workerClass.getConstructor(Context::class.java, WorkerParameters::class.java)
                .newInstance(context, WorkerParameters(request.id, request.tags))
        } catch (e: ReflectiveOperationException) {
            configuration.initializationExceptionHandler?.onError(e)
            return
        }
        try {
            runBlocking { worker.doWork() }
        } catch (e: Exception) {
            Log.e("WorkManager", "Work failed: $e")
        }
    }

    companion object {
        private var instance: WorkManager? = null

        /** The instance of this application, configured by it where it is a Configuration.Provider. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): WorkManager {
            val app = context.applicationContext
            instance?.let {
                if (it.context === app) return it
                it.executor.shutdownNow()
            }
            val configuration = (app as? Configuration.Provider)?.workManagerConfiguration ?: Configuration.Builder().build()
            return WorkManager(app, configuration).also { instance = it }
        }
    }
}
