/*
 * Manages per-share QoS policies on a backend host through its REST API: it creates a policy sized
 * from share capacity and disk type, finds a policy's uuid by name, attaches it to a volume, and
 * reads, resizes and deletes it. Every method resolves the host's row into a BackendInfoObject,
 * builds the URL from its endpoint, takes the RestTemplate bean from the static application
 * context and sends Basic credentials. Failure handling differs: policyMaker propagates
 * exceptions, the lookups and the PATCH and GET helpers return null, and policyRemove returns
 * NOT_FOUND.
 */
package com.kt.io.ncs.services;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.kt.io.ncs.NcsApplication;
import com.kt.io.ncs.components.QosManager;
import com.kt.io.ncs.dto.policyMap.PolicyMapDto;
import com.kt.io.ncs.dto.policyMap.RecordsItem;
import com.kt.io.ncs.entity.BackendInfoRepository;
import com.kt.io.ncs.entity.DiskTypeInfoRepository;
import com.kt.io.ncs.views.simpleMessage.SimpleMessage;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class QosPolicyService {
    private static final Logger log = LoggerFactory.getLogger(QosPolicyService.class);

    @Autowired
    private QosManager qosManager;

    @Autowired
    BackendInfoRepository backendInfoRepository;

    @Autowired
    DiskTypeInfoRepository diskTypeInfoRepository;

    public String policyMaker(String svmUuid, String shareName, String shareType, int size, String hostName) {
        BackendInfoObject backendInfoObject = new BackendInfoObject(backendInfoRepository.findBackendInfo(hostName));
        // The share type is mapped to a disk-type row here, and both limits below come from its
        // original disk type. An unknown share type therefore throws before any request is sent.
        DiskTypeInfoObject diskTypeInfoObject = new DiskTypeInfoObject(diskTypeInfoRepository.findDiskTypeInfoByFrontDiskType(shareType));
	
	String path = backendInfoObject.getApiEndpoint() + "/api/storage/qos/policies";
    
	RestTemplate restTemplate = NcsApplication.applicationContext.getBean(RestTemplate.class);

        HttpHeaders headers = new HttpHeaders();
        headers.setBasicAuth(backendInfoObject.getAuthBasic());
        
	HashMap<String, String> policy = new HashMap<>();
       

	// Throughput is derived from the computed iops rather than from size, so the two limits move
	// together. Both are sent as decimal strings in the fixed block.
	int iops = qosManager.getIops(size, diskTypeInfoObject.getDiskType());
	policy.put("max_throughput_iops", Integer.toString(iops));
	policy.put("max_throughput_mbps", Integer.toString(qosManager.getThroughput(iops, diskTypeInfoObject.getDiskType())));

	HashMap<String, String> svm = new HashMap<>();
	svm.put("uuid", svmUuid);

	HashMap<String, Object> params = new HashMap<>();
        params.put("fixed", policy);
        params.put("svm", svm);
	// The policy name is the share name plus a fixed suffix. Both name lookups, and through them
	// modify and remove, find the policy by this exact name.
	params.put("name",shareName+"_KT");

	HttpEntity httpEntity = new HttpEntity(params, headers);

	// No try block here, so an HTTP error status or connection failure propagates to the caller.
	// The returned text is the ResponseEntity's toString, not only its body.
	ResponseEntity<String> response = restTemplate.exchange(
		path, HttpMethod.POST, httpEntity, String.class);
        return response.toString();
    }

    public String policyIdGet(String shareName, String hostName) {
        BackendInfoObject backendInfoObject = new BackendInfoObject(backendInfoRepository.findBackendInfo(hostName));
       
        String path = backendInfoObject.getApiEndpoint() + "/api/storage/qos/policies";
        log.debug(path);
        
	ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        RestTemplate restTemplate = NcsApplication.applicationContext.getBean(RestTemplate.class);

	String policyUuid = null;

	HttpHeaders headers = new HttpHeaders();
	headers.setBasicAuth(backendInfoObject.getAuthBasic());

	String policyName = shareName+"_KT";

	// The name goes as a query filter, but the records are still filtered by exact name below, and
	// the first match's uuid is returned.
	UriComponents builder = UriComponentsBuilder.fromHttpUrl(path)
                .queryParam("name", policyName)
                .build(false);
	
	HttpEntity httpEntity = new HttpEntity(headers);

	try {
		ResponseEntity<String> responseEntity = restTemplate.exchange(
			builder.toUriString(), HttpMethod.GET, httpEntity, String.class);
		
		PolicyMapDto policyMapDto = objectMapper.readValue(responseEntity.getBody(), PolicyMapDto.class);
		log.debug(responseEntity.getBody());
		List<RecordsItem> recordsItems = policyMapDto.getRecords();
	
		// If no record matches, get(0) throws IndexOutOfBoundsException. That and any HTTP or JSON
		// error are caught below and printed, so the method returns null. Unknown JSON fields are
		// ignored because of the mapper configuration above.
		List<String> resultRecords = recordsItems.stream().filter(s -> policyName.equals(s.getName())).map(RecordsItem::getUuid).collect(Collectors.toList());
        
		policyUuid = resultRecords.get(0);
		log.debug("policyName : {} , policyUuid : {}",policyName,policyUuid);
	} catch (Exception e) {
		e.printStackTrace();
	}
	
	return policyUuid;
    }

    public ResponseEntity patchQosVolume(String shareUuid, String policyUuid, String hostName){
    
	BackendInfoObject backendInfoObject = new BackendInfoObject(backendInfoRepository.findBackendInfo(hostName));

	String path = backendInfoObject.getApiEndpoint() + "/api/storage/volumes/" + shareUuid;

	RestTemplate restTemplate = NcsApplication.applicationContext.getBean(RestTemplate.class);

	HttpHeaders headers = new HttpHeaders();
        headers.setBasicAuth(backendInfoObject.getAuthBasic());

	HashMap<String, Object> params = new HashMap<>();

	// Builds the body {"qos": {"policy": {"uuid": policyUuid}}}, which points the volume at the
	// policy.
	HashMap<String, Object> policy = new HashMap<>();
	HashMap<String, String> qos = new HashMap<>();
	qos.put("uuid",policyUuid);
	policy.put("policy",qos);
	params.put("qos",policy);

	HttpEntity httpEntity = new HttpEntity(params, headers);

	ResponseEntity<String> response = null;
	// Any failure is printed and null is returned, so callers get either the response or null.
	try {
		response = restTemplate.exchange( path, HttpMethod.PATCH, httpEntity, String.class);
		} catch (Exception e) {
		System.out.println(e.getMessage());
	}
	return response;
    }

    /**
     * Fetches one policy by uuid; returns null on any failure.
     */
    public ResponseEntity policyInfo(String policyUuid, String hostName) {

 	BackendInfoObject backendInfoObject = new BackendInfoObject(backendInfoRepository.findBackendInfo(hostName));

        String path = backendInfoObject.getApiEndpoint() + "/api/storage/qos/policies/" + policyUuid;

        RestTemplate restTemplate = NcsApplication.applicationContext.getBean(RestTemplate.class);

        HttpHeaders headers = new HttpHeaders();
        headers.setBasicAuth(backendInfoObject.getAuthBasic());

        HttpEntity httpEntity = new HttpEntity(headers);

        ResponseEntity<String> response = null;
        try {
                response = restTemplate.exchange(
                        path, HttpMethod.GET, httpEntity, String.class);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

        return response;
    }

    /**
     * Recomputes both limits from share type and new size in the same way as policyMaker. It
     * PATCHes only the fixed block, so the request carries no name or svm.
     */
    public ResponseEntity policyModify(String policyUuid, String shareType, int size, String hostName) {
    
	BackendInfoObject backendInfoObject = new BackendInfoObject(backendInfoRepository.findBackendInfo(hostName));
        DiskTypeInfoObject diskTypeInfoObject = new DiskTypeInfoObject(diskTypeInfoRepository.findDiskTypeInfoByFrontDiskType(shareType));

	String path = backendInfoObject.getApiEndpoint() + "/api/storage/qos/policies/" + policyUuid;

	RestTemplate restTemplate = NcsApplication.applicationContext.getBean(RestTemplate.class);

	HttpHeaders headers = new HttpHeaders();
        headers.setBasicAuth(backendInfoObject.getAuthBasic());

	HashMap<String, String> policy = new HashMap<>();

	int iops = qosManager.getIops(size, diskTypeInfoObject.getDiskType());
	policy.put("max_throughput_iops", Integer.toString(iops));

	policy.put("max_throughput_mbps", Integer.toString(qosManager.getThroughput(iops, diskTypeInfoObject.getDiskType())));

	HashMap<String, Object> params = new HashMap<>();
	params.put("fixed", policy);

	HttpEntity httpEntity = new HttpEntity(params, headers);

	ResponseEntity<String> response = null;
	try {
		response = restTemplate.exchange(path, HttpMethod.PATCH, httpEntity, String.class);
		} catch (Exception e) {
		System.out.println(e.getMessage());
	}
	return response;
    }

    /**
     * Runs the same exact-name lookup as policyIdGet without logging the response body. It returns
     * null when no record matches or any step fails.
     */
    public String policyIdGetByName(String shareName, String hostName) {

	BackendInfoObject backendInfoObject = new BackendInfoObject(backendInfoRepository.findBackendInfo(hostName));

	String path = backendInfoObject.getApiEndpoint() + "/api/storage/qos/policies";
	String policyName = shareName+"_KT";
	ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	RestTemplate restTemplate = NcsApplication.applicationContext.getBean(RestTemplate.class);
        String policyUuid = null;

        HttpHeaders headers = new HttpHeaders();
        headers.setBasicAuth(backendInfoObject.getAuthBasic());

        UriComponents builder = UriComponentsBuilder.fromHttpUrl(path)
                .queryParam("name", policyName)
                .build(false);

        HttpEntity httpEntity = new HttpEntity(headers);

	ResponseEntity<String> responseEntity = null; 
	try {
		responseEntity = restTemplate.exchange(
                               builder.toUriString(), HttpMethod.GET, httpEntity, String.class);
                PolicyMapDto policyMapDto = objectMapper.readValue(responseEntity.getBody(), PolicyMapDto.class);
		List<RecordsItem> recordsItems = policyMapDto.getRecords();

		List<String> resultRecords = recordsItems.stream().filter(s -> policyName.equals(s.getName())).map(RecordsItem::getUuid).collect(Collectors.toList());
                policyUuid = resultRecords.get(0);
        } catch (Exception e) {
                e.printStackTrace();
        }

        return policyUuid;
    }

    public ResponseEntity policyRemove(String policyUuid, String hostName) {

	BackendInfoObject backendInfoObject = new BackendInfoObject(backendInfoRepository.findBackendInfo(hostName));

	String path = backendInfoObject.getApiEndpoint() + "/api/storage/qos/policies/" + policyUuid;

	RestTemplate restTemplate = NcsApplication.applicationContext.getBean(RestTemplate.class);

	HttpHeaders headers = new HttpHeaders();
	headers.setBasicAuth(backendInfoObject.getAuthBasic());

	HttpEntity httpEntity = new HttpEntity(headers);

	ResponseEntity<String> response = null;
	SimpleMessage simpleMessage = new SimpleMessage();
	// A successful DELETE returns the backend's response. Any exception, including an error status
	// or an unreachable host, becomes a NOT_FOUND response with a SimpleMessage body, whatever the
	// cause.
	try {
		response = restTemplate.exchange(
			path, HttpMethod.DELETE, httpEntity, String.class);
		return response;
	} catch (Exception e) {
		System.out.println(e.getMessage());
		simpleMessage.setMessage("Resource Not Found");
		return new ResponseEntity<>(simpleMessage, HttpStatus.NOT_FOUND);
	}
}
}
