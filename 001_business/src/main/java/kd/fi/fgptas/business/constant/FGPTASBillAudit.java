/*
 * String constants giving one entity's key and its field keys, so code can name that entity and
 * its fields without repeating the literals.
 */
package kd.fi.fgptas.business.constant;

//单据运行结果
public class FGPTASBillAudit {
    public static final String ENTITY_NAME = "fgptas_billaudit";

    public static final String BILL_NO = "billno";
    public static final String BILL_STATUS = "billstatus";
    public static final String RUNTIME_STATUS = "runtimestatus";
    public static final String GAI_REPO = "gairepo";
    public static final String ENTITY_OBJECT = "entityobject";
    public static final String ENTITY_ID = "entityid";
    public static final String ELEMENT = "element";
    /**
     * The OCR-related keys use an underscore ("ocr_element", "output_tag") while the other keys do
     * not, so copy these exact strings when adding keys.
     */
    public static final String OCR_ELEMENT = "ocr_element";
    public static final String CONFIG_TIME = "configtime";
    public static final String OUTPUT_TAG = "output_tag";
    public static final String OCR_OUTPUT_TAG = "ocr_output_tag";
    public static final String OCR_STATUS = "ocr_status";
}
