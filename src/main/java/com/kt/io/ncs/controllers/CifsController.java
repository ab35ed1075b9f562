/*
 * Exposes REST endpoints under /ncs for CIFS: creating a CIFS server for an SVM; creating,
 * re-passwording, deleting and listing local users tied to a share; and copying user permissions
 * onto a newly made share. The four account endpoints take the host as a Base64 path segment and
 * decode it to a UTF-8 host name before any service call. The create, password-change and delete
 * endpoints resolve the share name to a share id and then to its SVM name through ShareService.
 * CifsAccountService does the user and permission work. When a user is created or deleted,
 * permissions are granted or removed on every share name that cifsShareList returns for the given
 * share.
 */
package com.kt.io.ncs.controllers;

import com.kt.io.ncs.services.CifsAccountService;
import com.kt.io.ncs.services.ShareService;
import com.kt.io.ncs.views.cifs.acls.Acls;
import com.kt.io.ncs.views.simpleMessage.SimpleMessage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/ncs")
public class CifsController {

    private static final Logger log = LoggerFactory.getLogger(CifsController.class);

    @Autowired
    CifsAccountService cifsAccountService;

    @Autowired
    ShareService shareService;

    /**
     * One decoder instance is shared by every request. It uses the basic Base64 alphabet, so a
     * host segment containing '-' or '_' makes decode throw IllegalArgumentException.
     */
    Base64.Decoder decoder = Base64.getDecoder();

    @RequestMapping(value = "/cifs",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.POST)
    public ResponseEntity cifsServerCreate(@RequestBody Map<String, String> param) throws Exception {
        log.debug("This is /cifs Post controller : " + param.get("svm_name"));

        String svmName = "os_" + param.get("svm_name");
        String host = param.get("host");
        // Takes at most 8 characters after the "os_" prefix. For svm_name "abcdefghij", svmName is
        // "os_abcdefghij" (13 chars), substring(3, 11) gives "abcdefgh", and cifsName becomes
        // "cifs_abcdefgh". For "ab" it is substring(3, 5), so "cifs_ab".
        String cifsName = "cifs_" + svmName.substring(3, Math.min(11, svmName.length()));
        String workGroup = "WORKGROUP";

        // Nothing returned by the create call is used. Success is judged only by the existence
        // check that follows: 200 when the CIFS server is found, 400 otherwise.
        cifsAccountService.cifsVserverCreate(svmName, cifsName, workGroup, host);
        SimpleMessage simpleMessage = new SimpleMessage();
        if (cifsAccountService.cifsServerExist(svmName, host)) {
            simpleMessage.setMessage("[N-Gateway] Success");
            return new ResponseEntity(simpleMessage, HttpStatus.OK);
        } else {
            simpleMessage.setMessage("[N-Gateway] Fail : cifs doesn't exist");
            return new ResponseEntity(simpleMessage, HttpStatus.BAD_REQUEST);
        }


    }


    @RequestMapping(value = "/cifs/{host}/{share_type}/account/{share_name}",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.POST)
    public ResponseEntity cifsAccountCreate(@PathVariable("share_type") String shareType,
                                            @PathVariable("share_name") String shareName,
                                            @PathVariable("host") String host,
                                            @RequestBody Map<String, String> param) throws IOException, InterruptedException {
        log.debug("This is /cifs/{share_type}/account/{share_name} Post controller : " + shareName);

        String userId = param.get("user_id");
        String password = param.get("password");

        // Decodes the Base64 host segment to the host name used by every service call below.
        String hostName = new String(decoder.decode(host.getBytes()), StandardCharsets.UTF_8);

        SimpleMessage simpleMessage = new SimpleMessage();

        String result = "";
        // The share must exist before a user is created; otherwise 400 is returned and no further
        // service call is made.
        if(!cifsAccountService.cifsShareExist(shareName, hostName)) {
            simpleMessage.setMessage("[N-Gateway] There are no entries matching your query. : share doesn't exist");
            return new ResponseEntity(simpleMessage, HttpStatus.BAD_REQUEST);
        }
        // The share name resolves to a share id, and that id to the SVM on which the user is
        // created.
        String shareId = shareService.shareIdGetByName(shareName, hostName);
        String svmName = shareService.svmNameGetByShareId(shareId, hostName);

        result = cifsAccountService.localUserCreate(userId, svmName, password, hostName);
        // Re-runs localUserCreate once per second while the user isn't yet listed on the SVM and
        // the last call returned "Success". The loop ends only when userIdExist reports the user
        // or a call returns any other result, which then leads to a 400 below.
        while(!cifsAccountService.userIdExist(svmName, userId, hostName) && result.equals("Success")) {
            result = cifsAccountService.localUserCreate(userId, svmName, password, hostName);
            Thread.sleep(1000);
        }

        // The service result is returned as-is, without the "[N-Gateway]" prefix used by the
        // password-change endpoint.
        simpleMessage.setMessage(result);
        if(result.equals("Success")) {
            // Grants the new user permission on every share name cifsShareList returns for this
            // share. shareName is reused as the loop variable, so it no longer holds the path
            // value after the loop.
            ArrayList<String> sharesName = cifsAccountService.cifsShareList(shareName, hostName);
            int size = sharesName.size();
            for(int index = 0; index < size; index++) {
                shareName = sharesName.get(index);
                cifsAccountService.cifsPermissionOperator(svmName, shareName, userId, hostName);
            }
        return new ResponseEntity(simpleMessage, HttpStatus.OK);
        } else {
            return new ResponseEntity(simpleMessage, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/cifs/{host}/{share_type}/account/{share_name}/{user_id}",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.PATCH)
    public ResponseEntity cifsAccountPasswordChange(@PathVariable("share_type") String shareType,
                                                    @PathVariable("share_name") String shareName,
                                                    @PathVariable("user_id") String userId,
                                                    @PathVariable("host") String host,
                                                    @RequestBody Map<String, String> param) throws IOException {

        log.debug("This is /cifs/{share_type}/account/{share_name}/{user_id} Patch controller : " + shareName);
        String password = param.get("password");
        String hostName = new String(decoder.decode(host.getBytes()), StandardCharsets.UTF_8);

        SimpleMessage simpleMessage = new SimpleMessage();

        String result = "";
        if(!cifsAccountService.cifsShareExist(shareName, hostName)) {
            simpleMessage.setMessage("[N-Gateway] There are no entries matching your query. : share doesn't exist");
            return new ResponseEntity(simpleMessage, HttpStatus.BAD_REQUEST);
        }
        String shareId = shareService.shareIdGetByName(shareName, hostName);
        String svmName = shareService.svmNameGetByShareId(shareId, hostName);


        // Both branches prefix the service result with "[N-Gateway] ". Only an exact "Success"
        // result maps to 200; anything else maps to 400.
        result = cifsAccountService.localUserPasswordChange(userId, svmName, password, hostName);


        if(result.equals("Success")) {
            simpleMessage.setMessage("[N-Gateway] " + result);
            return new ResponseEntity(simpleMessage, HttpStatus.OK);
        } else {
            simpleMessage.setMessage("[N-Gateway] " + result);
            return new ResponseEntity(simpleMessage, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/cifs/{host}/{share_type}/account/{share_name}/{user_id}",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.DELETE)
    public ResponseEntity cifsAccountDelete(@PathVariable("share_type") String shareType,
                                            @PathVariable("share_name") String shareName,
                                            @PathVariable("user_id") String userId,
                                            @PathVariable("host") String host) throws IOException {
        log.debug("This is /cifs/{share_type}/account/{share_name}/{user_id} Delete controller : " + shareName);
        String hostName = new String(decoder.decode(host.getBytes()), StandardCharsets.UTF_8);
        // No cifsShareExist check is made here, unlike the create and password-change endpoints,
        // so the id and SVM lookups run directly on the given share name.
        String shareId = shareService.shareIdGetByName(shareName, hostName);
        String svmName = shareService.svmNameGetByShareId(shareId, hostName);

        cifsAccountService.localUserDelete(userId, svmName, hostName);

        ArrayList<String> sharesName = cifsAccountService.cifsShareList(shareName, hostName);

        SimpleMessage simpleMessage = new SimpleMessage();

        int size = sharesName.size();
        for (int index = 0; index < size; index++) {
            shareName = sharesName.get(index);
            // For each share: drop the user's permission, reload that share's ACL, and mark
            // whether the user id still appears in it by exact, case-sensitive match.
            cifsAccountService.userPermissionDelete(shareName, svmName, userId, hostName);
            Acls acls = cifsAccountService.localUserInfo(shareName, hostName);
            boolean exist = false;
            for (String s : acls.getUserIds()) {
                if (s.equals(userId)) {
                    exist = true;
                }
            }
            // Fails only when the user still exists on the SVM and is still in this share's ACL.
            // The 400 is returned at the first such share, so later shares in the list are not
            // processed.
            if (cifsAccountService.userIdExist(svmName, userId, hostName) && exist) {
                simpleMessage.setMessage("[N-Gateway] CIFS User Id Permission Process Failed");
                return new ResponseEntity(simpleMessage, HttpStatus.BAD_REQUEST);
            }
        }
        // Reached when no share failed, including when cifsShareList returns no names. The message
        // has no "[N-Gateway]" prefix.
        simpleMessage.setMessage("Success");
        return new ResponseEntity(simpleMessage, HttpStatus.OK);
    }

    @RequestMapping(value = "/cifs/{host}/{share_type}/account/{share_name}",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.GET)
    @ResponseBody
    public Acls cifsAccountList(@PathVariable("share_type") String shareType,
                                @PathVariable("share_name") String shareName,
                                @PathVariable("host") String host) throws IOException {
        log.debug("This is /cifs/{share_type}/account/{share_name} Get controller : " + shareName);
        String hostName = new String(decoder.decode(host.getBytes()), StandardCharsets.UTF_8);
        Acls acls = cifsAccountService.localUserInfo(shareName, hostName);
        return acls;
    }

    //When having made share, granting permission to this new share for the local user(s) of an existing share
    @RequestMapping(value = "/cifs/{share_type}/share",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.POST)
    @ResponseBody
    public SimpleMessage afterShareMade(@PathVariable("share_type") String shareType,
                               @RequestBody Map<String, String> param) throws IOException, InterruptedException {
        log.debug("This is /cifs/{share_type}/share Post controller : " + param.get("share_name"));
        String shareName = param.get("share_name");
        // Here the share_type path value, not a decoded host, goes into the argument position
        // where the other endpoints pass the host name.
        String shareId = shareService.shareIdGetByName(shareName, shareType);
        String svmName = shareService.svmNameGetByShareId(shareId, shareType);
        SimpleMessage simpleMessage = new SimpleMessage();

        //Sample share permission copy will be done
        ArrayList<String> shareList = cifsAccountService.cifsShareList(shareName, shareType);
        // Removes the new share's own name from the list (first occurrence only), so the sample
        // comes from another share. If nothing else remains, there are no users to copy.
        shareList.remove(shareName);
        if(shareList.isEmpty()) {
            simpleMessage.setMessage("[N-Gateway] No Account Exist");
            return simpleMessage;
        }

        // The first remaining share serves as the template: each user id in its ACL is granted
        // permission on the new share.
        String sampleShare = shareList.get(0);
        Acls acls = cifsAccountService.localUserInfo(sampleShare, shareType);
        // A null user list on the sample is treated the same as having no other share.
        if(acls.getUserIds() == null) {
            simpleMessage.setMessage("[N-Gateway] No Account Exist");
            return simpleMessage;
        }
        for(String userId : acls.getUserIds())
            cifsAccountService.cifsPermissionOperator(svmName, shareName, userId, shareType);

        // All three outcomes return a SimpleMessage body with the default 200 status, and the
        // per-user grant results are not checked.
        simpleMessage.setMessage("[N-Gateway] Permission operation's done");
        return simpleMessage;
    }
}
