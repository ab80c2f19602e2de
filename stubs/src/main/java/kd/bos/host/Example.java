/* Stand-in of the host platform (kd.bos): the start; loads a seed file, opens a form and prints what its view shows. */
package kd.bos.host;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public final class Example {
    private Example() {
    }

    /** Usage: Example seed.json formNumber [userId orgId] (default: the first bos_user and bos_org of the seed). */
    public static void main(String[] args) {
        if (args.length < 2) {
            System.out.println("usage: Example <seed.json> <form number> [userId orgId]");
            return;
        }
        Host.reset();
        Host.seed(args[0]);
        Host.login(args.length > 3 ? Long.parseLong(args[2]) : first("bos_user"),
                args.length > 3 ? Long.parseLong(args[3]) : first("bos_org"));
        View v = Host.open(args[1]);
        print(v, "");
    }

    private static long first(String entity) {
        List<DynamicObject> rows = Store.rows(entity);
        return rows.isEmpty() ? 0L : rows.get(0).getLong("id");
    }

    private static void print(View v, String indent) {
        System.out.println(indent + "form " + v.getEntityId() + " (" + v.getType() + ", entity "
                + v.getModel().getDataEntityType().getName() + ", page " + v.getPageId() + ")"
                + (v.isCancelled() ? " - open cancelled" : ""));
        System.out.println(indent + "  values: " + v.getModel().getDataEntity().values());
        if (v.getType().equals("list") || v.getType().equals("tree")) {
            System.out.println(indent + "  rows: " + v.getRows().size());
            for (DynamicObject r : v.getRows()) {
                System.out.println(indent + "    " + r.values());
            }
        }
        Map<String, String> cache = v.getPageCache().getAll();
        System.out.println(indent + "  page cache: " + cache);
        System.out.println(indent + "  hidden: " + v.hiddenKeys() + ", disabled: " + v.disabledKeys());
        for (String s : v.getShown()) {
            System.out.println(indent + "  shown " + s);
        }
        for (View c : v.getChildren()) {
            print(c, indent + "  ");
        }
    }
}
