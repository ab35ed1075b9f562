/*
 * Spring Data repository for disk type rows, keyed by string id.
 */
package com.kt.io.ncs.entity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DiskTypeInfoRepository extends JpaRepository <DiskTypeInfo, String> {
    /**
     * Derived query that gives an empty Optional when no front type matches.
     */
    Optional<DiskTypeInfo> findDiskTypeInfoByFrontDiskType(String frontDiskType);
}
