package formsserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The replacement forms server over loopback HTTPS, trusted through the build's trust store. */
public class FormsServerTest {
    private static final String USER = "demo@example.com";

    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private Path data;
    private FormsServer server;
    private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private int status;

    @Before public void start() throws Exception {
        data = temp.getRoot().toPath().resolve("data");
        try (var files = Files.walk(Path.of("stubs/formsserver-data"))) {
            for (Path f : (Iterable<Path>) files::iterator)
                if (!f.toString().contains("/store")) Files.copy(f, data.resolve(Path.of("stubs/formsserver-data").relativize(f).toString()));
        }
        server = new FormsServer(data, 0, FormsServer.KEY_STORE);
    }

    @After public void stop() {
        server.close();
    }

    private JsonNode call(String command, String token, HttpRequest.BodyPublisher body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(
                "https://127.0.0.1:" + server.port() + "/services/" + command + "/json"));
        if (token != null) request.header("X-NFS-Token", token);
        if (headers.length > 0) request.headers(headers);
        HttpResponse<byte[]> response = http.send(body == null ? request.GET().build() : request.POST(body).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        status = response.statusCode();
        if (response.headers().firstValue("Content-Type").orElse("").equals("application/pdf"))
            return FormsData.JSON.createObjectNode().put("pdf", response.body());
        JsonNode envelope = FormsData.JSON.readTree(response.body());
        assertEquals(status, envelope.get("responseCode").asInt());
        return envelope.get("response");
    }

    private JsonNode post(String command, String token, String json) throws Exception {
        return call(command, token, HttpRequest.BodyPublishers.ofString(json));
    }

    private String signIn(String password) throws Exception {
        JsonNode reply = post("devicesignin/1", null, "{\"deviceProfile\":{\"userName\":\"" + USER
                + "\",\"passwordHash\":\"" + Hashes.passwordHash(USER, password) + "\"}}");
        return status == 200 ? reply.get("token").asText() : null;
    }

    private List<String> delta(String token, String inventory) throws Exception {
        List<String> entries = new ArrayList<>();
        for (JsonNode e : post("clientdelta/1", token, "{\"deviceInventory\":" + inventory + "}").get("script"))
            entries.add(e.get("objectType").asText() + " " + e.get("actionType").asText() + " " + e.get("objectId").asText());
        return entries;
    }

    @Test public void signInChecksThePasswordHash() throws Exception {
        JsonNode reply = post("devicesignin/1", null, "{\"deviceProfile\":{\"userName\":\"DEMO@example.com\",\"passwordHash\":\""
                + Hashes.passwordHash(USER, "demo") + "\"}}");
        assertEquals(200, status);
        assertEquals(USER, reply.at("/user/email").asText());
        assertEquals("[101,102]", reply.at("/user/templateIds").toString());
        assertEquals(null, signIn("wrong"));
        assertEquals(401, status);
        assertEquals("User name and password are required",
                post("devicesignin/1", null, "{\"deviceProfile\":{\"userName\":\"\"}}").get("message").asText());
        assertEquals(400, status);
    }

    @Test public void commandsNeedTheTokenUntilSignOut() throws Exception {
        post("clientdelta/1", null, "{\"deviceInventory\":{}}");
        assertEquals(401, status);
        String token = signIn("demo");
        post("clientdelta/1", token, "{\"deviceInventory\":{}}");
        assertEquals(200, status);
        post("signout/1", token, "");
        assertEquals(200, status);
        assertEquals("Not signed in", post("clientdelta/1", token, "{\"deviceInventory\":{}}").get("message").asText());
        assertEquals(401, status);
    }

    @Test public void errorRepliesCarryAMessage() throws Exception {
        assertEquals("Unknown command nosuch", post("nosuch/1", null, "{}").get("message").asText());
        assertEquals(404, status);
        assertEquals("clientDelta version 2 is not supported", post("clientdelta/2", null, "{}").get("message").asText());
        call("devicesignin/1", null, null);
        assertEquals(405, status);
        post("devicesignin/1", null, "not json");
        assertEquals(400, status);
        JsonNode details = call("getserverdetails/1", null, null);
        assertEquals(200, status);
        assertEquals(Commands.commandHash(), details.get("commandHash").asText());
        assertEquals("{\"name\":\"changePassword\",\"minVersion\":2,\"maxVersion\":2}", details.at("/commands/12").toString());
    }

    @Test public void clientDeltaAddsEverythingToAnEmptyDevice() throws Exception {
        String token = signIn("demo");
        assertEquals(List.of("FormTemplate add 101", "FormTemplateScript add 101", "FormTemplate add 102",
                "DataSource add Sites", "Api add sampleUtil"), delta(token, "{}"));
        JsonNode parameters = post("clientdelta/1", token, "{\"deviceInventory\":{}}").at("/script/0/parameters");
        assertEquals(Hashes.md5Hex(Files.readAllBytes(data.resolve("templates/101/form.pdf"))), parameters.get("pdfHash").asText());
        assertEquals(4, parameters.size());
    }

    @Test public void clientDeltaAnswersWhatChangedOnTheServer() throws Exception {
        String token = signIn("demo");
        ObjectNode inventory = FormsData.JSON.createObjectNode();
        for (JsonNode e : post("clientdelta/1", token, "{\"deviceInventory\":{}}").get("script"))
            if (e.get("objectType").asText().equals("FormTemplate"))
                inventory.withArray("templates").addObject().put("templateId", e.get("objectId").asLong())
                        .put("templateHash", e.at("/parameters/templateHash").asText())
                        .put("configurationHash", e.at("/parameters/configurationHash").asText());
        inventory.withArray("dataSources").addObject().put("name", "Sites").put("hash", Hashes.md5Hex(Files.readAllBytes(data.resolve("datasources/Sites.json"))));
        inventory.withArray("apis").addObject().put("name", "sampleUtil").put("scriptHash", Hashes.md5Hex(Files.readString(data.resolve("apis/sampleUtil.js"))));
        assertEquals(List.of(), delta(token, inventory.toString()));

        Files.writeString(data.resolve("templates/101/script.js"), "var changed = 1;");
        Files.delete(data.resolve("templates/102/template.json"));
        Files.delete(data.resolve("templates/102/form.pdf"));
        Files.delete(data.resolve("templates/102"));
        Files.writeString(data.resolve("datasources/Sites.json"), "{\"type\":\"List\",\"values\":[\"Only\"]}");
        inventory.withArray("apis").addObject().put("name", "retired").put("scriptHash", "x");
        assertEquals(List.of("FormTemplate update 101", "FormTemplateScript update 101", "FormTemplate delete 102",
                "FormTemplateScript delete 102", "DataSource update Sites", "Api delete retired"), delta(token, inventory.toString()));
    }

    @Test public void getCommandsAnswerTheDataFiles() throws Exception {
        String token = signIn("demo");
        String templateHash = post("clientdelta/1", token, "{\"deviceInventory\":{}}").at("/script/0/parameters/templateHash").asText();
        JsonNode template = post("gettemplate/1", token, "{\"templateIds\":[101]}").get("101");
        assertEquals(templateHash, template.get("templateHash").asText());
        assertEquals(101, template.at("/model/templateId").asLong());
        assertArrayEquals(Files.readAllBytes(data.resolve("templates/101/form.pdf")),
                post("getpdf/1", token, "{\"templateId\":101}").get("pdf").binaryValue());
        assertEquals(Files.readString(data.resolve("templates/101/script.js")),
                post("gettemplatescript/1", token, "{\"templateIds\":[101]}").at("/101/script").asText());
        assertEquals("North Depot", post("getdatasource/1", token, "{\"dataSourceNames\":[\"Sites\"]}").at("/Sites/values/0").asText());
        assertTrue(post("getapi/1", token, "{\"platformName\":\"Android\",\"apiNames\":[\"sampleUtil\"]}").at("/sampleUtil/script").asText().contains("sampleUtil"));
        assertEquals("Unknown template 999", post("gettemplate/1", token, "{\"templateIds\":[999]}").get("message").asText());
        assertEquals(404, status);
    }

    private JsonNode upload(String token, byte[] bytes, byte[] md5Of) throws Exception {
        return call("submitattachment/1", token, HttpRequest.BodyPublishers.ofByteArray(bytes),
                "Content-MD5", Base64.getEncoder().encodeToString(Hashes.digest("MD5", md5Of)),
                "Content-Disposition", "attachment; filename=\"upload\"; extension=\"jpg\"", "Content-Type", "image/jpeg");
    }

    @Test public void attachmentsAreStoredOnceAfterTheContentMd5Check() throws Exception {
        String token = signIn("demo");
        byte[] photo = "not really a jpeg".getBytes();
        String hash = Hashes.md5Hex(photo);
        String check = "{\"hashes\":[{\"contentType\":\"image/jpeg\",\"hash\":\"" + hash + "\"}]}";
        assertEquals(hash, post("checkmissingattachments/1", token, check).at("/missingAttachments/0/hash").asText());
        assertEquals("Content-MD5 does not match the bytes received", upload(token, photo, "other".getBytes()).get("message").asText());
        assertEquals(400, status);
        upload(token, photo, photo);
        assertEquals(200, status);
        assertArrayEquals(photo, Files.readAllBytes(data.resolve("store/attachments/" + hash + ".jpg")));
        assertEquals(0, post("checkmissingattachments/1", token, check).get("missingAttachments").size());
        post("checkmissingattachments/1", token, "{\"hashes\":[{\"hash\":\"XYZ\"}]}");
        assertEquals(400, status);
    }

    @Test public void submitDocumentNumbersStoredDocumentsAndRejectsOthers() throws Exception {
        String token = signIn("demo");
        String doc = "{\"templateId\":101,\"name\":\"Inspection 1\",\"values\":[{\"fieldName\":\"inspector\",\"value\":\"Ann\"}]}";
        JsonNode results = post("submitdocument/1", token, "{\"documents\":{\"1\":" + doc
                + ",\"2\":{\"templateId\":999,\"name\":\"Stray\"},\"3\":{\"templateId\":102,\"name\":\"With photo\","
                + "\"attachments\":[{\"name\":\"p\",\"hash\":\"0123456789abcdef0123456789abcdef\"}]}}}").get("results");
        assertTrue(results.at("/1/isSuccessful").asBoolean());
        int number = results.at("/1/documentNumber").asInt();
        assertEquals("Warning", results.at("/1/messages/0/level").asText()); // no modelHash sent
        assertEquals("Ann", FormsData.JSON.readTree(data.resolve("store/documents/" + number + ".json").toFile()).at("/values/0/value").asText());
        assertFalse(results.at("/2/isSuccessful").asBoolean());
        assertEquals("Unknown template 999", results.at("/2/messages/0/message").asText());
        assertEquals("Attachment p has not been received", results.at("/3/messages/0/message").asText());

        String again = "{\"templateId\":101,\"number\":" + number + ",\"values\":[{\"fieldName\":\"notes\",\"value\":\"ok\"}]}";
        assertEquals(number, post("submitdocument/1", token, "{\"documents\":{\"1\":" + again + "}}").at("/results/1/documentNumber").asInt());
        assertEquals(2, FormsData.JSON.readTree(data.resolve("store/documents/" + number + ".json").toFile()).get("values").size());
    }

    /** newPassword as NFChangePasswordCommandV2 makes it. */
    private static String encrypt(String oldPassword, String requestDate, String newPassword) throws Exception {
        byte[] key = Hashes.digest("SHA-256", (requestDate + new StringBuilder(requestDate).reverse()
                + HexFormat.of().formatHex(Base64.getDecoder().decode(Hashes.passwordHash(USER, oldPassword)))).getBytes("ASCII"));
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] sealed = cipher.doFinal(newPassword.getBytes("UTF-8"));
        byte[] sent = new byte[16 + sealed.length];
        System.arraycopy(iv, 0, sent, 0, 16);
        System.arraycopy(sealed, 0, sent, 16, sealed.length);
        return Base64.getEncoder().encodeToString(sent);
    }

    private JsonNode changePassword(String oldPassword, String date, String newPassword) throws Exception {
        return post("changepassword/2", null, FormsData.JSON.createObjectNode().put("email", USER)
                .put("passwordHash", Hashes.passwordHash(USER, oldPassword)).put("requestDate", date)
                .put("newPassword", encrypt(oldPassword, date, newPassword)).toString());
    }

    @Test public void changePasswordChecksTheOldHashAndDecryptsTheNewOne() throws Exception {
        String now = FormsData.dateFormat().format(new Date());
        assertEquals("The user name or current password is not correct", changePassword("wrong", now, "x").get("message").asText());
        assertEquals(401, status);
        changePassword("demo", FormsData.dateFormat().format(new Date(0)), "new pw");
        assertEquals(400, status);
        changePassword("demo", now, "new password 2");
        assertEquals(200, status);
        assertEquals(null, signIn("demo"));
        assertTrue(signIn("new password 2") != null);
        assertFalse(Files.readString(data.resolve("users.json")).contains("passwordHash"));
    }
}
