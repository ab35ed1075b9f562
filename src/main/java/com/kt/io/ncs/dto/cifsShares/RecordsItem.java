/*
 * One share in a share listing; only its name is mapped.
 */
package com.kt.io.ncs.dto.cifsShares;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class RecordsItem {
    private String name;
}
