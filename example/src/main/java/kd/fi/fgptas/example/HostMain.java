/*
 * Replays scenario files against the project's classes, one scenario per argument. run loads the
 * tenant through Tenant.load and hands each step to execute. execute dispatches on the step's
 * "step" kind: reflective calls or constructors, settings, SQL, services, upgrades, tasks, events,
 * opening forms and acting on their controls. A result is kept in vars under the step's "as" name.
 * Later steps refer to kept results, or to the current view, as "$name" strings, which value
 * resolves and convert turns into parameter types. After every step, printChanges prints the
 * drained ORM writes and each view state section whose printed text changed.
 */
package kd.fi.fgptas.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.TreeView;
import kd.bos.host.Databases;
import kd.bos.host.FormView;
import kd.bos.host.Forms;
import kd.bos.host.Metadata;
import kd.bos.host.Orm;
import kd.bos.host.Tasks;
import kd.bos.host.Tenant;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.fgptas.servicehelper.ServiceFactory;

/**
 * The host's part for the example: loads a scenario (tenant data, settings, steps), runs each step
 * through the project's classes as the platform would start it, and prints after each step what it
 * returned, the records it wrote and what changed on the open views.
 */
public class HostMain {
    /**
     * Static, so all HostMain instances share these two threads; "start" steps hand Runnables to
     * them, and settle waits for background work before checking results.
     */
    private static final ThreadPool BACKGROUND = ThreadPools.newFixedThreadPool("host-background", 2);
    /**
     * Step results by "as" name without the leading "$". A null result is stored too, so a later
     * "$name" gives null instead of the "no value" error.
     */
    private final Map<String, Object> vars = new HashMap<>();
    /**
     * Last printed text per "pageId/section" key, so printChanges reports a section only when its
     * text differs from the previous report.
     */
    private final Map<String, String> printed = new LinkedHashMap<>();
    /**
     * Every view met so far, in the order met; nothing removes a view from here, so closed views
     * keep being checked for changes.
     */
    private final List<FormView> views = new ArrayList<>();
    /**
     * The view that form steps and "$view", "$model" and "$pageId" act on; null until the first
     * "open" step, so a form step before one fails with NullPointerException.
     */
    private FormView current;

    /**
     * Each file gets a fresh HostMain, so vars and views start empty, but system properties set by
     * "setting" steps stay set for later scenarios in the same JVM.
     */
    public static void main(String[] args) {
        for (String arg : args) {
            new HostMain().run(Paths.get(arg));
        }
        // Ends the JVM even while BACKGROUND or other threads are still running.
        System.exit(0);
    }

    void run(Path file) {
        JSONObject scenario = Tenant.load(file);
        System.out.println("# scenario " + file.getFileName() + ": " + scenario.getString("title"));
        // Drains the writes made while loading the tenant, so the first step reports only its own
        // writes.
        Orm.drainChanges();
        JSONArray steps = scenario.getJSONArray("steps");
        for (int i = 0; i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            System.out.println();
            // Prints a heading such as "## 3. call - note", with the note part only when the step
            // has one.
            System.out.println("## " + (i + 1) + ". " + step.getString("step") + (step.containsKey("note") ? " - " + step.getString("note") : ""));
            try {
                Object result = execute(step);
                if (step.containsKey("as")) {
                    // Stored even when the result is null, which makes the name resolvable
                    // afterwards.
                    vars.put(step.getString("as"), result);
                }
                // A "call" step reports even a null result: print(null) gives "null", so the line
                // reads "returned: null".
                if (result != null || "call".equals(step.getString("step"))) {
                    System.out.println("returned: " + print(result));
                }
            } catch (Throwable e) {
                // Reflective invocation wraps the target's exception in InvocationTargetException;
                // one level is unwrapped so the plugin's own exception shows. Any Throwable is
                // caught, so the scenario goes on with the next step.
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                System.out.println("error: " + cause.getClass().getSimpleName() + ": " + cause.getMessage());
            }
            // Runs after failed steps too, so writes made before an exception are still reported.
            printChanges();
        }
    }

    private Object execute(JSONObject step) throws Exception {
        String kind = step.getString("step");
        switch (kind) {
            case "call":
                return call(step.getString("target"), step.getJSONArray("args"));
            case "new":
                return construct(step.getString("class"), step.getJSONArray("args"));
            case "setting":
                // A JVM-wide system property, visible to every thread and kept for the rest of the
                // process.
                System.setProperty(step.getString("key"), step.getString("value"));
                return null;
            case "user":
                RequestContext.get().setUserId(step.getString("id"));
                return null;
            case "sql":
                return kd.bos.db.DB.execute(kd.bos.db.DBRoute.of(step.getString("route")), step.getString("sql"));
            case "service":
                return ServiceFactory.getService(step.getString("name"));
            case "upgrade":
                return upgrade(step);
            case "task":
                AbstractTask task = (AbstractTask) newInstance(step.getString("class"));
                // Missing "params" becomes an empty map, so the task never receives null.
                task.execute(RequestContext.get(), step.getJSONObject("params") == null ? new HashMap<>() : step.getJSONObject("params"));
                return null;
            case "wait":
                Thread.sleep(step.getLongValue("ms"));
                return null;
            case "settle":
                // Defaults to a 30000 ms timeout when the step gives no "ms".
                return settle(step.containsKey("ms") ? step.getLongValue("ms") : 30000L);
            case "event":
                // The named service must implement IEventServicePlugin, otherwise the cast throws
                // ClassCastException; the event carries the step's event name, entity and key
                // list.
                return ((IEventServicePlugin) ServiceFactory.getService(step.getString("service"))).handleEvent(
                        new EntityEvent(step.getString("event"), step.getString("entity"), step.getJSONArray("keys").toJavaList(String.class)));
            case "start":
                // The target must be a "$name" holding a Runnable; it runs asynchronously, so a
                // later "settle" step is how a scenario waits for it.
                BACKGROUND.execute((Runnable) value(step.getString("target")));
                return null;
            case "print":
                // With "sql" the query goes to the given route; otherwise every field of the
                // matching entity records is selected through the ORM.
                return step.containsKey("sql") ? Databases.query(step.getString("route"), step.getString("sql"))
                        : Orm.select(step.getString("entity"), null, filters(step.getJSONArray("filters")));
            case "open":
                return open(step);
            case "gptAction": {
                Map<String, String> params = new HashMap<>();
                // Each parameter becomes a string: "$name" values are resolved first, so a var
                // holding 100 is passed as "100" and a var holding null as "null".
                step.getJSONObject("params").forEach((k, v) -> params.put(k, String.valueOf(v instanceof String && ((String) v).startsWith("$") ? value((String) v) : v)));
                return ((kd.bos.form.gpt.IGPTAction) newInstance(step.getString("class"))).invokeAction(step.getString("action"), params);
            }
            case "data":
                for (Object object : step.getJSONArray("objects")) {
                    // Each object is saved in its own one-element array, one save call per record.
                    Orm.save(new DynamicObject[]{Metadata.newObject(Metadata.entity(step.getString("entity")), (JSONObject) object)});
                }
                return null;
            case "remove":
                return Orm.delete(step.getString("entity"), filters(step.getJSONArray("filters")));
            default:
                // Any other kind is taken as a form step; formStep rejects names it does not know.
                formStep(kind, step);
                return null;
        }
    }

    /** Wait until the background work has ended and no bill audit is running; the time waited. */
    private static String settle(long timeout) throws InterruptedException {
        long start = System.currentTimeMillis();
        // Counts consecutive polls that found nothing running; any busy poll resets it to zero.
        int quiet = 0;
        // Settled needs three quiet polls in a row, 200 ms apart. The timeout is checked only
        // before each sleep, so the wait can exceed it by one poll.
        while (quiet < 3 && System.currentTimeMillis() - start < timeout) {
            Thread.sleep(200);
            boolean running = Tasks.active() > 0;
            // Reads only the two status fields of every fgptas_billaudit record; runtimestatus "1"
            // or "2", or ocr_status "B", counts as running.
            for (DynamicObject audit : Orm.select("fgptas_billaudit", "runtimestatus,ocr_status", null)) {
                running |= "1".equals(audit.getString("runtimestatus")) || "2".equals(audit.getString("runtimestatus"))
                        || "B".equals(audit.getString("ocr_status"));
            }
            quiet = running ? 0 : quiet + 1;
        }
        // Leaving the loop with fewer than three quiet polls means the timeout ended it.
        return quiet < 3 ? "still running after " + timeout + "ms" : "settled";
    }

    private Object upgrade(JSONObject step) {
        // A "service" name is looked up through ServiceFactory; otherwise "class" is instantiated
        // with its no-argument constructor.
        IUpgradeService service = (IUpgradeService) (step.containsKey("service") ? ServiceFactory.getService(step.getString("service"))
                : newInstance(step.getString("class")));
        String ver = step.getString("ver");
        Map<String, Object> results = new LinkedHashMap<>();
        // Both phases get the step's "ver" and the same fixed remaining arguments; before runs
        // first, and the LinkedHashMap keeps that order in the printout.
        results.put("before", service.beforeExecuteSqlWithResult(ver, "1", "fi", "upgrade.sql"));
        results.put("after", service.afterExecuteSqlWithResult(ver, "1", "fi", "upgrade.sql"));
        return results;
    }

    private static Object newInstance(String className) {
        try {
            // Needs an accessible no-argument constructor; any reflective failure becomes
            // IllegalArgumentException carrying the class name.
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(className, e);
        }
    }

    /** "pkg.Class.method" for a static method, "$var.method" for a method of a step's result. */
    private Object call(String target, JSONArray args) throws Exception {
        // Splits at the last dot, so "a.b.C.run" gives owner "a.b.C" and method "run". A target
        // without a dot makes substring throw StringIndexOutOfBoundsException.
        int dot = target.lastIndexOf('.');
        String owner = target.substring(0, dot);
        // A "$name" owner whose var holds null is passed on to Class.forName, which then fails
        // with ClassNotFoundException.
        Object instance = owner.startsWith("$") ? value(owner) : null;
        Class<?> type = instance != null ? instance.getClass() : Class.forName(owner);
        int count = args == null ? 0 : args.size();
        Exception last = null;
        // getMethods returns public methods, inherited ones included. List.sort is stable, so
        // overloads with equal String/Object counts keep getMethods' unspecified order.
        List<Method> methods = new ArrayList<>(java.util.Arrays.asList(type.getMethods()));
        // typed overloads before the ones taking String or Object
        methods.sort(java.util.Comparator.comparingLong(m -> java.util.Arrays.stream(m.getParameterTypes())
                .filter(t -> t == String.class || t == Object.class).count()));
        for (Method method : methods) {
            if (!method.getName().equals(target.substring(dot + 1)) || method.getParameterCount() != count
                    || (instance == null) != Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            Object[] converted = new Object[count];
            try {
                for (int i = 0; i < count; i++) {
                    converted[i] = convert(args.get(i), method.getGenericParameterTypes()[i]);
                }
            } catch (RuntimeException e) {
                last = e;
                continue;
            }
            // Needed even for public methods when the declaring class is not public, such as an
            // anonymous class; otherwise invoke throws IllegalAccessException.
            method.setAccessible(true);
            return method.invoke(instance, converted);
        }
        throw last != null ? last : new NoSuchMethodException(target + " with " + count + " arguments");
    }

    private Object construct(String className, JSONArray args) throws Exception {
        int count = args == null ? 0 : args.size();
        // Takes the first public constructor with the right argument count. The order is
        // unspecified, there is no overload ranking, and a conversion error is not retried.
        for (java.lang.reflect.Constructor<?> constructor : Class.forName(className).getConstructors()) {
            if (constructor.getParameterCount() == count) {
                Object[] converted = new Object[count];
                for (int i = 0; i < count; i++) {
                    converted[i] = convert(args.get(i), constructor.getGenericParameterTypes()[i]);
                }
                return constructor.newInstance(converted);
            }
        }
        throw new NoSuchMethodException(className + " with " + count + " arguments");
    }

    /**
     * "$view", "$model" and "$pageId" come from the current view, so "$model" with no open view
     * throws NullPointerException. Any other name drops its first character and must be a key of
     * vars.
     */
    private Object value(String name) {
        switch (name) {
            case "$view":
                return current;
            case "$model":
                return current.getModel();
            case "$pageId":
                return current.getPageId();
            default:
                if (!vars.containsKey(name.substring(1))) {
                    throw new IllegalArgumentException("no value " + name);
                }
                return vars.get(name.substring(1));
        }
    }

    /** JSON to a parameter: "$name" values, {"$class": type, "value": json}, filters, else fastjson. */
    private Object convert(Object json, Type type) throws ClassNotFoundException {
        // Checked before the parameter type, so every string starting with "$" is a reference; a
        // literal such string cannot be passed.
        if (json instanceof String && ((String) json).startsWith("$")) {
            return value((String) json);
        }
        // Picks the target class explicitly: {"$class": "java.lang.Long", "value": 5} gives a Long
        // 5 even where the parameter is Object.
        if (json instanceof JSONObject && ((JSONObject) json).containsKey("$class")) {
            return JSON.parseObject(JSON.toJSONString(((JSONObject) json).get("value")), Class.forName(((JSONObject) json).getString("$class")));
        }
        // An absent array gives an empty QFilter[], because filters treats null as no filters.
        if (type == QFilter[].class) {
            return filters((JSONArray) json);
        }
        // Matched by the exact generic type name, so only a List<QFilter> parameter gets here;
        // null stays null, and the list is a mutable ArrayList.
        if (type.getTypeName().equals("java.util.List<kd.bos.orm.query.QFilter>")) {
            return json == null ? null : new ArrayList<>(java.util.Arrays.asList(filters((JSONArray) json)));
        }
        if (type == Class.class) {
            return Class.forName(json.toString());
        }
        if (type == QFilter.class) {
            return QFilter.fromSerializedString(JSON.toJSONString(json));
        }
        // Object parameters get the parsed fastjson value unchanged, such as a JSONObject,
        // JSONArray, Integer or String.
        if (type == Object.class) {
            return json;
        }
        // Everything else round-trips through JSON text into the generic type, for example "12" to
        // Long or [1, 2] to List<Long>.
        return JSON.parseObject(JSON.toJSONString(json), type);
    }

    private static QFilter[] filters(JSONArray json) {
        List<QFilter> filters = new ArrayList<>();
        for (int i = 0; json != null && i < json.size(); i++) {
            // Each element's JSON text is handed to QFilter.fromSerializedString; the loop guard
            // turns a null array into zero filters.
            filters.add(QFilter.fromSerializedString(json.getJSONObject(i).toJSONString()));
        }
        return filters.toArray(new QFilter[0]);
    }

    private Object open(JSONObject step) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(step.getString("formId"));
        JSONObject params = step.getJSONObject("params");
        if (params != null) {
            parameter.getCustomParams().putAll(params);
        }
        // parentPageId is resolved with value, so it must be a reference such as "$pageId" that
        // yields a String.
        parameter.setParentPageId(step.containsKey("parentPageId") ? (String) value(step.getString("parentPageId")) : null);
        FormView view = step.getBooleanValue("bare") ? Forms.openBare(parameter) : Forms.open(parameter, step.getBooleanValue("behindPreOpen"));
        if (view == null) {
            // A null view is reported as the form not being shipped, and the step ends with this
            // error.
            throw new IllegalArgumentException("the project ships no form " + parameter.getFormId());
        }
        // The opened view becomes the target of later form steps and is tracked for printing.
        current = view;
        views.add(view);
        return null;
    }

    private void formStep(String kind, JSONObject step) throws Exception {
        String key = step.getString("key");
        // Form-level kinds such as confirm or setValue need no key. Control kinds without one
        // reach a null control and throw NullPointerException. A given key must exist even for
        // kinds that ignore it.
        Control control = key == null ? null : current.getControl(key);
        if (key != null && control == null) {
            throw new IllegalArgumentException("form " + current.getFormShowParameter().getFormId() + " has no control " + key);
        }
        switch (kind) {
            case "click":
                control.click();
                break;
            case "itemClick":
                control.itemClick(step.getString("item"), step.getString("operation"));
                break;
            case "hyperlink":
                ((BillList) control).hyperLinkClick(step.getString("field"), step.get("pk"));
                break;
            case "rowClick":
                ((BillList) control).rowClick(step.get("pk"));
                break;
            case "selectRows":
                ((BillList) control).select(step.getJSONArray("pks"));
                break;
            case "filterInit":
                ((FilterContainer) control).init(current.controlDefinition(key).getJSONArray("columns").toJavaList(String.class));
                break;
            case "search":
                ((FilterContainer) control).search(step.getJSONObject("filterValues"), new ArrayList<>(java.util.Arrays.asList(filters(step.getJSONArray("fastFilters")))));
                break;
            case "treeClick":
                ((TreeView) control).clickNode(step.getString("node"));
                break;
            case "treeSelect":
                ((TreeView) control).selectNodes(step.getJSONArray("nodes").toJavaList(String.class));
                break;
            case "progress":
                ((ProgressBar) control).tick();
                break;
            case "closed":
                current.fireClosedCallBack(step.getString("actionId"), step.get("data"));
                break;
            case "confirm":
                // "result" must exactly name a MessageBoxResult constant, or valueOf throws
                // IllegalArgumentException.
                current.answerConfirm(step.getString("callBackId"), MessageBoxResult.valueOf(step.getString("result")));
                break;
            case "custom":
                current.fireCustomEvent(step.getString("control"), step.getString("event"), step.getString("args"));
                break;
            case "operation":
                current.fireAfterDoOperation(step.getString("operation"));
                break;
            case "setValue":
                current.getModel().setValue(step.getString("field"), step.get("value"));
                break;
            default:
                throw new IllegalArgumentException("unknown step " + kind);
        }
    }

    /** The records written and what changed on each view the example has met. */
    private void printChanges() {
        // The LinkedHashSet drops repeated change lines and keeps first-seen order. Each line is
        // read as kind, entity and key separated by spaces; the record is looked up again to print
        // its current fields, or just the key when it no longer exists.
        for (String change : new java.util.LinkedHashSet<>(Orm.drainChanges())) {
            String[] parts = change.split(" ");
            DynamicObject object = Orm.find(parts[1], parts[2]);
            System.out.println(parts[0] + " " + parts[1] + ": " + (object == null ? parts[2] : print(object)));
        }
        // When the current view was replaced by a form shown InCurrentForm, the replacement
        // becomes current, but only if it is still open.
        if (current != null && current.getState().containsKey("replacedBy") && Forms.view(current.getState().getString("replacedBy")) != null) {
            current = Forms.view(current.getState().getString("replacedBy"));
        }
        // Picks up views that plugins opened, so their state is printed as well.
        for (FormView view : Forms.views()) {
            if (!views.contains(view)) {
                views.add(view);
            }
        }
        for (FormView view : views) {
            // Works on a clone, so adding the page cache snapshot does not write into the view's
            // own state.
            JSONObject state = (JSONObject) view.getState().clone();
            state.put("pageCache", Forms.pageCache(view.getPageId()).snapshot());
            for (Map.Entry<String, Object> section : state.entrySet()) {
                String id = view.getPageId() + "/" + section.getKey();
                String text = print(section.getValue());
                // The new text is recorded before the comparison, so an emptied section becomes
                // the new baseline without being printed.
                String old = printed.put(id, text);
                if (text.equals(old) || isEmpty(section.getValue())) {
                    continue;
                }
                // A list that only grew prints its new tail. With old ["a"] and new ["a","b"], the
                // old text minus "]" is a prefix, and substring(5) gives "b"], printed as +["b"].
                // The length check skips an old "[]".
                if (section.getValue() instanceof List && old != null && old.length() > 2 && text.startsWith(old.substring(0, old.length() - 1))) {
                    text = "+[" + text.substring(old.length());
                }
                // A "*" after the form id marks the current view.
                System.out.println("view " + view.getFormShowParameter().getFormId() + (view == current ? "*" : "")
                        + " " + section.getKey() + ": " + text);
            }
        }
    }

    private static boolean isEmpty(Object value) {
        // Only maps and collections count; null, an empty string or an empty array are not empty
        // here.
        return value instanceof Map ? ((Map<?, ?>) value).isEmpty() : value instanceof Collection && ((Collection<?>) value).isEmpty();
    }

    static String print(Object value) {
        // Repeated objects are written in full instead of as $ref, null map values are kept, and
        // dates use fastjson's default date format.
        String text = JSON.toJSONString(printable(value), SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat);
        // An object that serializes to "{}" without being a map prints as its class name, e.g. a
        // service with no getters. null prints as "null".
        return "{}".equals(text) && !(value instanceof Map) ? "<" + value.getClass().getName() + ">" : text;
    }

    private static Object printable(Object value) {
        if (value instanceof DynamicObject) {
            // DynamicObjects become JSON through Metadata, at any depth, since collections and
            // maps are walked recursively below.
            return Metadata.toJson((DynamicObject) value);
        }
        // Object arrays become lists so their DynamicObject items convert too. String[] and
        // primitive arrays are left for fastjson as they are.
        if (value instanceof Object[] && !(value instanceof String[])) {
            value = java.util.Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(printable(item));
            }
            return list;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(entry.getKey(), printable(entry.getValue()));
            }
            return map;
        }
        return value;
    }
}
