/*
 * Response with a volume's name and its size, available and used bytes.
 */
package com.kt.io.ncs.views.volume;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class VolumeUsage {
    private String name;
    private long size;
    private long available;
    private long used;
}
