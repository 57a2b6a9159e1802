/*
 * Checks a cron string with Spring's CronSequenceGenerator and returns it if valid, otherwise
 * returns the given default.
 */
package com.syratec.agentconsole.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.support.CronSequenceGenerator;
import org.springframework.stereotype.Component;

@Component
public class CronExpressionValidator
{
    private static final Logger LOGGER = LoggerFactory.getLogger(CronExpressionValidator.class);

    /**
     * Only a non-null invalid expression is logged as an error; a null expression silently falls
     * back to the default.
     */
    public String getValidatedCronExpression(final String expression, final String defaultExpression)
    {
        if (!CronSequenceGenerator.isValidExpression(expression))
        {
            if (expression != null)
            {
                LOGGER.error("Expression [{}] is not a valid Cron expression, returning default [{}]", expression, defaultExpression);
            }
            return defaultExpression;
        }
        else
        {
            LOGGER.debug("Expression [{}] is a valid Cron expression", expression);
            return expression;
        }
    }
}
