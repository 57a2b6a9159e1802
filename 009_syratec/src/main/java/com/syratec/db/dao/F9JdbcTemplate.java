/*
 * JdbcTemplate that also carries a TransactionTemplate built on the same DataSource, so callers
 * can wrap DAO work in transactions on that source. Instances come from create; the
 * package-private no-argument constructor leaves the transaction template null.
 */
package com.syratec.db.dao;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

public class F9JdbcTemplate extends JdbcTemplate {

    private final TransactionTemplate transactionTemplate;

    // Used by RetryJdbcTemplateWrapperFactory to create a proxy instance of this class
    F9JdbcTemplate() {
        this.transactionTemplate = null;
    }

    private F9JdbcTemplate(DataSource dataSource, TransactionTemplate transactionTemplate) {
        super(dataSource);
        this.transactionTemplate = transactionTemplate;
    }

    public static F9JdbcTemplate create(final DataSource dataSource) {
        DataSourceTransactionManager transactionManager = new DataSourceTransactionManager(dataSource);
        // afterPropertiesSet is called by hand because these objects are created with new, outside
        // any container lifecycle. It fails early when the DataSource or transaction manager is
        // missing.
        transactionManager.afterPropertiesSet();

        TransactionTemplate transactionTemplate = new TransactionTemplate(transactionManager);
        transactionTemplate.afterPropertiesSet();

        F9JdbcTemplate template = new F9JdbcTemplate(dataSource, transactionTemplate);
        // The same check on the template itself rejects a missing DataSource before the template
        // is used.
        template.afterPropertiesSet();
        return template;
    }

    public TransactionTemplate getTransactionTemplate() {
        return transactionTemplate;
    }

}
