/*
 * Builds the parameter maps that the platform data mutex expects and passes them in one batch
 * call, either to acquire locks on a list of record ids or to release them. Both methods turn each
 * id into one map that carries the same shared group, entity and operation keys, and they return
 * the mutex's per-item result map unchanged.
 */
package kd.fi.fgptas.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexFactory;

/**
 * 互斥锁类
 *
 */
public class MutexServiceHelper {

    /**
     * 批量申请互斥锁
     *
     * @param ids         目标id集合
     * @param numberKey   单据编号key
     * @param group       组
     * @param entityKey   实体
     * @param opKey       操作
     * @param isStrict    是否严格限制
     * @param callSource  调用源
     * @return 各数据的申请结果
     */
    public static Map<String, Boolean> batchRequest(List<String> ids , String numberKey, String group, String entityKey, String opKey, boolean isStrict, String callSource) {
        // One map is built per id, in list order. A null list throws here, and an empty list
        // yields an empty batch.
        List<Map<String, Object>> mutexRequireList = new ArrayList<>(ids.size());
        for (int index = 0; index < ids.size(); index++) {
            Map<String, Object> requireParam = new HashMap<>();
            requireParam.put("dataObjId", ids.get(index));
            // Every entry gets the same number key, not a value specific to its id.
            requireParam.put("dataObjNumber", numberKey);
            requireParam.put("groupId", group);
            requireParam.put("entityKey", entityKey);
            requireParam.put("operationKey", opKey);
            // The flag is passed as the text "true" or "false", not as a Boolean.
            requireParam.put("isStrict", Boolean.valueOf(isStrict).toString());
            requireParam.put("callSource", callSource);
            mutexRequireList.add(requireParam);
        }
        DataMutex dataMutex = MutexFactory.createDataMutex();
        return dataMutex.batchrequire(mutexRequireList);
    }

    /**
     * 批量释放互斥锁
     *
     * @param ids       目标id集合
     * @param group     组
     * @param entityKey 实体
     * @param opKey     操作
     * @return 各数据的释放结果
     */
    public static Map<String, Boolean> batchRelease(List<String> ids, String group, String entityKey, String opKey){
        // Release entries carry only the id, group, entity and operation; the number, strictness
        // and call source are not sent.
        List<Map<String, Object>> mutexRequireList = new ArrayList<>(ids.size());
        for (int index = 0; index < ids.size(); index++) {
            Map<String, Object> requireParam = new HashMap<>();
            requireParam.put("dataObjId", ids.get(index));
            requireParam.put("groupId",group);
            requireParam.put("entityKey", entityKey);
            requireParam.put("operationKey", opKey);
            mutexRequireList.add(requireParam);
        }
        DataMutex dataMutex = MutexFactory.createDataMutex();
        return dataMutex.batchRelease(mutexRequireList);
    }

}
