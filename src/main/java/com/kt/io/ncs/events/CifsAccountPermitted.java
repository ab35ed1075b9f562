/*
 * Event payload naming a share, its type and a backend host, read by Jackson, which skips unknown
 * JSON fields.
 */
package com.kt.io.ncs.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter @Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class CifsAccountPermitted {

    /**
     * Condition matching messages whose type header equals CifsAccountPermitted.
     */
    public static final String ONLY_ME = "headers['type']=='CifsAccountPermitted'";

    private String shareName;
    private String shareType;
    /**
     * Defaults to the simple class name, the value ONLY_ME checks.
     */
    private String type = CifsAccountPermitted.class.getSimpleName();

    private String backendHost;
}
