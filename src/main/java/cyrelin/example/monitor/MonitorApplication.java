/*
 * Boots the Spring application, whose component scanning registers the controllers and job classes
 * in this package tree.
 */
package cyrelin.example.monitor;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class MonitorApplication {

    public static void main(String[] args) {
        SpringApplication.run(MonitorApplication.class, args);
    }
}
