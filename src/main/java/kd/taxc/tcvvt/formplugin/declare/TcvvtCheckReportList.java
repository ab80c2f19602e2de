/*
 * After binding, reads the JSON id array passed by the opening page and marks those rows selected
 * in the billlistap control. Without the parameter, the selection is left as it is.
 */
package kd.taxc.tcvvt.formplugin.declare;

import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.taxc.tcvvt.common.util.StringUtil;

/**
 * 主页面第一步的待申报表列表：打开时勾选主页面传入的 selectids（JSON 的 id 列表）
 */
public class TcvvtCheckReportList extends AbstractListPlugin {

    @Override
    public void afterBindData(EventObject e) {
        String selectids = (String) getView().getFormShowParameter().getCustomParams().get("selectids");
        if (StringUtil.isNotEmpty(selectids)) {
            BillList billList = getControl("billlistap");
            // The ids are parsed as Long, so the JSON must hold whole numbers, for example
            // "[101,102]".
            billList.setSelectedRows(SerializationUtils.fromJsonStringToList(selectids, Long.class).toArray());
        }
    }
}
