/*
 * Holds an SVM listing's records, each reduced to a name and a uuid.
 */
package com.kt.io.ncs.dto.svm;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class SvmDto {
    private List<RecordsItem> records;
}
