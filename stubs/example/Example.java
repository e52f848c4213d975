package example;

import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;

import org.lorlerix.agent.api.model.DependencyInfo;

import lorlerix.analysis.server.Server;
import lorlerix.analysis.vulnerabilities.VulnerabilitiesAnalysis;

/**
 * The example caller, in the place of the scanning agent. Arguments: the analysis type, the
 * service URL, the application, then the dependency files. -Dverbose=true keeps out/ and dots/.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        List<DependencyInfo> dependencies = new ArrayList<>();
        for (int i = 3; i < args.length; i++) {
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(new File(args[i]).toPath()));
            dependencies.add(new DependencyInfo(HexFormat.of().formatHex(sha1), args[i]));
        }
        Collection<DependencyInfo> results = VulnerabilitiesAnalysis.getAnalysis(args[0])
            .runAnalysis(new Server(args[1]), args[2], dependencies, Boolean.getBoolean("verbose"));
        for (DependencyInfo dependency : results) {
            System.out.println(dependency.getSystemPath() + " " + dependency.getSha1() + " "
                + new Gson().toJson(dependency.getVulnerabilityAnalysisResult().getVulnerableElements()));
        }
    }
}
