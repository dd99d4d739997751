// Stand-in for the print engine's custom data source: its name, the fields the template asks for and the page it prints from (stubs/, not the real platform).
package kd.bos.print.core.data.datasource;

import java.util.List;

public class CustomDataSource {

    private final String dsName;
    private final String pageId;
    private final List<String> queryField;

    public CustomDataSource(String dsName, String pageId, List<String> queryField) {
        this.dsName = dsName;
        this.pageId = pageId;
        this.queryField = queryField;
    }

    public String getDsName() {
        return dsName;
    }

    public String getPageId() {
        return pageId;
    }

    public List<String> getQueryField() {
        return queryField;
    }
}
