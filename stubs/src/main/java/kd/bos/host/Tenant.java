package kd.bos.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.mutex.DataMutex;

/**
 * Stand-in host: starts a tenant from a scenario file. The setting "baidu.stub" starts the Baidu OCR
 * stand-in on loopback and points "fgptas.baidu.ocr.url" at it. "include" names files (beside it) whose
 * tenant and settings come first; "settings" become system properties ("host.dir" is the scenario's
 * folder); "tenant" holds "entities" (see {@link Metadata}), "forms" of other apps, "data" (objects by
 * entity) and "user" (the id of the user the host runs as).
 */
public final class Tenant {
    private Tenant() {
    }

    public static JSONObject read(Path file) {
        try {
            JSONObject scenario = JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), Feature.OrderedField);
            JSONArray includes = scenario.getJSONArray("include");
            if (includes == null) {
                return scenario;
            }
            JSONObject merged = new JSONObject(true);
            for (Object include : includes) {
                merge(merged, read(file.resolveSibling(include.toString())));
            }
            merge(merged, scenario);
            return merged;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
    }

    /** Objects merge by key, arrays of entity data append, other values replace. */
    private static void merge(JSONObject into, JSONObject from) {
        for (Map.Entry<String, Object> entry : from.entrySet()) {
            Object old = into.get(entry.getKey());
            if (old instanceof JSONObject && entry.getValue() instanceof JSONObject) {
                merge((JSONObject) old, (JSONObject) entry.getValue());
            } else if (old instanceof JSONArray && entry.getValue() instanceof JSONArray && !"steps".equals(entry.getKey())) {
                ((JSONArray) old).addAll((JSONArray) entry.getValue());
            } else {
                into.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public static void load(JSONObject scenario, Path dir) {
        Orm.reset();
        Metadata.reset();
        Databases.reset();
        DataMutex.reset();
        Forms.reset();
        kd.bos.entity.cache.AppCache.reset();
        System.setProperty("host.dir", dir.toAbsolutePath().toString());
        JSONObject settings = scenario.getJSONObject("settings");
        if (settings != null) {
            for (Map.Entry<String, Object> setting : settings.entrySet()) {
                System.setProperty(setting.getKey(), String.valueOf(setting.getValue()));
            }
        }
        if (Boolean.getBoolean("baidu.stub")) {
            try {
                System.setProperty("fgptas.baidu.ocr.url", stub.baidu.OcrStubServer.start());
            } catch (IOException e) {
                throw new IllegalStateException("cannot start the OCR stand-in", e);
            }
        }
        JSONObject tenant = scenario.getJSONObject("tenant");
        if (tenant == null) {
            return;
        }
        JSONObject entities = tenant.getJSONObject("entities");
        if (entities != null) {
            for (String name : entities.keySet()) {
                Metadata.define(name, entities.getJSONObject(name));
            }
        }
        JSONObject forms = tenant.getJSONObject("forms");
        if (forms != null) {
            for (String number : forms.keySet()) {
                Metadata.defineForm(number, forms.getJSONObject(number));
            }
        }
        JSONObject data = tenant.getJSONObject("data");
        if (data != null) {
            for (String entity : data.keySet()) {
                for (Object object : data.getJSONArray(entity)) {
                    Orm.put(Metadata.newObject(Metadata.entity(entity), (JSONObject) object));
                }
            }
        }
        RequestContext context = new RequestContext();
        context.setUserId(tenant.getString("user") == null ? "0" : tenant.getString("user"));
        RequestContext.setDefault(context);
    }

    /** Read and load a scenario file. */
    public static JSONObject load(Path file) {
        JSONObject scenario = read(file);
        load(scenario, file.getParent());
        return scenario;
    }
}
