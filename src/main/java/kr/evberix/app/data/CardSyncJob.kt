/*
 * Runs a periodic background job that fetches live-card links from a remote service and writes the
 * matching people into managed contacts. onStartJob starts a thread that loads the stored session,
 * checks that managed contacts are enabled and permitted, posts a refresh request and loads
 * people. It keeps only the people whose ids appear in links marked both mutual and sharing. The
 * final sync runs under ManagedContacts.lock, and only if this run was not stopped and the session
 * scope is unchanged. The companion schedules or cancels the job under one fixed ID.
 */
package kr.evberix.app.data

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class CardSyncJob : JobService() {
    /**
     * Holds the flag of the most recent run, which onStopJob sets.
     */
    private var cancelled = AtomicBoolean(false)

    override fun onStartJob(params: JobParameters): Boolean {
        // Each run keeps its own flag so a later run cannot revive a stopped one.
        val stopped = AtomicBoolean(false)
        cancelled = stopped
        Thread {
            var retry = true
            try {
                val session = SessionVault(this).load()
                if (session != null) {
                    val managed = ManagedContacts(this, ManagedContacts.scope(session))
                    if (managed.enabled() && managed.permitted()) {
                        val client = RemoteClient(session.url, session.token)
                        val refresh = client.request("POST", "/v1/live-cards/refresh")
                        val cards = client.load().data.people
                        val links = refresh.getJSONArray("links")
                        val entries = (0 until links.length()).map { links.getJSONObject(it) }
                        // optBoolean gives false for a missing key, so a link with mutual true but
                        // no sharing key is left out.
                        val trusted = entries.filter { it.optBoolean("mutual") && it.optBoolean("sharing") }
                            .map { it.getString("personId") }.toSet()
                        synchronized(ManagedContacts.lock) {
                            // The session may have changed while the network calls ran.
                            val latest = SessionVault(this).load()
                            if (!stopped.get() && latest != null && ManagedContacts.scope(latest) == ManagedContacts.scope(session) && managed.enabled()) {
                                managed.sync(cards.filter { it.id in trusted })
                            }
                        }
                    }
                }
                // A missing session or disabled contacts still counts as success, so no retry is
                // asked for.
                retry = false
            } catch (_: Exception) {
                retry = true
            }
            // Once stopped, jobFinished is skipped because onStopJob has already ended the job.
            if (!stopped.get()) jobFinished(params, retry)
        }.start()
        // True tells the scheduler that work goes on in the thread until jobFinished.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        cancelled.set(true)
        // True asks the scheduler to reschedule the stopped job.
        return true
    }

    companion object {
        private const val ID = 81422

        fun schedule(context: Context) {
            // The period is 15 × 60,000 = 900,000 ms. Scheduling again under the same ID replaces
            // the existing job.
            context.getSystemService(JobScheduler::class.java)!!.schedule(
                JobInfo.Builder(ID, ComponentName(context, CardSyncJob::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(15 * 60_000L)
                    .setPersisted(true)
                    .build()
            )
        }

        fun cancel(context: Context) = context.getSystemService(JobScheduler::class.java)!!.cancel(ID)
    }
}
