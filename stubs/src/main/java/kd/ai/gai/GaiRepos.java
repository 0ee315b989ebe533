package kd.ai.gai;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.Databases;
import kd.bos.host.Orm;
import kd.bos.host.Tasks;

/**
 * Stand-in for the GPT development platform's knowledge repos: gai_repo_info objects with a "files"
 * entry. Embedding runs in the background a short while (setting "gai.embedding.delay", ms) after files
 * are added: a file whose text can be read ends "C", one that cannot ends failed "D"; the repo ends
 * "C" or, with a failed file, "D". Repo status: A new, B running, C success, D failed.
 */
final class GaiRepos {
    static final Map<Object, String> TEXTS = new ConcurrentHashMap<>();

    private GaiRepos() {
    }

    static DynamicObject repo(Object repoId) {
        return Orm.find("gai_repo_info", repoId);
    }

    static void embedLater(Object repoId) {
        Tasks.later(() -> embed(repoId), Long.getLong("gai.embedding.delay", 500L));
    }

    private static synchronized void embed(Object repoId) {
        DynamicObject repo = repo(repoId);
        if (repo == null) {
            return;
        }
        boolean failed = false;
        for (DynamicObject file : repo.getDynamicObjectCollection("files")) {
            if ("A".equals(file.getString("filestatus"))) {
                String text = read(file.getString("filepath"), file.getString("filetype"));
                file.set("filestatus", text == null ? "D" : "C");
                if (text != null) {
                    TEXTS.put(Orm.key(file.getPkValue()), text);
                }
            }
            failed |= "D".equals(file.getString("filestatus"));
        }
        repo.set("status", failed ? "D" : "C");
        Orm.save(new DynamicObject[]{repo});
    }

    /** The text of a file, or null when it cannot be read. */
    static String read(String path, String type) {
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(path)) {
            byte[] bytes = Databases.readAll(in);
            if ("pdf".equalsIgnoreCase(type)) {
                try (PDDocument document = PDDocument.load(bytes)) {
                    return new PDFTextStripper().getText(document);
                }
            }
            String text = new String(bytes, StandardCharsets.UTF_8);
            return text.contains("\uFFFD") || text.indexOf('\0') >= 0 ? null : text;
        } catch (Exception e) {
            return null;
        }
    }
}
