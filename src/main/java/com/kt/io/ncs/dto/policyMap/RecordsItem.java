/*
 * One policy record, reduced to its name and uuid.
 */
package com.kt.io.ncs.dto.policyMap;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class RecordsItem {
    private String name;
    private String uuid;
}
