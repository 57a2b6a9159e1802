/*
 * Creates one data source manager per DaoType at startup, stores each in the array slot given by
 * the type's value, and returns them by type. On a fixed schedule it logs statistics from every
 * manager.
 */
package com.syratec.db.interfaces.impl;

import com.syratec.db.config.DBAccessConfig;
import com.syratec.db.dao.DBConnectionState;
import com.syratec.db.interfaces.IDataSourceSvcMgr;
import com.syratec.db.interfaces.IDataSourceSvcMgrs;
import com.syratec.db.util.DBAppContextUtil;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service("dataSourceSvcMgrs")
public class DataSourceSvcMgrsImpl implements IDataSourceSvcMgrs {

    @Autowired
    DBAccessConfig dbConfig;

    @Autowired
    DBAppContextUtil dbAppContextUtil;

    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;
    
    private IDataSourceSvcMgr[] dataSourceSvcMgrs;

    @PostConstruct
    private void init() {
    	// The array is sized by the enum count, so the values 0, 1 and 2 must stay distinct and
    	// below it. A new DaoType needs its slot filled here, or the loops meet a null entry.
    	this.dataSourceSvcMgrs = new IDataSourceSvcMgr[IDataSourceSvcMgrs.DaoType.values().length];
    	// Only the SCC manager gets a connection state backed by the event publisher.
    	this.dataSourceSvcMgrs[IDataSourceSvcMgrs.DaoType.SCC.getValue()] = new SccDBSvcMgrImpl(dbConfig, new DBConnectionState(applicationEventPublisher));
    	this.dataSourceSvcMgrs[IDataSourceSvcMgrs.DaoType.VCC_MAIN.getValue()]= new VccDBSvcMainMgrImpl(dbConfig);
    	this.dataSourceSvcMgrs[IDataSourceSvcMgrs.DaoType.VCC_CUSTOMER.getValue()] = new VccDBSvcCustMgrImpl(dbConfig);
    	for (IDataSourceSvcMgr dataSourceSvcMgr: this.dataSourceSvcMgrs) {
    		dataSourceSvcMgr.initialize();
    	}
    }

    @Override
    public IDataSourceSvcMgr getDataSourceSvcMgr(DaoType type) {
		return this.dataSourceSvcMgrs[type.getValue()];
    }

    @Override
    @Scheduled(fixedRateString="${app.service.db.print_statistics_rate:60000}")
    public void printStatistics()
    {
    	for (IDataSourceSvcMgr dataSourceSvcMgr: this.dataSourceSvcMgrs) {
    		dataSourceSvcMgr.printStatistics();
    	}
    }
}
