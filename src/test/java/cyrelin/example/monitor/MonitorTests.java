/*
 * Integration tests of monitors, driven through the /monitor endpoints against the loopback
 * server. add posts an enabled monitor with defaults that extra pairs override and returns its id;
 * checked and alarmMsg wait until the monitor's request arrived or an alarm row appeared and
 * schedulerUtil reports its job no longer running, so assertions never see a half-finished check.
 * Tests cover a passing check, three kinds of alarm, a pre-login result feeding the main request,
 * recovery through retry, listing, cron and response previews, delete, and bulk enable and
 * disable.
 */
package cyrelin.example.monitor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import cyrelin.example.monitor.util.SchedulerUtil;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

class MonitorTests extends BaseTest {

    /**
     * Fires only at midnight on 1 January 2099, so every request the tests wait for is one the
     * endpoints set off, not the cron.
     */
    static final String NEVER = "0 0 0 1 1 ? 2099";

    @Autowired
    SchedulerUtil schedulerUtil;

    /** Adds an enabled monitor of path through monitor/add; extra pairs override the defaults. */
    int add(String name, String path, String... extra) throws Exception {
        // Map.of takes at most ten pairs, hence the second putAll; copying into a LinkedHashMap
        // makes the map writable so extra can override entries.
        Map<String, String> fields = new LinkedHashMap<>(Map.of("name", name, "monitorGroup", "group",
                "requestUrl", url(path), "requestMethod", "get", "requestParamType", "1", "requestTimeout", "3000",
                "requestRedirect", "0", "responseStatus", "200", "preLogin", "0", "cron", NEVER));
        // Enabled, with DingTalk alarms off and an alarm interval of 10.
        fields.putAll(Map.of("monitorStatus", "1", "alarmDingding", "0", "alarmInterval", "10"));
        // extra is read as name, value pairs; a later pair for the same name replaces a default.
        for (int i = 0; i < extra.length; i += 2) {
            fields.put(extra[i], extra[i + 1]);
        }
        // Flattens the map back into name, value, name, value for post.
        post("/monitor/add", fields.entrySet().stream().flatMap(e -> List.of(e.getKey(), e.getValue()).stream()).toArray(String[]::new));
        return jdbc.queryForObject("SELECT MAX(id) FROM monitor", Integer.class);
    }

    /** Waits until the monitor's check has requested path and finished. */
    void checked(int id, String path) {
        // Both conditions are needed: the request reached the server and the job has stopped, so
        // any alarm row is already written.
        await().atMost(10, SECONDS).until(() -> RECEIVED.containsKey(path) && !schedulerUtil.isRunning(id));
    }

    List<Map<String, Object>> alarms(int id) {
        return jdbc.queryForList("SELECT alarm_status, alarm_msg FROM monitor_status WHERE monitor_id = ?", id);
    }

    String alarmMsg(int id) {
        await().atMost(10, SECONDS).until(() -> !alarms(id).isEmpty() && !schedulerUtil.isRunning(id));
        // H2 returns unquoted column names in upper case, hence the key ALARM_MSG.
        return (String) alarms(id).get(0).get("ALARM_MSG");
    }

    @Test
    void healthyMonitorIsScheduledFiredAndLeavesNoAlarm() throws Exception {
        int id = add("healthy", "/healthy");
        // An enabled monitor gets a Quartz job named job_<id>.
        assertThat(scheduler.checkExists(JobKey.jobKey("job_" + id))).isTrue();
        checked(id, "/healthy");
        assertThat(alarms(id)).isEmpty();
    }

    @Test
    void wrongStatusTemplateMismatchAndDeletedPreLoginAreAlarms() throws Exception {
        // Answers are set before the monitors are added, so their first checks already see 500 and
        // code 1.
        ANSWERS.put("/down", new Object[]{500, "down"});
        ANSWERS.put("/json", new Object[]{200, "{\"code\":1}"});
        int down = add("down", "/down");
        // The FreeMarker template parses the body as JSON and prints code, giving 1 against the
        // expected 0.
        int mismatch = add("mismatch", "/json", "responseTemplete", "<#assign r = result?eval_json>${r.code}",
                "responseContent", "0");
        // Pre-login points at a monitor id that no row has, so the check stops before requesting
        // /orphan.
        int orphan = add("orphan", "/orphan", "preLogin", "1", "preMonitorId", "99999");
        assertThat(alarmMsg(down)).isEqualTo("响应状态码 500 与预期状态码 200 不一致");
        assertThat(alarmMsg(mismatch)).isEqualTo("响应处理结果 1 与预期结果 0 不一致");
        assertThat(alarmMsg(orphan)).isEqualTo("前置任务 99999 已被删除");
        assertThat(RECEIVED).doesNotContainKey("/orphan");
    }

    @Test
    void preLoginBodyReachesTheMainRequestAsResultAndItsAlarmRecovers() throws Exception {
        // /login returns a token that the dependent monitor's templates read from result.
        ANSWERS.put("/login", new Object[]{200, "{\"token\":\"abc\"}"});
        ANSWERS.put("/headers", new Object[]{500, ""});
        ANSWERS.put("/lone", new Object[]{500, ""});
        // Pre-login on without a preMonitorId: unlike the orphan case, this check still requests
        // /lone and alarms on its 500.
        int lone = add("pre-login without id", "/lone", "preLogin", "1");
        // Disabled, so /login is reached only as the pre-login step of the monitor below.
        int login = add("login", "/login", "monitorStatus", "0");
        // Body and X-Token header are both rendered from the login response, so token abc yields
        // body body-abc and header abc.
        int id = add("after login", "/headers", "preLogin", "1", "preMonitorId", String.valueOf(login),
                "requestMethod", "post", "requestBody", "body-${(result?eval_json).token}",
                "requestHeader", "{\"X-Token\":\"${(result?eval_json).token}\"}");
        assertThat(alarmMsg(id)).contains("500");
        assertThat(alarmMsg(lone)).contains("500");
        // One request so far, recorded as the body body-abc followed by the header value abc.
        assertThat(RECEIVED.get("/headers")).containsExactly("body-abcabc");
        ANSWERS.remove("/headers");
        ANSWERS.remove("/lone");
        // With the 500 answers gone, retry reruns each check now and its alarm row turns to status
        // 0.
        post("/monitor/retry", "id", String.valueOf(id), "name", "after login");
        post("/monitor/retry", "id", String.valueOf(lone), "name", "pre-login without id");
        await().atMost(10, SECONDS).until(() -> alarms(id).get(0).get("ALARM_STATUS").equals(0));
        await().atMost(10, SECONDS).until(() -> alarms(lone).get(0).get("ALARM_STATUS").equals(0));
    }

    @Test
    void listSearchesSortsAndPages() throws Exception {
        // All disabled, so no checks run; beta and gamma share the group shop.
        add("alpha", "/a", "monitorStatus", "0");
        add("beta", "/b", "monitorStatus", "0", "monitorGroup", "shop");
        add("gamma", "/c", "monitorStatus", "0", "monitorGroup", "shop");
        // draw is echoed back; searching shop matches the group of two monitors, and name
        // descending orders gamma before beta.
        post("/monitor/list", "draw", "3", "start", "0", "length", "10", "search[value]", "shop", "order", "name", "dir", "desc")
                .andExpect(jsonPath("$.draw").value(3))
                .andExpect(jsonPath("$.recordsTotal").value(2))
                .andExpect(jsonPath("$.data[*].name").value(org.hamcrest.Matchers.contains("gamma", "beta")));
        // Offset 2 with length 2 is page 2/2 + 1 = 2, holding the last of three monitors, while
        // recordsTotal still counts all three.
        post("/monitor/list", "start", "2", "length", "2", "order", "monitorGroup", "dir", "asc")
                .andExpect(jsonPath("$.recordsTotal").value(3))
                .andExpect(jsonPath("$.data.length()").value(1));
        // Search also matches the URL path.
        post("/monitor/list", "search[value]", "/b")
                .andExpect(jsonPath("$.data[0].name").value("beta"));
    }

    @Test
    void checkCronAndTestResponseRoutes() throws Exception {
        call(MockMvcRequestBuilders.get("/monitor/check/cron").param("cron", "0/5 * * * * ?")).andExpect(jsonPath("$.data").value(true));
        call(MockMvcRequestBuilders.get("/monitor/check/cron").param("cron", "every day")).andExpect(jsonPath("$.data").value(false));
        // A 201 answer shows that the previews pass on the upstream status rather than 200.
        ANSWERS.put("/json", new Object[]{201, "{\"code\":7}"});
        String[] form = {"requestUrl", url("/json"), "requestMethod", "get", "requestTimeout", "3000", "requestRedirect", "0",
                "preLogin", "0", "responseTemplete", "code=${(result?eval_json).code}"};
        // The plain preview returns the raw body in message; the template preview returns the
        // rendered code=7.
        post("/monitor/add/show/response", form)
                .andExpect(jsonPath("$.status").value(201)).andExpect(jsonPath("$.message").value("{\"code\":7}"));
        post("/monitor/edit/show/templete/response", form)
                .andExpect(jsonPath("$.status").value(201)).andExpect(jsonPath("$.message").value("code=7"));
    }

    @Test
    void deleteDropsScheduleAndAlarms() throws Exception {
        ANSWERS.put("/gone", new Object[]{500, ""});
        int id = add("gone", "/gone");
        // Waits for the alarm row, so delete has a row to remove.
        alarmMsg(id);
        // Delete removes the Quartz job, the monitor_status rows and the monitor row.
        post("/monitor/del", "id", String.valueOf(id), "name", "gone");
        assertThat(scheduler.checkExists(JobKey.jobKey("job_" + id))).isFalse();
        assertThat(alarms(id)).isEmpty();
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM monitor", Integer.class)).isZero();
    }

    @Test
    void editDisableAllAndEnableAllChangeTheSchedule() throws Exception {
        int id = add("switch", "/switch", "monitorStatus", "0");
        assertThat(scheduler.checkExists(JobKey.jobKey("job_" + id))).isFalse();
        // enableAll schedules the disabled monitor; disableAll unschedules it and sets
        // monitor_status back to 0.
        post("/monitor/enableAll");
        assertThat(scheduler.checkExists(JobKey.jobKey("job_" + id))).isTrue();
        post("/monitor/disableAll");
        assertThat(scheduler.checkExists(JobKey.jobKey("job_" + id))).isFalse();
        assertThat(jdbc.queryForObject("SELECT monitor_status FROM monitor", Integer.class)).isZero();
        // Edit to enabled schedules the job again, and the test then waits for its check to reach
        // /switch.
        post("/monitor/edit", "id", String.valueOf(id), "name", "switch", "cron", "0 0/5 * * * ?", "monitorStatus", "1");
        assertThat(scheduler.checkExists(JobKey.jobKey("job_" + id))).isTrue();
        checked(id, "/switch");
    }

    @Test
    void screensRender() throws Exception {
        // Each screen is checked only for one fragment of its HTML.
        call(MockMvcRequestBuilders.get("/")).andExpect(content().string(containsString("/monitor/list")));
        call(MockMvcRequestBuilders.get("/monitor/list")).andExpect(content().string(containsString("name=\"alarmInterval\"")));
        call(MockMvcRequestBuilders.get("/status/list")).andExpect(content().string(containsString("alarmMsg")));
        call(MockMvcRequestBuilders.get("/log/list")).andExpect(content().string(containsString("insertTime")));
    }
}
