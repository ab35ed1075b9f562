/*
 * Wraps the disk-type row found for a front-end share type and exposes its original disk type. An
 * empty Optional is only logged at construction; getDiskType then throws NoSuchElementException.
 */
package com.kt.io.ncs.services;

import com.kt.io.ncs.entity.DiskTypeInfo;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiskTypeInfoObject {
    private static final Logger log = LoggerFactory.getLogger(DiskTypeInfoObject.class);
    Optional<DiskTypeInfo> diskTypeInfo;

    public DiskTypeInfoObject(Optional<DiskTypeInfo> diskTypeInfo) {
        this.diskTypeInfo = diskTypeInfo;

        if(!diskTypeInfo.isPresent()){
            log.debug("Error : Disk Type not matched");
        }
    }

    public String getDiskType(){
        return diskTypeInfo.get().getOriginalDiskType();
    }


}
