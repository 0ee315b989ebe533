package kd.bos.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Stand-in host: opens the forms whose metadata ships on the classpath as "forms/&lt;formId&gt;.json"
 * ({"plugins": [classes], "controls": {key: type or {"type", ...}}, "fields": {...}}, a field of
 * "type": "CheckBox" starting at false) and keeps the open views and page caches by page id for every thread.
 */
public final class Forms {
    private static final Map<String, FormView> VIEWS = new ConcurrentHashMap<>();
    private static final Map<String, PageCache> CACHES = new ConcurrentHashMap<>();

    private Forms() {
    }

    public static void reset() {
        VIEWS.clear();
        CACHES.clear();
    }

    public static FormView view(String pageId) {
        return VIEWS.get(pageId);
    }

    public static java.util.Collection<FormView> views() {
        return VIEWS.values();
    }

    /** A view of a form the project does not own (no plugins, no controls), to show dialogs from. */
    public static FormView openBare(FormShowParameter parameter) {
        parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        FormView view = new FormView(parameter, new JSONObject());
        VIEWS.put(parameter.getPageId(), view);
        return view;
    }

    static void remove(String pageId) {
        VIEWS.remove(pageId);
    }

    public static PageCache pageCache(String pageId) {
        return CACHES.computeIfAbsent(pageId, PageCache::new);
    }

    public static JSONObject metadata(String formId) {
        return resource("forms/" + formId + ".json");
    }

    /** A JSON file that the project ships on the classpath, or null. */
    static JSONObject resource(String path) {
        try (InputStream in = Forms.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : JSON.parseObject(new String(Databases.readAll(in), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Open a form as the platform does: preOpenForm (a cancel stops here, with its message in the
     * state), initialize, registerListener, afterCreateNewData, afterBindData. Without metadata: null.
     * behindPreOpen starts a try or test behind preOpenForm.
     */
    public static FormView open(FormShowParameter parameter, boolean behindPreOpen) {
        JSONObject metadata = metadata(parameter.getFormId());
        if (metadata == null) {
            return null;
        }
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        FormView view = new FormView(parameter, metadata);
        for (Object className : metadata.getJSONArray("plugins")) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className.toString()).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.getPlugins().add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plugin " + className, e);
            }
        }
        if (!behindPreOpen) {
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                PreOpenFormEventArgs args = new PreOpenFormEventArgs(view, parameter);
                plugin.preOpenForm(args);
                if (args.isCancel()) {
                    view.getState().put("cancelled", args.getCancelMessage());
                    return view;
                }
            }
        }
        VIEWS.put(parameter.getPageId(), view);
        String pageId = parameter.getPageId();
        for (int phase = 0; phase < 4 && VIEWS.containsKey(pageId); phase++) {
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                if (phase == 0) {
                    plugin.initialize();
                } else if (phase == 1) {
                    plugin.registerListener(new EventObject(view));
                } else if (phase == 2) {
                    plugin.afterCreateNewData(new EventObject(view));
                }
            }
            if (phase == 3) {
                view.updateView();
            }
        }
        return view;
    }
}
