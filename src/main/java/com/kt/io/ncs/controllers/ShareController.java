/*
 * Serves a GET endpoint returning usage for one share. The Base64 host segment is decoded, the
 * share name is resolved to a share UUID, and that UUID's usage view is fetched and returned as
 * the JSON body. When no UUID is found, a SimpleMessage is returned instead, so the method is
 * typed Object and both outcomes carry the default 200 status.
 */
package com.kt.io.ncs.controllers;

import com.kt.io.ncs.services.ShareService;
import com.kt.io.ncs.views.simpleMessage.SimpleMessage;
import com.kt.io.ncs.views.volume.VolumeUsage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("ncs")
public class ShareController {

    private static final Logger log = LoggerFactory.getLogger(ShareController.class);

    @Autowired
    ShareService shareService;

    Base64.Decoder decoder = Base64.getDecoder();

    @RequestMapping(value = "/share/{host}/{share_type}/{share_name}/usage",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.GET)
    @ResponseBody
    public Object shareUsageGet(@PathVariable("share_type") String shareType,
                                           @PathVariable("share_name") String shareName,
                                           @PathVariable("host") String host) throws IOException {
        log.debug("This is ShareUsage-GET Module : " + shareName);
        // Decoding uses the basic alphabet, so a host segment with '-' or '_' throws
        // IllegalArgumentException.
        String hostName = new String(decoder.decode(host.getBytes()), StandardCharsets.UTF_8);
        String shareUuid = shareService.shareIdGetByName(shareName, hostName);
        SimpleMessage simpleMessage = new SimpleMessage();
        // A null UUID ends the request before shareUsageInfo, which therefore never receives null.
        if(shareUuid == null) {
            simpleMessage.setMessage("[N-Gateway]No share found");
            return simpleMessage;
        }
        // Only the resolved UUID and decoded host reach shareUsageInfo; the returned view is
        // logged and then sent back as-is.
        VolumeUsage volumeUsage = shareService.shareUsageInfo(shareUuid, hostName);
        log.debug("사용량 : " + volumeUsage.getUsed());

        return volumeUsage;
    }
}
