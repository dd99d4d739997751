/*
 * Holds the filter and layout choices shared by the accounting reports. It also owns a
 * MaterialCategoryHelper, which is built only when material categories are filtered or shown.
 * Callers set the category filter with setMatcategory, then call initMaterialCategoryHelper, then
 * read the materials or the category data set, and finally call closeMaterialCategory. The colsStr
 * saved by the init call decides, through plain substring checks, whether the category and owner
 * columns are shown.
 */
package kd.fi.cal.report.newreport.base;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.MaterialCategoryHelper;

/**
 * 核算类统一报表公共参数
 */
public class CalBaseRptParam implements Serializable {

    private static final long serialVersionUID = 5755735548636901148L;
    /**
     * Stays null unless initMaterialCategoryHelper finds a reason to build it. While it is null,
     * the getters return null instead of querying.
     */
    private MaterialCategoryHelper materialCategoryHelper = null;

    // 物料分类
    private DynamicObjectCollection mulmatcategory;

    /**
     * Selected column keys as one string. It is empty until initMaterialCategoryHelper runs, so
     * both show checks return false before that call.
     */
    private String colsStr = "";

    // 新纬度字段
    private Set<String> otherBalDims;

    // 查询的所有数据数量
    private int dataTotalCount = 0;
    
	private DynamicObjectCollection profitcenter; //利润中心
	private DynamicObjectCollection mulprofitcentergroup; //利润中心分组

    /**
     * Releases the helper's resources. Nothing happens when no helper was built.
     */
    public void closeMaterialCategory() {
        if (materialCategoryHelper != null) {
            materialCategoryHelper.close();
        }
    }

    public void initMaterialCategoryHelper(DynamicObjectCollection categorys, String colsStr,
                                           DynamicObjectCollection costaccounts, String ownertype,
                                           DynamicObjectCollection ownerbase) {
        this.colsStr = colsStr;
        // This checks the filter stored by setMatcategory, not the categorys argument. So
        // setMatcategory must run first for a category filter alone to trigger the helper.
        if ((mulmatcategory != null && mulmatcategory.size() > 0)
                || (StringUtils.isNotEmpty(colsStr) && colsStr.contains("materialcategory"))) {
            DynamicObjectCollection owners = null;
            // Owners narrow the helper only for organisation owners with a non-empty list. Any
            // other owner type, or an empty list, passes null.
            if ("bos_org".equals(ownertype) &&
                    ownerbase != null && ownerbase.size() > 0) {
                owners = ownerbase;
            }
            materialCategoryHelper = new MaterialCategoryHelper(costaccounts, owners, categorys);
        }
    }

    public Set<Long> getMaterialByMaterialCategory() {
        if (materialCategoryHelper == null) {
            // A null result means no category filter or column applies, and callers must tell it
            // apart from an empty set.
            return null;
        }
        return materialCategoryHelper.getMaterialIds();
    }

    public DataSet getMaterialCategoryDataSet() {
        if (materialCategoryHelper == null) {
            return null;
        }
        // onlyCalorg is true when the owner column is hidden. For example, colsStr
        // "materialcategory" gives true and "owner,materialcategory" gives false.
        return materialCategoryHelper.getMaterialCategoryDataSet(onlyCalorg());
    }

    public boolean showMaterialCategoryField() {
        // This is a substring test, so any key that contains "materialcategory" also matches.
        return colsStr.contains("materialcategory");
    }

    public boolean showOwnerField() {
        return colsStr.contains("owner");
    }

    private boolean onlyCalorg() {
        return !showOwnerField();
    }

    public DynamicObjectCollection getMatcategory() {
        return mulmatcategory;
    }

    public void setMatcategory(DynamicObjectCollection mulmatcategory) {
        this.mulmatcategory = mulmatcategory;
    }

    public void setOtherBalDims(Set<String> otherBalDims) {
        this.otherBalDims = otherBalDims;
    }

    public Set<String> getOtherBalDims() {

        // 保证返回对象不为空
        otherBalDims = otherBalDims == null ? new HashSet<>(16) : otherBalDims;
        return otherBalDims;
    }

    public int getDataTotalCount() {
        return dataTotalCount;
    }

    public void setDataTotalCount(int dataTotalCount) {
        this.dataTotalCount = dataTotalCount;
    }

	public DynamicObjectCollection getProfitcenter() {
		return profitcenter;
	}
	
	public void setProfitcenter(DynamicObjectCollection profitcenter) {
		this.profitcenter = profitcenter;
	}
	
	public DynamicObjectCollection getMulprofitcentergroup() {
		return mulprofitcentergroup;
	}

	public void setMulprofitcentergroup(DynamicObjectCollection mulprofitcentergroup) {
		this.mulprofitcentergroup = mulprofitcentergroup;
	}


}
