/*
 * Computes QoS limits for a volume. getIops scales a size by a per-disk-type rate, and
 * getThroughput multiplies IOPS by a block size and divides by 1024. Both cap the result at a
 * per-type maximum.
 */
package com.kt.io.ncs.components;

import org.springframework.stereotype.Component;

@Component
public class QosManager {
    private final int QOS_MAX_SSD_IOPS = 10000;
    private final int QOS_IOPS_SSD_INCREASE_RATE = 8;
    private final int QOS_DEFAULT_BLOCK_SIZE = 32;
    private final int QOS_MAX_SSD_THROUGHPUT = 310;
    private final int QOS_MAX_HDD_IOPS = 3000;
    private final int QOS_IOPS_HDD_INCREASE_RATE = 1;
    private final int QOS_DEFAULT_HDD_BLOCK_SIZE = 64;
    private final int QOS_MAX_HDD_THROUGHPUT = 185;

    public int getIops(int size, String diskType) {
        // Only "hdd", in any letter case, selects the HDD constants; any other type falls to the
        // SSD branch.
        if (diskType.equalsIgnoreCase("hdd")) {
            return (QOS_IOPS_HDD_INCREASE_RATE * size) < QOS_MAX_HDD_IOPS ?
                    (QOS_IOPS_HDD_INCREASE_RATE * size) : QOS_MAX_HDD_IOPS;
        } else {
            // SSD example: size 100 gives 800, and size 2000 gives 16000, which is capped to
            // 10000.
            return (QOS_IOPS_SSD_INCREASE_RATE * size) < QOS_MAX_SSD_IOPS ?
                    (QOS_IOPS_SSD_INCREASE_RATE * size) : QOS_MAX_SSD_IOPS;
        }
    }

    public int getThroughput(int iops, String diskType) {
        if (diskType.equalsIgnoreCase("hdd")) {
            return (iops * QOS_DEFAULT_HDD_BLOCK_SIZE) / 1024 < QOS_MAX_HDD_THROUGHPUT ?
                    (iops * QOS_DEFAULT_HDD_BLOCK_SIZE) / 1024 : QOS_MAX_HDD_THROUGHPUT;
        } else {
            // Integer division truncates. SSD iops 800 gives 25600/1024 = 25, and iops 10000 gives
            // 312, which is capped to 310.
            return (iops * QOS_DEFAULT_BLOCK_SIZE) / 1024 < QOS_MAX_SSD_THROUGHPUT ?
                    (iops * QOS_DEFAULT_BLOCK_SIZE) / 1024 : QOS_MAX_SSD_THROUGHPUT;
        }
    }
}
