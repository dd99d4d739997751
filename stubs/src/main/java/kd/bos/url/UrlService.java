// Stand-in for the platform's URL service: the domain context URL of this host (stubs/, not the real platform).
package kd.bos.url;

public class UrlService {

    /** The system property "domain.contextUrl", else http://localhost:8080/ierp. */
    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://localhost:8080/ierp");
    }
}
