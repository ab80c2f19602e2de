/* Stand-in of the host platform (kd.bos): the page cache of a view. Plain, in memory, only what the module calls. */
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String get(String key);

    Map<String, String> getAll();

    void put(String key, String value);

    void remove(String key);
}
