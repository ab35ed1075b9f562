/*
 * Event payload carrying a share name, share type, integer size and backend host, read by Jackson,
 * which skips unknown JSON fields.
 */
package com.kt.io.ncs.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter @Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class QosModified {

    /**
     * Condition matching messages whose type header equals QosModified.
     */
    public static final String ONLY_ME = "headers['type']=='QosModified'";

    private String shareName;
    private String shareType;
    private int size;
    /**
     * Defaults to the simple class name, the value ONLY_ME checks.
     */
    private String type = QosModified.class.getSimpleName();

    private String backendHost;
}
