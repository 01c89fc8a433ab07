/*
 * Quartz job that requests one job task's URL and records whether it succeeded. execute reads the
 * task id from the job data map, loads the row, issues a GET and writes back a row holding only
 * the id and the new alarmStatus.
 */
package cyrelin.example.monitor.job;

import cn.hutool.http.HttpRequest;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.stereotype.Component;

import cyrelin.example.monitor.domain.JobTask;
import cyrelin.example.monitor.service.JobTaskService;

/**
 * 定时请求任务的url，2xx 记 alarmStatus 0，其他状态或请求失败记 1
 */
@DisallowConcurrentExecution
@Component
public class JobTaskJob implements Job {

    Log log = LogFactory.get();

    final JobTaskService jobTaskService;

    public JobTaskJob(JobTaskService jobTaskService) {
        this.jobTaskService = jobTaskService;
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        JobTask jobTask = jobTaskService.getById(context.getJobDetail().getJobDataMap().getInt("id"));
        // The task may be gone from the table while its job is still scheduled; nothing is
        // recorded then.
        if (jobTask == null) {
            return;
        }
        int alarmStatus;
        try {
            // isOk is true for 2xx statuses, so 200 gives 0 and 500 gives 1; a connection error or
            // timeout reaches the catch and also gives 1.
            alarmStatus = HttpRequest.get(jobTask.getUrl()).execute().isOk() ? 0 : 1;
        } catch (Exception e) {
            log.debug("任务 {} 请求失败：{}", jobTask.getName(), e.getMessage());
            alarmStatus = 1;
        }
        log.debug("任务 {} alarmStatus {}", jobTask.getName(), alarmStatus);
        JobTask update = new JobTask();
        update.setId(jobTask.getId());
        update.setAlarmStatus(alarmStatus);
        jobTaskService.updateById(update);
    }
}
