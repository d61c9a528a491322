/*
 * Stand-in replacement for the forms server that can't be had here (see FormsServer).
 * The server's data folder:
 *   users.json                  [{email, password | passwordHash, firstName, lastName, customerName, templateIds?}]
 *   templates/<id>/template.json, form.pdf, script.js (optional)
 *   datasources/<name>.json     {type, values, isIndexed?}
 *   apis/<name>.js
 *   store/                      written by the server: users.json (after a password change),
 *                               attachments/<md5 hex>[.<ext>], documents/<number>.json
 * Files are read on every request and hashed from their bytes, so an edit shows at the next sync.
 */
package formsserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.stream.Stream;

final class FormsData {
    static final ObjectMapper JSON = new ObjectMapper();

    /** A template as served: its JSON (with templateHash), PDF, script and the hashes clientDelta sends. */
    record Template(long id, ObjectNode json, byte[] pdf, String script, ObjectNode parameters) { }

    private final Path dir;
    private final Path store;

    FormsData(Path dir) {
        this.dir = dir;
        this.store = dir.resolve("store");
    }

    static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    // ---- users

    private Path usersFile() {
        Path changed = store.resolve("users.json");
        return Files.exists(changed) ? changed : dir.resolve("users.json");
    }

    synchronized ObjectNode user(String email) throws IOException {
        if (email == null) return null;
        for (JsonNode user : JSON.readTree(usersFile().toFile()))
            if (user.path("email").asText().equalsIgnoreCase(email)) return (ObjectNode) user;
        return null;
    }

    static String passwordHash(ObjectNode user) {
        return user.hasNonNull("passwordHash") ? user.get("passwordHash").asText()
                : Hashes.passwordHash(user.path("email").asText(), user.path("password").asText());
    }

    synchronized void setPasswordHash(String email, String hash) throws IOException {
        ArrayNode users = (ArrayNode) JSON.readTree(usersFile().toFile());
        for (JsonNode user : users)
            if (user.path("email").asText().equalsIgnoreCase(email))
                ((ObjectNode) user).put("passwordHash", hash).remove("password");
        Files.createDirectories(store);
        JSON.writerWithDefaultPrettyPrinter().writeValue(store.resolve("users.json").toFile(), users);
    }

    // ---- templates, data sources, APIs

    /** The templates the user is assigned (all when the user names none), by id. */
    Map<Long, Template> templates(ObjectNode user) throws IOException {
        Set<Long> assigned = new HashSet<>();
        user.path("templateIds").forEach(id -> assigned.add(id.asLong()));
        Map<Long, Template> templates = new TreeMap<>();
        for (Path folder : list(dir.resolve("templates"), "")) {
            long id = Long.parseLong(folder.getFileName().toString());
            if (assigned.isEmpty() || assigned.contains(id)) templates.put(id, template(id, folder));
        }
        return templates;
    }

    private static Template template(long id, Path folder) throws IOException {
        Path file = folder.resolve("template.json");
        byte[] bytes = Files.readAllBytes(file);
        byte[] pdf = Files.readAllBytes(folder.resolve("form.pdf"));
        Path scriptFile = folder.resolve("script.js");
        String script = Files.exists(scriptFile) ? Files.readString(scriptFile) : null;
        ObjectNode json = (ObjectNode) JSON.readTree(bytes);
        ObjectNode model = (ObjectNode) json.get("model");
        ObjectNode parameters = JSON.createObjectNode()
                .put("templateHash", Hashes.md5Hex(bytes))
                .put("pdfHash", Hashes.md5Hex(pdf))
                .put("configurationHash", Hashes.md5Hex(Hashes.md5Hex(pdf) + (script == null ? "" : Hashes.md5Hex(script))))
                .put("modelHash", Hashes.md5Hex(model.toString()));
        json.put("templateHash", parameters.get("templateHash").asText());
        model.put("templateId", id);
        if (!model.hasNonNull("modifiedDate"))
            model.put("modifiedDate", dateFormat().format(new Date(Files.getLastModifiedTime(file).toMillis())));
        return new Template(id, json, pdf, script, parameters);
    }

    /** Data sources by name: the file's object with name and hash added. */
    Map<String, ObjectNode> dataSources() throws IOException {
        Map<String, ObjectNode> sources = new TreeMap<>();
        for (Path file : list(dir.resolve("datasources"), ".json")) {
            String name = baseName(file);
            byte[] bytes = Files.readAllBytes(file);
            sources.put(name, ((ObjectNode) JSON.readTree(bytes)).put("name", name).put("hash", Hashes.md5Hex(bytes)));
        }
        return sources;
    }

    /** APIs by name: {name, script, scriptHash}. */
    Map<String, ObjectNode> apis() throws IOException {
        Map<String, ObjectNode> apis = new TreeMap<>();
        for (Path file : list(dir.resolve("apis"), ".js")) {
            String script = Files.readString(file);
            apis.put(baseName(file), JSON.createObjectNode().put("name", baseName(file))
                    .put("script", script).put("scriptHash", Hashes.md5Hex(script)));
        }
        return apis;
    }

    // ---- what devices send

    boolean hasAttachment(String hash) throws IOException {
        return list(store.resolve("attachments"), "").stream().anyMatch(f -> baseName(f).equals(hash));
    }

    synchronized void storeAttachment(String hash, String extension, byte[] bytes) throws IOException {
        Path folder = Files.createDirectories(store.resolve("attachments"));
        if (!hasAttachment(hash)) Files.write(folder.resolve(extension == null ? hash : hash + "." + extension), bytes);
    }

    /**
     * Stores a document and returns its number: a new one, or the number it was sent with when that
     * document is stored already (a resubmit; its values are merged by field name).
     */
    synchronized int storeDocument(ObjectNode document) throws IOException {
        Path folder = Files.createDirectories(store.resolve("documents"));
        int number = document.path("number").asInt(0);
        Path file = folder.resolve(number + ".json");
        if (number > 0 && Files.exists(file)) {
            ObjectNode stored = (ObjectNode) JSON.readTree(file.toFile());
            Map<String, JsonNode> values = new TreeMap<>();
            stored.path("values").forEach(v -> values.put(v.path("fieldName").asText(), v));
            document.path("values").forEach(v -> values.put(v.path("fieldName").asText(), v));
            document.putArray("values").addAll(values.values());
        } else {
            number = 1;
            for (Path f : list(folder, ".json")) number = Math.max(number, Integer.parseInt(baseName(f)) + 1);
            file = folder.resolve(number + ".json");
        }
        document.put("number", number);
        JSON.writerWithDefaultPrettyPrinter().writeValue(file.toFile(), document);
        return number;
    }

    // ---- files

    private static List<Path> list(Path folder, String suffix) throws IOException {
        if (!Files.isDirectory(folder)) return List.of();
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(f -> f.getFileName().toString().endsWith(suffix) && !f.getFileName().toString().startsWith("."))
                    .sorted().toList();
        }
    }

    private static String baseName(Path file) {
        String name = file.getFileName().toString();
        int dot = name.indexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }
}
