/*
 * Holds string codes for OCR result states; RETRY_OCR contains exactly the ERROR and NEW codes,
 * for membership tests on a stored code.
 */
package kd.fi.fgptas.business.audit;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class BaiduOcrResultStatus {

    public static final Set<String> RETRY_OCR = new HashSet<>(Arrays.asList("1","0"));

    public static final String ERROR = "0";

    public static final String NEW = "1";

    public static final String OK = "10";

    public static final String BROKEN = "11";

}
