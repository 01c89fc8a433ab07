/*
 * Schedules, removes, fires and inspects Quartz jobs for two kinds of entity, monitors and job
 * tasks, through one injected Scheduler. Job and trigger names are rebuilt from the entity id on
 * every call, so the class keeps no state of its own and the scheduler is the only shared store.
 * Adding checks for an existing job first, so adding again is a no-op and never changes a stored
 * cron; to change it, delete and then add. The monitor delete methods and every retry and fire
 * method also check existence first and only log when nothing is found. The running checks scan
 * the scheduler's currently executing jobs on each call.
 */
package cyrelin.example.monitor.util;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.util.List;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.springframework.stereotype.Component;

import cyrelin.example.monitor.domain.JobTask;
import cyrelin.example.monitor.domain.Monitor;
import cyrelin.example.monitor.job.JobTaskJob;
import cyrelin.example.monitor.job.MonitorJob;

/**
 * Keeps one Quartz job and one trigger per monitor, keyed "job_<id>" and "trigger_<id>" in the
 * default group, and per job task, keyed "task_job_<id>" and "task_trigger_<id>". Every method
 * logs exceptions and swallows them, so callers never learn of a failure.
 */
@Component
public class SchedulerUtil {

    /**
     * Set once by Spring through the constructor; jobs of both kinds live in this single
     * scheduler.
     */
    final Scheduler scheduler;
    Log log = LogFactory.get();

    public SchedulerUtil(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    // 创建任务
    public void addJob(Monitor entity) {

        try {

            // 新建job detail
            if (scheduler.checkExists(JobKey.jobKey("job_" + entity.getId()))) {

                log.debug("任务 {} 已存在", entity.getName());

            } else {

                log.debug("创建job {}", entity.getName());

                JobDetail job = JobBuilder.newJob(MonitorJob.class)
                        .withIdentity("job_" + entity.getId())
                        .build();

                // Stored under "id" so the job knows which monitor it runs for; a monitor with id
                // 7 gets job "job_7" whose map holds 7.
                job.getJobDataMap().put("id", entity.getId());

                // 新建trigger
                log.debug("创建trigger");

                // An invalid cron expression throws here, before scheduleJob, so nothing is stored
                // and the error only reaches the log. With fire-and-proceed, after a misfire the
                // trigger fires once at once and then keeps its normal schedule.
                Trigger trigger = TriggerBuilder.newTrigger()
                        .withIdentity("trigger_" + entity.getId())
                        .withSchedule(CronScheduleBuilder.cronSchedule(entity.getCron()).withMisfireHandlingInstructionFireAndProceed())
                        .build();

                // 绑定job与trigger关系
                log.debug("绑定job与trigger关系");

                // Stores the job and its trigger together, so the trigger is bound to this job.
                scheduler.scheduleJob(job, trigger);

            }

        } catch (Exception e) {
            log.error(e);
        }

    }

    // 删除任务 通过实体
    public void delJob(Monitor entity) {

        try {

            // 查询job detail是否存在
            if (scheduler.checkExists(JobKey.jobKey("job_" + entity.getId()))) {

                log.debug("删除job {}", entity.getName());

                // The trigger name is rebuilt from the id, not read from the job, so it must keep
                // the "trigger_" prefix used in addJob.
                TriggerKey triggerKey = TriggerKey.triggerKey("trigger_" + entity.getId());

                // 停止触发器
                scheduler.pauseTrigger(triggerKey);
                // 移除触发器
                scheduler.unscheduleJob(triggerKey);
                // 删除任务
                scheduler.deleteJob(JobKey.jobKey("job_" + entity.getId()));

            } else {

                log.debug("任务 {} 不存在，不能删除", entity.getName());
            }

        } catch (Exception e) {
            log.error(e);
        }

    }

    // 删除任务 通过id
    public void delJob(Integer id, String name) {

        // Same steps as delJob(Monitor) for callers holding only the id; name is used only in log
        // messages.
        try {

            // 查询job detail是否存在
            if (scheduler.checkExists(JobKey.jobKey("job_" + id))) {

                log.debug("删除job {}", name);

                TriggerKey triggerKey = TriggerKey.triggerKey("trigger_" + id);

                // 停止触发器
                scheduler.pauseTrigger(triggerKey);
                // 移除触发器
                scheduler.unscheduleJob(triggerKey);
                // 删除任务
                scheduler.deleteJob(JobKey.jobKey("job_" + id));

            } else {

                log.debug("任务 {} 不存在，不能删除", name);
            }

        } catch (Exception e) {
            log.error(e);
        }

    }

    // 重试任务 通过实体
    public void retryJob(Monitor entity) {

        try {

            // 查询job detail是否存在
            if (scheduler.checkExists(JobKey.jobKey("job_" + entity.getId()))) {

                // triggerJob fires the stored job once now without touching its cron trigger; the
                // run happens on a scheduler thread, so this returns before the job ends.
                log.debug("重试job {}", entity.getName());

                // 立即触发任务
                scheduler.triggerJob(JobKey.jobKey("job_" + entity.getId()));


            } else {

                log.debug("任务 {} 不存在，不能重试", entity.getName());
            }

        } catch (Exception e) {
            log.error(e);
        }

    }

    // 是否正在运行
    public boolean isRunning(Monitor entity) {

        // Stays false when the scheduler call throws, so a failure reads as not running.
        boolean isRunning = false;

        try {

            List<JobExecutionContext> executingJobs = scheduler.getCurrentlyExecutingJobs();

            for (JobExecutionContext executingJob : executingJobs) {
                // Matches on the key name alone with exact equality, so a task job such as
                // "task_job_7" never matches "job_7".
                if (executingJob.getJobDetail().getKey().getName().equals("job_" + entity.getId())) {

                    isRunning = true;
                    break;
                }
            }

        } catch (Exception e) {
            log.error(e);
        }

        return isRunning;
    }

    // 是否正在运行
    public boolean isRunning(Integer id) {

        boolean isRunning = false;

        try {

            List<JobExecutionContext> executingJobs = scheduler.getCurrentlyExecutingJobs();

            for (JobExecutionContext executingJob : executingJobs) {
                if (executingJob.getJobDetail().getKey().getName().equals("job_" + id)) {

                    isRunning = true;
                    break;
                }
            }

        } catch (Exception e) {
            log.error(e);
        }

        return isRunning;
    }

    // 重试任务 通过id
    public void retryJob(Integer id, String name) {

        try {

            // 查询job detail是否存在
            if (scheduler.checkExists(JobKey.jobKey("job_" + id))) {

                log.debug("重试job {}", name);

                // 立即触发任务
                scheduler.triggerJob(JobKey.jobKey("job_" + id));


            } else {

                log.debug("任务 {} 不存在，不能重试", name);
            }

        } catch (Exception e) {
            log.error(e);
        }

    }

    // 立即执行一次任务 通过id
    public void fireJob(Integer id, String name) {

        try {

            // Same behaviour as retryJob(Integer, String); only the log text differs, adding the
            // id.
            JobKey jobKey = JobKey.jobKey("job_" + id);

            // 查询job detail是否存在
            if (scheduler.checkExists(jobKey)) {

                log.debug("立刻触发job {}", name);

                // 立即触发任务
                scheduler.triggerJob(jobKey);


            } else {

                log.debug("任务 {} {} 不存在，不能触发", id, name);
            }

        } catch (Exception e) {
            log.error(e);
        }

    }

    // 创建定时请求任务
    public void addJob(JobTask entity) {

        try {

            JobKey jobKey = JobKey.jobKey("task_job_" + entity.getId());
            if (scheduler.checkExists(jobKey)) {
                log.debug("任务 {} 已存在", entity.getName());
            } else {
                log.debug("创建任务 {}", entity.getName());
                // usingJobData puts "id" into the data map in the same step, like the put in
                // addJob(Monitor).
                JobDetail job = JobBuilder.newJob(JobTaskJob.class).withIdentity(jobKey).usingJobData("id", entity.getId()).build();
                // The "task_trigger_" prefix keeps a task's trigger apart from a monitor's trigger
                // with the same id.
                Trigger trigger = TriggerBuilder.newTrigger()
                        .withIdentity("task_trigger_" + entity.getId())
                        .withSchedule(CronScheduleBuilder.cronSchedule(entity.getCron()).withMisfireHandlingInstructionFireAndProceed())
                        .build();
                scheduler.scheduleJob(job, trigger);
            }

        } catch (Exception e) {
            log.error(e);
        }

    }

    // 删除任务，连同其trigger
    public void delJob(JobTask entity) {

        try {
            log.debug("删除任务 {}", entity.getName());
            // Quartz deleteJob also removes the job's triggers, so no separate unschedule is
            // needed; there is no existence check, and deleting a missing job only returns false,
            // which is ignored here.
            scheduler.deleteJob(JobKey.jobKey("task_job_" + entity.getId()));
        } catch (Exception e) {
            log.error(e);
        }

    }

    // 立即执行一次任务
    public void retryJob(JobTask entity) {

        try {
            JobKey jobKey = JobKey.jobKey("task_job_" + entity.getId());
            if (scheduler.checkExists(jobKey)) {
                log.debug("重试任务 {}", entity.getName());
                scheduler.triggerJob(jobKey);
            } else {
                log.debug("任务 {} 不存在，不能重试", entity.getName());
            }
        } catch (Exception e) {
            log.error(e);
        }

    }

    // 任务是否正在执行
    public boolean isExecuting(JobTask entity) {
        try {
            for (JobExecutionContext executingJob : scheduler.getCurrentlyExecutingJobs()) {
                // Returns on the first match instead of scanning the rest of the list.
                if (executingJob.getJobDetail().getKey().getName().equals("task_job_" + entity.getId())) {
                    return true;
                }
            }
        } catch (Exception e) {
            log.error(e);
        }
        // Reached when no executing job matched or when the scheduler call threw.
        return false;
    }

}
