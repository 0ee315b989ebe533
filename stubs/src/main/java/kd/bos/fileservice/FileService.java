package kd.bos.fileservice;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Stand-in for the host's file service: a relative url is a file under the setting "fileservice.root"
 * (relative to the scenario's folder).
 */
public class FileService {
    public static Path path(String relativeUrl) {
        return Paths.get(System.getProperty("host.dir", "."), System.getProperty("fileservice.root", "files")).resolve(relativeUrl);
    }

    public InputStream getInputStream(String relativeUrl) {
        try {
            return Files.newInputStream(path(relativeUrl));
        } catch (java.io.IOException e) {
            throw new KDException(new ErrorCode("bos.file.notfound", "文件不存在：" + relativeUrl));
        }
    }
}
