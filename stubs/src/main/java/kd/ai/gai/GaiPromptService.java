package kd.ai.gai;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Databases;
import kd.bos.host.Orm;

/**
 * Stand-in for the GPT development platform's prompt service. A prompt must be one of the platform's
 * (t_gai_prompt). The answer is computed from the input: for each element asked (a line or comma
 * separated item), the repo lines or OCR items that name it; nothing found at all gives an empty answer.
 */
public class GaiPromptService {

    /** RAG call: input holds the elements, the repos' embedded files are searched line by line. */
    public Map<String, Object> syncCallUseDynamicRepo(String paramJson) {
        JSONObject param = JSON.parseObject(paramJson);
        if (!promptExists(param.get("promptId"))) {
            return GaiRagService.result(false, null, "prompt " + param.get("promptId") + " does not exist");
        }
        List<String[]> lines = new ArrayList<>();
        for (Object repoId : param.getJSONArray("repoIds")) {
            DynamicObject repo = GaiRepos.repo(repoId);
            if (repo == null || !"C".equals(repo.getString("status"))) {
                return GaiRagService.result(false, null, "repo " + repoId + " is not ready");
            }
            for (DynamicObject file : repo.getDynamicObjectCollection("files")) {
                String text = GaiRepos.TEXTS.get(Orm.key(file.getPkValue()));
                for (String line : text == null ? new String[0] : text.split("\\r?\\n")) {
                    lines.add(new String[]{line.trim(), file.getString("filename")});
                }
            }
        }
        StringJoiner answer = new StringJoiner("\n");
        boolean found = false;
        // The answer comes from substring matching of the elements against repo file lines, with
        // no model call, unlike the platform's prompt service, which runs the prompt on a large
        // language model.
        for (String element : elements(param.getString("input"))) {
            String hit = null;
            for (String[] line : lines) {
                if (line[0].contains(element)) {
                    hit = line[0] + "<sup>" + line[1] + "</sup>";
                    break;
                }
            }
            found |= hit != null;
            answer.add(element + "：" + (hit == null ? "附件中未找到" : hit));
        }
        Map<String, Object> data = new HashMap<>();
        data.put("llmValue", found ? answer.toString() : "");
        return GaiRagService.result(true, data, null);
    }

    /** Prompt call with variables: v1 holds the OCR items of an attachment, v2 the elements. */
    public Map<String, Object> syncCall(Long promptId, String input, Map<String, String> varParams) {
        Map<String, Object> result = new HashMap<>();
        if (!promptExists(promptId)) {
            result.put("errCode", "gai.prompt.notfound");
            result.put("errMsg", "prompt " + promptId + " does not exist");
            return result;
        }
        String v1 = varParams.get("v1");
        JSONArray items = JSON.parseArray(v1.substring(v1.indexOf('：') + 1));
        StringJoiner answer = new StringJoiner("\n");
        for (String element : elements(varParams.get("v2"))) {
            StringJoiner values = new StringJoiner("、");
            for (int i = 0; i < items.size(); i++) {
                JSONObject words = items.getJSONObject(i).getJSONObject("result");
                for (String key : words == null ? new ArrayList<String>() : words.keySet()) {
                    if (key.contains(element) || element.contains(key)) {
                        values.add(words.getJSONArray(key).getJSONObject(0).getString("word"));
                    }
                }
            }
            answer.add(element + "：" + (values.length() == 0 ? "未识别" : values.toString()));
        }
        Map<String, Object> data = new HashMap<>();
        data.put("llmValue", answer.toString());
        result.put("errCode", "0");
        result.put("data", data);
        return result;
    }

    private static List<String> elements(String input) {
        List<String> elements = new ArrayList<>();
        for (String element : (input == null ? "" : input).split("[\\r\\n,，、;；]")) {
            if (!element.trim().isEmpty()) {
                elements.add(element.trim());
            }
        }
        return elements;
    }

    static boolean promptExists(Object promptId) {
        return promptId != null && !Databases.query("aidb", "select fid from t_gai_prompt where fid = " + Long.parseLong(promptId.toString())).isEmpty();
    }
}
