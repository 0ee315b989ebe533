/*
 * Writes one access-log row for each call, recording a GPT skill use by the current user. A new
 * fgptas_skillaccesslog record gets the skill type, the current user id and the current time, then
 * it is saved straight away.
 */
package kd.fi.fgptas.business.accesslog;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fgptas.common.enums.SkillAccessResultEnum;
import kd.fi.fgptas.common.enums.SkillInteractionModeEnum;

/**
 * GPT技能访问日志
 */
public class GPTSkillAccesslogHelper {

    private static final String ENTITY_NAME = "fgptas_skillaccesslog";

    /**
     * 记录当前用户对技能的一次访问
     *
     * @param skillType 技能类型，见SkillTypeEnum
     */
    public static void accesslog(String skillType) {
        DynamicObject accesslog = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        accesslog.set("skilltype", skillType);
        accesslog.set("user", RequestContext.get().getCurrUserId());
        accesslog.set("accesstime", new Date());
        // The interaction mode and result are fixed, so every logged access is stored as a
        // successful sidebar access whatever the caller did.
        accesslog.set("interactionmode", SkillInteractionModeEnum.SIDEBAR.getType());
        accesslog.set("result", SkillAccessResultEnum.Success.getResult());
        SaveServiceHelper.save(new DynamicObject[]{accesslog});
    }
}
