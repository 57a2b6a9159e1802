package com.syratec.agentconsole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.syratec.foundation.SccAppConfigService;
import com.syratec.foundation.SccAppContextUtil;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AgentConsoleApplicationTest {

    @Autowired
    private ApplicationContext context;

    @Test
    void contextStartsWithTheStandIns() {
        assertSame(context, SccAppContextUtil.getApplicationContext());
        assertEquals(1, SccAppContextUtil.getAppConfigService().getAppSvcSetting("agentconsole").getInt("serverId"));
        assertSame(context.getBean(SccAppConfigService.class), SccAppContextUtil.getAppConfigService());
    }
}
