/*
 * JPA entity mapping a front disk type name to an original disk type, keyed by a string id.
 */
package com.kt.io.ncs.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

@Entity
@Setter @Getter
@Data
public class DiskTypeInfo {
    @Id
    private String diskTypeId;

    private String originalDiskType;

    /**
     * Unique, so each front type resolves to one row.
     */
    @Column(unique = true)
    private String frontDiskType;
}
