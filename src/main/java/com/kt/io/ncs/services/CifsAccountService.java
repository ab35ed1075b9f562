/*
 * Sets up CIFS on a storage cluster chosen per call by hostName. Each method first loads that
 * host's backend record through BackendInfoRepository and wraps it in BackendInfoObject. It then
 * takes one of two routes. The CLI route runs a cluster command as a local child process built by
 * getSshCommand and getSshEnvironment, and judges the outcome by scanning the output for fixed
 * strings, answering password prompts by writing to the process input. The REST route makes GET
 * requests with basic auth through the Spring RestTemplate bean and maps the JSON into DTOs while
 * ignoring unknown fields. cifsPermissionOperator chains userPermissionCreate and localUserInfo,
 * retrying until the share ACL shows the user.
 */
package com.kt.io.ncs.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.kt.io.ncs.NcsApplication;
import com.kt.io.ncs.components.AuthManager;
import com.kt.io.ncs.components.EndpointManager;
import com.kt.io.ncs.dto.cifs.CifsShareAcls;
import com.kt.io.ncs.dto.cifsShares.CifsShares;
import com.kt.io.ncs.dto.svm.SvmDto;
import com.kt.io.ncs.entity.BackendInfoRepository;
import com.kt.io.ncs.views.cifs.acls.Acls;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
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

/**
 * Spring singleton whose only fields are injected collaborators, so concurrent calls share nothing
 * else; each call starts its own process or HTTP request.
 */
@Service
public class CifsAccountService {

    private static final Logger log = LoggerFactory.getLogger(CifsAccountService.class);

    /**
     * Used only by localUserInfo and cifsShareList, to turn a share name into the UUID of its SVM
     * for the REST paths.
     */
    @Autowired ShareService shareService;

    @Autowired
    AuthManager authManager;

    @Autowired
    EndpointManager endpointManager;

    /**
     * Every method looks up the backend for hostName here as its first step, so the target cluster
     * is chosen per call, and a changed record takes effect on the next call.
     */
    @Autowired
    BackendInfoRepository backendInfoRepository;

    /*
     * Cifs server 생성
     */
    public void cifsVserverCreate(String svmName, String cifsName,
        String workGroup, String hostName) throws Exception {

        BackendInfoObject backendInfoObject = new BackendInfoObject(backendInfoRepository
            .findBackendInfo(hostName));

        // The CLI words are passed as separate array elements; the admin status is fixed to up,
        // and the workgroup is whatever the caller gives.
        String[] cifsCommand = backendInfoObject.getSshCommand("vserver", "cifs", "create", "-vserver", svmName,
            "-cifs-server", cifsName, "-workgroup", workGroup, "-status-admin", "up");

        log.debug("CMD : " + String.join(" ", cifsCommand));

        Runtime runtime = Runtime.getRuntime();

        // exec returns as soon as the child starts; no exit code is read, so the only trace of the
        // outcome is the first output line logged below, and nothing is returned or thrown on a
        // CLI error.
        Process process =
            runtime.exec(cifsCommand, backendInfoObject.getSshEnvironment());

        InputStream inputStream = process.getInputStream();
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        OutputStream outputStream = process.getOutputStream();
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
        BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);

        Scanner scanner = new Scanner(bufferedReader);

        // Logs only the first line of output; hasNext blocks until the process writes a token or
        // closes its output.
        if (scanner.hasNext()) {
            log.debug("scan_line : " + scanner.nextLine());
        }

        // Closing these streams ends this side of the pipes but neither waits for nor destroys the
        // child process.
        inputStream.close();
        inputStreamReader.close();
        bufferedReader.close();
        outputStream.close();
        outputStreamWriter.close();
        bufferedWriter.close();
        scanner.close();
    }

    /*
     * Cifs server 존재 여부 확인
     */
    public boolean cifsServerExist(String svmName, String hostName) throws IOException {

        BackendInfoObject backendInfoObject = new BackendInfoObject(backendInfoRepository
            .findBackendInfo(hostName));

        String[] cmd = backendInfoObject.getSshCommand("vserver", "cifs", "show", "-vserver", svmName);

        log.debug("CMD : vserver cifs show -vserver {}", svmName);

        Runtime runtime = Runtime.getRuntime();
        Process process = runtime.exec(cmd, backendInfoObject.getSshEnvironment());

        InputStream inputStream = process.getInputStream();
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        // Starts true and flips only if some line contains "Error", so empty output counts as the
        // server existing. Example: output "Error: There are no entries matching your query."
        // gives false.
        boolean result = true;

        String line = null;

        // Reads to end of stream, so the call blocks until the remote command closes its output.
        while ((line = bufferedReader.readLine()) != null) {
            if (line.contains("Error")) {
                result = false;
            }
        }

        inputStream.close();
        inputStreamReader.close();
        bufferedReader.close();

        return result;
    }

    /*
     * Local account 생성
     */
    public String localUserCreate(String userId, String svmName,
        String password, String hostName) throws IOException {

        BackendInfoObject backendInfoObject = new BackendInfoObject(backendInfoRepository
            .findBackendInfo(hostName));

        // The loop below expects this command to ask for the password twice on its output and
        // answers each prompt through the process input.
        String[] cmd = backendInfoObject.getSshCommand("vserver", "cifs", "users-and-groups", "local-user", "create",
            "-user-name", userId, "-is-account-disabled", "false", "-vserver", svmName);

        log.debug("CMD : vserver cifs users-and-groups local-user create -user-name {}"
            + " -is-account-disabled false -vserver {}", userId, svmName);

        Runtime runtime = Runtime.getRuntime();
        Process process =
            runtime.exec(cmd, backendInfoObject.getSshEnvironment());

        InputStream inputStream = process.getInputStream();
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        OutputStream outputStream = process.getOutputStream();
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
        BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);

        // Scanner splits the output on whitespace, so prompts are matched by joining tokens back
        // together with single spaces rather than reading whole lines.
        Scanner scanner = new Scanner(bufferedReader);

        String line = "";
        String result = "";

        // Once the last token of "Enter the password:" is read, the joined text ends with "Enter
        // the password: ". The first answer is then sent and the buffer reset, so the confirm
        // prompt is matched on fresh text, and the loop exits after the second answer.
        while (true) {
            if (scanner.hasNext()) {
                line += scanner.next() + " ";
            }
            if (line.contains("Enter the password: ")) {
                bufferedWriter.write(password + "\n");
                bufferedWriter.flush();
                line = "";
            } else if (line.contains("Confirm the password: ")) {
                bufferedWriter.write(password + "\n");
                bufferedWriter.flush();
                break;
            } else {
                // Taken when an error shows up or output ends before a prompt. The rest of the
                // output is drained and becomes the result, prefixed with a fixed message when no
                // "Error:" was seen. Example: a process that prints nothing returns "Error: the
                // cluster CLI gave no answer ".
                if (line.contains("Error:") || !scanner.hasNext()) {
                    while (scanner.hasNextLine()) {
                        line += scanner.nextLine();
                    }
                    result = line.contains("Error:") ? line : "Error: the cluster CLI gave no answer " + line;
                    break;
                }
            }
        }

        // After the prompts are answered, the remaining output is read, and only the first line
        // containing "Error:" is appended to the result. On the error path above, the reader is
        // already drained, so this adds nothing there.
        while ((line = bufferedReader.readLine()) != null) {
            if (line.contains("Error:")) {
                result += line;
                break;
            }
        }

        inputStream.close();
        inputStreamReader.close();
        bufferedReader.close();
        outputStream.close();
        outputStreamWriter.close();
        bufferedWriter.close();
        scanner.close();

        // An empty result means neither path found an error, and callers get the literal
        // "Success"; any other value contains the CLI's error text.
        if (result.equals("")) {
            result = "Success";
        }

        return result;
    }

    /*
     * 유저에 권한부여
     */
    public void userPermissionCreate(String svmName,
        String shareName, String userId, String hostName) throws IOException {

        BackendInfoObject backendInfoObject = new BackendInfoObject(backendInfoRepository
            .findBackendInfo(hostName));

        // Grants the fixed Full_Control permission on the share to the given user or group.
        String[] cifsCommand = backendInfoObject.getSshCommand("vserver", "cifs", "share", "access-control", "create",
            "-vserver", svmName, "-share", shareName, "-user-or-group", userId, "-permission", "Full_Control");

        log.debug("CMD : " + String.join(" ", cifsCommand));

        Runtime runtime = Runtime.getRuntime();

        Process process =
            runtime.exec(cifsCommand, backendInfoObject.getSshEnvironment());

        InputStream inputStream = process.getInputStream();
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        OutputStream outputStream = process.getOutputStream();
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
        BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);

        Scanner scanner = new Scanner(bufferedReader);

        String line = "";

        // All output is joined with spaces only to be printed; it is neither returned nor
        // inspected, so callers such as cifsPermissionOperator confirm the grant by reading the
        // ACL instead.
        while (scanner.hasNextLine()) {
            line += (scanner.nextLine() + " ");
        }

        System.out.println("result :" + line);

        inputStream.close();
        inputStreamReader.close();
        bufferedReader.close();
        outputStream.close();
        outputStreamWriter.close();
        bufferedWriter.close();
        scanner.close();
    }

    /*
     * Local account 삭제
     */
    public String localUserDelete(String userId, String svmName,
        String hostName) throws IOException {

        BackendInfoObject backendInfoObject = new BackendInfoObject(backendInfoRepository
            .findBackendInfo(hostName));

        String[] cmd = backendInfoObject.getSshCommand("vserver", "cifs", "users-and-groups", "local-user", "delete",
            "-vserver", svmName, "-user-name", userId);

        log.debug("CMD : vserver cifs users-and-groups local-user delete -vserver {} -user-name {}", svmName, userId);

        Runtime runtime = Runtime.getRuntime();
        Process process = runtime.exec(cmd, backendInfoObject.getSshEnvironment());

        InputStream inputStream = process.getInputStream();
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        // Stays null unless a line contains "Error"; the loop keeps reading, so the last such line
        // wins.
        String message = null;
        String line = null;

        while ((line = bufferedReader.readLine()) != null) {
            log.debug("result : " + line);
            if (line.contains("Error")) {
                // Keeps the error line minus its first 22 characters as the message returned to
                // the caller.
                message = line.substring(22);
            }
        }

        // No error line, including no output at all, reports "Success".
        if (message == null) {
            message = "Success";
        }

        inputStream.close();
        inputStreamReader.close();
        bufferedReader.close();

        return message;
    }

    /*
     * 유저의 권한 제거
     */
    public String userPermissionDelete(String shareName,
        String svmName, String userId, String hostName) throws IOException {

        BackendInfoObject backendInfoObject = new BackendInfoObject(backendInfoRepository
            .findBackendInfo(hostName));

        // Uses the same share, user and fixed Full_Control permission as userPermissionCreate, so
        // it removes the entry that method adds.
        String[] cmd = backendInfoObject.getSshCommand("vserver", "cifs", "share", "access-control", "delete",
            "-vserver", svmName, "-share", shareName, "-user-or-group", userId, "-permission", "Full_Control");

        log.debug("CMD : vserver cifs share access-control delete -vserver {} -share {}"
            + " -user-or-group {} -permission Full_Control", svmName, shareName, userId);

        Runtime runtime = Runtime.getRuntime();
        Process process = runtime.exec(cmd, backendInfoObject.getSshEnvironment());

        InputStream inputStream = process.getInputStream();
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        String message = null;
        String line = null;

        // Same parsing as localUserDelete: the last "Error" line minus its first 22 characters, or
        // "Success" when none appears.
        while ((line = bufferedReader.readLine()) != null) {
            if (line.contains("Error")) {
                message = line.substring(22);
            }
        }

        if (message == null) {
            message = "Success";
        }

        inputStream.close();
        inputStreamReader.close();
        bufferedReader.close();

        return message;
    }

    /*
     * Local account password 변경
     */
    public String localUserPasswordChange(String userId, String svmName,
        String password, String hostName) throws IOException {

        BackendInfoObject backendInfoObject = new BackendInfoObject(backendInfoRepository
            .findBackendInfo(hostName));

        // Unlike the other commands here, the CLI words start at "cifs" with no leading "vserver".
        String[] cmd = backendInfoObject.getSshCommand("cifs", "users-and-groups", "local-user", "set-password",
            "-vserver", svmName, "-user-name", userId);

        log.debug("CMD : cifs users-and-groups local-user set-password -vserver {} -user-name {}", svmName, userId);

        Runtime runtime = Runtime.getRuntime();
        Process process = runtime.exec(cmd, backendInfoObject.getSshEnvironment());

        InputStream inputStream = process.getInputStream();
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        OutputStream outputStream = process.getOutputStream();
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
        BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);

        Scanner scanner = new Scanner(bufferedReader);

        String line = "";
        String result = "";

        // Same token-joining prompt handling as localUserCreate, but it matches the "new password"
        // prompts and returns from inside the loop on either the confirm prompt or an error or end
        // of output.
        while (true) {
            if (scanner.hasNext()) {
                line += scanner.next() + " ";
            }
            if (line.contains("Enter the new password: ")) {
                bufferedWriter.write(password + "\n");
                bufferedWriter.flush();
                line = "";
            } else if (line.contains("Confirm the new password: ")) {
                bufferedWriter.write(password + "\n");
                bufferedWriter.flush();
                // After the confirmation is sent, the rest of the output is read and only the
                // first "Error:" line is kept; an empty result becomes "Success".
                while ((line = bufferedReader.readLine()) != null) {
                    log.debug("line : " + line);
                    if (line.contains("Error:")) {
                        result += line;
                        break;
                    }
                }

                inputStream.close();
                inputStreamReader.close();
                bufferedReader.close();
                outputStream.close();
                outputStreamWriter.close();
                bufferedWriter.close();
                scanner.close();

                if (result.equals("")) {
                    result = "Success";
                }

                return result;
            } else if (line.contains("Error:") || !scanner.hasNext()) {
                while (scanner.hasNextLine()) {
                    line += scanner.nextLine();
                }
                scanner.close();
                bufferedWriter.close();
                return line.contains("Error:") ? line : "Error: the cluster CLI gave no answer " + line;
            }
        }
    }

    /*
     * Share 에 권한이 있는 Local account 리스트
     */
    public Acls localUserInfo(String shareName, String hostName) throws IOException {

        BackendInfoObject backendInfoObject = new BackendInfoObject(
            backendInfoRepository.findBackendInfo(hostName));

        // Resolves share name to share id to SVM UUID through ShareService, all on the same host,
        // because the ACL endpoint is keyed by SVM UUID and share name.
        String svmUuid = shareService.svmIdGetByShareId(shareService
            .shareIdGetByName(shareName, hostName), hostName);

        // Example: SVM UUID "abc" and share "data" give the endpoint followed by
        // "/api/protocols/cifs/shares/abc/data/acls".
        String path = String.format(backendInfoObject.getApiEndpoint()
            + "/api/protocols/cifs/shares/%s/%s/acls", svmUuid, shareName);

        log.debug("API : " + path);

        // The RestTemplate bean is fetched from the static application context on every call
        // rather than injected.
        RestTemplate restTemplate = NcsApplication.applicationContext
            .getBean(RestTemplate.class);

        // Unknown JSON fields are ignored, so extra fields in the API response do not stop the
        // mapping into CifsShareAcls.
        ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.
            FAIL_ON_UNKNOWN_PROPERTIES, false);
        HttpHeaders headers = new HttpHeaders();

        headers.setBasicAuth(backendInfoObject.getAuthBasic());

        HttpEntity httpEntity = new HttpEntity(headers);

        ResponseEntity<String> responseEntity = restTemplate.exchange(path,
            HttpMethod.GET, httpEntity, String.class);

        CifsShareAcls cifsShareAcls = objectMapper.readValue(responseEntity.getBody(), CifsShareAcls.class);

        ArrayList<String> userIds = new ArrayList<>();

        // Keeps only the user_or_group value of each ACL entry, in response order, with users and
        // groups mixed.
        cifsShareAcls.getRecords().stream().forEach(
            s -> userIds.add(s.getUserOrGroup()));

        Acls acls = new Acls();

        // The record count comes from the count the API reports, not from the size of userIds.
        acls.setRecords(cifsShareAcls.getNumRecords());
        acls.setUserIds(userIds);

        return acls;
    }

    /*
     * 유저 존재 여부 확인
     */
    public boolean userIdExist(String svmName, String userId, String hostName) throws IOException {

        BackendInfoObject backendInfoObject = new BackendInfoObject(backendInfoRepository
            .findBackendInfo(hostName));

        String[] cmd = backendInfoObject.getSshCommand("vserver", "cifs", "users-and-groups", "local-user", "show",
            "-vserver", svmName, "-user", userId);

        log.debug("CMD : vserver cifs users-and-groups local-user show -vserver {} -user {}", svmName, userId);

        Runtime runtime = Runtime.getRuntime();
        Process process = runtime.exec(cmd, backendInfoObject.getSshEnvironment());

        InputStream inputStream = process.getInputStream();
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        // True unless the "no entries" message appears, so error output or empty output both count
        // as the user existing.
        boolean result = true;
        String line = null;

        while ((line = bufferedReader.readLine()) != null) {
            if (line.contains("There are no entries matching your query.")) {
                result = false;
            }
        }

        inputStream.close();
        inputStreamReader.close();
        bufferedReader.close();

        return result;
    }

    /*
     * Cifs share 존재 여부 확인
     */
    public boolean cifsShareExist(String shareName, String hostName) throws IOException {

        BackendInfoObject backendInfoObject = new BackendInfoObject(backendInfoRepository
            .findBackendInfo(hostName));

        // No -vserver is given, so the match is by share name alone.
        String[] cmd = backendInfoObject.getSshCommand("vserver", "cifs", "share", "show", "-share-name", shareName);

        Runtime runtime = Runtime.getRuntime();
        Process process = runtime.exec(cmd, backendInfoObject.getSshEnvironment());

        InputStream inputStream = process.getInputStream();
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        // Same rule as userIdExist: only the exact "no entries" text makes this false.
        boolean result = true;
        String line = null;

        while ((line = bufferedReader.readLine()) != null) {
            if (line.contains("There are no entries matching your query.")) {
                result = false;
            }
        }

        inputStream.close();
        inputStreamReader.close();
        bufferedReader.close();

        return result;
    }

    /*
     * Share 가 속한 SVM 의 Cifs share 리스트 (기본 share 제외)
     */
    public ArrayList<String> cifsShareList(String shareName, String hostName) {

        BackendInfoObject backendInfoObject = new BackendInfoObject(
            backendInfoRepository.findBackendInfo(hostName));

        // The SVM is found from the given share, so the list covers every share on that share's
        // SVM, including the given share itself.
        String svmUuid = shareService.svmIdGetByShareId(shareService
            .shareIdGetByName(shareName, hostName), hostName);

        String path = String.format(backendInfoObject.getApiEndpoint()
            + "/api/protocols/cifs/shares/%s", svmUuid);
        log.debug("API : " + path);

        // Default administrative share names dropped from the result; matching is exact and
        // case-sensitive, so "ADMIN$" would stay.
        String[] exceptionList = {"admin$","c$","ipc$"};

        RestTemplate restTemplate = NcsApplication.applicationContext
            .getBean(RestTemplate.class);

        ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature
            .FAIL_ON_UNKNOWN_PROPERTIES, false);

        HttpHeaders headers = new HttpHeaders();

        headers.setBasicAuth(backendInfoObject.getAuthBasic());

        HttpEntity httpEntity = new HttpEntity(headers);

        ArrayList<String> sharesName = new ArrayList<>();

        ResponseEntity<String> responseEntity = restTemplate.exchange(path,
            HttpMethod.GET, httpEntity, String.class);

        try {

            CifsShares cifsShares = objectMapper.readValue(responseEntity.getBody(), CifsShares.class);

            for (com.kt.io.ncs.dto.cifsShares.RecordsItem recordsItem : cifsShares.getRecords()) {
                sharesName.add(recordsItem.getName());
                log.debug("share name : " + recordsItem.getName());
            }

        } catch (JsonProcessingException e) {
            // JSON mapping errors are rethrown unchecked because the method declares no checked
            // exceptions; HTTP errors from exchange pass through unchanged.
            throw new UncheckedIOException(e);
        }

        // remove(Object) drops the first equal entry for each excluded name and ignores names that
        // are absent.
        for (String volume : exceptionList) {
            sharesName.remove(volume);
        }

        return sharesName;
    }

    /*
     * 권한 부여 후 ACL 에 반영될 때까지 재시도 (최대 10회)
     */
    public void cifsPermissionOperator(String svmName, String shareName,
        String userId, String hostName) throws IOException, InterruptedException {

        // The start time is used only for the debug log of how long the grant took to appear in
        // the ACL.
        long start = System.currentTimeMillis();

        userPermissionCreate(svmName, shareName, userId, hostName);

        Acls acls = localUserInfo(shareName, hostName);

        // Makes up to 10 checks. Each miss re-issues the grant, sleeps one second and reloads the
        // ACL. Example: if the user first shows up in the second reload, the method returns after
        // 3 grants and about 2 seconds of sleep. If the user never shows, there are 11 grants in
        // all, and the ACL loaded after the tenth sleep is not checked before the exception.
        for (int retry = 0; retry < 10; retry++) {
            for (String s : acls.getUserIds()) {
                // Exact, case-sensitive comparison with the user_or_group string returned by the
                // API.
                if (s.equals(userId)) {
                    long end = System.currentTimeMillis();
                    log.debug("퍼미션 처리 시간 : " + (end - start) / 1000.0);
                    return;
                }
            }
            userPermissionCreate(svmName, shareName, userId, hostName);
            Thread.sleep(1000);
            acls = localUserInfo(shareName, hostName);
        }
        throw new IOException("Permission of " + userId + " on share " + shareName + " not granted");
    }

    /*
     * SVM 이름으로 UUID 조회
     */
    public String svmUuidGetByName(String svmName, String hostName) {

        BackendInfoObject backendInfoObject = new BackendInfoObject(
            backendInfoRepository.findBackendInfo(hostName));

        String svmUuid = "";
        String path = backendInfoObject.getApiEndpoint() + "/api/svm/svms";

        ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature
            .FAIL_ON_UNKNOWN_PROPERTIES, false);

        RestTemplate restTemplate = NcsApplication.applicationContext.getBean(RestTemplate.class);
        HttpHeaders headers = new HttpHeaders();

        headers.setBasicAuth(backendInfoObject.getAuthBasic());

        // The SVM name is sent as a query parameter, and the records are filtered again below by
        // exact name.
        UriComponents builder = UriComponentsBuilder.fromHttpUrl(path)
            .queryParam("name", svmName)
            .build(false);

        HttpEntity httpEntity = new HttpEntity(headers);

        ResponseEntity<String> responseEntity = null;

        try {

            responseEntity = restTemplate.exchange(builder.toUriString(),
                HttpMethod.GET, httpEntity, String.class);

            SvmDto svmDto = objectMapper.readValue(responseEntity.getBody(), SvmDto.class);

            List<com.kt.io.ncs.dto.svm.RecordsItem> recordsItems = svmDto.getRecords();

            // Keeps only records whose name equals svmName exactly and maps them to UUIDs.
            // Example: if the response held "svm1" and "svm10" and svmName is "svm1", only svm1's
            // UUID remains.
            List<String> resultRecords = recordsItems.stream().filter(
                s -> svmName.equals(s.getName())).map(
                com.kt.io.ncs.dto.svm.RecordsItem::getUuid).collect(Collectors.toList());


            // Returns the first matching UUID, or null when nothing matched, so the initial empty
            // string is never returned.
            svmUuid = resultRecords.isEmpty() ? null : resultRecords.get(0);


        } catch (JsonProcessingException e) {
            // A JSON error also yields null, so callers cannot tell "not found" from an unreadable
            // response; HTTP errors from exchange are not caught here.
            e.printStackTrace();
            return null;
        }

        return svmUuid;
    }

    /*
     * SVM UUID 로 Cifs share 리스트 조회 (기본 share 제외)
     */
    public ArrayList<String> cifsShareListBySvmUuid(String svmUuid, String hostName) {

        // Same listing as cifsShareList, but it takes the SVM UUID directly and skips the
        // ShareService lookups.
        BackendInfoObject backendInfoObject = new BackendInfoObject(
            backendInfoRepository.findBackendInfo(hostName));

        String path = String.format(backendInfoObject.getApiEndpoint()
            + "/api/protocols/cifs/shares/%s", svmUuid);

        log.debug("API : " + path);

        // The same administrative shares are excluded, with exact case-sensitive matching.
        String[] exceptionList = {"admin$", "c$", "ipc$"};

        RestTemplate restTemplate = NcsApplication.applicationContext.getBean(RestTemplate.class);

        ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature
            .FAIL_ON_UNKNOWN_PROPERTIES, false);

        HttpHeaders headers = new HttpHeaders();

        headers.setBasicAuth(backendInfoObject.getAuthBasic());

        HttpEntity httpEntity = new HttpEntity(headers);

        ArrayList<String> sharesName = new ArrayList<>();

        ResponseEntity<String> responseEntity =
            restTemplate.exchange(path, HttpMethod.GET, httpEntity, String.class);

        try {

            CifsShares cifsShares = objectMapper.readValue(responseEntity.getBody(), CifsShares.class);

            for (com.kt.io.ncs.dto.cifsShares.RecordsItem recordsItem : cifsShares.getRecords()) {
                sharesName.add(recordsItem.getName());
                log.debug("share name : " + recordsItem.getName());
            }

        } catch (JsonProcessingException e) {
            // Mapping errors become unchecked here because the signature declares no checked
            // exceptions.
            throw new UncheckedIOException(e);
        }

        for (String volume : exceptionList) {
            sharesName.remove(volume);
        }

        return sharesName;
    }

    /*
     * SVM 의 Local account 전체 삭제
     */
    public String cifsAccountRemoveAll(String svmName, String hostName)
        throws IOException {

        BackendInfoObject backendInfoObject = new BackendInfoObject(
            backendInfoRepository.findBackendInfo(hostName));

        // The user name is the literal "*", so the delete applies to every local user of the SVM
        // matched by the CLI.
        String[] cmd = backendInfoObject.getSshCommand("vserver", "cifs", "users-and-groups", "local-user", "delete",
            "-vserver", svmName, "-user-name", "*");

        log.debug("CMD : " + String.format("vserver cifs users-and-groups "
            + "local-user delete -vserver %s -user-name *", svmName));

        Runtime runtime = Runtime.getRuntime();
        Process process = runtime.exec(cmd, backendInfoObject.getSshEnvironment());

        InputStream inputStream = process.getInputStream();
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        Scanner scanner = new Scanner(bufferedReader);

        ArrayList<String> lines = new ArrayList<>();

        // The whole output is read before anything else happens, and nothing is ever written to
        // the process, so any prompt from the command gets no answer.
        while (scanner.hasNextLine()) {
            lines.add(scanner.nextLine());
        }

        // With more than 8 lines, only the ninth line (index 8) is returned; otherwise all lines
        // are joined with spaces. Example: output "a", "b", "c" gives "a b c", and empty output
        // gives "".
        String result = lines.size() > 8 ? lines.get(8) : String.join(" ", lines);

        OutputStream outputStream = process.getOutputStream();
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
        BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);

        inputStream.close();
        inputStreamReader.close();
        bufferedReader.close();
        outputStream.close();
        outputStreamWriter.close();
        bufferedWriter.close();
        scanner.close();

        return result;
    }

}
