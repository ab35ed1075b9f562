/*
 * Consumes storage lifecycle events from the Spring Cloud Stream input and applies each one to a
 * backend host through the share, QoS policy, CIFS account and volume-config services. The ONLY_ME
 * condition of each event class picks its typed handler. The handler copies the fields it needs
 * and does all remote work on a newly started thread, so it returns at once. Events, even for the
 * same share, may therefore run concurrently and in any order. Failures are logged on that thread
 * and never reach the message consumer.
 */
package com.kt.io.ncs.kafka;

import com.kt.io.ncs.events.CifsAccountPermitted;
import com.kt.io.ncs.events.QosModified;
import com.kt.io.ncs.events.VolumePlaced;
import com.kt.io.ncs.events.VolumeRemoved;
import com.kt.io.ncs.services.CifsAccountService;
import com.kt.io.ncs.services.QosPolicyService;
import com.kt.io.ncs.services.ShareService;
import com.kt.io.ncs.services.VolumeConfigService;
import com.kt.io.ncs.views.cifs.acls.Acls;

import java.io.IOException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.stream.annotation.StreamListener;
import org.springframework.cloud.stream.messaging.Sink;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.stereotype.Service;

@Service
public class KafkaListener {

    private static final Logger log = LoggerFactory.getLogger(KafkaListener.class);

    @Autowired
    ShareService shareService;

    @Autowired
    QosPolicyService qosPolicyService;

    @Autowired
    CifsAccountService cifsAccountService;

    @Autowired
    VolumeConfigService volumeConfigService;

    @StreamListener(target = Sink.INPUT,
            condition = VolumePlaced.ONLY_ME)
    public void handle(@Payload VolumePlaced volumePlaced) {

        // A new thread per message keeps the consumer from blocking on slow REST and CLI calls.
        // There is no pool or limit, so each event costs one thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                log.info("[SUB] VolumePlaced : " + volumePlaced.getShareName());

                String shareName = volumePlaced.getShareName();
                String shareType = volumePlaced.getShareType();
                String hostName = volumePlaced.getBackendHost();
                int size = volumePlaced.getSize();
                // The share uuid found here is the key for both svm lookups and for attaching the
                // policy below. The policy is created first and then found again by name, because
                // policyMaker returns only the response text.
                String shareUuid = shareService.shareIdGetByName(shareName, hostName);
                String svmName = shareService.svmNameGetByShareId(shareUuid, hostName);
                String svmUuid = shareService.svmIdGetByShareId(shareUuid, hostName);
                String responseMakingPolicy = qosPolicyService.policyMaker(svmUuid, shareName, shareType, size, hostName);
                System.out.println(responseMakingPolicy);

                String policyUuid = qosPolicyService.policyIdGet(shareName, hostName);
                // patchQosVolume returns null on failure instead of throwing, so the thread still
                // goes on to the thick-provision step.
                qosPolicyService.patchQosVolume(shareUuid, policyUuid, hostName);

                //setting volume config - thick/guarantee
                int i = 0;
                try {
                    log.info("checking thick provisioning ...");
                    // The loop checks before it sets, so it makes at most ten setThickProvision
                    // calls. Each failed check while i is below 10 bumps i and sets again, and the
                    // eleventh failed check, with i now 10, throws. A volume that is already thick
                    // on the first check gets no set call.
                    while(true) {
                        boolean volumeConfigThickProvisionExist = volumeConfigService.checkSpaceGuaranteeStyleVolume(shareName, svmName, hostName);
                        if(volumeConfigThickProvisionExist) break;
                        if(i == 10) throw new IOException("thick provisioning of " + shareName + " not set after " + i + " retries");
                        log.info("set thick provision ... retry #{}",++i);
                        volumeConfigService.setThickProvision(shareName, svmName, hostName);
                    }
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                    log.error("Volume Config setting Error");
                }
            
            }
        });
        thread.start();

    }


    @StreamListener(target = Sink.INPUT,
            condition = QosModified.ONLY_ME)
    public void handle(@Payload QosModified qosModified) {

        // Recomputes the limits from the event's share type and size and patches the existing
        // policy, which is found by its share-derived name.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                log.info("[SUB] QosModified : " + qosModified.getShareName());
                if (qosModified == null) return;

                String shareName = qosModified.getShareName();
                String shareType = qosModified.getShareType();
                String hostName = qosModified.getBackendHost();
                int size = qosModified.getSize();

                String policyUuid = qosPolicyService.policyIdGet(shareName, hostName);
                qosPolicyService.policyModify(policyUuid, shareType, size, hostName);
            
            }
        });
        thread.start();

    }

    @StreamListener(target = Sink.INPUT,
            condition = VolumeRemoved.ONLY_ME)
    public void handle(@Payload VolumeRemoved volumeRemoved) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                log.info("[SUB] VolumeRemoved : " + volumeRemoved.getShareName());
                if (volumeRemoved == null) return;

                String shareName = volumeRemoved.getShareName();
                String shareType = volumeRemoved.getShareType();
                // The CIFS lookups below use the event's svm name with an os_ prefix added.
                String svmName  = "os_"+volumeRemoved.getSvmName();
                String result = "";
                String hostName = volumeRemoved.getBackendHost();

                // The policy is deleted before accounts are touched. policyRemove turns any
                // failure into a NOT_FOUND response, which is ignored here.
                String policyUuid = qosPolicyService.policyIdGetByName(shareName, hostName);
                qosPolicyService.policyRemove(policyUuid, hostName);

                //delete account
                //1. get svm uuid by name
                String svmUuid = cifsAccountService.svmUuidGetByName(svmName, hostName);
                // A null svm uuid skips account cleanup, leaving result empty for the debug log.
                if (svmUuid != null) {
                    //2. check cifs share list
                    ArrayList<String> shareNames = cifsAccountService.cifsShareListBySvmUuid(svmUuid, hostName);
                    //3. remove current one
                    shareNames.remove(shareName);

                    //4. if no remain ,then remove cifs user
                    if(shareNames.size() == 0){
                        // Accounts are removed only when this share was the last one on the svm.
                        // With shares [a, b] and a removed, [b] remains and nothing is deleted.
                        // With [a] alone the list empties and cifsAccountRemoveAll runs.
                        // ArrayList.remove drops only the first matching entry.
                        try {
                            result = cifsAccountService.cifsAccountRemoveAll(svmName, hostName);
                        } catch (IOException e) {
                            log.error("CIFS account removal Error", e);
                            return;
                        }
                    }
                }
                
                // for Logging 
                log.debug(result);
            
            }
        });
        thread.start();

    }

    @StreamListener(target = Sink.INPUT,
            condition = CifsAccountPermitted.ONLY_ME)
    public void handle(@Payload CifsAccountPermitted cifsAccountPermitted) {

        // Copies local-user access from an existing share on the same svm to the newly permitted
        // share. The first other share's user list is read, and each user is granted on the new
        // share. A missing svm name, no other share, or no user ids ends the thread with a debug
        // log and no change.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                log.info("[SUB] CifsAccountPermitted : " + cifsAccountPermitted.getShareName());
                if (cifsAccountPermitted == null) return;

                String shareName = cifsAccountPermitted.getShareName();
                String shareType = cifsAccountPermitted.getShareType();
                String hostName = cifsAccountPermitted.getBackendHost();
                
                //1. shareid get
                String shareUuid = shareService.shareIdGetByName(shareName, hostName);
                //2. get svmname by shareid
                String svmName = shareService.svmNameGetByShareId(shareUuid, hostName);
                if (svmName==null){
                    log.debug("svmName is null");
                    return;
                }
                
                
                //2. get sharelist by svm name : check same vm volume exist
                ArrayList<String> shareList = cifsAccountService.cifsShareList(shareName, hostName);
                // The new share is dropped from the list first, so [new, x, y] gives x as the
                // sample, and a list holding only the new share counts as empty.
                shareList.remove(shareName);
                if (shareList == null || shareList.size()==0){
                    log.debug("share list has no values");
                    return;
                }

                
                //3. if more than 1volume exist 
                String sampleShare = shareList.get(0);

                //4. get local user list
                Acls acls;
                try {
                    acls = cifsAccountService.localUserInfo(sampleShare,hostName);
                } catch (IOException e) {
                    log.debug(e.getMessage());
                    return;
                }
                if(acls.getUserIds() == null){
                    log.debug(shareName + "has no acls");
                    return;
                }
                //5. register local users @ curent volume
                for(String localUser : acls.getUserIds()){
                    // A failed grant for one user is logged and the loop moves on to the next
                    // user. An interrupt restores the thread's interrupted flag and stops the
                    // remaining grants.
                    try {
                        //permit [svmName] [shareName] [user]
                        cifsAccountService.cifsPermissionOperator(svmName,shareName,localUser,hostName);    
                    } catch (IOException e ) {
                        log.error(e.getMessage());
                    } catch (InterruptedException e) {
                        log.debug(e.getMessage());
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            
            }
        });
        thread.start();

    }
    /**
     * Unconditional handler on the same input; its empty body drops whatever message it receives
     * without logging.
     */
    @StreamListener(Sink.INPUT)
    public void handle(@Payload String unknownEvent) {

    }  
}
