/*
 * Declares an empty plain class, not annotated as a Spring component.
 */
package com.kt.io.ncs.components;

public class BackendPropertyList {

}
