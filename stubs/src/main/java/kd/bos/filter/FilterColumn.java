/* Stand-in of the host platform (kd.bos): a filter column of a list. Plain, in memory, only what the module calls. */
package kd.bos.filter;

public class FilterColumn {
    private final String fieldName;
    private String defaultValue;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
