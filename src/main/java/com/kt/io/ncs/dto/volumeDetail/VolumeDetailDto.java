/*
 * Maps one volume's name, its owning SVM and its space figures. Size, available and used are long
 * because byte counts such as 100 GiB exceed the int range.
 */
package com.kt.io.ncs.dto.volumeDetail;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class VolumeDetailDto {
    private String name;
    private Svm svm;
    private Space space;

    @Getter @Setter
    public static class Svm {
        private String uuid;
        private String name;
    }

    @Getter @Setter
    public static class Space {
        private long size;
        private long available;
        private long used;
    }
}
