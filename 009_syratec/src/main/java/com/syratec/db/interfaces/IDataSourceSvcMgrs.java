package com.syratec.db.interfaces;

public interface IDataSourceSvcMgrs {
    // kinds of data source service managers; the value is the index of each manager
    enum DaoType
    {
      /**
       * Values must be distinct and run from 0 to values().length - 1, because each one indexes
       * the manager array.
       */
      SCC(0),
     VCC_MAIN(1),
     VCC_CUSTOMER(2);
      private int value; 
     
      DaoType(int value)             
      { 
          this.value = value; 
      } 
      
      public int getValue() 
      { 
          return value; 
      } 
    }
    
    IDataSourceSvcMgr getDataSourceSvcMgr(DaoType dbSvcMgrType);

    void printStatistics();
}
