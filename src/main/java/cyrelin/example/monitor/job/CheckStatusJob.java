/*
 * Periodically rechecks each job task whose alarm status is 1 and asks SchedulerUtil to rerun
 * every such task that is not currently executing.
 */
package cyrelin.example.monitor.job;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;

import java.util.function.Consumer;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.stereotype.Component;

import cyrelin.example.monitor.domain.JobTask;
import cyrelin.example.monitor.service.JobTaskService;
import cyrelin.example.monitor.util.SchedulerUtil;

/**
 * Quartz will not start another run of this job detail while one is still in progress, so two
 * checks never overlap.
 */
@DisallowConcurrentExecution
@Component
public class CheckStatusJob implements Job {

    Log log = LogFactory.get();

    final JobTaskService jobTaskService;
    final SchedulerUtil schedulerUtil;

    public CheckStatusJob(JobTaskService jobTaskService, SchedulerUtil schedulerUtil) {
        this.jobTaskService = jobTaskService;
        this.schedulerUtil = schedulerUtil;
    }

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        jobTaskService.list(Wrappers.lambdaQuery(JobTask.class).eq(JobTask::getAlarmStatus, 1)).forEach(new Consumer<JobTask>() {
            @Override
            public void accept(JobTask jobTask) {
                // A cron starting with 0/1 * in its seconds field, e.g. 0/1 * * * * ?, fires every
                // second, so it is left to its own schedule.
                if (jobTask.getCron().startsWith("0/1 *")) {
                    return;
                }
                if (!schedulerUtil.isExecuting(jobTask)) {
                    log.debug("重试 {}", jobTask.getName());
                    schedulerUtil.retryJob(jobTask);
                } else {
                    log.debug("正在执行 {}", jobTask.getName());
                }
            }
        });
    }
}
