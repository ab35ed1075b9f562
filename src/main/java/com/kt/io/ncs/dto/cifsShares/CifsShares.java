/*
 * Holds a share listing's records, each reduced to just its name.
 */
package com.kt.io.ncs.dto.cifsShares;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class CifsShares {
    private List<RecordsItem> records;
}
