/*
 * Audits a bill's image attachments in two stages: Baidu OCR on each attachment, then one GPT
 * prompt per recognized attachment. Progress is kept in the bill audit's ocrentry rows and its
 * ocr_status field. excludeAttachment and bindAttachment reconcile the entries with the current
 * attachments and shrink the attachment list to those that still need OCR. enhance runs OCR for
 * that list and buffers the results in attachOcrList, and afterEnhance then writes them into the
 * matching entries, so afterEnhance must run after enhance on the same instance. gptCall builds
 * prompts from entries marked OK and stores the joined answers, and beforeFailureReturn and
 * beforeFinally record the error or success state and save billAudit.
 */
package kd.fi.fgptas.business.audit.strategy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.fgptas.business.audit.BaiduOcrResultStatus;
import kd.fi.fgptas.business.audit.FGPTASAuditHelper;
import kd.fi.fgptas.business.audit.OcrStatus;
import kd.fi.fgptas.business.audit.baidu.BaiDuRequestHelper;
import kd.fi.fgptas.business.audit.error.AuditErrorCode;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * OCR审核，使用服务：百度OCR+GPT接口
 */
public class OcrBillAudit extends AbsBillAudit {
	private static final Log log = LogFactory.getLog(OcrBillAudit.class);
	/**
	 * Buffer shared between enhance, which fills it, and afterEnhance, which writes it into
	 * ocrentry and then clears it.
	 */
	private final List<AttachOcr> attachOcrList;

	public OcrBillAudit() {
		super.type = BillAuditFactory.IMAGE;
		attachOcrList = new ArrayList<>();
	}

	/**
	 * 当附件增加或减少时，需要删除已经不存在的OCR分录，并跳过已识别成功的附件
	 * @param attachInfos 当前源单附件信息
	 */
	@Override
	protected void excludeAttachment(List<Map<String, Object>> attachInfos) {
		// A null or empty list records NO_ATTACHMENT but carries on with an empty local list, so
		// every existing OCR entry is removed below.
		if (attachInfos == null || attachInfos.isEmpty()) {
			log.error("no image attachment");
			result.setError(AuditErrorCode.NO_ATTACHMENT);
			attachInfos = new ArrayList<>(0);
		}
		// 附件id集合
		Set<Long> pkFromAttachInfos = attachInfos.stream()
				.map(attachInfo -> NumberUtils.toLong(attachInfo.get("attPkId") + "", 0L))
				.collect(Collectors.toSet());

		DynamicObjectCollection ocrEntry = billAudit.getDynamicObjectCollection("ocrentry");
		// An explicit iterator is used so entries can be removed during the loop without a
		// concurrent modification error.
		Iterator<DynamicObject> iterator = ocrEntry.iterator();

		while (iterator.hasNext()) {
			DynamicObject ocr = iterator.next();
			long attPK = ocr.getLong("attpk");
			String status = ocr.getString("status");
			// Example: attachments {11, 12} and entries 10 (OK), 11 (OK), 12 (ERROR) give this
			// result: entry 10 is dropped, attachment 11 leaves attachInfos so it is not
			// recognized again, and 12 stays in both.
			if (!pkFromAttachInfos.contains(attPK)) {
				iterator.remove(); // 附件不存在，删除引用
			} else if (BaiduOcrResultStatus.OK.equals(status)) {
				// This mutates the caller's list, so a non-empty attachInfos must be modifiable;
				// an attPkId that is missing or not numeric parses to 0.
				attachInfos.removeIf(attachInfo -> NumberUtils.toLong(attachInfo.get("attPkId") + "", 0L) == attPK);
			}
		}
	}
	/**
	 * bind OCR attachment to entry with fixed pattern
	 * @param attachInfos source bill attachments information
	 */
	@Override
	protected void bindAttachment(List<Map<String, Object>> attachInfos) {
		DynamicObjectCollection ocrEntry = billAudit.getDynamicObjectCollection("ocrentry");
		// Attachment keys already bound to an entry, used to add an entry only for attachments not
		// seen before.
		Set<Long> pkFromCollection = ocrEntry.stream().map(o -> o.getLong("attpk")).collect(Collectors.toSet());
		attachInfos.stream()
				.filter(attachInfo -> !pkFromCollection.contains(NumberUtils.toLong(attachInfo.get("attPkId") + "", 0L)))
				.forEach(attachInfo -> {
					DynamicObject ocr = ocrEntry.addNew();
					ocr.set("attpk", attachInfo.get("attPkId"));
					ocr.set("attachname", attachInfo.get("name"));
					ocr.set("relativepath", attachInfo.get("relativeUrl")); // record relative attach path
					ocr.set("attachurl", attachInfo.get("url")); // record attach url
					// New rows start as NEW, and their OCR fields are filled later by
					// afterEnhance.
					ocr.set("status", BaiduOcrResultStatus.NEW); // initial status
				});

		// The set is reused, now holding the keys of entries whose status is in RETRY_OCR.
		pkFromCollection.clear();
		ocrEntry.stream()
				.filter(o -> BaiduOcrResultStatus.RETRY_OCR.contains(o.getString("status"))) // statuses that need OCR again
				.map(o -> o.getLong("attpk"))
				.forEach(pkFromCollection::add);
		// Only attachments whose entry status calls for OCR again remain in the list that enhance
		// will process.
		attachInfos.removeIf(
				attachInfo -> !pkFromCollection.contains(NumberUtils.toLong(attachInfo.get("attPkId") + "", 0L)));
		if (attachInfos.isEmpty()) {
			log.info("the image attachments are ready.");
		} else {
			billAudit.set("ocr_status", OcrStatus.RUNNING.getKey());
			// Saving right away persists RUNNING before the OCR calls, and billAudit is replaced
			// by the saved object so later changes apply to it.
			billAudit = FGPTASAuditHelper.saveRequiresNew(new DynamicObject[]{billAudit})[0];
		}
	}

	/**
	 * 通过请求百度 OCR 服务获取附件的识别信息
	 * @param attachInfos 附件信息
	 */
	@Override
	public void enhance(List<Map<String, Object>> attachInfos) {
		// Each attachment gets its own request, and a failure on one does not stop the loop.
		for (Map<String, Object> attachInfo : attachInfos) {
			try {
				Map<String, Object> ocrResult = BaiDuRequestHelper.getOcr(attachInfo.get("relativeUrl") + "",
						attachInfo.get("type") + "");
				AttachOcr attachOcr = new AttachOcr(attachInfo, ocrResult);
				attachOcrList.add(attachOcr);
			} catch (Exception e) {
				// The exception is wrapped in an error_code/error_description map so the
				// attachment still gets a result record for fillEntry.
				Map<String, Object> ocrResult = new HashMap<>(2);
				ocrResult.put("error_code", "unexpected and throw");
				ocrResult.put("error_description", e.getMessage());
				AttachOcr attachOcr = new AttachOcr(attachInfo, ocrResult);
				attachOcrList.add(attachOcr);
			}
		}
	}

	@Override
	protected void afterEnhance() {
		// Nothing to write when enhance added no results.
		if (attachOcrList.isEmpty()) {
			return;
		}
		DynamicObjectCollection ocrEntry = billAudit.getDynamicObjectCollection("ocrentry");
		log.info("ocrEntry size:" + ocrEntry.size());
		for (AttachOcr attachOcr : attachOcrList) {
			fillEntry(ocrEntry, attachOcr);
		}
		// Clearing keeps a later call from applying the same results again.
		attachOcrList.clear();
	}

	/**
	 * Matches entries to the OCR result by relative path text rather than by attachment key, and
	 * updates every entry that matches; a null on both sides compares as the text "null" and so
	 * matches.
	 */
	private void fillEntry(DynamicObjectCollection ocrEntry, AttachOcr attachOcr) {
		for (DynamicObject ocr : ocrEntry) {
			Object relativePath = ocr.get("relativepath");
			Object path = attachOcr.attachInfo.get("relativeUrl");
			if (!StringUtils.equals(relativePath + "", path + "")) {
				continue;
			}
			Map<String, Object> ocrResult = attachOcr.ocrResult;
			String status;
			int diff = 0;
			if (BaiDuRequestHelper.isError(ocrResult)) {
				status = BaiduOcrResultStatus.ERROR;
			} else {
				List<Map<String, Object>> wordsResult = (List<Map<String, Object>>) ocrResult.get("words_result");
				// A missing or non-numeric words_result_num counts as 0, which marks the entry
				// ERROR.
				int num = NumberUtils.toInt(ocrResult.get("words_result_num") + "", 0);
				if (num == 0) {
					status = BaiduOcrResultStatus.ERROR; // 识别成功但是空数据，重新识别时可使用
				} else {
					status = BaiduOcrResultStatus.OK;
					// Counts the items carrying a "result" key. Example: num 5 with 3 such items
					// gives unknowncount 2; with none of them, diff stays 0.
					int realNum = wordsResult.stream().filter(r -> r.containsKey("result")).mapToInt(r -> 1).sum();
					if (realNum != 0) {
						diff = num - realNum;
					}
				}
			}
			// The raw response is stored as JSON so gptCallOne and joinOcrResponse can read
			// words_result from it again.
			ocr.set("ocrresponse_tag", SerializationUtils.toJsonString(ocrResult));
			ocr.set("status", status);
			ocr.set("unknowncount", diff);
		}
	}

	/**
	 * 对分录的OCR结果调用GPT接口，根据OCR的结果构造提示词交给GPT接口进行审核
	 */
	@Override
	public void gptCall() {
		boolean success = OcrStatus.SUCCESS.getKey().equals(billAudit.getString("ocr_status"));
		// An audit already in SUCCESS is skipped unless the context forces a rerun.
		if (!context.isForced() && success) {
			return; // do not gptcall
		}

		DynamicObject configEntity = context.getAuditConfig().getDataEntity();
		DynamicObject promptImgObject = configEntity.getDynamicObject("prompt_img");
		// An unset prompt, or a key that is not numeric, gives 0 and stops the call with
		// NO_OCR_PROMPT.
		long promptImg = promptImgObject == null ? 0L : NumberUtils.toLong(promptImgObject.getPkValue() + "", 0L);
		if (promptImg == 0) {
			result.setError(AuditErrorCode.NO_OCR_PROMPT); // 未设置ocr提示词
			log.error(configEntity.getString("name") + "[prompt_img] is not configured");
			return;
		}

		// gptCallOne returns null when no attachment got a successful GPT answer.
		String gptCallResult = gptCallOne(billAudit);
		if (gptCallResult == null) {
			result.setError(AuditErrorCode.UNEXPECTED_ERROR_BUILDER.apply("no gpt result"));
		} else {
			billAudit.set("ocr_output_tag", gptCallResult);
			billAudit.set("ocr_status", OcrStatus.SUCCESS.getKey());
		}
	}

	/**
	 * call gpt interface for a single bill audit
	 * @param ocr bill audit object
	 * @return gpt返回的结果
	 */
	private String gptCallOne(DynamicObject ocr) {
		// Sends one GPT request per OK entry. The title counter advances only on OK entries, so
		// entries OK, ERROR, OK are numbered 1 and 2.
		DynamicObjectCollection ocrEntry = ocr.getDynamicObjectCollection("ocrentry");
		StringJoiner gptBackResult = new StringJoiner("\n");
		int count = 1;
		boolean ocrCallHasSuccess = false;
		for (DynamicObject object : ocrEntry) {
			StringJoiner sj = new StringJoiner("\n");
			String status = object.getString("status");
			if (BaiduOcrResultStatus.OK.equals(status)) {
				String title = String.format(ResManager.loadKDString("附件%1$s的信息：", "OcrBillAudit_2", "fi-fgptas-business", new Object[0]), count++);
				String response = object.getString("ocrresponse_tag");
				Map<String, Object> res = SerializationUtils.fromJsonString(response, LinkedHashMap.class);
				List<Map<String, Object>> wordsResult = (List<Map<String, Object>>) res.get("words_result");
				wordsResult = Optional.ofNullable(wordsResult).orElseGet(ArrayList::new);
				// Items with "result" are preferred; only when none exist are the plain "words"
				// items used instead.
				List<Map<String, Object>> ocrResult = wordsResult.stream().filter(wr -> wr.containsKey("result")).collect(Collectors.toList());
				ocrResult = ocrResult.isEmpty() ?
						wordsResult.stream().filter(wr -> wr.containsKey("words")).collect(Collectors.toList()) : ocrResult;
				if (ocrResult.isEmpty()) {
					log.warn(object.getString("attachname") + " get ocr successfully but response is invalid");
				} // 获取的ocr文件，里面是响应内容，存在识别成功但是结果为空的情况
				// sj is new for each entry, so each prompt carries only its own attachment's text.
				sj.add(title + SerializationUtils.toJsonString(ocrResult));

				// prepare ocr call prompt arguments
				DynamicObject configEntity = context.getAuditConfig().getDataEntity();
				// The prompt reference was checked as non-null in gptCall before this method runs.
				long promptImg = NumberUtils.toLong(configEntity.getDynamicObject("prompt_img").getPkValue() + "", 0L);
				String v1 = sj.toString();
				String v2 = billAudit.getString("ocr_element");
				// A blank ocr_element falls back to a default resource text for v2.
				v2 = StringUtils.isBlank(v2) ? ResManager.loadKDString("文件中的信息", "AuditConfig_1", "fi-fgptas-business", new Object[0]) : v2;
				Map<String, String> variableMap = new HashMap<>();
				variableMap.put("v1", v1);
				variableMap.put("v2", v2);
				log.info("ocr element:" + v2 + ", ocr response:" + v1);
				// call public service to gpt
				Object[] params = new Object[]{promptImg,
						ResManager.loadKDString("输出", "OcrBillAudit_1", "fi-fgptas-business", new Object[0]),
						variableMap};
				// The prompt key, an output label and the v1/v2 variables go to the ai/gai
				// GaiPromptService syncCall service.
				Object gptResult = DispatchServiceHelper.invokeBizService("ai",
						"gai", "GaiPromptService", "syncCall", params);
				if (gptResult == null) { // 异常情况
					String attachname = object.getString("attachname");
					log.error("ocr name:" + attachname + ", gptcall response is null");
					continue;
				}
				// The JSON round trip turns whatever object comes back into a JSONObject for key
				// lookups.
				String jsonString = JSON.toJSONString(gptResult);
				JSONObject gptJsonObject = JSON.parseObject(jsonString);
				// errCode is compared with the string "0", so only a string value of "0" counts as
				// success.
				if ("0".equals(gptJsonObject.get("errCode"))) {
					// 单个ocr调用gpt成功
					String llmValue = ((Map<String, Object>) gptJsonObject.get("data")).get("llmValue") + "";
					llmValue = FGPTASAuditHelper.renderLLMValue(llmValue); // gpt返回为结构化回答格式
					String attpk = object.getString("attpk");
					// Each successful answer is preceded by a line with its attachment key.
					gptBackResult.add("attachmentid：" + attpk);
					gptBackResult.add(llmValue);
					ocrCallHasSuccess = true;
				} else {
					String attachname = object.getString("attachname");
					log.error("ocr name:" + attachname + ", gptcall response:" + jsonString);
				}
			}
		}
		// Returns null unless at least one call succeeded, so gptCall can treat null as a failure.
		return ocrCallHasSuccess && gptBackResult.length() > 0 ? gptBackResult.toString() : null;
	}

	/**
	 * Builds the same numbered attachment text as gptCallOne, but for all OK entries in one string
	 * and without calling GPT.
	 */
	public static String joinOcrResponse(DynamicObject ocr) {
		DynamicObjectCollection ocrEntry = ocr.getDynamicObjectCollection("ocrentry");
		StringJoiner sj = new StringJoiner("\n");
		int count = 1;
		for (DynamicObject object : ocrEntry) {
			String status = object.getString("status");
			if (BaiduOcrResultStatus.OK.equals(status)) {
				String title = String.format(ResManager.loadKDString("附件%1$s的信息：", "OcrBillAudit_2", "fi-fgptas-business", new Object[0]), count++);
				String response = object.getString("ocrresponse_tag");
				Map<String, Object> res = SerializationUtils.fromJsonString(response, LinkedHashMap.class);
				List<Map<String, Object>> wordsResult = (List<Map<String, Object>>) res.get("words_result");
				wordsResult = Optional.ofNullable(wordsResult).orElseGet(ArrayList::new);
				List<Map<String, Object>> result = wordsResult.stream().filter(wr -> wr.containsKey("result")).collect(Collectors.toList());
				result = result.isEmpty() ?
						wordsResult.stream().filter(wr -> wr.containsKey("words")).collect(Collectors.toList()) : result;
				if (result.isEmpty()) {
					log.warn(object.getString("attachname") + " get ocr successfully but response is invalid");
				} // 获取的ocr文件，里面是响应内容，存在识别成功但是结果为空的情况
				sj.add(title + SerializationUtils.toJsonString(result));
			}
		}
		return sj.toString();
	}

	@Override
	protected void beforeFailureReturn() {
		String errorText = SerializationUtils.toJsonString(result);
		// The serialized result is cut to its first 2000 characters before being stored in
		// ocr_error.
		errorText = errorText.length() > 2000 ? errorText.substring(0, 2000) : errorText; // 控制长度
		billAudit.set("ocr_error", errorText);
		billAudit.set("ocr_status", OcrStatus.FAIL.getKey());
	}

	@Override
	protected void beforeFinally() {
		// On success the old error is cleared. The save below runs either way and replaces
		// billAudit with the saved object.
		if (result.isSuccess()) {
			billAudit.set("ocr_error", null);
			billAudit.set("ocr_status", OcrStatus.SUCCESS.getKey());
		}
		billAudit = FGPTASAuditHelper.saveRequiresNew(new DynamicObject[]{billAudit})[0];
	}

	/**
	 * Pairs an attachment's info map with the OCR response, or the error map, that enhance got for
	 * it.
	 */
	static class AttachOcr {
		Map<String, Object> attachInfo;
		Map<String, Object> ocrResult;

		public AttachOcr(Map<String, Object> attachInfo, Map<String, Object> ocrResult) {
			this.attachInfo = attachInfo;
			this.ocrResult = ocrResult;
		}
	}
}
