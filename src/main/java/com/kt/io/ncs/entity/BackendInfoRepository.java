package com.kt.io.ncs.entity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * A hostname like "node1#pool" also matches a row stored as "node1"; without '#', strpos gives 0
 * and only the full-name comparison can match.
 */
public interface BackendInfoRepository extends JpaRepository <BackendInfo, String> {
    // Matches either the part of the host name before '#' or the full host name
    @Query(
            value = "select * from backend_info where host_name = substring(:hostname, 0, strpos(:hostname, '#')) or host_name = :hostname limit 1",
            nativeQuery = true)
    Optional<BackendInfo> findBackendInfo(@Param("hostname") String hostname);
}
