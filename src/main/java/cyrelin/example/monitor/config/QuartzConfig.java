/*
 * Loads the scheduled jobs once, while Spring builds this configuration bean. Each monitor with
 * status 1 and each job task whose enabled field equals the literal 启用 is passed to
 * SchedulerUtil.addJob. Two fixed jobs are then put straight on the Scheduler: NotifyJob and
 * CheckStatusJob.
 */
package cyrelin.example.monitor.config;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.springframework.context.annotation.Configuration;

import cyrelin.example.monitor.domain.JobTask;
import cyrelin.example.monitor.domain.Monitor;
import cyrelin.example.monitor.job.CheckStatusJob;
import cyrelin.example.monitor.job.NotifyJob;
import cyrelin.example.monitor.service.JobTaskService;
import cyrelin.example.monitor.service.MonitorService;
import cyrelin.example.monitor.util.SchedulerUtil;

@Configuration
public class QuartzConfig {
    final MonitorService monitorService;
    final SchedulerUtil schedulerUtil;
    final Scheduler scheduler;
    Log log= LogFactory.get();
    /**
     * All scheduling runs inside the constructor, so it happens at bean creation; jobTaskService
     * is used only here and is not kept in a field.
     */
    public QuartzConfig(MonitorService monitorService, SchedulerUtil schedulerUtil,Scheduler scheduler, JobTaskService jobTaskService) {
        this.monitorService = monitorService;
        this.schedulerUtil = schedulerUtil;
        this.scheduler  = scheduler;

        //        定时任务配置区
        //        1. 加载定时监控任务
        monitorService.list(Wrappers.<Monitor>lambdaQuery().eq(Monitor::getMonitorStatus,1)).forEach(e->{
            schedulerUtil.addJob(e);
        });
        //        2. 加载启用的定时请求任务
        jobTaskService.list(Wrappers.<JobTask>lambdaQuery().eq(JobTask::getEnabled, "启用")).forEach(schedulerUtil::addJob);

        //        定时通知结果
        log.debug("创建轮询通知job");
        JobDetail job = JobBuilder.newJob(NotifyJob.class).withIdentity("job_notify").build();
        log.debug("创建轮询trigger");
        // The first cron field is seconds, so 0/1 fires every second; do-nothing misfire handling
        // drops firings missed while the scheduler was busy or stopped instead of replaying them.
        Trigger notifyTrigger = TriggerBuilder.newTrigger().withIdentity("trigger_notify"). withSchedule(CronScheduleBuilder.cronSchedule("0/1 * * * * ?")
                .withMisfireHandlingInstructionDoNothing()).build();
        try {
            log.debug("绑定轮询job与轮询trigger关系");
            // Both scheduleJob calls share one try. If this one throws, for example because
            // job_notify or trigger_notify already exists in the job store, CheckStatusJob is not
            // scheduled either.
            scheduler.scheduleJob(job,notifyTrigger);
            //        每分钟重试报警中的定时请求任务
            scheduler.scheduleJob(JobBuilder.newJob(CheckStatusJob.class).withIdentity("job_check_status").build(),
                    TriggerBuilder.newTrigger().withIdentity("trigger_check_status").withSchedule(CronScheduleBuilder.cronSchedule("0 * * * * ?")
                            .withMisfireHandlingInstructionDoNothing()).build());
        } catch (SchedulerException e) {
            // Scheduling errors are only logged, so bean creation still succeeds.
            log.error(e);
        }
    }
}
