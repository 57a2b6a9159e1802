// Stand-in for the notifications library's mail account directions.
package com.syratec.notifications.model;

public enum MailAccountType {
    OUTBOUND
}
