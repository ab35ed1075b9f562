/*
 * Response body that carries one text message, which clients read from message.
 */
package com.kt.io.ncs.views.simpleMessage;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class SimpleMessage {
    private String message;
}
