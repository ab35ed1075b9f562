/*
 * Looks up volumes through a storage backend's REST API and returns a volume UUID, the UUID or
 * name of its svm, or its space figures. Each method resolves the backend for the given host name
 * through the repository and builds the request URL from its API endpoint. It sends a GET with
 * basic auth through the application's RestTemplate bean and maps the JSON body into DTOs. No
 * state is kept between calls, so methods can run in any order. Any exception is printed and
 * yields null, or a partly filled usage object in shareUsageInfo.
 */
package com.kt.io.ncs.services;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.kt.io.ncs.NcsApplication;
import com.kt.io.ncs.dto.volume.RecordsItem;
import com.kt.io.ncs.dto.volume.VolumesDto;
import com.kt.io.ncs.dto.volumeDetail.VolumeDetailDto;
import com.kt.io.ncs.entity.BackendInfoRepository;
import com.kt.io.ncs.views.volume.VolumeUsage;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class ShareService {

    private static final Logger log = LoggerFactory.getLogger(ShareService.class);

    @Autowired
    BackendInfoRepository backendInfoRepository;

    /**
     * Lists the volumes filtered by svm.uuid and returns the UUID of the first record whose name
     * equals shareName exactly. If nothing matches, get(0) throws, the catch prints it and null is
     * returned. With two matches, the first in response order wins.
     */
    public String shareIdGet(String svmUuid, String shareName, String hostName) {

        BackendInfoObject backendInfoObject = new BackendInfoObject(backendInfoRepository.findBackendInfo(hostName));
        String shareUuid = null;
        String path = backendInfoObject.getApiEndpoint() + "/api/storage/volumes";

        RestTemplate restTemplate = NcsApplication.applicationContext.getBean(RestTemplate.class);
        // Unknown JSON fields are ignored, so the DTOs need only the properties they read.
        ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        HttpHeaders headers = new HttpHeaders();
        headers.setBasicAuth(backendInfoObject.getAuthBasic());

        // build(false) treats the query values as not yet encoded and places them as given, e.g.
        // .../api/storage/volumes?svm.uuid=abc.
        UriComponents builder = UriComponentsBuilder.fromHttpUrl(path)
                .queryParam("svm.uuid", svmUuid)
                .build(false);

        HttpEntity<String> httpEntity = new HttpEntity<>(headers);
        try {
            ResponseEntity<String> responseEntity = restTemplate.exchange(builder.toUriString(), HttpMethod.GET, httpEntity, String.class);
            VolumesDto volumesDto = objectMapper.readValue(responseEntity.getBody(), VolumesDto.class);

            List<RecordsItem> recordsItems = volumesDto.getRecords();

            // The comparison is case-sensitive, and a record with a null name never matches
            // because equals is called on shareName.
            List<String> resultRecords = recordsItems.stream()
                    .filter(s -> shareName.equals(s.getName()))
                    .map(RecordsItem::getUuid)
                    .collect(Collectors.toList());

            shareUuid = resultRecords.get(0);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return shareUuid;
    }

    /**
     * Searches the whole backend by name. shareName is used both as the server-side name query and
     * as an exact local filter. Returns null when the body maps to null, no record matches, the
     * first match has no UUID, or any exception occurs.
     */
    public String shareIdGetByName(String shareName, String hostName) {

        String shareUuid = null;

        BackendInfoObject backendInfoObject = new BackendInfoObject(backendInfoRepository.findBackendInfo(hostName));
        String path = backendInfoObject.getApiEndpoint() + "/api/storage/volumes";

        log.debug("path : {} , shareName : {}", path, shareName);

        RestTemplate restTemplate = NcsApplication.applicationContext.getBean(RestTemplate.class);
        ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        HttpHeaders headers = new HttpHeaders();
        headers.setBasicAuth(backendInfoObject.getAuthBasic());

        UriComponents builder = UriComponentsBuilder.fromHttpUrl(path)
                .queryParam("name", shareName)
                .build(false);

        HttpEntity<String> httpEntity = new HttpEntity<>(headers);
        try {
            ResponseEntity<String> responseEntity = restTemplate.exchange(builder.toUriString(), HttpMethod.GET, httpEntity, String.class);
            VolumesDto volumesDto = objectMapper.readValue(responseEntity.getBody(), VolumesDto.class);

            // Jackson's readValue returns null when the body is the JSON literal null.
            if (volumesDto == null) {
                log.debug("volume not exist");
                return null;
            }

            List<RecordsItem> recordsItems = volumesDto.getRecords();

            List<String> resultRecords = recordsItems.stream()
                    .filter(s -> shareName.equals(s.getName()))
                    .map(RecordsItem::getUuid)
                    .collect(Collectors.toList());

            // Checking the size first returns null directly instead of reaching get(0) on an empty
            // list.
            if (resultRecords.size() == 0) {
                log.debug("record size's zero");
                return null;
            }

            shareUuid = resultRecords.get(0);

            if (shareUuid == null) {
                log.debug("share uuid null");
                return null;
            } else {
                return shareUuid;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return shareUuid;
    }

    /**
     * Fetches one volume by UUID and returns the UUID of its svm. The result is null on any
     * failure, including a response with no svm object, whose dereference throws inside the try.
     */
    public String svmIdGetByShareId(String shareUuid, String hostName) {

        String svmUuid = null;
        BackendInfoObject backendInfoObject = new BackendInfoObject(backendInfoRepository.findBackendInfo(hostName));
        // shareUuid is appended as a raw path segment, so a null value gives .../volumes/null.
        String path = backendInfoObject.getApiEndpoint() + "/api/storage/volumes/" + shareUuid;

        RestTemplate restTemplate = NcsApplication.applicationContext.getBean(RestTemplate.class);
        ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        HttpHeaders headers = new HttpHeaders();
        headers.setBasicAuth(backendInfoObject.getAuthBasic());
        HttpEntity<String> httpEntity = new HttpEntity<>(headers);

        try {
            ResponseEntity<String> responseEntity = restTemplate.exchange(path, HttpMethod.GET, httpEntity, String.class);
            VolumeDetailDto volumeDetailDto = objectMapper.readValue(responseEntity.getBody(), VolumeDetailDto.class);
            svmUuid = volumeDetailDto.getSvm().getUuid();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return svmUuid;
    }

    /**
     * Same request as svmIdGetByShareId, but reads the svm's name instead of its UUID. Null on any
     * failure.
     */
    public String svmNameGetByShareId(String shareUuid, String hostName) {

        String svmName = null;
        BackendInfoObject backendInfoObject = new BackendInfoObject(backendInfoRepository.findBackendInfo(hostName));
        String path = backendInfoObject.getApiEndpoint() + "/api/storage/volumes/" + shareUuid;

        RestTemplate restTemplate = NcsApplication.applicationContext.getBean(RestTemplate.class);
        ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        HttpHeaders headers = new HttpHeaders();
        headers.setBasicAuth(backendInfoObject.getAuthBasic());
        HttpEntity<String> httpEntity = new HttpEntity<>(headers);

        try {
            ResponseEntity<String> responseEntity = restTemplate.exchange(path, HttpMethod.GET, httpEntity, String.class);
            VolumeDetailDto volumeDetailDto = objectMapper.readValue(responseEntity.getBody(), VolumeDetailDto.class);
            svmName = volumeDetailDto.getSvm().getName();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return svmName;
    }

    /**
     * Returns the volume's name and its space size, available and used. If the call or parsing
     * fails, the object is still returned with whatever fields were set before the failure, never
     * null.
     */
    public VolumeUsage shareUsageInfo(String shareUuid, String hostName) {

        BackendInfoObject backendInfoObject = new BackendInfoObject(backendInfoRepository.findBackendInfo(hostName));
        String path = backendInfoObject.getApiEndpoint() + "/api/storage/volumes/" + shareUuid;

        RestTemplate restTemplate = NcsApplication.applicationContext.getBean(RestTemplate.class);
        ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        HttpHeaders headers = new HttpHeaders();
        headers.setBasicAuth(backendInfoObject.getAuthBasic());
        HttpEntity<String> httpEntity = new HttpEntity<>(headers);

        // Created before the try so that callers always receive an object.
        VolumeUsage volumeUsage = new VolumeUsage();

        try {
            ResponseEntity<String> responseEntity = restTemplate.exchange(path, HttpMethod.GET, httpEntity, String.class);
            VolumeDetailDto volumeDetailDto = objectMapper.readValue(responseEntity.getBody(), VolumeDetailDto.class);

            volumeUsage.setName(volumeDetailDto.getName());
            volumeUsage.setSize(volumeDetailDto.getSpace().getSize());
            volumeUsage.setAvailable(volumeDetailDto.getSpace().getAvailable());
            volumeUsage.setUsed(volumeDetailDto.getSpace().getUsed());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return volumeUsage;
    }
}
