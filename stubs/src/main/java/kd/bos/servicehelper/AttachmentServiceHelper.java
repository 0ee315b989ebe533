package kd.bos.servicehelper;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileService;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;

/**
 * Stand-in for the host's attachment service: attachments are bos_attachment objects of the tenant data
 * (entity, billid, attachkey, name, relativeUrl; type and size default to the file's).
 */
public class AttachmentServiceHelper {

    /** The attachment panels of a bill that hold attachments. */
    public static Map<String, Object> getAttachmentsForApi(String formId, Object pk) {
        Map<String, Object> panels = new LinkedHashMap<>();
        for (DynamicObject attachment : rows(formId, pk, null)) {
            ((List<Object>) panels.computeIfAbsent(attachment.getString("attachkey"), k -> new ArrayList<>())).add(attachment.getPkValue());
        }
        return panels;
    }

    /**
     * includeDeleted is ignored in this stub, so every matching bos_attachment row is returned,
     * whereas the host leaves out deleted attachments when it is false.
     */
    public static Map<String, List<Map<String, Object>>> getAttachments(String formId, Object[] pks, String attachKey, boolean includeDeleted) {
        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        for (Object pk : pks) {
            List<Map<String, Object>> infos = new ArrayList<>();
            for (DynamicObject attachment : rows(formId, pk, attachKey)) {
                String relativeUrl = attachment.getString("relativeUrl");
                String name = attachment.getString("name");
                Map<String, Object> info = new HashMap<>();
                info.put("attPkId", attachment.getPkValue());
                info.put("name", name);
                info.put("type", attachment.get("type") != null ? attachment.getString("type") : name.substring(name.lastIndexOf('.') + 1));
                info.put("size", attachment.get("size") != null ? Long.valueOf(attachment.getLong("size")) : size(relativeUrl));
                info.put("relativeUrl", relativeUrl);
                info.put("url", UrlService.getAttachmentFullUrl(relativeUrl));
                infos.add(info);
            }
            result.put(String.valueOf(pk), infos);
        }
        return result;
    }

    private static List<DynamicObject> rows(String formId, Object pk, String attachKey) {
        QFilter filter = new QFilter("entity", "=", formId).and("billid", "=", pk);
        if (attachKey != null) {
            filter.and("attachkey", "=", attachKey);
        }
        return Orm.select("bos_attachment", null, filter.toArray());
    }

    private static Long size(String relativeUrl) {
        try {
            return Files.size(FileService.path(relativeUrl));
        } catch (IOException e) {
            return null;
        }
    }
}
