/*
 * Shared base for the Spring Boot integration tests. A static block starts one loopback HTTP
 * server on a free port that records every request per path in RECEIVED and answers from ANSWERS,
 * defaulting to 200 "ok"; the robot webhook property points at its /robot path. Before each test,
 * clean pauses the notify job, unschedules every per-monitor and per-task job, waits for running
 * checks to end, then empties the four tables and both maps. post and call send requests through
 * MockMvc and require HTTP 200.
 */
package cyrelin.example.monitor;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.matchers.GroupMatcher;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import cyrelin.example.monitor.runner.EchoRunner;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.awaitility.Awaitility.await;

import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * One application context on an in-memory H2 for all tests, and one HTTP server on loopback that
 * plays the monitored sites and the DingTalk robot.
 */
@SpringBootTest(properties = "spring.datasource.url=jdbc:h2:mem:monitor;DB_CLOSE_DELAY=-1")
@AutoConfigureMockMvc
public abstract class BaseTest {

    /** Path to [status, body] that the loopback server answers with. */
    protected static final Map<String, Object[]> ANSWERS = new ConcurrentHashMap<>();
    /** Path to the request bodies (and, for /headers, the X-Token header) it received. */
    protected static final Map<String, List<String>> RECEIVED = new ConcurrentHashMap<>();
    /**
     * Created once when the class loads; port 0 lets the OS pick a free port, which url reads
     * back.
     */
    protected static final HttpServer SERVER;

    static {
        // SendMailUtil always speaks SMTPS; trust GreenMail's self-signed certificate.
        Security.setProperty("ssl.SocketFactory.provider", "com.icegreen.greenmail.util.DummySSLSocketFactory");
        try {
            SERVER = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        SERVER.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The first X-Token value, if any, is appended straight after the body, so a body
            // "body-abc" with X-Token "abc" is recorded as "body-abcabc".
            String received = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    + exchange.getRequestHeaders().getOrDefault("X-Token", List.of()).stream().findFirst().orElse("");
            // A CopyOnWriteArrayList, since the server's thread adds entries while the test thread
            // reads them.
            RECEIVED.computeIfAbsent(path, k -> new CopyOnWriteArrayList<>()).add(received);
            // Paths with no entry answer 200 with body "ok"; the cast below requires the status to
            // be an Integer.
            Object[] answer = ANSWERS.getOrDefault(path, new Object[]{200, "ok"});
            byte[] body = answer[1].toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders((Integer) answer[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        SERVER.start();
    }

    /**
     * Replaces EchoRunner with a Mockito mock, so its own startup work does not run in the tests.
     */
    @MockitoBean
    EchoRunner echoRunner;

    @Autowired
    protected MockMvc mvc;
    @Autowired
    protected Scheduler scheduler;
    @Autowired
    protected JdbcTemplate jdbc;

    @DynamicPropertySource
    static void robot(DynamicPropertyRegistry registry) {
        // Registered before the context starts, so SendDingDingUtil's webhook is the loopback
        // /robot path.
        registry.add("dingding.webhook", () -> url("/robot"));
    }

    protected static String url(String path) {
        return "http://127.0.0.1:" + SERVER.getAddress().getPort() + path;
    }

    @BeforeEach
    void clean() throws Exception {
        // NotifyJob would delete recovered rows and retry alarms behind the tests' backs
        scheduler.pauseJob(JobKey.jobKey("job_notify"));
        for (JobKey key : scheduler.getJobKeys(GroupMatcher.anyJobGroup())) {
            // Matches monitor jobs job_<id> and task jobs task_job_<id>, but not job_notify or
            // job_check_status, which stay scheduled across tests.
            if (key.getName().matches("(task_)?job_\\d+")) {
                scheduler.deleteJob(key);
            }
        }
        // a check still running from the last test must not write into the next one
        await().atMost(10, SECONDS).until(() -> scheduler.getCurrentlyExecutingJobs().stream()
                .noneMatch(job -> job.getJobDetail().getKey().getName().matches("(task_)?job_\\d+")));
        // Runs after the wait, so no finishing check can write rows into tables that were just
        // emptied.
        for (String table : new String[]{"monitor", "monitor_status", "monitor_log", "job_task"}) {
            jdbc.update("DELETE FROM " + table);
        }
        ANSWERS.clear();
        RECEIVED.clear();
    }

    protected ResultActions call(MockHttpServletRequestBuilder request) throws Exception {
        // Every helper request must return HTTP 200; status fields in JSON replies are asserted
        // separately.
        return mvc.perform(request).andExpect(status().isOk());
    }

    protected ResultActions post(String path, String... params) throws Exception {
        MockHttpServletRequestBuilder request = MockMvcRequestBuilders.post(path);
        // params are read as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the last name.
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return call(request);
    }
}
