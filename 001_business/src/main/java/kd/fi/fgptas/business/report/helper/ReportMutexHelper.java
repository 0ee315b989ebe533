/*
 * Guards report editing with a lock in the default_netctrl group on the modify operation of
 * fgptas_report, keyed by report id. viewRequire asks for the lock. If it is refused, it shows a
 * yes/no confirmation whose answer reaches the plugin under CALLBACKID_MUTEXDROP. viewRelease
 * releases the lock for the report id kept in the page cache under cache_dropmutex_wordid.
 */
package kd.fi.fgptas.business.report.helper;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.fgptas.common.helper.MutexServiceHelper;

/**
 * 财务报告编辑互斥
 */
public class ReportMutexHelper {

    private static final String GROUP = "default_netctrl";
    private static final String ENTITY_REPORT = "fgptas_report";
    private static final String OPERATION = "modify";
    private static final String CALLBACKID_MUTEXDROP = "CALLBACKID_MUTEXDROP";
    private static final String CACHE_DROPMUTEX_WORDID = "cache_dropmutex_wordid";

    /**
     * 申请报告的编辑锁，被他人占用时询问是否解除占用
     *
     * @return 是否取得编辑锁
     */
    public static boolean viewRequire(AbstractFormPlugin plugin, String wordId, String formId) {
        // The report id is passed both as the single id in the list and as the second argument.
        Map<String, Boolean> result = MutexServiceHelper.batchRequest(Collections.singletonList(wordId), wordId,
                GROUP, ENTITY_REPORT, OPERATION, false, formId);
        // Only an explicit true counts as acquired; a missing or false entry leads to the
        // confirmation instead.
        if (Boolean.TRUE.equals(result.get(wordId))) {
            return true;
        }
        plugin.getView().showConfirm(ResManager.loadKDString("报告正在被其他用户编辑，是否解除占用并进入编辑？",
                "ReportMutexHelper_0", "fi-fgptas-business"), MessageBoxOptions.YesNo,
                new ConfirmCallBackListener(CALLBACKID_MUTEXDROP, plugin));
        return false;
    }

    /**
     * 释放页面缓存中待解除占用的报告的编辑锁
     *
     * @return 是否已释放
     */
    public static boolean viewRelease(AbstractFormPlugin plugin) {
        String wordId = plugin.getView().getPageCache().get(CACHE_DROPMUTEX_WORDID);
        // With no cached id nothing is released and false is returned.
        if (StringUtils.isBlank(wordId)) {
            return false;
        }
        Map<String, Boolean> result = MutexServiceHelper.batchRelease(Collections.singletonList(wordId),
                GROUP, ENTITY_REPORT, OPERATION);
        return Boolean.TRUE.equals(result.get(wordId));
    }
}
