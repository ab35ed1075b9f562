/*
 * Drives the service's jobs end to end against one running instance. start() boots the application
 * once on a free port; REST tests then call it over HTTP, and event tests publish to the Kafka
 * topic its input channel reads. Each result is checked by reading the cluster's own REST API
 * through cluster() and aclUsers(). All tests share that one application and the cluster's state,
 * so users, shares and policies a test creates or removes stay changed for the tests that run
 * after it. Event handlers finish on other threads, so event tests poll with await() instead of
 * asserting at once.
 */
package com.kt.io.ncs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.kt.io.ncs.entity.BackendInfo;
import com.kt.io.ncs.entity.BackendInfoRepository;
import com.kt.io.ncs.entity.DiskTypeInfoRepository;
import com.kt.io.ncs.services.BackendInfoObject;
import com.kt.io.ncs.services.CifsAccountService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.support.KafkaHeaders;
import org.springframework.messaging.support.MessageBuilder;

/**
 * Each job of the service, run as its users run it: the program started from its own start class, requests over
 * HTTP, events over Kafka, and the storage cluster stand-in (stubs/start.sh resets it to its seed) read back.
 */
class NcsJobsTest {

    private static final String HOST = "cluster1";
    private static final HttpClient http = HttpClient.newHttpClient();
    private static final ObjectMapper json = new ObjectMapper();
    private static String base;
    private static BackendInfoObject cluster;
    private static KafkaTemplate<String, String> kafka;

    @BeforeAll
    static void start() {
        // Port 0 lets the embedded server take any free port; the real port is read back from the
        // web server on the next line.
        NcsApplication.main(new String[]{"--server.port=0"});
        // Every REST path in these tests is appended to this base, which already ends in the /ncs
        // context path.
        base = "http://localhost:" + ((WebServerApplicationContext) NcsApplication.applicationContext).getWebServer().getPort() + "/ncs";
        // The lookup result for cluster1 is passed in as found; cluster() later uses its API
        // endpoint and Basic credential to read the cluster directly.
        cluster = new BackendInfoObject(bean(BackendInfoRepository.class).findBackendInfo(HOST));
        // The producer uses the same broker list the binder reads, with string serializers so the
        // JSON event goes out as plain text; publish() adds the topic and the type header.
        kafka = new KafkaTemplate<>(new DefaultKafkaProducerFactory<>(Map.of(
                ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, property("spring.cloud.stream.kafka.binder.brokers"),
                ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class,
                ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class)));
    }

    @AfterAll
    static void stop() {
        kafka.destroy();
        // Closes the context that start() opened, ending the server and the bindings it started.
        SpringApplication.exit(NcsApplication.applicationContext);
    }

    // ---------------------------------------------------------------- REST

    @Test
    void cifsServerIsCreatedOnAnExistingSvmOnly() throws Exception {
        // newtenant1 is an SVM in the seeded cluster and nosuch is not; the 400 reply for the
        // missing SVM still reads "cifs doesn't exist".
        assertResponse(200, "[N-Gateway] Success", call("POST", "/cifs", "{\"svm_name\":\"newtenant1\",\"host\":\"" + HOST + "\"}"));
        assertResponse(400, "[N-Gateway] Fail : cifs doesn't exist", call("POST", "/cifs", "{\"svm_name\":\"nosuch\",\"host\":\"" + HOST + "\"}"));
    }

    @Test
    void accountIsCreatedWithFullControlOnEveryShareOfItsSvm() throws Exception {
        String body = "{\"user_id\":\"bob\",\"password\":\"Bob!pass1\"}";
        // The path names only vol_a1, but the checks below expect bob on vol_a2 as well, because
        // the account is granted on all shares of os_tenant01. The host segment carries the pool
        // suffix here and none later; the lookup accepts both forms.
        assertResponse(200, "Success", call("POST", "/cifs/" + host("#aggr1") + "/HDD/account/vol_a1", body));
        assertTrue(aclUsers("os_tenant01", "vol_a1").contains("bob"));
        assertTrue(aclUsers("os_tenant01", "vol_a2").contains("bob"));

        // Creating the same user again passes the CLI's own error text through; this path's
        // message has no "[N-Gateway]" prefix, unlike the password path's.
        HttpResponse<String> twice = call("POST", "/cifs/" + host("") + "/HDD/account/vol_a1", body);
        assertEquals(400, twice.statusCode());
        assertTrue(message(twice).startsWith("Error: command failed: Local user \"bob\" already exists"), twice.body());

        HttpResponse<String> unknownShare = call("POST", "/cifs/" + host("") + "/HDD/account/vol_zz", body);
        assertEquals(400, unknownShare.statusCode());
        assertTrue(message(unknownShare).endsWith("share doesn't exist"), unknownShare.body());

        // a CLI value is one word: no user "John" with an option "Smith"
        assertEquals(500, call("POST", "/cifs/" + host("") + "/HDD/account/vol_a1", "{\"user_id\":\"John Smith\",\"password\":\"Bob!pass1\"}").statusCode());
        // After the 500, the first word alone must not exist as a user on os_tenant01.
        assertFalse(bean(CifsAccountService.class).userIdExist("os_tenant01", "John", HOST));
    }

    @Test
    void passwordIsChangedForAnExistingUserOnly() throws Exception {
        // alice is seeded, so her password change succeeds, while ghost gets the CLI's "does not
        // exist" text behind the "[N-Gateway] " prefix.
        assertResponse(200, "[N-Gateway] Success", call("PATCH", "/cifs/" + host("") + "/HDD/account/vol_a1/alice", "{\"password\":\"New!pass2\"}"));
        HttpResponse<String> unknownUser = call("PATCH", "/cifs/" + host("") + "/HDD/account/vol_a1/ghost", "{\"password\":\"New!pass2\"}");
        assertEquals(400, unknownUser.statusCode());
        assertTrue(message(unknownUser).startsWith("[N-Gateway] Error: command failed: Local user \"ghost\" does not exist"), unknownUser.body());
    }

    @Test
    void accountIsDeletedWithItsAccessOnEveryShare() throws Exception {
        // A null body becomes an empty request body in call(). The checks after it expect carol
        // gone from both shares' ACLs and as a local user.
        assertResponse(200, "Success", call("DELETE", "/cifs/" + host("") + "/HDD/account/vol_a1/carol", null));
        assertFalse(aclUsers("os_tenant01", "vol_a1").contains("carol"));
        assertFalse(aclUsers("os_tenant01", "vol_a2").contains("carol"));
        assertFalse(bean(CifsAccountService.class).userIdExist("os_tenant01", "carol", HOST));
    }

    @Test
    void shareAccountsAreListed() throws Exception {
        // The view's userIds must equal, in the same order, the ACL list read straight from the
        // cluster, and records must equal their count.
        JsonNode acls = json.readTree(call("GET", "/cifs/" + host("") + "/HDD/account/vol_a1", null).body());
        List<String> userIds = new ArrayList<>();
        acls.get("userIds").forEach(user -> userIds.add(user.asText()));
        assertEquals(aclUsers("os_tenant01", "vol_a1"), userIds);
        assertEquals(userIds.size(), acls.get("records").asInt());
        assertTrue(userIds.contains("alice"));
    }

    @Test
    void newShareGetsTheUsersOfAnotherShareOfItsSvm() throws Exception {
        // This path takes the plain host name, not the Base64 form. vol_b2 is expected to receive
        // dave from another share of os_tenant02, while vol_d1 gets "No Account Exist".
        assertResponse(200, "[N-Gateway] Permission operation's done", call("POST", "/cifs/" + HOST + "/share", "{\"share_name\":\"vol_b2\"}"));
        assertEquals(List.of("dave"), aclUsers("os_tenant02", "vol_b2"));
        assertResponse(200, "[N-Gateway] No Account Exist", call("POST", "/cifs/" + HOST + "/share", "{\"share_name\":\"vol_d1\"}"));
    }

    @Test
    void qosPolicyOfAShareIsReported() throws Exception {
        // The policy name is the share name plus "_KT"; a share without a policy, vol_c3, answers
        // 204 with no body.
        HttpResponse<String> policy = call("GET", "/qos/" + host("#aggr1") + "/HDD/vol_c2", null);
        assertEquals(200, policy.statusCode());
        assertEquals("vol_c2_KT", json.readTree(policy.body()).get("name").asText());
        assertEquals(204, call("GET", "/qos/" + host("") + "/HDD/vol_c3", null).statusCode());
    }

    @Test
    void volumeUsageIsReported() throws Exception {
        // The seeded vol_a1 is 100 GiB (107374182400 bytes), with 12 GiB used and 88 GiB
        // available, so available plus used equals size.
        JsonNode usage = json.readTree(call("GET", "/share/" + host("") + "/HDD/vol_a1/usage", null).body());
        assertEquals("vol_a1", usage.get("name").asText());
        assertEquals(107374182400L, usage.get("size").asLong());
        assertEquals(94489280512L, usage.get("available").asLong());
        assertEquals(12884901888L, usage.get("used").asLong());
        // Only the message is checked for a missing share; it has no space after the prefix.
        assertEquals("[N-Gateway]No share found", message(call("GET", "/share/" + host("") + "/HDD/vol_zz/usage", null)));
    }

    @Test
    void clusterCliThatGivesNoAnswerIsAnError() throws Exception {
        BackendInfoRepository backends = bean(BackendInfoRepository.class);
        // The row loaded for cluster1 is relabelled cluster9 and given a wrong CLI password, so
        // requests for cluster9 use that password for their CLI steps.
        BackendInfo wrongCliPassword = backends.findBackendInfo(HOST).get();
        wrongCliPassword.setBackendId("cluster9");
        wrongCliPassword.setHostName("cluster9");
        wrongCliPassword.setCliPassword("wrong");
        backends.save(wrongCliPassword);
        try {
            // Encoded inline because host() always starts from cluster1.
            String host = Base64.getEncoder().encodeToString("cluster9".getBytes(StandardCharsets.UTF_8));
            HttpResponse<String> create = call("POST", "/cifs/" + host + "/HDD/account/vol_a1", "{\"user_id\":\"gina\",\"password\":\"Gina!pass1\"}");
            assertEquals(400, create.statusCode());
            // The create path reports the CLI failure without the prefix, and the password path
            // below reports it with "[N-Gateway] ".
            assertTrue(message(create).startsWith("Error: the cluster CLI gave no answer"), create.body());
            HttpResponse<String> password = call("PATCH", "/cifs/" + host + "/HDD/account/vol_a1/alice", "{\"password\":\"New!pass3\"}");
            assertEquals(400, password.statusCode());
            assertTrue(message(password).startsWith("[N-Gateway] Error: the cluster CLI gave no answer"), password.body());
        } finally {
            // Runs even when an assertion fails, so the cluster9 row does not stay in the
            // repository for later tests.
            backends.delete(wrongCliPassword);
        }
    }

    // ---------------------------------------------------------------- Kafka

    @Test
    void placedVolumeGetsItsQosPolicyAndIsMadeThick() throws Exception {
        // The type header selects the handler; backendHost carries the pool after '#', which the
        // backend lookup strips.
        publish("VolumePlaced", "{\"shareName\":\"vol_c1\",\"shareType\":\"SSD\",\"size\":100,\"backendHost\":\"" + HOST + "#aggr1\"}");
        JsonNode volume = await(() -> {
            // The volume is found by name on every poll and returned only once its guarantee type
            // is "volume", so await() keeps polling while it is still thin.
            JsonNode found = cluster("/api/storage/volumes/" + cluster("/api/storage/volumes?name=vol_c1").at("/records/0/uuid").asText());
            return found.at("/guarantee/type").asText().equals("volume") ? found : null;
        });
        JsonNode policy = cluster("/api/storage/qos/policies/" + volume.at("/qos/policy/uuid").asText());
        assertEquals("vol_c1_KT", policy.get("name").asText());
        // 800 IOPS and 25 MB/s are the figures QosManagerTest expects for SSD size 100: 100 × 8 =
        // 800, then 800 / 32 = 25.
        assertEquals(800, policy.at("/fixed/max_throughput_iops").asInt());
        assertEquals(25, policy.at("/fixed/max_throughput_mbps").asInt());
    }

    @Test
    void modifiedQosGetsNewLimits() throws Exception {
        // HDD size 500 is expected to give 500 IOPS and 500 / 16 = 31.25, rounded down to 31 MB/s.
        publish("QosModified", "{\"shareName\":\"vol_c2\",\"shareType\":\"HDD\",\"size\":500,\"backendHost\":\"" + HOST + "\"}");
        // The uuid is read once; the policy is expected to keep it while its limits change.
        String uuid = cluster("/api/storage/qos/policies?name=vol_c2_KT").at("/records/0/uuid").asText();
        JsonNode fixed = await(() -> {
            JsonNode found = cluster("/api/storage/qos/policies/" + uuid).get("fixed");
            // Returns null until the new IOPS limit shows, so await() repeats the read.
            return found.get("max_throughput_iops").asInt() == 500 ? found : null;
        });
        assertEquals(31, fixed.get("max_throughput_mbps").asInt());
    }

    @Test
    void removedVolumeLosesItsPolicyAndTheLastShareItsSvmUsers() throws Exception {
        publish("VolumeRemoved", "{\"shareName\":\"vol_d1\",\"shareType\":\"HDD\",\"svmName\":\"tenant04\",\"backendHost\":\"" + HOST + "\"}");
        CifsAccountService accounts = bean(CifsAccountService.class);
        // Polls until frank no longer exists; erin is checked only once after that, as is the
        // removal of vol_d1's policy.
        await(() -> accounts.userIdExist("os_tenant04", "frank", HOST) ? null : true);
        assertFalse(accounts.userIdExist("os_tenant04", "erin", HOST));
        assertEquals(0, cluster("/api/storage/qos/policies?name=vol_d1_KT").get("num_records").asInt());
    }

    @Test
    void permittedShareGetsTheUsersOfAnotherShareOfItsSvm() throws Exception {
        publish("CifsAccountPermitted", "{\"shareName\":\"vol_b3\",\"shareType\":\"HDD\",\"backendHost\":\"" + HOST + "\"}");
        // Polls until vol_b3 has any ACL entry, then expects exactly dave, copied from another
        // share of os_tenant02.
        assertEquals(List.of("dave"), await(() -> {
            List<String> users = aclUsers("os_tenant02", "vol_b3");
            return users.isEmpty() ? null : users;
        }));
    }

    // ---------------------------------------------------------------- lookups the jobs rest on

    @Test
    void backendIsFoundByTheHostNameBeforeTheHashOrByTheFullName() {
        BackendInfoRepository backends = bean(BackendInfoRepository.class);
        assertEquals(HOST, backends.findBackendInfo(HOST + "#aggr1").get().getHostName());
        assertEquals(HOST, backends.findBackendInfo(HOST).get().getHostName());
        // "other#cluster1" is not found, which shows the lookup uses the part before '#', not
        // after it.
        assertFalse(backends.findBackendInfo("other#" + HOST).isPresent());
    }

    @Test
    void diskTypeIsFoundByTheShareType() {
        DiskTypeInfoRepository diskTypes = bean(DiskTypeInfoRepository.class);
        // The front type "SSD" maps to the disk type "ssd", and an unknown type gives an empty
        // result.
        assertEquals("ssd", diskTypes.findDiskTypeInfoByFrontDiskType("SSD").get().getOriginalDiskType());
        assertFalse(diskTypes.findDiskTypeInfoByFrontDiskType("TAPE").isPresent());
    }

    @Test
    void unknownSvmHasNoUuid() {
        assertNull(bean(CifsAccountService.class).svmUuidGetByName("os_nosuch", HOST));
    }

    // ---------------------------------------------------------------- helpers

    private static <T> T bean(Class<T> type) {
        // Works only after start(); before it, applicationContext is null and this throws.
        return NcsApplication.applicationContext.getBean(type);
    }

    private static String property(String name) {
        return NcsApplication.applicationContext.getEnvironment().getProperty(name);
    }

    private static String host(String pool) {
        // The pool suffix is "" for the bare host or "#aggr1" for host and pool. Encoding keeps
        // the '#' in the path, where a raw '#' would begin the URI fragment and never reach the
        // server.
        return Base64.getEncoder().encodeToString((HOST + pool).getBytes(StandardCharsets.UTF_8));
    }

    private static HttpResponse<String> call(String method, String path, String body) throws Exception {
        // Each request waits at most one minute and always sends a JSON content type; a null body
        // is sent as no body.
        return http.send(HttpRequest.newBuilder(URI.create(base + path)).timeout(Duration.ofMinutes(1))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String message(HttpResponse<String> response) throws Exception {
        // A body without a message field makes get return null, and asText then throws.
        return json.readTree(response.body()).get("message").asText();
    }

    private static void assertResponse(int status, String message, HttpResponse<String> response) throws Exception {
        // The response body is the failure text, so a wrong status shows what the server said.
        assertEquals(status, response.statusCode(), response.body());
        assertEquals(message, message(response));
    }

    private static void publish(String type, String event) throws Exception {
        // get() blocks until the broker acknowledges the send, so polling starts only after the
        // event is on the topic the input channel reads.
        kafka.send(MessageBuilder.withPayload(event)
                .setHeader(KafkaHeaders.TOPIC, property("spring.cloud.stream.bindings.input.destination"))
                .setHeader("type", type)
                .build()).get();
    }

    /** The stand-in's REST API, as the services reach it through the backend row. */
    private static JsonNode cluster(String path) throws Exception {
        // The body is parsed as JSON whatever the status code, using the backend row's endpoint
        // and Basic credential.
        return json.readTree(http.send(HttpRequest.newBuilder(URI.create(cluster.getApiEndpoint() + path))
                .header("Authorization", "Basic " + cluster.getAuthBasic()).build(), HttpResponse.BodyHandlers.ofString()).body());
    }

    private static List<String> aclUsers(String svmName, String share) throws Exception {
        // The ACL path needs the SVM uuid, so it is looked up by name first; users keep the order
        // the cluster lists them in.
        String svmUuid = cluster("/api/svm/svms?name=" + svmName).at("/records/0/uuid").asText();
        List<String> users = new ArrayList<>();
        cluster("/api/protocols/cifs/shares/" + svmUuid + "/" + share + "/acls").get("records")
                .forEach(entry -> users.add(entry.get("user_or_group").asText()));
        return users;
    }

    /** Event handlers run on their own threads: polls until the check gives a value, for at most a minute. */
    private static <T> T await(Callable<T> check) throws Exception {
        // Checks first, then sleeps 500 ms between tries until 60 seconds have passed. An
        // exception from a check leaves at once with no retry.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(500)) {
            T value = check.call();
            if (value != null) {
                return value;
            }
        }
        // Reached only when every try in the minute returned null.
        throw new AssertionError("not reached within a minute");
    }
}
