/*
 * Maps a share's ACL listing: its entries and the count that arrives under the num_records key.
 */
package com.kt.io.ncs.dto.cifs;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class CifsShareAcls {
    private List<RecordsItem> records;

    @JsonProperty("num_records")
    private int numRecords;
}
