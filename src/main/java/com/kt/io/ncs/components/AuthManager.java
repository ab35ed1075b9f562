/*
 * Registers an empty Spring component that declares no fields or methods.
 */
package com.kt.io.ncs.components;

import org.springframework.stereotype.Component;

@Component
public class AuthManager {

}
