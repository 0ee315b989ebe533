/*
 * Shows a dialog with a tree of an entity's header properties, lets the user pick leaf properties,
 * and returns their keys and long names to the parent form. After new data is created, initTree
 * builds the tree from entity metadata. handleTreeNode lifts the filtered bill-head children to
 * the root, then report-period rules prune or extend them. The finished tree is loaded into the
 * control and stored as JSON in the page cache. Node clicks toggle the OK button in single-select
 * mode, and clicking OK reads the cached tree back to resolve names, so initTree must have run
 * first.
 */
package kd.fi.fgptas.formplugin.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.treebuilder.EntityFieldTreeBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fgptas.business.report.helper.ReportTemDataHelper;

public class PropTreeFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener {

    /**
     * Page cache key for the JSON tree written by initTree and read back when OK is clicked.
     */
    private static final String CACHE_KEY_TREE_NODE = "treeNode";
    private static final String BUTTON_KEY_OK = "btnok";
    private static final String CONTROL_KEY_TREE = "proptree";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册按钮点击事件
        addClickListeners(BUTTON_KEY_OK);
        TreeView tree = getView().getControl(CONTROL_KEY_TREE);
        // 注册树的的点击事件
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initTree();
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        //获取树控件
        TreeView tree = getControl(CONTROL_KEY_TREE);
        // 获取父页面传递参数
        FormShowParameter param = getView().getFormShowParameter();
        // A missing isMulti parameter means single-select mode.
        boolean isMulti = param.getCustomParam("isMulti") != null ? (Boolean) param.getCustomParam("isMulti") : false;
        if (!isMulti) {
            //根据焦点节点的isParent属性值判断是否禁用确定按钮
            Map<String, Object> focusNode = tree.getTreeState().getFocusNode();
            // OK is enabled only when a node has focus and that node is not a parent; with no
            // focused node it stays disabled.
            boolean enableOp = focusNode != null && !(boolean) focusNode.get("isParent");
            getView().setEnable(enableOp, BUTTON_KEY_OK);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BUTTON_KEY_OK.equals(key)) {
            // 获取树
            TreeView tree = getControl(CONTROL_KEY_TREE);
            // 获取选中的树节点
            List<Map<String, Object>> selectedNodes = tree.getTreeState().getSelectedNodes();
            // 过滤出非父节点
            List<Map<String, Object>> selectedLeafNode = selectedNodes.stream().filter(m -> !(boolean) m.get("isParent")).collect(Collectors.toList());
            // 如果选择的节点为空
            if (selectedLeafNode.size() < 1) {
                getView().showTipNotification(ResManager.loadKDString("请选择实体属性。", "PropTreeFormPlugin_1", "fi-fgptas-formplugin", new Object[0]));
                return;
            }
            // 获取缓存的根节点
            TreeNode root = SerializationUtils.fromJsonString(getPageCache().get(CACHE_KEY_TREE_NODE), TreeNode.class);
            Map<String, Object> returnData = new HashMap<>();
            // Capacity is sized so every selected id fits without rehashing at the default 0.75
            // load factor; for 3 selected leaves, 3 / 0.75 + 1 gives 5.
            Set<String> numbers = new HashSet<>((int) (selectedLeafNode.size() / 0.75f) + 1);
            List<String> names = new ArrayList<>(selectedLeafNode.size());
            for (Map<String, Object> node : selectedLeafNode) {
                String nodeId = (String) node.get("id");
                // The HashSet drops duplicate ids and does not keep insertion order, so the joined
                // numbers need not line up with names, which follow selection order.
                numbers.add(nodeId);
                TreeNode treeNode = root.getTreeNode(nodeId, 16);
                // The long text from the cached tree is used as the display name returned to the
                // parent.
                names.add(treeNode.getLongText());
            }
            // Ids are joined with commas and names with a full-width semicolon; leaves "a" and "b"
            // named A and B give "a,b" (or "b,a") and "A；B".
            returnData.put("number", String.join(",", numbers));
            returnData.put("name", String.join("；", names));
            getView().returnDataToParent(returnData);
            getView().close();
        }
    }

    /**
     * 初始化实体属性树形菜单
     */
    private void initTree() {
        //获取父页面传递参数
        FormShowParameter param = getView().getFormShowParameter();
        // entityNumber selects both the fgptas_datatable record and the entity metadata used to
        // build the tree.
        String entityNumber = (String) param.getCustomParam("entityNumber");
        String fieldNumber = (String) param.getCustomParam("fieldNumber");
        boolean isMulti = param.getCustomParam("isMulti") != null ? (Boolean) param.getCustomParam("isMulti") : false;
        //获取实体标准信息
        DynamicObject entityMetaData = BusinessDataServiceHelper.loadSingle("fgptas_datatable",
                "datatype,entryentity,fieldnumber,fieldtype", new QFilter("number", "=", entityNumber).toArray());
        //获取代表实体类型的对象
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        //初始化树形菜单
        EntityFieldTreeBuildOption option = new EntityFieldTreeBuildOption();
        option.setIncludeBDRefProp(false);
        option.setOutTextWithKey(false);
        // Restricting the build to the bill head is what lets handleTreeNode find a single
        // "billhead" node to lift up.
        option.setOnlyBillHead(true);
        option.setIncludeEntryEntityAsKeyPrefix(true);
        TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(mainType, option);
        // This must run before the report-period rules below, because those rules iterate the
        // root's children, which only become the bill-head fields after this call.
        handleTreeNode(treeNode);

        // 处理附加条件
        if ("1".equals(entityMetaData.getString("datatype")) && "report_period".equals(fieldNumber)) {
            // 报告期 添加扩展字段 情景_财年_期间
            TreeNode reportPeriodNode = new TreeNode();
            // For data type "1" with report_period, an extra childless node is appended, so it
            // behaves as a selectable leaf.
            reportPeriodNode.setId("scenario_year_period");
            reportPeriodNode.setText("情景_财年_期间");
            treeNode.getChildren().add(reportPeriodNode);
        } else if ("report_period".equals(fieldNumber)) {
            // 仅保留基础资料、下拉列表、辅助资料类型的字段
            List<String> enableFields = entityMetaData.getDynamicObjectCollection("entryentity").stream()
                    .filter(v -> "Basedata".equals(v.getString("fieldtype")) ||
                            "Combo".equals(v.getString("fieldtype")) ||
                            "Assistant".equals(v.getString("fieldtype")))
                    .map(v -> v.getString("fieldnumber")).collect(Collectors.toList());
            // An explicit iterator is used so nodes can be removed while looping; only root
            // children whose id is listed as a Basedata, Combo or Assistant field in the entry
            // entity survive.
            Iterator<TreeNode> iterator = treeNode.getChildren().iterator();
            while (iterator.hasNext()) {
                TreeNode node = iterator.next();
                if (!enableFields.contains(node.getId())) {
                    iterator.remove();
                }
            }
        }

        //获取树控件
        TreeView tree = getControl(CONTROL_KEY_TREE);
        tree.addNode(treeNode);
        //设置多选属性
        if (isMulti) {
            tree.setMulti(true);
            // selectedProps is a comma-separated list of node ids to pre-check, so "a,b" checks
            // two nodes.
            String selectedProps = (String) param.getCustomParam("selectedProps");
            // 选中的属性
            if (StringUtils.isNotEmpty(selectedProps)) {
                String[] selected = selectedProps.split(",");
                List<TreeNode> treeNodes = new ArrayList<>(selected.length);
                for (String sel : selected) {
                    treeNodes.add(treeNode.getTreeNode(sel));
                }
                tree.checkNodes(treeNodes);
            }
        } else {
            // In single-select mode OK starts disabled until a leaf is clicked; the tree is then
            // cached for the OK handler.
            getView().setEnable(Boolean.FALSE, BUTTON_KEY_OK);
        }
        // 缓存树节点
        getPageCache().put(CACHE_KEY_TREE_NODE, SerializationUtils.toJsonString(treeNode));
    }

    // 处理树节点
    private void handleTreeNode(TreeNode treeNode) {
        // The bill-head node is fetched before it is deleted so its children can still be
        // re-attached to the root.
        TreeNode billHead = treeNode.getTreeNode("billhead");
        // 移除单据头
        treeNode.deleteChildNode("billhead");
        List<TreeNode> children = billHead.getChildren();

        FormShowParameter param = getView().getFormShowParameter();
        String entityNumber = (String) param.getCustomParam("entityNumber");
        // An elements value of "dataTableFields" selects the data table's fields; any other value,
        // including null, selects the configured condition fields.
        String elements = (String) param.getCustomParam("elements");
        Set<String> fields;
        // 按条件获取的映射字段
        if ("dataTableFields".equals(elements)) {
            // 获取数据表中的属性
            fields = ReportTemDataHelper.getDataTableFields(entityNumber);
        } else {
            // 获取已经配置的筛选条件
            fields = ReportTemDataHelper.getConditionFields(entityNumber);
        }
        // When the field set is null or empty, the removed bill-head children are not re-added, so
        // the root keeps none of them.
        if (fields != null && fields.size() > 0) {
            // Keeps only children whose id is in the field set; with fields {a} and children a and
            // b, only a is re-attached.
            children.removeIf(t -> !fields.contains(t.getId()));
            treeNode.addChildren(children);
        }
    }
}
