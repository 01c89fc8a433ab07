/*
 * Integration tests of job tasks, driven through the /job endpoints against the loopback server.
 * add posts a task for a loopback path and returns the newest id; alarmStatus reads the job_task
 * column and awaitAlarmStatus polls it for up to 10 seconds. The tests check that enabled tasks
 * run and record 0 or 1, that disable, edit and delete add or remove the task_job_<id> Quartz job,
 * that retry and job_check_status rerun tasks in alarm, and how the list filters and sorts.
 */
package cyrelin.example.monitor;

import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

class JobTaskTests extends BaseTest {

    int add(String name, String path, String cron, String enabled) throws Exception {
        post("/job/add", "name", name, "url", url(path), "env", "test", "cron", cron, "enabled", enabled);
        // Auto-increment ids make MAX(id) the row this call added.
        return jdbc.queryForObject("SELECT MAX(id) FROM job_task", Integer.class);
    }

    Integer alarmStatus(int id) {
        return jdbc.queryForObject("SELECT alarm_status FROM job_task WHERE id = ?", Integer.class, id);
    }

    void awaitAlarmStatus(int id, int expected) {
        // Polls until the column equals expected, failing after 10 seconds.
        await().atMost(10, SECONDS).until(() -> alarmStatus(id) == expected);
    }

    @Test
    void enabledTaskRunsOnItsCronAndRecordsAlarms() throws Exception {
        // Cron 0/1 fires every second, so the task runs at once and keeps running while ANSWERS
        // changes below.
        int id = add("tick", "/tick", "0/1 * * * * ?", "启用");
        // The first hit on /tick gets the default 200, so the recorded status is 0.
        await().atMost(10, SECONDS).until(() -> RECEIVED.containsKey("/tick"));
        assertThat(alarmStatus(id)).isZero();
        // A 500 makes isOk false, so a following run records alarmStatus 1.
        ANSWERS.put("/tick", new Object[]{500, "down"});
        awaitAlarmStatus(id, 1);
        // The list filtered on alarmStatus 1 returns the failing task.
        post("/job/list", "search[value]", "", "alarmStatus", "1").andExpect(jsonPath("$.data[0].name").value("tick"));
        // Removing the answer restores the default 200, and a later run records 0 again.
        ANSWERS.remove("/tick");
        awaitAlarmStatus(id, 0);
    }

    @Test
    void disabledTaskIsNotScheduledAndDeleteAndEditUnschedule() throws Exception {
        // This cron fires only in 2099, so scheduling can be checked without the job running.
        int off = add("off", "/off", "0 0 0 1 1 ? 2099", "禁用");
        int on = add("on", "/on", "0 0 0 1 1 ? 2099", "启用");
        // A disabled task (禁用) gets no Quartz job; an enabled one (启用) gets task_job_<id>.
        assertThat(scheduler.checkExists(JobKey.jobKey("task_job_" + off))).isFalse();
        assertThat(scheduler.checkExists(JobKey.jobKey("task_job_" + on))).isTrue();
        // Editing to disabled unschedules; editing back with a cron and enabled schedules again.
        post("/job/edit", "id", String.valueOf(on), "name", "on", "enabled", "禁用");
        assertThat(scheduler.checkExists(JobKey.jobKey("task_job_" + on))).isFalse();
        post("/job/edit", "id", String.valueOf(on), "name", "on", "cron", "0 0 0 1 1 ? 2099", "enabled", "启用");
        assertThat(scheduler.checkExists(JobKey.jobKey("task_job_" + on))).isTrue();
        post("/job/del", "id", String.valueOf(on));
        assertThat(scheduler.checkExists(JobKey.jobKey("task_job_" + on))).isFalse();
        // Delete removes the row as well, leaving only the disabled task.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM job_task", Integer.class)).isEqualTo(1);
    }

    @Test
    void retryAndCheckStatusJobRetryTasksInAlarmButNotEverySecondOnes() throws Exception {
        int daily = add("daily", "/daily", "0 0 0 1 1 ? 2099", "启用");
        int retried = add("retried", "/retried", "0 0 0 1 1 ? 2099", "启用");
        // Every second, but only in 2099, so it never runs now; this is the every-second case that
        // job_check_status must leave alone.
        int everySecond = add("every second", "/every", "0/1 * * * * ? 2099", "启用");
        // All three tasks start in alarm.
        jdbc.update("UPDATE job_task SET alarm_status = 1");
        // Retry runs the task now; /retried answers the default 200, so its status returns to 0.
        post("/job/retry", "id", String.valueOf(retried));
        awaitAlarmStatus(retried, 0);
        // Put back in alarm, so job_check_status has to rerun it as well.
        jdbc.update("UPDATE job_task SET alarm_status = 1 WHERE id = ?", retried);
        // Fires the check job once instead of waiting for its own schedule.
        scheduler.triggerJob(JobKey.jobKey("job_check_status"));
        awaitAlarmStatus(daily, 0);
        awaitAlarmStatus(retried, 0);
        // The every-second task stays at 1 and its URL was never requested.
        assertThat(alarmStatus(everySecond)).isEqualTo(1);
        assertThat(RECEIVED).doesNotContainKey("/every");
    }

    @Test
    void listFiltersAlarmsSortsByColumnAndChecksCron() throws Exception {
        // Disabled, so neither task runs and alarm_status changes only through the UPDATE below.
        add("a-ok", "/x", "0 0 0 1 1 ? 2099", "禁用");
        add("b-bad", "/y", "0 0 0 1 1 ? 2099", "禁用");
        jdbc.update("UPDATE job_task SET alarm_status = 1 WHERE name = 'b-bad'");
        // Filtering on alarmStatus 1 leaves only b-bad, and recordsTotal counts the filtered rows.
        post("/job/list", "search[value]", "", "alarmStatus", "1")
                .andExpect(jsonPath("$.recordsTotal").value(1)).andExpect(jsonPath("$.data[0].name").value("b-bad"));
        // order names the column and dir the direction; alarm_status descending puts b-bad first,
        // with both rows counted.
        post("/job/list", "search[value]", "", "order", "alarm_status", "dir", "desc")
                .andExpect(jsonPath("$.recordsTotal").value(2)).andExpect(jsonPath("$.data[0].name").value("b-bad"));
        // The search text is matched against the URL, so /x finds a-ok.
        post("/job/list", "search[value]", "/x").andExpect(jsonPath("$.data[0].name").value("a-ok"));
        // Search and alarm filter combine: a-ok has no alarm, so nothing matches.
        post("/job/list", "search[value]", "/x", "alarmStatus", "1").andExpect(jsonPath("$.recordsTotal").value(0));
        // check/cron answers data true for a valid Quartz expression and false for free text.
        call(MockMvcRequestBuilders.get("/job/check/cron").param("cron", "0 0/5 * * * ?")).andExpect(jsonPath("$.data").value(true));
        call(MockMvcRequestBuilders.get("/job/check/cron").param("cron", "soon")).andExpect(jsonPath("$.data").value(false));
    }

    @Test
    void screensRender() throws Exception {
        // Each screen is checked only for one fragment of its page.
        call(MockMvcRequestBuilders.get("/job/list")).andExpect(content().string(containsString("alarm_status")));
        call(MockMvcRequestBuilders.get("/job/template")).andExpect(content().string(containsString("name=\"enabled\"")));
        call(MockMvcRequestBuilders.get("/alarm/list")).andExpect(content().string(containsString("alarmStatus: 1")));
    }
}
