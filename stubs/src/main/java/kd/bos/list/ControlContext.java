package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterParameter;

/**
 * Stand-in for the host's filter container context: the scheme's filters and the selected main orgs.
 */
public class ControlContext {
    private FilterParameter clientQueryFilterParameter = new FilterParameter(new ArrayList<>(), null);
    private List<Long> selectedMainOrgIds = new ArrayList<>();

    public FilterParameter getClientQueryFilterParameter() {
        return clientQueryFilterParameter;
    }

    public void setClientQueryFilterParameter(FilterParameter clientQueryFilterParameter) {
        this.clientQueryFilterParameter = clientQueryFilterParameter;
    }

    public List<Long> getSelectedMainOrgIds() {
        return selectedMainOrgIds;
    }

    public void setSelectedMainOrgIds(List<Long> selectedMainOrgIds) {
        this.selectedMainOrgIds = selectedMainOrgIds;
    }
}
