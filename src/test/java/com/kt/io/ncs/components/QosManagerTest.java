/*
 * Checks QosManager's IOPS and throughput limits for both disk types at sizes just below and above
 * each cap.
 */
package com.kt.io.ncs.components;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class QosManagerTest {

    private final QosManager qosManager = new QosManager();

    @Test
    void hddIopsAndThroughputGrowWithSizeUpToTheirCaps() {
        // Expected HDD IOPS equal the size up to 3000, so 3001 gives 3000; the upper-case "HDD" is
        // expected to follow the same rule.
        assertEquals(100, qosManager.getIops(100, "hdd"));
        assertEquals(2999, qosManager.getIops(2999, "HDD"));
        assertEquals(3000, qosManager.getIops(3001, "hdd"));
        // Expected HDD throughput is the value divided by 16, rounded down and capped at 185: 2950
        // gives 184, and 3000 would give 187, so it caps.
        assertEquals(6, qosManager.getThroughput(100, "hdd"));
        assertEquals(184, qosManager.getThroughput(2950, "hdd"));
        assertEquals(185, qosManager.getThroughput(3000, "hdd"));
    }

    @Test
    void ssdIopsAndThroughputGrowWithSizeUpToTheirCaps() {
        // Expected SSD IOPS are eight per size unit: 1249 gives 9992, and 1251 would give 10008,
        // so it caps at 10000.
        assertEquals(800, qosManager.getIops(100, "ssd"));
        assertEquals(9992, qosManager.getIops(1249, "ssd"));
        assertEquals(10000, qosManager.getIops(1251, "ssd"));
        // Expected SSD throughput is the value divided by 32, capped at 310: 9900 gives 309, and
        // 10000 would give 312.
        assertEquals(25, qosManager.getThroughput(800, "ssd"));
        assertEquals(309, qosManager.getThroughput(9900, "ssd"));
        assertEquals(310, qosManager.getThroughput(10000, "ssd"));
    }
}
