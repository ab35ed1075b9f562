/*
 * Holds a volume listing's records, each reduced to a name and a uuid.
 */
package com.kt.io.ncs.dto.volume;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class VolumesDto {
    private List<RecordsItem> records;
}
