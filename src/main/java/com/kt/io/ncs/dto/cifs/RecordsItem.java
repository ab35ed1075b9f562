/*
 * One ACL entry, reduced to the user or group name read from user_or_group.
 */
package com.kt.io.ncs.dto.cifs;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class RecordsItem {
    @JsonProperty("user_or_group")
    private String userOrGroup;
}
