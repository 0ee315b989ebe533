/*
 * Sends commands to a client-side spreadsheet control. Each public method packs its arguments into
 * maps or lists and passes them through the client view proxy, addressed by the control key, under
 * a method name the control handles. The proxy and key are captured once in the constructor and
 * shared by every call. Several setters return without sending anything on null or empty input.
 * setCellStyle first uses packageAreaStyles to reduce each area style to its non-null style fields
 * before sending.
 */
package kd.fi.fgptas.common.spread;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.orm.util.ReflectionUtils;
import kd.fi.fgptas.common.spread.command.AreasStyle;
import kd.fi.fgptas.common.spread.command.CellArea;
import kd.fi.fgptas.common.spread.command.CellStyleInfo;
import kd.fi.fgptas.common.spread.command.Workbook;
import kd.fi.fgptas.common.spread.command.Worksheet;

/**
 * 电子表格实现类
 */
public class SpreadContainer implements ISpreadContainer{
    //表格控件标识
    protected String spreadKey;
    //客户端视图代理
    protected transient IClientViewProxy clientViewProxy;

    public  SpreadContainer(IFormView view, String spreadKey) {
        // The proxy is looked up once from the view, and every later command goes through it, so
        // the view must supply an IClientViewProxy service.
        this.clientViewProxy = view.getService(IClientViewProxy.class);
        this.spreadKey = spreadKey;
    }

    /**
     * 创建Sheet页
     * @param index
     * @param name
     * @param totalRow
     * @param totalCol
     */
    public void addSheets(int index, String name, int totalRow, int totalCol) {
        Map<String, Object> params = new HashMap<String,Object>();
        Map<String, Object> fea = new HashMap<String,Object>();

        // The single sheet description is wrapped in an array under "sheets", so the control
        // receives a one-element sheet list.
        Object[] objects = new Object[]{params};
        params.put("index",index);//sheet索引
        params.put("name",name);//sheet名称
        params.put("rc",totalRow);//行数
        params.put("cc",totalCol);//列数
        fea.put("sheets",objects);
        clientViewProxy.invokeControlMethod(spreadKey, "addSheets", new Object[]{fea});
    }

    /**
     * 给表格赋值
     * @param parameters
     */
    public void upDataValue(List<Map<String, Object>> parameters){
        clientViewProxy.invokeControlMethod(spreadKey, "updataValue", new Object[]{parameters});
    }

    /**
     * 隐藏工具栏
     */
    public void closeToolbar(){
        Map<String,Boolean> parasMap = new HashMap<String,Boolean>();
        // An empty map is sent, so the command name alone tells the control to close the toolbar.
        clientViewProxy.invokeControlMethod(spreadKey, "closeToolbar", new Object[]{parasMap});
    }

    @Override
    public void setWorkbookOptions(Workbook workbookOptions) {
        clientViewProxy.invokeControlMethod(spreadKey, "setWorkbookOptions",
                new Object[]{workbookOptions});
    }

    @Override
    public void setWorksheetOptions(List<Worksheet> worksheet) {
        clientViewProxy.invokeControlMethod(spreadKey, "setWorksheetOptions",
                new Object[]{worksheet});
    }

    @Override
    public void setToolbarExpandBtnVisible(Boolean visible) {
        Map<String, Boolean> parasmap = new HashMap<String, Boolean>();
        parasmap.put("visible",visible);
        clientViewProxy.invokeControlMethod(spreadKey,
                "setExpandBtnVisible", new Object[]{parasmap});
    }

    public void lockSheets(List<Integer> sheetIndexes) {
        // No command is sent for a null or empty index list.
        if (sheetIndexes != null && sheetIndexes.size()>0) {
            clientViewProxy.invokeControlMethod(spreadKey, "lockSheet", new Object[]{sheetIndexes});
        }
    }

    @Override
    public void setColumnsWidth(List<Integer> colIndexes, int width) {
        // As with the other list-based setters, a null or empty index list sends nothing rather
        // than an empty command.
        if (colIndexes == null || colIndexes.size() == 0) {
            return;
        }

        Map<String, Object> parasMap = new HashMap<String, Object>();
        parasMap.put("index", colIndexes);
        parasMap.put("num", width);
        clientViewProxy.invokeControlMethod(spreadKey, "setColumnsWidth",
                new Object[]{parasMap});
    }

    @Override
    public void setRowsHeight(List<Integer> rowIndexes, int height) {
        if (rowIndexes == null || rowIndexes.size() == 0) {
            return;
        }

        Map<String, Object> parasMap = new HashMap<String, Object>();
        parasMap.put("index", rowIndexes);
        parasMap.put("num", height);
        clientViewProxy.invokeControlMethod(spreadKey, "setRowsHeight",
                new Object[]{parasMap});
    }

    @Override
    public void setCellStyle(List<AreasStyle> areasStyles) {
        if (areasStyles == null || areasStyles.size() == 0) {
            return;
        }

        Object paras = packageAreaStyles(areasStyles);
        // The packaged styles are null when no area has both a non-empty range and at least one
        // usable style field, and in that case no command is sent.
        if (paras != null) {
            clientViewProxy.invokeControlMethod(spreadKey, "setCellStyle", new Object[]{paras});
        }
    }

    /**
     * 将区域样式组装为控件参数，无有效样式时返回null
     */
    private Object packageAreaStyles(List<AreasStyle> areasStyles) {
        List<Object> rangestyles = new ArrayList<>();
        for (AreasStyle areasStyle : areasStyles) {
            if (areasStyle == null) {
                continue;
            }

            List<CellArea> areas = areasStyle.getRange();
            if (areas == null || areas.size() == 0) {
                continue;
            }
            //投影，cellStyleInfo有值的就传，没值不传
            CellStyleInfo cellStyleInfo = areasStyle.getStyle();
            // Only fields declared on the style object's own class are read, so fields inherited
            // from a superclass are not projected.
            Field[] fields = cellStyleInfo.getClass().getDeclaredFields();
            Map<String, Object> style = new LinkedHashMap<>();
            Map<String, Object> bls = new LinkedHashMap<>();
            for (Field field : fields) {
                String fieldname = field.getName();
                Object value = null;
                try {
                    ReflectionUtils.makeAccessible(field);
                    // A field that cannot be read keeps the value null and is skipped, exactly
                    // like an unset field.
                    value = field.get(cellStyleInfo);
                } catch (Exception e) {
                }
                if (value == null) {
                    continue;
                }
                // The border fields bls and blc are grouped into a nested map that is stored under
                // "bl" instead of at the top level of the style.
                if ("bls".equals(fieldname) || "blc".equals(fieldname)) {
                    //边框
                    bls.put(fieldname, value);
                } else if ("ha".equals(fieldname) || "va".equals(fieldname)) {
                    // -1(默认), 0(左/上), 1(居中), 2(右/下)
                    if (value instanceof Integer && (Integer) value >= 0) {
                        style.put(fieldname, value);
                    }
                } else {
                    style.put(fieldname, value);
                }
            }
            if (bls.size() > 0) {
                style.put("bl", bls);
            }

            // An area whose style has no surviving fields is left out; for example, a style whose
            // only set field is va=-1 yields an empty map and no entry.
            if (style.size() > 0 && areas.size() > 0) {
                Map<String, Object> rangestyle = new LinkedHashMap<>();
                rangestyle.put("range", areas);
                rangestyle.put("style", style);
                rangestyles.add(rangestyle);
            }
        }

        // The method returns null rather than an empty list, which tells setCellStyle to skip the
        // call.
        if (rangestyles.size() > 0) {
            return rangestyles;
        }
        return null;
    }
}
