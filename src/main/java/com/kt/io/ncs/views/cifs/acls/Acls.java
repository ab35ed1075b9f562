/*
 * Response listing a share's user ids, with their count in records.
 */
package com.kt.io.ncs.views.cifs.acls;

import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class Acls {
    private int records;
    private ArrayList<String> userIds;
}
