/*
 * Drives a report list page that shows the same report records either as a bill list grid or as a
 * card view rendered by a custom front-end control, and switches between them through a view-type
 * flag kept in the page cache ("1" for list, anything else for card). Toolbar clicks, search
 * clicks, grid hyperlinks and operate events from the card control all lead into shared
 * operations: add, view base info, delete, download and open the designer. Each of these branches
 * on the cached view type, reading the grid selection in list view and handing the request to the
 * custom control in card view. Fast-search filters are serialized into the page cache when a
 * search is clicked and re-applied in setFilter and refreshCardList. Organization permissions
 * narrow the filter options and the deletable records. Deletion is split across showConfirm and
 * confirmCallBack, with the ids parked in the page cache in between.
 */
package kd.fi.fgptas.formplugin.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.ControlContext;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.fi.fgptas.business.report.helper.ReportConfigHelper;
import kd.fi.fgptas.business.report.helper.ReportHelper;
import kd.fi.fgptas.business.report.helper.ReportMutexHelper;
import kd.fi.fgptas.common.constant.ReportConstants;
import kd.fi.fgptas.common.enums.PermissionItemEnum;
import kd.fi.fgptas.common.utils.LongUtil;
import kd.fi.fgptas.common.utils.SerializationUtil;

public class ReportListPlugin extends AbstractListPlugin implements SearchClickListener, HyperLinkClickListener, FilterContainerInitListener {

    /**
     * Common filter columns captured in filterContainerInit; resetModelComboItems reads this list,
     * so the filter container must have been initialized before a search on a "type" field
     * arrives.
     */
    private List<FilterColumn> commonFilters; //过滤条件

    protected final static String CTL_BILLLISTAP = "billlistap";
    protected final static String CTL_CUSTOMCONTROLAP = "customcontrolap";
    protected final static String CTL_TOOLBAR_AP = "toolbarap";
    protected final static String BTN_ADDNEW = "btn_addnew";
    protected final static String BTN_DEL = "btn_del";
    protected final static String BTN_REFRESH = "btn_refresh";
    protected final static String BTN_BASEINFO = "btn_baseinfo";
    protected final static String BTN_DOWNLOAD = "btn_download";
    protected final static String BTN_CLOSE = "btn_close";
    protected final static String BTN_LISTVIEW = "btn_listview";
    protected final static String BTN_CARDVIEW = "btn_cardview";
    protected final static String CALLBACKID_DEL_CONFIRM = "callbackid_del_confirm";
    protected final static String FILTERCONTAINERAP = "filtercontainerap";
    /**
     * Values that must survive between separate event calls (search, confirm, row click, view
     * switch) are kept in the page cache under these keys rather than in fields.
     */
    protected final static String CACHE_FASTQFILTERS = "fastQFilters";
    protected final static String CACHE_DELETE_PKIDS = "cache_delete_pkids";
    protected final static String CACHE_CELLCLICK_PKID = "cache_cellcllcik_pkid";
    protected final static String CACHE_DROPMUTEX_WORDID = "cache_dropmutex_wordid";
    protected final static String CACHE_VIEW_TYPE = "cache_view_type";
    private static final String VALUE = "Value";
    private static final String FIELD_NAME = "FieldName";
    /**
     * Action ids given to CloseCallBack when forms are opened from here; closedCallBack switches
     * on them to decide what to do with the returned data.
     */
    private final static String CLOSEFSP = "closefsp";
    private final static String CLOSE_REPORT_JOB_KEY = "ReportJobClose";
    /**
     * Error codes that can appear in a background job's errMsg; closedCallBack compares against
     * them to choose which agreement dialog to open.
     */
    private static final String ERR_PRIVACY = "ai.gai.50004";
    private static final String ERR_SERVICE = "ai.gai.50003";
    private static final String RESOURCE = "fi-fgptas-formplugin";
    private static final String AGREEMENTCONFIRM = "agreementConfirm";
    private static final String PRIVACYTIPFSP = "pricacytipfsp";
    private static final String TENANT_CLOSEFSP = "tenantclosefsp";

    /**
     * Binds the filter container to the fgptas_report entity and registers this plugin for its
     * init and search events, so filterContainerInit and click(SearchClickEvent) receive them.
     */
    @Override
    public void initialize() {
        super.initialize();
        FilterContainer fc = this.getControl(FILTERCONTAINERAP);
        fc.setEntityId("fgptas_report");
        fc.setBillFormId("fgptas_report");
        fc.addFilterContainerInitListener(this);
        fc.addSearchClickListener(this);
        // The context and grid are looked up once here and captured by the lambda below, which
        // runs each time the filter container binds data.
        ControlContext context = fc.getContext();
        BillList billList = this.getView().getControl(CTL_BILLLISTAP);
        // 自定义过滤条件
        fc.addAfterBindDataListener(afterBindDataEvent -> {
            List<QFilter> qFilters = context.getClientQueryFilterParameter().getQFilters();
            List<Long> selectedMainOrgIds = context.getSelectedMainOrgIds();
            // With no main organization selected no entity restriction is added; selecting orgs
            // 100 and 200, for example, adds "entity in [100, 200]" to the grid's client filters.
            if (selectedMainOrgIds.size() > 0) {
                qFilters.add(new QFilter("entity", "in", selectedMainOrgIds));
            }
            billList.setClientQueryFilterParameter(new FilterParameter(qFilters, null));
        });
    }

    @Override
    public void registerListener(EventObject e) {
        // Toolbar items are routed to itemClick, while the list/card buttons are also registered
        // as plain controls so click(EventObject) handles them outside the toolbar.
        super.registerListener(e);
        addItemClickListeners(CTL_TOOLBAR_AP);
        addClickListeners(BTN_LISTVIEW, BTN_CARDVIEW);

        // Only the grid gets hyperlink and row-click listeners, which is why hyperLinkClick can
        // cast its event to the bill-list form.
        BillList billList = this.getControl(CTL_BILLLISTAP);
        billList.addHyperClickListener(this);
        billList.addListRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Opening the page starts in list view; this also seeds CACHE_VIEW_TYPE, which the other
        // handlers read to choose between grid and card behaviour.
        changeView("1");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The view type is read first because base info needs a different path per view: the grid
        // selection in list view, or a request sent to the card control otherwise.
        String viewType = this.getPageCache().get(CACHE_VIEW_TYPE);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_ADDNEW:  // 新增
                this.addOper();
                break;
            case BTN_BASEINFO: // 查看基础信息
                if ("1".equals(viewType)) {
                    Long[] selectedIds = this.getSelectedIds();
                    this.baseInfoOper(selectedIds);
                    break;
                } else {
                    this.SendToVue(ReportHelper.dataListOperate(BTN_BASEINFO));
                    break;
                }
            case BTN_REFRESH:
                this.refreshOper();
                break;
            case BTN_LISTVIEW:  // 列表视图
                this.changeView("1");
                break;
            case BTN_CARDVIEW: // 卡片视图
                this.changeView("0");
                break;
            case BTN_CLOSE: // 退出
                this.exitOper();
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case BTN_LISTVIEW:
                changeView("1");
                break;
            case BTN_CARDVIEW:
                changeView("0");
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the grid's client filters from the custom and scheme filter values of the search,
     * caches the fast-search filters, then refreshes whichever view is active.
     */
    public void click(SearchClickEvent e) {
        super.click(e);
        BillList billList = this.getView().getControl(CTL_BILLLISTAP);
        List<QFilter> fastQFilters = e.getFastQFilters();
        List<QFilter> clientQFilter = new ArrayList<>();
        List<Map<String, List<Object>>> customfilter = (List<Map<String, List<Object>>>) e.getFilterValues().get("customfilter");
        List<Map<String, List<Object>>> schemefilter = (List<Map<String, List<Object>>>) e.getFilterValues().get("schemefilter");
        //特色方案过滤条件
        if (null != customfilter) {
            for (Map<String, List<Object>> filter : customfilter) {
                // Each filter entry carries its field name as the first element of "FieldName" and
                // its choices in "Value"; blank choices are dropped, and except for "enable" every
                // value is parsed as a long, so ["12", ""] on entity becomes [12].
                String fieldName = (String) filter.get(FIELD_NAME).get(0);
                List<Object> value = filter.get(VALUE).stream().filter(v -> StringUtils.isNotEmpty(v + "")).map(v -> fieldName.equals("enable") ? v : Long.valueOf(v + "")).collect(Collectors.toList());
                // A selection on a "type" field rebuilds the model combo items before the filter
                // is added; an empty type selection rebuilds it from all templates the user may
                // see.
                if (fieldName.contains("type")) resetModelComboItems(value);
                if (null != value && value.size() > 0) {
                    clientQFilter.add(new QFilter(fieldName, "in", value));
                } else {
                    //获取全部
                    if (fieldName.contains("entity")) {
                        long userId = RequestContext.get().getCurrUserId();
                        HasPermOrgResult reportItemViewPerm = PermissionServiceHelper.getAllPermOrgs(userId, null, "fgptas", "fgptas_report_list", PermissionItemEnum.QUERY.getId());
                        if (!reportItemViewPerm.hasAllOrgPerm()) {
                            clientQFilter.add(new QFilter(fieldName, "in", reportItemViewPerm.getHasPermOrgs()));
                        }
                    }
                }
            }
            // The scheme loop below keeps appending to the same clientQFilter list, so when both
            // filter groups are present the second set call carries both.
            billList.setClientQueryFilterParameter(new FilterParameter(clientQFilter, null));
        }
        //普通过滤过滤条件
        if (null != schemefilter) {
            for (Map<String, List<Object>> filter : schemefilter) {
                String fieldName = (String) filter.get(FIELD_NAME).get(0);
                List<Object> value = filter.get(VALUE).stream().filter(v -> StringUtils.isNotEmpty(v + "")).collect(Collectors.toList());
                if (null != value && value.size() > 0) {
                    clientQFilter.add(new QFilter(fieldName, "in", value));
                } else {
                    //获取全部
                    if (fieldName.contains("entity")) {
                        long userId = RequestContext.get().getCurrUserId();
                        HasPermOrgResult reportItemViewPerm = PermissionServiceHelper.getAllPermOrgs(userId, null, "fgptas", "fgptas_report_list", PermissionItemEnum.QUERY.getId());
                        if (!reportItemViewPerm.hasAllOrgPerm()) {
                            clientQFilter.add(new QFilter(fieldName, "in", reportItemViewPerm.getHasPermOrgs()));
                        }
                    }
                }
            }
            billList.setClientQueryFilterParameter(new FilterParameter(clientQFilter, null));
        }
        //快速搜索过滤条件
        IPageCache pageCache = getPageCache();
        // Cached as JSON so setFilter and refreshCardList can re-apply the fast-search filters in
        // later calls; clearing the search removes them so stale terms are not reused.
        if (!CollectionUtils.isEmpty(fastQFilters)) {
            // 快速搜索过滤条件进行缓存
            pageCache.put(CACHE_FASTQFILTERS, SerializationUtil.toQFilterListJson(fastQFilters));
        } else {
            pageCache.remove(CACHE_FASTQFILTERS);
        }
        this.refreshOper();
    }


    //重置类型过滤
    private void resetModelComboItems(List<Object> value) {
        DynamicObjectCollection models;
        if (null != value && value.size() > 0) {
            QFilter[] qFilters = new QFilter[]{new QFilter("reporttype", "in", value), new QFilter("enable", "=", "1"), new QFilter("status", "=", "C")};
            models = QueryServiceHelper.query("fgptas_fireport_template", "id,name", qFilters);
        } else {
            long userId = RequestContext.get().getCurrUserId();
            HasPermOrgResult reportItemViewPerm = PermissionServiceHelper.getAllPermOrgs(userId, null, "fgptas", "fgptas_report_list", PermissionItemEnum.QUERY.getId());
            QFilter[] qFilters = new QFilter[]{reportItemViewPerm.hasAllOrgPerm() ? null : new QFilter("createorg", "in", reportItemViewPerm.getHasPermOrgs()), new QFilter("enable", "=", "1"), new QFilter("status", "=", "C")};
            models = QueryServiceHelper.query("fgptas_fireport_template", "id,name", qFilters);
        }
        // Takes the first common filter column whose field name contains "model"; get() throws if
        // no such column exists.
        CommonFilterColumn filterColumn = (CommonFilterColumn) commonFilters.stream().filter(a -> a.getFieldName().contains("model")).findFirst().get();
        List<ComboItem> retComboItems = new ArrayList<>(16);
        for (DynamicObject row : models) {
            // Combo values are template ids as strings with the template names as captions, so the
            // later filter on this field compares ids.
            retComboItems.add(new ComboItem(new LocaleString(row.getString("name")), row.getString("id")));
        }
        filterColumn.setComboItems(retComboItems);
    }

    /**
     * Keeps the common filter columns for later combo rebuilding and, for users without all-org
     * permission, replaces the entity column's options with only the orgs they may query, loaded
     * by id from bos_org.
     */
    @Override
    public void filterContainerInit(FilterContainerInitEvent event) {
        this.commonFilters = event.getCommonFilterColumns();
        long userId = RequestContext.get().getCurrUserId();
        HasPermOrgResult reportItemViewPerm = PermissionServiceHelper.getAllPermOrgs(userId, null, "fgptas", "fgptas_report_list", PermissionItemEnum.QUERY.getId());
        if (!reportItemViewPerm.hasAllOrgPerm()) {
            // Takes the first column whose field name contains "entity"; get() throws if the
            // container has none.
            CommonFilterColumn filterColumn = (CommonFilterColumn) commonFilters.stream().filter(a -> a.getFieldName().contains("entity")).findFirst().get();
            DynamicObject[] objects = BusinessDataServiceHelper.load("bos_org", "id,name", new QFilter("id", "in", reportItemViewPerm.getHasPermOrgs()).toArray());
            List<ComboItem> retComboItems = new ArrayList<>(16);
            for (DynamicObject row : objects) {
                retComboItems.add(new ComboItem(new LocaleString(row.getString("name")), row.getString("id")));
            }
            filterColumn.setComboItems(retComboItems);
        }
    }

    /**
     * 初始化过滤条件
     *
     * @param e
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // Runs for the grid's query (refreshBillList also registers it), adding any cached
        // fast-search filters to the event's filter list.
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        String fastQFiltersJson = this.getPageCache().get(CACHE_FASTQFILTERS);
        // 增加快速搜索过滤条件
        if (StringUtils.isNotEmpty(fastQFiltersJson)) {
            List<QFilter> fastQFilters = SerializationUtil.fromQFilterListJson(fastQFiltersJson);
            // 快速搜索没有值，则取消该过滤条件
            if (!CollectionUtils.isEmpty(fastQFilters)) {
                qFilters.addAll(fastQFilters);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        switch (actionId) {
            case "fgptas_report":
                // A null return means the report form was closed without saving, so no success
                // message or refresh is shown.
                if (e.getReturnData() == null) {
                    return;
                }
                getView().showSuccessNotification(ResManager.loadKDString("保存成功", "ReportListPlugin_0", RESOURCE));
                refreshOper();
                break;

            case CLOSEFSP:
                getView().invokeOperation("refresh");
                break;
            case TENANT_CLOSEFSP:
                // With no returned data the whole list page is closed; any return triggers a
                // refresh operation instead.
                if (null == e.getReturnData()) {
                    getView().close();
                } else {
                    getView().invokeOperation("refresh");
                }
                break;
            case PRIVACYTIPFSP:// 提示隐私协议
                // Returning data from the privacy tip opens the user agreement; closing it without
                // data does nothing further.
                if (null != e.getReturnData()) {
                    this.openDialog("gai_privacy_agreement", "userAgreement", CLOSEFSP);
                }
                break;
            case CLOSE_REPORT_JOB_KEY:
                // The job close returns a map whose "taskinfo" is TaskInfo JSON, and that task's
                // data is itself JSON holding either "errMsg" or "msg"; errMsg is checked first,
                // so a task with both shows only the error path.
                Map<String, String> data = (Map<String, String>) e.getReturnData();
                if (ObjectUtils.isEmpty(data)) {
                    return;
                }
                TaskInfo taskinfo = JSONObject.parseObject(data.get("taskinfo"), TaskInfo.class);
                JSONObject feedBackMsg = JSONObject.parseObject(taskinfo.getData());
                if (feedBackMsg.containsKey("errMsg")) {
                    // 若隐私声明，则展示隐私声明
                    if (ERR_PRIVACY.equals(feedBackMsg.getString("errMsg"))) {
                        this.openDialog("fgptas_privacy_tip", "", PRIVACYTIPFSP);
                        // 若无授权和协议，则弹出协议提示框
                    } else if (ERR_SERVICE.equals(feedBackMsg.getString("errMsg"))) {
                        openDialog("gai_privacy_agreement", "tenantAgreement", CLOSEFSP);
                    } else {
                        getView().showErrorNotification(feedBackMsg.getString("errMsg"));
                    }
                } else if (feedBackMsg.containsKey("msg")) {
                    getView().showTipNotification(feedBackMsg.getString("msg"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows a modal agreement or tip form, passing the agreement type and tip text as custom
     * params; its return is routed back to closedCallBack under the given actionId.
     */
    public void openDialog(String dialogType, String agreeType, String actionId) {
        //设置标签存储，标识隐私协议弹框已触发过
        this.getView().getPageCache().put("showAgreement", "true");
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(dialogType);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("agreementType", agreeType);
        fsp.setCustomParam("htmlTip", ResManager.loadKDString("您尚未签署GPT隐私政策，建议您通过隐私政策详情进行签署，以完整体验GPT财务助手功能。", "PrivacyTipPlugin_1", RESOURCE));
        fsp.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(fsp);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case CALLBACKID_DEL_CONFIRM:  // 删除数据
                if (e.getResult().equals(MessageBoxResult.Yes)) {
                    // Only a Yes answer proceeds to deleteResult, which reads the ids that
                    // deleteOper parked in CACHE_DELETE_PKIDS.
                    this.deleteResult();
                }
                break;
            case "CALLBACKID_MUTEXDROP":  // 多人编辑进入设计器界面解除保存二次校验
                if (e.getResult().equals(MessageBoxResult.Yes)) {
                    // After the other holder's edit lock is released, the report id cached by
                    // hyperLinkClick is reopened; a missing or non-positive id opens nothing.
                    if (ReportMutexHelper.viewRelease(this)) {
                        // 释放成功后，重新点开
                        Long wordId = LongUtil.toLong(getPageCache().get(CACHE_DROPMUTEX_WORDID));
                        if (wordId != null && wordId > 0) {
                            this.openDesignView(wordId);
                        }
                    }

                }
                break;

            case AGREEMENTCONFIRM:
                // Cancelling the agreement confirmation closes the whole list page.
                if (MessageBoxResult.Cancel.equals(e.getResult())) {
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // 获取点击的行数据
        BillListHyperLinkClickEvent e = (BillListHyperLinkClickEvent) evt;
        String fieldName = e.getFieldName();
        ListSelectedRow currentRow = e.getCurrentRow();
        if (currentRow == null) {
            return;
        }

        // The row's primary key is the report id, used both for the designer tab id and the model
        // lookup.
        Long wordId = (Long) currentRow.getPrimaryKeyValue();
        IFormView mainPageView = this.getView().getMainView();

        if ("number".equals(fieldName)) {
            String formId = "fgptas_report_design";
            // The tab id is this page's id plus the report id (e.g. "abc" and 42 give "abc42"), so
            // a second click on the same report reactivates its open tab instead of opening
            // another.
            String pageId = getDesignPageId(wordId);

            if (mainPageView != null && mainPageView.getView(pageId) != null) {
                // 同一个文档，再次打开当前页签
                IFormView childFormView = mainPageView.getView(pageId);
                childFormView.activate();
                this.getView().sendFormAction(childFormView);
            } else {
                // 检查解除是否已释放其他操作占用，未占用再触发进入当前操作占用
                if (ReportMutexHelper.viewRequire(this, String.valueOf(wordId), formId)) {
                    this.openDesignView(wordId);
                } else {
                    this.getPageCache().put(CACHE_DROPMUTEX_WORDID, String.valueOf(wordId));
                }
            }

        } else if ("model_name".equals(fieldName)) {
            // 打开案例模型
            DynamicObject model = BusinessDataServiceHelper.loadSingle(wordId, "fgptas_report", "model");
            BaseShowParameter showParam = new BaseShowParameter();
            showParam.setFormId("fgptas_fireport_template");
            showParam.setPkId(model.getDynamicObject("model").getLong("id"));
            showParam.setStatus(OperationStatus.VIEW);
            showParam.setCloseCallBack(new CloseCallBack(this, "editClose"));
            showParam.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParam);
        }
    }

    @Override
    public void listRowClick(ListRowClickEvent args) {
        super.listRowClick(args);
        // An empty string is cached when no row or key is present, which afterDoOperation then
        // treats as no report to show.
        String pkId = "";
        if (args.getCurrentListSelectedRow() != null && args.getCurrentListSelectedRow().getPrimaryKeyValue() != null) {
            pkId = args.getCurrentListSelectedRow().getPrimaryKeyValue().toString();
        }
        this.getPageCache().put(CACHE_CELLCLICK_PKID, pkId);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String viewType = this.getPageCache().get(CACHE_VIEW_TYPE);
        // The "donothing" operation opens the visualization for the last clicked row cached by
        // listRowClick, not for the checked rows.
        if ("donothing".equals(e.getOperateKey())) {
            // 点击可视化时增加判断逻辑
            Long wordId = LongUtil.toLong(getPageCache().get(CACHE_CELLCLICK_PKID));
            if (wordId != null && wordId > 0) {
                DynamicObject word = ReportHelper.getWord(wordId);
                IFormView mainPageView = this.getView().getMainView();
                IFormView parentView = this.getView().getParentView();
                String formId = "fatvs_aiword_reportshow";
                // Unlike the designer, this tab id is the report id plus the form id with no page
                // prefix, so the same report's visualization tab is reused across list pages.
                String pageId = wordId + formId;
                if (mainPageView != null && mainPageView.getView(pageId) != null) {
                    // 同一个文档，再次打开当前页签
                    IFormView childFormView = mainPageView.getView(pageId);
                    childFormView.activate();
                    this.getView().sendFormAction(childFormView);
                } else {
                    String tips = ResManager.loadKDString("可视化", "ReportListPlugin_1", "fi-fgptas-formplugin");
                    Map<String, Object> customParams = new HashMap<>(8);
                    customParams.put("wordId", wordId);
                    FormShowParameter formShowParameter = new FormShowParameter();
                    formShowParameter.setFormId(formId);
                    formShowParameter.setCustomParams(customParams);
                    formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    formShowParameter.setCaption(word.getString("name") + "-" + tips);
                    formShowParameter.setPageId(pageId);
                    // The visualization tab is only opened through the parent view; without a
                    // parent nothing is shown.
                    if (parentView != null) {
                        parentView.showForm(formShowParameter);
                        this.getView().sendFormAction(parentView);
                    }
                }
            }
        } else if ("download".equals(e.getOperateKey())) {
            // Download and delete follow the same view-type split as base info: grid selection in
            // list view, otherwise a request to the card control.
            if ("1".equals(viewType)) {
                Long[] selectedIds = this.getSelectedIds();
                this.downloadOper(selectedIds);
            } else {
                this.SendToVue(ReportHelper.dataListOperate(BTN_DOWNLOAD));
            }
        } else if ("delete".equals(e.getOperateKey())) {
            if ("1".equals(viewType)) {
                Long[] selectedIds = this.getSelectedIds();
                this.deleteOper(selectedIds);
            } else {
                this.SendToVue(ReportHelper.dataListOperate(BTN_DEL));
            }
        }
    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        String eventName = evt.getEventName();
        String eventArgs = evt.getEventArgs();
        // Only operate events from the card control are handled; their args are JSON with a "type"
        // and an "items" id array, parsed in evOperate.
        if (eventName.equals(ReportConstants.CallBackType.EVENT_OPERATE.toString())) {
            evOperate(eventArgs);
        }
    }

    /**
     * 打开设计器界面
     *
     * @param wordId
     */
    private void openDesignView(Long wordId) {
        // Without an available document control service the report opens in the plain text editor
        // instead of the designer.
        JSONObject wpsSetting = ReportConfigHelper.getWpsConfig();
        if (!wpsSetting.getBoolean("available")) {
            // 不具备文档控件服务，则打开文本编辑界面
            this.openTextView(wordId);
            return;
        }

        String pageId = getDesignPageId(wordId);
        DynamicObject word = ReportHelper.getWord(wordId);
        String formId = "fgptas_report_design";
        IFormView parentView = this.getView().getParentView();
        String tips = ResManager.loadKDString("编辑", "ReportListPlugin_2", "fi-fgptas-formplugin");
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("pkId", wordId);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParams(customParams);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCaption(word.getString("name") + "-" + tips);
        formShowParameter.setPageId(pageId);
        // The designer opens as a new main tab through the parent view when there is one,
        // otherwise through this view; sendFormAction pushes the pending show action to the
        // client.
        if (parentView != null) {
            parentView.showForm(formShowParameter);
            this.getView().sendFormAction(parentView);
        } else {
            this.getView().showForm(formShowParameter);
            this.getView().sendFormAction(this.getView());
        }
    }

    /**
     * 打开文本编辑界面
     *
     * @param wordId
     */
    private void openTextView(Long wordId) {
        // The text editor opens as a modal with the report id as "pkId"; its "editClose" action
        // falls to the default branch of closedCallBack.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("fgptas_report_text");
        formShowParameter.setCustomParam("pkId", wordId);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "editClose"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    private String getDesignPageId(Long wordId) {
        // Prefixing with this page's id keeps designer tabs from separate list pages apart while
        // making repeat clicks from one page hit the same tab.
        return this.getView().getPageId() + wordId;
    }

    /**
     * Dispatches an operate event from the card control; for example
     * {"type":"btn_del","items":[1,2]} calls deleteOper with [1, 2].
     */
    protected void evOperate(String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        String type = jsonObject.getString("type");
        JSONArray items = jsonObject.getJSONArray("items");
        List<Long> ids = new ArrayList<>(2);
        for (Object obj : items) {
            ids.add(LongUtil.toLong(obj));
        }
        // A missing type or an empty id list does nothing; the "open" type uses only the first id.
        if (StringUtils.isEmpty(type) || ids.size() == 0) {
            return;
        }
        if (BTN_BASEINFO.equals(type)) {
            this.baseInfoOper(ids.toArray(new Long[0]));
        } else if (BTN_DEL.equals(type)) {
            this.deleteOper(ids.toArray(new Long[0]));
        } else if ("open".equals(type)) {
            this.openDesignView(ids.get(0));
        }
    }

    protected void addOper() {
        // Opens the report form modally in add mode; closing with returned data hits the
        // "fgptas_report" case in closedCallBack, which shows a success message and refreshes.
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("fgptas_report");
        param.setCaption(ResManager.loadKDString("财务报告", "ReportListPlugin_3", "fi-fgptas-formplugin"));
        param.setStatus(OperationStatus.ADDNEW);
        param.setCloseCallBack(new CloseCallBack(this, "fgptas_report"));
        this.getView().showForm(param);
    }

    protected void refreshOper() {
        // A missing cache value counts as card view, since only "1" selects the grid.
        String viewType = this.getPageCache().get(CACHE_VIEW_TYPE);
        if ("1".equals(viewType)) {
            this.refreshBillList();
        } else {
            this.refreshCardList();
        }

    }

    protected void deleteOper(Long[] selectedIds) {
        // Null covers the grid case where getSelectedIds finds no selected rows.
        if (selectedIds == null || selectedIds.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要删除的数据。", "ReportListPlugin_4", "fi-fgptas-formplugin"));
            return;
        }
        // The ids go into the page cache as JSON because the user's answer arrives in a separate
        // confirmCallBack call.
        this.getPageCache().put(CACHE_DELETE_PKIDS, JSON.toJSONString(selectedIds));
        this.getView().showConfirm(
                ResManager.loadKDString("确认是否删除？", "ReportListPlugin_5", "fi-fgptas-formplugin"),
                MessageBoxOptions.YesNo,
                new ConfirmCallBackListener(CALLBACKID_DEL_CONFIRM, this));
    }

    /**
     * 确认删除
     */
    private void deleteResult() {
        // Each cached id is reloaded; records already gone or whose entity org is outside the
        // user's permitted orgs are skipped with a tip, and the rest are deleted in one call. With
        // three ids where one is missing and one unpermitted, one record is deleted and the
        // success message reports 1.
        String msg = "";
        String pkIdsStr = this.getPageCache().get(CACHE_DELETE_PKIDS);
        if (StringUtils.isEmpty(pkIdsStr)) {
            return;
        }
        List<Long> source = JSON.parseObject(pkIdsStr, List.class);
        List<Long> ids = new ArrayList<>(2);
        long userId = RequestContext.get().getCurrUserId();
        // Permission is checked against the query permission item of the report list, once for all
        // ids.
        HasPermOrgResult reportItemViewPerm = PermissionServiceHelper.getAllPermOrgs(userId, null, "fgptas", "fgptas_report_list", PermissionItemEnum.QUERY.getId());
        for (Long id : source) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "fgptas_report");
            if (dynamicObject == null) {
                msg = String.format(ResManager.loadKDString("%s已删除，请刷新列表数据后再操作。", "ReportListPlugin_6", "fi-fgptas-formplugin"), id);
                this.getView().showTipNotification(msg);
                continue;
            }
            // 只能删除有权组织的报告
            if (!reportItemViewPerm.hasAllOrgPerm() && !reportItemViewPerm.getHasPermOrgs().contains(dynamicObject.getLong("entity.id"))) {
                msg = String.format(ResManager.loadKDString("%s无权删除。", "ReportListPlugin_11", "fi-fgptas-formplugin"), id);
                this.getView().showTipNotification(msg);
                continue;
            }
            ids.add(dynamicObject.getLong("id"));
        }
        if (ids.size() > 0) {
            QFilter filter = new QFilter("id", "in", ids);
            DeleteServiceHelper.delete("fgptas_report", filter.toArray());
            msg = String.format(ResManager.loadKDString("成功删除%s条数据。", "ReportListPlugin_7", "fi-fgptas-formplugin"), ids.size());
            this.getView().showSuccessNotification(msg);
        }
        // The active view is refreshed even when nothing was deleted, so skipped and stale rows
        // are redisplayed.
        this.refreshOper();
    }

    /**
     * 查看财务报告基础信息的方法
     *
     * @param selectedIds
     */
    protected void baseInfoOper(Long[] selectedIds) {
        // Exactly one report must be chosen; none or several show the same "select one row" tip.
        if (selectedIds == null || selectedIds.length != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行。", "ReportListPlugin_8", "fi-fgptas-formplugin"));
            return;
        }
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("fgptas_report");
        param.setPkId(selectedIds[0]);
        param.setCaption(ResManager.loadKDString("智能文档", "ReportListPlugin_9", "fi-fgptas-formplugin"));
        // Opens in edit mode with the "fgptas_report" callback, so saving from here also refreshes
        // the list through closedCallBack.
        param.setStatus(OperationStatus.EDIT);
        param.setCloseCallBack(new CloseCallBack(this, "fgptas_report"));
        this.getView().showForm(param);
    }

    protected void downloadOper(Long[] selectedIds) {
        // Download also requires exactly one selected report.
        if (selectedIds == null || selectedIds.length != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行。", "ReportListPlugin_8", "fi-fgptas-formplugin"));
            return;
        }
        DynamicObject word = ReportHelper.getWord(LongUtil.toLong(selectedIds[0]));
        // The stored attachment path is expanded to a full URL and handed to the client as a
        // download action; a report without a url shows a tip instead.
        if (word != null && StringUtils.isNotEmpty(word.getString("url"))) {
            String docUrl = UrlService.getAttachmentFullUrl(word.getString("url"));
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            proxy.addAction("download", docUrl);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("文档为空，下载失败。", "ReportListPlugin_10", "fi-fgptas-formplugin"));
        }
    }

    protected void exitOper() {
        this.getView().close();
    }

    /**
     * 切换视图
     *
     * @param viewType // 视图类型 1:列表视图，0:卡片视图
     */
    protected void changeView(String viewType) {
        if ("1".equals(viewType)) {
            this.getView().setVisible(Boolean.TRUE, "flexpanelaplist");
            this.getView().setVisible(Boolean.FALSE, "flexpanelapcard");
            this.refreshBillList();
        } else {
            this.getView().setVisible(Boolean.FALSE, "flexpanelaplist");
            this.getView().setVisible(Boolean.TRUE, "flexpanelapcard");
            this.refreshCardList();
        }
        this.getPageCache().put(CACHE_VIEW_TYPE, viewType);
    }

    /**
     * 获取列表中选择的行id
     *
     * @return
     */
    private Long[] getSelectedIds() {
        BillList billList = this.getView().getControl(CTL_BILLLISTAP);
        // Returns null rather than an empty array when nothing is selected; callers treat null as
        // "no selection".
        if (billList.getSelectedRows().size() == 0) {
            return null;
        }
        Object[] result = billList.getSelectedRows().getPrimaryKeyValues();
        return Arrays.stream(result).map(m -> LongUtil.toLong(m)).toArray(Long[]::new);
    }

    /**
     * 刷新列表
     */
    private void refreshBillList() {
        BillList billList = this.getControl(CTL_BILLLISTAP);
        // Attaches setFilter so the refreshed grid query includes the cached fast-search filters;
        // the selection is cleared so rows that may have been deleted are not kept selected.
        billList.addSetFilterListener(this::setFilter);
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * 刷新卡片视图
     */
    private void refreshCardList() {
        BillList billList = this.getControl(CTL_BILLLISTAP);
        // Card data is queried with the grid's current client filters (from the search click or
        // the filter binding) plus any cached fast-search filters, so both views show the same
        // records.
        List<QFilter> qFilters = billList.getClientQueryFilterParameter().getQFilters();
        String fastQFiltersJson = this.getPageCache().get(CACHE_FASTQFILTERS);
        // 增加快速搜索过滤条件
        if (StringUtils.isNotEmpty(fastQFiltersJson)) {
            List<QFilter> fastQFilters = SerializationUtil.fromQFilterListJson(fastQFiltersJson);
            // 快速搜索没有值，则取消该过滤条件
            if (!CollectionUtils.isEmpty(fastQFilters)) {
                qFilters.addAll(fastQFilters);
            }
        }
        JSONObject result = ReportHelper.dataCardList(qFilters);
        this.SendToVue(result);
    }

    protected void SendToVue(Object data) {
        // 发送数据给前端
        CustomControl custom = this.getView().getControl(CTL_CUSTOMCONTROLAP);
        custom.setData(data);
    }

}
