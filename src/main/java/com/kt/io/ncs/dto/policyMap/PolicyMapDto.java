/*
 * Holds a policy listing's records, each reduced to a name and a uuid.
 */
package com.kt.io.ncs.dto.policyMap;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class PolicyMapDto {
    private List<RecordsItem> records;
}
