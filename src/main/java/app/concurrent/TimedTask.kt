/*
 * Runs one scheduling step for a voice: kind 0 invokes the wrapped Action once and returns -1,
 * while kind 1 sweeps a Scheduler's jobs against a single timestamp. During the sweep, each job is
 * examined under its own lock to count waiting jobs and, among ready ones, to track the earliest
 * overdue job and the earliest ready job. A chosen job is removed from the scheduler and its
 * resource released, and the return value tells the caller when to step again.
 */
package app.concurrent

import app.functions.Action
import app.io.CommonUtils
import app.sched.Job
import app.sched.Scheduler

/**
 * A voice that either runs an [Action] or sweeps the jobs of a [Scheduler]
 */
class TimedTask private constructor(name: String, val kind: Int, val payload: Any) : Voice(name) {

    /**
     * Kind 0 wraps an action and kind 1 a scheduler; step casts payload according to kind.
     */
    constructor(name:String, action: Action): this(name, 0, action)
    constructor(s: Scheduler, name: String): this(name, 1, s)

    override fun step(): Long {
        when(kind)
        {
            0->{(payload as Action).invoke(); return -1}
            else->{
                val s:Scheduler = payload as Scheduler

                val now = System.nanoTime()
                // soonestTime starts one past the nanos elapsed since startNanos, so only a ready
                // job due at or before that elapsed time counts as overdue; with startNanos 1000
                // and now 5000, a job due 3500 qualifies and one due 4500 does not.
                var soonestTime = now - s.startNanos + 1; var soonestJob:Job? = null
                var soonestFixedTime = Long.MAX_VALUE; var soonestFixedJob:Job? = null
                var fixedCount = 0
                var fixedWaitCount = 0

                if (s.busy.isNotEmpty()) throw ClassCastException()
                for(j in s.jobs) if (s.busy[j.voice.name] != null) throw ClassCastException()

                for(job in s.jobs) {
                    synchronized(job){
                        val waitTime = s.waitNanos( job, now)
                        if (waitTime>0) fixedWaitCount++
                        else { // the job is ready to run
                            val jobDue = job.due
                            if (jobDue < soonestTime) { soonestTime = jobDue; soonestJob = job }
                            val voice = job.voice
                            if (s.busy[voice.name] != null) throw ClassCastException()
                            fixedCount++
                            if (jobDue < soonestFixedTime) { soonestFixedTime = jobDue; soonestFixedJob = job }
                        }
                    }
                }

                // with no overdue job, fall back to the earliest ready one only when more than five are ready
                if (soonestJob == null) {
                    if (fixedCount > 5) { soonestTime = soonestFixedTime; soonestJob = soonestFixedJob }
                    else { soonestTime = -1; soonestJob = null }
                }

                // The result is 0 after a removal attempt, the nanos until the earliest ready job
                // when fewer than six are ready (startNanos 1000, now 5000, due 4500 gives 500),
                // startNanos when only waiting jobs exist, and otherwise -1.
                var nextTime:Long = -1
                val runJob = soonestJob
                if (runJob!=null)
                {
                    var success = false
                    synchronized(runJob){
                        // Waiters and due are rechecked under the job lock because they may have
                        // changed since the sweep released it.
                        if (runJob.waiters.isEmpty() && runJob.due == soonestTime) { runJob.cancelled = true; s.jobs.remove(runJob); success = true }
                    }
                    if(success) {
                        if (s.busy[runJob.voice.name] != null) throw ClassCastException()
                        CommonUtils.release(runJob.resource)
                        if (s.jobs.isEmpty()) {val d1=s.runner; synchronized(d1.lock){if (d1.isIdle()) d1.lock.remove(d1)}}
                    }
                    nextTime = 0
                }
                else if (soonestFixedJob != null) { nextTime = soonestFixedTime + s.startNanos - now }
                else if (fixedWaitCount>0) { nextTime = s.startNanos }
                return nextTime
            }
        }
    }
}
