/*
 * Turns three kinds of outbound mail failure (connection, authentication and revoked OAuth2 token)
 * into a notification for the account's tenant and profile, and ignores every other error code.
 * The notification carries the tenant's VCC domain, marks the account as outbound and names the
 * account by its outbound address. It is then passed to a newly created NotificationManagerImpl on
 * each call.
 */
package com.syratec.agentconsole.notifications;

import com.syratec.agentconsole.email.MailAccountSendData;
import com.syratec.agentconsole.model.ErrorCodes;
import com.syratec.agentconsole.model.Tenants;
import com.syratec.notifications.NotificationManager;
import com.syratec.notifications.NotificationManagerImpl;
import com.syratec.notifications.model.EmailErrorType;
import com.syratec.notifications.model.MailAccountType;
import com.syratec.notifications.model.Notification;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class NotificationHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(NotificationHandler.class);

    /**
     * Called with an error code from an outbound send attempt; codes outside the three handled
     * failures fall through and nothing is built or logged.
     */
    public void handleNotifications(int errorCode, MailAccountSendData mailAccount) {
        if(errorCode == ErrorCodes.CONN_FAILED || errorCode== ErrorCodes.AUTHENTICATION_FAILED || errorCode == ErrorCodes.OAUTH2_TOKEN_REVOKED) {
            Notification notification = new Notification(mailAccount.getTenantId(), mailAccount.getProfileId() );
            notification.setDomainId(Tenants.getVCCDomainId(mailAccount.getTenantId()));
            notification.setMailAccountType(MailAccountType.OUTBOUND);

            // Maps the code to an error type, with CONN_FAILED as the only code that reaches
            // GENERAL.
            if(errorCode == ErrorCodes.AUTHENTICATION_FAILED) {
                notification.setEmailErrorType(EmailErrorType.AUTHENTICATION);
                LOGGER.debug("Authentication error");
            }else if(errorCode == ErrorCodes.OAUTH2_TOKEN_REVOKED) {
                notification.setEmailErrorType(EmailErrorType.TOKEN_REVOKED);
            }else {
                notification.setEmailErrorType(EmailErrorType.GENERAL);
            }
            // An empty outbound address falls back to the reply address, so the notification still
            // identifies the account.
            notification.setMailAccountUserName(mailAccount.getEmailAddressOutbound().isEmpty() ? mailAccount.getReplyEmailAddress() : mailAccount.getEmailAddressOutbound());
            LOGGER.debug("Sending to notifications...");
            // No manager instance is kept between calls; each notification gets its own.
            NotificationManager processor = new NotificationManagerImpl();
            processor.handleNotification(notification);
        }
    }

}
