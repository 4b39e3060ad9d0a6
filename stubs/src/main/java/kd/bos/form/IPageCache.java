// Stand-in for the host platform's per-page text cache.
package kd.bos.form;

public interface IPageCache {
    void put(String key, String value);

    String get(String key);
}
