/*
 * Runs once at Spring Boot startup, after the application context is ready, and prints each local
 * address at which this server answers. For every local IPv4 address it builds an http URL with
 * the configured server.port, sends a GET, and prints the URL only when the response status is
 * 200.
 */
package cyrelin.example.monitor.runner;

import cn.hutool.core.net.NetUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

@Component
public class EchoRunner implements CommandLineRunner {
    @Value("${server.port}")
    Integer port;


    @Override
    public void run(String... args) throws Exception {
        for (String localIpv4 : NetUtil.localIpv4s()) {
            String url = StrUtil.format("http://{}:{}", localIpv4, port);
            if (!url.contains("127.0.0.1")) {
                try {
                    HttpResponse response = HttpUtil.createGet(url).execute();
                    if (response.getStatus() == 200) {
                        System.out.println(url);
                    }
                } catch (Exception e) {
                    // an address that cannot be reached is skipped
                }
            }
        }
    }
}
