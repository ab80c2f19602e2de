/*
 * Turns organization rows, each a map with "id" and "name" entries, into dropdown items in the
 * same order as the input.
 */
package kd.taxc.tcvvt.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;

/**
 * 组织工具类
 */
public class OrgUtils {

    /** 每个组织一个下拉项：值为 id，标题为 name */
    public static List<ComboItem> getComboItems(List<Map<String, String>> items) {
        // An empty input gives an empty list. A map without "id" or "name" passes null on to that
        // item's value or caption.
        List<ComboItem> comboItems = new ArrayList<>(items.size());
        for (Map<String, String> item : items) {
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(item.get("id"));
            comboItem.setCaption(new LocaleString(item.get("name")));
            comboItems.add(comboItem);
        }
        return comboItems;
    }
}
