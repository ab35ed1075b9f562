/*
 * JPA entity storing one backend's CLI and API credentials, unique host name, IP and protocol,
 * keyed by a string id, with Lombok-generated accessors.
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
public class BackendInfo {
    @Id
    private String backendId;

    private String cliAccountId;
    private String cliPassword;

    private String apiAccountId;
    private String apiPassword;

    /**
     * Unique, so a host-name lookup matches at most one row.
     */
    @Column(unique = true)
    private String hostName;

    private String backendIp;

    private String backendProtocol;

}
