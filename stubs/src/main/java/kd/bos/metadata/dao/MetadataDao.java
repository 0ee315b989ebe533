package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Metadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;

/**
 * Stand-in for the host's metadata store: forms of other apps described by the tenant data
 * ("forms": {number: {control key: {"type": "AttachmentPanelAp", "extendName", "maxAtmSize"}}}).
 */
public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        return Metadata.form(number) == null ? null : number;
    }

    /**
     * The category is ignored and a FormMetadata always comes back, while the host reads entity
     * metadata for MetaCategory.Entity.
     */
    public static FormMetadata readRuntimeMeta(String id, MetaCategory category) {
        JSONObject controls = id == null ? null : Metadata.form(id);
        if (controls == null) {
            throw new IllegalArgumentException("no metadata " + id);
        }
        FormMetadata metadata = new FormMetadata();
        for (String key : controls.keySet()) {
            JSONObject def = controls.getJSONObject(key);
            ControlAp<?> control = "AttachmentPanelAp".equals(def.getString("type")) ? def.toJavaObject(AttachmentPanelAp.class) : new ControlAp<>();
            control.setKey(key);
            metadata.getItems().add(control);
        }
        return metadata;
    }
}
