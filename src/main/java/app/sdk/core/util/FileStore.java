/*
 * Static helpers for UTF-8 text files addressed by folder and name, plus a lenient JSON field
 * reader that the pay code uses on server replies and saved-order text.
 */
package app.sdk.core.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileStore {

    public static void writeFile(String dir, String name, String text) throws IOException {
        File folder = new File(dir);
        // The result of mkdirs is ignored; if the folder still cannot be made, Files.write throws
        // the IOException.
        folder.mkdirs();
        Files.write(new File(folder, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static String readFile(String dir, String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    public static void deleteFile(String dir, String name) {
        // Returns nothing, so a missing file or a failed delete goes unnoticed here.
        new File(dir, name).delete();
    }

    /**
     * The key's value as a string, or null when the key is missing or the text is no JSON object.
     */
    public static String getJsonValue(String json, String key) {
        try {
            Object value = new JSONObject(json).opt(key);
            // Non-string values come back as text, so 60 gives "60", and a JSON null gives the
            // text "null".
            return value == null ? null : String.valueOf(value);
        } catch (JSONException e) {
            return null;
        }
    }
}
