/*
 * Sends the sha1 keys of the dependencies to the service URL as a JSON array in one POST and turns
 * the JSON reply, an object from sha1 to a list of vulnerable artifacts, into an
 * AnalysisVulnerabilityElements. A status other than 200 and any I/O failure both leave as
 * WssServiceException, so callers handle one exception type.
 */
package lorlerix.analysis.server;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

import org.lorlerix.agent.client.WssServiceException;

import unnamed.VulnerableArtifact;

import lorlerix.analysis.utils.Utils;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;

/**
 * The vulnerability service: POSTs the dependencies' sha1s as a JSON array and reads back their
 * vulnerable artifacts, grouped by sha1.
 */
public class Server {

    /**
     * Kept as given; new URL parses it on every call, so a malformed value fails only then, as a
     * MalformedURLException that the IOException handler wraps.
     */
    private final String url;

    public Server(String url) {
        this.url = url;
    }

    public AnalysisVulnerabilityElements vulnerableElements(Collection dependencies) throws WssServiceException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream body = connection.getOutputStream()) {
                // Only the keys of sha1ToDependencyInfo are sent, so dependencies with equal sha1s
                // go out once: three jars, two of them identical, give a two-element array.
                body.write(new Gson().toJson(Utils.sha1ToDependencyInfo(dependencies).keySet())
                    .getBytes(StandardCharsets.UTF_8));
            }
            // A refused connection already throws IOException at getOutputStream; this check
            // covers a server that answers with an error status, and passes a null cause since no
            // exception lies behind it.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new WssServiceException("vulnerability service answered "
                    + connection.getResponseCode() + " " + connection.getResponseMessage(), null);
            }
            AnalysisVulnerabilityElements elements = new AnalysisVulnerabilityElements();
            try (InputStream answer = connection.getInputStream()) {
                // The whole body is read into a string before parsing; a body of JSON null or an
                // empty body leaves sha1ToArtifacts null.
                elements.sha1ToArtifacts = new Gson().fromJson(new String(answer.readAllBytes(), StandardCharsets.UTF_8),
                    new TypeToken<Map<String, Collection<VulnerableArtifact>>>() { }.getType());
            }
            return elements;
        } catch (IOException e) {
            throw new WssServiceException("vulnerability service failed: " + e.getMessage(), e);
        }
    }
}
