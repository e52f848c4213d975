package org.lorlerix.agent.api.model;

import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

/**
 * Stand-in for the scanning agent's dependency model: the dependency file's sha1 and path, and the
 * analysis result attached to it.
 */
public class DependencyInfo {

    private final String sha1;
    private final String systemPath;
    private VulnerabilityAnalysisResult vulnerabilityAnalysisResult;

    public DependencyInfo(String sha1, String systemPath) {
        this.sha1 = sha1;
        this.systemPath = systemPath;
    }

    public String getSha1() {
        return sha1;
    }

    public String getSystemPath() {
        return systemPath;
    }

    public VulnerabilityAnalysisResult getVulnerabilityAnalysisResult() {
        return vulnerabilityAnalysisResult;
    }

    public void setVulnerabilityAnalysisResult(VulnerabilityAnalysisResult vulnerabilityAnalysisResult) {
        this.vulnerabilityAnalysisResult = vulnerabilityAnalysisResult;
    }
}
