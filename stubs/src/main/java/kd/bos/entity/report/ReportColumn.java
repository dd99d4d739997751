// Stand-in for the platform's report column: one shown data column of a report list (stubs/, not the real platform).
package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumn extends AbstractReportColumn {

    private String fieldType;
    private LocaleString width;
    private boolean zeroShow = true;
    private boolean noDisplayScaleZero;
    private String currencyField;
    private String measureUnitField;
    private String entityId;
    private String displayProp;
    private boolean hyperlink;
    /** For a base-data property column: the column holding the base data, and the property shown. */
    private String refBaseDataField;
    private String refPropName;

    /** A column showing property propName of the base data held in column baseDataField. */
    public static ReportColumn createBaseDataPropColumn(String fieldKey, String baseDataField, String propName) {
        ReportColumn column = new ReportColumn();
        column.setFieldKey(fieldKey);
        column.setFieldType("text");
        column.refBaseDataField = baseDataField;
        column.refPropName = propName;
        return column;
    }

    /** The column as the list control gets it. */
    public Map<String, Object> createColumn() {
        // Only dataIndex, header, fieldType and hidden go into the map in this stub, so width,
        // zero display, currency, unit, hyperlink and base-data settings never reach the list
        // control, as they do on the platform.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("dataIndex", getFieldKey());
        map.put("header", getCaption() == null ? null : getCaption().toString());
        map.put("fieldType", fieldType);
        map.put("hidden", isHide());
        return map;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
        this.noDisplayScaleZero = noDisplayScaleZero;
    }

    public void setCurrencyField(String currencyField) {
        this.currencyField = currencyField;
    }

    public void setMeasureUnitField(String measureUnitField) {
        this.measureUnitField = measureUnitField;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

}
