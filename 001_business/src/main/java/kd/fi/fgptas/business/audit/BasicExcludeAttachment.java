/*
 * Decides whether an attachment must be kept out of the knowledge base, based on its size and file
 * type. On the first call it reads the limits from the file_upload attachment panel of the
 * gai_repo_upload_files form. It falls back to 50 MB and pdf, txt or json when that read fails.
 */
package kd.fi.fgptas.business.audit;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;

public class BasicExcludeAttachment implements IExcludeAttachment{

    private static final String ATT_SIZE = "size";
    private static final String ATT_TYPE = "type";

    private static final Log log = LogFactory.getLog(FGPTASAuditHelper.class);

    /**
     * 50 × 1024 × 1024 = 52,428,800 bytes.
     */
    private long maxSize = 50L * 1024 * 1024;

    private Set<String> types = new HashSet<>(Arrays.asList("pdf","txt","json"));
    private boolean init = false;

    @Override
    public boolean exclude(Map<String, Object> attachInfo) {
        if(!init){
            try{
                // The flag is set before the read, so a failed read is not retried; later calls
                // keep the defaults that the catch block restores.
                init = true;
                //从附件上传表单中读取附件大小和类型的限制
                String id = MetadataDao.getIdByNumber("gai_repo_upload_files", MetaCategory.Form);
                FormMetadata formMeta = (FormMetadata)MetadataDao.readRuntimeMeta(id,MetaCategory.Form);

                List<ControlAp<?>> items = formMeta.getItems();
                Optional<ControlAp<?>> fileUpload = items.stream().filter(item -> item.getKey().equals("file_upload")).findFirst();
                if(fileUpload.isPresent() && fileUpload.get() instanceof AttachmentPanelAp){
                    AttachmentPanelAp uploadAp = ((AttachmentPanelAp)fileUpload.get());

                    String extendName = uploadAp.getExtendName();
                    if(StringUtils.isNotBlank(extendName)){
                        // Only the whole string is trimmed, so "pdf, docx" yields " docx", and
                        // later type checks are exact and case-sensitive.
                        types = new HashSet<>(Arrays.asList(extendName.trim().split(",")));
                    }
                    // The panel value is taken as megabytes, e.g. 20 becomes 20,971,520 bytes. If
                    // no matching panel is found, the defaults stay.
                    maxSize = uploadAp.getMaxAtmSize() * 1024L * 1024L;

                }
            }catch (Exception e){
                log.error("获取gai_repo_upload_files的附件限制异常，使用默认限制。",e);
                this.maxSize = 50L * 1024 * 1024;
                this.types = new HashSet<>(Arrays.asList("pdf","txt","json"));

            }

        }


        // The size entry must be a Long for this cast to succeed.
        Long size = (Long) attachInfo.get(ATT_SIZE);
        String type = (String)attachInfo.get(ATT_TYPE);

        // A file exactly at maxSize is kept; a missing size or type, or a 60 MB pdf under the
        // default limit, is excluded.
        if(size == null
                || size > maxSize
                || type == null
                || !types.contains(type)
        ){
            log.error(String.format("文件不能关联知识库，大小：%s，最大支持：%s；文件类型：%s，支持类型:%s",
                    size + "",
                    maxSize,
                    type + "",
                    types));
            return true;
        }


        // false means the attachment may be linked.
        return false;

    }

}
