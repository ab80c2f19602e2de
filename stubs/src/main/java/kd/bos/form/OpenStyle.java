/* Stand-in of the host platform (kd.bos): how a form parameter opens. Plain, in memory, only what the module calls. */
package kd.bos.form;

public class OpenStyle {
    private ShowType showType = ShowType.MainNewTabPage;
    private String targetKey;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public ShowType getShowType() {
        return showType;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

}
