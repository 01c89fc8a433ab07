/*
 * Tests a monitor round trip through the endpoints and the startup scheduling done by
 * QuartzConfig. The second test inserts enabled and disabled monitors and tasks straight into the
 * tables, then builds QuartzConfig by hand from the context's beans so its constructor schedules
 * them again; only enabled rows must get job_<id> or task_job_<id>, and job_notify and
 * job_check_status must exist.
 */
package cyrelin.example.monitor;

import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.springframework.beans.factory.annotation.Autowired;

import cyrelin.example.monitor.config.QuartzConfig;
import cyrelin.example.monitor.service.JobTaskService;
import cyrelin.example.monitor.service.MonitorService;
import cyrelin.example.monitor.util.SchedulerUtil;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

class MonitorApplicationTests extends BaseTest {

    @Autowired
    MonitorService monitorService;
    @Autowired
    SchedulerUtil schedulerUtil;
    @Autowired
    JobTaskService jobTaskService;

    @Test
    void addedMonitorReadsBack() throws Exception {
        // A 2099 cron and monitorStatus 0 keep this monitor from running during the test.
        post("/monitor/add", "name", "home", "requestUrl", url("/home"), "requestMethod", "get",
                "cron", "0 0 0 1 1 ? 2099", "monitorStatus", "0");
        // The id is looked up by name to pass to /monitor/get.
        Integer id = jdbc.queryForObject("SELECT id FROM monitor WHERE name = 'home'", Integer.class);
        post("/monitor/get", "id", id.toString())
                .andExpect(jsonPath("$.data.name").value("home"))
                .andExpect(jsonPath("$.data.requestUrl").value(url("/home")));
    }

    @Test
    void startupSchedulesEnabledMonitorsAndTasksAndTheirChecks() throws Exception {
        // monitor_status 1 marks a monitor enabled and 0 disabled; job_task uses the texts 启用 and
        // 禁用 for the same.
        jdbc.update("INSERT INTO monitor (name, cron, monitor_status) VALUES ('on', '0 0 0 1 1 ? 2099', 1), ('off', '0 0 0 1 1 ? 2099', 0)");
        jdbc.update("INSERT INTO job_task (name, cron, enabled) VALUES ('on', '0 0 0 1 1 ? 2099', '启用'), ('off', '0 0 0 1 1 ? 2099', '禁用')");
        // Constructing QuartzConfig reruns its startup scheduling against the rows just inserted;
        // the instance itself is discarded.
        new QuartzConfig(monitorService, schedulerUtil, scheduler, jobTaskService);
        Integer on = jdbc.queryForObject("SELECT id FROM monitor WHERE name = 'on'", Integer.class);
        Integer off = jdbc.queryForObject("SELECT id FROM monitor WHERE name = 'off'", Integer.class);
        assertThat(scheduler.checkExists(JobKey.jobKey("job_" + on))).isTrue();
        assertThat(scheduler.checkExists(JobKey.jobKey("job_" + off))).isFalse();
        // The shared jobs exist too; clean only pauses job_notify and deletes neither.
        assertThat(scheduler.checkExists(JobKey.jobKey("job_notify"))).isTrue();
        Integer taskOn = jdbc.queryForObject("SELECT id FROM job_task WHERE name = 'on'", Integer.class);
        Integer taskOff = jdbc.queryForObject("SELECT id FROM job_task WHERE name = 'off'", Integer.class);
        assertThat(scheduler.checkExists(JobKey.jobKey("task_job_" + taskOn))).isTrue();
        assertThat(scheduler.checkExists(JobKey.jobKey("task_job_" + taskOff))).isFalse();
        assertThat(scheduler.checkExists(JobKey.jobKey("job_check_status"))).isTrue();
    }
}
