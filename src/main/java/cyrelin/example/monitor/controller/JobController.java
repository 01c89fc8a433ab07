/*
 * Serves the job pages and the JSON endpoints that keep stored job tasks and their Quartz
 * schedules in step. Database writes go through JobTaskService and schedule changes through
 * SchedulerUtil. add and del change the schedule only after the database write succeeds, while
 * edit unschedules first and reschedules only if the update succeeds and the task is enabled. The
 * list endpoint answers a paged, sortable, searchable table request by building a MyBatis-Plus
 * page and query wrapper. Saving or editing a task resets its alarm status to 0, while get and
 * retry work from the stored row fetched by id.
 */
package cyrelin.example.monitor.controller;

import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.OrderItem;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;

import org.quartz.SchedulerException;
import org.springframework.scheduling.support.CronExpression;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

import cyrelin.example.monitor.domain.JobTask;
import cyrelin.example.monitor.pojo.BaseResult;
import cyrelin.example.monitor.pojo.DataTable;
import cyrelin.example.monitor.pojo.Result;
import cyrelin.example.monitor.service.JobTaskService;
import cyrelin.example.monitor.util.SchedulerUtil;

@Controller
@RequestMapping("/job")
public class JobController {

    Log log = LogFactory.get();

    final JobTaskService jobTaskService;
    final SchedulerUtil schedulerUtil;

    public JobController(JobTaskService jobTaskService, SchedulerUtil schedulerUtil) {
        this.jobTaskService = jobTaskService;
        this.schedulerUtil = schedulerUtil;
    }

    @GetMapping("template")
    public ModelAndView template() {
        return new ModelAndView("job/template");
    }

    @GetMapping("list")
    public ModelAndView list() {
        return new ModelAndView("job/list");
    }

    @PostMapping("list")
    @ResponseBody
    public DataTable<List<JobTask>> list(DataTable dataTable, @RequestParam("search[value]") String q, String order, String dir, Integer alarmStatus) {
        // Page number and size come straight from the table request; jobTaskService.page later
        // fills this page with the matching records and the total count.
        Page<JobTask> page = new Page<>(dataTable.getPageNum(), dataTable.getLength());
        LambdaQueryWrapper<JobTask> queryWrappers = Wrappers.lambdaQuery();
        // 排序列名直接拼入SQL，只接受普通列名
        if (StrUtil.isNotEmpty(order) && StrUtil.isNotEmpty(dir) && order.matches("\\w+")) {
            // Any dir other than exactly asc sorts descending, so dir=ASC or dir=desc both give
            // descending order; order must be a single word such as name, and a value like name
            // desc adds no ordering.
            if (dir.equals("asc")) {
                page.addOrder(OrderItem.asc(order));
            } else {
                page.addOrder(OrderItem.desc(order));
            }
        }
        // A blank search adds no condition; otherwise the three LIKE tests are grouped in one AND
        // block, so the alarm filter below applies to all of them.
        if (StrUtil.isNotBlank(q)) {
            queryWrappers.and(w -> w
                    .like(JobTask::getUrl, q)
                    .or()
                    .like(JobTask::getName, q)
                    .or()
                    .like(JobTask::getEnv, q));
        }
        if (alarmStatus != null) {
            // Only 1 narrows the list to alarming tasks; 0 or any other value returns tasks of
            // every alarm status.
            if (alarmStatus == 1) {
                queryWrappers.eq(JobTask::getAlarmStatus, alarmStatus);
            }
        }
        // The page object is filled in place, which is why its records and total are read back
        // afterwards.
        jobTaskService.page(page, queryWrappers);
        dataTable.setData(page.getRecords());
        dataTable.setRecordsTotal(page.getTotal());
        return dataTable;
    }

    /**
     * 新增
     *
     * @param jobTask
     * @return
     */
    @PostMapping("add")
    @ResponseBody
    public BaseResult add(JobTask jobTask) {
        // Any id sent by the client is dropped, so save inserts a new row.
        jobTask.setId(null);
        // New tasks start with alarm status 0, outside the alarming filter.
        jobTask.setAlarmStatus(0);

        BaseResult result = new BaseResult();
        if (jobTaskService.save(jobTask)) {
            // Only a task whose enabled field equals the literal 启用 is scheduled; a saved but
            // disabled task stays in the database with no trigger.
            if (jobTask.getEnabled().equals("启用")) {
                // 动态生成定时任务
                schedulerUtil.addJob(jobTask);
            }
        }
        // The same empty BaseResult is returned whether or not the save succeeded.
        return result;
    }

    /**
     * 删除
     *
     * @param id
     * @return
     */
    @PostMapping("del")
    @ResponseBody
    public BaseResult del(Integer id) {
        BaseResult result = new BaseResult();
        // The task is loaded before removal because once the row is gone it can no longer be
        // fetched for delJob.
        JobTask jobTask = jobTaskService.getById(id);
        if (jobTaskService.removeById(id)) {
            // 删除定时任务
            schedulerUtil.delJob(jobTask);
        }
        return result;
    }

    /**
     * 查询
     *
     * @param id
     * @return
     */
    @PostMapping("get")
    @ResponseBody
    public Result<JobTask> get(Integer id) {
        Result<JobTask> result = new Result<>();
        result.setData(jobTaskService.getById(id));
        return result;
    }

    /**
     * 修改
     *
     * @param jobTask
     * @return
     */
    @PostMapping("edit")
    @ResponseBody
    public BaseResult edit(JobTask jobTask) throws SchedulerException {
        // 修改定时任务
        schedulerUtil.delJob(jobTask);

        BaseResult result = new BaseResult();
        // Editing clears any alarm, so the task drops out of the set CheckStatusJob retries.
        jobTask.setAlarmStatus(0);
        // Because delJob already ran above, a task edited to disabled, or whose update fails, ends
        // up with no trigger.
        if (jobTaskService.updateById(jobTask)) {
            if (jobTask.getEnabled().equals("启用")) {
                schedulerUtil.addJob(jobTask);
            }
        }
        return result;
    }

    /**
     * 检查cron表达式
     *
     * @param cron
     * @return
     */
    @GetMapping("check/cron")
    @ResponseBody
    public Result<Boolean> checkCron(String cron) {
        Result<Boolean> result = new Result<>();
        // Validity follows Spring's CronExpression parser, whose expressions have six fields
        // starting with seconds, e.g. 0 0/5 * * * * passes while the five-field 0/5 * * * * fails.
        result.setData(CronExpression.isValidExpression(cron));
        return result;
    }

    /**
     * 手动触发定时任务
     *
     * @return
     */
    @PostMapping("retry")
    @ResponseBody
    public BaseResult retry(Integer id) {
        BaseResult result = new BaseResult();
        // The task is looked up by id and passed on without checking its enabled field.
        schedulerUtil.retryJob(jobTaskService.getById(id));
        return result;
    }

}
