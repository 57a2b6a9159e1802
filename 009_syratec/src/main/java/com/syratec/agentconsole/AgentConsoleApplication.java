/*
 * Starts the Spring Boot application with the foundation and notification configuration imported,
 * Solr auto-configuration left out, and @Scheduled processing turned on so the jobs in
 * ScheduledTasks run.
 */
package com.syratec.agentconsole;

import com.syratec.foundation.SccFoundation;
import com.syratec.notifications.SccNotifications;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.solr.SolrAutoConfiguration;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.annotation.EnableScheduling;

@Import({ SccFoundation.class, SccNotifications.class })
@SpringBootApplication(exclude = {SolrAutoConfiguration.class})
@EnableScheduling
public class AgentConsoleApplication {

    public static void main(String[] args) {
        SpringApplication.run(AgentConsoleApplication.class, args);
    }

}
