// Stand-in for the notifications library's Spring configuration that the agent console imports.
package com.syratec.notifications;

import org.springframework.context.annotation.Configuration;

@Configuration
public class SccNotifications {
}
