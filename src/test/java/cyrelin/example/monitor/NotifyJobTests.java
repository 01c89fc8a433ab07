/*
 * Tests the notify job end to end: an alarm row in monitor_status is mailed to a GreenMail SMTPS
 * server and posted to the loopback robot once, not again within its interval, and when its status
 * drops to 0 a recovery goes out on both channels, the row is deleted and both messages are
 * logged. job_notify is paused by clean before each test, resumed inside the test and paused again
 * after it.
 */
package cyrelin.example.monitor;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.quartz.JobKey;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

class NotifyJobTests extends BaseTest {

    // the shipped mailUser.json sends through SMTPS on localhost:3465
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTPS)
            .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());

    List<String> posts() {
        // Robot posts recorded by the loopback server, or an empty list before the first one.
        return RECEIVED.getOrDefault("/robot", List.of());
    }

    @AfterEach
    void pauseNotify() throws Exception {
        scheduler.pauseJob(JobKey.jobKey("job_notify"));
    }

    @Test
    void alarmIsSentOnceWithinItsIntervalAndRecoveryIsAnnounced() throws Exception {
        // send_email plus send_dingding 1 make both channels fire; alarm_interval 10 is what holds
        // back a second send below.
        jdbc.update("INSERT INTO monitor_status (monitor_id, monitor_name, monitor_group, request_url, send_email, send_dingding,"
                + " alarm_interval, alarm_status, alarm_msg, alarm_time) VALUES (42, 'shop', 'web', 'http://shop', 'ops@localhost', 1, 10, 1, 'down', ?)", new Date());
        scheduler.resumeJob(JobKey.jobKey("job_notify"));

        // Waits for exactly one mail and one robot post from the first pass.
        await().atMost(10, SECONDS).until(() -> greenMail.getReceivedMessages().length == 1 && posts().size() == 1);
        assertThat(greenMail.getReceivedMessages()[0].getSubject()).isEqualTo("发生报警：web shop");
        assertThat(posts().get(0)).contains("发生报警 web").contains("报警内容 down");
        assertThat(jdbc.queryForObject("SELECT send_time FROM monitor_status", Date.class)).isNotNull();
        // The first send also writes the alarm message to monitor_log.
        assertThat(jdbc.queryForList("SELECT msg FROM monitor_log", String.class)).containsExactly("down");

        // Leaves time for further notify runs; the counts must still be one afterwards.
        Thread.sleep(2500);
        assertThat(greenMail.getReceivedMessages()).hasSize(1);
        assertThat(posts()).hasSize(1);

        // Status 0 marks recovery: the job announces it, deletes the row and logs 报警恢复.
        jdbc.update("UPDATE monitor_status SET alarm_status = 0");
        await().atMost(10, SECONDS).until(() -> greenMail.getReceivedMessages().length == 2 && posts().size() == 2);
        assertThat(greenMail.getReceivedMessages()[1].getSubject()).isEqualTo("恢复报警：web shop");
        assertThat(posts().get(1)).contains("恢复报警 web").contains("剩余异常 0 个");
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM monitor_status", Integer.class)).isZero();
        assertThat(jdbc.queryForList("SELECT msg FROM monitor_log ORDER BY id", String.class)).containsExactly("down", "报警恢复");
    }
}
