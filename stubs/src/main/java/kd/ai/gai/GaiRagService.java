package kd.ai.gai;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Metadata;
import kd.bos.host.Orm;

/**
 * Stand-in for the GPT development platform's RAG service (see {@link GaiRepos}).
 */
public class GaiRagService {

    public Map<String, Object> createRepo(String paramJson) {
        JSONObject param = JSON.parseObject(paramJson);
        DynamicObject repo = new DynamicObject(Metadata.entity("gai_repo_info"));
        repo.set("name", param.getString("name"));
        repo.set("indexmethod", param.getString("indexMethod"));
        repo.set("useorg", param.get("useOrg"));
        repo.set("status", "A");
        addFiles(repo, param.getJSONArray("fileInfos"));
        repo = Orm.save(new DynamicObject[]{repo})[0];
        // Embedding in this stub only stores each readable file's text for later line matching,
        // whereas the platform's RAG service builds a retrieval index from the files.
        GaiRepos.embedLater(repo.getPkValue());
        return result(true, repo.getPkValue(), null);
    }

    public Map<String, Object> queryRepoInfo(Object repoId) {
        DynamicObject repo = GaiRepos.repo(repoId);
        if (repo == null) {
            return result(false, null, "repo " + repoId + " does not exist");
        }
        Map<String, Object> data = new HashMap<>();
        data.put("id", repo.getPkValue());
        data.put("name", repo.getString("name"));
        data.put("status", repo.getString("status"));
        data.put("indexMethod", repo.getString("indexmethod"));
        return result(true, data, null);
    }

    public Map<String, Object> queryRepoFilesInfo(Object repoId) {
        DynamicObject repo = GaiRepos.repo(repoId);
        if (repo == null) {
            return result(false, null, "repo " + repoId + " does not exist");
        }
        List<Map<String, Object>> files = new ArrayList<>();
        for (DynamicObject file : repo.getDynamicObjectCollection("files")) {
            Map<String, Object> info = new HashMap<>();
            info.put("fileId", file.getPkValue());
            info.put("fileName", file.getString("filename"));
            info.put("fileType", file.getString("filetype"));
            info.put("filePath", file.getString("filepath"));
            info.put("fileSize", file.get("filesize"));
            info.put("fileStatus", file.getString("filestatus"));
            files.add(info);
        }
        return result(true, files, null);
    }

    public Map<String, Object> addRepoFiles(String paramJson) {
        JSONObject param = JSON.parseObject(paramJson);
        DynamicObject repo = GaiRepos.repo(param.get("repoId"));
        if (repo == null) {
            return result(false, null, "repo " + param.get("repoId") + " does not exist");
        }
        addFiles(repo, param.getJSONArray("fileInfos"));
        Orm.save(new DynamicObject[]{repo});
        GaiRepos.embedLater(repo.getPkValue());
        return result(true, null, null);
    }

    public Map<String, Object> deleteRepoFiles(String paramJson) {
        JSONObject param = JSON.parseObject(paramJson);
        DynamicObject repo = GaiRepos.repo(param.get("repoId"));
        if (repo == null) {
            return result(false, null, "repo " + param.get("repoId") + " does not exist");
        }
        List<String> fileIds = new ArrayList<>();
        for (Object fileId : param.getJSONArray("fileIds")) {
            fileIds.add(Orm.key(fileId));
        }
        repo.getDynamicObjectCollection("files").removeIf(file -> fileIds.contains(Orm.key(file.getPkValue())));
        boolean failed = repo.getDynamicObjectCollection("files").stream().anyMatch(f -> "D".equals(f.getString("filestatus")));
        if (!"B".equals(repo.getString("status"))) {
            repo.set("status", failed ? "D" : "C");
        }
        Orm.save(new DynamicObject[]{repo});
        return result(true, null, null);
    }

    public Map<String, Object> deleteRepoById(Object repoId) {
        int deleted = Orm.delete("gai_repo_info", new kd.bos.orm.query.QFilter("id", "=", repoId).toArray());
        return result(deleted > 0, null, deleted > 0 ? null : "repo " + repoId + " does not exist");
    }

    private static void addFiles(DynamicObject repo, JSONArray fileInfos) {
        DynamicObjectCollection files = repo.getDynamicObjectCollection("files");
        for (int i = 0; fileInfos != null && i < fileInfos.size(); i++) {
            JSONObject info = fileInfos.getJSONObject(i);
            DynamicObject file = files.addNew();
            file.set("filename", info.getString("fileName"));
            file.set("filetype", info.getString("fileType"));
            file.set("filepath", info.getString("filePath"));
            file.set("filesize", info.get("fileSize"));
            file.set("filestatus", "A");
        }
        if (!files.isEmpty()) {
            repo.set("status", "B");
        }
    }

    static Map<String, Object> result(boolean status, Object data, String errMsg) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", status);
        result.put("data", data);
        result.put("errMsg", errMsg);
        return result;
    }
}
