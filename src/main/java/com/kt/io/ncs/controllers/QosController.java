/*
 * Serves a GET endpoint that reports the QoS policy of a share. The Base64 host segment is decoded
 * to a host name, the share's policy UUID is looked up, and the service's policy response is
 * returned unchanged. A share with no policy UUID gets an empty 204 response instead.
 */
package com.kt.io.ncs.controllers;

import com.kt.io.ncs.services.QosPolicyService;
import com.kt.io.ncs.services.ShareService;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("ncs")
public class QosController {

    private static final Logger log = LoggerFactory.getLogger(QosController.class);

    @Autowired
    ShareService shareService;

    @Autowired
    QosPolicyService qosPolicyService;

    Base64.Decoder decoder = Base64.getDecoder();

    @RequestMapping(value = "/qos/{host}/{share_type}/{share_name}",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.GET)
    public ResponseEntity qosManagerGet(@PathVariable("share_type") String shareType,
                                                  @PathVariable("share_name") String shareName,
                                                  @PathVariable("host") String host) throws UnsupportedEncodingException {
        log.debug("This is QOS-GET Module : " + shareName);
        // Decoded with the basic Base64 alphabet as UTF-8. Invalid Base64 makes decode throw
        // IllegalArgumentException before any lookup.
        String hostName = new String(decoder.decode(host.getBytes()), StandardCharsets.UTF_8);
        log.debug("shareName : {}, hostname : {}", shareName, hostName);
        String policyUuid = qosPolicyService.policyIdGet(shareName, hostName);
        // A null UUID from policyIdGet short-circuits to 204 No Content with no body, so
        // policyInfo is never called with null.
        if(policyUuid == null) {
            log.debug("policy uuid is null");
            ResponseEntity responseEntity = new ResponseEntity(HttpStatus.NO_CONTENT);
            return responseEntity;
        }
        // The service builds the whole ResponseEntity, so both status and body come from it.
        ResponseEntity result = qosPolicyService.policyInfo(policyUuid, hostName);
        return result;
    }
}
