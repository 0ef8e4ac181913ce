/*
 * Contract for state read from and written to JSON, plus appended log entries.
 */
package app.log;

import org.json.JSONObject;

/** State kept as JSON, which also collects log lines. */
public interface Persistable {
    void readJson(JSONObject j);

    JSONObject writeJson(JSONObject j);

    void append(String entry);
}
