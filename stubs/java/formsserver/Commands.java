/*
 * Stand-in replacement for the forms server that can't be had here (see FormsServer).
 * The commands of the protocol as the client speaks them (inventory app.md §6): each takes the
 * request and answers the payload of the reply envelope, or throws Failure with a status and message.
 */
package formsserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Commands {
    /** An error reply: HTTP status and the message the client shows. */
    static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** The commands served and their version (changePassword is only known to the client as v2). */
    static final Map<String, Integer> VERSIONS = new LinkedHashMap<>();
    static {
        for (String name : new String[] {"checkMissingAttachments", "clientDelta", "deviceSignIn", "getApi",
                "getDataSource", "getPdf", "getServerDetails", "getTemplate", "getTemplateScript", "signOut",
                "submitAttachment", "submitDocument"})
            VERSIONS.put(name, 1);
        VERSIONS.put("changePassword", 2);
    }

    private static final Pattern HEX_MD5 = Pattern.compile("[0-9a-f]{32}");
    private static final Pattern EXTENSION = Pattern.compile("extension=\"([A-Za-z0-9]{1,8})\"");
    private static final long DAY = 24 * 3600 * 1000L;

    private final FormsData data;
    private final Map<String, String> tokens = new ConcurrentHashMap<>(); // token -> email

    Commands(FormsData data) {
        this.data = data;
    }

    /** Hash of the command list; also sent as the commandHash header so a device knows when to re-read it. */
    static String commandHash() {
        return serverDetails().get("commandHash").asText();
    }

    /**
     * Runs one command. Answers a JsonNode (the envelope's payload) or, for getPdf, the raw bytes.
     */
    Object run(String command, String version, String method, Function<String, String> header, byte[] body)
            throws IOException {
        String name = VERSIONS.keySet().stream().filter(n -> n.equalsIgnoreCase(command)).findFirst()
                .orElseThrow(() -> new Failure(404, "Unknown command " + command));
        if (!String.valueOf(VERSIONS.get(name)).equals(version))
            throw new Failure(404, name + " version " + version + " is not supported");
        String wanted = name.equals("getServerDetails") ? "GET" : "POST";
        if (!wanted.equals(method)) throw new Failure(405, name + " takes " + wanted);
        if (name.equals("getServerDetails")) return serverDetails();
        if (name.equals("deviceSignIn")) return signIn(json(body).path("deviceProfile"));
        if (name.equals("changePassword")) return changePassword(json(body));
        String token = header.apply("X-NFS-Token");
        ObjectNode user = data.user(token == null ? null : tokens.get(token));
        if (user == null) throw new Failure(401, "Not signed in");
        if (name.equals("signOut")) {
            tokens.remove(token);
            return empty();
        }
        if (name.equals("submitAttachment")) return submitAttachment(header, body);
        JsonNode in = json(body);
        return switch (name) {
            case "clientDelta" -> clientDelta(user, in.path("deviceInventory"));
            case "getTemplate" -> getTemplates(user, in.path("templateIds"), false);
            case "getTemplateScript" -> getTemplates(user, in.path("templateIds"), true);
            case "getPdf" -> template(user, in.path("templateId").asLong()).pdf();
            case "getDataSource" -> byName(data.dataSources(), in.path("dataSourceNames"), "data source");
            case "getApi" -> byName(data.apis(), in.path("apiNames"), "API");
            case "checkMissingAttachments" -> checkMissingAttachments(in.path("hashes"));
            case "submitDocument" -> submitDocuments(user, in.path("documents"));
            default -> throw new IllegalStateException(name);
        };
    }

    static ObjectNode serverDetails() {
        ObjectNode details = empty();
        ArrayNode commands = details.putArray("commands");
        VERSIONS.forEach((name, v) -> commands.addObject().put("name", name).put("minVersion", v).put("maxVersion", v));
        return details.put("commandHash", Hashes.md5Hex(commands.toString()));
    }

    private ObjectNode signIn(JsonNode profile) throws IOException {
        String userName = profile.path("userName").asText("");
        String hash = profile.path("passwordHash").asText("");
        if (userName.isEmpty() || hash.isEmpty()) throw new Failure(400, "User name and password are required");
        ObjectNode user = data.user(userName);
        if (user == null || !FormsData.passwordHash(user).equals(hash))
            throw new Failure(401, "The user name or password is not correct");
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.get("email").asText());
        ObjectNode reply = empty().put("token", token);
        ObjectNode block = reply.putObject("user");
        for (String field : new String[] {"customerName", "lastName", "email", "firstName"})
            block.put(field, user.path(field).asText(""));
        ArrayNode ids = block.putArray("templateIds");
        data.templates(user).keySet().forEach(ids::add);
        return reply;
    }

    private ObjectNode changePassword(JsonNode in) throws IOException {
        ObjectNode user = data.user(in.path("email").asText(null));
        if (user == null || !FormsData.passwordHash(user).equals(in.path("passwordHash").asText()))
            throw new Failure(401, "The user name or current password is not correct");
        String requestDate = in.path("requestDate").asText("");
        try {
            if (Math.abs(FormsData.dateFormat().parse(requestDate).getTime() - System.currentTimeMillis()) > DAY)
                throw new Failure(400, "The request date is out of range");
        } catch (ParseException e) {
            throw new Failure(400, "The request date cannot be read");
        }
        String password;
        try {
            password = Hashes.decryptNewPassword(FormsData.passwordHash(user), requestDate, in.path("newPassword").asText(""));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new Failure(400, "The new password cannot be read");
        }
        if (password.isEmpty()) throw new Failure(400, "The new password is empty");
        String email = user.get("email").asText();
        data.setPasswordHash(email, Hashes.passwordHash(email, password));
        return empty();
    }

    /**
     * What the device must do to match the server: add what it lacks, update what differs, delete
     * what the server no longer has for this user. Templates are compared by templateHash and
     * configurationHash (which covers the PDF and the script), data sources by hash, APIs by scriptHash.
     */
    ObjectNode clientDelta(ObjectNode user, JsonNode inventory) throws IOException {
        if (!inventory.isObject()) throw new Failure(400, "deviceInventory is missing");
        ObjectNode reply = empty();
        ArrayNode script = reply.putArray("script");
        Map<String, JsonNode> held = index(inventory.path("templates"), "templateId");
        for (FormsData.Template t : data.templates(user).values()) {
            JsonNode h = held.remove(String.valueOf(t.id()));
            if (h != null && same(h, t.parameters(), "templateHash") && same(h, t.parameters(), "configurationHash"))
                continue;
            String action = h == null ? "add" : "update";
            entry(script, "FormTemplate", action, t.id()).set("parameters", t.parameters());
            if (t.script() != null) entry(script, "FormTemplateScript", action, t.id());
            else if (h != null) entry(script, "FormTemplateScript", "delete", t.id());
        }
        for (String id : held.keySet()) {
            entry(script, "FormTemplate", "delete", Long.parseLong(id));
            entry(script, "FormTemplateScript", "delete", Long.parseLong(id));
        }
        delta(script, "DataSource", data.dataSources(), index(inventory.path("dataSources"), "name"), "hash");
        delta(script, "Api", data.apis(), index(inventory.path("apis"), "name"), "scriptHash");
        return reply;
    }

    private static void delta(ArrayNode script, String type, Map<String, ObjectNode> server,
                              Map<String, JsonNode> held, String hash) {
        server.forEach((name, object) -> {
            JsonNode h = held.remove(name);
            if (h == null || !same(h, object, hash)) entry(script, type, h == null ? "add" : "update", name);
        });
        held.keySet().forEach(name -> entry(script, type, "delete", name));
    }

    private static ObjectNode entry(ArrayNode script, String type, String action, Object id) {
        ObjectNode entry = script.addObject().put("objectType", type).put("actionType", action);
        if (id instanceof Long l) entry.put("objectId", l); else entry.put("objectId", (String) id);
        entry.putObject("parameters");
        return entry;
    }

    private static Map<String, JsonNode> index(JsonNode list, String key) {
        Map<String, JsonNode> index = new HashMap<>();
        list.forEach(item -> index.put(item.path(key).asText(), item));
        return index;
    }

    private static boolean same(JsonNode a, JsonNode b, String field) {
        return a.path(field).asText().equals(b.path(field).asText());
    }

    private FormsData.Template template(ObjectNode user, long id) throws IOException {
        FormsData.Template t = data.templates(user).get(id);
        if (t == null) throw new Failure(404, "Unknown template " + id);
        return t;
    }

    /** getTemplate / getTemplateScript: keyed by "<id>". */
    private ObjectNode getTemplates(ObjectNode user, JsonNode ids, boolean script) throws IOException {
        ObjectNode reply = empty();
        for (JsonNode id : ids) {
            FormsData.Template t = template(user, id.asLong());
            if (!script) reply.set(String.valueOf(t.id()), t.json());
            else if (t.script() == null) throw new Failure(404, "Template " + t.id() + " has no script");
            else reply.putObject(String.valueOf(t.id())).put("templateId", t.id()).put("script", t.script());
        }
        return reply;
    }

    private static ObjectNode byName(Map<String, ObjectNode> objects, JsonNode names, String kind) {
        ObjectNode reply = empty();
        for (JsonNode name : names) {
            ObjectNode object = objects.get(name.asText());
            if (object == null) throw new Failure(404, "Unknown " + kind + " " + name.asText());
            reply.set(name.asText(), object);
        }
        return reply;
    }

    private ObjectNode checkMissingAttachments(JsonNode hashes) throws IOException {
        ObjectNode reply = empty();
        ArrayNode missing = reply.putArray("missingAttachments");
        Set<String> listed = new HashSet<>();
        for (JsonNode h : hashes) {
            String hash = h.path("hash").asText();
            if (!HEX_MD5.matcher(hash).matches()) throw new Failure(400, "Not an MD5 hash: " + hash);
            if (listed.add(hash) && !data.hasAttachment(hash)) missing.addObject().put("hash", hash);
        }
        return reply;
    }

    private ObjectNode submitAttachment(Function<String, String> header, byte[] body) throws IOException {
        String md5 = header.apply("Content-MD5");
        if (md5 == null || body.length == 0) throw new Failure(400, "Content-MD5 and the attachment bytes are required");
        String hash = Hashes.md5Hex(body);
        byte[] sent;
        try {
            sent = Base64.getMimeDecoder().decode(md5.trim());
        } catch (IllegalArgumentException e) {
            sent = new byte[0];
        }
        if (!HexFormat.of().formatHex(sent).equals(hash))
            throw new Failure(400, "Content-MD5 does not match the bytes received");
        String disposition = header.apply("Content-Disposition");
        Matcher extension = EXTENSION.matcher(disposition == null ? "" : disposition);
        data.storeAttachment(hash, extension.find() ? extension.group(1).toLowerCase() : null, body);
        return empty().put("hash", hash);
    }

    /** Stores each document; results are numbered like the request, a document number for each stored one. */
    private ObjectNode submitDocuments(ObjectNode user, JsonNode documents) throws IOException {
        if (!documents.isObject() || documents.isEmpty()) throw new Failure(400, "No documents");
        Map<Long, FormsData.Template> templates = data.templates(user);
        ObjectNode reply = empty();
        ObjectNode results = reply.putObject("results");
        for (Map.Entry<String, JsonNode> e : documents.properties()) {
            ObjectNode document = (ObjectNode) e.getValue();
            ObjectNode result = results.putObject(e.getKey()).put("documentName", document.path("name").asText());
            ArrayNode messages = result.putArray("messages");
            String error = null;
            FormsData.Template t = templates.get(document.path("templateId").asLong(-1));
            if (t == null) error = "Unknown template " + document.path("templateId").asText();
            for (JsonNode a : document.path("attachments"))
                if (error == null && !a.path("isDeleted").asBoolean() && !data.hasAttachment(a.path("hash").asText()))
                    error = "Attachment " + a.path("name").asText() + " has not been received";
            if (error != null) {
                result.put("isSuccessful", false);
                messages.addObject().put("message", error).put("level", "Error");
                continue;
            }
            if (!same(document, t.parameters(), "modelHash"))
                messages.addObject().put("message", "The form has changed since this document was filled in").put("level", "Warning");
            document.put("submittedBy", user.get("email").asText());
            result.put("isSuccessful", true).put("documentNumber", data.storeDocument(document));
        }
        return reply;
    }

    private static JsonNode json(byte[] body) {
        try {
            JsonNode node = FormsData.JSON.readTree(body);
            if (node != null && node.isObject()) return node;
        } catch (IOException e) {
            // answered below
        }
        throw new Failure(400, "The request body is not a JSON object");
    }

    private static ObjectNode empty() {
        return FormsData.JSON.createObjectNode();
    }
}
