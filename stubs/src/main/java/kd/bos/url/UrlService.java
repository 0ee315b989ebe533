package kd.bos.url;

/**
 * Stand-in for the host's url service: attachment urls under the setting "fileservice.url".
 */
public class UrlService {
    public static String getAttachmentFullUrl(String url) {
        return System.getProperty("fileservice.url", "http://localhost/ierp/attachment/download.do") + "?path=" + url;
    }
}
