/*
 * Wraps the backend row looked up for a host and derives what remote calls need: the REST endpoint
 * and Basic credentials for HTTP, and an sshpass/ssh argument list with a matching environment for
 * the CLI. The Optional may be empty; the constructor only logs that case. Every accessor except
 * getBackendInfo, setBackendInfo and the Object methods then throws NoSuchElementException from
 * Optional.get().
 */
package com.kt.io.ncs.services;

import com.kt.io.ncs.entity.BackendInfo;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackendInfoObject {
    private static final Logger log = LoggerFactory.getLogger(BackendInfoObject.class);
    Optional<BackendInfo> backendInfo;

    public BackendInfoObject(Optional<BackendInfo> backendInfo) {
        this.backendInfo = backendInfo;
        if ( backendInfo.isPresent() ) {
            log.debug(backendInfo.get().getHostName());
            log.debug("backend info - {}",this);
        } else{
            log.debug("Error : Host Name Not Matched");
        }
    }

    public String getHostIp(){
        return backendInfo.get().getBackendIp();
    }

    public String getSshBackendDestination(){
        // Joins the CLI account and backend IP as account@ip, the user@host destination form that
        // ssh takes.
        return backendInfo.get().getCliAccountId()+"@"+backendInfo.get().getBackendIp();
    }

    // The backend row's protocol (https for a cluster that serves TLS)
    public String getApiEndpoint(){
        return backendInfo.get().getBackendProtocol() + "://" + backendInfo.get().getBackendIp();
    }

    // Ssh command as an argument list of single-word CLI values; sshpass takes the password from
    // getSshEnvironment, ssh checks the host key
    public String[] getSshCommand(String... command){
        for (String value : command) {
            VolumeConfigService.requireCliWord(value);
        }
        // sshpass -e reads the password from the SSHPASS environment variable rather than from the
        // argument list. StrictHostKeyChecking=yes makes ssh refuse hosts whose key is not already
        // known. Caller words follow the destination in order, so ("volume", "show") ends the
        // array with account@ip, volume, show.
        return Stream.concat(Stream.of("sshpass", "-e", "ssh", "-o", "StrictHostKeyChecking=yes", getSshBackendDestination()),
                Stream.of(command)).toArray(String[]::new);
    }

    // Environment of the ssh command: this process's, with the Ssh password in SSHPASS
    public String[] getSshEnvironment(){
        // Copies the whole current environment so the child keeps PATH and the rest, then
        // overrides any existing SSHPASS. Entries are flattened to KEY=VALUE strings, the form
        // Runtime.exec takes for an environment array.
        Map<String, String> environment = new HashMap<>(System.getenv());
        environment.put("SSHPASS", getSshPassword());
        return environment.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).toArray(String[]::new);
    }

    // Ssh Account
    public String getSshAccount(){
        return backendInfo.get().getCliAccountId();
    }

    // Ssh Password
    public String getSshPassword(){
        return backendInfo.get().getCliPassword();
    }

    // API Account
    public String getApiAccount(){
        return backendInfo.get().getApiAccountId();
    }

    // API Password
    public String getApiPassword(){
        return backendInfo.get().getApiPassword();
    }

    // API - Basic Authentication
    public String getAuthBasic(){
        // Produces Base64 of account:password, which HttpHeaders.setBasicAuth(String) takes
        // already encoded. getBytes() uses the platform default charset.
        return Base64.getEncoder().encodeToString(
                (backendInfo.get().getApiAccountId() + ":" + backendInfo.get().getApiPassword()).getBytes()
        );
    }

    public Optional<BackendInfo> getBackendInfo() {
        return this.backendInfo;
    }

    public void setBackendInfo(final Optional<BackendInfo> backendInfo) {
        this.backendInfo = backendInfo;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof BackendInfoObject)) return false;
        final BackendInfoObject other = (BackendInfoObject) o;
        if (!other.canEqual(this)) return false;
        final Object thisBackendInfo = this.getBackendInfo();
        final Object otherBackendInfo = other.getBackendInfo();
        if (thisBackendInfo == null ? otherBackendInfo != null : !thisBackendInfo.equals(otherBackendInfo))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof BackendInfoObject;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object thisBackendInfo = this.getBackendInfo();
        // A null field gives 59 * 1 + 43 = 102; otherwise the result is 59 plus the Optional's
        // hash.
        result = result * PRIME + (thisBackendInfo == null ? 43 : thisBackendInfo.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "BackendInfoObject(backendInfo=" + this.getBackendInfo() + ")";
    }
}
